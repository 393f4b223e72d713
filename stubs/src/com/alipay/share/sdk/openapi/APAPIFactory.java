// Stand-in for the Alipay share SDK's APAPIFactory (com.alipay.share.sdk.openapi), written from the
// app's callers. The Alipay app is not installed here, so the link it makes hands nothing on:
// sendReq answers false.
package com.alipay.share.sdk.openapi;

import android.content.Context;

public class APAPIFactory {
    private APAPIFactory() {
    }

    public static IAPApi createZFBApi(Context context, String appId, boolean checkSignature) {
        return new IAPApi() {
            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
