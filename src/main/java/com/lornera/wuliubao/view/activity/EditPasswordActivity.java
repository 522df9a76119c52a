/*
 * Changes the account password. validate checks the three fields against each other and against
 * the copy stored under SP_MAIN_PASSWORD, then editPassword sends the old and new values to
 * account/password. On a 200 reply the stored password and account info are cleared, LoginActivity
 * is brought up, and both this screen and MainActivity close, so the user has to sign in again.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.BaseParserBean;

import java.util.LinkedHashMap;

public class EditPasswordActivity extends BaseActivity{
	
	private EditText oldET;
	private EditText newET;
	private EditText againET;
	private Button commitBtn;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_edit_password);
		
		oldET=(EditText) findViewById(R.id.edit_password_old);
		newET=(EditText) findViewById(R.id.edit_password_new);
		againET=(EditText) findViewById(R.id.edit_password_again);
		commitBtn=(Button) findViewById(R.id.edit_password_commit);
		
		commitBtn.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		showBackBtn();
		setTitle("密码修改");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.edit_password_commit:
			if(validate()){
				editPassword();
			}
			break;
		}
	}
	
	/**
	 * Checks stop at the first failure with one toast each. With old password abc123: new abc12
	 * fails the six-character minimum, new abc123 fails as unchanged, and new abc1234 confirmed as
	 * abc1235 fails the match check.
	 */
	private boolean validate(){
		boolean flag=false;
		
		if(Utility.isNull(oldET.getText().toString())){
			showToastShort("请输入原密码");
		}else if(!Utility.getStringFromLightDB(this, "SP_MAIN_PASSWORD").equals(oldET.getText().toString())){
			showToastShort("原密码输入错误");
		}else if(Utility.isNull(newET.getText().toString())){
			showToastShort("请输入新密码");
		}else if(newET.getText().toString().length()<6){
			showToastShort("密码位数至少为6位");
		}else if(newET.getText().toString().equals(oldET.getText().toString())){
			showToastShort("新密码与原密码一样");
		}else if(Utility.isNull(againET.getText().toString())){
			showToastShort("请重新输入一遍");
		}else if(!newET.getText().toString().equals(againET.getText().toString())){
			showToastShort("重新输入的密码与新密码不符");
		}else{
			flag=true;
		}
		
		return flag;
	}
	
	public void editPassword(){
		try {
			RequestBean rBean=new RequestBean();
	        
	        LinkedHashMap<String,Object> requestDataMap=new LinkedHashMap<String,Object>();
	        //请求的参数
	        requestDataMap.put("oldPassword", oldET.getText().toString());
	        requestDataMap.put("newPassword", newET.getText().toString());
	        rBean.setRequestDataMap(requestDataMap);
	        rBean.setContext(this);
	        //请求地址
	        rBean.setRequestUrl("account/password");
	        rBean.setNeedEncrypting(false);
	        rBean.setHttpType(3);
	        
	        serverDataManager.getDataFromServer(rBean, new DataCallback<BaseParserBean>() {
	            @Override
	            public void processData(int statusCode, BaseParserBean parserObject,String json) {
	            	try {
	            		if(statusCode==200){
	            			showToastShort("修改密码成功！");
	            			
	            			// setResult runs before back() so the caller receives RESULT_OK. The
	            			// stored credentials are cleared before LoginActivity starts, which
	            			// leaves no saved password behind.
	            			setResult(RESULT_OK);
	            			Utility.removeValueFromLightDB(EditPasswordActivity.this, "SP_MAIN_PASSWORD");
	            			Utility.setAccountInfo(EditPasswordActivity.this, null);
	            			
		            		Intent intent=new Intent(EditPasswordActivity.this, LoginActivity.class);
							// CLEAR_TOP removes the activities above an existing LoginActivity in
							// the task instead of adding another copy on top.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							back();
							// MainActivity is reached through its static instance; when that is
							// null there is no main screen to close.
							if(MainActivity.getMainInstance()!=null){
								MainActivity.getMainInstance().finish();
							}
	            		}else{
	            			// The generic failure toast appears only when judgeStatusCode returns
	            			// false, meaning it did not handle the code itself.
	            			if(!Utility.judgeStatusCode(EditPasswordActivity.this,statusCode,json)){
	            				showToastShort("修改密码失败");
	            			}
	            		}
	        		} catch (Exception e) {
	        			 // Errors while handling the reply are logged here, and the screen stays
	        			 // open.
	        			 LogTool.e(TAG, e);
	        		}
	            }
	        },false);
		} catch (Exception e) {
			 // Errors while building or sending the request are only logged; no toast is shown.
			 LogTool.e(TAG, e);
		}
	}
}
