/*
 * Plays one audio path at a time through a single MediaPlayer and pauses it while the phone rings.
 * playMusic resets the player, prepares the path on the calling thread and starts it, storing the
 * callback that onCompletion later forwards. A phone-state listener registered in the constructor
 * calls callIsComing on ringing, which saves the position and pauses, and callIsDown on idle,
 * which seeks back and restarts. pause() toggles on its own flag, kept apart from the position
 * saved for calls.
 */
package com.lornera.wuliubao.control.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 多媒体播放帮助类 包括播放和电话状态监听
 * 
 */
public class MyMediaPlayHelper implements MediaPlayer.OnCompletionListener {
	private static MyMediaPlayHelper mInstance = null;
	private MediaPlayer mediaPlayer;
	/**
	 * Position in milliseconds saved when a call rings; 0 means there is nothing to resume.
	 */
	private int playPosition;
	/**
	 * Set only after pause() stopped a playing player, so pause() can tell its own pause apart
	 * from a player that finished or never started.
	 */
	private boolean pause = false;
	private Context context;
	PlayCompletion completion;

	public static synchronized MyMediaPlayHelper getInstance(Context context) {
		// 同步方法，保证多线程安全
		if (mInstance == null) {
			mInstance = new MyMediaPlayHelper(context);
		}
		return mInstance;
	}

	public MyMediaPlayHelper(Context context) {
		this.context = context;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			// 获取系统的电话服务
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 监听电话呼叫状态//开启监听
			manager.listen(new MyPhoneListener(),
					PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
	}

	/**
	 * 电话呼入时调用
	 */
	public void callIsComing() {
		if (mediaPlayer.isPlaying()) {
			// 获取播放的位置，以便恢复播放
			playPosition = mediaPlayer.getCurrentPosition();
			// 暂停播放
			mediaPlayer.pause();
		}
	}

	/**
	 * 通话结束后调用 继续播放
	 */
	public void callIsDown() {
		// A saved position of 0 covers both no interrupted playback and an interruption at the
		// very start; in either case nothing resumes.
		if (playPosition > 0) {
			mediaPlayer.seekTo(playPosition);
			mediaPlayer.start();
			// 清空播放的位置
			playPosition = 0;
		}
	}

	/**
	 * 重播
	 */
	public void replay() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		}
	}

	/**
	 * 暂停\恢复播放
	 * 
	 * @return 是否处于暂停状态
	 */
	public boolean pause() {
		// Toggles: a playing player pauses and the flag turns true; a player paused here resumes
		// and the flag turns false; in any other state nothing changes and false is returned,
		// including after a pause made by callIsComing.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			pause = true;
		} else if (pause) {
			mediaPlayer.start();
			pause = false;
		}
		return pause;
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	public static interface PlayCompletion {
		public void onCompletion();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// completion holds whatever the latest playMusic call passed in.
		completion.onCompletion();
	}

	/**
	 * 电话状态监听类
	 */
	private final class MyPhoneListener extends PhoneStateListener {
		/*
		 * 系统电话服务调用方法方法，一旦来电话，我们就能感应并操作它
		 * 
		 * @see
		 * android.telephony.PhoneStateListener#onCallStateChanged(int,
		 * java.lang.String)
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// 通话挂断或未拨通
			case TelephonyManager.CALL_STATE_IDLE:
				callIsDown();
				break;
			// 通话接通
			case TelephonyManager.CALL_STATE_OFFHOOK:

				break;
			// 响铃
			case TelephonyManager.CALL_STATE_RINGING:
				callIsComing();
				break;
			}
		}
	}

	public void playMusic(String playPath, PlayCompletion completion) {
		this.completion = completion;
		try {
			// reset returns the player to idle, the only state that accepts setDataSource. prepare
			// blocks the calling thread, and a failure ends the playback at once.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(playPath);
			mediaPlayer.prepare(); // 进行缓冲
			mediaPlayer.start(); // 开始播放
		} catch (Exception e) {
			e.printStackTrace();
			completion.onCompletion();
		}
	}

}
