// Stand-in for the WeChat SDK's IWXAPI implementation: nothing reaches WeChat; the last request sent is kept for tests.
package com.tencent.mm.sdk.openapi;

public class WXApiStub implements IWXAPI {
	/** Whether WeChat counts as installed (a test may change it); sendReq fails when false. */
	public static volatile boolean wxAppInstalled = true;
	/** The last request accepted by sendReq, or null. */
	public static volatile BaseReq lastRequest;
	/** The app id last registered. */
	public static volatile String registeredAppId;

	private final String appId;

	WXApiStub(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		registeredAppId = appId != null ? appId : this.appId;
		return wxAppInstalled;
	}

	@Override
	public boolean isWXAppInstalled() {
		// Returns a static flag, unlike the WeChat SDK, which checks the device for the WeChat
		// app.
		return wxAppInstalled;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (!wxAppInstalled || req == null) {
			return false;
		}
		lastRequest = req;
		return true;
	}
}
