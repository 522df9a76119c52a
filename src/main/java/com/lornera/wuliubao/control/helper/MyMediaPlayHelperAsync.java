package com.lornera.wuliubao.control.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 多媒体播放帮助类 包括播放和电话状态监听
 * 
 */
public class MyMediaPlayHelperAsync implements MediaPlayer.OnCompletionListener {
	/**
	 * Unlike MyMediaPlayHelper, mediaPlayer stays null until a playMusic call creates it.
	 */
	private static MyMediaPlayHelperAsync mInstance = null;
	private MediaPlayer mediaPlayer;
	private int playPosition;
	private boolean pause = false;
	private Context context;
	PlayCompletion completion;
	PlayStart startLis;

	public static synchronized MyMediaPlayHelperAsync getInstance(
			Context context) {
		// 同步方法，保证多线程安全
		if (mInstance == null) {
			mInstance = new MyMediaPlayHelperAsync(context);
		}
		return mInstance;
	}

	/**
	 * No MediaPlayer is created here, so every method checks for null.
	 */
	public MyMediaPlayHelperAsync(Context context) {
		this.context = context;
		try {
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
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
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
		if (playPosition > 0 && mediaPlayer != null) {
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
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		}
	}

	/**
	 * 暂停\恢复播放
	 * 
	 * @return 是否处于暂停状态
	 */
	public boolean pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			pause = true;
		} else if (pause && mediaPlayer != null) {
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
		public void onCompletion1();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		completion.onCompletion1();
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

	/**
	 * Makes a player if the three-argument overload has not. prepareAsync returns before
	 * preparation ends, and the player starts once it is prepared.
	 */
	public void playMusic(final String playPath, PlayCompletion completion) {
		this.completion = completion;
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(this);
			}
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setDataSource(playPath);
			mediaPlayer.prepareAsync(); // 进行缓冲
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The player is built on a new thread, so onStart1 runs on that worker thread. The try only
	 * covers starting the thread, not errors inside run. The new player replaces and releases the
	 * one of an earlier call; a path that cannot be played leaves none and calls neither listener.
	 */
	public void playMusic(final String playPath, PlayCompletion completion,
			final PlayStart startLis) {
		this.completion = completion;
		this.startLis = startLis;
		try {
			// 在子线程中创建并启动播放器
			new Thread(new Runnable() {

				@Override
				public void run() {
					// create returns an already prepared player, or null if it fails.
					MediaPlayer created = MediaPlayer
							.create(context, Uri.parse(playPath));
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = created;
					if (mediaPlayer == null) {
						return;
					}
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Routes completion back to this helper and on to completion.onCompletion1.
					mediaPlayer.setOnCompletionListener(MyMediaPlayHelperAsync.this);
				    mediaPlayer.start();
				    startLis.onStart1();
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static interface PlayStart {
		public void onStart1();
	}

}
