/*
 * Keeps resultStatus from the raw map and splits its result string, name=value pairs joined by &,
 * into result_code, alipay_open_id and auth_code; other names are ignored.
 */
package com.valrizo.paylib.bean;

import java.util.Map;

/**
 * 支付宝授权结果：resultStatus、result 来自 AuthTask.authV2 的返回，
 * result 中的 result_code、alipay_open_id、auth_code 拆分为各自的字段。
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String alipayOpenId;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map, or a missing result, leaves the fields null rather than failing.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        for (String value : result.split("&")) {
            // Splits at the first '=', so a value that contains '=' stays whole; pieces without
            // '=' are skipped.
            int i = value.indexOf('=');
            if (i < 0) {
                continue;
            }
            String name = value.substring(0, i);
            String content = value.substring(i + 1);
            // With removeBrackets, one pair of surrounding double quotes is removed, so a quoted
            // abc becomes abc; a lone quote character is kept because the length must be at least
            // 2.
            if (removeBrackets && content.length() >= 2 && content.startsWith("\"") && content.endsWith("\"")) {
                content = content.substring(1, content.length() - 1);
            }
            if (name.equals("alipay_open_id")) {
                alipayOpenId = content;
            } else if (name.equals("auth_code")) {
                authCode = content;
            } else if (name.equals("result_code")) {
                resultCode = content;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAlipayOpenId() {
        return alipayOpenId;
    }

    public String getAuthCode() {
        return authCode;
    }
}
