// Stand-in for Alipay's PayTask (com.alipay.sdk.app), written from the app's callers. The real one
// hands the order to the Alipay app or site, where the user pays or not; neither can be reached here.
// So the user does not pay: payV2 answers resultStatus "6001" (cancelled by the user). Only test code
// (in this package, among the tests) may make the user pay, through userPays; then payV2 answers
// "9000" with the order's out_trade_no and total_amount in the result.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Whether the user pays; set only by test code. */
    static volatile boolean userPays;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (userPays) {
            result.put("resultStatus", "9000");
            result.put("result", paidResult(OrderInfo.parse(orderInfo)));
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }

    private static String paidResult(Map<String, String> order) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", order.get("app_id"));
            String biz = order.get("biz_content");
            if (biz != null) {
                try {
                    JSONObject content = new JSONObject(biz);
                    response.put("out_trade_no", content.optString("out_trade_no"));
                    response.put("total_amount", content.optString("total_amount"));
                } catch (JSONException e) {
                    // no order details to echo
                }
            }
            JSONObject result = new JSONObject();
            result.put("alipay_trade_app_pay_response", response);
            result.put("sign_type", order.get("sign_type"));
            return result.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
