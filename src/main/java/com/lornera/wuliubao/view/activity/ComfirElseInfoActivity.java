/*
 * Collects the last details for publishing a shipping order and posts it to the server. The order
 * JSON arrives in the "KEY_INFO" intent extra; commit adds the consignor, pricing mode, prices, an
 * optional voice clip name and an optional chosen vehicle, then sends it to "shipper/waybill". A
 * voice clip goes through doRecord, initRecorder and startRecorder; dismissing the recording
 * dialog calls stopRecorder, which starts uploadVoice on a background thread. That thread reports
 * back through handler, which stores the server's file name in uploadVoiceName for commit and
 * replay. The three pricing tabs switch the price fields between disabled, one full-width field
 * and an upper/lower pair.
 */
package com.lornera.wuliubao.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.MyApplication;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.RealtimePlayHelper;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.FavoriteCarParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;
import com.lornera.wuliubao.domain.VoiceBean;

import java.io.File;

import org.json.JSONObject;

/**
 * 发布订单
 */
public class ComfirElseInfoActivity extends BaseActivity {
	
	/***********初始化控件***********/
	private EditText nameET;
	private EditText phoneET;
	private EditText edtPrice;
	private EditText edtPriceLow;
	private TextView priceLabelTV;
	private TextView priceLowLabelTV;
	private TextView tvRecording;
	private ImageView recordingIV;
	private TextView tvMianyi;
	private TextView tvConventional;
	private TextView tvBidding;
	private Button selCarBtn;
	private TextView selCarTV;
	private Button btn_upstepbgs;
	private Button btn_commit;
	private MediaRecorder recorder;
	/**
	 * Local file that the recorder writes and replay plays; after a file is picked in
	 * onActivityResult it points to that file instead.
	 */
	private String voiceFilePath;
	/**
	 * Server-side name of the uploaded clip, set only by handler on a successful upload. While
	 * empty, tapping the recording label records instead of replaying, and commit sends no audio
	 * field.
	 */
	private String uploadVoiceName="";
	/**
	 * Vehicle picked in TeamActivity; null until one is chosen, and then commit adds its ID to the
	 * request URL.
	 */
	private FavoriteCarParserBean selCarBean;
	/***********初始化控件结束***********/

	@Override
	protected void initView() {
		setContentView(R.layout.activity_comfir_else_info);
		/************初始化控件***************/
		nameET=(EditText) findViewById(R.id.edt_product_name);
		phoneET=(EditText) findViewById(R.id.edt_product_phone);
		edtPrice=(EditText) findViewById(R.id.edt_price);
		edtPriceLow=(EditText) findViewById(R.id.edt_price_low);
		priceLabelTV=(TextView) findViewById(R.id.label_price);
		priceLowLabelTV=(TextView) findViewById(R.id.label_price_low);
		tvRecording=(TextView) findViewById(R.id.tv_recording);
		recordingIV=(ImageView) findViewById(R.id.iv_recording);
		tvMianyi=(TextView) findViewById(R.id.tv_mianyi);
		tvConventional=(TextView) findViewById(R.id.tv_conventional);
		tvBidding=(TextView) findViewById(R.id.tv_bidding);
		selCarBtn=(Button) findViewById(R.id.btn_sel_car);
		selCarTV=(TextView) findViewById(R.id.label_sel_car);
		btn_upstepbgs=(Button) findViewById(R.id.btn_upstepbgs);
		btn_commit=(Button) findViewById(R.id.btn_commit);
		/************初始化控件结束***************/
		
		/************设置监听器***************/
		tvRecording.setOnClickListener(this);
		recordingIV.setOnClickListener(this);
		tvMianyi.setOnClickListener(this);
		tvConventional.setOnClickListener(this);
		tvBidding.setOnClickListener(this);
		selCarBtn.setOnClickListener(this);
		btn_upstepbgs.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		/************设置监听器结束***************/
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("请确认其他信息");
		setNormalSize();
		// Two fields share a row: the screen width minus a 32 dp margin, halved. For example, on a
		// 1080 px screen where 32 dp comes to 96 px, each field gets 492 px.
		int width=(Utility.getScreenWidth(this)-Utility.dip2px(this, 32))/2;
		ViewUtil.autoLayoutParamsDirectly(nameET, width, LayoutParams.WRAP_CONTENT);
		ViewUtil.autoLayoutParamsDirectly(selCarBtn, width, LayoutParams.MATCH_PARENT);
		edtPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				if(tvBidding.isSelected()){
					if(Utility.isNotNull(arg0.toString())){
						int price=Integer.parseInt(arg0.toString())/2;
						if(price==0)
							price=1;
						edtPriceLow.setText(String.valueOf(price));
					}
					else
						edtPriceLow.setText("");
				}
			}
		});
		UserInfoParserBean info=Utility.getAccountInfo(this);
		// The name and phone are prefilled from the stored account, with the cursor placed at the
		// end. Without stored info, the application is asked to fetch it, and these fields stay
		// empty for now.
		if(info!=null){
			if(Utility.isNotNull(info.getNickName())){
				nameET.setText(info.getNickName());
				nameET.setSelection(info.getNickName().length());
			}
			if(Utility.isNotNull(info.getPhone())){
				phoneET.setText(info.getPhone());
				phoneET.setSelection(info.getPhone().length());
			}
		}
		else
			((MyApplication)getApplicationContext()).getInfo();
		// No pricing mode is selected at start, so the price stays locked until a tab is tapped.
		disableET(edtPrice);
	}

	@Override
	public void onClick(View view) {
		// Any exception from a handler, such as a non-numeric price parsed in validate, is logged
		// here instead of ending the activity.
		try{
			switch(view.getId()){
				case R.id.tv_mianyi:{
					setContentMainYi();
				}break;
				case R.id.tv_conventional:{
					setContentConvent();
				}break;
				case R.id.tv_bidding:{
					setContentBidding();
				}break;
				case R.id.btn_sel_car:{
					// Request code 1 is matched in onActivityResult, which reads the chosen
					// vehicle back from the "KEY_OBJECT" extra.
					startActivityForResult(new Intent(this,TeamActivity.class),1);
				}break;
				case R.id.tv_recording:{
					//播放录音
					if(Utility.isNotNull(uploadVoiceName))
						doReplay();
					//录音
					else
						doRecord();
				}break;
				// The icon always starts a fresh recording, even after an upload, so a clip can be
				// replaced.
				case R.id.iv_recording:{
					doRecord();
				}break;
				case R.id.btn_upstepbgs:{
					back();
				}break;
				case R.id.btn_commit:{
					if(validate())
						commit();
				}break;
			}
		}catch(Exception e){
			LogTool.e(TAG, e);
		}
	}
	
	/****************开始录音********************/
	private void doRecord(){
		// Each recording overwrites the same upload.amr file in the app's upload folder on
		// external storage; mkdirs creates the folder the first time.
		String foldPath = Environment.getExternalStorageDirectory().getPath()+"/Wuliubao/upload/";
		new File(foldPath).mkdirs();
		voiceFilePath = foldPath+"upload.amr";
		initRecorder();
		startRecorder();
		// A recorder that failed to start is gone, and no recording dialog shows.
		if(recorder == null)
			return;
		showProgressDialog("正在录音，按返回停止...");
		// The dialog's back button is the only stop control. Any dismiss ends the recording and,
		// if audio was captured, triggers the upload.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				stopRecorder();
			}
		});
	}
	/****************开始录音结束********************/
	
	/****************播放录音********************/
	private void doReplay(){
		// Plays the local file, not the server copy.
		RealtimePlayHelper.getInstance(this).addRequest(new VoiceBean(false, true, voiceFilePath));
	}
	/****************播放录音结束********************/
	
	/****************输入确认********************/
	private boolean validate(){
		boolean result=false;
		// Checks run in order and only the first failure is shown. Negotiable mode needs no price.
		// Bidding needs both prices with upper ≥ lower, so 10 and 12 is rejected while 12 and 10
		// passes.
		if(Utility.isNull(nameET.getText().toString()))
			showToastShort("请输入货主姓名");
		else if(Utility.isNull(phoneET.getText().toString()))
			showToastShort("请输入联系电话");
		else if(!tvMianyi.isSelected()&&!tvConventional.isSelected()&&!tvBidding.isSelected())
			showToastShort("请选择价格模式");
		else if(tvConventional.isSelected()&&Utility.isNull(edtPrice.getText().toString()))
			showToastShort("请输入价格");
		else if(tvBidding.isSelected()&&Utility.isNull(edtPrice.getText().toString()))
			showToastShort("请输入价格上限");
		else if(tvBidding.isSelected()&&Utility.isNull(edtPriceLow.getText().toString()))
			showToastShort("请输入价格下限");
		else if(tvBidding.isSelected()&&Integer.parseInt(edtPrice.getText().toString())<Integer.parseInt(edtPriceLow.getText().toString()))
			showToastShort("价格上限不能小于下限");
		else
			result=true;
		return result;
	}
	/****************输入确认结束********************/
	
	/****************价格设定********************/
	private void enableET(EditText editText){
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.setEnabled(true);
		editText.setLongClickable(true);
		editText.setBackgroundResource(R.drawable.weightbgs);
		editText.setPadding(Utility.dip2px(this,13), 0, Utility.dip2px(this,13), 0);
	}
	
	/**
	 * Besides locking the field, this clears its text, so a negotiable order carries no leftover
	 * price.
	 */
	private void disableET(EditText editText){
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setEnabled(false);
		editText.setLongClickable(false);
		editText.setBackgroundResource(R.drawable.chicunbgs);
		editText.setText("");
	}
	
	/**
	 * The three setContent methods keep exactly one pricing tab selected. Every switch clears both
	 * price fields, so the prices always belong to the current mode.
	 */
	private void setContentBidding(){
		tvMianyi.setSelected(false);
		tvConventional.setSelected(false);
		tvBidding.setSelected(true);
		enableET(edtPrice);
		setSpecialSize();
	}
	
	private void setContentConvent(){
		tvMianyi.setSelected(false);
		tvConventional.setSelected(true);
		tvBidding.setSelected(false);
		enableET(edtPrice);
		setNormalSize();
	}
	
	private void setContentMainYi(){
		tvMianyi.setSelected(true);
		tvConventional.setSelected(false);
		tvBidding.setSelected(false);
		disableET(edtPrice);
		setNormalSize();
	}
	
	/**
	 * Single-price layout: the price field spans the screen minus 22 dp and the lower-price pair
	 * is hidden.
	 */
	private void setNormalSize(){
		int width=Utility.getScreenWidth(this)-Utility.dip2px(this, 22);
		ViewUtil.autoLayoutParamsDirectly(edtPrice, width, LayoutParams.WRAP_CONTENT);
		ViewUtil.autoLayoutParamsDirectly(priceLabelTV, width, LayoutParams.WRAP_CONTENT);
		edtPriceLow.setVisibility(View.GONE);
		priceLowLabelTV.setVisibility(View.GONE);
		priceLabelTV.setText("输入价格：");
		edtPrice.setText("");
		edtPriceLow.setText("");
	}
	
	/**
	 * Bidding layout: the upper and lower fields and their labels each take half of the screen
	 * width minus 32 dp, matching the row width set in initData.
	 */
	private void setSpecialSize(){
		int width=Utility.getScreenWidth(this)-Utility.dip2px(this, 32);
		width/=2;
		ViewUtil.autoLayoutParamsDirectly(edtPrice, width, LayoutParams.WRAP_CONTENT);
		ViewUtil.autoLayoutParamsDirectly(edtPriceLow, width, LayoutParams.WRAP_CONTENT);
		ViewUtil.autoLayoutParamsDirectly(priceLabelTV, width, LayoutParams.WRAP_CONTENT);
		ViewUtil.autoLayoutParamsDirectly(priceLowLabelTV, width, LayoutParams.WRAP_CONTENT);
		edtPriceLow.setVisibility(View.VISIBLE);
		priceLowLabelTV.setVisibility(View.VISIBLE);
		priceLabelTV.setText("价格上限：");
		edtPrice.setText("");
		edtPriceLow.setText("");
	}
	/****************价格设定结束********************/
	
	/****************录音处理********************/
	private void initRecorder() {
		// MediaRecorder requires this setter order: source, then output format, then encoder and
		// output file. It must follow it before prepare in startRecorder.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(voiceFilePath);  
		maxRecord(this);
	}
	
	private void startRecorder(){
        try{
            recorder.prepare();
            recorder.start();
        } catch (Exception e)  {
            // Microphone busy or file not writable: the recorder is released and nulled, so no
            // stop follows.
            e.printStackTrace();
            recorder.release();
            recorder = null;
            showToastShort("录音失败，请检查是否打开录音权限！");
        }
	}
	
	/**
	 * Null-checking and nulling the recorder make repeat calls no-ops, so onStop and a later
	 * dialog dismiss do not stop it twice. stop() throws when no audio was written yet, as after a
	 * dialog dismissed at once; that file is no recording and is not uploaded.
	 */
	private void stopRecorder() {
		if(recorder != null){
			try{
				recorder.stop();
			}catch(RuntimeException e){
				LogTool.e(TAG, e);
				recorder.release();
				recorder = null;
				return;
			}
			recorder.release();
			recorder = null;
			showToastShort("添加录音成功！");
			tvRecording.setText("已录音");
			uploadVoice();
		}
	}
	@Override
	protected void onStop() {
		Log.i("test","onStop");
		// Leaving the screen mid-recording stops and frees the recorder without uploading. The
		// later dialog dismiss then finds it null and does nothing.
		if(recorder != null){
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		super.onStop();
	}
	/****************录音处理结束********************/
	
	/****************上传录音********************/
	Handler handler=new Handler(){
		// Runs on the main thread and receives what 1 from uploadVoice. A non-empty result is the
		// server's file name; null means the upload threw or returned nothing.
		@Override
		public void handleMessage(Message msg) {
			String result=null;
			if(msg.obj!=null)
				result=String.valueOf(msg.obj);
			switch (msg.what) {
			case 1:{
				if(Utility.isNotNull(result)){
					showToastShort("上传语音成功！");
					uploadVoiceName=result;
					tvRecording.setText("已上传");
					// Marks this screen's result as OK once a clip is stored.
					setResult(RESULT_OK);
				}
				else
					showToastShort("上传语音失败，请稍后重试");
			}break;
			}
		}
	};
	/****************上传录音结束********************/
	
	private void uploadVoice(){
		// The network upload runs off the main thread; only handler touches the views afterwards.
		new Thread(){
			// The return inside finally discards any throwable from the try, which the annotation
			// silences.
			@SuppressWarnings("finally")
			public void run(){
				super.run();
				String result=null;
				try {
					result=NetUtil.uploadFile(ComfirElseInfoActivity.this, voiceFilePath);
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
				} finally{
					// The message is always sent, so a failed upload still reaches handler, with a
					// null result.
					Message msg=handler.obtainMessage();
					msg.obj=result;
					msg.what=1;
					handler.sendMessage(msg);
					return;
				}
			}
		}.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	try{
	    	if(resultCode == RESULT_OK){
	    		switch (requestCode) {
				// Request code 0 with OK passes OK up to this screen's caller and closes it.
				case 0:{
					setResult(RESULT_OK);
					back();
				}break;
				// The vehicle comes back as JSON in "KEY_OBJECT" and is parsed with Gson; a
				// missing or empty extra leaves any earlier choice in place.
				case 1:{
					if(data!=null&&data.hasExtra("KEY_OBJECT")){
						String json=data.getStringExtra("KEY_OBJECT");
						if(Utility.isNotNull(json)){
							selCarBean=new Gson().fromJson(json, FavoriteCarParserBean.class);
							selCarTV.setText("您已选择定向车主："+selCarBean.getPlateNumber());
						}
					}
				}break;
				// Any other request code is treated as a picked audio file. Its Uri is resolved to
				// a path that replaces voiceFilePath and is uploaded right away.
				default:{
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
				}break;
				}
	    	}
    	}catch(Exception e){
    		LogTool.e(TAG, e);
    	}
	}
	
	/**
	 * Resolves a content Uri to a file path through its MediaStore DATA column. Any failure, such
	 * as a null cursor or no row, yields an empty string, which the caller rejects.
	 */
	private String getSelFilePath(Uri uri){
		String path = "";
		try{
	        String[] proj = { MediaStore.Images.Media.DATA };  
	        Cursor cursor = managedQuery(uri, proj, null, null, null);  
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
	        cursor.moveToFirst();  
	        path = cursor.getString(column_index);
	        Log.e(TAG, path);  
		}catch(Exception e){
			LogTool.e(TAG, e);
			path = "";
		}
		return path;
	}
	
	/****************提交资料********************/
	private void commit(){
		
		try{
			RequestBean request=new RequestBean();
			// The order fields entered on earlier screens are extended in place, not rebuilt.
			JSONObject json1=new JSONObject(getIntent().getStringExtra("KEY_INFO"));
			JSONObject json2=new JSONObject();
			json2.put("phone", phoneET.getText().toString());
			json2.put("name", nameET.getText().toString());
			json1.put("consignor", json2);
			// bid is sent only when a price was typed; in negotiable mode the field has been
			// cleared, so the key is left out.
			if(Utility.isNotNull(edtPrice.getText().toString()))
				json1.put("bid", edtPrice.getText().toString());
			// validate guarantees one tab is selected, so the else branch means bidding. For
			// example, prices 100 and 50 send pricingMode "bidding", bid "100" and minBid "50",
			// both as strings.
			if(tvMianyi.isSelected())
				json1.put("pricingMode", "negotiable");
			else if(tvConventional.isSelected())
				json1.put("pricingMode", "fix");
			else{
				json1.put("pricingMode", "bidding");
				json1.put("minBid", edtPriceLow.getText().toString());
			}
			if(Utility.isNotNull(uploadVoiceName))
				json1.put("audioRecordFileName", uploadVoiceName);
			request.setRequestJson(json1.toString());
			request.setContext(this);
			// With a chosen vehicle, the URL becomes "shipper/waybill?favoriteVehicleId=" plus its
			// ID; otherwise the order is published to no particular vehicle.
			request.setRequestUrl("shipper/waybill"+(selCarBean!=null?("?favoriteVehicleId="+selCarBean.getId()):""));
			request.setNeedEncrypting(false);
			request.setHttpType(3);
			serverDataManager.getDataFromServer(request, new DataCallback<BaseParserBean>() {
				@Override
				public void processData(int status, BaseParserBean result,String content) {
					// A 200 with empty content still counts as failure. Other statuses go first to
					// Utility.judgeStatusCode, and the generic toast shows only when that returns
					// false.
					if(status==200){
						if(Utility.isNotNull(content)){
							showToastShort("发布订单成功！");
							// On success, content carries the new order's ID for the detail
							// screen.
							startActivity(new Intent(ComfirElseInfoActivity.this, OrderDetailNewActivity.class).putExtra("KEY_ID", content));
							setResult(RESULT_OK);
							back();
						}
						else
							showToastShort("发布订单失败");
					}
					else if(!Utility.judgeStatusCode(ComfirElseInfoActivity.this,status,content))
						showToastShort("发布订单失败");
				}
			}, false);
		}catch(Exception e){
			LogTool.e(TAG, e);
		}
	}
	/****************提交资料结束********************/
	
	protected void back(){
		// Recorded clips are deleted from the upload folder on every exit through back, including
		// after a successful publish.
		Utility.deleteFilesOfDir(FileUtil.getFilePath(this, "/Wuliubao/upload/"));
		super.back();
	}
}
