/*
 * Second step of adding or editing a favourite vehicle: the vehicle JSON from the intent or saved
 * state gets three photo slots (driving licence, vehicle licence, truck photo) and is then sent to
 * the server. Each slot index 0, 1, 2 is shared by the photo picker, the upload thread and the
 * handler's msg.what. Each slot keeps a local camera path and an uploaded server name. A new pick
 * clears the name and starts a background upload, whose reply comes back through the main-thread
 * handler, which stores the name or retries. validate holds back addCar or editCar until the
 * required names exist, and onSaveInstanceState with onCreate carry the JSON and paths across a
 * rebuild.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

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
import com.lornera.wuliubao.view.custom.CustomDialog;

import org.json.JSONObject;

public class FavoriteCarAddNextActivity extends BaseActivity {
	
	private Button cancelBtn;
	private Button sureBtn;
	private ImageView check_drivingLicense_photo,check_vehicleLicense_photo,check_truck_photo,
	iv_drivingLicense,iv_vehicleLicense,iv_truck_photo;
	/**
	 * Vehicle fields carried from the first step; its three photo keys are overwritten with the
	 * uploadName values before saving or submitting.
	 */
	private JSONObject lastJO;
	/**
	 * Server-side names returned by uploads, one per slot; empty means no finished upload for that
	 * slot.
	 */
	private String uploadName1,uploadName2,uploadName3;
	private PhotoChooseHelper photoChooseHelper;
	
	/**
	 * Local files picked for each slot, kept so previews and retried uploads survive a rebuild.
	 */
	private String cameraPath1,cameraPath2,cameraPath3;
	private CustomDialog customDialog;
	/**
	 * false switches to edit mode, read from KEY_IS_ADD in initData.
	 */
	private boolean isAdd = true;
	private boolean doUpload = true;
	private SyncImageLoader syncImageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				if(savedInstanceState.containsKey("KEY_OBJECT"))
				{
					String json = savedInstanceState.getString("KEY_OBJECT");
					if(Utility.isNotNull(json))
					{
						lastJO = new JSONObject(json);
					}
				}
				// KEY_FILE_PATH_n holds slot n, so KEY_FILE_PATH_0 fills cameraPath1; a key is
				// present only when onSaveInstanceState had a non-empty path for that slot.
				if(savedInstanceState.containsKey("KEY_FILE_PATH_0"))
				{
					cameraPath1 = savedInstanceState.getString("KEY_FILE_PATH_0");
				}
				if(savedInstanceState.containsKey("KEY_FILE_PATH_1"))
				{
					cameraPath2 = savedInstanceState.getString("KEY_FILE_PATH_1");
				}
				if(savedInstanceState.containsKey("KEY_FILE_PATH_2"))
				{
					cameraPath3 = savedInstanceState.getString("KEY_FILE_PATH_2");
				}
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		}
		// Runs after the restore, so lastJO and the paths are already set; initData parses the
		// intent extra only when lastJO is still null.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_favorite_car_add_next);
		sureBtn = (Button) findViewById(R.id.btn_commit);
		cancelBtn = (Button) findViewById(R.id.btn_exit);
		check_drivingLicense_photo = (ImageView) findViewById(R.id.check_drivingLicense_photo);
		check_vehicleLicense_photo = (ImageView) findViewById(R.id.check_vehicleLicense_photo);
		check_truck_photo = (ImageView) findViewById(R.id.check_truck_photo);
		iv_drivingLicense = (ImageView) findViewById(R.id.iv_drivingLicense);
		iv_vehicleLicense = (ImageView) findViewById(R.id.iv_vehicleLicense);
		iv_truck_photo = (ImageView) findViewById(R.id.iv_truck_photo);
		// Both the photo frames (check_*) and the sample icons (iv_*) send their clicks to
		// onClick.
		check_drivingLicense_photo.setOnClickListener(this);
		check_vehicleLicense_photo.setOnClickListener(this);
		check_truck_photo.setOnClickListener(this);
		iv_drivingLicense.setOnClickListener(this);
		iv_vehicleLicense.setOnClickListener(this);
		iv_truck_photo.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		try {
			syncImageLoader = new SyncImageLoader(this);
			isAdd = getIntent().getBooleanExtra("KEY_IS_ADD", true);
			if(lastJO ==null){
				// On a first start KEY_OBJECT from the intent is parsed; a rebuilt screen keeps
				// its restored copy, which holds the latest upload names.
				lastJO = new JSONObject(getIntent().getStringExtra("KEY_OBJECT"));
			}
			// Upload names start as the stored server names, so an edit with unchanged photos
			// passes validate without uploading again.
			if(lastJO.has("drivingLicense"))
				uploadName1 = lastJO.getString("drivingLicense");
			if(lastJO.has("vehicleLicense"))
				uploadName2 = lastJO.getString("vehicleLicense");
			if(!lastJO.isNull("vehiclePicture"))
				uploadName3 = lastJO.getString("vehiclePicture");
			// A local camera path is shown in preference to the server copy, because it is the
			// newer choice. A path whose upload had not returned before the screen was rebuilt is
			// uploaded again, since that reply goes to the old screen.
			if(Utility.isNotNull(cameraPath1)){
				check_drivingLicense_photo.setImageBitmap(BitmapFactory.decodeFile(cameraPath1));	
				if(Utility.isNull(uploadName1))
					uploadPhoto(0);
			} else if(Utility.isNotNull(uploadName1)){
				// The server copy is fetched by IMAGE_PREFIX plus the name and cached under
				// /Wuliubao/img/; the empty onError leaves the frame unchanged on failure.
				syncImageLoader.loadImage(ComParams.IMAGE_PREFIX+uploadName1, "/Wuliubao/img/", new OnFileLoadListener() {		
					@Override
					public void onFileLoad(int blockPos, String url, Object result) {
						check_drivingLicense_photo.setImageBitmap((Bitmap) result);								
						}	
					@Override
					public void onError(int blockPos, String url) {
					} 
				});
			}
			if(Utility.isNotNull(cameraPath2)){	
				check_vehicleLicense_photo.setImageBitmap(BitmapFactory.decodeFile(cameraPath2));	
				if(Utility.isNull(uploadName2))
					uploadPhoto(1);
			}else if(Utility.isNotNull(uploadName2)){
				syncImageLoader.loadImage(ComParams.IMAGE_PREFIX+uploadName2, "/Wuliubao/img/", new OnFileLoadListener() {		
					@Override
					public void onFileLoad(int blockPos, String url, Object result) {
						check_vehicleLicense_photo.setImageBitmap((Bitmap) result);						
						}	
					@Override
					public void onError(int blockPos, String url) {
					} 
				});
			}
			if(Utility.isNotNull(cameraPath3)){			
				check_truck_photo.setImageBitmap(BitmapFactory.decodeFile(cameraPath3));
				if(Utility.isNull(uploadName3))
					uploadPhoto(2);
			}else if(Utility.isNotNull(uploadName3)){
				syncImageLoader.loadImage(ComParams.IMAGE_PREFIX+uploadName3, "/Wuliubao/img/", new OnFileLoadListener() {		
					@Override
					public void onFileLoad(int blockPos, String url, Object result) {
						check_truck_photo.setImageBitmap((Bitmap) result);						
						}	
					@Override
					public void onError(int blockPos, String url) {
					} 
				});
			}
		    showBackBtn();
		    customDialog = new CustomDialog(this);
			photoChooseHelper = new PhotoChooseHelper(this, new OnPhotoChooseListener() {

				@Override
				public void OnPhotoChooseSuccess(int blockPos, String path) {
					// blockPos is the slot index passed to doChoose in onClick.
					Bitmap localBmp = BitmapFactory.decodeFile(path);
					switch (blockPos) {
					case 0:
						check_drivingLicense_photo.setImageBitmap(localBmp);	
						cameraPath1 = path;
						// Emptying the name makes validate report the slot as still uploading, and
						// onSaveInstanceState then saves it empty so a rebuilt screen uploads the
						// path again.
						uploadName1 = "";
						break;
					case 1:
						check_vehicleLicense_photo.setImageBitmap(localBmp);
						cameraPath2 = path;
						uploadName2 = "";
						break;
					case 2:
						check_truck_photo.setImageBitmap(localBmp);
						cameraPath3 = path;
						uploadName3 = "";
						break;
					default:
						break;
					}
					dismissProgressDialog();
					// Started only after cameraPathN is stored, because the upload thread reads
					// the path from that field.
					uploadPhoto(blockPos);
				}

				@Override
				public void OnPhotoChooseFailure(int blockPos, String msg) {
					showToastShort(msg);
					dismissProgressDialog();
				}

			}, false);
		    
			// Edit mode changes the title and relabels the submit button; add mode keeps the
			// layout's button text.
			if(!isAdd){
				setTitle("编辑车辆信息（2/2）");
				sureBtn.setText("修改");
			}else{
				setTitle("添加熟车（2/2）");
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			if(validate()){
				if(!isAdd){
					editCar();
				}else{
					addCar();
				}
			}
			break;
		case R.id.btn_exit:
			back();
			break;
		case R.id.check_drivingLicense_photo:
			// The slot index here comes back as blockPos in OnPhotoChooseSuccess and as msg.what
			// in the handler.
			photoChooseHelper.doChoose(0, ComParams.BY_DIALOG, "读取照片", 500, 300);
			break;
		case R.id.iv_drivingLicense:
			// Sample icons open a drawable example through customDialog rather than the user's
			// photo.
			showScreenPhotoDialog(R.drawable.driving_jia_license);
			break;
		case R.id.check_vehicleLicense_photo:
			photoChooseHelper.doChoose(1, ComParams.BY_DIALOG, "读取照片", 500, 300);
			break;
		case R.id.iv_vehicleLicense:
			showScreenPhotoDialog(R.drawable.driving_x_license);
			break;
		case R.id.check_truck_photo:
			photoChooseHelper.doChoose(2, ComParams.BY_DIALOG, "读取照片", 500, 300);
			break;
		case R.id.iv_truck_photo:
			showScreenPhotoDialog(R.drawable.default_car_pic);
			break;
		default:
			break;
		}
	}
	
	private void showScreenPhotoDialog(int src){	
		 customDialog.showScreenPhotoDialog(src);	 
	}

	/**
	 * Only the driving licence and the vehicle licence are required; the truck photo is optional,
	 * but a picked one must have finished uploading. Checks stop at the first missing slot, so only
	 * one toast is shown.
	 */
	private boolean validate(){
		// Example: name1 set, name2 empty and cameraPath2 set gives the vehicle-licence uploading
		// toast and false; with name3 empty and no cameraPath3 the truck slot is skipped and true
		// is returned.
		if(Utility.isNull(uploadName1)){
			if(Utility.isNotNull(cameraPath1)){
				showToastShort("驾驶证正在上传中，请稍候");
			}else{
				showToastShort("请添加驾驶证");
			}
		}else if(Utility.isNull(uploadName2)){
			if(Utility.isNotNull(cameraPath2)){
				showToastShort("行驶证正在上传中，请稍候");
			}else{
				showToastShort("请添加行驶证");
			}
		}else if(Utility.isNull(uploadName3) && Utility.isNotNull(cameraPath3)){
			showToastShort("车身照片正在上传中，请稍候");
		}else return true;
		return false;
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {

			// Names go into lastJO first so the saved JSON carries finished uploads; paths are
			// saved only when present.
			lastJO.put("drivingLicense",uploadName1);
			lastJO.put("vehicleLicense",uploadName2);
			lastJO.put("vehiclePicture",uploadName3);
			outState.putString("KEY_OBJECT", lastJO.toString());
			if(Utility.isNotNull(cameraPath1))
				outState.putString("KEY_FILE_PATH_0", cameraPath1);
			if(Utility.isNotNull(cameraPath2))
				outState.putString("KEY_FILE_PATH_1", cameraPath2);
			if(Utility.isNotNull(cameraPath3))
				outState.putString("KEY_FILE_PATH_2", cameraPath3);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	/**
	 * Posts lastJO with the three upload names to favor/driver/invitation. On 200 it sets
	 * RESULT_OK and calls back(), which also stops uploads; for other codes the failure toast
	 * appears only when Utility.judgeStatusCode returns false.
	 */
	public void addCar(){
		try {
			RequestBean requestBean = new RequestBean();
			lastJO.put("drivingLicense",uploadName1);
			lastJO.put("vehicleLicense",uploadName2);
			lastJO.put("vehiclePicture",uploadName3);
			requestBean.setRequestJson(lastJO.toString());
			requestBean.setContext(this);
			requestBean.setRequestUrl("favor/driver/invitation");
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);		
			serverDataManager.getDataFromServer(requestBean, new DataCallback<BaseParserBean>() {
				@Override
				public void processData(int statusCode, BaseParserBean paserObject, String responseJson) {
					try {
						if (statusCode == 200) {
							showToastShort("添加熟车成功！");
							setResult(RESULT_OK);							
							back();
						}else{
							if(!Utility.judgeStatusCode(FavoriteCarAddNextActivity.this, statusCode, responseJson))
							{
								showToastShort("添加熟车失败");
							}	
						}		
					} catch (Exception e) {
						LogTool.e(responseJson, e);
					}
					}
				} ,false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}
	
	/**
	 * Same request as addCar, but the URL ends with the KEY_ID extra and the toasts use edit
	 * wording.
	 */
	public void editCar(){
		try {
			RequestBean requestBean = new RequestBean();
			lastJO.put("drivingLicense",uploadName1);
			lastJO.put("vehicleLicense",uploadName2);
			lastJO.put("vehiclePicture",uploadName3);
			System.out.println("uploadName3 : "+uploadName3);
			requestBean.setRequestJson(lastJO.toString());
			requestBean.setContext(this);
			requestBean.setRequestUrl("favor/driver/invitation/"+getIntent().getStringExtra("KEY_ID"));
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);		
			serverDataManager.getDataFromServer(requestBean, new DataCallback<BaseParserBean>() {
				@Override
				public void processData(int statusCode, BaseParserBean paserObject, String responseJson) {
					try {
						if (statusCode == 200) {
							showToastShort("修改车辆信息成功！");
							setResult(RESULT_OK);							
							back();
						}else{
							if(!Utility.judgeStatusCode(FavoriteCarAddNextActivity.this, statusCode, responseJson))
							{
								showToastShort("修改车辆信息失败");
							}	
						}		
					} catch (Exception e) {
						LogTool.e(responseJson, e);
					}
					}
				} ,false);
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	
	}
	
	/**
	 * Runs the network upload off the main thread; the slot's path is read when the thread runs,
	 * so it is the latest pick for that slot.
	 */
	protected void uploadPhoto(final int index) {
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				// doUpload is read once, when the thread starts. After back() or onDestroy clears
				// it, no new upload begins, which also ends the retry loop in the handler.
				if(doUpload)
				{
					String responseJson = null;
					try {
						String path = "";
						switch(index)
						{
						case 0:
							path = cameraPath1;
							break;
						case 1:
							path = cameraPath2;
							break;
						case 2:
							path = cameraPath3;
							break;
						}
						// The response body returned here becomes the slot's upload name in the
						// handler.
						responseJson = NetUtil.uploadFile(FavoriteCarAddNextActivity.this, path);
						Log.i("NetUtil", responseJson);
					} catch (Exception e) {
						LogTool.e("NetUtil", e);
					} finally {
						// Sent from finally, so an exception still posts a message with a null
						// obj, which the handler treats as a failure.
						Message msg = handler.obtainMessage();
						msg.obj = responseJson;
						msg.what = index;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages run on
	 * the main thread, where the upload names and toasts are handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String result = null;
			if (msg.obj != null) {
				result = String.valueOf(msg.obj);
			}
			// an empty result means the upload failed, so it is started again
			switch (msg.what) {
				case 0:
					if (Utility.isNotNull(result)) {
						showToastShort("上传驾驶证成功！");
						uploadName1 = result;
					}else{	
						uploadPhoto(0);
					}
					break;
				case 1:
					if (Utility.isNotNull(result)) {
						showToastShort("上传行驶证成功！");
						uploadName2 = result;
					}else{	
						uploadPhoto(1);
					}
					break;
				case 2:
					if (Utility.isNotNull(result)) {
						showToastShort("上传车身照片成功！");
						uploadName3 = result;
					}else{	
						uploadPhoto(2);
					}
					break;
			}
			
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards picker and camera results so the chosen image reaches OnPhotoChooseSuccess.
		photoChooseHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void back() {
		// doUpload is cleared before the upload directory path is passed to
		// Utility.deleteFilesOfDir, so no retry starts once its files are deleted.
		doUpload = false;
		Utility.deleteFilesOfDir(FileUtil.getFilePath(this, "/Wuliubao/upload/"));
		super.back();
	}

	@Override
	protected void onDestroy() {
		// A screen rebuilt while an upload retries uploads again itself, so this one stops.
		doUpload = false;
		super.onDestroy();
	}
}
