// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the app's handle on WeChat).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
