/*
 * Collects a company's name, legal person name and ID number plus three photos (ID card front, ID
 * card back, business license), and submits them for company certification. Tapping a photo slot
 * starts PhotoChooseHelper; its result comes back through onActivityResult to the listener, which
 * stores the local path and starts a background upload at once. The upload thread posts its result
 * to the handler on the main thread, which records the returned file name or clears the path. The
 * commit button runs validate and then doRenzheng, which sends the three names. Leaving through
 * back deletes the local upload folder.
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

/**
 * 企业认证页面
 *
 */
public class CheckCompanyActivity extends BaseActivity{
	
	private EditText nameET,legalNameET,legalNumET;
	private ImageView photo1IV,photo2IV,photo3IV;
	private Button commitBtn;
	private PhotoChooseHelper photoChooseHelper;
	private CustomDialog customDialog;
	private ImageView iv_idcard_zheng,iv_idcard_fan,iv_business_license;
	/**
	 * Each photo slot (0, 1, 2) has a pair: the local file path and the name the upload call
	 * returned. A path without a name means that slot's upload has not yet returned; a failed
	 * upload clears the path, and a new pick clears the name.
	 */
	private String cameraPath;
	private String uploadName;
	private String cameraPath2;
	private String uploadName2;
	private String cameraPath3;
	private String uploadName3;

	@Override
	protected void initView() {
		setContentView(com.lornera.wuliubao.R.layout.activity_check_company);
		nameET = (EditText) findViewById(com.lornera.wuliubao.R.id.check_company_name);
		legalNameET = (EditText) findViewById(com.lornera.wuliubao.R.id.check_company_legal_name);
		legalNumET = (EditText) findViewById(com.lornera.wuliubao.R.id.check_company_legal_num);
		photo1IV = (ImageView) findViewById(com.lornera.wuliubao.R.id.check_company_photo_1);
		photo2IV = (ImageView) findViewById(com.lornera.wuliubao.R.id.check_company_photo_2);
		photo3IV = (ImageView) findViewById(com.lornera.wuliubao.R.id.check_company_photo_3);
		commitBtn = (Button) findViewById(com.lornera.wuliubao.R.id.check_company_commit);
		iv_idcard_zheng = (ImageView) findViewById(R.id.iv_idcard_zheng);
		iv_idcard_fan = (ImageView) findViewById(R.id.iv_idcard_fan);
		iv_business_license = (ImageView) findViewById(R.id.iv_business_license);

		photo1IV.setOnClickListener(this);
		photo2IV.setOnClickListener(this);
		photo3IV.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		iv_idcard_zheng.setOnClickListener(this);
		iv_idcard_fan.setOnClickListener(this);
		iv_business_license.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("营业执照认证");
		customDialog = new CustomDialog(this);
		// The slot index passed to doChoose in onClick comes back here as displayWhich, so 0, 1
		// and 2 must mean the same photo in onClick, in this listener and in the handler.
		photoChooseHelper = new PhotoChooseHelper(this, new OnPhotoChooseListener() {
			
			@Override
			public void OnPhotoChooseSuccess(int displayWhich,String filePath) {
				// decodeFile returns null if the file cannot be decoded, so the slot may be shown
				// empty while its path is still stored and uploaded.
				Bitmap localBmp = BitmapFactory.decodeFile(filePath);
				switch (displayWhich) {
				case 0:
					photo1IV.setImageBitmap(localBmp);
					cameraPath = filePath;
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
				// uploadPhoto reads the path field set above, so that field must be stored before
				// the upload starts.
				dismissProgressDialog();
				uploadPhoto(displayWhich);
				
			}
			
			@Override
			public void OnPhotoChooseFailure(int displayWhich,String failureMsg) {
				showToastShort(failureMsg);
				dismissProgressDialog();
			}
		},false);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_company_photo_1:
			// Slots 0 and 1 pass 500 then 300, and slot 2 passes them in the other order.
			photoChooseHelper.doChoose(0, ComParams.BY_DIALOG, "读取证件照片", 500, 300);
			break;
		case R.id.iv_idcard_zheng:
			// The sample-image views only open a full-screen example picture and never change the
			// stored paths or names.
			showScreenPhotoDialog(R.drawable.idcard_zheng);
			break;
		case R.id.check_company_photo_2:
			photoChooseHelper.doChoose(1, ComParams.BY_DIALOG, "读取证件照片", 500, 300);
			break;
		case R.id.iv_idcard_fan:
			showScreenPhotoDialog(R.drawable.idcard_fan);
			break;
		case R.id.check_company_photo_3:
			photoChooseHelper.doChoose(2, ComParams.BY_DIALOG, "读取证件照片", 300, 500);
			break;
		case R.id.iv_business_license:
			showScreenPhotoDialog(R.drawable.business_license);
			break;
		case R.id.check_company_commit:
			if(validate()){
				doRenzheng();
			}
			break;
		default:
			break;
		}
	}
	
	private void showScreenPhotoDialog(int rId){
		customDialog.showScreenPhotoDialog(rId);
	}
	
	/**
	 * Checks run in order and stop at the first failure, with at most one toast. A blank ID number
	 * passes, and a non-blank one must pass IdcardCheck.
	 */
	private boolean validate(){
		boolean isOk = false;
		if(Utility.isNull(nameET.getText().toString())){
			showToastShort("请输入公司名称");
		}else if(Utility.isNull(legalNameET.getText().toString())){
			showToastShort("请输入法人姓名");
		}else if(Utility.isNotNull(legalNumET.getText().toString()) && !IdcardUtil.IdcardCheck(this, legalNumET.getText().toString(), true)){
			
		}else if(Utility.isNull(uploadName)){
			if(Utility.isNotNull(cameraPath)){
				showToastShort("身份证正面照正在上传中，请稍候");
			}else{
				showToastShort("请添加身份证正面照");
			}
		}else if(Utility.isNull(uploadName2)){
			if(Utility.isNotNull(cameraPath2)){
				showToastShort("身份证反面照正在上传中，请稍候");
			}else{
				showToastShort("请添加身份证反面照");
			}
		}else if(Utility.isNull(uploadName3)){
			if(Utility.isNotNull(cameraPath3)){
				showToastShort("营业执照正在上传中，请稍候");
			}else{
				showToastShort("请添加营业执照");
			}
		}else{
			isOk = true;
		}
		return isOk;
	}
	
	/**
	 * Each pick starts its own thread. If two uploads for the same slot overlap, the later reply
	 * the handler receives wins.
	 */
	private void uploadPhoto(final int displayWhich){
		Thread thread=new Thread(){
			public void run() {
				super.run();
				String result=null;
				try {
					switch (displayWhich) {
					case 0:
						result=NetUtil.uploadFile(CheckCompanyActivity.this, cameraPath);
						break;
					case 1:
						result=NetUtil.uploadFile(CheckCompanyActivity.this, cameraPath2);
						break;
					case 2:
						result=NetUtil.uploadFile(CheckCompanyActivity.this, cameraPath3);
						break;
					default:
						break;
					}
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
				} finally{
					// The finally block always posts a message with what set to the slot and obj
					// set to the result. After an exception obj is null, so the handler treats it
					// as a failed upload and the slot never stays stuck as uploading.
					Message msg=handler.obtainMessage();
					msg.obj=result;
					msg.what=displayWhich;
					handler.sendMessage(msg);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the activity, so
	 * handleMessage runs on the main thread and can update fields and show toasts.
	 */
	Handler handler = new Handler() {
		// A non-empty result string is taken as the uploaded file name. An empty or null result
		// clears the slot's path, so validate asks for the photo again instead of waiting.
		public void handleMessage(Message msg) {
			String json=null;
			if(msg.obj!=null)
				json=String.valueOf(msg.obj);
			
			switch (msg.what) {
			case 0:
				if(Utility.isNotNull(json)){
					showToastShort("上传图片成功！");
					uploadName = json;
					setResult(RESULT_OK);
				}else{
					showToastShort("上传图片失败，请稍后重试");
					cameraPath = null;
				}
				break;
			case 1:
				if(Utility.isNotNull(json)){
					showToastShort("上传图片成功！");
					uploadName2 = json;
					setResult(RESULT_OK);
				}else{
					showToastShort("上传图片失败，请稍后重试");
					cameraPath2 = null;
				}
				break;
			case 2:
				if(Utility.isNotNull(json)){
					showToastShort("上传图片成功！");
					uploadName3 = json;
					setResult(RESULT_OK);
				}else{
					showToastShort("上传图片失败，请稍后重试");
					cameraPath3 = null;
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds a body of the form {"company":{legalPersonIdcard, legalPersonName, name},
	 * "certificates":[ID front, ID back, license]}. The two ID entries are typed "identification"
	 * and the license entry "business". It relies on validate having ensured all three names are
	 * set.
	 */
	private void doRenzheng(){
		try {
			RequestBean requestBean=new RequestBean();
			JSONObject jsonObject = new JSONObject();
			JSONObject companyJo=new JSONObject();
			JSONArray certificatesJA=new JSONArray();
			JSONObject certJo=new JSONObject();
			JSONObject certJo2=new JSONObject();
			JSONObject certJo3=new JSONObject();
			companyJo.put("legalPersonIdcard", legalNumET.getText().toString());
			companyJo.put("legalPersonName", legalNameET.getText().toString());
			companyJo.put("name", nameET.getText().toString());
			jsonObject.put("company", companyJo);
			certJo.put("fileName", uploadName);
			certJo.put("type", "identification");
			certJo2.put("fileName", uploadName2);
			certJo2.put("type", "identification");
			certJo3.put("fileName", uploadName3);
			certJo3.put("type", "business");
			certificatesJA.put(certJo);
			certificatesJA.put(certJo2);
			certificatesJA.put(certJo3);
			jsonObject.put("certificates", certificatesJA);
			requestBean.setRequestJson(jsonObject.toString());
			requestBean.setContext(this);
			requestBean.setRequestUrl("shipper/profile/company");
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);
			serverDataManager.getDataFromServer(requestBean, new DataCallback<BaseParserBean>() {

				@Override
				public void processData(int statusCode, BaseParserBean parserObject,String json) {
					// Only status 200 counts as success. It sets RESULT_OK and leaves through
					// back, which also deletes the local upload files. Any other code goes first
					// to judgeStatusCode, and the generic failure toast is shown only when that
					// returns false.
					if(statusCode==200){
						showToastShort("营业执照认证信息提交成功！");
						setResult(RESULT_OK);
						back();
					}else if(!Utility.judgeStatusCode(CheckCompanyActivity.this, statusCode, json)){
						showToastShort("营业执照认证失败");
					}
				}
			}, false);
			
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The helper needs the picker or camera result forwarded here, or the listener's success
		// and failure callbacks are never called.
		photoChooseHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void back(){
		// The upload folder is cleared on every exit through back, including after a successful
		// submit. A path stored earlier may then point to a deleted file.
		Utility.deleteFilesOfDir(FileUtil.getFilePath(this, "/Wuliubao/upload/"));
		super.back();
	}

}
