// Stand-in for the Alipay share SDK's APTextObject (com.alipay.share.sdk.openapi), written from the
// app's callers: plain text to share.
package com.alipay.share.sdk.openapi;

public class APTextObject implements APMediaMessage.IMediaObject {
    public String text;
}
