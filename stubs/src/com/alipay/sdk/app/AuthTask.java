// Stand-in for Alipay's AuthTask (com.alipay.sdk.app), written from the app's callers. The real one
// asks the user in the Alipay app to authorise the app; here the user authorises: authV2 answers
// resultStatus "9000" and a result with result_code 200, an alipay_open_id and an auth_code derived
// from the auth info — the open id from the app and partner it names (the same user every time), the
// auth code from the whole request (another request, another code).
package com.alipay.sdk.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private final Activity activity;

    public AuthTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        String info = authInfo == null ? "" : authInfo;
        Map<String, String> params = OrderInfo.parse(info);
        String app = nonNull(params.get("app_id")) + "|" + nonNull(params.get("pid"));
        if (app.equals("|")) {
            app = info;
        }
        String openId = "ao" + digest("open:" + app).substring(0, 30);
        String authCode = digest("code:" + info).substring(0, 32);

        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&alipay_open_id=" + openId + "&auth_code=" + authCode);
        result.put("memo", "");
        return result;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
