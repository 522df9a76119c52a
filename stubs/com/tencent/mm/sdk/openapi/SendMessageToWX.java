// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX (share-message request).
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;

	private SendMessageToWX() {
	}

	/**
	 * Unlike the SDK's Req, this one has no checkArgs.
	 */
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		public Req() {
		}

		@Override
		public int getType() {
			return COMMAND_SENDMESSAGE_TO_WX;
		}
	}
}
