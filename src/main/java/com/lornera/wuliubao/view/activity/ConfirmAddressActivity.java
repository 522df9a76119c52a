/*
 * Collects the last details of a shipment and posts it as a waybill: an optional consignor name
 * and phone, loading and delivery regions picked through cascading province, city and district
 * menus, a delivery date, an optional price and an optional voice note. initView wires the views
 * and the record button, and initData pre-fills the account's name, phone and the current
 * location's region. Each finished recording is uploaded on a background thread, and the handler
 * stores the server's answer in uploadVoiceName. validate must pass before commit, because
 * validate turns the chosen menu indices into fromAreaCode and toAreaCode. commit then merges
 * everything into the JSON received in the KEY_INFO extra.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.LocationUtil;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.control.helper.MyMediaPlayHelper;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.AreaParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.ProvinceParserBean.CityParserBean;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.view.custom.CustomDialog;
import com.lornera.wuliubao.view.custom.RecordButton;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ConfirmAddressActivity extends BaseActivity {

	/**
	 * 货主姓名
	 */
	private EditText nameET;
	
	/**
	 * 货主电话
	 */
	private EditText phoneET;
	
	/**
	 * 装货地址
	 */
	private RelativeLayout fromLayout;
	
	/**
	 * 装货地TV
	 */
	private TextView fromCityTV;
	
	/**
	 * When empty, commit sends pricingMode "negotiable"; otherwise its text goes out as bid with
	 * pricingMode "fix".
	 */
	private EditText edtPrice;
	/**
	 * Its visibility decides whether the consignor fields are pre-filled, validated and sent.
	 */
	private LinearLayout speLayout;
	/**
	 * 发货时间
	 */
	private RelativeLayout linSelectDeliveryTime;
	/**
	 * Filled by the date picker and read back with the pattern yyyy-MM-dd by both validate and
	 * commit, so its text must keep that form.
	 */
	private TextView tvSelectDeliveryTime;
	
	/**
	 * 收货地址
	 */
	private RelativeLayout toLayout;
	
	/**
	 * 收货地TV
	 */
	private TextView toCityTV;
	
	private Button btnUpsteps;
	private Button btn_commit;
	
	private CustomDialog customDialog;
	
	/**
	 * Region tree shared through MyApplication; while it is null the region menus are not shown.
	 */
	private AreaCodeParserBean areaCodeBean;
	
	private TextView priceLabelTV;
	private TextView priceLowLabelTV;
	
	/**
	 * Hidden until a recording finishes; tapping it replays voiceFilePath.
	 */
	private ImageView playIV;
	private RecordButton tvRecording;
	/**
	 * Non-null only between initRecorder and a stop; both stopRecorder and onStop release it and
	 * reset it to null.
	 */
	private MediaRecorder recorder;
	/**
	 * Set by a finished recording, by a picked audio file or by doRecord; a failed upload clears
	 * it.
	 */
	private String voiceFilePath;
	private AnimationDrawable animationDrawable;
	
	/**
	 * Indices into areaCodeBean's province, city and area lists, where -1 means not chosen. These
	 * are list indices, not menu positions, because some menus put an extra "全境" entry at position
	 * 0.
	 */
	private int fromProvinceIndex = -1;
	private int fromCityIndex = -1;
	private int fromAreaIndex = -1;
	/**
	 * Written only by validate, from the indices, just before commit reads it.
	 */
	private String fromAreaCode;
	
	private int toProvinceIndex = -1;
	private int toCityIndex = -1;
	private int toAreaIndex = -1;
	private String toAreaCode;
	
	/**
	 * Server name of the uploaded voice file; empty or null means nothing is uploaded yet.
	 */
	private String uploadVoiceName = "";
	
	@Override
	protected void initView() {

		setContentView(R.layout.activity_confirm_address);
		
		speLayout = (LinearLayout) findViewById(R.id.confirm_address_spe_layout);
		nameET = (EditText) findViewById(R.id.edt_product_name);
		phoneET = (EditText) findViewById(R.id.edt_product_phone);
		
		fromLayout = (RelativeLayout) findViewById(R.id.lin_start_delivery_adress);
		fromCityTV = (TextView) findViewById(R.id.tv_start_delivery_adress);
		
        toLayout = (RelativeLayout) findViewById(R.id.lin_select_goods_adress);
        toCityTV = (TextView) findViewById(R.id.tv_select_goods_adress);

		linSelectDeliveryTime = (RelativeLayout) findViewById(R.id.lin_select_delivery_time);
		tvSelectDeliveryTime = (TextView) findViewById(R.id.tv_select_delivery_time);
		
		btnUpsteps = (Button) findViewById(R.id.btn_upsteps);
			
		fromLayout.setOnClickListener(this);
		toLayout.setOnClickListener(this);
		linSelectDeliveryTime.setOnClickListener(this);
		btnUpsteps.setOnClickListener(this);
		
		edtPrice = (EditText) findViewById(R.id.edt_price);
		priceLabelTV = (TextView) findViewById(R.id.label_price);
		priceLowLabelTV = (TextView) findViewById(R.id.label_price_low);
		
		tvRecording = (RecordButton) findViewById(R.id.tv_recording);
		playIV = (ImageView) findViewById(R.id.img_chat_voice);
		playIV.setVisibility(View.GONE);
		animationDrawable = (AnimationDrawable) playIV.getDrawable();
		
		btn_commit = (Button)findViewById(R.id.btn_commit);
		
		playIV.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		
		// Recordings from RecordButton are saved under external storage; commit and back clear the
		// same folder through FileUtil.
		String foldPath = Environment.getExternalStorageDirectory().getPath() + "/Wuliubao/upload";
		tvRecording.setSavePath(foldPath);
		tvRecording.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			
			@Override
			public void onFinishedRecord(String audioPath, long recordTime) {
				// Resets the play animation to its first frame so a replay of the new recording
				// starts clean.
				playIV.setVisibility(View.VISIBLE);
				if(animationDrawable != null && animationDrawable.isRunning()){
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
				}
				voiceFilePath = audioPath;
				// The name of an earlier upload is not this recording's: validate holds the
				// submit until this one's upload answers.
				uploadVoiceName = "";
				uploadVoice();
			}
		});
		
	}
	
	@Override
	protected void initData() {
		
		setTitle("请确认发货信息");
		showBackBtn();
		
		customDialog = new CustomDialog(this);
		
		// Pre-fills the consignor from the stored account only when the consignor section is
		// shown; the cursor is moved to the end of each text.
		if(speLayout.getVisibility() == View.VISIBLE){
			if(Utility.isNotNull(Utility.getAccountInfo(this).getRealName())){
				nameET.setText(Utility.getAccountInfo(this).getRealName());
				nameET.setSelection(Utility.getAccountInfo(this).getRealName().length());
			}
			
			if(Utility.isNotNull(Utility.getAccountInfo(this).getPhone())){
				phoneET.setText(Utility.getAccountInfo(this).getPhone());
				phoneET.setSelection(Utility.getAccountInfo(this).getPhone().length());
			}
		}
		
		// May be null, in which case the region clicks do nothing.
		areaCodeBean = ((MyApplication)getApplicationContext()).areaCodeBean;
		
		// Can preset the from-indices, so the loading region counts as chosen without opening the
		// menus.
		setCurrentAddress();
		
	}

	@Override
	public void onClick(View v) {
		// Catches, among others, the ParseException from validate when the date text does not
		// parse, so a bad date only gets logged.
		try {
			switch (v.getId()) {
			    case R.id.btn_commit:
				    if(validate()){
					   	commit();
				    }
				    break;
			    // Three menus open in turn (province, city, area); each pick dismisses the current
			    // menu, appends its name to the label and opens the next level if one exists.
			    case R.id.lin_start_delivery_adress:
			    	if(areaCodeBean != null){
				    	popupWindow = ViewUtil.showMenuDown(this, fromLayout, 0, 0,
							new MenuItemAdapter(this,getProvinceArray()),
							new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							popupWindow.dismiss();
							// A new province clears the lower levels so stale city or area indices
							// cannot pair with it.
							fromProvinceIndex = position;
							fromCityIndex = -1;
							fromAreaIndex = -1;
							fromCityTV.setText(getProvinceArray()[position]);
							if(getCityArray(fromProvinceIndex) != null){
							popupWindow = ViewUtil.showMenuDown(ConfirmAddressActivity.this, fromLayout, 0, 0,
							    		new MenuItemAdapter(ConfirmAddressActivity.this, getCityArray(fromProvinceIndex)),	
							    		new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {
											popupWindow.dismiss();
											// For such provinces, menu position 0 is "全境" and maps
											// to index -1, which stops at province level. For
											// example, position 3 gives city index 2, and the name
											// is read at position 3 of the shifted array.
											if(needAddQJInCity(fromProvinceIndex)){
												fromCityIndex = position - 1;
												if(fromCityIndex < 0){
													return;
												}
												fromCityTV.append(" " + getCityArray(fromProvinceIndex)[position]);
											}else{
												fromCityIndex = position;
												fromCityTV.append(" " + getCityArray(fromProvinceIndex)[position]);
											}
											
											// getAreaArray returns null when the city has no
											// areas, which ends the cascade at city level.
											if(getAreaArray(fromProvinceIndex,fromCityIndex) != null){
												popupWindow = ViewUtil.showMenuDown(ConfirmAddressActivity.this, fromLayout, 0, 0,
												    		new MenuItemAdapter(ConfirmAddressActivity.this, getAreaArray(fromProvinceIndex,fromCityIndex)),	
												    		new AdapterView.OnItemClickListener() {
															@Override
															public void onItemClick(
																	AdapterView<?> parent,
																	View view,
																	int position,
																	long id) {
																popupWindow.dismiss();
																// The area menu always starts with "全境", so position
																// 0 gives -1 and keeps the selection at city level.
																fromAreaIndex = position - 1;
																if(fromAreaIndex < 0){
																	return;
																}else{
																	fromCityTV.append(" " + areaCodeBean.getProvinces().get(fromProvinceIndex).getCities().get(fromCityIndex).getAreas().get(fromAreaIndex).getName());

																}
															}
												    });
											}
										}
							    });
							}
							}
				    });
			    	}
			    	break;
			    // Same cascade as the loading address, writing the to-indices and toCityTV.
			    case R.id.lin_select_goods_adress:
			    	if(areaCodeBean != null){
				    	popupWindow = ViewUtil.showMenuDown(this, toLayout, 0, 0,
							new MenuItemAdapter(this,getProvinceArray()),
							new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							popupWindow.dismiss();
							toProvinceIndex = position;
							toCityIndex = -1;
							toAreaIndex = -1;
							toCityTV.setText(getProvinceArray()[position]);
							if(getCityArray(toProvinceIndex) != null){
							popupWindow = ViewUtil.showMenuDown(ConfirmAddressActivity.this, toLayout, 0, 0,
							    		new MenuItemAdapter(ConfirmAddressActivity.this, getCityArray(toProvinceIndex)),	
							    		new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {
											popupWindow.dismiss();
											if(needAddQJInCity(toProvinceIndex)){
												toCityIndex = position - 1;
												if(toCityIndex < 0){
													return;
												}
												toCityTV.append(" " + getCityArray(toProvinceIndex)[position]);
											}else{
												toCityIndex = position;
												toCityTV.append(" " + getCityArray(toProvinceIndex)[position]);

											}
											
											if(getAreaArray(toProvinceIndex,toCityIndex) != null){
												popupWindow = ViewUtil.showMenuDown(ConfirmAddressActivity.this, toLayout, 0, 0,
												    		new MenuItemAdapter(ConfirmAddressActivity.this, getAreaArray(toProvinceIndex,toCityIndex)),	
												    		new AdapterView.OnItemClickListener() {
															@Override
															public void onItemClick(
																	AdapterView<?> parent,
																	View view,
																	int position,
																	long id) {
																popupWindow.dismiss();
																toAreaIndex = position - 1;
																if(toAreaIndex < 0){
																	return;
																}else{
																	toCityTV.append(" " + areaCodeBean.getProvinces().get(toProvinceIndex).getCities().get(toCityIndex).getAreas().get(toAreaIndex).getName());

																}
															}
												    });
											}
										}
							    });
							}
							}
				    });
			    	}
			    	break;
			    case R.id.lin_select_delivery_time:	
				    // The picker writes the chosen date into tvSelectDeliveryTime, where validate
				    // later parses it.
				    currentDialog = customDialog.showDatePickerDialog(tvSelectDeliveryTime);
				    break;
			    case R.id.img_chat_voice:
			    	// The animation is stopped and reset in doReplay's completion callback.
			    	animationDrawable.start();
			    	doReplay();
			    	break;
			    case R.id.btn_upsteps:
				    // Asks for confirmation before finishing, so the previous screen is shown
				    // again.
				    currentDialog = new AlertDialog.Builder(ConfirmAddressActivity.this)
                            .setTitle("提示")
                            .setMessage("确定要返回上一步吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int whichButton) {
                                    finish();                               
                                }
                            }).setNegativeButton("取消", null).show();
		    	    break;
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
		
	}
	
	private boolean validate() throws NumberFormatException, ParseException{
		
		// Both consignor fields empty passes. Filling only one is rejected, and a filled name
		// requires a phone of exactly 11 characters; for example, a 7-character phone shows
		// "电话格式错误".
		if(speLayout.getVisibility() == View.VISIBLE){
			if(Utility.isNull(nameET.getText().toString()) && Utility.isNotNull(phoneET.getText().toString())){
			    showToastShort("请输入货主姓名");
			    return false;
		    }else if(Utility.isNotNull(nameET.getText().toString()) && Utility.isNull(phoneET.getText().toString())){
			    showToastShort("请输入货主联系电话");
			    return false;
		    }else if(Utility.isNotNull(nameET.getText().toString()) && phoneET.getText().toString().length() != 11){
			    showToastShort("电话格式错误");
				return false;
		    }
		}
		
		 // A province is always required. A city is also required when the province has cities and
		 // no "市辖区" or "县" entry, that is, when its city menu has no "全境" option.
		 if(fromProvinceIndex < 0 || (!needAddQJInCity(fromProvinceIndex) && (fromCityIndex < 0) && (getCityArray(fromProvinceIndex) != null))){
			 showToastShort("请选择发货地的省市地区");
			 return false;
		 }else if(toProvinceIndex < 0 || (!needAddQJInCity(toProvinceIndex) && (toCityIndex < 0) && (getCityArray(toProvinceIndex) != null))){
			showToastShort("请选择交货地的省市地区");
			return false;
		}else{
			if(Utility.isNull(tvSelectDeliveryTime.getText().toString())){
			    showToastShort("请选择发货时间");
			    return false;
		    }else if(new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).after(new SimpleDateFormat("yyyy-MM-dd").parse(tvSelectDeliveryTime.getText().toString()))){
		    	showToastShort("不能选择过去时间");
			    return false;
		    }else if(Utility.isNotNull(voiceFilePath) && Utility.isNull(uploadVoiceName)){
		    	showToastShort("录音正在上传中，请稍候");
		    	return false;
		    }else{
		    	
		    	// Picks the most specific code chosen. For example, indices province 2, city 5 and
		    	// area -1 send the code of city 5 in province 2.
		    	if(fromAreaIndex >= 0){
		    		fromAreaCode = areaCodeBean.getProvinces().get(fromProvinceIndex).getCities().get(fromCityIndex).getAreas().get(fromAreaIndex).getCode();
		    	}else if(fromCityIndex >= 0){
		    		fromAreaCode = areaCodeBean.getProvinces().get(fromProvinceIndex).getCities().get(fromCityIndex).getCode();
		    	}else{
		    		fromAreaCode = areaCodeBean.getProvinces().get(fromProvinceIndex).getCode();
		    	}
		    	
		    	if(toAreaIndex >= 0){
		    		toAreaCode = areaCodeBean.getProvinces().get(toProvinceIndex).getCities().get(toCityIndex).getAreas().get(toAreaIndex).getCode();
		    	}else if(toCityIndex >= 0){
		    		toAreaCode = areaCodeBean.getProvinces().get(toProvinceIndex).getCities().get(toCityIndex).getCode();
		    	}else{
		    		toAreaCode = areaCodeBean.getProvinces().get(toProvinceIndex).getCode();
		    	}
		    	
		    	return true;
		    }
		}
		
	}
	
	/**
	 * Names stay in list order, so a menu position equals the province index.
	 */
	private String[] getProvinceArray() {

		String[] areaArray = new String[areaCodeBean.getProvinces().size()];
		for (int i = 0; i < areaCodeBean.getProvinces().size(); i++) {
			areaArray[i] = areaCodeBean.getProvinces().get(i).getName();
		}

		return areaArray;

	}
	
	/**
	 * Returns null when the province has no cities. Otherwise it returns the city names, with "全境"
	 * prepended when needAddQJInCity holds; for example, 3 cities give 4 entries.
	 */
	private String[] getCityArray(int i) {

		String[] areaArray = null;
		List<CityParserBean> cityParserBeans = areaCodeBean.getProvinces().get(i).getCities();
		if(cityParserBeans != null && cityParserBeans.size() > 0){
		if(needAddQJInCity(i)){
			areaArray = new String[cityParserBeans.size() + 1];
			areaArray[0] = "全境";
			for (int j = 0; j < cityParserBeans.size(); j++) {
				areaArray[j+1] = cityParserBeans.get(j).getName();
			}
		}else{
			areaArray = new String[cityParserBeans.size()];
			for (int j = 0; j < cityParserBeans.size(); j++) {
				areaArray[j] = cityParserBeans.get(j).getName();
			}
		}
		}
		return areaArray;
	}
	
	/**
	 * Returns null when the city has no areas. Otherwise "全境" is always first, which is why
	 * callers subtract 1 from the menu position.
	 */
	private String[] getAreaArray(int i, int j) {

		String[] areaArray = null;
		List<AreaParserBean> areaParserBeans = areaCodeBean.getProvinces().get(i).getCities().get(j).getAreas();
		if(areaParserBeans != null && areaParserBeans.size() > 0){
		    areaArray = new String[areaParserBeans.size() + 1];
			areaArray[0] = "全境";
			for (int k = 0; k < areaParserBeans.size(); k++) {
				areaArray[k+1] = areaParserBeans.get(k).getName();
			}
		}
		return areaArray;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Request code 0 passes RESULT_OK back and closes this screen. Any other code treats
			// the returned Uri as a picked audio file and uploads its resolved path.
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 0:
					setResult(RESULT_OK);
					finish();	
					break;
				default:
					if(data != null){
						Uri uri = data.getData();
						if(uri != null){
							voiceFilePath = getSelFilePath(uri);
							if(Utility.isNotNull(voiceFilePath)){
								showToastShort("添加音频成功！");
								uploadVoice();
							}
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}

	}
	
	/**
	 * True when any city is named "市辖区" or "县". This decides both whether the city menu starts
	 * with "全境" and whether a city choice is optional in validate.
	 */
	private boolean needAddQJInCity(int i){
		boolean needAddQJ = false;
		List<CityParserBean> cityParserBeans = areaCodeBean.getProvinces().get(i).getCities();
		if(cityParserBeans != null && cityParserBeans.size() > 0){
			for (int j = 0; j < cityParserBeans.size(); j++) {
				if(cityParserBeans.get(j).getName().equals("市辖区") || cityParserBeans.get(j).getName().equals("县")){
					needAddQJ = true;
					break;
				}
			}
		}
		return needAddQJ;
	}
	
	/**
	 * Uses the last known location to fill the loading label and up to three from-indices. The
	 * array's length sets how deep the preset goes: province, then city, then area.
	 */
	private void setCurrentAddress(){
		BDLocation bdLocation = Utility.getCurrentLocation(this);
		if(bdLocation != null){
			String areaCode = LocationUtil.getCurrentAreaCode(this, String.valueOf(bdLocation.getLatitude()), String.valueOf(bdLocation.getLongitude()));
			int[] arrays = LocationUtil.getCurrentAreaIndex(this, String.valueOf(bdLocation.getLatitude()), String.valueOf(bdLocation.getLongitude()));
			if(Utility.isNotNull(areaCode)){
				fromCityTV.setText(Utility.getAreaStr(this,areaCode));
			}
			
			if(arrays != null){
				if(arrays.length > 0){
					fromProvinceIndex = arrays[0];
				}
				if(arrays.length > 1){
					fromCityIndex = arrays[1];
				}
				
				if(arrays.length > 2){
					fromAreaIndex = arrays[2];
				}
			}
		}
	}
	
	/**
	 * MediaRecorder requires the audio source before the output format and the format before the
	 * encoder, so these calls must keep this order; output is 3GPP with AMR-NB.
	 */
	private void initRecorder(){
		// 设置音频录入源 
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(voiceFilePath);
		maxRecord(this);
	}
	
	/**
	 * prepare must come before start. Failures are only printed, leaving the recorder created but
	 * not recording.
	 */
	private void startRecorder(){
		  try {  
			  recorder.prepare();  
			  recorder.start();
		  }catch (IllegalStateException e) {  
			  e.printStackTrace();  
	      } catch (IOException e) {  
	    	  e.printStackTrace();  
	      }  
	}
	
	/**
	 * Releasing before the upload ensures the file is closed before uploadVoice reads it.
	 */
	private void stopRecorder(){
		if(recorder != null){
	      recorder.stop();
		  recorder.release();
		  recorder = null;
		  showToastShort("添加录音成功！");
		  tvRecording.setText("已录音");
		  uploadVoice();
		}
	}
	
	@Override
	protected void onStop() {
		Log.i("test", "onStop");
		if(recorder != null){
			recorder.stop();
			recorder.release();
			recorder = null;
		} 
		super.onStop();
	}
	
	/**
	 * Runs the upload off the main thread. The finally block always posts message 1, carrying the
	 * result or null, so the handler answers on success and on failure.
	 */
	private void uploadVoice(){
		new Thread() {
			public void run() { 
                super.run();
                String result = null;
				try {
					result = NetUtil.uploadFile(ConfirmAddressActivity.this, voiceFilePath);
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
				} finally{
					Message message = handler.obtainMessage();
					message.obj = result;
					message.what = 1;
					handler.sendMessage(message);
				}
				
			}
		}.start();
	}
	
    Handler handler = new Handler()//主线程中
    {
		public void handleMessage(android.os.Message msg) {
			String result = null;
			if (msg.obj != null) {
				result = String.valueOf(msg.obj);
			}
			switch (msg.what) {
			case 1:
				// A non-empty result is the server's file name, later sent as audioRecordFileName.
				// On failure, both fields are cleared so validate no longer waits for this
				// recording.
				if(Utility.isNotNull(result)){
					   showToastShort("上传语音成功！");
					   uploadVoiceName = result;
					   tvRecording.setText("已上传");
					   setResult(RESULT_OK);
				   }else{
					   showToastShort("上传语音失败，请稍后重试");
					   voiceFilePath = null;
					   uploadVoiceName = null;
				   }
				break;
			}
		}
	};
	
	/**
	 * Reads the DATA column of the first row the Uri returns. Any exception yields "", which
	 * onActivityResult treats as no file.
	 */
	private String getSelFilePath(Uri uri) {  
        try {  
            String[] proj = { MediaStore.Images.Media.DATA };  
  
            Cursor cursor = managedQuery(uri, proj, // Which columns to return  
                    null, // WHERE clause; which rows to return (all rows)  
                    null, // WHERE clause selection arguments (none)  
                    null); // Order-by clause (ascending by name)  
  
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
            cursor.moveToFirst();  
            String temppath = cursor.getString(column_index);  
            Log.e(TAG, temppath);  
            return temppath;  
        } catch (Exception e) {  
        	LogTool.e(TAG, e);  
            return "";  
        }  
    }
	
	private void commit() {
		// 提交运单
		try {
			RequestBean requestBean = new RequestBean();
			// The base waybill comes from the previous screen; this method only adds or overwrites
			// the from and to codes, date, pricing, audio and consignor keys.
			JSONObject jo = new JSONObject(getIntent().getStringExtra("KEY_INFO"));
			
			JSONObject from = new JSONObject();
			from.put("areaCode", fromAreaCode);
			jo.put("from", from);
			JSONObject to = new JSONObject();
			to.put("areaCode", toAreaCode);
			jo.put("to", to);
			
			// The date is parsed in the default time zone, so the value sent is the epoch
			// milliseconds of that day's midnight.
			jo.put("deliveryTime", new SimpleDateFormat("yyyy-MM-dd").parse(tvSelectDeliveryTime.getText().toString()).getTime());
			if(Utility.isNotNull(edtPrice.getText().toString())){
				jo.put("bid", edtPrice.getText().toString());
				jo.put("pricingMode",  "fix");
			}else{
				jo.put("pricingMode",  "negotiable");
			}
			
			if(Utility.isNotNull(uploadVoiceName)){
				jo.put("audioRecordFileName", uploadVoiceName);
			}
            // The consignor goes out only when the section is shown and a name was entered,
            // matching validate's rule that both fields are empty or both filled.
            if(speLayout.getVisibility() == View.VISIBLE && Utility.isNotNull(nameET.getText().toString())){
            	JSONObject consignor = new JSONObject();
    			consignor.put("name", nameET.getText().toString());
    			consignor.put("phone", phoneET.getText().toString());
    			jo.put("consignor", consignor);
            }

			
			requestBean.setRequestJson(jo.toString());
			requestBean.setContext(this);
			requestBean.setRequestUrl("shipper/waybill");
			requestBean.setNeedEncrypting(false);
			requestBean.setHttpType(3);
			serverDataManager.getDataFromServer(requestBean,
					new DataCallback<BaseParserBean>() {
						@Override
						public void processData(int statusCode, BaseParserBean parserObject, String result) {
							// A non-empty result is used as the new order's id for
							// OrderDetailNewActivity. The upload folder is then emptied, since the
							// voice file is already on the server.
							if (statusCode == 200) {	
								if(Utility.isNotNull(result)){
									showToastShort("发布订单成功！");
									startActivity(new Intent(ConfirmAddressActivity.this, OrderDetailNewActivity.class).putExtra("KEY_ID", result));
									setResult(RESULT_OK);
									Utility.deleteFilesOfDir(FileUtil.getFilePath(ConfirmAddressActivity.this, "/Wuliubao/upload/"));
									finish();
								}else{
									showToastShort("发布订单失败");
								}
							}else {
								// The generic failure toast appears only when judgeStatusCode
								// returns false for the status.
								if (!Utility.judgeStatusCode(ConfirmAddressActivity.this,statusCode, result)) {
									showToastShort("发布订单失败");
								}
							}

						}
					}, false);

		} catch (Exception e) {
			LogTool.e(TAG, e);
		}

	}
	
	/**
	 * Always records to the same upload.amr, replacing any earlier recording. initRecorder must
	 * run before startRecorder, and dismissing the progress dialog (the back key) is what stops
	 * the recording and starts its upload.
	 */
	private void doRecord(){
		String foldPath = Environment.getExternalStorageDirectory().getPath() + "/Wuliubao/upload/";
		File foldFile = new File(foldPath);  
		foldFile.mkdirs();
		voiceFilePath = foldPath + "upload.amr";
		initRecorder();
		startRecorder();
		showProgressDialog("正在录音，按返回停止...");
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				stopRecorder();
			}
		});
	}
	
	/**
	 * Plays the current voiceFilePath; on completion, the animation started in onClick is stopped
	 * and reset to frame 0.
	 */
	private void doReplay() {
		MyMediaPlayHelper.getInstance(this).playMusic(voiceFilePath,
			new MyMediaPlayHelper.PlayCompletion() {
				
				@Override
				public void onCompletion() {
					System.out.println("播放完成");
					
					if(animationDrawable != null && animationDrawable.isRunning()){
						animationDrawable.stop();
						animationDrawable.selectDrawable(0);
					}
					
				}
			});
	}
	
    /**
     * Makes the field editable again and sets 13dp horizontal padding.
     */
    private void enableET(EditText editText){
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.setEnabled(true);
		editText.setLongClickable(true);
		editText.setPadding(Utility.dip2px(this, 13),0,Utility.dip2px(this, 13),0);		
	}
	
	/**
	 * Besides locking the field, it clears its text, so a disabled field sends nothing.
	 */
	private void disableET(EditText editText){
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setEnabled(false);
		editText.setLongClickable(false);
		editText.setText("");
	}
	
	@Override
	protected void back() {
		new AlertDialog.Builder(this)
           .setMessage("确定要离开此页面吗？")
           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int whichButton) {
            	   Utility.deleteFilesOfDir(FileUtil.getFilePath(ConfirmAddressActivity.this, "/Wuliubao/upload/"));
                   finish();                               
               }
           }).setNegativeButton("取消", null).show();
	}

}
