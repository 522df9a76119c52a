// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.view.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.model.ServerDataManager;

/**
 * Base of the app's fragment activities (support library). onCreate is left to the subclasses
 * (BaseFragmentActivity builds serverDataManager and calls its own initView/initData).
 */
public abstract class ElementFragmentActivity extends FragmentActivity {

	protected String TAG = getClass().getSimpleName();

	protected ServerDataManager serverDataManager;
	protected Dialog progressDialog;

	public void showToastShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected void back() {
		finish();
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

	/** Dismisses the progress dialog if it is showing and forgets it. */
	public void dismissProgressDialog() {
		if (progressDialog == null) {
			return;
		}
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		progressDialog = null;
	}
}
