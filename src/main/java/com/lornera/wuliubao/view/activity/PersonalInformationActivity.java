/*
 * Shows the signed-in shipper's profile and lets them change the avatar, start ID or company
 * certification, change the password, or log out. getInfo loads "shipper/profile" into infoBean.
 * setContent then fills the views, and the approval states decide which rows stay clickable. An
 * avatar change runs in order: PhotoChooseHelper picks a file, uploadPhoto sends it on a worker
 * thread, handler gets the uploaded name on the main thread, commit posts it to the profile, and
 * getInfo reloads. State passes through fields: cameraPath goes from the photo callback to the
 * upload thread, uploadName goes from handler to commit, and infoBean goes from getInfo to onClick
 * and setContent. back() clears the upload directory before leaving.
 */
package com.lornera.wuliubao.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.SyncImageLoader;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.control.listener.OnFileLoadListener;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.PhotoChooseHelper;
import com.lornera.wuliubao.control.listener.OnPhotoChooseListener;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;

import java.util.LinkedHashMap;

/**
 * 个人信息界面
 * 
 */
public class PersonalInformationActivity extends BaseActivity {
	private LinearLayout contentLayout;
	private LinearLayout lin_call_phone;// 呼叫电话
	private LinearLayout lin_nickname;// 呼叫昵称
	private LinearLayout lin_photo;// 头像
	private LinearLayout lin_id_card_certification;// 身份证认证
	private LinearLayout lin_business_certification;// 企业认证
	private LinearLayout lin_update_password;// 修改密码
	private Button btn_cancellation_of_account;// 注销账号

	private TextView tv_phone;
	private TextView tv_nickname;

	private ImageView iv_head_img;// 个人头像
	private ImageView iv_certified_img;// 已认证标识
	private ImageView iv_no_certified_img;// 未认证标识

	private SyncImageLoader syncImageLoader;
	private String uploadName;
	// 照片选择辅助类
	private PhotoChooseHelper photoChooseHelper;
	// 相片路径
	private String cameraPath;
	
	/**
	 * This is the last profile received from the server. It stays null until the first successful
	 * getInfo, and onClick reads it for the certification rows.
	 */
	private UserInfoParserBean infoBean;
	
	PopupWindow pop;
	private LinearLayout pop_btn;
	private ImageView pop_img;
	private RelativeLayout parent_lay;
	TranslateAnimation showAction;

	/**
	 * The Handler is created with no Looper, so it binds to the thread that constructs the
	 * activity, which is the main thread. That lets handleMessage update views and start commit
	 * for results posted from the upload thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String str = null;
			if (msg.obj != null) {
				str = String.valueOf(msg.obj);
			}
			switch (msg.what) {
			// 上传图片
			case 0:
				// A null result, as when the upload threw, or text that Utility.isNotNull rejects,
				// counts as a failed upload. Only a usable name is stored in uploadName and sent
				// on by commit.
				if (Utility.isNotNull(str)) {
					showToastShort("上传图片成功！");
					uploadName = str;
					commit();
					setResult(RESULT_OK);
				}else {
					showToastShort("上传图片失败，请稍后重试");
				}
				break;
			}
		}
	};

	@Override
	protected void initView() {
		setContentView(R.layout.activity_personal_information);

		contentLayout = (LinearLayout) findViewById(R.id.personal_infomation_content_layout);
		lin_call_phone = (LinearLayout) findViewById(R.id.lin_call_phone);
		lin_nickname = (LinearLayout) findViewById(R.id.lin_nickname);
		lin_photo = (LinearLayout) findViewById(R.id.lin_photo);
		lin_id_card_certification = (LinearLayout) findViewById(R.id.lin_id_card_certification);
		lin_business_certification = (LinearLayout) findViewById(R.id.lin_business_certification);
		lin_update_password = (LinearLayout) findViewById(R.id.lin_update_password);

		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);

		iv_head_img = (ImageView) findViewById(R.id.iv_head_img);
		iv_certified_img = (ImageView) findViewById(R.id.iv_certified_img);
		iv_no_certified_img = (ImageView) findViewById(R.id.iv_no_certified_img);

		btn_cancellation_of_account = (Button) findViewById(R.id.btn_cancellation_of_account);

		// The phone and nickname rows get no listener here, and setContent clears them in every
		// approval state.
		lin_photo.setOnClickListener(this);
		lin_id_card_certification.setOnClickListener(this);
		lin_business_certification.setOnClickListener(this);
		lin_update_password.setOnClickListener(this);
		btn_cancellation_of_account.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("个人信息");
	
		syncImageLoader = new SyncImageLoader(PersonalInformationActivity.this);

		// 照片选择辅助
		photoChooseHelper = new PhotoChooseHelper(this,
				new OnPhotoChooseListener() {
					@Override
					public void OnPhotoChooseSuccess(int from, String filePath) {
						// The chosen file is decoded and shown as a preview at once, before any
						// upload. Its path is stored in cameraPath, which the upload thread reads.
						Bitmap localBmp = BitmapFactory.decodeFile(filePath);
						
						iv_head_img.setImageBitmap(localBmp);
						iv_head_img.setVisibility(View.VISIBLE);
						cameraPath = filePath;
						// 上传图片
						dismissProgressDialog();
						uploadPhoto();
					}

					@Override
					public void OnPhotoChooseFailure(int from, String errorInfo) {
						showToastShort(errorInfo);
						dismissProgressDialog();
					}
				}, true);

		// The content layout is made visible only in setContent, after this request succeeds.
		getInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_call_phone:
			startActivityForResult(new Intent(PersonalInformationActivity.this, EditInfoActivity.class), 201);
			break;
		case R.id.lin_nickname:
			startActivityForResult(new Intent(PersonalInformationActivity.this, EditInfoActivity.class), 201);
			break;
		case R.id.lin_photo:
			// 图片上传
			photoChooseHelper.doChoose(0, ComParams.BY_DIALOG, "上传头像", 300, 300);
			break;
		case R.id.lin_id_card_certification:
			// 身份证认证
			if (infoBean.isApproved() != null && !infoBean.isApproved()) {
				showToastShort("正在审核中");
				return;
			}
			startActivityForResult(new Intent(
					PersonalInformationActivity.this, CheckIdcardActivity.class),201);
			break;
		case R.id.lin_business_certification:
			// 企业认证
			if (infoBean.getCompany() != null && infoBean.getCompany().isApproved()!= null && !infoBean.getCompany().isApproved()) {
				showToastShort("正在审核中");
				return;
			}
			startActivityForResult(new Intent(
					PersonalInformationActivity.this, CheckCompanyActivity.class),201);
			break;
		case R.id.lin_update_password:
			// 修改密码
			startActivityForResult(new Intent(PersonalInformationActivity.this,
					EditPasswordActivity.class),202);
			break;
		case R.id.btn_cancellation_of_account:
			// 注销账号
			setResult(RESULT_OK);
			Utility.removeValueFromLightDB(this, "SP_MAIN_PASSWORD");
			Utility.setAccountInfo(this, null);
			
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			// 停止推送
			JPushInterface.stopPush(getApplicationContext());
			back();
			break;
		}
	}
	
	/**
	 * 获取用户信息
	 */
	private void getInfo(){
		try {
			// 请求服务器，获取用户信息
			RequestBean rbDetails = new RequestBean();
			rbDetails.setContext(this);
			rbDetails.setRequestUrl("shipper/profile");
			rbDetails.setParseClass(UserInfoParserBean.class);
			rbDetails.setNeedEncrypting(false);
			// Unlike the update requests, this GET sets setNeedSetCookie(true) and goes through
			// getDataFromServerHttpGet.
			rbDetails.setNeedSetCookie(true);
			rbDetails.setHttpType(1);

			serverDataManager.getDataFromServerHttpGet(rbDetails,
					new DataCallback<UserInfoParserBean>() {
						@Override
						public void processData(int statusCode,
								UserInfoParserBean parserObject,
								String json) {
							try {
								if (statusCode == 200) {
									if (parserObject != null) {
										// The fresh profile is kept for onClick and also written
										// back through Utility.setAccountInfo, so other screens
										// that read account info see it.
										infoBean = parserObject;
										Utility.setAccountInfo(PersonalInformationActivity.this, parserObject);
										
										setContent();
									}
								} else {
									// Non-200 statuses go to judgeStatusCode, and infoBean and the
									// views keep their previous values.
									Utility.judgeStatusCode(PersonalInformationActivity.this, statusCode, json);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, false);
		} catch (Exception e) {
			e.printStackTrace();
			LogTool.e(TAG, e);
		}
	}

	private void setContent() {
		tv_phone.setText(infoBean.getPhone());
		
		if (Utility.isNotNull(infoBean.getAvatar())) {
			// The avatar is fetched by putting ComParams.IMAGE_PREFIX in front of the stored
			// avatar name. The bitmap comes back through onFileLoad, and the empty onError leaves
			// the current image, such as a local preview, in place.
			syncImageLoader.loadImage(ComParams.IMAGE_PREFIX + infoBean.getAvatar(), "/Wuliubao/img/",
				new OnFileLoadListener() {

					public void onFileLoad(int m, String fileName,
							Object object) {
						iv_head_img.setImageBitmap((Bitmap) object);
					}

					public void onError(int m, String fileName) {
					}
				});
		}
		// 着重检查昵称显示
		if (infoBean.isApproved() == null) {
			// 未认证
			tv_nickname.setText("");
			iv_certified_img.setImageResource(R.drawable.norenzhengbgs);

			lin_id_card_certification.setOnClickListener(this);
			lin_call_phone.setOnClickListener(null);
			lin_nickname.setOnClickListener(null);

		} else if (infoBean.isApproved()) {
			// 已认证
			tv_nickname.setText(infoBean.getRealName());
			iv_certified_img.setImageResource(R.drawable.renzhengbgs);

			lin_id_card_certification.setOnClickListener(null);
			lin_call_phone.setOnClickListener(null);
			lin_nickname.setOnClickListener(null);
		} else {
			// 认证中
			tv_nickname.setText(infoBean.getRealName());
			iv_certified_img.setImageResource(R.drawable.renzhenging);

			lin_id_card_certification.setOnClickListener(null);
			lin_call_phone.setOnClickListener(null);
			lin_nickname.setOnClickListener(null);
		}

		// The company badge has three states: approved (badge shown, row disabled), under review
		// (in-progress badge, row still clickable so onClick can show the toast), and no company
		// or no approval (not-certified badge, row clickable).
		if (infoBean.getCompany() != null && infoBean.getCompany().isApproved() != null) {
			// 认证过了的
			if (infoBean.getCompany().isApproved()) {
				iv_no_certified_img.setImageResource(R.drawable.renzhengbgs);

				lin_business_certification.setOnClickListener(null);
			} else {
				iv_no_certified_img.setImageResource(R.drawable.renzhenging);

				lin_business_certification.setOnClickListener(this);
			}
		} else {
			iv_no_certified_img.setImageResource(R.drawable.norenzhengbgs);

			lin_business_certification.setOnClickListener(this);
		}

		contentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 上传图片
	 */
	private void uploadPhoto() {
		new Thread() {
			public void run() {
				// The upload runs off the main thread because NetUtil.uploadFile does network I/O
				// with the path in cameraPath.
				super.run();
				String result = null;
				try {
					result = NetUtil.uploadFile(
							PersonalInformationActivity.this, cameraPath);
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
					// The finally block runs even after this return, so a failed upload still
					// posts a message, with a null result, and the handler shows the failure
					// toast.
					return;
				} finally {
					Message msg = handler.obtainMessage();
					msg.obj = result;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * 提交
	 */
	public void commit() {
		try {
			String account = Utility.getStringFromLightDB(this, "SP_MAIN_MOBILE");
			// The avatar is posted only when a mobile account is stored under SP_MAIN_MOBILE.
			// Otherwise nothing is sent and no toast appears.
			if (Utility.isNotNull(account)) {
				RequestBean rb = new RequestBean();
				// The body holds a single "avatar" entry with the name the upload returned.
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("avatar", uploadName);
				rb.setRequestDataMap(map);
				rb.setContext(this);
				rb.setRequestUrl("shipper/profile");
				rb.setNeedEncrypting(false);
				rb.setHttpType(3);
				serverDataManager.getDataFromServer(rb,new DataCallback<BaseParserBean>() {
							@Override
							public void processData(int statusCode,BaseParserBean parserObject,String json) {
								if (statusCode == 200) {
									showToastShort("上传头像成功！");
									// After a successful post the profile is reloaded, so the
									// avatar is fetched again from the server URL in place of the
									// local preview.
									getInfo();
								} else {
									if (!Utility.judgeStatusCode(PersonalInformationActivity.this,statusCode, json)) {
										showToastShort("上传头像失败");
									}
								}
							}
						}, false);
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 201 is shared by the ID certification, company certification and info-edit screens.
		// A successful return passes RESULT_OK on to the caller and reloads the profile.
		if(requestCode==201){
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				getInfo();
			}
		}else if(requestCode==202){
			if (resultCode == RESULT_OK) {
				back();
			}
		}else{
			// All other request codes go to PhotoChooseHelper, which handles its own camera and
			// gallery results.
			photoChooseHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void back() {
		// Files under "/Wuliubao/upload/" are deleted on every exit through back(), including
		// logout and the 202 path.
		Utility.deleteFilesOfDir(FileUtil.getFilePath(this, "/Wuliubao/upload/"));

		super.back();
	}
	
	/**
	 * 新手引导..通用
	 */
	void initGuidePop1(){
		// 显示新手引导
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.guide_page_main, null);
		// The guide layer is placed by margins: guide_page_3 is added to parent_lay with the
		// certification row's on-screen x and y as its left and top margins, so it lines up over
		// that row.
		parent_lay = (RelativeLayout)view.findViewById(R.id.parent_lay);
		int[] location = getLocation(lin_id_card_certification);
		View view1 = inflater.inflate(R.layout.guide_page_3, null);
		pop_btn = (LinearLayout)view1.findViewById(R.id.lin_id_card_certification);
		pop_img = (ImageView)view1.findViewById(R.id.img);
		// Tapping the guide hides the popup, stops the pointer animation, and opens ID
		// certification with code 201, so its result reloads the profile like a normal tap.
		pop_btn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
				showAction.cancel();
				startActivityForResult(new Intent(PersonalInformationActivity.this, CheckIdcardActivity.class),201);
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = location[1];
		layoutParams.leftMargin = location[0];
		parent_lay.addView(view1, layoutParams);
		pop = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		
		// The pointer moves from 0 to -80 pixels on both axes over one second, so it travels up
		// and to the left, and repeats 10000 times.
		showAction = new TranslateAnimation(0, -80, 0, -80);
		showAction.setDuration(1000);
		showAction.setFillBefore(true);
		showAction.setRepeatCount(10000);
		pop_img.setAnimation(showAction);
	}
	
	public int[] getLocation(View v){
		// The result packs four values: screen x, screen y, measured width and measured height.
		// initGuidePop1 uses only the first two.
		final int[] loc = new int[4];
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		loc[0] = location[0];
		loc[1] = location[1];
		// Measuring with UNSPECIFIED for both sizes gives the view's preferred size, not the size
		// it was laid out at. For a row at screen position (0, 480), the result is {0, 480,
		// preferred width, preferred height}.
		int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		loc[2] = v.getMeasuredWidth();
		loc[3] = v.getMeasuredHeight();
		return loc;

	}
}
