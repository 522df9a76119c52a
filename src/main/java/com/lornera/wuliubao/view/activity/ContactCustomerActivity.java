/*
 * Collects a complaint or suggestion made of free text, up to two photos and one voice clip, and
 * posts it to the feedback endpoint. Photos arrive through PhotoChooseHelper, are shown in their
 * slot and uploaded on a worker thread; handler then stores the returned string as that slot's
 * attachment. The voice clip is recorded while the record image is held down, with a 30-second
 * timer that stops it, and is uploaded the same way, with handler2 storing the result. dosub needs
 * at least one of the four parts and sends whatever attachment values the uploads have stored by
 * then.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lornera.elementlib.common.FileUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.ComParams;
import com.lornera.wuliubao.common.NetUtil;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.helper.PhotoChooseHelper;
import com.lornera.wuliubao.control.listener.OnPhotoChooseListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for touches itself, so the record image can start recording on press and stop on
 * release; clicks reach onClick because setOnClickListener(this) requires the base class to be a
 * click listener.
 */
public class ContactCustomerActivity extends BaseActivity implements
        View.OnTouchListener {
    private EditText tv_complaint_content;
    /**
     * Server results of the photo uploads for slot 0 and slot 1, not local paths; each stays null
     * until that slot's upload succeeds and is sent as attachmentFile1 or attachmentFile2.
     */
    private String complaint_cameraPath1;
    private String complaint_cameraPath2;
    /**
     * Server result of the voice upload, sent as attachmentFile3.
     */
    private String complaint_voiceFilePath;
    private Button btn_complaint_sub;

    private ImageView iv_complaint_photo1;
    private ImageView iv_complaint_photo2;

    /**
     * Local file of the last chosen photo; one field serves both slots, and the thread in
     * uploadPhoto reads it when it runs.
     */
    private String complaint_temp_cameraPath;
    /**
     * Local file the recorder writes to, set in initRecorder and read by uploadVoice.
     */
    private String complaint_temp_voiceFilePath;
    private MediaRecorder recorder;
    /**
     * Gate checked by dorecord; both callers set it to true just before calling.
     */
    private boolean recordTag = false;
    /**
     * Timer that stops recording after 30 seconds; a new Handler and Runnable are made on each
     * press.
     */
    private Handler handler_record = null;
    private Runnable runnable_record = null;
    private ImageView iv_complaint_record;
    /**
     * Time of the last submission that passed validation; it starts at 0, so the first submit is
     * never blocked.
     */
    private long lastClick;
    private PhotoChooseHelper photoChooseHelper;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_contact_customer);
        tv_complaint_content = (EditText) findViewById(R.id.complaint_content);
        iv_complaint_record = (ImageView) findViewById(R.id.complaint_record);
        btn_complaint_sub = (Button) findViewById(R.id.complaint_sub);
        iv_complaint_photo1 = (ImageView) findViewById(R.id.check_complaint_photo_1);
        iv_complaint_photo2 = (ImageView) findViewById(R.id.check_complaint_photo_2);

        iv_complaint_record.setOnTouchListener(this);
        btn_complaint_sub.setOnClickListener(this);

        iv_complaint_photo1.setOnClickListener(this);
        iv_complaint_photo2.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        showBackBtn();
        setTitle("投诉建议");
        photoChooseHelper = new PhotoChooseHelper(this,
                new OnPhotoChooseListener() {

                    @Override
                    public void OnPhotoChooseSuccess(int index, String filePath) {
                        Bitmap localBmp = BitmapFactory
                                .decodeFile(filePath);
                        // index is the first argument given to doChoose. It picks the slot
                        // here and in handler.
                        switch (index) {
                            case 0:
                                iv_complaint_photo1.setImageBitmap(localBmp);
                                break;
                            case 1:
                                iv_complaint_photo2.setImageBitmap(localBmp);
                                break;
                            default:
                                break;
                        }
                        // Kept for uploadPhoto, which reads this field on its own thread instead
                        // of taking the path as an argument.
                        complaint_temp_cameraPath = filePath;
                        dismissProgressDialog();
                        uploadPhoto(index);
                    }

                    @Override
                    public void OnPhotoChooseFailure(int index,
                                                     String msg) {
                        showToastShort(msg);
                        dismissProgressDialog();
                    }
                }, true);
        // The two photo slots share the screen width minus 44 dp, and height is 3/5 of width. With
        // a 1080-pixel screen and dip2px returning 132, width = (1080 - 132) / 2 = 474 and height
        // = 474 * 3 / 5 = 284 after integer division.
        int width = (Utility.getScreenWidth(this) - Utility.dip2px(this, 44)) / 2;
        int height = width * 3 / 5;
        ViewUtil.autoLayoutParamsDirectly(iv_complaint_photo1, width,
                height);
        ViewUtil.autoLayoutParamsDirectly(iv_complaint_photo2, width,
                height);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_complaint_photo_1:
                // The print shows the value stored so far, not the new choice, which arrives later
                // through the listener.
                photoChooseHelper.doChoose(0, ComParams.BY_DIALOG, "读取证据照片", 500, 300);
                System.out.println("complaint_cameraPath1----------"+ complaint_cameraPath1);
                break;
            case R.id.check_complaint_photo_2:
                photoChooseHelper.doChoose(1, ComParams.BY_DIALOG, "读取证据照片", 500, 300);
                System.out.println("complaint_cameraPath2----------"+ complaint_cameraPath2);
                break;
            case R.id.complaint_sub:
                // Blocks a second submission within 20000 ms of the last accepted one. lastClick
                // is set only after validation passes, so a rejected empty form can be retried at
                // once.
                if (System.currentTimeMillis() - lastClick <= 20000) {
                    showToastShort("30秒内不能重复提交");
                    return;
                }
                dosub();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.complaint_record:
                // Press: configure and start the recorder, then schedule an automatic stop after
                // 30 * 1000 ms in case the finger is never lifted.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv_complaint_record.setImageResource(R.drawable.down_record);
                    // 按下
                    initRecorder();// 初始化录音机
                    startRecorder();// 开始录音
                    showProgressDialog("正在录音，抬起停止...");
                    handler_record = new Handler();
                    runnable_record = new Runnable() {

                        @Override
                        public void run() {
                            recordTag = true;
                            dorecord();
                        }
                    };
                    handler_record.postDelayed(runnable_record, 30 * 1000);

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 抬起
                    iv_complaint_record.setImageResource(R.drawable.up_record);
                    // Release: cancel the pending auto-stop so it does not run after this stop.
                    handler_record.removeCallbacks(runnable_record);
                    recordTag = true;
                    dorecord();
                }
                break;

            default:
                break;
        }

        // Returning true consumes every touch on the record image, which is what lets it receive
        // the later ACTION_UP for a press it accepted.
        return true;
    }


    /**
     * Uploads complaint_temp_cameraPath off the UI thread and reports to handler with msg.what =
     * index and the server result, or null when the upload throws.
     */
    protected void uploadPhoto(final int index) {

        new Thread() {
            public void run() {
                super.run();
                String result = null;
                try {
                    result= NetUtil.uploadFile(
                            ContactCustomerActivity.this,
                            complaint_temp_cameraPath);
                    Log.i("NetUtil", result);
                } catch (Exception e) {
                    LogTool.e("NetUtil", e);
                } finally {
                    Message msg=handler.obtainMessage();
                    msg.obj=result;
                    msg.what=index;
                    handler.sendMessage(msg);
                }
            }
        }.start();

    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs where
     * toasts and field writes belong. what selects the slot; a result that Utility.isNotNull
     * rejects counts as failure and leaves any earlier value for that slot in place.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String result=null;
            if (msg.obj!=null) {
                result=String.valueOf(msg.obj);
            }
            switch (msg.what) {
                case 0:
                    if (Utility.isNotNull(result)) {
                        showToastShort("上传图片成功！");
                        // The server result, not the local path, is what dosub later sends.
                        complaint_cameraPath1=result;
                        setResult(RESULT_OK);
                    }else {
                        showToastShort("上传图片失败，请稍后重试");
                    }
                    break;
                case 1:
                    if (Utility.isNotNull(result)) {
                        showToastShort("上传图片成功！");
                        complaint_cameraPath2=result;
                        setResult(RESULT_OK);
                    }else {
                        showToastShort("上传图片失败，请稍后重试");
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Sends only when at least one of the text, the two photo results and the voice result is
     * non-empty; otherwise it toasts and lastClick is not updated.
     */
    private void dosub() {
        if (    tv_complaint_content.getText().toString().trim().equals("") &&
                (complaint_cameraPath1 == null || complaint_cameraPath1.equals(""))&&
                (complaint_cameraPath2 == null || complaint_cameraPath2.equals(""))&&
                (complaint_voiceFilePath == null || complaint_voiceFilePath.equals(""))  ) {
            showToastShort("至少要填一项");
        } else {
            lastClick = System.currentTimeMillis();
            RequestBean bean = new RequestBean();
            JSONObject jo1 = new JSONObject();
            try {
                // Missing attachments are sent as empty strings, so all four keys are always
                // present in the request.
                jo1.put("remark", tv_complaint_content.getText() == null ? "" : tv_complaint_content.getText().toString().trim());
                jo1.put("attachmentFile1", complaint_cameraPath1 == null ? "" : complaint_cameraPath1);
                jo1.put("attachmentFile2", complaint_cameraPath2 == null ? "" : complaint_cameraPath2);
                jo1.put("attachmentFile3", complaint_voiceFilePath == null ? "" : complaint_voiceFilePath);

                bean.setRequestJson(jo1.toString());
                bean.setContext(this);
                bean.setRequestUrl("feedback");//接口地址*
                bean.setNeedEncrypting(false);//是否要加密
                bean.setHttpType(3);
                //执行请求方式
                serverDataManager.getDataFromServer(bean,
                        new DataCallback<RequestBean>() {

                            @Override
                            public void processData(
                                    int statusCode,
                                    RequestBean parserObject,
                                    String content) {
                                // A status other than 200 goes to Utility.judgeStatusCode first;
                                // the raw content is shown only when it returns false.
                                if (statusCode == 200) {
                                    showToastShort("投诉资料上传成功！");

                                } else {
                                    if (!Utility
                                            .judgeStatusCode(
                                                    ContactCustomerActivity.this,
                                                    statusCode, content)) {
                                        showToastShort(content);
                                    }
                                }
                            }
                        }, false);
            } catch (JSONException e) {
                LogTool.e(TAG, e);
            }

        }
    }

    /**
     * Stops only when recordTag is set; the release branch of onTouch and the 30-second timer both
     * set it first.
     */
    private void dorecord() {
        if (recordTag) {
            stopRecorder();
        }
    }

    /**
     * The upload starts only after stop() and release(), so the file is complete. Because recorder
     * is nulled, repeat calls do nothing. stop() throws when no audio was written yet, as after a
     * press lifted at once; that file is no recording and is not uploaded.
     */
    protected void stopRecorder() {
        dismissProgressDialog();
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                LogTool.e(TAG, e);
                recorder.release();
                recorder = null;
                return;
            }
            recorder.release();
            recorder = null;
            uploadVoice();
        }
    }

    /**
     * Same pattern as uploadPhoto, for complaint_temp_voiceFilePath; what is fixed at 1, the only
     * case handler2 acts on.
     */
    private void uploadVoice() {
        new Thread() {
            public void run() {
                super.run();
                String result = null;
                try {
                    result= NetUtil.uploadFile(
                            ContactCustomerActivity.this,
                            complaint_temp_voiceFilePath);
                    Log.i("NetUtil", result);
                } catch (Exception e) {
                    LogTool.e("NetUtil", e);
                } finally {
                    Message msg=handler2.obtainMessage();
                    msg.obj=result;
                    msg.what=1;
                    handler2.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Stores the voice upload result on the main thread; a failure leaves any earlier voice result
     * in place.
     */
    Handler handler2=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String result=null;
            if (msg.obj!=null) {
                result=String.valueOf(msg.obj);
            }
            switch (msg.what) {
                case 1:
                    if (Utility.isNotNull(result)) {
                        showToastShort("上传语音成功！");
                        complaint_voiceFilePath=result;
                    }else {
                        showToastShort("上传语音失败，请稍后重试");
                    }
                    break;
                default:
                    break;
            }
        };
    };

    private void startRecorder() {
        try {
            // prepare() must come before start(). On a failure (microphone busy, file not
            // writable) the recorder is released and nulled, so no stop follows.
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            showToastShort("录音失败，请检查是否打开录音权限！");
        }
    }

    /**
     * Builds a fresh recorder for each press, always writing to the same upload.amr, so a new
     * recording replaces the previous file. Source, format, encoder and output file are set in the
     * order MediaRecorder needs before prepare.
     */
    private void initRecorder() {
        String foldPath = Environment.getExternalStorageDirectory().getPath() + "/Wuliubao/upload/";
        File destDir = new File(foldPath);
        destDir.mkdirs();
        complaint_temp_voiceFilePath = foldPath +  "upload.amr";
        System.out.println("complaint_temp_voiceFilePath-----"+complaint_temp_voiceFilePath);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(complaint_temp_voiceFilePath);

        maxRecord(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result on to photoChooseHelper after the base class has seen it.
        photoChooseHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void back() {
        // Deletes the files in the upload folder that FileUtil resolves before leaving the screen.
        Utility.deleteFilesOfDir(FileUtil.getFilePath(this, "/Wuliubao/upload/"));
        super.back();
    }
}
