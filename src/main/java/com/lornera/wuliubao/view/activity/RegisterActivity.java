/*
 * Registers a shipper account from a phone number, password and SMS code. A successful code
 * request (getCode) starts a 120-second countdown driven by handler messages, and the code button
 * stays inert until the countdown ends. An SMS broadcast can fill the code field, and if the field
 * is still empty ten seconds in, a voice-code button appears that calls getPhone. On submit,
 * validate checks the fields in order and commit posts them with device details, an invite code
 * and the area code that initData looks up on a background thread; a successful registration
 * closes the screen.
 */
package com.lornera.wuliubao.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.lornera.elementlib.common.ElementUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.BaseParserBean;

import java.util.LinkedHashMap;

/**
 * 注册Activity
 */
public class RegisterActivity extends BaseActivity {

	private EditText mobileET;
	private EditText passwordET;
	private EditText repeatET;
	private EditText codeET;
	private EditText yqcodeET;
	private Button getCodeBtn;
	private Button getYQCodeBtn;
	private Button commitBtn;
	/**
	 * Countdown value in seconds; startCount resets it to 120 and each handler tick subtracts one,
	 * so it also tells how long ago the last code was requested.
	 */
	private int secondsLeft = 120;
	private Button register_get_phone;
	/**
	 * Set in initView and read by commit for the SIM serial number and by getProvidersName for the
	 * subscriber ID, so both need initView to have run.
	 */
	TelephonyManager telephonyManager;

	  /**
	   * Listens for "com.lornera.wuliubao.sms_receive" so a received code can fill codeET. It must
	   * stay paired with the unregisterReceiver call in onDestroy.
	   */
	  public void registerBroadcastReceiver() {
	        IntentFilter myIntentFilter = new IntentFilter();
	        myIntentFilter.addAction("com.lornera.wuliubao.sms_receive");
	        registerReceiver(mBroadcastReceiver, myIntentFilter);
	    }
	  
		// 定义 BroadcastReceiver
		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
			// Fills codeET only when the action matches, the view exists and the intent carries an
			// "sms" extra; an intent without the extra is ignored and the field keeps its text.
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.lornera.wuliubao.sms_receive")) {
					if (codeET != null) {
						if (intent.hasExtra("sms")) {
							String msgCode = intent.getStringExtra("sms");
							codeET.setText(msgCode);
						}
					}
				}
			}
		};

	@Override
	protected void onDestroy() {
		// Pending countdown messages are dropped first so handleMessage cannot run against this
		// destroyed screen's views.
		handler.removeMessages(0);
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();

	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_register);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mobileET = (EditText) findViewById(R.id.register_mobile);
		passwordET = (EditText) findViewById(R.id.register_password);
		repeatET = (EditText) findViewById(R.id.register_repeat);
		codeET = (EditText) findViewById(R.id.register_code);
		getCodeBtn = (Button) findViewById(R.id.register_get_code);
		commitBtn = (Button) findViewById(R.id.register_commit);
		
		register_get_phone = (Button) findViewById(R.id.register_get_phone);
		// The voice-code button starts hidden; the handler shows it only when the code field is
		// still empty ten seconds into a countdown.
		register_get_phone.setVisibility(View.GONE);
		register_get_phone.setOnClickListener(this);
		
		yqcodeET = (EditText) findViewById(R.id.register_yqcode);
		getYQCodeBtn = (Button) findViewById(R.id.register_get_yqcode);

		getCodeBtn.setOnClickListener(this);
		getYQCodeBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		// Registered after codeET is bound; onDestroy unregisters it.
		registerBroadcastReceiver();
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("注册");
		
		// A positive INVITE_CODE meta-data value pre-fills the invite field with the cursor at its
		// end; zero or less leaves it empty. commit reads the same value again if the field is
		// left blank.
		int inviteCodeInt = Utility.getMetaData(this, "INVITE_CODE");
		if (inviteCodeInt > 0) {
			String IC = String.valueOf(inviteCodeInt);
			yqcodeET.setText(IC);
			yqcodeET.setSelection(IC.length());
		}

		// 获取区域编码
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread, so areaCode stays "" until this finishes, which is why
				// commit accepts an empty value.
				BDLocation bdl = Utility.getCurrentLocation(RegisterActivity.this);
				areaCode = LocationUtil.getCurrentAreaCode(RegisterActivity.this, String.valueOf(bdl.getLatitude()), String.valueOf(bdl.getLongitude()));
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_get_phone: // 获取语音验证码
			getPhone();
			break;

		case R.id.register_get_code: // 获取验证码
			if (Utility.isNull(mobileET.getText().toString())) {
				showToastShort("请输入手机号码");
			} else if (mobileET.getText().toString().length() != 11) {
				showToastShort("手机号码格式错误");
			} else {
				getCode();
			}
			break;
		case R.id.register_get_yqcode: // 填写邀请码
			yqcodeET.setVisibility(View.VISIBLE);
			break;

		case R.id.register_commit: // 注册
			if (validate()) {
				commit();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order, and only the first failing one shows a toast before false is
	 * returned; for example, an empty repeat field is reported before a missing code. Passwords
	 * need at least 6 characters and must match the repeat field exactly.
	 */
	private boolean validate() {
		if (Utility.isNull(mobileET.getText().toString())) {
			showToastShort("请输入手机号码");
		} else if (!ElementUtil.isMobileNO(mobileET.getText().toString())) {
			showToastShort("手机号码格式不正确");
		} else if (Utility.isNull(passwordET.getText().toString())) {
			showToastShort("请输入密码");
		} else if (passwordET.getText().toString().length() < 6) {
			showToastShort("密码位数至少为6位");
		} else if (Utility.isNull(repeatET.getText().toString())) {
			showToastShort("请重复密码");
		} else if (!repeatET.getText().toString()
				.equals(passwordET.getText().toString())) {
			showToastShort("重复密码与原密码不符");
		} else if (Utility.isNull(codeET.getText().toString())) {
			showToastShort("请输入验证码");
		} else {
			return true;
		}

		return false;
	}

	  Handler handler = new Handler() {
	        // Each message is one tick: it clears any queued tick, decrements secondsLeft, and if
	        // time remains relabels the button and queues the next tick one second later. Example:
	        // startCount sets 120, the first tick a second later shows "119秒后重试", and at 0 the
	        // listener and original label return.
	        public void handleMessage(Message msg) {
	            try {
	                handler.removeMessages(0);
	                secondsLeft--;

	                if (secondsLeft == 110) {// 判断走过10秒后是否已输入验证码
	                    String msg_code = codeET.getText().toString().trim();
	                    if ("".equals(msg_code)) {
	                        register_get_phone.setVisibility(View.VISIBLE);
	                        showToastShort("未输入验证码");
	                    }
	                }
	                if (secondsLeft > 0) {
	                    getCodeBtn.setText(secondsLeft + "秒后重试");
	                    handler.sendEmptyMessageDelayed(0, 1000);
	                } else {
	                    // Re-attaching the listener undoes startCount's setOnClickListener(null),
	                    // which kept the button inert during the countdown.
	                    getCodeBtn.setOnClickListener(RegisterActivity.this);
	                    getCodeBtn.setText("获取验证码");
	                }
	            } catch (Exception e) {
	                LogTool.e(TAG, e);
	            }
	        }
	    };
	    
		@Override
		protected void back() {
			// Stops the countdown before leaving so no tick fires after the screen closes.
			handler.removeMessages(0);
			super.back();
		}
	    
	private void startCount() {
		register_get_phone.setVisibility(View.GONE);
		// Clearing queued ticks before resetting to 120 keeps a repeated request from running two
		// tick chains at once, which would make the seconds fall twice as fast.
		handler.removeMessages(0);

		getCodeBtn.setOnClickListener(null);
		secondsLeft = 120;
		getCodeBtn.setText(secondsLeft + "秒后重试");
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	private void getCode() {
		try {
			// 创建RequestBean类
			RequestBean rb = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("accountName", mobileET.getText().toString());
			map.put("type", "shipper");

			rb.setRequestDataMap(map);
			// 设置全局变量
			rb.setContext(this);
			// 设置请求url
			rb.setRequestUrl("authentication/sms/signUp");
			rb.setNeedEncrypting(false);
			rb.setNeedSetCookie(true);
			// 设置请求类型
			rb.setHttpType(3);

			// 开始获取数据
			serverDataManager.getDataFromServer(rb,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errStr) {
							// A 200 reply starts the countdown. Any other status goes to
							// Utility.judgeStatusCode first, and the generic failure toast is
							// shown only when that returns false.
							if (statusCode == 200) {
								showToastShort("获取验证码成功！");
								startCount();
							} else {
								if (!Utility.judgeStatusCode(
										RegisterActivity.this, statusCode,
										errStr)) {
									showToastShort("获取验证码失败，请稍后重试");
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	private void getPhone() {
		try {
			// 创建RequestBean类
			RequestBean rb = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			// The phone number goes under the key KEY_MESSAGE, and the request uses type 5, unlike
			// the type 3 requests built by getCode and commit.
			map.put("KEY_MESSAGE", mobileET.getText().toString());

			rb.setRequestDataMap(map);
			// 设置全局变量
			rb.setContext(this);
			// 设置请求url
			rb.setRequestUrl("authentication/voice/signUp");
			rb.setNeedEncrypting(false);
			rb.setNeedSetCookie(true);
			// 设置请求类型
			rb.setHttpType(5);

			// 开始获取数据
			serverDataManager.getDataFromServer(rb,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errStr) {
							if (statusCode == 200) {
								showToastShort("验证码将以语音形式提供，请稍后！");
								// On success the voice-code button is hidden again; it reappears
								// only after a later countdown reaches the ten-second check with
								// an empty code field.
								register_get_phone.setVisibility(View.GONE);
							} else {
								if (!Utility.judgeStatusCode(
										RegisterActivity.this, statusCode,
										errStr)) {
									showToastShort("获取语音验证码失败，请稍后重试");
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	
	/**
	 * Returns "" when the subscriber ID is null, a carrier name for the listed prefixes, and
	 * "无法获取" for any other ID.
	 */
	public String getProvidersName() {
		String ProvidersName = "";
		// 返回唯一的用户ID;就是这张卡的编号神马的
		String IMSI = telephonyManager.getSubscriberId();
		// IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
		if (IMSI != null) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				ProvidersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				ProvidersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				ProvidersName = "中国电信";
			} else {
				ProvidersName = "无法获取";
			}
		}
		return ProvidersName;
	}

	private void commit() {
		try {
			if(areaCode == null || "".equals(areaCode)) {	// 防止在快速提交信息，线程来不及取到区域编码，而导致区域编码为空。
				areaCode = "";
			}
			System.out.println("areaCode : " + areaCode);
			// 创建RequestBean类
			RequestBean rb = new RequestBean();

			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("accountName", mobileET.getText().toString());
			map.put("password", passwordET.getText().toString());
			map.put("captcha", codeET.getText().toString());
			map.put("type", "shipper");
			map.put("areaCode", areaCode);
			// A typed invite code wins. If the field is blank, the INVITE_CODE meta-data value is
			// used when it is positive; otherwise an empty string is sent.
			String inviteCode = "";
			// 指定邀请码
			if (Utility.isNotNull(yqcodeET.getText().toString())) {
				inviteCode = yqcodeET.getText().toString();
				// 否则设定默认的邀请码
			} else {
				int inviteCodeInt = Utility.getMetaData(RegisterActivity.this, "INVITE_CODE");
				if (inviteCodeInt > 0) {
					inviteCode = String.valueOf(inviteCodeInt);
				}
			}
			map.put("inviteCode", inviteCode);
			// The SIM serial number from telephonyManager is sent under the "imei" key, alongside
			// the device model, the Android release and the carrier name from getProvidersName.
			String imei = telephonyManager.getSimSerialNumber();
			map.put("model", Build.MODEL);
			map.put("imei", imei);
			map.put("system", "Android " + Build.VERSION.RELEASE);
			map.put("operator", getProvidersName());
			rb.setRequestDataMap(map);
			// 设置全局变量
			rb.setContext(this);
			// 设置请求url
			rb.setRequestUrl("authentication/signUp");
			rb.setNeedEncrypting(false);
			// 设置请求类型
			rb.setHttpType(3);

			// 开始获取数据
			serverDataManager.getDataFromServer(rb,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String errStr) {
							// Success closes the screen through back(), which also stops any
							// running countdown.
							if (statusCode == 200) {
								showToastShort("注册成功！");
								back();
							} else {
								if (!Utility.judgeStatusCode(
										RegisterActivity.this, statusCode,
										errStr)) {
									showToastShort("注册失败，请稍后重试");
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Written by the thread started in initData and read by commit; it stays "" until that lookup
	 * completes.
	 */
	String areaCode = "";
}
