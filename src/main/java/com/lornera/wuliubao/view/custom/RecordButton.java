/*
 * Turns a button into a hold-to-record control. Pressing starts a MediaRecorder writing AAC to a
 * new file in the directory set by setSavePath and shows an indicator dialog. Releasing either
 * hands the file path and duration to the listener or deletes the file, and a cancelled gesture
 * discards it. While recording, a background thread samples the microphone amplitude every 200 ms
 * and posts a level index to a Handler that swaps the indicator among fifteen volume images.
 * stopRecording, shared by the end paths and the indicator's dismiss listener, synchronizes with
 * the thread's read so the recorder is not read after release.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lornera.wuliubao.R;

import java.io.File;

public class RecordButton extends Button {

	/**
	 * Recordings shorter than this many milliseconds are deleted instead of reported.
	 */
	private final static int MIN_INTERVAL_TIME = 1000;
	private long startTime;
	private OnFinishedRecordListener finishedListener;
	private MediaRecorder recorder;
	private ImageView img_record;
	private Dialog recordIndicator;
	/**
	 * Directory for recordings; null until setSavePath, and onTouchEvent ignores touches while it
	 * is null.
	 */
	private String mFileName = null;
	/**
	 * Full path of the current take. It is empty between takes, so the next touch names a fresh
	 * voice_<millis>.aac file, and every finish, cancel or failure path resets it to empty.
	 */
	private String totlaPath = "";
	private Handler volumeHandler;
	private ObtainDecibelThread thread;
	private View view;
	/**
	 * Set true when startRecording throws and after a take ends; cleared on each press. On
	 * release, true means the start failed, so failRecord runs instead of finishRecord.
	 */
	boolean isfinish = false;
	/**
	 * Indexed by the level 0 to 14 that ObtainDecibelThread posts as msg.what.
	 */
	private static int[] res = { R.drawable.voice0, R.drawable.voice1,
			R.drawable.voice2, R.drawable.voice3, R.drawable.voice4,
			R.drawable.voice5, R.drawable.voice6, R.drawable.voice7,
			R.drawable.voice8, R.drawable.voice9, R.drawable.voice10,
			R.drawable.voice11, R.drawable.voice12, R.drawable.voice13,
			R.drawable.voice14 };

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecordButton(Context context) {
		super(context);
		init();
	}

	/**
	 * Treats path as a directory and creates it, with any missing parents, if absent.
	 */
	public void setSavePath(String path) {
		mFileName = path;
		File file = new File(mFileName);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		finishedListener = listener;
	}

	private void init() {
		isfinish = false;
		setTextColor(getContext().getResources().getColor(R.color.dark_gray));
		// A no-argument Handler binds to the looper of the thread constructing the button, so
		// volume updates run on that thread.
		volumeHandler = new ShowVolumeHandler();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mFileName != null) {
			if ("".equals(totlaPath)) {
				totlaPath = mFileName + "/voice_"
						+ System.currentTimeMillis() + ".aac";
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				isfinish = false;
				initDialogAndStartRecord();
				setTextColor(getContext().getResources().getColor(
						R.color.black));
			}
				break;

			case MotionEvent.ACTION_UP:
				setTextColor(getContext().getResources().getColor(
						R.color.dark_gray));
				// false means the recorder started, so finishRecord keeps or rejects the take by
				// its length.
				if (!isfinish) {
					finishRecord();
				} else {
					failRecord();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (isfinish) {
					return true;
				}
				setTextColor(getContext().getResources().getColor(
						R.color.dark_gray));
				cancelRecord();
				break;
			}
			return true;
		} else {
			return false;
		}
	}

	private void initDialogAndStartRecord() {
		// Taken before the recorder is set up, so the measured length includes setup time.
		startTime = System.currentTimeMillis();
		this.recordIndicator = new Dialog(getContext(), R.style.dialog_common);
		view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_record, null);
		img_record = (ImageView) view.findViewById(R.id.img_record);
		TextView txt = (TextView) view
				.findViewById(R.id.common_dialog_progress_msg);
		txt.setText("正在录音，抬起停止");
		img_record.setImageResource(R.drawable.voice0);
		recordIndicator.setContentView(view, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		recordIndicator.setOnDismissListener(onDismiss);
		WindowManager.LayoutParams lp = recordIndicator.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// Recording starts before the indicator shows; if it fails, isfinish is set and the
		// indicator still appears until release.
		startRecording();
		recordIndicator.show();
	}

	public void finishRecord() {
		// Stops first so the file is complete before deciding. The later dismiss fires onDismiss,
		// whose second stopRecording call finds both fields null and does nothing.
		stopRecording();

		recordIndicator.dismiss();
		long intervalTime = System.currentTimeMillis() - startTime;
		// For example, a release after 600 ms deletes the file and skips the listener; isfinish
		// stays false on this path.
		if (intervalTime < MIN_INTERVAL_TIME) {
			Toast.makeText(getContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
			File file = new File(totlaPath);
			file.delete();
			totlaPath = "";
			return;
		}
		if (finishedListener != null) {
			finishedListener.onFinishedRecord(totlaPath, intervalTime);
		}
		totlaPath = "";
		isfinish = true;
	}

	/**
	 * Dismissal triggers onDismiss first; stopRecording can be repeated because it nulls what it
	 * released.
	 */
	private void cancelRecord() {
		recordIndicator.dismiss();
		stopRecording();
		Toast.makeText(getContext(), "本次录音取消！", Toast.LENGTH_SHORT).show();
		File file = new File(totlaPath);
		file.delete();
		totlaPath = "";
		isfinish = true;
	}

	private void failRecord() {
		recordIndicator.dismiss();
		stopRecording();
		Toast.makeText(getContext(), "本次录音失败，请检查是否打开录音权限！",
				Toast.LENGTH_SHORT).show();
		File file = new File(totlaPath);
		file.delete();
		totlaPath = "";
		isfinish = true;
	}

	/**
	 * The setters follow the order MediaRecorder requires: source, format, encoder, file, then
	 * prepare and start. The amplitude thread starts only after start() succeeds, and any failure
	 * sets isfinish so the release goes to failRecord.
	 */
	private void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.reset();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(this.totlaPath);
			recorder.prepare();
			recorder.start();
			thread = new ObtainDecibelThread();
			thread.start();
		} catch (Exception e) {
			isfinish = true;
			e.printStackTrace();
		}

	}

	/**
	 * Stops the sampling loop before stopping and releasing the recorder. Nulling both fields
	 * makes later calls, such as the one from onDismiss, do nothing.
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

	private class ObtainDecibelThread extends Thread {
		/**
		 * volatile so an exit() from another thread is seen by the loop without locking.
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
				int x;
				// Under the button's lock, so that stopRecording cannot release the recorder
				// between this check and the read.
				synchronized (RecordButton.this) {
					// running is checked again here because exit() may have been called during the
					// sleep.
					if (recorder == null || !running) {
						break;
					}
					x = recorder.getMaxAmplitude();
				}
				// Zero is skipped, which also keeps Math.log off zero.
				if (x != 0) {
					// This is 10 times log10 of the peak amplitude. For example, 1000 gives 30,
					// which maps below to level 3, and 100 gives 20, which maps to level 0.
					int f = (int) (10 * Math.log(x) / Math.log(10));
					System.out.println("分贝 ： "+f);
					// The thresholds step by 2 below 38 and by 1 from 38 to 45; anything 45 or
					// above is level 14.
					if (f < 26)
						volumeHandler.sendEmptyMessage(0);
					else if (f < 28)
						volumeHandler.sendEmptyMessage(1);
					else if (f < 30)
						volumeHandler.sendEmptyMessage(2);
					else if (f < 32)
						volumeHandler.sendEmptyMessage(3);
					else if (f < 34)
						volumeHandler.sendEmptyMessage(4);
					else if (f < 36)
						volumeHandler.sendEmptyMessage(5);
					else if (f < 38)
						volumeHandler.sendEmptyMessage(6);
					else if (f < 39)
						volumeHandler.sendEmptyMessage(7);
					else if (f < 40)
						volumeHandler.sendEmptyMessage(8);
					else if (f < 41)
						volumeHandler.sendEmptyMessage(9);
					else if (f < 42)
						volumeHandler.sendEmptyMessage(10);
					else if (f < 43)
						volumeHandler.sendEmptyMessage(11);
					else if (f < 44)
						volumeHandler.sendEmptyMessage(12);
					else if (f < 45)
						volumeHandler.sendEmptyMessage(13);
					else
						volumeHandler.sendEmptyMessage(14);
				}
			}
		}
	}

	class ShowVolumeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the 0 to 14 level posted by the sampling thread, used as an index into
			// res.
			img_record.setImageResource(res[msg.what]);
		}
	}

	/**
	 * Receives the saved file path and the take length in milliseconds, only for takes of at least
	 * MIN_INTERVAL_TIME.
	 */
	public interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath, long time);
	}

	/**
	 * Any dismissal of the indicator, including one by the system, stops recording.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	};
}
