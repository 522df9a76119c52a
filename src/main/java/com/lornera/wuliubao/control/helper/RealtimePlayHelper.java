/*
 * Plays voice clips strictly one at a time, in the order they were added. addRequest appends to a
 * FIFO queue and starts playNext only when nothing is playing. After that, each clip's completion
 * or error callback calls playNext again, so the chain runs by itself until the queue is empty.
 * The single shared instance owns the queue, the current MediaPlayer and the playing flag, and its
 * synchronized methods guard them.
 */
package com.lornera.wuliubao.control.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.domain.VoiceBean;

import java.util.LinkedList;

/**
 * 实时语音播放：按加入的顺序逐条播放语音（本地文件或服务器上的文件），一条播完再播下一条。
 * needPrefix 的语音先响一声提示音。
 */
public class RealtimePlayHelper {
	private static final String TAG = "RealtimePlayHelper";
	/** 提示音时长（毫秒），提示音后再开始播放语音 */
	private static final int PREFIX_TONE_MS = 300;

	private static RealtimePlayHelper mInstance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedList<VoiceBean> queue = new LinkedList<VoiceBean>();
	private MediaPlayer mediaPlayer;
	/**
	 * True from the moment a clip is taken off the queue, through any beep delay, until playNext
	 * finds the queue empty; it stops addRequest from starting a second chain.
	 */
	private boolean playing = false;

	public static synchronized RealtimePlayHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RealtimePlayHelper();
		}
		return mInstance;
	}

	private RealtimePlayHelper() {
	}

	/**
	 * 加入一条待播放的语音。isLocal 为 true 时 voiceName 是本地文件路径，否则是服务器上的文件名
	 * （或完整的 http 地址）。
	 */
	public synchronized void addRequest(VoiceBean voice) {
		if (voice == null || voice.getVoiceName() == null || voice.getVoiceName().length() == 0) {
			return;
		}
		queue.add(voice);
		if (!playing) {
			playNext();
		}
	}

	private synchronized void playNext() {
		// Freeing the finished player first keeps at most one MediaPlayer alive.
		releasePlayer();
		final VoiceBean voice = queue.poll();
		if (voice == null) {
			playing = false;
			return;
		}
		playing = true;
		if (voice.isNeedPrefix()) {
			ToneGenerator tone = null;
			try {
				tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
				tone.startTone(ToneGenerator.TONE_PROP_BEEP, PREFIX_TONE_MS);
			} catch (RuntimeException e) {
				Log.w(TAG, "prefix tone", e);
			}
			final ToneGenerator usedTone = tone;
			// Waits 400 ms (300 for the beep plus 100 spare) before releasing the generator, so
			// the beep is not cut off. A beep that failed to start still leads to playback.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (usedTone != null) {
						usedTone.release();
					}
					play(voice);
				}
			}, PREFIX_TONE_MS + 100);
		} else {
			play(voice);
		}
	}

	private synchronized void play(VoiceBean voice) {
		String source = voice.getVoiceName();
		// A server name such as "a.amr" gets ComParams.IMAGE_PREFIX put in front; local paths and
		// full http or https addresses are used as they are.
		if (!voice.isLocal() && !source.startsWith("http://") && !source.startsWith("https://")) {
			source = ComParams.IMAGE_PREFIX + source;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playNext();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.w(TAG, "play error " + what + "/" + extra);
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// onCompletion and playNext runs only once.
					playNext();
					return true;
				}
			});
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Posting the next step instead of calling it here keeps a run of failing clips from
			// nesting calls on the stack.
			Log.w(TAG, "cannot play " + source, e);
			// 播放失败的跳过，继续播放下一条
			handler.post(new Runnable() {
				@Override
				public void run() {
					playNext();
				}
			});
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (RuntimeException e) {
				Log.w(TAG, "release", e);
			}
			mediaPlayer = null;
		}
	}
}
