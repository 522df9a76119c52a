/*
 * Collects a real name, an ID number and three photos (ID front, ID back, business card), uploads
 * each photo as soon as it is picked, and submits an audit request once every photo has a server
 * file name. Picks go through PhotoChooseHelper, whose success callback stores the local path and
 * starts uploadPhoto on a new thread. That thread posts its result to handler, keyed by photo
 * index 0 to 2, which records the returned name or clears the path. validate() checks those fields
 * before doRenzheng() sends the request, and onActivityResult must forward results to the helper
 * for picks to arrive at all.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.IdcardUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.PhotoChooseHelper;
import com.lornera.wuliubao.control.listener.OnPhotoChooseListener;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.view.custom.CustomDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckIdcardActivity extends BaseActivity {

	private CustomDialog customDialog;
	private Button commitBtn;
	private EditText nameET, numET;
	private ImageView photo1IV, photo2IV, photo3IV;
	private ImageView iv_idcard_zheng,iv_idcard_fan,iv_idcard_mingpian;
	/**
	 * Built in initData with a callback that receives the same index passed to doChoose, so index
	 * 0, 1 and 2 select the front, back and business-card slots.
	 */
	private PhotoChooseHelper photoChooseHelper;
	/**
	 * A path is set once a photo is picked. The matching upload name below is set only after the
	 * server returns a non-empty result. validate() reads the pair to tell "still uploading" from
	 * "not added". A new pick clears the name, and a failed upload clears the path.
	 */
	private String cameraPath, cameraPath2, cameraPath3;
	private String uploadName, uploadName2, uploadName3;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_check_idcard);
		nameET = (EditText) findViewById(R.id.check_idcard_name);
		numET = (EditText) findViewById(R.id.check_idcard_num);
		photo1IV = (ImageView) findViewById(R.id.check_idcard_photo_1);
		photo2IV = (ImageView) findViewById(R.id.check_idcard_photo_2);
		photo3IV = (ImageView) findViewById(R.id.check_idcard_photo_3);
		commitBtn = (Button) findViewById(R.id.check_idcard_commit);
		iv_idcard_zheng=(ImageView)findViewById(R.id.iv_idcard_zheng);
		iv_idcard_fan=(ImageView)findViewById(R.id.iv_idcard_fan);
		iv_idcard_mingpian=(ImageView)findViewById(R.id.iv_idcard_mingpian);
		photo1IV.setOnClickListener(this);
		photo2IV.setOnClickListener(this);
		photo3IV.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		
		iv_idcard_zheng.setOnClickListener(this);
		iv_idcard_fan.setOnClickListener(this);
		iv_idcard_mingpian.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("身份证认证");
		customDialog = new CustomDialog(this);
		photoChooseHelper = new PhotoChooseHelper(this,
				new OnPhotoChooseListener() {

					@Override
					public void OnPhotoChooseSuccess(int index, String filePath) {
						// BitmapFactory.decodeFile returns null when the file cannot be decoded,
						// which leaves the slot's ImageView without an image, but the path is
						// still stored and uploaded.
						Bitmap localBmp = BitmapFactory.decodeFile(filePath);
						switch (index) {
						case 0:
							photo1IV.setImageBitmap(localBmp);
							cameraPath = filePath;
							// Dropping the earlier server name makes validate() report this slot
							// as uploading until the new result arrives, so a replaced photo is
							// never submitted under its old name.
							uploadName = null;
							break;
						case 1:
							photo2IV.setImageBitmap(localBmp);
							cameraPath2 = filePath;
							uploadName2 = null;
							break;
						case 2:
							photo3IV.setImageBitmap(localBmp);
							cameraPath3 = filePath;
							uploadName3 = null;
							break;

						default:
							break;
						}
						dismissProgressDialog();
						// Must follow the assignments above, because the upload thread reads the
						// path field, not the filePath argument.
						uploadPhoto(index);
					}

					@Override
					public void OnPhotoChooseFailure(int index, String msg) {
						// 此处msg为错误信息
						showToastShort(msg);
						dismissProgressDialog();
					}

				}, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_idcard_zheng:
			showScreenPhotoDialog(R.drawable.idcard_zheng);
			break;
		case R.id.iv_idcard_fan:
			showScreenPhotoDialog(R.drawable.idcard_fan);
			break;
		case R.id.check_idcard_photo_1:// 1.身份证正面照
			// The first argument is the slot index that comes back in OnPhotoChooseSuccess and
			// then in handler's msg.what.
			photoChooseHelper.doChoose(0, ComParams.BY_DIALOG, "读取证件照片", 500, 300);
			break;
		case R.id.check_idcard_photo_2:// 2.身份证反面照
			photoChooseHelper.doChoose(1, ComParams.BY_DIALOG, "读取证件照片", 500, 300);
			break;
		case R.id.check_idcard_photo_3:// 3.名片照片
			photoChooseHelper.doChoose(2, ComParams.BY_DIALOG, "读取证件照片", 500, 300);
			break;
		case R.id.iv_idcard_mingpian:
			showScreenPhotoDialog(R.drawable.idcard_minpian);
			break;
		case R.id.check_idcard_commit: {
			if (validate()) {
				doRenzheng();
			}
			break;
		}
		default:
			break;
		}
	}

	private void showScreenPhotoDialog(final int resource) {
		customDialog.showScreenPhotoDialog(resource);
	}

	private boolean validate() {
		boolean result = false;
		// Checks run in a fixed order and the first failing one shows its toast and returns false.
		// For example, with a name, a valid number and the front uploaded, but cameraPath2 set and
		// uploadName2 null, it shows the back-photo "uploading" toast.
		if (Utility.isNull(nameET.getText().toString())) {
			showToastShort("请输入您的姓名");
		} else if (Utility.isNull(numET.getText().toString())) {
			showToastShort("请输入您的身份证号码");
		} else if (Utility.isNotNull(numET.getText().toString())
				&& !IdcardUtil.IdcardCheck(this, numET.getText().toString(),
						true)) {

		} else if (Utility.isNull(uploadName)) {
			// A path with no name means the pick happened but handler has not yet received a
			// server name for this slot.
			if (Utility.isNotNull(cameraPath))
				showToastShort("身份证正面照正在上传中，请稍候");
			else
				showToastShort("请添加身份证正面照");
		} else if (Utility.isNull(uploadName2)) {
			if (Utility.isNotNull(cameraPath2))
				showToastShort("身份证反面照正在上传中，请稍候");
			else
				showToastShort("请添加身份证反面照");
		} else if (Utility.isNull(uploadName3)) {
			if (Utility.isNotNull(cameraPath3))
				showToastShort("名片照片正在上传中，请稍候");
			else
				showToastShort("请添加名片照片");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The network call runs on a plain thread off the main thread, and its outcome goes back
	 * through handler.
	 */
	private void uploadPhoto(final int index) {
		new Thread() {
			public void run() {
				super.run();
				String result = null;
				try {
					switch (index) {
					case 0:
						result = NetUtil.uploadFile(
								CheckIdcardActivity.this, cameraPath);
						break;
					case 1:
						result = NetUtil.uploadFile(
								CheckIdcardActivity.this, cameraPath2);
						break;
					case 2:
						result = NetUtil.uploadFile(
								CheckIdcardActivity.this, cameraPath3);
						break;

					default:
						break;
					}
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
				} finally {
					// Runs even when uploadFile throws, so a failed upload still reaches handler
					// with a null result and the slot's path is cleared.
					Message msg = handler.obtainMessage();
					msg.obj = result;
					msg.what = index;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
	 * the main thread, so the toasts and field writes in handleMessage happen there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = null;
			// Without this check, String.valueOf on a null object would produce the four-letter
			// text "null" rather than a null result.
			if (msg.obj != null) {
				result = String.valueOf(msg.obj);
			}
			switch (msg.what) {
			case 0:// 身份证正面照
				if (Utility.isNotNull(result)) {
					showToastShort("上传图片成功！");
					uploadName = result;
					// The OK result is set per successful upload, so the caller sees RESULT_OK
					// even if the user leaves before submitting.
					setResult(RESULT_OK);
				} else {
					showToastShort("上传图片失败，请稍后重试");
					cameraPath = null;
				}
				break;
			case 1:// 身份证反面照
				if (Utility.isNotNull(result)) {
					showToastShort("上传图片成功！");
					uploadName2 = result;
					setResult(RESULT_OK);
				} else {
					showToastShort("上传图片失败，请稍后重试");
					cameraPath2 = null;
				}
				break;
			case 2:// 名片
				if (Utility.isNotNull(result)) {
					showToastShort("上传名片图片成功！");
					uploadName3 = result;
					setResult(RESULT_OK);
				} else {
					showToastShort("上传图片失败，请稍后重试");
					cameraPath3 = null;
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 请求服务器，提交认证信息
	 */
	public void doRenzheng() {
		try {
			RequestBean requestBean = new RequestBean();
			JSONObject data = new JSONObject();
			JSONObject shipper = new JSONObject();
			JSONArray certificates = new JSONArray();
			JSONObject certificatesObj1 = new JSONObject();
			JSONObject certificatesObj2 = new JSONObject();
			JSONObject certificatesObj3 = new JSONObject();
			// Builds {"shipper":{"idCardNumber","realName"},"certificates":[front,back,card]}.
			// Both ID sides use type "identification" and the card uses "business_card".
			shipper.put("idCardNumber", numET.getText().toString());
			shipper.put("realName", nameET.getText().toString());
			data.put("shipper", shipper);
			
			certificatesObj1.put("fileName", uploadName);
			certificatesObj1.put("type", "identification");
			
			certificatesObj2.put("fileName", uploadName2);
			certificatesObj2.put("type", "identification");
			
			certificatesObj3.put("fileName", uploadName3);
			certificatesObj3.put("type", "business_card");
			
			certificates.put(certificatesObj1);
			certificates.put(certificatesObj2);
			certificates.put(certificatesObj3);
			
			data.put("certificates", certificates);

			requestBean.setRequestJson(data.toString());
			requestBean.setContext(CheckIdcardActivity.this);
			requestBean.setRequestUrl("shipper/profile/audit");
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);
			
			serverDataManager.getDataFromServer(requestBean,
					new DataCallback<BaseParserBean>() {

						@Override
						public void processData(int statusCode,
								BaseParserBean parserObject, String json) {
							// On 200 the local account is marked not approved, RESULT_OK is set
							// and back() closes the screen. Other codes go to
							// Utility.judgeStatusCode first, and the generic failure toast shows
							// only when it returns false.
							if (statusCode == 200) {
								showToastShort("认证信息提交成功！");
								Utility.getAccountInfo(CheckIdcardActivity.this).setApproved(false);
								setResult(RESULT_OK);
								back();
							} else if (!Utility.judgeStatusCode(
									CheckIdcardActivity.this, statusCode,
									json)) {
								showToastShort("认证失败");
							}
						}

					}, false);
		} catch (Exception e) {
			// A JSON error is logged, and no request has been sent at that point.
			LogTool.e(TAG, e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards camera or gallery results so the helper can call OnPhotoChooseSuccess or
		// OnPhotoChooseFailure.
		photoChooseHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void back() {
		// Calls Utility.deleteFilesOfDir on the app's /Wuliubao/upload/ folder every time the
		// screen is left through back(), including after a successful submit.
		Utility.deleteFilesOfDir(FileUtil.getFilePath(this,
				"/Wuliubao/upload/"));
		super.back();
	}
}
