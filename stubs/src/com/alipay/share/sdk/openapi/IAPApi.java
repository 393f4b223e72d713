// Stand-in for the Alipay share SDK's IAPApi (com.alipay.share.sdk.openapi), written from the app's
// callers: the link to the Alipay app.
package com.alipay.share.sdk.openapi;

public interface IAPApi {
    /** true when the request was handed to the Alipay app. */
    boolean sendReq(BaseReq req);
}
