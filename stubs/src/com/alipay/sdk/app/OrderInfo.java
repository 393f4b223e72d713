// Part of the stand-in for Alipay's pay/auth SDK (com.alipay.sdk.app): reads the signed
// "key=value&key=value" request strings that PayTask and AuthTask are given.
package com.alipay.sdk.app;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class OrderInfo {
    private OrderInfo() {
    }

    static Map<String, String> parse(String info) {
        Map<String, String> params = new LinkedHashMap<>();
        if (info == null) {
            return params;
        }
        for (String pair : info.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // left as sent
            }
            params.put(pair.substring(0, eq), value);
        }
        return params;
    }
}
