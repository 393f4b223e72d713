// Stand-in for the Alipay share SDK's SendMessageToZFB (com.alipay.share.sdk.openapi), written from
// the app's callers: the request that shares a message to Alipay.
package com.alipay.share.sdk.openapi;

public class SendMessageToZFB {
    private SendMessageToZFB() {
    }

    public static class Req extends BaseReq {
        public APMediaMessage message;
    }
}
