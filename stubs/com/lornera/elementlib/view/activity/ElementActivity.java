// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.model.ServerDataManager;

/**
 * Base of the app's activities. Holds the fields the app's screens share; onCreate is left to
 * the subclasses (BaseActivity builds serverDataManager and calls its own initView/initData).
 * The back key goes to back().
 */
public abstract class ElementActivity extends Activity {

	protected String TAG = getClass().getSimpleName();

	protected ServerDataManager serverDataManager;
	protected Dialog progressDialog;
	protected PopupWindow popupWindow;
	protected ListView listView;

	public void showToastShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/** Leaves the screen; subclasses override it to clean up or to ask first. */
	protected void back() {
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	public void showProgressDialog() {
		showProgressDialog("请稍候...");
	}

	public void showProgressDialog(String msg) {
		try {
			if (isFinishing()) {
				return;
			}
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			if (progressDialog instanceof ProgressDialog) {
				((ProgressDialog) progressDialog).setMessage(msg);
			}
			progressDialog.show();
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/** Dismisses the progress dialog if it is showing and forgets it, so the next show builds a new one. */
	public void dismissProgressDialog() {
		if (progressDialog == null) {
			return;
		}
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// the window may already be gone
			LogTool.e(TAG, e);
		}
		progressDialog = null;
	}
}
