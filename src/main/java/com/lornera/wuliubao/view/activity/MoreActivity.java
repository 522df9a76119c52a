/*
 * Shows the more-options screen, whose cancel button logs the user out or opens the login screen
 * depending on whether a session cookie is stored. refreshLoginStatus sets that button's label and
 * colors from the same stored cookie and runs on every onResume, so the button reflects a login
 * made in LoginActivity once the user comes back.
 */
package com.lornera.wuliubao.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lornera.elementlib.common.ElementNetUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.wuliubao.R;
import com.lornera.wuliubao.common.Utility;

public class MoreActivity extends BaseActivity
{

    private LinearLayout personalInfoLayout;
    private Button cancelBtn;

    @Override
    protected void initView()
    {
        setContentView(R.layout.activity_more);
        personalInfoLayout = (LinearLayout) findViewById(R.id.more_personal_info);
        cancelBtn = (Button) findViewById(R.id.more_cancel);
        personalInfoLayout.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    protected void initData()
    {
        showBackBtn();
        setTitle("更多");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.more_personal_info:
                break;
            case R.id.more_cancel:
                // A non-empty SP_MAIN_COOKIE counts as logged in and leads to a confirmation
                // dialog; otherwise the login screen opens directly.
                if (Utility.isNotNull(Utility.getStringFromLightDB(this, "SP_MAIN_COOKIE")))
                {
                    currentDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("是否要退出登录？？")
                            .setNegativeButton(R.string.btn_str_cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    currentDialog.dismiss();
                                }
                            }).setPositiveButton(R.string.btn_str_sure, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    try
                                    {
                                        currentDialog.dismiss();

                                        // Only the saved password is removed; the mobile number
                                        // stays, so LoginActivity fills in the number and leaves
                                        // the password empty.
                                        Utility.removeValueFromLightDB(MoreActivity.this, "SP_MAIN_PASSWORD");
                                        // 清空本地的session
                                        ElementNetUtil.setCookie(MoreActivity.this, null);
                                        refreshLoginStatus();
                                        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
                                        // existing LoginActivity in the task; MainActivity is also
                                        // finished through its static instance, and if that
                                        // instance is null the catch below logs the exception.
                                        startActivity(new Intent(MoreActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        back();
                                        MainActivity.getMainInstance().finish();
                                    }
                                    catch (Exception e)
                                    {
                                        LogTool.e(TAG, e);
                                    }
                                }
                            }).show();
                }
                else
                {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Label and colors follow SP_MAIN_COOKIE: empty gives the filled red login button, otherwise
     * the outlined logout button. LoginActivity removes that key whenever it opens.
     */
    private void refreshLoginStatus()
    {
        if (Utility.isNotNull(Utility.getStringFromLightDB(this, "SP_MAIN_COOKIE")))
        {
            cancelBtn.setText("注　销");
            cancelBtn.setBackgroundResource(R.drawable.btn_empty_red_bg_selector);
            cancelBtn.setTextColor(getResources().getColorStateList(R.drawable.red_white_color_selector));
        }
        else
        {
            cancelBtn.setText("登　录");
            cancelBtn.setBackgroundResource(R.drawable.btn_red_bg_selector);
            cancelBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    public void clickItem(View v)
    {

    }

    /**
     * Places a call to the number in the hotline string resource through Utility.callPhone.
     */
    public void clickHotline(View v)
    {
        Utility.callPhone(this, getResources().getString(R.string.hotline));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also runs on return from LoginActivity, so the button label updates without recreating
        // this screen.
        refreshLoginStatus();
    }

}
