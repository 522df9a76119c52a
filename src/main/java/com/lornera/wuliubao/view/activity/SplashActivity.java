/*
 * Shows the launch screen, then moves on to the main screen or the login screen. initData clears
 * the upload folder and, depending on whether a password is stored, posts a MAIN or LOGIN message
 * to handler. The handler opens the guide screen instead when the stored guide code is lower than
 * the app's version code, then closes this screen.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lornera.elementlib.common.ElementUtil;
import com.lornera.elementlib.common.FileUtil;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;

import java.util.Date;

/**
 * 欢迎主页
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.activity_splash);

	}

	/**
	 * With a stored password, the delay is 2000 ms minus the time already spent; for example, if
	 * clearing the upload folder took 500 ms, MAIN waits 1500 ms. Without a password, LOGIN always
	 * waits the full 2000 ms.
	 */
	@Override
	protected void initData() {
		// 用来记录第一次启动页面展示的开始时间
		startTime = new Date().getTime();
		
		// 清空上传文件夹
		Utility.deleteFilesOfDir(FileUtil.getFilePath(SplashActivity.this, "/Wuliubao/upload/"));
		
		// 判断如果之前没有登录成功过，进入到登录界面，否则直接进入到主界面
		if (Utility.isNotNull(Utility.getStringFromLightDB(this,
				"SP_MAIN_PASSWORD"))) {
			// 启动页面展示的结束时间
			long endTime = new Date().getTime();
			//展示至少2秒
			if (endTime - startTime > 2000) {
				handler.sendEmptyMessage(MAIN);
			} else {
				handler.sendEmptyMessageDelayed(MAIN, 2000 - (endTime - startTime));
			}
		} else {
			handler.sendEmptyMessageDelayed(LOGIN, 2000);
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MAIN: // 进入主界面
				// The loginFlag extra is 0 on this branch and 1 on the LOGIN branch.
				if (Utility.getIntFromLightDB(SplashActivity.this, "SP_MAIN_LAST_GUIDE_CODE", 0) < ElementUtil.getCurrentVersionCode(SplashActivity.this)) {
					startActivity(new Intent(SplashActivity.this, GuideActivity.class).putExtra(loginFlag, 0)); // 新版本下第一次启动，进入GuideActivity
				} else {
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
				}
				back();
				break;
			case LOGIN:// 进入登录界面
				if (Utility.getIntFromLightDB(SplashActivity.this, "SP_MAIN_LAST_GUIDE_CODE", 0) < ElementUtil.getCurrentVersionCode(SplashActivity.this)) {
					startActivity(new Intent(SplashActivity.this, GuideActivity.class).putExtra(loginFlag, 1));
				} else {
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				}
				back();
				break;
			}
		}
	};

	/**
	 * Message codes that the handler switches on.
	 */
	private static final int MAIN = 0;
	private static final int LOGIN = 1;
	/**
	 * Set at the start of initData; the time since then is subtracted from the 2-second display.
	 */
	private long startTime;
	
	/**
	 * Extra key used in the GuideActivity intents built in handler.
	 */
	public static final String loginFlag = "loginFlag";
}
