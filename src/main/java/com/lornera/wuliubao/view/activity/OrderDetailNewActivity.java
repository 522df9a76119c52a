/*
 * Shows one shipper waybill, whose id comes from the intent extra "KEY_ID", and lets the user act
 * on it according to its server state. getData fetches the waybill into detailBean and picks one
 * of two layouts: the pull-to-refresh list of drivers while the state is "publishing", or the
 * scrolling detail view otherwise. setContent and setWaybill then fill the views. Every waybill
 * field is written twice, once to the detail layout and once to the list header built by
 * initWaybillLayoutHead. Action requests such as confirm, cancelWaybill, doInvite and orderCommit
 * call getData on success, so the screen redraws from fresh server data. A broadcast receiver,
 * registered in initData, re-fetches when a push arrives for the same id.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.FileUtils;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.MyMediaPlayHelperAsync;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.OrderDetailParserBean;
import com.lornera.wuliubao.domain.OrderParserBean;
import com.lornera.wuliubao.domain.OrderQiangParserBean;
import com.lornera.wuliubao.domain.WaybillParserBean;
import com.lornera.wuliubao.view.custom.CustomDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * serverDataManager, currentDialog, listView and TAG are used but not declared in this class, so
 * they come from BaseActivity or above it. The activity itself is passed to setOnClickListener,
 * and every such click lands in the id switch of onClick below.
 */
public class OrderDetailNewActivity extends BaseActivity {
	private TextView tv_request_car_type1;
	private ImageView img_request_car_type1;
	private TextView tv_request_car_type;
	private ImageView img_chat_voice;
	private ImageView img_request_car_type1_head;
	private ImageView img_chat_voice_head;
	/**
	 * Each waybill view ending in _head has a twin without the suffix. The plain one sits in the
	 * scrolling detail layout and the _head one sits in the list header, so setWaybill writes
	 * both.
	 */
	private TextView tv_product_startLocation, tv_product_startLocation_head,
			tv_product_endlocation, tv_product_endlocation_head;
	private TextView tv_product_delivery_time, tv_product_delivery_time_head,
			tv_product_offer, tv_product_offer_head, tv_is_recording,
			tv_is_recording_head;
	private LinearLayout tv_is_recording_do, tv_is_recording_do_head,
			order_detail_waybill_lay_head;
	private Button btn_location, btn_commit, btn_assess, btn_closed;
	private LinearLayout contentLayout, btn_user_do_lay, driverLayout,
			ordernumLayout, ordernumLayout_head, price_lay, order_uselist_lay,
			favorite_car_item_call;
	private CustomDialog customDialog;
	private ScrollView order_detail_lay;
	TextView tv_request_car_type1_head, tv_request_car_type_head;
	LinearLayout order_detail_waybill_lay;
	Dialog shareDialog;
	TextView tv_productmen_ordernum, tv_productmen_ordernum_head;
	/**
	 * These bars are shown while a recording loads. handler hides them once playback reports that
	 * it has started.
	 */
	private ProgressBar musicProgress, musicProgress_head;
	private View view_head;

	/**
	 * The fields from here to order_people_bei are the driver card in the detail layout. getData
	 * fills them through setContent, or through initUserData while the state is "confirming".
	 */
	private TextView order_attention_siji;

	private TextView tv_the_carrier;
	private TextView tv_license_plate_number;
	private TextView tv_models;
	private ImageView img_models;

	private TextView tv_my_price;

	private ImageView iv_head_siji;
	private ImageView order_people_jia;
	private ImageView order_people_xing;
	private ImageView order_people_bei;

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * The adapter and both list requests share this list. getUserList clears it and appends
	 * bidders (recommend false), then getUserListRecommend appends recommended owners (recommend
	 * true), so bidders always come first.
	 */
	private List<OrderQiangParserBean> userList;
	/**
	 * The adapter is built at field initialisation, so it already exists when initView passes it
	 * to setAdapter.
	 */
	MyAdapter adapter = new MyAdapter();

	private TextView tv_nodata;

	private LinearLayout empty_lay;
	private FinalBitmap fb;

	/**
	 * These hold the drawables of the two voice icons. They are stopped and reset to frame 0 at
	 * setup and when playback completes.
	 */
	private AnimationDrawable animationDrawable;
	private AnimationDrawable animationDrawable_head;

	/**
	 * Looks up the detail copy of the waybill views. The block stays hidden until setWaybill has
	 * filled it. The cast on getDrawable only works if the layout gives img_chat_voice an
	 * animation-list drawable; any other drawable throws ClassCastException here.
	 */
	void initWaybillLayout() {
		order_detail_waybill_lay = (LinearLayout) findViewById(R.id.order_detail_waybill_lay);
		order_detail_waybill_lay.setVisibility(View.GONE);

		tv_request_car_type1 = (TextView) findViewById(R.id.tv_request_car_type1);
		img_request_car_type1 = (ImageView) findViewById(R.id.tv_request_car_type1_img);
		tv_request_car_type = (TextView) findViewById(R.id.tv_request_car_type);
		musicProgress = (ProgressBar) findViewById(R.id.progress);
		musicProgress.setVisibility(View.GONE);
		img_chat_voice = (ImageView) findViewById(R.id.img_chat_voice);
		animationDrawable = (AnimationDrawable) img_chat_voice.getDrawable();
		// stop followed by selectDrawable(0) leaves the icon showing its first frame instead of
		// wherever the animation stopped.
		animationDrawable.stop();
		animationDrawable.selectDrawable(0);

		ordernumLayout = (LinearLayout) findViewById(R.id.lin_productmen_ordernum);
		tv_productmen_ordernum = (TextView) findViewById(R.id.tv_productmen_ordernum);
		tv_product_startLocation = (TextView) findViewById(R.id.tv_product_startLocation);
		tv_product_endlocation = (TextView) findViewById(R.id.tv_product_endlocation);
		tv_product_delivery_time = (TextView) findViewById(R.id.tv_product_delivery_time);
		tv_product_offer = (TextView) findViewById(R.id.tv_product_offer);
		tv_is_recording = (TextView) findViewById(R.id.tv_is_recording);
		tv_is_recording_do = (LinearLayout) findViewById(R.id.tv_is_recording_do);
	}

	/**
	 * Inflates order_head_lay with a null parent, because ListView.addHeaderView attaches it
	 * later. The _head fields are looked up inside that view rather than in the activity, since
	 * the header uses the same ids as the detail layout.
	 */
	private View initWaybillLayoutHead() {
		order_detail_waybill_lay_head = (LinearLayout) findViewById(R.id.order_detail_waybill_lay);
		order_detail_waybill_lay_head.setVisibility(View.GONE);

		view_head = LayoutInflater.from(this).inflate(R.layout.order_head_lay,
				null);
		tv_request_car_type1_head = (TextView) view_head
				.findViewById(R.id.tv_request_car_type1);
		img_request_car_type1_head = (ImageView) view_head
				.findViewById(R.id.tv_request_car_type1_img);
		tv_request_car_type_head = (TextView) view_head
				.findViewById(R.id.tv_request_car_type);
		musicProgress_head = (ProgressBar) view_head
				.findViewById(R.id.progress);
		musicProgress_head.setVisibility(View.GONE);
		img_chat_voice_head = (ImageView) view_head
				.findViewById(R.id.img_chat_voice);
		animationDrawable_head = (AnimationDrawable) img_chat_voice_head
				.getDrawable();
		animationDrawable_head.stop();
		animationDrawable_head.selectDrawable(0);

		ordernumLayout_head = (LinearLayout) view_head
				.findViewById(R.id.lin_productmen_ordernum);
		tv_productmen_ordernum_head = (TextView) view_head
				.findViewById(R.id.tv_productmen_ordernum);
		tv_product_startLocation_head = (TextView) view_head
				.findViewById(R.id.tv_product_startLocation);
		tv_product_endlocation_head = (TextView) view_head
				.findViewById(R.id.tv_product_endlocation);
		tv_product_delivery_time_head = (TextView) view_head
				.findViewById(R.id.tv_product_delivery_time);
		tv_product_offer_head = (TextView) view_head
				.findViewById(R.id.tv_product_offer);
		tv_is_recording_head = (TextView) view_head
				.findViewById(R.id.tv_is_recording);
		tv_is_recording_do_head = (LinearLayout) view_head
				.findViewById(R.id.tv_is_recording_do);

		return view_head;
	}

	/**
	 * Looks up the driver card of the detail layout. The price row and the whole driver block
	 * start hidden, and driverLayout is revealed only when setContent or initUserData has a driver
	 * to show.
	 */
	void initUserInfoLayout() {
		iv_head_siji = (ImageView) findViewById(R.id.iv_head_siji);
		tv_the_carrier = (TextView) findViewById(R.id.tv_the_carrier);
		tv_license_plate_number = (TextView) findViewById(R.id.tv_license_plate_number);
		tv_models = (TextView) findViewById(R.id.tv_models);
		img_models = (ImageView) findViewById(R.id.img_models);

		order_attention_siji = (TextView) findViewById(R.id.order_attention_siji);
		order_people_jia = (ImageView) findViewById(R.id.order_people_jia);
		order_people_xing = (ImageView) findViewById(R.id.order_people_xing);
		order_people_bei = (ImageView) findViewById(R.id.order_people_bei);

		btn_user_do_lay = (LinearLayout) findViewById(R.id.btn_user_do_lay);

		price_lay = (LinearLayout) findViewById(R.id.price_lay);
		price_lay.setVisibility(View.GONE);
		tv_my_price = (TextView) findViewById(R.id.my_price);

		driverLayout = (LinearLayout) findViewById(R.id.lin_driver);
		driverLayout.setVisibility(View.GONE);

		// 详情的司机部分点击拨打电话
		favorite_car_item_call = (LinearLayout) findViewById(R.id.favorite_car_item_call);
		// The call row is wired to onClick's favorite_car_item_call case. initUserData may replace
		// this listener, and setContent puts it back.
		favorite_car_item_call.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_order_detail_new);
		fb = FinalBitmap.create(this);
		userList = new ArrayList<OrderQiangParserBean>();

		order_uselist_lay = (LinearLayout) findViewById(R.id.order_uselist_lay);
		order_detail_lay = (ScrollView) findViewById(R.id.order_detail_lay);
		contentLayout = (LinearLayout) findViewById(R.id.release_order_content_layout);
		btn_location = (Button) findViewById(R.id.btn_location);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_assess = (Button) findViewById(R.id.btn_assess);
		btn_closed = (Button) findViewById(R.id.btn_closed);
		// The helper lookups run before any listener is set, so the later code never meets null
		// view fields.
		initWaybillLayout();
		initUserInfoLayout();

		btn_location.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		btn_assess.setOnClickListener(this);
		btn_closed.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					// On each pull, this stamps the current time as the last-updated label and
					// reloads the list. The list is cleared here and again inside getUserList.
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// 设置刷新时间
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						if (userList != null) {
							userList.clear();
						}
						getUserList();
					}

				});

		// getRefreshableView returns the plain ListView inside the pull-to-refresh wrapper. Header
		// and adapter have to be attached to that inner list.
		listView = mPullRefreshListView.getRefreshableView();

		empty_lay = (LinearLayout) findViewById(R.id.empty_lay);
		tv_nodata = (TextView) findViewById(R.id.empty_data);
		// The empty-state text starts blank. getUserListRecommend also blanks it and hides
		// empty_lay once a reply has been parsed.
		tv_nodata.setText("");

		// The waybill header scrolls with the list. Its fields are filled by setWaybill alongside
		// the detail copy. It goes in before setAdapter, because older Android versions throw if
		// a header is added after it.
		listView.addHeaderView(initWaybillLayoutHead());
		listView.setAdapter(adapter);
	}

	@Override
	protected void initData() {
		try {
			registerBroadcastReceiver();
			showBackBtn();
			// The two listeners send an "up" or "down" vote for the current waybill. They read
			// detailBean when clicked, not when built, so they use whatever getData stored last.
			customDialog = new CustomDialog(OrderDetailNewActivity.this,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							uploadAssess(detailBean.getWaybill().getId(), "up");
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							uploadAssess(detailBean.getWaybill().getId(),
									"down");
						}
					});
			setTitle("订单详情");
			getData();
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		initView();
		// initData registers the push receiver again.
		unregisterReceiver(mBroadcastReceiver);
		initData();

		System.out.println("dddddddddfffff");
	}

	/**
	 * Plays a recording for the detail copy, using the server path prefixed with
	 * ComParams.IMAGE_PREFIX. The progress bar shows from the request until the start callback.
	 */
	private void doReplay(String voiceFilePath) {
		musicProgress.setVisibility(View.VISIBLE);

		// 播放录音，并动态检测播放情况
		MyMediaPlayHelperAsync.getInstance(this).playMusic(
				ComParams.IMAGE_PREFIX + voiceFilePath,
				new MyMediaPlayHelperAsync.PlayCompletion() {

					@Override
					public void onCompletion1() {
						// 结束动画
						if (animationDrawable != null
								&& animationDrawable.isRunning()) {
							animationDrawable.stop();
							animationDrawable.selectDrawable(0);
						}
					}
				}, new MyMediaPlayHelperAsync.PlayStart() {

					@Override
					public void onStart1() {

						// 开始动画
						handler.sendEmptyMessage(2);
					}
				});
	}

	/**
	 * This Handler is built with the no-argument constructor while the activity is being
	 * constructed, so it is bound to that thread's looper and handleMessage runs there. Message 2
	 * drives the detail copy and message 3 drives the header copy; any other code is ignored.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				musicProgress.setVisibility(View.GONE);
				animationDrawable.start();
				break;
			case 3:
				musicProgress_head.setVisibility(View.GONE);
				animationDrawable_head.start();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * This is the header-copy twin of doReplay. It uses musicProgress_head and
	 * animationDrawable_head, and sends message 3 so handler updates the header views.
	 */
	private void doReplay_head(String voiceFilePath) {
		musicProgress_head.setVisibility(View.VISIBLE);

		// 播放录音，并动态检测播放情况
		MyMediaPlayHelperAsync.getInstance(this).playMusic(
				ComParams.IMAGE_PREFIX + voiceFilePath,
				new MyMediaPlayHelperAsync.PlayCompletion() {

					@Override
					public void onCompletion1() {
						// 结束动画
						if (animationDrawable_head != null
								&& animationDrawable_head.isRunning()) {
							animationDrawable_head.stop();
							animationDrawable_head.selectDrawable(0);
						}
					}
				}, new MyMediaPlayHelperAsync.PlayStart() {

					@Override
					public void onStart1() {

						// 开始动画
						handler.sendEmptyMessage(3);
					}
				});
	}

	/**
	 * Click handler for the header's recording row. It needs its own listener because the header
	 * row has the same id as the detail row (R.id.tv_is_recording_do); sent through onClick, it
	 * would animate the detail copy instead. setWaybill attaches it only when a recording exists.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (Utility.isNotNull(detailBean.getWaybill()
					.getAudioRecordFileName()))
				doReplay_head(detailBean.getWaybill().getAudioRecordFileName());
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirming receipt calls confirm(2), which posts to ".../signReceived" and re-fetches on
		// success.
		case R.id.btn_commit: {
			currentDialog = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确定要确认收货吗？")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									currentDialog.dismiss();
									confirm(2);
								}
							})
					.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									currentDialog.dismiss();
								}
							}).show();
		}
			break;
		case R.id.btn_location: {
			// 实时定位或者轨迹查询
			if ("轨迹查询".equals(btn_location.getText())) {
				Intent it = new Intent(this, LocusSearchActivity.class);
				it.putExtra("waybillid", detailBean.getWaybill().getId());
				startActivity(it);
			} else {
				userLocation(detailBean.getOrder().getVehicleOwner()
						.getRealName(), detailBean.getOrder()
						.getVehicleOwner().getVehicle().getPlateNumber(),
						detailBean.getOrder().getVehicleOwner().getPhone(),
						detailBean.getOrder().getWaybillId(),
						detailBean.getOrder().getId() + "", true);
			}
		}
			break;
		case R.id.btn_assess: {
			// 评价
			customDialog.showAssessDialog();
		}
			break;
		// This case is reached only when setWaybill has attached the activity as listener, which
		// it does only when the waybill has a recording.
		case R.id.tv_is_recording_do:
			if (Utility.isNotNull(detailBean.getWaybill()
					.getAudioRecordFileName()))
				doReplay(detailBean.getWaybill().getAudioRecordFileName());
			break;
		// btn_right acts by state. For "publishing" it invites the first recommended owner through
		// getSuggest. For "confirming" it asks before confirm(0), which deals the pending order.
		// For "in_process" it opens the map. For "signing" it asks before confirm(2).
		case R.id.btn_right: {
			if (detailBean.getState().equals("publishing"))
				getSuggest();
			else if (detailBean.getState().equals("confirming")) {
				currentDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定申请监控？")
						.setPositiveButton(
								"确定",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										currentDialog.dismiss();
										confirm(0);
									}
								})
						.setNegativeButton(
								"取消",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										currentDialog.dismiss();
									}
								}).show();
			} else if (detailBean.getState().equals("in_process")) {
				// The map opens only when both latitude and longitude are above zero, so a
				// coordinate of exactly 0 counts as not yet known. Otherwise the screen shows a
				// toast and re-fetches, which may bring a position. The whole detailBean travels
				// to the map screen as Gson JSON under "KEY_OBJECT".
				if (detailBean.getLocation() != null
						&& detailBean.getLocation().getLatlng() != null
						&& detailBean.getLocation().getLatlng().getLat() > 0
						&& detailBean.getLocation().getLatlng().getLng() > 0)
					startActivity(new Intent(this, CarLocationActivity.class)
							.putExtra("KEY_ID",
									getIntent().getStringExtra("KEY_ID"))
							.putExtra("KEY_OBJECT",
									new Gson().toJson(detailBean)));
				else {
					showToastShort("获取司机位置中，请稍后再试");
					getData();
				}
			} else if (detailBean.getState().equals("signing")) {
				currentDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定要确认收货吗？")
						.setPositiveButton(
								"确定",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										currentDialog.dismiss();
										confirm(2);
									}
								})
						.setNegativeButton(
								"取消",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										currentDialog.dismiss();
									}
								}).show();
			}
			break;
		}
		case R.id.btn_bottom: {
			// btn_bottom acts only in the "signing" state, with the same position check and map
			// launch as the "in_process" branch of btn_right.
			if (detailBean.getState().equals("signing")) {
				if (detailBean.getLocation() != null
						&& detailBean.getLocation().getLatlng() != null
						&& detailBean.getLocation().getLatlng().getLat() > 0
						&& detailBean.getLocation().getLatlng().getLng() > 0)
					startActivity(new Intent(this, CarLocationActivity.class)
							.putExtra("KEY_ID",
									getIntent().getStringExtra("KEY_ID"))
							.putExtra("KEY_OBJECT",
									new Gson().toJson(detailBean)));
				else {
					showToastShort("获取司机位置中，请稍后再试");
					getData();
				}
			}
			break;
		}
		case R.id.favorite_car_item_call:
			// Calls the phone number of the order's vehicle owner. When there is no order yet, the
			// tap does nothing.
			if (detailBean != null && detailBean.getOrder() != null) {
				Utility.callPhone(
						OrderDetailNewActivity.this,
						detailBean.getOrder().getVehicleOwner()
								.getPhone());
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void setWaybill(final WaybillParserBean bean) {
		try {
			// Without an id, the order-number row is hidden in both copies rather than left
			// showing an old value.
			if (Utility.isNotNull(bean.getId())) {
				tv_productmen_ordernum.setText(bean.getId());
				tv_productmen_ordernum_head.setText(bean.getId());
				ordernumLayout.setVisibility(View.VISIBLE);
				ordernumLayout_head.setVisibility(View.VISIBLE);
			} else {
				ordernumLayout.setVisibility(View.GONE);
				ordernumLayout_head.setVisibility(View.GONE);
			}

			// Maps the vehicle model code to a label and an icon. An unknown model clears the icon
			// and adds no label. The length is appended after a space, with "-" when it is
			// missing: "flatbed" with length "13" gives "平板 13米", and an unknown model with no
			// length gives " -米".
			StringBuffer sb1 = new StringBuffer();
			if (bean.getVehicleModel().equals("high_sided")) {
				sb1.append("高栏");
				img_request_car_type1
						.setImageResource(R.drawable.icon_orderdetail_gaolan);
				img_request_car_type1_head
						.setImageResource(R.drawable.icon_orderdetail_gaolan);
			} else if (bean.getVehicleModel().equals("flatbed")) {
				img_request_car_type1
						.setImageResource(R.drawable.icon_orderdetail_pingban);
				img_request_car_type1_head
						.setImageResource(R.drawable.icon_orderdetail_pingban);
				sb1.append("平板");
			} else if (bean.getVehicleModel().equals("van")) {
				img_request_car_type1
						.setImageResource(R.drawable.icon_orderdetail_xiangshi);
				img_request_car_type1_head
						.setImageResource(R.drawable.icon_orderdetail_xiangshi);
				sb1.append("箱式");
			} else {
				img_request_car_type1.setImageBitmap(null);
				img_request_car_type1_head.setImageBitmap(null);
			}

			sb1.append(" "
					+ (Utility.isNotNull(bean.getVehicleLength()) ? bean
							.getVehicleLength() : "-") + "米");
			tv_request_car_type1.setText(sb1.toString());
			tv_request_car_type1_head.setText(sb1.toString());

			// Builds the goods line as the type label, three spaces, then volume and weight. For
			// example "heavy" with volume "20" and no positive weight gives "重货   20方". The slash
			// appears only when both volume and weight are present. A type other than "heavy" or
			// "bulky" leaves the line starting with the three spaces.
			StringBuffer sb = new StringBuffer();
			if (bean.getType().equals("heavy")) {
				sb.append("重货");
			} else if (bean.getType().equals("bulky")) {
				sb.append("泡货");
			}

			String s = "";
			if (Utility.isNotNull(bean.getVolume())) {
				s = bean.getVolume() + "方";
			}
			if (bean.getWeight() > 0) {
				if (Utility.isNotNull(s)) {
					s += "/";
				}
				s += bean.getWeight() + "吨";
			}
			sb.append("   " + s);

			tv_request_car_type.setText(sb.toString());
			tv_request_car_type_head.setText(sb.toString());

			// Utility.getCityAndArea turns the origin and destination area codes into display
			// names, using this activity as Context.
			tv_product_startLocation.setText(Utility.getCityAndArea(this, bean
					.getFrom().getAreaCode()));
			tv_product_startLocation_head.setText(Utility.getCityAndArea(this,
					bean.getFrom().getAreaCode()));

			tv_product_endlocation.setText(Utility.getCityAndArea(this, bean
					.getTo().getAreaCode()));
			tv_product_endlocation_head.setText(Utility.getCityAndArea(this,
					bean.getTo().getAreaCode()));

			// Delivery time is epoch milliseconds, shown as month and day in the device's default
			// time zone. A time on 3 July shows as "7月3日".
			tv_product_delivery_time.setText(new SimpleDateFormat("M月d日")
					.format(new Date(bean.getDeliveryTime())));
			tv_product_delivery_time_head.setText(new SimpleDateFormat("M月d日")
					.format(new Date(bean.getDeliveryTime())));

			// A positive bid shows as bid plus "元", and anything else shows "面议". When there is an
			// order, setContent then overwrites the detail copy, but not the header copy, with the
			// order price.
			if (bean.getBid() > 0) {
				tv_product_offer.setText(bean.getBid() + "元");
				tv_product_offer_head.setText(bean.getBid() + "元");
			} else {
				tv_product_offer.setText("面议");
				tv_product_offer_head.setText("面议");
			}

			// With a recording, both rows get the coloured icon and a click listener: the detail
			// row uses the activity and the header row uses click. Without one, both listeners are
			// removed, so taps do nothing. The drawable's bounds are set by hand because
			// setCompoundDrawables does not size it.
			if (Utility.isNotNull(bean.getAudioRecordFileName())) { // 录音
				Drawable drawable = getResources().getDrawable(
						R.drawable.icon_music);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_is_recording.setText("录音");
				tv_is_recording.setCompoundDrawables(drawable, null, null, null);
				tv_is_recording.setTextColor(getResources().getColor(
						R.color.mainpage_menu_text_selected));
				img_chat_voice.setVisibility(View.VISIBLE);
				tv_is_recording_do.setOnClickListener(this);
				tv_is_recording_do
						.setBackgroundResource(R.drawable.btn_cancel_selector);

				// 录音
				tv_is_recording_head.setText("录音");
				tv_is_recording_head.setCompoundDrawables(drawable, null, null,
						null);
				tv_is_recording_head.setTextColor(getResources().getColor(
						R.color.mainpage_menu_text_selected));
				img_chat_voice_head.setVisibility(View.VISIBLE);
				tv_is_recording_do_head.setOnClickListener(click);
			} else { // 无录音
				tv_is_recording.setText("无录音");
				Drawable drawable = getResources().getDrawable(
						R.drawable.icon_music_gray);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_is_recording.setCompoundDrawables(drawable, null, null, null);
				tv_is_recording.setTextColor(getResources().getColor(
						R.color.deak_grey));
				img_chat_voice.setVisibility(View.GONE);
				tv_is_recording_do.setOnClickListener(null);
				tv_is_recording_do
						.setBackgroundResource(R.drawable.icon_unclickable_bg);

				// 无录音
				tv_is_recording_head.setText("无录音");
				tv_is_recording_head.setCompoundDrawables(drawable, null, null,
						null);
				tv_is_recording_head.setTextColor(getResources().getColor(
						R.color.deak_grey));
				img_chat_voice_head.setVisibility(View.GONE);
				tv_is_recording_do_head.setOnClickListener(null);
			}

			// Both waybill blocks are revealed only after every field above has been written.
			order_detail_waybill_lay_head.setVisibility(View.VISIBLE);
			order_detail_waybill_lay.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置页面数据显示
	private void setContent() {
		try {
			// Both title-bar actions are hidden first, so a refetch after a state change never
			// leaves an action belonging to the previous state.
			FrameLayout moreBtn = (FrameLayout) findViewById(R.id.common_title_btn_right);
			moreBtn.setVisibility(View.GONE);
			FrameLayout moreTv = (FrameLayout) findViewById(R.id.common_title_tv_right);
			moreTv.setVisibility(View.GONE);

			// A closed waybill gets a delete icon that asks before calling deleteData. Waybills
			// that are "publishing" or "confirming" get a text action that asks before calling
			// cancelWaybill.
			if (detailBean.getState() != null
					&& detailBean.getState().equals("closed")) { // 已关闭
				ImageView right_iv = (ImageView) findViewById(R.id.common_title_btn_right_iv);
				right_iv.setImageResource(R.drawable.icon_delete2);

				moreBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(OrderDetailNewActivity.this)
								.setTitle("提示")
								.setMessage("确定要删除本订单吗？")
								.setPositiveButton(
										"删除",
										new android.content.DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteData();
											}
										}).setNegativeButton("取消", null)
								.show();
					}
				});
				moreBtn.setVisibility(View.VISIBLE);
			} else if (detailBean.getState() != null
					&& (detailBean.getState().equals("publishing") || detailBean
							.getState().equals("confirming"))) { // 已发布，已申请监控
				TextView tv_more = (TextView) findViewById(R.id.right_btn);
				tv_more.setText("取消发布");
				Drawable drawable = getResources().getDrawable(
						R.drawable.icon_unpublish_flag);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_more.setCompoundDrawables(drawable, null, null, null);

				moreTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(OrderDetailNewActivity.this)
								.setTitle("提示")
								.setMessage("确定要取消货单吗？")
								.setPositiveButton(
										"确定",
										new android.content.DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												cancelWaybill();
											}
										}).setNegativeButton("再考虑", null)
								.show();
					}
				});
				moreTv.setVisibility(View.VISIBLE);
			}

			setWaybill(detailBean.getWaybill()); // 货单信息

			// This puts back the activity as the call-row listener, undoing the replacement that
			// initUserData makes while the state is "confirming".
			favorite_car_item_call
					.setOnClickListener(OrderDetailNewActivity.this);// 拨打电话
			// The driver card is filled only when the order has a vehicle owner. Otherwise
			// driverLayout keeps whatever visibility it had.
			if (detailBean.getOrder() != null
					&& detailBean.getOrder().getVehicleOwner() != null) { // 车主信息
				DownPic pic = new DownPic(ComParams.IMAGE_PREFIX
						+ detailBean.getOrder().getVehicleOwner().getAvatar(),
						iv_head_siji);
				pic.downloadPicHead();

				// 是否认证
				if (detailBean.getOrder().getVehicleOwner() == null
						|| detailBean.getOrder().getVehicleOwner()
								.isApproved() == false) {
					order_people_jia.setVisibility(View.GONE);
					order_people_xing.setVisibility(View.GONE);
				}

				// 是否装有北斗
				if (detailBean.getOrder().getVehicleOwner().getVehicle() == null
						|| detailBean.getOrder().getVehicleOwner().getVehicle()
								.isDipperPowered() == false) {
					order_people_bei.setVisibility(View.GONE);
				}

				order_attention_siji.setText(detailBean.getOrder()
						.getVehicleOwner().getFavorableCount() + ""); // 点赞
				tv_the_carrier.setText(Utility.isNotNull(detailBean.getOrder()
						.getVehicleOwner().getRealName()) ? detailBean
						.getOrder().getVehicleOwner().getRealName() : "匿名"); // 名字
				if (detailBean.getOrder().getVehicleOwner().getVehicle() != null)
					tv_license_plate_number.setText(detailBean.getOrder()
							.getVehicleOwner().getVehicle().getPlateNumber()); // 车牌号

				// 价格
				if (detailBean.getOrder().getPrice() > 0)
					tv_product_offer.setText(detailBean.getOrder().getPrice()
							+ "元");
				else
					tv_product_offer.setText("面议");

				// 车辆类型,长度
				String model = detailBean.getOrder().getVehicleOwner()
						.getVehicle() == null ? null : detailBean.getOrder()
						.getVehicleOwner().getVehicle().getModel();
				// Length is appended as it prints, with no space after the type word: a van of
				// length 9.6 reads "箱式9.6米". A null model, or no vehicle, leaves the text and
				// icon unchanged.
				String carLenght = model == null ? "" : detailBean.getOrder()
						.getVehicleOwner().getVehicle().getLength()
						+ "米";

				// Same mapping as setWaybill, but for the driver's own vehicle. Any code other
				// than the three known ones shows "其他" plus the length, with no icon.
				if (model != null) {
					if (model.equals("high_sided")) {
						tv_models.setText("高栏" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_gaolan);
					} else if (model.equals("flatbed")) {
						tv_models.setText("平板" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_pingban);
					} else if (model.equals("van")) {
						tv_models.setText("箱式" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_xiangshi);
					} else { // other
						tv_models.setText("其他" + carLenght);
						img_models.setImageBitmap(null);
					}
				}
				driverLayout.setVisibility(View.VISIBLE);
			}

			// Chooses the bottom buttons by state. "underway" shows the live location and
			// confirm-receipt buttons. "closed" hides both, then decides by the closed reason.
			// Other states leave the buttons as they were.
			if (detailBean.getState().equals("underway")) {
				btn_location.setVisibility(View.VISIBLE);
				btn_commit.setVisibility(View.VISIBLE);
			} else if (detailBean.getState().equals("confirming")) {
				// 待确认
				driverLayout.setVisibility(View.VISIBLE);
			} else if (detailBean.getState().equals("closed")) {
				btn_location.setVisibility(View.GONE);
				btn_commit.setVisibility(View.GONE);

				// For "sign_received", the location button turns into the track query and the
				// review button appears. If the order already has a review, the review button is
				// shown as a disabled "已评价".
				if (detailBean.getWaybill().getClosed()
						.equals("sign_received")) {
					// 已完成
					btn_location.setVisibility(View.VISIBLE);
					btn_location.setText("轨迹查询");

					btn_assess.setVisibility(View.VISIBLE);
					if (Utility.isNotNull(detailBean.getOrder().getReview())) {
						btn_assess.setText("已评价");
						btn_closed.setVisibility(View.GONE);
						btn_assess.setOnClickListener(null);
						btn_assess
								.setBackgroundResource(R.drawable.icon_cancel_bg_unselected);
						btn_assess.setTextColor(getResources().getColor(
								R.color.tv_cancel_color));
					} else {
						btn_assess.setOnClickListener(this);
					}

					btn_closed.setVisibility(View.GONE);
				} else if (detailBean.getWaybill().getClosed()
						.equals("audit_not_pass")
						|| detailBean.getWaybill().getClosed()
								.equals("out_of_date")
						|| detailBean.getWaybill().getClosed()
								.equals("canceled")) { // 未通过、过期或已取消
					btn_assess.setVisibility(View.GONE);

					if (detailBean.getWaybill().getClosed()
							.equals("audit_not_pass"))
						btn_closed.setText("审核未通过");
					else if (detailBean.getWaybill().getClosed()
							.equals("out_of_date"))
						btn_closed.setText("超过发布期限");
					else if (detailBean.getWaybill().getClosed()
							.equals("canceled"))
						btn_closed.setText("订单被取消");
					btn_closed.setVisibility(View.VISIBLE);
					btn_closed.setOnClickListener(null);
					btn_closed
							.setBackgroundResource(R.drawable.icon_unclickable_bg1);
					btn_closed.setTextColor(getResources().getColor(
							R.color.dark_gray));
				}
			}
			// The content layout is revealed last, once the fields above are filled.
			contentLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until the first successful getData. Each later success replaces it.
	 */
	private OrderDetailParserBean detailBean;

	/**
	 * Fetches the waybill with a GET to "shipper/waybill", passing the intent's KEY_ID as "id",
	 * parsed into OrderDetailParserBean. The callback chooses the layout and then fills it through
	 * setContent.
	 */
	private void getData() {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", getIntent().getStringExtra("KEY_ID"));
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill");
			bean.setParseClass(OrderDetailParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<OrderDetailParserBean>() {

						@Override
						public void processData(int statusCode, OrderDetailParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								if (parserObject != null) {
									detailBean = parserObject;
									// For "publishing", the bidder list is shown. setRefreshing
									// puts the list into its refreshing state, which runs the
									// OnRefreshListener set in initView and so loads the list
									// through getUserList.
									if ("publishing".equals(detailBean.getState())) { // 发布中
										order_uselist_lay
												.setVisibility(View.VISIBLE);
										order_detail_lay
												.setVisibility(View.GONE);
										mPullRefreshListView
												.setRefreshing(false);
									} else if ("confirming"
											.equals(detailBean.getState())) { // 待确认
										order_uselist_lay
												.setVisibility(View.GONE);
										order_detail_lay
												.setVisibility(View.VISIBLE);
										btn_user_do_lay
												.setVisibility(View.GONE);
										getUserList(); // 获取待监控人员列表
									} else {
										order_uselist_lay
												.setVisibility(View.GONE);
										order_detail_lay
												.setVisibility(View.VISIBLE);
										btn_user_do_lay
												.setVisibility(View.GONE);
									}

									setContent();
								} else {
									showToastShort("获取订单详情失败");
								}
							} else {
								// The generic failure toast appears only when
								// Utility.judgeStatusCode returns false for this status.
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("获取订单详情失败");
							}
						}
					}, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the bidders with a GET to "shipper/waybill/{KEY_ID}/order". The list is cleared and
	 * the adapter notified before the request, so old rows disappear at once. The reply is read as
	 * a raw JSON array and each element is parsed with Gson.
	 */
	private void getUserList() {
		try {
			if (userList != null) { // 清空列表
				userList.clear();
				adapter.notifyDataSetChanged();
			}

			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/order");
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							// In the "confirming" state this request came from getData, not from a
							// pull, so there is no refresh to end.
							if (!detailBean.getState().equals("confirming"))
								mPullRefreshListView.onRefreshComplete();
							if (statusCode == 200) {
								try {
									// An empty reply body adds nothing and does not chain to the
									// recommended owners.
									if (Utility.isNotNull(json)) {
										JSONArray ja = new JSONArray(json);
										OrderQiangParserBean bean;
										for (int i = 0; i < ja.length(); i++) {
											bean = new Gson()
													.fromJson(
															ja.getJSONObject(i)
																	.toString(),
															OrderQiangParserBean.class);
											// recommend false makes getView draw the row as a
											// bidder, with deal and location buttons.
											bean.setRecommend(false);
											userList.add(bean);
										}

										// In "confirming", the first entry is taken as the pending
										// driver, and an empty array leaves the card untouched. In
										// any other state, the recommended owners are appended
										// next; the adapter is notified in that request's
										// callback, so the bidder rows appear together with them.
										if (detailBean.getState().equals(
												"confirming")) { // 待确认
											if (userList != null
													&& userList.size() <= 0)
												return;
											initUserData(userList.get(0));
										} else {
											getUserListRecommend();
										}
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("获取订单详情失败");
							}
						}
					}, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends recommended owners from "shipper/waybill/{KEY_ID}/recommand" after the bidders
	 * already in userList. The adapter is notified whatever the status, so the list always
	 * reflects what was parsed.
	 */
	private void getUserListRecommend() {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/recommand");
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							// This callback ends the pull-to-refresh that getUserList left running
							// outside the "confirming" state.
							mPullRefreshListView.onRefreshComplete();
							if (statusCode == 200) {
								try {
									if (Utility.isNotNull(json)) {
										JSONArray ja = new JSONArray(json);
										OrderQiangParserBean bean;
										for (int i = 0; i < ja.length(); i++) {
											bean = new Gson()
													.fromJson(
															ja.getJSONObject(i)
																	.toString(),
															OrderQiangParserBean.class);
											// recommend true makes getView draw the row as a
											// recommended owner, reading fields from the bean
											// itself rather than from getVehicleOwner.
											bean.setRecommend(true);
											userList.add(bean);
										}

										empty_lay.setVisibility(View.GONE);
										tv_nodata.setText("");
										adapter.notifyDataSetChanged();
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							adapter.notifyDataSetChanged();
						}
					}, false);
		} catch (Exception e) {
			// If building or sending the request throws, the refresh is still ended, so the list
			// does not stay in its loading state.
			mPullRefreshListView.onRefreshComplete();
			adapter.notifyDataSetChanged();
			e.printStackTrace();
		}
	}

	/**
	 * Sends a state action to "shipper/waybill/{KEY_ID}/{action}". type 0 is "deal?orderId=", type
	 * 1 is "reject?orderId=", type 2 is "signReceived" and type 3 is "cancel". For example, type 0
	 * with order id 42 targets ".../deal?orderId=42". Any other type leaves the action empty, so
	 * the URL ends with "/".
	 */
	private void confirm(final int type) {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			String key = "";
			switch (type) {
			case 0:
				key = "deal?orderId=" + detailBean.getOrder().getId();
				break;
			case 1:
				key = "reject?orderId=" + detailBean.getOrder().getId();
				break;
			case 2:
				key = "signReceived";
				break;
			case 3:
				key = "cancel";
				break;
			}

			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/" + key);
			bean.setParseClass(BaseParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								// Success toasts exist only for types 0 to 2. Every successful
								// type then re-fetches the waybill.
								switch (type) {
								case 0:
									showToastShort("申请监控成功！");
									break;
								case 1:
									showToastShort("取消绑定成功！");
									break;
								case 2:
									showToastShort("确认收货成功！");
									break;
								}
								getData();
							} else {
								if (Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json) == false) {
									switch (type) {
									case 0:
										showToastShort("申请监控失败！");
										break;
									case 1:
										showToastShort("取消发布失败！");
										break;
									case 2:
										showToastShort("确认收货失败！");
										break;
									}
								}
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Posts to "shipper/waybill/{KEY_ID}/cancel". On success it switches to the detail layout
	 * before re-fetching, because a cancelled waybill no longer shows the bidder list.
	 */
	private void cancelWaybill() {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/cancel");
			bean.setParseClass(BaseParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								order_uselist_lay.setVisibility(View.GONE);
								order_detail_lay.setVisibility(View.VISIBLE);
								getData();
							} else {
								if (Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json) == false)
									showToastShort("取消货单失败！");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: {
				getData();
			}
				break;
			}
		}
	}

	/**
	 * Gets the recommended owners from "shipper/waybill/{KEY_ID}/recommends" and invites the first
	 * one. An empty body shows a failure toast, while an empty array does nothing. Parse errors
	 * are logged with the raw reply as the tag.
	 */
	private void getSuggest() {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/recommends");
			bean.setNeedEncrypting(false);
			bean.setHttpType(1);
			serverDataManager.getDataFromServerHttpGet(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							try {
								if (statusCode == 200) {
									if (Utility.isNotNull(json)) {
										JSONArray ja = new JSONArray(json);
										List<OrderParserBean.VehicleOwnerParserBean> list = new ArrayList<OrderParserBean.VehicleOwnerParserBean>();
										for (int i = 0; i < ja.length(); i++) {
											list.add(new Gson()
													.fromJson(
															ja.getJSONObject(i)
																	.toString(),
															OrderParserBean.VehicleOwnerParserBean.class));
										}
										if (list != null && list.size() > 0) {
											doInvite(list.get(0).getId()); // 默认邀请推荐车主里面的第一位

										}
									} else {
										showToastShort("获取推荐车主失败");
									}
								} else {
									if (Utility
											.judgeStatusCode(
													OrderDetailNewActivity.this,
													statusCode, json) == false)
										showToastShort("获取推荐车主失败");
								}
							} catch (Exception e) {
								LogTool.e(json, e);
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * Invites one owner to this waybill through
	 * "shipper/waybill/{KEY_ID}/invite/{vehicleOwnerId}". Only this request sets
	 * setNeedSetCookie(true). On success it re-fetches the waybill.
	 */
	private void doInvite(String vehicleOwnerId) {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/invite/"
					+ vehicleOwnerId);
			bean.setNeedEncrypting(false);
			bean.setNeedSetCookie(true);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								showToastShort("邀请车主成功！");
								getData();
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("邀请车主失败");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			Log.i(TAG, "onDestroy ===> unregisterReceiver");
			if (mBroadcastReceiver != null)
				unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-fetches only when the push's KEY_ID equals this screen's KEY_ID. A push without an action
	 * or without KEY_ID throws a NullPointerException here, which is caught and logged, so it has
	 * no effect on the screen.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(
						"com.lornera.wuliubao.view.activity.main.getpush")) {
					Log.i(TAG, "receive push get action");
					if (Utility.isNotNull(getIntent().getStringExtra("KEY_ID"))) {
						if (intent.getStringExtra("KEY_ID").equals(
								getIntent().getStringExtra("KEY_ID")))
							getData();
					}
				}
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}
	};

	/**
	 * Listens only for the app's "getpush" action. This method is called from initData, and
	 * onNewIntent unregisters the receiver before calling initData again.
	 */
	public void registerBroadcastReceiver() {
		Log.i(TAG, "registerBroadcastReceiver");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.lornera.wuliubao.view.activity.main.getpush");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	// 评价
	private void uploadAssess(String pram, String tag) {
		if (!Utility.isNotNull(detailBean.getOrder().getReview())) {
			RequestBean bean = new RequestBean();
			String RequestUrl = "shipper/waybill/" + pram + "/review?vote="
					+ tag;
			bean.setContext(this);
			bean.setRequestUrl(RequestUrl);
			bean.setNeedEncrypting(false);
			bean.setHttpType(5);
			serverDataManager.getDataFromServer(bean, new DataCallback<RequestBean>() {

						@Override
						public void processData(int statusCode,
								RequestBean paramObject, String json) {
							if (statusCode == 200) {
								showToastShort("评价成功！");
								btn_assess.setText("已评价");
								btn_assess.setOnClickListener(null);
								btn_assess
										.setBackgroundResource(R.drawable.icon_cancel_bg_unselected);
								btn_assess.setTextColor(getResources()
										.getColor(R.color.tv_cancel_color));
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("评价失败");
							}
						}
					}, false);
		}
	}

	// 拒绝
	private void userReject(String waybillid, String orderid) {
		RequestBean bean = new RequestBean();
		String RequestUrl = "shipper/waybill/" + waybillid
				+ "/reject?orderId=" + orderid;
		bean.setContext(this);
		bean.setRequestUrl(RequestUrl);
		bean.setNeedEncrypting(false);
		bean.setHttpType(5);
		serverDataManager.getDataFromServer(bean, new DataCallback<RequestBean>() {

					@Override
					public void processData(int statusCode, RequestBean paramObject,
							String json) {

						if (statusCode == 200) {
							showToastShort("拒绝成功！");
							getData();
						} else {
							if (!Utility.judgeStatusCode(
									OrderDetailNewActivity.this, statusCode,
									json))
								showToastShort("拒绝失败");
						}
					}
				}, false);
	}

	// 实时位置，isunderway为true表示配送中
	private void userLocation(final String name, final String carnum,
			final String phone, final String waybillid, final String orderid,
			final boolean isunderway) {
		RequestBean bean = new RequestBean();
		String RequestUrl = "shipper/waybill/" + waybillid + "/order/" + orderid
				+ "/location";
		bean.setContext(this);
		bean.setRequestUrl(RequestUrl);
		bean.setParseClass(OrderDetailParserBean.OrderLocationParserBean.class);
		bean.setNeedEncrypting(false);
		bean.setHttpType(5);
		serverDataManager.getDataFromServerHttpGet(bean,
				new DataCallback<OrderDetailParserBean.OrderLocationParserBean>() {

					@Override
					public void processData(int statusCode, OrderDetailParserBean.OrderLocationParserBean paramObject,
							String json) {
						if (statusCode == 200) {
							if (paramObject != null
									&& paramObject.getLatlng() != null
									&& paramObject.getLatlng().getLat() > 0
									&& paramObject.getLatlng().getLng() > 0) {
								startActivity(new Intent(
										OrderDetailNewActivity.this,
										CarLocationActivity.class).putExtra(
										"KEY_OBJECT", json).putExtra("KEY_FROM",
										ComParams.FROM_ORDER_USERLIST).putExtra("carnum", carnum).putExtra(
										"phone", phone).putExtra("name", name)
										.putExtra("waybillid", waybillid)
										.putExtra("orderid", orderid)
										.putExtra("isunderway", isunderway));
							} else
								showToastShort("获取位置信息失败");
						} else {
							if (!Utility.judgeStatusCode(
									OrderDetailNewActivity.this, statusCode,
									json))
								showToastShort("获取位置失败");
						}
					}
				}, false);
	}

	/**
	 * Deletes the waybill with an HTTP DELETE to "shipper/waybill", passing KEY_ID as "id". On
	 * success it closes the screen, since there is nothing left to show.
	 */
	private void deleteData() {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", getIntent().getStringExtra("KEY_ID"));
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill");
			bean.setParseClass(OrderDetailParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(0);
			serverDataManager.getDataFromServerHttpDelete(bean,
					new DataCallback<OrderDetailParserBean>() {

						@Override
						public void processData(int statusCode, OrderDetailParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								showToastShort("删除成功");
								finish();
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("删除失败");
							}

						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/**
	 * @param orderid
	 *            订单id
	 * */
	private void orderCommit(final String orderid) {
		try {
			RequestBean bean = new RequestBean();
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", getIntent().getStringExtra("KEY_ID"));
			bean.setRequestDataMap(map);
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill/"
					+ getIntent().getStringExtra("KEY_ID") + "/deal?orderId="
					+ orderid);
			bean.setParseClass(OrderDetailParserBean.class);
			bean.setNeedEncrypting(false);
			bean.setHttpType(0);

			serverDataManager.getDataFromServer(bean,
					new DataCallback<OrderDetailParserBean>() {

						@Override
						public void processData(int statusCode, OrderDetailParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								showToastShort("恭喜，成交已成功！");

								order_uselist_lay.setVisibility(View.GONE);
								order_detail_lay.setVisibility(View.VISIBLE);
								getData();
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("成交失败");
							}

						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	// 待确认司机
	void initUserData(final OrderQiangParserBean bean) {
		try {
			favorite_car_item_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Utility.callPhone(OrderDetailNewActivity.this, bean
							.getVehicleOwner().getPhone());
				}
			});

			// 图像
			DownPic pic = new DownPic(ComParams.IMAGE_PREFIX
					+ bean.getVehicleOwner().getAvatar(), iv_head_siji);
			pic.downloadPicHead();

			// 是否认证
			if (bean.getVehicleOwner() == null
					|| bean.getVehicleOwner().isApproved() == false) {
				order_people_jia.setVisibility(View.GONE);
				order_people_xing.setVisibility(View.GONE);
			}

			// 是否装有北斗
			if (bean.getVehicleOwner().getVehicle() == null
					|| bean.getVehicleOwner().getVehicle().isDipperPowered() == false) {
				order_people_bei.setVisibility(View.GONE);
			}

			// 点赞
			order_attention_siji.setText(bean.getVehicleOwner()
					.getFavorableCount()
					+ "");

			// 名字
			tv_the_carrier.setText(Utility.isNotNull(bean.getVehicleOwner()
					.getRealName()) ? bean.getVehicleOwner().getRealName()
					: "匿名");

			// 车牌号
			if (bean.getVehicleOwner().getVehicle() != null)
				tv_license_plate_number.setText(bean.getVehicleOwner().getVehicle()
						.getPlateNumber());

			// 车辆类型,长度
			String model = bean.getVehicleOwner().getVehicle() == null ? null
					: bean.getVehicleOwner().getVehicle().getModel();
			// An empty length suffix is used only when there is no model, and in that case the
			// model branch below is skipped anyway.
			String carLenght = model == null ? "" : bean.getVehicleOwner()
					.getVehicle().getLength() + "米";

			// 价格
			if (bean.getPrice() > 0)
				tv_my_price.setText(bean.getPrice() + "元");
			else
				tv_my_price.setText("面议");

			if (model != null) {
				if (model.equals("high_sided")) {
					tv_models.setText("高栏" + carLenght);
					img_models
							.setImageResource(R.drawable.icon_orderdetail_gaolan);
				} else if (model.equals("flatbed")) {
					tv_models.setText("平板" + carLenght);
					img_models
							.setImageResource(R.drawable.icon_orderdetail_pingban);
				} else if (model.equals("van")) {
					tv_models.setText("箱式" + carLenght);
					img_models
							.setImageResource(R.drawable.icon_orderdetail_xiangshi);
				} else { // other
					tv_models.setText("其他" + carLenght);
					img_models.setImageBitmap(null);
				}
			}

			driverLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 定向发单
	private void giveDirectional(String carId) {
		try {
			RequestBean bean = new RequestBean();
			JSONObject jo = new JSONObject();
			jo.put("type", detailBean.getWaybill().getType());
			jo.put("weight", detailBean.getWaybill().getWeight());
			jo.put("volume", detailBean.getWaybill().getVolume());

			JSONObject jo2 = new JSONObject();
			jo2.put("areaCode", detailBean.getWaybill().getFrom().getAreaCode());
			jo.put("from", jo2);

			JSONObject jo3 = new JSONObject();
			jo3.put("areaCode", detailBean.getWaybill().getTo().getAreaCode());
			jo.put("to", jo3);
			jo.put("deliveryTime", detailBean.getWaybill().getDeliveryTime());
			jo.put("pricingMode", "fix");
			jo.put("bid", detailBean.getWaybill().getBid());

			bean.setRequestJson(jo.toString());
			bean.setContext(this);
			bean.setRequestUrl("shipper/waybill?favorDriverId=" + carId);
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							if (statusCode == 200) {
								if (Utility.isNotNull(json)) {
									showToastShort("给他订单成功！");
									order_uselist_lay.setVisibility(View.GONE);
									order_detail_lay.setVisibility(View.VISIBLE);
									getData();
								} else {
									showToastShort("给他订单失败");
								}
							} else {
								if (!Utility.judgeStatusCode(
										OrderDetailNewActivity.this, statusCode,
										json))
									showToastShort("给他订单失败");
							}
						}
					}, false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	// 加入车队
	private void autoAdd(String id) {
		try {
			RequestBean bean = new RequestBean();
			bean.setContext(this);
			bean.setRequestUrl("favor/driver?driverId=" + id);
			bean.setNeedEncrypting(false);
			bean.setHttpType(3);
			serverDataManager.getDataFromServer(bean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode, BaseParserBean parserObject,
								String json) {
							try {
								if (statusCode == 200) {
									showToastShort("加入车队成功！");
								} else {
									if (!Utility.judgeStatusCode(
											OrderDetailNewActivity.this,
											statusCode, json))
										showToastShort("加入车队失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws userList rows in two forms, chosen by isRecommend. The view fields are scratch space,
	 * overwritten on every getView call. Each row's listeners read the position stored in the
	 * view's tag and look up userList when clicked, so a click uses the list as it is at that
	 * moment.
	 */
	class MyAdapter extends BaseAdapter {
		private ImageView iv_head_siji;
		private ImageView img_models;
		private ImageView order_people_jia, order_people_bei, order_people_xing;
		private TextView tv_the_carrier, tv_license_plate_number, tv_models;
		private TextView order_attention_siji;
		private TextView tv_my_price;
		private ImageView img_usertype;
		private Button btn_location, btn_deal, btn_recommend;
		private LinearLayout price_lay;
		private LinearLayout order_do_lay, order_recommend_lay;
		private LinearLayout favorite_car_item_call;

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public OrderQiangParserBean getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is never reused, so no row
			// keeps listeners or visibility from another position.
			final OrderQiangParserBean bean = userList.get(position);
			View view = LayoutInflater.from(OrderDetailNewActivity.this)
					.inflate(R.layout.order_user_listitem, null);

			iv_head_siji = (ImageView) view.findViewById(R.id.iv_head_siji);
			favorite_car_item_call = (LinearLayout) view
					.findViewById(R.id.favorite_car_item_call);
			
			tv_the_carrier = (TextView) view
					.findViewById(R.id.tv_the_carrier);
			tv_license_plate_number = (TextView) view
					.findViewById(R.id.tv_license_plate_number);
			tv_models = (TextView) view.findViewById(R.id.tv_models);
			img_models = (ImageView) view.findViewById(R.id.img_models);

			order_attention_siji = (TextView) view
					.findViewById(R.id.order_attention_siji);
			
			order_people_jia = (ImageView) view
					.findViewById(R.id.order_people_jia);
			order_people_xing = (ImageView) view
					.findViewById(R.id.order_people_xing);
			order_people_bei = (ImageView) view
					.findViewById(R.id.order_people_bei);
			img_usertype = (ImageView) view.findViewById(R.id.order_user_type);
			img_usertype.setVisibility(View.VISIBLE);
			tv_my_price = (TextView) view.findViewById(R.id.my_price);
			btn_location = (Button) view.findViewById(R.id.btn_userlocation);
			btn_deal = (Button) view.findViewById(R.id.btn_deal);

			price_lay = (LinearLayout) view.findViewById(R.id.price_lay);
			order_do_lay = (LinearLayout) view.findViewById(R.id.order_do_lay);
			order_recommend_lay = (LinearLayout) view
					.findViewById(R.id.order_recommend_lay);
			btn_recommend = (Button) view.findViewById(R.id.btn_recommend);
			order_people_jia.setVisibility(View.VISIBLE);
			order_people_xing.setVisibility(View.VISIBLE);

			// Bidder rows read the driver through bean.getVehicleOwner(), while recommended rows
			// read the same kind of data directly from bean. The two requests return different
			// JSON shapes.
			if (!bean.isRecommend()) { // 非推荐车主数据
				order_do_lay.setVisibility(View.VISIBLE);
				order_recommend_lay.setVisibility(View.GONE);
				
				btn_location.setTag(position);
				btn_location.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {
						// The tag was set from position just above, so "clicked.getTag() + \"\""
						// parses back to that row's index.
						int index = Integer.parseInt(clicked.getTag() + "");
						userLocation(userList.get(index).getVehicleOwner()
								.getRealName(), userList.get(index)
								.getVehicleOwner().getVehicle()
								.getPlateNumber(), userList.get(index)
								.getVehicleOwner().getPhone(),
								userList.get(index).getWaybillId(),
								userList.get(index).getId() + "", false);
					}
				});

				favorite_car_item_call.setTag(position);
				favorite_car_item_call.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {
						int index = Integer.parseInt(clicked.getTag() + "");

						// 拨打电话
						Utility.callPhone(OrderDetailNewActivity.this, userList
								.get(index).getVehicleOwner().getPhone());
					}
				});

				btn_deal.setTag(position);
				btn_deal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						new AlertDialog.Builder(OrderDetailNewActivity.this)
								.setMessage("确定要成交吗？")
								.setNegativeButton("取消", null)
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The index is read from the button tag when the
												// user confirms, not when the dialog opens.
												int index = Integer
														.parseInt(v.getTag()
																+ "");
												orderCommit(userList.get(
														index).getId());
											}
										}).show();
					}
				});

				DownPic pic = new DownPic(ComParams.IMAGE_PREFIX
						+ bean.getVehicleOwner().getAvatar(), iv_head_siji);
				pic.downloadPicHead();

				// 认证
				if (bean.getVehicleOwner() == null
						|| bean.getVehicleOwner().isApproved() == false) {
					order_people_jia.setVisibility(View.GONE);
					order_people_xing.setVisibility(View.GONE);
				}

				// 是否装有北斗
				if (bean.getVehicleOwner().getVehicle() == null
						|| bean.getVehicleOwner().getVehicle().isDipperPowered() == false) {
					order_people_bei.setVisibility(View.GONE);
				}

				// 价格
				if (bean.getPrice() > 0)
					tv_my_price.setText(bean.getPrice() + "元");
				else
					tv_my_price.setText("面议");

				// 点赞人数
				order_attention_siji.setText(bean.getVehicleOwner()
						.getFavorableCount()
						+ "");
				tv_the_carrier.setText(Utility.isNotNull(bean.getVehicleOwner()
						.getRealName()) ? bean.getVehicleOwner().getRealName()
						: "匿名");
				if (bean.getVehicleOwner().getVehicle() != null)
					tv_license_plate_number.setText(bean.getVehicleOwner()
							.getVehicle().getPlateNumber());
				String model = bean.getVehicleOwner().getVehicle() == null ? null
						: bean.getVehicleOwner().getVehicle().getModel();
				String carLenght = model == null ? "" : bean.getVehicleOwner()
						.getVehicle().getLength()
						+ "米";
				if (model != null) {
					if (model.equals("high_sided")) {
						tv_models.setText("高栏" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_gaolan);
					} else if (model.equals("flatbed")) {
						tv_models.setText("平板" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_pingban);
					} else if (model.equals("van")) {
						tv_models.setText("箱式" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_xiangshi);
					} else { // other
						tv_models.setText("其他" + carLenght);
						img_models.setImageBitmap(null);
					}
				}

				// Bidder rows show their own price row and the icon for the bidder type.
				// Recommended rows hide the price row.
				btn_deal.setVisibility(View.VISIBLE);

				price_lay.setVisibility(View.VISIBLE);
				img_usertype
						.setImageResource(R.drawable.icon_order_qiang);
			} else { // 推荐车主数据
				order_do_lay.setVisibility(View.GONE);
				order_recommend_lay.setVisibility(View.VISIBLE);

				img_usertype
						.setImageResource(R.drawable.icon_order_recommend);
                price_lay.setVisibility(View.GONE);
				btn_recommend.setTag(position);
				btn_recommend.setText("加入车队   定向发单");
				btn_recommend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						new AlertDialog.Builder(OrderDetailNewActivity.this)
								.setMessage("确定要添加车辆？")
								.setNegativeButton("取消", null)
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												int index = Integer
														.parseInt(v.getTag()
																+ "");
												// Confirming the dialog adds this owner to the fleet
												// through autoAdd. The waybill is not changed.
												autoAdd(userList
														.get(index).getId());
											}
										}).show();
					}
				});

				favorite_car_item_call.setTag(position);
				favorite_car_item_call.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {
						// Recommended rows dial bean.getPhone() directly, because these beans have
						// no vehicle-owner wrapper.
						int index = Integer.parseInt(clicked.getTag() + "");
						// 拨打电话
						Utility.callPhone(OrderDetailNewActivity.this,
								userList.get(index).getPhone());
					}
				});

				DownPic pic = new DownPic(ComParams.IMAGE_PREFIX
						+ bean.getAvatar(), iv_head_siji);
				pic.downloadPicHead();

				// 认证
				if (!bean.isApproved()) {
					order_people_jia.setVisibility(View.GONE);
					order_people_xing.setVisibility(View.GONE);
				}

				// 是否装有北斗
				if (bean.getVehicle() == null
						|| bean.getVehicle().isDipperPowered() == false) {
					order_people_bei.setVisibility(View.GONE);
				}

				order_attention_siji
						.setText(bean.getFavorableCount() + "");
				tv_the_carrier.setText(Utility.isNotNull(bean.getRealName()) ? bean.getRealName()
						: "匿名");
				tv_license_plate_number.setText(bean.getVehicle()
						.getPlateNumber());
				String model = bean.getVehicle().getModel();
				String carLenght = bean.getVehicle().getLength() + "米";
				if (model != null) {
					if (model.equals("high_sided")) {
						tv_models.setText("高栏" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_gaolan);
					} else if (model.equals("flatbed")) {
						tv_models.setText("平板" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_pingban);
					} else if (model.equals("van")) {
						tv_models.setText("箱式" + carLenght);
						img_models
								.setImageResource(R.drawable.icon_orderdetail_xiangshi);
					} else { // other
						tv_models.setText("其他" + carLenght);
						img_models.setImageBitmap(null);
					}
				}
				
			}

			return view;
		}
	}

	/**
	 * Loads one avatar into one ImageView, with the SD card as a cache. The cache file name is the
	 * part of the URL after the last "/": a URL ending "/a/b.jpg" uses "<dir>/b.jpg". The image is
	 * scaled to 68dp and made round both from the cache and after a download.
	 */
	class DownPic {
		public DownPic() {
		}

		/**
		 * Each DownPic has its own FinalHttp client. The handler returned by download is kept so
		 * onSuccess can stop it.
		 */
		FinalHttp fh = new FinalHttp();
		HttpHandler handlerHttp;
		private String url;
		private ImageView head_img;

		public DownPic(String url, ImageView head_img) {
			this.url = url;
			this.head_img = head_img;
		}

		// 头像
		public void downloadPicHead() {
			// An empty URL, or the exact string "null", clears the image and no download is
			// attempted.
			if (Utility.isNotNull(url) && !"null".equals(url)) {
				File dir = FileUtils.creatSDDir("/Wuliubao/img/");
				String img_path = dir.getAbsolutePath()
						+ "/"
						+ url.substring(url.lastIndexOf("/") + 1, url.length());

				// 先去本地SD卡中查看是否有
				File file1 = new File(img_path);
				if (file1.exists()) { // SD卡中有，直接使用
					Bitmap bit = BitmapFactory.decodeFile(file1
							.getAbsolutePath());
					// A cached file that BitmapFactory cannot decode clears the image. The file is
					// not downloaded again.
					if (bit != null)
						head_img.setImageBitmap(Utility
								.toRoundBitmap(Utility.changeBitmapSize(bit,
										Utility.dip2px(
												OrderDetailNewActivity.this,
												68))));
					else
						head_img.setImageBitmap(null);
				} else { // SD卡中没有，下载图片并将文件保存到本地sd卡
					// On a cache miss, the file is downloaded straight to the cache path, so the
					// next request for the same file name is served from the card.
					handlerHttp = fh.download(url, img_path, true,
							new AjaxCallBack<File>() {

								@Override
								public void onLoading(long count, long current) {
								}

								@Override
								public void onSuccess(File t) {
									super.onSuccess(t);
									handlerHttp.stop();
									Bitmap bit = BitmapFactory
											.decodeFile(t.getAbsolutePath());
									if (bit != null)
										head_img.setImageBitmap(Utility
												.toRoundBitmap(Utility
														.changeBitmapSize(
																bit,
																Utility.dip2px(
																		OrderDetailNewActivity.this,
																		68))));
									else
										head_img.setImageBitmap(null);
									System.out.println("img_path2 : ");
								}

								@Override
								public void onFailure(Throwable t, int errorNo,
										String strMsg) {
									// A failed download leaves the ImageView empty instead of
									// showing an image from an earlier bind.
									head_img.setImageBitmap(null);
									super.onFailure(t, errorNo, strMsg);
								}
							});
				}
			} else {
				head_img.setImageBitmap(null);
			}
		}
	}
}
