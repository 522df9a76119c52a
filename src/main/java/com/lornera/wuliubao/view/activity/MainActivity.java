/*
 * Hosts the shipper app's main tabbed screen: a bottom tab bar whose publish tab shows a
 * PublishLayout and whose order and team tabs embed child activities, plus a left drawer with
 * profile and menu entries. At startup, initData builds the shared ServerDataManager and then uses
 * it to fetch the profile, check for updates and ping the server; the cached account info that
 * getInfo stores decides whether showTab lets the user into the order and team tabs. setContent
 * redraws the drawer header from that cache on every resume and after the profile screen returns.
 * A broadcast receiver registered in initData and unregistered in onDestroy reloads the current
 * embedded tab on push events and toggles the map button. Back presses return to the publish tab
 * first and exit only on a second press within two seconds.
 */
package com.lornera.wuliubao.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.SyncImageLoader;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.control.listener.NetConnectListener;
import com.lornera.elementlib.control.listener.OnFileLoadListener;
import com.lornera.elementlib.control.listener.ProgressDialogListener;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.elementlib.view.activity.ElementTabActivity;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.manager.UpdateManager;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;
import com.lornera.wuliubao.domain.UpdateParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;
import com.lornera.wuliubao.view.custom.CustomDialog;
import com.lornera.wuliubao.view.layout.PublishLayout;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseTabActivity {
	private static final String TAG = MainActivity.class.getName();
	private LinearLayout publishTab1, orderTab, teamTab;

	private PublishLayout publishLayout;
	/**
	 * Static handle set in initView and read through getMainInstance/getInstance; it is null until
	 * initView has run.
	 */
	private static MainActivity instance;
	private DrawerLayout mDrawerLayout;
	private LinearLayout leftDrawer, linHead, linMyfamilycar, linFriendShare,
			linUpdate, linAboutUs, linServiceAgreement, linContactCustomer,
			linIntruceFunction;
	private ImageView ivHead, ivMyfamilycar, ivFriendShare, ivUpdate, ivAboutUs,
			ivContactCustomer, ivServiceAgreement, ivIntruceFunction;
	private TextView tvName, tvPraiseLv, tvMyfamilycar, tvFriendShare,
			tvUpdate, tvAboutUs, tvContactCustomer, tvServiceAgreement,
			tvIntruceFunction, tvAddress;
	/**
	 * One Intent reused by the about and service-agreement entries; each click overwrites TAG_JUMP
	 * and the target class before starting it.
	 */
	private Intent it = new Intent();
	private LinearLayout linAddressMangent;
	private ImageView ivAddress;
	private SyncImageLoader syncImageLoader;
	private ImageView iv;
	private FrameLayout leftBtn;
	Dialog dialog_renzhen;
	/**
	 * Network-failure prompt kept so onFailure can skip building a second dialog while one is
	 * still visible.
	 */
	private Dialog currentDialog;

	PopupWindow pop, pop2;
	/**
	 * Car chosen in the result for request 101, parsed from JSON and used to build the
	 * directional-confirmation screen.
	 */
	private FavoriteCarParserBean selCarBean;
	TranslateAnimation showAction;
	TranslateAnimation showAction2;
	private ImageView pop_img;
	private ImageView pop_img2;
	private FrameLayout pop_btn;
	private FrameLayout pop_btn2;
	private RelativeLayout parent_lay;
	private RelativeLayout parent_lay2;
	FrameLayout moreBtn;
	/**
	 * Click handler given to the verification dialog that showTab builds; it reacts only to the go
	 * button and only while that dialog is showing, opening the ID check screen and then
	 * dismissing the dialog.
	 */
	View.OnClickListener lis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_go:
				if (dialog_renzhen != null && dialog_renzhen.isShowing()) {
					startActivity(new Intent(MainActivity.this,
							CheckIdcardActivity.class));
					dialog_renzhen.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Returns the same static instance as getMainInstance, typed as the library's tab activity for
	 * callers that only need that type.
	 */
	public static ElementTabActivity getInstance() {
		return MainActivity.getMainInstance();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_main);
		// Published before any tab or receiver can run so other screens reaching getMainInstance
		// see this activity.
		instance = this;
		// contentLayout belongs to the base class, which places the publish layout or an embedded
		// activity's view inside it when a tab is shown.
		contentLayout = (ViewGroup) findViewById(R.id.main_content_layout);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		leftDrawer = (LinearLayout) findViewById(R.id.lin_menu_left);
		publishTab1 = (LinearLayout) findViewById(R.id.main_tab_publish1);
		orderTab = (LinearLayout) findViewById(R.id.main_tab_order);
		teamTab = (LinearLayout) findViewById(R.id.main_tab_team);

		linHead = (LinearLayout) findViewById(R.id.lin_headimg);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvPraiseLv = (TextView) findViewById(R.id.tv_pencent);
		ivHead = (ImageView) findViewById(R.id.iv_head);
		linMyfamilycar = (LinearLayout) findViewById(R.id.lin_myfamilycar);
		ivMyfamilycar = (ImageView) findViewById(R.id.iv_mycar);
		tvMyfamilycar = (TextView) findViewById(R.id.tv_myfamilycar);
		linAboutUs = (LinearLayout) findViewById(R.id.lin_aboutus);
		ivAboutUs = (ImageView) findViewById(R.id.iv_aboutus);
		tvAboutUs = (TextView) findViewById(R.id.tv_aboutus);
		linServiceAgreement = (LinearLayout) findViewById(R.id.lin_serviceagree);
		ivServiceAgreement = (ImageView) findViewById(R.id.iv_serviceagree);
		tvServiceAgreement = (TextView) findViewById(R.id.tv_serviceagree);
		linContactCustomer = (LinearLayout) findViewById(R.id.lin_contactcustomer);
		ivContactCustomer = (ImageView) findViewById(R.id.iv_contactcustomer);
		tvContactCustomer = (TextView) findViewById(R.id.tv_contactcustomer);
		linIntruceFunction = (LinearLayout) findViewById(R.id.lin_intrucefunction);
		ivIntruceFunction = (ImageView) findViewById(R.id.iv_intrucefunction);
		tvIntruceFunction = (TextView) findViewById(R.id.tv_intrucefunction);
		linFriendShare = (LinearLayout) findViewById(R.id.lin_friendshare);
		ivFriendShare = (ImageView) findViewById(R.id.iv_friendshare);
		tvFriendShare = (TextView) findViewById(R.id.tv_friendshare);
		linUpdate = (LinearLayout) findViewById(R.id.lin_update);
		ivUpdate = (ImageView) findViewById(R.id.iv_update);
		tvUpdate = (TextView) findViewById(R.id.tv_update);
		moreBtn = (FrameLayout) findViewById(R.id.common_title_btn_right);
		((ImageView) findViewById(R.id.common_title_btn_right_iv))
				.setImageResource(R.drawable.icon_map);
		// The right title button opens the all-vehicle map screen; showTab and the car_do
		// broadcast decide when it is visible.
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						CarAllLocationActivity.class);
				startActivity(intent);
			}
		});
		// Tabs and drawer entries all route to onClick below, whose default branch forwards tab
		// ids to showTab.
		publishTab1.setOnClickListener(this);
		orderTab.setOnClickListener(this);
		teamTab.setOnClickListener(this);
		linHead.setOnClickListener(this);
		linMyfamilycar.setOnClickListener(this);
		linAboutUs.setOnClickListener(this);
		linServiceAgreement.setOnClickListener(this);
		linContactCustomer.setOnClickListener(this);
		linIntruceFunction.setOnClickListener(this);
		linFriendShare.setOnClickListener(this);
		linUpdate.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		// Registered first so push and car_do broadcasts are caught as soon as data loading
		// starts.
		registerBroadcastReceiver();

		syncImageLoader = new SyncImageLoader(this);
		// Shared client for getInfo and checkUpdateVersion; it must exist before either runs. Its
		// progress hooks map to the activity's progress dialog.
		serverDataManager = new ServerDataManager(this, getResources()
				.getString(R.string.host_url), new ProgressDialogListener() {

			@Override
			public void show(String msg) {
				showProgressDialog(msg);
			}

			@Override
			public void dismiss() {
				dismissProgressDialog();
			}
		}, new NetConnectListener(this) {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
				// Guard so repeated connection failures reuse one visible prompt instead of
				// stacking dialogs.
				if (currentDialog == null || !currentDialog.isShowing()) {
					currentDialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle("网络提示")
							.setMessage(R.string.net_not_connect)
							.setPositiveButton(R.string.btn_str_net_setting,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											startActivity(new Intent(
													android.provider.Settings.ACTION_WIRELESS_SETTINGS));
											currentDialog.dismiss();
										}
									})
							.setNegativeButton(R.string.btn_str_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											currentDialog.dismiss();
										}
									}).show();
				}
			}
		});
		leftBtn = (FrameLayout) findViewById(R.id.common_title_btn_back);
		iv = (ImageView) findViewById(R.id.iv_title_btn_back);
		iv.setImageResource(R.drawable.icon_menu_header);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openLeftDrawer();
			}
		});
		leftBtn.setVisibility(View.VISIBLE);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_bg,
				Gravity.START);
		// The drawer listener only logs state, slide offset and open/close events; it changes
		// nothing.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int arg0) {
				Log.d(TAG, "onDrawerStateChanged arg0 = " + arg0);
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
				Log.d(TAG, "onDrawerSlide arg1 = " + arg1);
			}

			@Override
			public void onDrawerOpened(View arg0) {
				Log.d(TAG, "onDrawerOpened");
			}

			@Override
			public void onDrawerClosed(View arg0) {
				Log.d(TAG, "onDrawerClosed");
			}
		});
		initLeftDrawer();

		// Opens on the publish tab, which needs no account approval, before the profile request
		// has returned.
		showTab(R.id.main_tab_publish1);
		getInfo();

		// true makes the update check silent: no toast when there is nothing to update.
		checkUpdateVersion(true);

		// Keep-alive call made after the profile and update requests have been sent.
		ping();
	}

	/**
	 * Drawer entries start their screens; any other id, in practice the three tabs, falls to
	 * showTab. The head entry uses request code 0 so onActivityResult can refresh or finish when
	 * the profile screen returns.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_headimg:
			startActivityForResult(new Intent(MainActivity.this,
					PersonalInformationActivity.class), 0);
			break;
		case R.id.lin_myfamilycar:
			startActivity(new Intent(MainActivity.this,
					FavoriteCarMainActivity.class));
			break;
		case R.id.lin_friendshare:
			startActivity(new Intent(MainActivity.this,
					FriendShareActivity.class));
			break;
		case R.id.lin_contactcustomer:
			startActivity(new Intent(MainActivity.this,
					ContactCustomerActivity2.class));
			break;
		case R.id.lin_intrucefunction:
			// Opens the dialer with the number filled in; ACTION_DIAL does not place the call
			// itself.
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + "4000000000"));
			startActivity(phoneIntent);
			break;
		case R.id.lin_aboutus:
			it.putExtra("TAG_JUMP", ComParams.JUMP_ABOUT);
			it.setClass(MainActivity.this, AboutOrServiseActivity.class);
			startActivity(it);
			break;
		case R.id.lin_serviceagree:
			it.putExtra("TAG_JUMP", ComParams.JUMP_SERVISE);
			it.setClass(MainActivity.this, AboutOrServiseActivity.class);
			startActivity(it);
			break;
		case R.id.lin_update:
			startActivity(new Intent(MainActivity.this,
					CheckUpdateActivity.class));
			break;
		default:
			showTab(v.getId());
			break;
		}
	}

	public static MainActivity getMainInstance() {
		return instance;
	}

	/**
	 * Returning true from the touch listener consumes touches that reach the drawer panel and that
	 * no child handled, so they stop there.
	 */
	private void initLeftDrawer() {
		leftDrawer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void openLeftDrawer() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	private void closeLeftDrawer() {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Toggles the left drawer; bound to the hardware menu key in onKeyDown.
	 */
	protected void onMenuClick() {
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			closeLeftDrawer();
		} else {
			openLeftDrawer();
		}

	}

	/**
	 * Back and menu are always consumed here and never reach the base class; every other key goes
	 * to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = false;
		Log.i("onKeyDown", "keyCode:" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			back();
			success = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			onMenuClick();
			success = true;
			break;
		default:
			success = super.onKeyDown(keyCode, event);
			break;
		}
		return success;
	}

	@Override
	protected void changeTabUI(int tabId, boolean checkStatus) {
		View tab = findViewById(tabId);
		tab.setSelected(checkStatus);
	}

	/**
	 * Used by back(): any tab other than publish returns here before the exit check applies.
	 */
	public void backToMainTab() {
		showTab(R.id.main_tab_publish1);
	}

	public void showTab(int tabId) {
		// Only a change of tab does anything. With no account info cached yet (the profile still
		// loading or not fetched) the order and team tabs return without switching. A null
		// approval opens the verification dialog and false shows a pending-review toast; both
		// return without switching. Only true switches.
		// The null check comes first so the Boolean comparisons never unbox null.
		if (tabId != currentTabId) {
			if (tabId == R.id.main_tab_order) {
				if (Utility.getAccountInfo(this) == null) {
					return;
				} else if (Utility.getAccountInfo(this).getApproved() == null) {
					// The verification dialog's go button is wired to lis, and the dialog is kept
					// in dialog_renzhen so lis can check and dismiss it.
					CustomDialog d = new CustomDialog(this);
					dialog_renzhen = d.RenzhenDialog(lis);
					return;
				} else if (Utility.getAccountInfo(this).getApproved() == true) {// 2.认证账号
					super.showTab(tabId, OrderActivity.class);
					// The map button is hidden on the order tab and shown on the team tab; the
					// car_do broadcast can change it afterwards.
					moreBtn.setVisibility(View.GONE);
				} else {
					showToastShort("您的信息正在审核中...");
					return;
				}
			} else if (tabId == R.id.main_tab_team) {
				if (Utility.getAccountInfo(this) == null) {
					return;
				} else if (Utility.getAccountInfo(this).getApproved() == null) {
					CustomDialog d = new CustomDialog(this);
					dialog_renzhen = d.RenzhenDialog(lis);
					return;
				} else if (Utility.getAccountInfo(this).getApproved() == true) {// 2.认证账号
					super.showTab(tabId, FavoriteCarMainActivity.class);
					moreBtn.setVisibility(View.VISIBLE);
				} else {
					showToastShort("您的信息正在审核中...");
					return;
				}
			} else if (tabId == R.id.main_tab_publish1) {
				// The publish layout is built once and reused; doWhenActive runs on every switch
				// to this tab.
				if (publishLayout == null) {
					publishLayout = new PublishLayout(this);
				}
				publishLayout.doWhenActive();
				moreBtn.setVisibility(View.GONE);
				// A null activity class tells the base class this tab has no embedded activity.
				super.showTab(tabId, null);

			}
		}
	}

	/**
	 * Clearing currentTabId to -1 makes the tabId != currentTabId check in showTab pass, so the
	 * current tab is shown again; for order or team tabs the approval checks are rerun.
	 */
	public void refreshTab() {
		int tabId = currentTabId;
		currentTabId = -1;
		showTab(tabId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The publish layout follows the activity lifecycle here and in onPause and onDestroy, but
		// only once showTab has created it.
		if (publishLayout != null) {
			publishLayout.onResume();
		}
		MobclickAgent.onResume(this);
		// Redraws the drawer header each time the screen returns, so edits on the profile screen
		// show up.
		setContent();
	}

	@Override
	public void back() {

		// exitTime is the base class's time of the last back press on the publish tab. Example: a
		// press at 10000 ms shows the toast and stores 10000; a press at 11500 ms is 1500 ms
		// later, not over 2000, so the activity finishes; a press at 12500 ms would only show the
		// toast again.
		if (currentTabId != R.id.main_tab_publish1) {
			backToMainTab();
		} else if (System.currentTimeMillis() - exitTime > 2000L) {
			Toast.makeText(this, R.string.main_exit_toast, Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			// KEY_FROM is removed from the launch intent before finishing so the extra is not
			// carried on with it.
			getIntent().removeExtra("KEY_FROM");
			finish();
			Log.i(TAG, TAG + "===> exit from main...");
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception from teardown is printed and not rethrown; a throw from super.onDestroy
		// skips the unregister and layout cleanup.
		try {
			super.onDestroy();
			Log.i(TAG, "onDestroy ===> unregisterReceiver");
			if (mBroadcastReceiver != null)
				unregisterReceiver(mBroadcastReceiver);
			if (publishLayout != null) {
				publishLayout.onDestroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles two actions. A push event reloads the current tab's embedded activity with
	 * FLAG_ACTIVITY_CLEAR_TOP under the same id prefix plus simple class name, so the existing
	 * instance is replaced and its view redisplayed; the publish tab has no case and is left
	 * alone. car_do shows the map button only when carFlag is true. Exceptions are logged so one
	 * bad broadcast does not end delivery.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(
						"com.lornera.wuliubao.view.activity.main.getpush")) {
					Log.i(TAG, "receive push get action");
					Intent intentOrder = null;
					switch (currentTabId) {
					case R.id.main_tab_order:
						intentOrder = new Intent(MainActivity.this,
								OrderActivity.class);
						intentOrder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						showView(getLocalActivityManager().startActivity(
								"com.lornera.wuliubao.view.activity."
										+ OrderActivity.class.getSimpleName(),
								intentOrder).getDecorView());
						break;
					case R.id.main_tab_team:
						Intent intentTeam = new Intent(MainActivity.this,
								FavoriteCarMainActivity.class);
						intentTeam.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						showView(getLocalActivityManager().startActivity(
								"com.lornera.wuliubao.view.activity."
										+ FavoriteCarMainActivity.class
												.getSimpleName(), intentTeam)
								.getDecorView());
						break;
					}
				} else if (intent.getAction().equals(
						"com.lornera.wuliubao.car_do")) {
					if (intent.getBooleanExtra("carFlag", false) == true) {
						moreBtn.setVisibility(View.VISIBLE);
					} else {
						moreBtn.setVisibility(View.GONE);
					}

				}
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}
	};

	/**
	 * Both actions go to one receiver, which the onDestroy cleanup unregisters.
	 */
	public void registerBroadcastReceiver() {
		Log.i(TAG, "registerBroadcastReceiver");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter
				.addAction("com.lornera.wuliubao.view.activity.main.getpush");
		myIntentFilter.addAction("com.lornera.wuliubao.car_do");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * 检查更新
	 */
	private void checkUpdateVersion(final boolean inSilence) {
		RequestBean requestBean = new RequestBean();
		requestBean.setContext(this);
		requestBean.setRequestUrl("version/shipperApp");
		requestBean.setNeedEncrypting(false);
		requestBean.setHttpType(1);
		requestBean.setParseClass(UpdateParserBean.class);
		serverDataManager.getDataFromServerHttpGet(requestBean,
				new DataCallback<UpdateParserBean>() {
					@Override
					public void processData(int statusCode,
							UpdateParserBean updateInfo, String json) {
						try {
							if (statusCode == 200) {
								if (updateInfo != null) {
									UpdateManager updateManager = new UpdateManager(
											MainActivity.this, updateInfo);
									updateManager.checkUpdate(inSilence);
									return;
								} else if (!inSilence) {
									showToastShort("不需要更新");
								}
								return;
							}
						} catch (Exception e) {
							LogTool.e(TAG, e);
						}
					}
				}, inSilence);
	}

	/**
	 * Reads the cached account rather than the network, so it shows whatever getInfo or the
	 * profile screen last stored. With no account it only clears the head image.
	 */
	private void setContent() {
		UserInfoParserBean userBean = Utility.getAccountInfo(this);
		if (userBean != null) {
			// If there is a picture of the portrait
			if (Utility.isNotNull(userBean.getAvatar())) {
				// The avatar value is a path appended to the image prefix; the loader is given a
				// directory argument for its cache.
				String strUrl = ComParams.IMAGE_PREFIX
						+ userBean.getAvatar();
				syncImageLoader.loadImage(strUrl,
						"/Wuliubao/img/",
						new OnFileLoadListener() {
							@Override
							public void onError(int errorCode, String url) {
							}

							@Override
							public void onFileLoad(int statusCode, String url,
									Object result) {
								// The same bitmap is scaled to 68 dp converted to pixels, then
								// rounded, for both the drawer head and the title-bar menu button.
								Bitmap bit = (Bitmap) result;
								ivHead.setImageBitmap(Utility
										.toRoundBitmap(Utility
												.changeBitmapSize(bit, Utility
														.dip2px(
																MainActivity.this,
																68.0F))));
								iv.setImageBitmap(Utility
										.toRoundBitmap(Utility
												.changeBitmapSize(bit, Utility
														.dip2px(
																MainActivity.this,
																68.0F))));
							}
						});
			} else {
				// With no avatar the title button returns to the default menu icon set in
				// initData.
				ivHead.setImageBitmap(null);
				iv.setImageResource(R.drawable.icon_menu_header);
			}
			// Approved accounts show the real name; unapproved or not-yet-decided accounts show
			// the nickname.
			if (userBean.isApproved() == null) {
				tvName.setText(userBean.getNickName());
			} else if (userBean.isApproved() == true) {// 2.认证账号
				tvName.setText(userBean.getRealName());

			} else {

				tvName.setText(userBean.getNickName());
			}
			tvPraiseLv.setText(String.valueOf(userBean.getFavorableCount()));
		} else {
			ivHead.setImageBitmap(null);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; cancelled results change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// 退出
				if (Utility
						.isNotNull(Utility.getStringFromLightDB(this,
								"SP_MAIN_PASSWORD")))
					setContent();
				else
					finish();
				break;
			case 101:
				// Result 101 carries the selected car as JSON under KEY_OBJECT; a parsed car opens
				// the confirmation screen with the plate number in its message and the car id as
				// extra.
				if (data != null && data.hasExtra("KEY_OBJECT")) {
					String strResult = data.getStringExtra("KEY_OBJECT");
					if (Utility.isNotNull(strResult)) {
						Gson gson = new Gson();
						selCarBean = gson.fromJson(strResult,
								FavoriteCarParserBean.class);
						if (selCarBean != null)
							startActivityForResult(new Intent(this,
									ComfirmDirectionalActivity.class).putExtra(
									"KEY_INFO",
									"您已选择定向车主："
											+ selCarBean.getPlateNumber())
									.putExtra("id", selCarBean.getId()), 0);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (publishLayout != null) {
			publishLayout.onPause();
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * Requests the profile only when a mobile number is stored, so a device with no saved login
	 * makes no call. The request sends cookies and uses HTTP GET without encryption.
	 */
	private void getInfo() {
		try {
			String strMobile = Utility.getStringFromLightDB(this,
					"SP_MAIN_MOBILE");
			if (Utility.isNotNull(strMobile)) {
				RequestBean requestBean = new RequestBean();
				requestBean.setContext(this);
				requestBean
						.setRequestUrl("shipper/profile");
				requestBean.setParseClass(UserInfoParserBean.class);
				requestBean.setNeedEncrypting(false);
				requestBean.setNeedSetCookie(true);
				requestBean.setHttpType(1);
				serverDataManager.getDataFromServerHttpGet(requestBean,
						new DataCallback<UserInfoParserBean>() {
							@Override
							public void processData(int statusCode,
									UserInfoParserBean parserObject, String json) {
								try {
									if (statusCode == 200) {
										// A non-null profile resumes push delivery and replaces
										// the cached account that showTab and setContent read;
										// setContent runs on any 200, so a null body still redraws
										// from the old cache.
										if (parserObject != null) {
											JPushInterface.resumePush(getApplicationContext());
											Utility.setAccountInfo(
													getApplicationContext(),
													parserObject);
										}
										setContent();
									} else {
										// Non-200 responses are handed to Utility.judgeStatusCode
										// with the raw JSON.
										Utility.judgeStatusCode(
												getApplicationContext(),
												statusCode, json);
									}
								} catch (Exception e) {
									LogTool.e(TAG, e);
								}
							}
						}, true);
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Builds the first guide popup: a full-screen overlay whose inner view is offset by the menu
	 * button's screen x and y, so its hint sits over the real button. Tapping it closes the popup,
	 * opens the drawer, and after 300 ms builds and shows the second popup centered on the drawer
	 * layout, once the drawer has had time to slide open.
	 */
	void initGuidePop1() {
		LayoutInflater insetLay = LayoutInflater.from(this);

		View view = insetLay.inflate(R.layout.guide_page_main, null);
		parent_lay = (RelativeLayout) view.findViewById(R.id.parent_lay);

		int[] l = getLocation(leftBtn);

		View view1 = insetLay.inflate(R.layout.guide_page_1, null);
		pop_btn = (FrameLayout) view1.findViewById(R.id.common_title_btn_back);
		pop_img = (ImageView) view1.findViewById(R.id.img);

		pop_btn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
				showAction.cancel();
				openLeftDrawer();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						initGuidePop2();
						pop2.showAtLocation(
								(View) findViewById(R.id.main_drawer_layout),
								Gravity.CENTER, 0, 0);
					}

				}, 300);

			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.topMargin = l[1];
		layoutParams.leftMargin = l[0];

		parent_lay.addView(view1, layoutParams);

		pop = new PopupWindow(view, RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);

		// Moves the hint image from its place to 80 px left and 80 px up over one second, repeated
		// 10000 times; cancel() in the click handler stops it.
		showAction = new TranslateAnimation(0, -80, 0, -80);
		showAction.setDuration(1000);
		showAction.setFillBefore(true);
		showAction.setRepeatCount(10000);
		pop_img.setAnimation(showAction);
	}

	/**
	 * Same overlay pattern as initGuidePop1, offset to the drawer's head image. Tapping it closes
	 * the popup and opens the profile screen with request code 0, the same path as tapping the
	 * head entry.
	 */
	void initGuidePop2() {
		LayoutInflater insetLay = LayoutInflater.from(this);

		View view = insetLay.inflate(R.layout.guide_page_main, null);
		parent_lay2 = (RelativeLayout) view.findViewById(R.id.parent_lay);

		// Its screen position is only meaningful once the drawer is open, which is why
		// initGuidePop1 delays this call.
		FrameLayout lay = (FrameLayout) findViewById(R.id.headimg_lay);
		int[] l = getLocation(lay);

		View view1 = insetLay.inflate(R.layout.guide_page_2, null);
		pop_btn2 = (FrameLayout) view1.findViewById(R.id.head_lay);
		pop_img2 = (ImageView) view1.findViewById(R.id.img);

		pop_btn2.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				pop2.dismiss();
				showAction2.cancel();
				startActivityForResult(new Intent(MainActivity.this,
						PersonalInformationActivity.class), 0);
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.topMargin = l[1];
		layoutParams.leftMargin = l[0];

		parent_lay2.addView(view1, layoutParams);

		pop2 = new PopupWindow(view, RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT, false);
		pop2.setBackgroundDrawable(new BitmapDrawable());
		pop2.setOutsideTouchable(true);
		pop2.setFocusable(true);

		showAction2 = new TranslateAnimation(0, -80, 0, -80);
		showAction2.setDuration(1000);
		showAction2.setFillBefore(true);
		showAction2.setRepeatCount(10000);
		pop_img2.setAnimation(showAction2);
	}

	/**
	 * Returns four ints: screen x, screen y, and the view's width and height measured with
	 * UNSPECIFIED specs, which give its natural size rather than its laid-out size. The guide
	 * popups use only the first two as margins.
	 */
	public int[] getLocation(View v) {
		int[] loc = new int[4];
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		loc[0] = location[0];
		loc[1] = location[1];
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		loc[2] = v.getMeasuredWidth();
		loc[3] = v.getMeasuredHeight();
		return loc;
	}

	/**
	 * Sends a keep-alive request through its own ServerDataManager, whose progress and network
	 * hooks do nothing, so it never shows a progress dialog or the network prompt. No cookies are
	 * sent, httpType 5 is used, and the response is ignored.
	 */
	public void ping() {
		RequestBean requestBean = new RequestBean();
		requestBean.setContext(this);
		requestBean.setRequestUrl("shipper/profile/ping");
		requestBean.setParseClass(UserInfoParserBean.class);
		requestBean.setNeedEncrypting(false);
		requestBean.setNeedSetCookie(false);
		requestBean.setHttpType(5);
		ServerDataManager sdm = new ServerDataManager(this, getResources()
				.getString(R.string.host_url), new ProgressDialogListener() {

			@Override
			public void show(String msg) {

			}

			@Override
			public void dismiss() {

			}
		}, new NetConnectListener(this) {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {

			}
		});
		sdm.getDataFromServer(requestBean,
				new DataCallback<UserInfoParserBean>() {
					@Override
					public void processData(int statusCode,
							UserInfoParserBean parserBean, String json) {

					}
				}, false);
	}

}
