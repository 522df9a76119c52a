/*
 * Signs a user in from the mobile-number and password form, and opens registration or password
 * recovery from the other two controls. initData first drops the stored session cookie and fills
 * the form from saved values; the commit button runs validate and, only when it passes, doLogin. A
 * 200 reply to the credential request saves both values, resets the account info, registers the
 * mobile number as the push alias, then calls getInfo and ping. getInfo stores the returned
 * profile and is the step that opens MainActivity, so a failed profile fetch keeps the user on
 * this screen even after the credentials were accepted.
 */
package com.lornera.wuliubao.view.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lornera.elementlib.common.ElementUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.control.listener.NetConnectListener;
import com.lornera.elementlib.control.listener.ProgressDialogListener;
import com.lornera.elementlib.domain.RequestBean;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.domain.BaseParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;

import java.util.LinkedHashMap;
import java.util.Set;

public class LoginActivity extends BaseActivity
{

    private EditText mobileET;
    private EditText passwordET;
    private LinearLayout registerLayout;
    private LinearLayout forgetLayout;
    private Button commitBtn;

    @Override
    protected void initView()
    {
        setContentView(R.layout.activity_login);
        mobileET = (EditText) findViewById(R.id.login_mobile);
        passwordET = (EditText) findViewById(R.id.login_password);
        registerLayout = (LinearLayout) findViewById(R.id.login_register);
        forgetLayout = (LinearLayout) findViewById(R.id.login_forget);
        commitBtn = (Button) findViewById(R.id.login_commit);
        registerLayout.setOnClickListener(this);
        forgetLayout.setOnClickListener(this);
        commitBtn.setOnClickListener(this);
    }

    @Override
    protected void initData()
    {
        setTitle("登录");
        // 去掉本地的sessionId
        Utility.removeValueFromLightDB(this, "SP_MAIN_COOKIE");
        // Saved values come from the last successful doLogin; logout in MoreActivity removes only
        // the password, so after it just the number is filled in.
        String mobileStr = Utility.getStringFromLightDB(this, "SP_MAIN_MOBILE");
        String passwordStr = Utility.getStringFromLightDB(this, "SP_MAIN_PASSWORD");
        if (Utility.isNotNull(mobileStr))
        {
            mobileET.setText(mobileStr);
            mobileET.setSelection(mobileStr.length());
        }
        // The password is filled only together with a saved number, and the cursor is put at the
        // end of each filled field.
        if (Utility.isNotNull(mobileStr) && Utility.isNotNull(passwordStr))
        {
            passwordET.setText(passwordStr);
            passwordET.setSelection(passwordStr.length());
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.login_register:
                // 注册
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.login_forget:
                // 忘记密码
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.login_commit:
                // doLogin runs only when every check in validate passes; otherwise validate has
                // already shown the reason in a toast.
                if (validate())
                {
                    doLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, which alone is reported: empty number, a
     * number ElementUtil.isMobileNO rejects, empty password, then a password shorter than six
     * characters. For example a valid number with password "12345" passes the first three checks
     * and fails on length, so the method returns false.
     */
    private boolean validate()
    {
        boolean flag = false;
        if (Utility.isNull(mobileET.getText().toString()))
        {
            showToastShort("请输入手机号码");
        }
        else if (!ElementUtil.isMobileNO(mobileET.getText().toString()))
        {
            showToastShort("手机号码格式不正确");
        }
        else if (Utility.isNull(passwordET.getText().toString()))
        {
            showToastShort("请输入密码");
        }
        else if (passwordET.getText().toString().length() < 6)
        {
            showToastShort("密码位数至少为6位");
        }
        else
        {
            flag = true;
        }
        return flag;
    }

    private void doLogin()
    {
        try
        {
            // The credentials go as an ordered map to the "authentication" path; this request and
            // getInfo set setNeedSetCookie(true), while ping sets it false.
            RequestBean requestBean = new RequestBean();
            LinkedHashMap<String, Object> requestData = new LinkedHashMap<String, Object>();
            requestData.put("username", mobileET.getText().toString());
            requestData.put("password", passwordET.getText().toString());
            requestBean.setRequestDataMap(requestData);
            requestBean.setContext(this);
            requestBean.setRequestUrl("authentication");
            requestBean.setNeedEncrypting(false);
            requestBean.setNeedSetCookie(true);
            requestBean.setHttpType(3);
            serverDataManager.getDataFromServer(requestBean, new DataCallback<BaseParserBean>()
            {

                @Override
                public void processData(int statusCode, BaseParserBean parserObject, String json)
                {
                    // Only status 200 counts as success; any other code goes to
                    // Utility.judgeStatusCode, and the generic network message appears only when
                    // that returns false.
                    if (statusCode == 200)
                    {
                        showToastShort("登录成功！");
                        // 将手机号和密码保存到本地
                        Utility.saveStringToLightDB(LoginActivity.this, "SP_MAIN_MOBILE", mobileET.getText()
                                .toString());
                        Utility.saveStringToLightDB(LoginActivity.this, "SP_MAIN_PASSWORD", passwordET.getText()
                                .toString());
                        // Account info is reset to null here; getInfo fills it with the parsed
                        // profile once that request returns 200.
                        Utility.setAccountInfo(LoginActivity.this, null);
                        // 以手机号设置推送别名
                        JPushInterface.setAlias(LoginActivity.this, mobileET.getText().toString(), new TagAliasCallback()
                        {
                            @Override
                            public void gotResult(int responseCode, String alias, Set<String> arg2)
                            {
                                // The alias result is only logged, so a failed alias does not stop
                                // the login flow.
                                Log.i("JPush", "set alias: " + responseCode + " msg: " + alias);
                            }
                        });
                        // Both follow-up requests are started here one after the other; neither is
                        // started from the other's callback.
                        getInfo();
                        ping();
                    }
                    else
                    {
                        if (!Utility.judgeStatusCode(LoginActivity.this, statusCode, json))
                        {
                            showToastShort("网络连接失败");
                        }
                    }
                }
            }, false);
        }
        catch (Exception e)
        {
            LogTool.e(TAG, e);
        }
    }

    /**
     * Fetches the shipper profile with a GET and parses it into UserInfoParserBean. MainActivity
     * opens only on 200 with a non-null parsed bean; a 200 with nothing parsed leaves the screen
     * as it is and shows no message.
     */
    public void getInfo()
    {
        try
        {
            RequestBean requestBean = new RequestBean();
            requestBean.setContext(this);
            requestBean.setRequestUrl("shipper/profile");
            requestBean.setParseClass(UserInfoParserBean.class);
            requestBean.setNeedEncrypting(false);
            requestBean.setNeedSetCookie(true);
            requestBean.setHttpType(1);
            serverDataManager.getDataFromServerHttpGet(requestBean, new DataCallback<UserInfoParserBean>()
            {

                @Override
                public void processData(int statusCode, UserInfoParserBean parserObject, String json)
                {
                    try
                    {
                        if (statusCode == 200)
                        {
                            if (parserObject != null)
                            {
                                Utility.setAccountInfo(LoginActivity.this, parserObject);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                LoginActivity.this.back();
                            }
                        }
                        else
                        {
                            Utility.judgeStatusCode(LoginActivity.this, statusCode, json);
                        }
                    }
                    catch (Exception e)
                    {
                        LogTool.e(TAG, e);
                    }
                }
            }, false);
        }
        catch (Exception e)
        {
            LogTool.e(TAG, e);
        }
    }

    /**
     * Sends a request to the ping path through its own ServerDataManager built on the host_url
     * resource, whose progress and network listeners do nothing; the reply is ignored.
     */
    public void ping()
    {
        RequestBean requestBean = new RequestBean();
        requestBean.setContext(this);
        requestBean.setRequestUrl("shipper/profile/ping");
        requestBean.setParseClass(UserInfoParserBean.class);
        requestBean.setNeedEncrypting(false);
        requestBean.setNeedSetCookie(false);
        requestBean.setHttpType(5);
        // This local manager hides the activity's serverDataManager field within this method.
        ServerDataManager serverDataManager;
        serverDataManager = new ServerDataManager(this, getResources().getString(R.string.host_url), new ProgressDialogListener()
        {

            @Override
            public void show(String title)
            {

            }

            @Override
            public void dismiss()
            {

            }
        }, new NetConnectListener(this)
        {

            @Override
            public void onSuccess()
            {

            }

            @Override
            public void onFailure()
            {

            }
        });
        serverDataManager.getDataFromServer(requestBean, new DataCallback<UserInfoParserBean>()
        {

            @Override
            public void processData(int statusCode, UserInfoParserBean parserObject, String json)
            {

            }
        }, false);

    }
}
