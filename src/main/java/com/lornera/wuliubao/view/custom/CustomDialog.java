/*
 * Creates, shows and returns the app's popup dialogs. Some are custom-styled dialogs built from
 * layouts. Others are AlertDialog-based pickers that write the chosen date or date-time into a
 * caller's TextView. Every builder stores its new dialog in the inherited dialog field. The
 * layout-based ones also make the window wrap its content, let a touch outside close it and wire
 * the caller's listeners to its views before showing it. Each builder catches any exception, logs
 * it through LogTool and returns null (or nothing), so callers must handle a null result. Because
 * all builders share one dialog field, each call replaces the reference left by the previous one.
 */
package com.lornera.wuliubao.view.custom;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.view.custom.ElementDialog;
import com.lornera.wuliubao.R;

import java.util.Calendar;

public class CustomDialog extends ElementDialog {

	/**
	 * Used only by showAssessDialog: called after its dialog is dismissed, when the first or
	 * second image is tapped. Both listener fields are set only through the three-argument
	 * constructor.
	 */
	private OnClickListener onClickLeftListener;
	private OnClickListener onClickRightListener;

	/**
	 * Leaves both listener fields null; showAssessDialog needs an instance built with the other
	 * constructor.
	 */
	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, OnClickListener onClickLeftListener, OnClickListener onClickRightListener) {
		super(context);
		this.onClickLeftListener = onClickLeftListener;
		this.onClickRightListener = onClickRightListener;
	}

	@Override
	public Dialog showNormalDialog(String title, String message,
			String buttonText, OnClickListener leftListener,
			OnClickListener rightListener) {
		// This local stays null until show() succeeds, so a failure while building returns null
		// even though the field may already hold the half-built dialog.
		Dialog dialog = null;
		try {

			this.dialog = new Dialog(context, R.style.custom_dialog);
			this.dialog.setContentView(R.layout.common_dialog);
			this.dialog.setCanceledOnTouchOutside(true);
			LayoutParams windowParams = this.dialog.getWindow().getAttributes();
			windowParams.width = LayoutParams.WRAP_CONTENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;
			this.dialog.getWindow().setAttributes(windowParams);
			// As BaseFragment passes them: title is the prompt, message and buttonText label the
			// left and right buttons.
			((TextView) this.dialog.findViewById(R.id.title)).setText(title);
			Button btn_cancel = (Button) this.dialog.findViewById(R.id.btn_cancel);
			Button btn_go = (Button) this.dialog.findViewById(R.id.btn_go);
			btn_cancel.setText(message);
			btn_go.setText(buttonText);
			// Neither caller listener closes the dialog on its own, so the listeners must dismiss
			// it themselves through the returned reference.
			btn_cancel.setOnClickListener(leftListener);
			btn_go.setOnClickListener(rightListener);
			this.dialog.show();
			dialog = this.dialog;
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return dialog;
	}

	/**
	 * Shows a fixed prompt asking whether to verify identity now. The cancel button only closes
	 * the dialog, and lis handles the confirm button, which does not close it by itself.
	 */
	public Dialog RenzhenDialog(OnClickListener lis) {
		Dialog result = null;
		try {
			View v = LayoutInflater.from(context).inflate(
					R.layout.common_dialog_renzhen, null);
			dialog = new Dialog(context, R.style.custom_dialog);
			dialog.setContentView(v);
			dialog.setCanceledOnTouchOutside(true);
			LayoutParams windowParams = dialog.getWindow().getAttributes();
			windowParams.width = LayoutParams.WRAP_CONTENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(windowParams);
			((TextView) v.findViewById(R.id.title)).setText("您还没有认证身份信息\n是否立即去认证");
			Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
			Button btn_go = (Button) v.findViewById(R.id.btn_go);
			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Reads the shared dialog field at click time, so it closes whatever dialog
					// the field holds then. That is this one unless a later builder call replaced
					// it.
					dialog.dismiss();
				}
			});
			btn_go.setOnClickListener(lis);
			dialog.show();
			result = dialog;
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return result;
	}

	/**
	 * Two tappable LinearLayout rows from the selection layout are wired to lis1 and lis2; neither
	 * row dismisses the dialog here.
	 */
	public Dialog PublishDialog(OnClickListener lis1, OnClickListener lis2) {
		Dialog dialog = null;
		try {
			View v = LayoutInflater.from(context).inflate(
					R.layout.activity_order_select, null);
			this.dialog = new Dialog(context, R.style.custom_dialog);
			this.dialog.setContentView(v);
			this.dialog.setCanceledOnTouchOutside(true);
			LayoutParams windowParams = this.dialog.getWindow().getAttributes();
			windowParams.width = LayoutParams.WRAP_CONTENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;
			this.dialog.getWindow().setAttributes(windowParams);
			LinearLayout btn_common = ((LinearLayout) v
					.findViewById(R.id.btn_select_common));
			LinearLayout btn_dingxiang = ((LinearLayout) v
					.findViewById(R.id.btn_select_dingxiang));
			btn_common.setOnClickListener(lis1);
			btn_dingxiang.setOnClickListener(lis2);
			this.dialog.show();
			dialog = this.dialog;
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return dialog;
	}

	/*
	 * 时间选择.
	 */
	public Dialog showDatePickerDialog(final TextView tv) {
		Dialog result = null;
		try {
			// An AlertDialog with only a positive button; dismissing it any other way leaves tv
			// unchanged.
			Builder builder = new Builder(context);
			View view = View.inflate(context, R.layout.dialog_date_picker, null);
			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.date_picker);
			builder.setView(view);
			// Starts the picker at today's date in the device's default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
			builder.setTitle("请选择发货时间");
			builder.setPositiveButton("确 定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing focus commits any value still being typed into the picker's
							// fields before the values are read.
							datePicker.clearFocus();
							StringBuffer sb = new StringBuffer();
							// DatePicker months are zero-based, hence the +1. For example, month
							// index 2 and day 5 give "-03-05" after the year, with %02d padding
							// single digits.
							sb.append(String.format("%d-%02d-%02d",
									datePicker.getYear(),
									datePicker.getMonth() + 1,
									datePicker.getDayOfMonth()));
							tv.setText(sb);
							dialog.cancel();
						}
					});
			// Assigns the shared dialog field; the onClick parameter named dialog only shadows it
			// inside the listener. result stays null if any step throws.
			dialog = builder.create();
			dialog.show();
			result = dialog;

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return result;
	}

	/*
	 * 司机分享
	 */
	public Dialog showShareDialog(String num) {

		Dialog dialog = null;

		try {
			// Shows num in the share layout's text view. No button is wired here, so an outside
			// touch is what closes it.
			this.dialog = new Dialog(context, R.style.custom_dialog);
			this.dialog.setContentView(R.layout.share_dialog);
			this.dialog.setCanceledOnTouchOutside(true);
			LayoutParams windowParams = this.dialog.getWindow().getAttributes();
			windowParams.width = LayoutParams.WRAP_CONTENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;
			this.dialog.getWindow().setAttributes(windowParams);
			TextView numTV = (TextView) this.dialog.findViewById(R.id.tv_drivernum);
			numTV.setText(num);
			this.dialog.show();
			dialog = this.dialog;

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return dialog;

	}

	/**
	 * Shows the given drawable resource in a photo-styled dialog. Unlike most builders it returns
	 * nothing, and failures are only logged.
	 */
	public void showScreenPhotoDialog(int resource) {
		try {
			this.dialog = new Dialog(context, R.style.photo_dialog);
			dialog.setContentView(R.layout.help_photo_dialog);
			dialog.setCanceledOnTouchOutside(true);
			LayoutParams windowParams = dialog.getWindow().getAttributes();
			windowParams.width = LayoutParams.WRAP_CONTENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(windowParams);
			ImageView photoIV = (ImageView) dialog
					.findViewById(R.id.iv_help_photo);
			photoIV.setImageResource(resource);
			dialog.show();

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Shows two images. A tap on either dismisses the dialog and then forwards the tapped view to
	 * the matching constructor listener.
	 */
	public void showAssessDialog() {
		try {
			this.dialog = new Dialog(context, R.style.photo_dialog);
			dialog.setContentView(R.layout.activity_assess);
			dialog.setCanceledOnTouchOutside(true);
			LayoutParams windowParams = dialog.getWindow().getAttributes();
			windowParams.width = LayoutParams.WRAP_CONTENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(windowParams);
			ImageView dingIv = (ImageView) dialog.findViewById(R.id.iv_ding);
			dingIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses before notifying, so the listener runs after the close has been
					// requested. The dialog field is read at click time, as in RenzhenDialog.
					dialog.dismiss();
					onClickLeftListener.onClick(v);
				}
			});
			ImageView caiIv = (ImageView) dialog.findViewById(R.id.iv_cai);
			caiIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onClickRightListener.onClick(v);
				}
			});
			dialog.show();

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/*
	 * 时间选择.
	 */
	public Dialog showDatePickerTimerDialog(final TextView tv) {
		// Returns from inside the try on success; after a logged exception it falls through to
		// null.
		try {
			Builder builder = new Builder(context);
			View view = View.inflate(context, R.layout.dialog_date_picker_timer,
					null);
			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker) view
					.findViewById(R.id.time_picker);
			// Displays hours as 0 to 23, matching the hour value written out below.
			timePicker.setIs24HourView(true);
			// hide an inner view of the time picker layout, if present
			if (timePicker.getChildAt(0) != null && ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1) != null
					&& ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).getChildAt(1) != null) {
				((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).getChildAt(1).setVisibility(
						View.GONE);
			}
			builder.setView(view);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
			// Preselects the current hour and minute, though only the hour reaches the output.
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

			builder.setTitle("请选择时间");
			builder.setPositiveButton("确 定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							datePicker.clearFocus();
							timePicker.clearFocus();
							StringBuffer sb = new StringBuffer();
							// The text becomes year-MM-dd followed by HH:00; for example, hour 9
							// appends " 09:00" to the date.
							sb.append(String.format("%d-%02d-%02d",
									datePicker.getYear(),
									datePicker.getMonth() + 1,
									datePicker.getDayOfMonth()));
							// minutes are always written as 00
							sb.append(" " + String.format("%02d:%02d",
									timePicker.getCurrentHour(),
									0));
							tv.setText(sb);
							dialog.cancel();
						}
					});

			dialog = builder.create();
			dialog.show();
			return dialog;
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		return null;
	}
}
