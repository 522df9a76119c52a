/*
 * Lets the user send feedback as a voice clip. The RecordButton records into the Wuliubao/upload
 * folder on external storage, and its finish callback uploads the file on a background thread.
 * handler2 then sends the returned server name to the "feedback" endpoint. dosub runs only after a
 * non-empty upload result, and leaving through back empties the upload folder.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.custom.RecordButton;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要吐槽
 */
public class ContactCustomerActivity2 extends BaseActivity{
	/*****语音录制***/
	@SuppressWarnings("unused")
	private boolean recordTag=false;//false表示没有录音
	/**
	 * Server-side name of the uploaded clip, filled by handler2 just before dosub sends it.
	 */
	private String complaint_voiceFilePath;
	/**
	 * Local path of the clip to upload, set by the RecordButton callback or by initRecorder.
	 */
	private String complaint_temp_voiceFilePath;
	private MediaRecorder recorder;
	private RecordButton iv_complaint_record_up;
	
	@Override
	protected void initView() {
		
		setContentView(R.layout.activity_contact_customer2);
		iv_complaint_record_up=(RecordButton)findViewById(R.id.complaint_record_up);
		String foldPath = Environment.getExternalStorageDirectory().getPath()+"/Wuliubao/upload";
		// Without a trailing slash, unlike the folder used in initRecorder and back.
		iv_complaint_record_up.setSavePath(foldPath);
		iv_complaint_record_up.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			@Override
			public void onFinishedRecord(String audioPath,long recordTime) {
				System.out.println("audioPath : " + audioPath);
				// Each finished recording is uploaded and then submitted at once, with no separate
				// send step.
				complaint_temp_voiceFilePath=audioPath;
				uploadVoice();
			}
		});
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("我要吐槽");
	}

	@Override
	public void onClick(View v) {
		
	}
	
	private void dosub() {
		RequestBean request=new RequestBean();
		JSONObject json1=new JSONObject();
		try {
			// A null name is sent as an empty string so the key is always present.
			json1.put("attachmentFile1",complaint_voiceFilePath==null?"":complaint_voiceFilePath);
			
			request.setRequestJson(json1.toString());
			request.setContext(this);
			request.setRequestUrl("feedback");
			request.setNeedEncrypting(false);
			request.setHttpType(3);
			// On a non-200 status the raw response content is shown as the toast, unless
			// Utility.judgeStatusCode returns true.
			serverDataManager.getDataFromServer(request, new DataCallback<RequestBean>() {
				@Override
				public void processData(int status, RequestBean result,String content) {
					if(status==200){
						showToastShort("谢谢您的建议！");
					}
					else if(!Utility.judgeStatusCode(ContactCustomerActivity2.this,status,content))
						showToastShort(content);
				}
			}, false);
		} catch (JSONException e) {
			LogTool.e(TAG, e);
		}
	}
	
	private void uploadVoice(){
		new Thread(){
			@SuppressWarnings("finally")
			public void run(){
				super.run();
				// As in the order screen, finally always posts what 1 to handler2, with a null
				// result when the upload threw.
				String result=null;
				try {
					result=NetUtil.uploadFile(ContactCustomerActivity2.this, complaint_temp_voiceFilePath);
					Log.i("NetUtil", result);
				} catch (Exception e) {
					LogTool.e("NetUtil", e);
				} finally{
					Message msg=handler2.obtainMessage();
					msg.obj=result;
					msg.what=1;
					handler2.sendMessage(msg);
					return;
				}
			}
		}.start();
	}
	
	private void startRecorder(){
        try{
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e)  {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Creates the upload folder and points a new AMR-NB recorder at upload.amr in it. The setter
	 * order is one MediaRecorder accepts, and startRecorder is needed afterwards.
	 */
	private void initRecorder() {
		
		String foldPath = Environment.getExternalStorageDirectory().getPath()+"/Wuliubao/upload/";
		new File(foldPath).mkdirs();
		complaint_temp_voiceFilePath = foldPath+"upload.amr";
		System.out.println("complaint_temp_voiceFilePath-----"+complaint_temp_voiceFilePath);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(complaint_temp_voiceFilePath);  
		maxRecord(this);
	}
	
	/*****************语音Handler********************/
	Handler handler2=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String result=null;
			if(msg.obj!=null)
				result=String.valueOf(msg.obj);
			switch (msg.what) {
			case 1:{
				// Only a non-empty server name leads to submission; otherwise the user sees an
				// upload failure and nothing is sent.
				if(Utility.isNotNull(result)){
					complaint_voiceFilePath=result;
					dosub();
				}
				else
					showToastShort("上传语音失败，请稍后重试");
			}break;
			}
		}
	};
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void back(){
		// Clears the recorded clips from the upload folder before the screen closes.
		Utility.deleteFilesOfDir(FileUtil.getFilePath(this, "/Wuliubao/upload/"));
		super.back();
	}
}
