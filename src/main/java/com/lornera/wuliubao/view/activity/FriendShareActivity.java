/*
 * Lets the user share an invitation text (sharemsg) three ways: an SMS to a typed number through
 * the system messaging app, a post to the WeChat timeline through the WeChat SDK, or a separate
 * SMSShareActivity. initView binds the views and routes their clicks to onClick. initData creates
 * and registers wxApi, and wechatShare relies on that field being set.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lornera.wuliubao.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

public class FriendShareActivity extends BaseActivity {
	private EditText numET;
	private Button shareBtn;
	private LinearLayout btn_share_sms;
	private LinearLayout btn_share_weixin;
	/**
	 * The text sent by both the SMS route and the WeChat route.
	 */
	String sharemsg = "打开链接下载安装。安卓客户端：http://www.app-download.example/file/app/android/client-1000.apk";
		private IWXAPI wxApi;
		@Override
		protected void initView() {
			setContentView(R.layout.activity_friendshare);
			numET=(EditText)findViewById(R.id.et_share_phonenum);
			shareBtn=(Button)findViewById(R.id.btn_share_phonenum);
			btn_share_sms=(LinearLayout)findViewById(R.id.btn_share_sms);
			btn_share_weixin=(LinearLayout)findViewById(R.id.btn_share_weixin);
			
			shareBtn.setOnClickListener(this);
			btn_share_sms.setOnClickListener(this);
			btn_share_weixin.setOnClickListener(this);
			
		}

		@Override
		protected void initData() {
			// The SDK client is created and registered with the same app id; wechatShare sends
			// through this instance.
			wxApi= WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
			setTitle("好友共享");
			showBackBtn();
		
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_share_phonenum:
				String phoneNum=numET.getText().toString();
				// An empty number shows a toast instead of opening the messaging app.
				if(phoneNum!=null && !"".equals(phoneNum)){
					// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the
					// number, and the sms_body extra prefills the text; the user still has to send
					// it.
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));  
					smsIntent.putExtra("sms_body", sharemsg);  
					startActivity(smsIntent);  
				}else{
					showToastShort("请输入电话号码");
				}				
				break;
			case R.id.btn_share_weixin:
	     		wechatShare();
	     		break;
			case R.id.btn_share_sms:
				Intent intent=new Intent(this,SMSShareActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
		// 调用微信分享模块		
		private void wechatShare() 
		{
			 // Wraps sharemsg in a text message, with the app name plus a share suffix as its
			 // description and the launcher icon as its thumbnail.
			 WXTextObject t=new WXTextObject();
			t.text=sharemsg;
			 WXMediaMessage msg=new WXMediaMessage(t);
			 msg.description = this.getResources().getString(R.string.app_name) + "分享";
			 Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
             msg.setThumbImage(thumb);
             SendMessageToWX.Req req=new SendMessageToWX.Req();
             // The current time in milliseconds gives each request its own transaction id.
             req.transaction=String.valueOf(System.currentTimeMillis());
             req.message=msg;
             // 分享到朋友圈
             req.scene=SendMessageToWX.Req.WXSceneTimeline;
             wxApi.sendReq(req);
             
		}
}
