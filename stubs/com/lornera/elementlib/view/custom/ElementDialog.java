// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.view.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.lornera.elementlib.common.LogTool;

/**
 * Helper that builds and shows dialogs for a context; not a Dialog itself. The dialog last shown
 * is kept in dialog.
 */
public class ElementDialog {

	protected String TAG = getClass().getSimpleName();
	protected Context context;
	protected Dialog dialog;

	public ElementDialog(Context context) {
		this.context = context;
	}

	/**
	 * Shows a dialog with title and message, a cancel button (leftListener) and a button with
	 * buttonText (rightListener). A button without a listener just closes the dialog. Returns the
	 * dialog, or null if it could not be shown.
	 */
	public Dialog showNormalDialog(String title, String message, String buttonText,
			final View.OnClickListener leftListener, final View.OnClickListener rightListener) {
		try {
			AlertDialog alert = new AlertDialog.Builder(context).setTitle(title)
					.setMessage(message).setNegativeButton("取消", null)
					.setPositiveButton(buttonText == null ? "确定" : buttonText, null).create();
			dialog = alert;
			alert.show();
			bind(alert.getButton(DialogInterface.BUTTON_NEGATIVE), leftListener);
			bind(alert.getButton(DialogInterface.BUTTON_POSITIVE), rightListener);
			return alert;
		} catch (Exception e) {
			LogTool.e(TAG, e);
			return null;
		}
	}

	private void bind(Button button, final View.OnClickListener listener) {
		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	public void dismiss() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
}
