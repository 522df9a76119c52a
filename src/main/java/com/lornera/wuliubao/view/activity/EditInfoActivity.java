/*
 * Lets the user edit phone, nickname and gender, then submits them to shipper/profile. The
 * KEY_FROM extra read in initData sets the mode: 1 shows the verification-completion title with
 * blank fields, and any other value prefills the form from Utility.getAccountInfo. The gender row
 * opens a drop-down of sexArray, and the commit button runs validate and then commit. The server
 * callback reads the same from value to choose its messages and where to go next.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornera.elementlib.common.ElementUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.common.ViewUtil;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.control.adapter.MenuItemAdapter;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;

import java.util.LinkedHashMap;

public class EditInfoActivity extends BaseActivity{

	private EditText phoneET;
	private EditText nameET;
	private LinearLayout sexLayout;
	private TextView sexTV;
	private Button commitBtn;
	
	/**
	 * Order matters here: onItemClick writes back the entry at the clicked position, and commit
	 * maps only the first entry to male.
	 */
	private final String[] sexArray={"男","女"};
	/**
	 * Defaults to 0 when the extra is missing; the commit callback reads it later to pick the
	 * success route.
	 */
	private int from=0;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_edit_info);
		
		phoneET=(EditText) findViewById(R.id.edit_info_phone);
		nameET=(EditText) findViewById(R.id.edit_info_name);
		sexLayout=(LinearLayout) findViewById(R.id.edit_info_sex_layout);
		sexTV=(TextView) findViewById(R.id.edit_info_sex);
		commitBtn=(Button) findViewById(R.id.edit_info_commit);
		
		sexLayout.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		from=getIntent().getIntExtra("KEY_FROM", 0);
		
		showBackBtn();
		if(from==1){
			setTitle("完善认证信息");
		} else{
			setTitle("修改个人信息");
			
			UserInfoParserBean mBean=Utility.getAccountInfo(this);
			if(mBean!=null){
				if(Utility.isNotNull(mBean.getPhone())){
					phoneET.setText(mBean.getPhone());
					// The cursor goes to the end of the prefilled text, and a stored phone is
					// locked, so only an account without one can type a number.
					phoneET.setSelection(mBean.getPhone().length());
					phoneET.setEnabled(false);
				}else{
					phoneET.setEnabled(true);
				}
				if(Utility.isNotNull(mBean.getNickName())){
					nameET.setText(mBean.getNickName());
					nameET.setSelection(mBean.getNickName().length());
				}
				if(Utility.isNotNull(mBean.getGender())){
					// Only the stored value female shows the second label; any other non-empty
					// gender shows the first.
					sexTV.setText(Utility.isNotNull(mBean.getGender())&&mBean.getGender().equals("female")?"女":"男");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.edit_info_sex_layout:
			// The listener uses the shared popupWindow field, so it dismisses the menu assigned
			// here when an item is picked.
			popupWindow=ViewUtil.showMenuDown(this, sexLayout,0,0, new MenuItemAdapter(this, sexArray), new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					sexTV.setText(sexArray[position]);
					popupWindow.dismiss();
				}
			});
			break;
		case R.id.edit_info_commit:
			if(validate()){
				commit();
			}
			break;
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, showing one toast; gender is not checked.
	 */
	private boolean validate(){
		boolean flag=false;
		
		if(Utility.isNull(phoneET.getText().toString())){
			showToastShort("请输入您的手机号码");
		}else if(!ElementUtil.isMobileNO(phoneET.getText().toString())){
			showToastShort("手机号码格式不正确");
		}else if(Utility.isNull(nameET.getText().toString())){
			showToastShort("请输入您的姓名");
		}else{
			flag=true;
		}
		
		return flag;
	}
	
	public void commit(){
		try {
			// Unless a mobile number is stored under SP_MAIN_MOBILE, nothing is sent and no
			// message appears. The phone typed in the form is what gets submitted, not this stored
			// value.
			String mobile=Utility.getStringFromLightDB(this, "SP_MAIN_MOBILE");
			if(Utility.isNotNull(mobile)){
				RequestBean rBean=new RequestBean();
		        
		        LinkedHashMap<String,Object> requestDataMap=new LinkedHashMap<String,Object>();
		        //请求的参数
		        requestDataMap.put("phone", phoneET.getText().toString());
		        requestDataMap.put("nickName", nameET.getText().toString());
		        // Exactly the first sexArray label gives male; any other text in sexTV gives
		        // female.
		        requestDataMap.put("gender", sexTV.getText().toString().equals("男")?"male":"female");
		        rBean.setRequestDataMap(requestDataMap);
		        rBean.setContext(this);
		        //请求地址
		        rBean.setRequestUrl("shipper/profile");
		        rBean.setNeedEncrypting(false);
		        rBean.setHttpType(3);
		        
		        serverDataManager.getDataFromServer(rBean, new DataCallback<BaseParserBean>() {
		            @Override
		            public void processData(int statusCode, BaseParserBean parserObject,String json) {
		            	// In mode 1, success starts MainActivity and closes this screen; in edit
		            	// mode it returns RESULT_OK to the caller before closing.
		            	if(statusCode==200){
		            		if(from==1){
		            			showToastShort("完善认证信息成功！");
		            			startActivity(new Intent(EditInfoActivity.this, MainActivity.class));
		            			back();
		            		}else{
		            			showToastShort("修改个人信息成功！");
		            			setResult(RESULT_OK);
		            			back();
		            		}
		            	}else {
		            		// judgeStatusCode gets the first chance to handle the code; the
		            		// mode-specific failure toast appears only when it returns false.
		            		if(!Utility.judgeStatusCode(EditInfoActivity.this,statusCode,json)){
		            			if(from==1){
		            				showToastShort("完善认证信息失败");
		            			}else{
		            				showToastShort("修改个人信息失败");
		            			}
		            		}
		            	}
		            }
		        },false);
			}
		} catch (Exception e) {
			 // Any exception while building or sending the request is logged, and the screen stays
			 // open with no message.
			 LogTool.e(TAG, e);
		}
	}

}
