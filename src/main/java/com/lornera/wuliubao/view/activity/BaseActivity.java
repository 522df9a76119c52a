/*
 * Sets up each activity with the server data layer, the shared title bar, dialogs and the map
 * search callbacks. onCreate first builds a ServerDataManager and then calls the subclass hooks
 * initView and initData, in that order. The manager's progress listener drives showProgressDialog
 * and dismissProgressDialog, and its network-failure listener raises one wireless-settings prompt
 * at a time. Map search objects and the vibrator come from MyApplication. Reverse geocoding
 * results are reduced to a LocationSearchBean and handed to doWhenGetReverseGeoCodeResult, and
 * onResume and onPause forward to the push and analytics SDKs.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.NetConnectListener;
import com.lornera.elementlib.control.listener.ProgressDialogListener;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.elementlib.view.activity.ElementActivity;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.domain.LocationSearchBean;
import com.lornera.wuliubao.view.custom.CustomDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 基本的 Activity，封装了对服务器的访问控制，与百度地图的 SDK 控制，以及友盟统计的管理。
 */
public abstract class BaseActivity extends ElementActivity implements OnClickListener,
		OnGetGeoCoderResultListener, OnGetRoutePlanResultListener {

	// 定位监听
	protected BDLocationListener currentLocationListener;

	/** 用于解决重复提示连接网络的问题 ***/
	protected Dialog currentDialog;
	/** 自定义的对话框 **/
	protected CustomDialog customDialog;
	/** showShareDialog 的对话框 **/
	private Dialog shareDialog;

	// 当前地理位置
	protected LocationSearchBean currentLocationBean;

	// 起点以及终点
	protected LocationSearchBean fromLocationBean;
	protected LocationSearchBean toLocationBean;
	protected DrivingRouteLine currentDrivingLineData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The manager below is built after super.onCreate and before initView and initData, so
		// both subclass hooks can already send requests through serverDataManager.
		super.onCreate(savedInstanceState);
		// 初始化对服务器端数据的管控模块
		serverDataManager = new ServerDataManager(BaseActivity.this,
				getResources().getString(R.string.host_url), new ProgressDialogListener() {

					@Override
					public void show(String message) {
						// The server layer's message is passed on as is; a null or empty message
						// shows the dialog with its text line hidden.
						showProgressDialog(message);
					}

					@Override
					public void dismiss() {
						dismissProgressDialog();
					}
				}, new NetConnectListener(this) {

					@Override
					public void onSuccess() {
						// no need to do for now
					}

					@Override
					public void onFailure() {
						// currentDialog is the only guard against stacked prompts. A new dialog is
						// built only when none exists yet or the last one is closed, so repeated
						// failures while it shows add nothing.
						if (currentDialog == null || !currentDialog.isShowing()) {// 未弹出网络配置窗口
							currentDialog = new AlertDialog.Builder(BaseActivity.this)
									.setTitle("网络提示")
									.setMessage(R.string.net_not_connect)
									.setPositiveButton(R.string.btn_str_net_setting,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// Opens the system wireless settings screen, then
													// closes the prompt so that a later failure can
													// raise a fresh one.
													startActivity(new Intent(
															Settings.ACTION_WIRELESS_SETTINGS));
													currentDialog.dismiss();
												}
											})
									.setNegativeButton(R.string.btn_str_cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													currentDialog.dismiss();
												}
											}).show();
						}
					}
				});

		// initView runs before initData, so data setup can use the views the subclass has just
		// looked up.
		initView();
		initData();
	}

	protected abstract void initView();

	protected abstract void initData();

	@Override
	public void showProgressDialog(String info) {

		try {
			// One progress dialog is built on first use and kept; each later call only changes its
			// message and shows it again.
			if (!isFinishing() && progressDialog == null) {
				progressDialog = new Dialog(this, R.style.dialog_common);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setContentView(R.layout.common_dialog_progress);
			}

			// If the activity was already finishing before any dialog existed, progressDialog is
			// still null here, and the exception this throws is caught and logged, so nothing is
			// shown.
			TextView msgTV = (TextView) progressDialog
					.findViewById(R.id.common_dialog_progress_msg);
			// For example, "Loading" shows the text line with that text, while null or "" hides
			// the line and leaves the rest of the layout.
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
	
	/**
	 * This keeps its own shareDialog, apart from the progressDialog of showProgressDialog. The
	 * share layout is set only when no share dialog exists yet; otherwise it is reused. Unlike
	 * showProgressDialog, this method does not catch exceptions.
	 */
	public void showShareDialog(String personNum) {
			if (!isFinishing() && shareDialog == null) {
				shareDialog = new Dialog(this, R.style.photo_dialog);
				shareDialog.setContentView(R.layout.share_dialog);
				shareDialog.setCanceledOnTouchOutside(true);
			}
			TextView personNumTV = (TextView) shareDialog
					.findViewById(R.id.tv_drivernum);
			// The number is set again on every call, so a reused dialog always shows the latest
			// value.
			personNumTV.setText(personNum);
			
			if (this != null && shareDialog != null) {
				shareDialog.show();
			}

	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the custom title bar and does not call super. The layout holding
		// common_title_text must already be set, or findViewById returns null.
		TextView tv = (TextView) findViewById(R.id.common_title_text);
		tv.setText(title);
	}

	public void showBackBtn() {
		FrameLayout backLayout = (FrameLayout) findViewById(R.id.common_title_btn_back);
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		backLayout.setVisibility(View.VISIBLE);
	}

	public void showRightBtn(int drawableId, OnClickListener onClickListener) {

		FrameLayout rightLayout = (FrameLayout) findViewById(R.id.common_title_btn_right);
		ImageView iv = (ImageView) findViewById(R.id.common_title_btn_right_iv);
		iv.setImageResource(drawableId);
		rightLayout.setOnClickListener(onClickListener);
		rightLayout.setVisibility(View.VISIBLE);
	}

	public void showLeftBtn(int drawableId, OnClickListener onClickListener) {

		// Uses the same container as showBackBtn, so whichever of the two runs last decides the
		// click action.
		FrameLayout LeftLayout = (FrameLayout) findViewById(R.id.common_title_btn_back);
		ImageView iv = (ImageView) findViewById(R.id.iv_title_btn_back);
		iv.setImageResource(drawableId);
		LeftLayout.setOnClickListener(onClickListener);
		LeftLayout.setVisibility(View.VISIBLE);
	}

	public void showMoreBtn() {
		// Shares the right slot with showRightBtn; whichever runs last decides its icon and its
		// click action.
		FrameLayout rightLayout = (FrameLayout) findViewById(R.id.common_title_btn_right);
		ImageView iv = (ImageView) findViewById(R.id.common_title_btn_right_iv);
		iv.setImageResource(R.drawable.title_btn_more);
		rightLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseActivity.this, MoreActivity.class));
			}
		});
		rightLayout.setVisibility(View.VISIBLE);
	}

	public void maxRecord(Context context) {
		// Raises the system and voice-call streams to the device maximum. Flags of 0 apply the
		// change without showing the volume panel or playing a sound.
		AudioManager audiomanage = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamSystemMax = audiomanage.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		int streamVoiceCallMax = audiomanage.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		audiomanage.setStreamVolume(AudioManager.STREAM_SYSTEM, streamSystemMax, 0);
		audiomanage.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamVoiceCallMax, 0);
	}

	// 封装对反地理编码的访问
	protected GeoCoder getGeoSearch() {
		// Each getter returns the single instance held by MyApplication, the same for every
		// activity. The cast throws ClassCastException if the app's Application class is not
		// MyApplication.
		return ((MyApplication) getApplication()).mGeoSearch;
	}

	// 封装对路径规划的访问
	protected RoutePlanSearch getPlanSearch() {
		return ((MyApplication) getApplication()).mPlanSearch;
	}

	// 封装对联想词语的访问
	protected SuggestionSearch getSugSearch() {
		return ((MyApplication) getApplication()).mSugSearch;
	}

	// 封装对POI搜索的访问
	protected PoiSearch getPoiSearch() {
		return ((MyApplication) getApplication()).mPoiSearch;
	}

	// 通用震动短震
	protected void startVibratorShort() {
		Vibrator vibrator = ((MyApplication) getApplication()).mVibrator;
		// 震动时间为 400 毫秒
		vibrator.vibrate(400);
	}

	// 地理编码，没有任何实现
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	// 反地理编码访问，这里提供了通用处理
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Turns the result into a LocationSearchBean of latitude, longitude, address and city, in
		// that order. Subclasses override doWhenGetReverseGeoCodeResult instead of this method.
		// A failed search (no network, no address for the point) has no location or detail.
		if (result == null || result.getLocation() == null || result.getAddressDetail() == null) {
			return;
		}
		doWhenGetReverseGeoCodeResult(new LocationSearchBean(result.getLocation().latitude, result
				.getLocation().longitude, result.getAddress(), result.getAddressDetail().city));
	}

	// 反地理编码时的动作，需要进行处理
	protected void doWhenGetReverseGeoCodeResult(LocationSearchBean location) {
	}

	// 路径规划访问，驾驶没有任何实现
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
	}

	// 路径规划访问，公交没有任何实现
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	}

	// 路径规划访问，步行没有任何实现
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
	}

	@Override
	protected void onResume() {
		// The push and analytics calls come after super.onResume, and onPause mirrors them, so
		// each resumed page is paired with a pause.
		super.onResume();
		// 注明极光推送在 OnResume 中的相关操作
		JPushInterface.onResume(this);
		// 友盟页面统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 注明极光推送在 OnPause 中的相关操作
		JPushInterface.onPause(this);
		// 友盟页面统计
		MobclickAgent.onPause(this);
	}
}
