/*
 * Gives each fragment page its own ServerDataManager, a reusable progress dialog and a network
 * prompt that shows only once at a time. onCreateView builds the manager first, then calls
 * initView and initData in that order, and returns whatever view initView left in contentView.
 * Subclasses must also implement doWhenActive, which nothing in this class calls.
 */
package com.lornera.wuliubao.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.NetConnectListener;
import com.lornera.elementlib.control.listener.ProgressDialogListener;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.elementlib.view.fragment.ElementFragment;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.view.custom.CustomDialog;

/**
 * 基本的 Fragment
 */
public abstract class BaseFragment extends ElementFragment implements OnClickListener {
	
	/**
	 * Must be set by the subclass in initView, because onCreateView returns this field as the
	 * fragment's view.
	 */
	protected View contentView;
	
	/**
	 * Held by the fragment itself, so each fragment creates, shows and dismisses its own progress
	 * dialog.
	 */
	private Dialog progressDialog;
	/** 网络提示框，用于避免重复提示 **/
	private Dialog netDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		serverDataManager = new ServerDataManager(getActivity(), 
				getResources().getString(R.string.host_url), 
				new ProgressDialogListener() {
					
					@Override
					public void show(String message) {
						// The server layer's message is dropped here; the dialog always shows the
						// please_wait string instead.
						showProgressDialog();
					}
					
					@Override
					public void dismiss() {
						dismissProgressDialog();
					}
				}, new NetConnectListener(getActivity()) {
					
					@Override
					public void onSuccess() {
						// no need to do for now
					}
					
					@Override
					public void onFailure() {
						// Nothing is shown once the fragment is detached, nor while the prompt of
						// an earlier failure still shows. The first listener only dismisses; the
						// second opens wireless settings and then dismisses.
						if (!isAdded() || (netDialog != null && netDialog.isShowing())) {
							return;
						}
						// netDialog keeps the dialog returned by showNormalDialog, which is what
						// the showing check above tests on the next failure.
						final CustomDialog customDialog = new CustomDialog(getActivity());
						netDialog = customDialog.showNormalDialog(
								getResources().getString(R.string.net_not_connect), 
								getResources().getString(R.string.btn_str_cancel), 
								getResources().getString(R.string.btn_str_net_setting), new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										customDialog.dismiss();
									}
								}, new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
										customDialog.dismiss();
									}
								});
					}
				});
		
		initView(inflater, container);
		initData(inflater);
		
		return contentView;
	}
	
	protected abstract void initView(LayoutInflater inflater, ViewGroup container);
	
	protected abstract void initData(LayoutInflater inflater);
	
	public void showProgressDialog() {
		showProgressDialog(getResources().getString(R.string.please_wait));
	}

	public void showProgressDialog(String info) {
		
		try {
			// Once the fragment is detached, getActivity() returns null and this line throws; the
			// catch logs it and no dialog appears. Otherwise the dialog is built once and reused.
			if (!getActivity().isFinishing() && progressDialog == null) {  
				progressDialog = new Dialog(getActivity(), R.style.dialog_common);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setContentView(R.layout.common_dialog_progress);
			}
			
			TextView msgTV = (TextView) progressDialog.findViewById(R.id.common_dialog_progress_msg);
			if (info != null && info.length() > 0) {
				msgTV.setVisibility(View.VISIBLE);
				msgTV.setText(info);
			} else {
				msgTV.setVisibility(View.GONE);
			}
			
			if (this != null && progressDialog != null) {
				progressDialog.show();
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}

	}

	public void dismissProgressDialog() {
		// Does nothing when no dialog was ever built or it is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void showToastShort(String info) {
		// Both toast methods use the host activity as context, so they need the fragment to be
		// attached.
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}
	
	public void showToastShort(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}
	
	public abstract void doWhenActive();
}
