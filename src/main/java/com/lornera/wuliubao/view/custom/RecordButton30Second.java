/*
 * A hold-to-talk button that records microphone audio to an AMR file while pressed. A press opens
 * an indicator dialog and starts the MediaRecorder. A background thread samples the amplitude
 * every 200 ms and posts image indices to a handler, which swaps the dialog's volume picture.
 * Release, a 30 s timer or a gesture cancel ends the take through finishRecord or cancelRecord;
 * isRecordFinish keeps a release after the timer from finishing it twice. setSavePath and
 * setOnFinishedRecordListener must both be called before the first press.
 */
package com.lornera.wuliubao.view.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lornera.wuliubao.R;

import java.io.File;

public class RecordButton30Second extends Button {
	private ObtainDecibelThread thread; // 主要用于录音时获取分贝值的线程
	private Handler volumeHandler; // 用于接收该线程的handler
	private MediaRecorder recorder;
	private View view;
	private Dialog recordIndicator;
	private ImageView img_record;
	private long startTime;
	private OnFinishedRecordListener finishedListener;
	private static final int MIN_INTERVAL_TIME = 1000;// 最短录音时间1s
	public boolean isRecordFinish = false;//录音是否完成

	private Handler handler_record = null;

	private Runnable runnable_record = null;

	private String mFileName = null;
	/**
	 * Path of the current take's file; empty means none yet, and onTouchEvent builds a new one on
	 * the next touch.
	 */
	private String totlaPath = "";

	/**
	 * A callback that notifies when a recording has finished.
	 */
	public interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath, long time);
	}

	/**
	 * Volume images indexed by the what value that the decibel thread sends, 0 to 14.
	 */
	private static int[] res = { R.drawable.voice0, R.drawable.voice1,
			R.drawable.voice2, R.drawable.voice3, R.drawable.voice4,
			R.drawable.voice5, R.drawable.voice6, R.drawable.voice7,
			R.drawable.voice8, R.drawable.voice9, R.drawable.voice10,
			R.drawable.voice11, R.drawable.voice12, R.drawable.voice13,
			R.drawable.voice14 };

	public RecordButton30Second(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecordButton30Second(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecordButton30Second(Context context) {
		super(context);
		init();
	}

	public void setSavePath(String path) {
		// The path is used as a directory for the takes; until this is called, mFileName stays
		// null and onTouchEvent ignores touches.
		mFileName = path;
		File file = new File(mFileName);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * @param listener
	 *            The callback that will run
	 */
	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		finishedListener = listener;
		// Bound to the calling thread's looper, and startRecording, finishRecord and cancelRecord
		// all use handler_record, so this must run before the first press.
		handler_record = new Handler();
		runnable_record = new Runnable() {
			@Override
			public void run() {
				finishRecord();
			}
		};

	}

	private void init() {
		setBackgroundResource(R.drawable.up_record);
		volumeHandler = new ShowVolumeHandler();
	}

	class ShowVolumeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler in init, so the image changes happen
			// there even though the decibel thread sends the messages.
			img_record.setImageResource(res[msg.what]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false leaves the touch unconsumed, so no take can start without a save
		// directory.
		if (this.mFileName == null)
			return false;

		// One file name per take: finishRecord and cancelRecord reset totlaPath to empty, so a
		// directory d gives d/voice_<current millis>.amr on the next touch.
		if ("".equals(totlaPath)) {
			totlaPath = mFileName + "/voice_" + System.currentTimeMillis()
					+ ".amr";
		}

		switch (event.getAction()) {
		// 开始录音按下
		case MotionEvent.ACTION_DOWN:
			isRecordFinish = false;
			initDialogAndStartRecord();
			setBackgroundResource(R.drawable.down_record);
			break;
		// 松开结束录音
		case MotionEvent.ACTION_UP:
			// The 30 s timer may already have finished this take, or it never started; this avoids
			// finishing it twice or reporting a failed one.
			if (!isRecordFinish) {
				finishRecord();//结束录音
			} else {
				recordIndicator.dismiss();
			}
			break;
		// 取消录音
		case MotionEvent.ACTION_CANCEL:
			cancelRecord();
			break;
		}

		return true;
	}

	private void initDialogAndStartRecord() {
		startTime = System.currentTimeMillis();
		recordIndicator = new Dialog(getContext(), R.style.dialog_common);
		this.view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_record, null);
		img_record = (ImageView) view.findViewById(R.id.img_record);
		img_record.setImageResource(R.drawable.voice0);
		recordIndicator.setContentView(view, new WindowManager.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));

		recordIndicator.setOnDismissListener(onDismiss);
		WindowManager.LayoutParams lp = recordIndicator.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// Recording starts before the dialog shows; if it fails, isRecordFinish is already true,
		// and the release only dismisses the dialog.
		startRecording();
		recordIndicator.show();
	}

	/**
	 * 录音完成
	 */
	public void finishRecord(){
		stopRecording();
		// dismiss fires onDismiss, which calls stopRecording again; that second call does nothing
		// because thread and recorder are already null.
		recordIndicator.dismiss();
		long intervalTime = System.currentTimeMillis() - startTime;
		// Takes under 1000 ms are discarded: 800 ms deletes the file and reports nothing, while
		// 2500 ms calls the listener with the path and 2500.
		if (intervalTime < MIN_INTERVAL_TIME) {
			Toast.makeText(getContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
			File file = new File(totlaPath);
			file.delete();
			totlaPath = "";
			setBackgroundResource(R.drawable.up_record);
			// Drops the pending 30 s timer so that it cannot end a later take.
			handler_record.removeCallbacks(runnable_record);
			isRecordFinish = true;
			return;
		} else {
			if (finishedListener != null)
				finishedListener.onFinishedRecord(totlaPath, intervalTime);
			totlaPath = "";
			setBackgroundResource(R.drawable.up_record);
			handler_record.removeCallbacks(runnable_record);
			isRecordFinish = true;
		}
	}

	private void cancelRecord(){
		stopRecording();
		recordIndicator.dismiss();
		Toast.makeText(getContext(), "取消录音！", Toast.LENGTH_SHORT).show();
		File file = new File(totlaPath);
		file.delete();
		totlaPath = "";
		setBackgroundResource(R.drawable.up_record);
		handler_record.removeCallbacks(runnable_record);
		isRecordFinish = true;
	}
	
	/**
	 * Any dismissal of the indicator, not only those made in this class, stops the recorder.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	};

	private void startRecording() {
		recorder = new MediaRecorder();
		// MediaRecorder needs the source, then the format, then the encoder and output file, all
		// before prepare; reordering these makes the setters throw.
		recorder.reset();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(totlaPath);

		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A take that cannot start is dropped; ACTION_UP then only closes the indicator.
			recorder.release();
			recorder = null;
			isRecordFinish = true;
			return;
		}
		// Reached only when start succeeded, so the amplitude thread and the 30 s cap run only for
		// a live take.
		thread = new ObtainDecibelThread();
		thread.start();
		handler_record.postDelayed(runnable_record, 30000);
	}

	/**
	 * Synchronized on the button, the same lock the decibel thread holds while reading the
	 * amplitude, so the recorder is not released in the middle of a read.
	 */
	private synchronized void stopRecording() {
		if (thread != null) {
			thread.exit();
			thread = null;
		}
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// stop throws when the take never started or captured nothing; release all the same.
			recorder.release();
			recorder = null;
		}

	}

	/**
	 * 用于实时获取音量的线程
	 * 
	 */
	private class ObtainDecibelThread extends Thread {

		/**
		 * Volatile so that the loop sees exit, called from another thread, without locking.
		 */
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Declared outside the lock so that the mapping and message sending below run
				// without holding it.
				int x;
				// Under the button's lock, so that stopRecording cannot release the recorder
				// between this check and the read.
				synchronized (RecordButton30Second.this) {
					if (recorder == null || !running) {
						break;
					}
					x = recorder.getMaxAmplitude();// 有效值在[0,32767]
				}
				// Zero is skipped because the log of 0 is negative infinity; the image then stays
				// as it was.
				if (x != 0) {
					// 分贝值映射到音量图片的下标
					int voice = (int) (10 * Math.log(x) / Math.log(10));
					System.out.println("分贝 ： " + voice);
					// Bands are 2 wide up to 38, then 1 wide, so the upper images change with
					// small differences in loud input.
					if (voice < 26) {
						volumeHandler.sendEmptyMessage(0);
					} else if (voice < 28) {
						volumeHandler.sendEmptyMessage(1);
					} else if (voice < 30) {
						volumeHandler.sendEmptyMessage(2);
					} else if (voice < 32) {
						volumeHandler.sendEmptyMessage(3);
					} else if (voice < 34) {
						volumeHandler.sendEmptyMessage(4);
					} else if (voice < 36) {
						volumeHandler.sendEmptyMessage(5);
					} else if (voice < 38) {
						volumeHandler.sendEmptyMessage(6);
					} else if (voice < 39) {
						volumeHandler.sendEmptyMessage(7);
					} else if (voice < 40) {
						volumeHandler.sendEmptyMessage(8);
					} else if (voice < 41) {
						volumeHandler.sendEmptyMessage(9);
					} else if (voice < 42) {
						volumeHandler.sendEmptyMessage(10);
					} else if (voice < 43) {
						volumeHandler.sendEmptyMessage(11);
					} else if (voice < 44) {
						volumeHandler.sendEmptyMessage(12);
					} else if (voice < 45) {
						volumeHandler.sendEmptyMessage(13);
					} else {
						volumeHandler.sendEmptyMessage(14);
					}
				}
			}
		}
	}
}
