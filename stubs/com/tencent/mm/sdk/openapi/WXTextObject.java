// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXTextObject (a plain-text share).
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	public WXTextObject() {
	}

	public WXTextObject(String text) {
		this.text = text;
	}
}
