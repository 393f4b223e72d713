// Stand-in for the Alipay share SDK's BaseReq (com.alipay.share.sdk.openapi), written from the app's
// callers: a request sent to the Alipay app.
package com.alipay.share.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
