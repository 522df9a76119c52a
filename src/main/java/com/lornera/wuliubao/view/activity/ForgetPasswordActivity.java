/*
 * Resets a forgotten password in three steps: the user asks for an SMS code, the code is typed in
 * or filled in from a broadcast, and commit sends the phone, new password and code once validate
 * passes. A successful code request starts a 120-second countdown driven by handler messages.
 * During the countdown the get-code button ignores clicks and its label shows the seconds left. If
 * the code field is still empty ten seconds into the countdown, a button for a voice code appears.
 * The receiver is registered in initView and unregistered in onDestroy.
 */
package com.lornera.wuliubao.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.BaseParserBean;

import java.util.LinkedHashMap;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends BaseActivity {

	private EditText mobileET;
	private EditText codeET;
	private Button getCodeBtn;
	private EditText passwordET ;
	private EditText repeatET ;
	private Button commitBtn ;
	
	/**
	 * Seconds left in the countdown; startCount sets it back to 120 and each handler tick lowers
	 * it by one.
	 */
	private int secondsLeft = 120;
	
	/**
	 * Voice code button: hidden at start and at each new countdown, and shown only by the
	 * ten-second check in the handler.
	 */
	private Button register_get_phone;
     
 	// 监听验证码的广播
 	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() { 
            @Override 
            public void onReceive(Context context, Intent intent) { 
                    // Fills the code field from the sms extra of the matching broadcast; intents
                    // without that extra, or arriving before the field is bound, are ignored.
                    if(intent.getAction().equals("com.lornera.wuliubao.sms_receive")) {
                    	
                    	if(codeET == null || !intent.hasExtra("sms")){
                    		return ;
                    	}
                    	codeET.setText(intent.getStringExtra("sms")) ;
                    	
                    } 
            } 
    }; 
    public void registerBroadcastReceiver() { 
            IntentFilter myIntentFilter = new IntentFilter(); 
            myIntentFilter.addAction("com.lornera.wuliubao.sms_receive");
            //注册广播         
             registerReceiver(mBroadcastReceiver, myIntentFilter); 
    }
    
    @Override
    protected void onDestroy() {
    	// Drops the pending countdown tick, as back() does, when the screen goes another way.
    	handler.removeMessages(0) ;
    	if(mBroadcastReceiver != null){
    		unregisterReceiver(mBroadcastReceiver);
    	}
    	super.onDestroy();
    }

	@Override
	protected void initView() {
		setContentView(R.layout.activity_forget_password) ;
		
		mobileET = (EditText) findViewById(R.id.forget_mobile);
		codeET = (EditText) findViewById(R.id.forget_code);
		getCodeBtn = (Button)findViewById(R.id.forget_get_code);
		passwordET = (EditText) findViewById(R.id.forget_password) ;
		repeatET = (EditText) findViewById(R.id.forget_repeat) ;
		commitBtn = (Button) findViewById(R.id.forget_commit) ;
		register_get_phone = (Button)findViewById(R.id.register_get_phone);
		register_get_phone.setVisibility(View.GONE);
		register_get_phone.setOnClickListener(this);
		getCodeBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this) ;
		// Registered here so it pairs with the unregister in onDestroy.
		registerBroadcastReceiver();//开启短信广播
	}

	@Override
	protected void initData() {
		showBackBtn() ;
		setTitle("忘记密码") ;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.forget_get_code :
				// The phone number must be non-empty and exactly 11 characters before a code is
				// requested; no other format check is made.
				if(Utility.isNull(mobileET.getText().toString())){
					showToastShort("请输入手机号码") ;
				}else if(mobileET.getText().toString().length() != 11){
					showToastShort("手机号码格式错误") ;
				}else{
					getCode() ;
				}
				break ;
			case R.id.register_get_phone :
				this.getPhone();
				break ;
			case R.id.forget_commit :
				if(validate()){
					commit() ;
				}
				break ;
             
		}
	}
	
	/**
	 * 校验输入数据
	 */
	private boolean validate(){
		// Checks run in order and only the first failing one shows a toast. A 5-character password
		// fails the length check even when the repeat matches. Passwords need at least 6
		// characters, and the repeat must equal the password exactly.
		boolean result = false ;
		
		if(Utility.isNull(mobileET.getText().toString())){
			showToastShort("请输入手机号码") ;
		}else if(mobileET.getText().toString().length() != 11){
			showToastShort("手机号码格式错误") ;
		}else if(Utility.isNull(codeET.getText().toString())){
			showToastShort("请输入验证码") ;
		}else if(Utility.isNull(passwordET.getText().toString())){
			showToastShort("请输入密码") ;
		}else if(passwordET.getText().toString().length() < 6){
			showToastShort("密码位数至少为6位") ;
		}else if(Utility.isNull(repeatET.getText().toString())){
			showToastShort("请重复密码") ;
		}else if(!repeatET.getText().toString().equals(passwordET.getText().toString())){
			showToastShort("重复密码与原密码不符") ;
		}else{
			result = true ;
		}
		
		return result ;
	}
	/**
	 * 两分钟倒计时
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			try{
				// Removing pending ticks first keeps a single countdown chain running even if
				// extra messages were queued.
				handler.removeMessages(0) ;
				secondsLeft -- ;
				
				// The countdown starts at 120, so the tenth tick, about ten seconds after
				// startCount, reaches 110; the empty-code check runs only on that tick.
				if(secondsLeft == 110){  //10秒后判断是否输入验证码
					String code = codeET.getText().toString().trim();
					if("".equals(code)){
						register_get_phone.setVisibility(View.VISIBLE); // 假如未输入验证码则显示语音接收验证码按钮
						showToastShort("未输入验证码");
					}
				}
				// Reschedules itself each second while seconds remain; after the tick that reaches
				// 0, the click listener and original label are restored so the button works again.
				if(secondsLeft > 0){
					getCodeBtn.setText(secondsLeft + "秒后重试") ;
					handler.sendEmptyMessageDelayed(0, 1000) ;
				}else{
					getCodeBtn.setOnClickListener(ForgetPasswordActivity.this) ;
					getCodeBtn.setText("获取验证码") ;
				}
			}catch(Exception e){
				LogTool.e(TAG, e) ;
			}
		}
	};
	
	/**
	 * 开始倒计时
	 */
	private void startCount(){
		// Cancels any running chain before resetting to 120, so asking for a new code never has
		// two chains counting down at once.
		handler.removeMessages(0) ;
		register_get_phone.setVisibility(View.GONE);
		// Removing the listener makes the button ignore clicks until the handler restores it at
		// zero.
		getCodeBtn.setOnClickListener(null) ;
		secondsLeft = 120 ;
		getCodeBtn.setText(secondsLeft + "秒后重试") ;
		handler.sendEmptyMessageDelayed(0, 1000) ;
	}
	
	/**
	 * 获取验证码
	 */
	private void getCode(){
		try{
			RequestBean bean = new RequestBean() ;
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>() ;
			map.put("accountName", mobileET.getText().toString()) ;
			map.put("type", "shipper") ;
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("authentication/sms/resetPassword");
			bean.setNeedEncrypting(false);
			bean.setNeedSetCookie(true) ;
			bean.setHttpType(3);

			serverDataManager.getDataFromServer(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode,
						BaseParserBean parserObject, String rspContent) {
					
					if(statusCode == 200){
						showToastShort("获取验证码成功！") ;
						// The countdown starts only on status 200, so a failed request leaves the
						// button clickable.
						startCount() ;
					}else{
						if(!Utility.judgeStatusCode(ForgetPasswordActivity.this, statusCode, rspContent)){
							showToastShort("获取验证码失败，请稍后重试") ;
						}
					}
				}
				
			}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e) ;
		}
	}
	
	
	/**
	 * 获取语音验证码
	 */
	private void getPhone(){
		try{
			RequestBean bean = new RequestBean() ;
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>() ;
			// The phone number is sent under the KEY_MESSAGE key, unlike the accountName key of
			// the SMS request.
			map.put("KEY_MESSAGE", mobileET.getText().toString()) ;
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("authentication/voice/resetPassword");
			bean.setNeedEncrypting(false);
			bean.setNeedSetCookie(true) ;
			bean.setHttpType(5);

			serverDataManager.getDataFromServer(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode,
						BaseParserBean parserObject, String rspContent) {
					
					if(statusCode == 200){
						showToastShort("验证码将以语音形式提供，请稍后！") ;						
					}else{
						if(!Utility.judgeStatusCode(ForgetPasswordActivity.this, statusCode, rspContent)){
							showToastShort("获取语音验证码失败，请稍后重试") ;
						}
					}
				}
				
			}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e) ;
		}
	}
	/**
	 * 重置密码
	 */
	private void commit(){
		try{
			RequestBean bean = new RequestBean() ;
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>() ;
			// Sends the phone number together with the new password and the entered code as
			// captcha.
			map.put("accountName", mobileET.getText().toString()) ;
			map.put("password", passwordET.getText().toString()) ;
			map.put("captcha", codeET.getText().toString()) ;
			map.put("type", "shipper") ;
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("authentication/resetPassword");
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);

			serverDataManager.getDataFromServer(bean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode,
						BaseParserBean parserObject, String rspContent) {
					
					if(statusCode == 200){
						showToastShort("重置密码成功！") ;
						// On success back() leaves the screen, which also stops the countdown.
						back() ;
					}else{
						if(!Utility.judgeStatusCode(ForgetPasswordActivity.this, statusCode, rspContent)){
							showToastShort("重置密码失败，请稍后重试") ;
						}
					}
				}
			}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e) ;
		}
	}
	
	@Override
	protected void back() {
		// Stops pending ticks before leaving, so the handler no longer updates this screen's
		// views.
		handler.removeMessages(0) ;
		super.back();
	}
}
