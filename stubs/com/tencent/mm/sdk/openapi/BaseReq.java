// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq (base of requests sent to WeChat).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
