// Stand-in for the Alipay share SDK's APMediaMessage (com.alipay.share.sdk.openapi), written from the
// app's callers: the content of a share.
package com.alipay.share.sdk.openapi;

public class APMediaMessage {
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
