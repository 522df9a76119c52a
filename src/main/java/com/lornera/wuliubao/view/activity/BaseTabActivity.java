/*
 * Base tab host activity. It shows tab content in contentLayout by starting each tab's activity in
 * the local activity manager and displaying that activity's decor view. It also offers one
 * reusable progress dialog and a short toast helper. The tab main_tab_publish1 shows no content at
 * all.
 */
package com.lornera.wuliubao.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.model.ServerDataManager;
import com.lornera.elementlib.view.activity.ElementTabActivity;
import com.lornera.wuliubao.R;

public class BaseTabActivity extends ElementTabActivity {

    public ServerDataManager serverDataManager;
    public PopupWindow popupWindow;

    public Dialog progressDialog;


    public Dialog currentDialog;

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    public void showProgressDialog(String msg) {

        try {// 捕获异常，防止当调用此方法时，所在Activity已经销毁了。
            // The dialog is built only once and then reused. If the activity is finishing and no
            // dialog exists yet, the lookup below throws and the exception is caught.
            if (!isFinishing() && progressDialog == null) {
                progressDialog = new Dialog(this, R.style.dialog_common);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.common_dialog_progress);
            }

            TextView msgTV = (TextView) progressDialog.findViewById(R.id.common_dialog_progress_msg);
            // A null or empty message hides the text line and leaves the rest of the layout
            // visible.
            if (msg != null && msg.length() > 0) {
                msgTV.setVisibility(View.VISIBLE);
                msgTV.setText(msg);
            } else {
                msgTV.setVisibility(View.GONE);
            }
            // 显示ProgressDialog
            if (this != null && progressDialog != null){
                progressDialog.show();
            }
        } catch (Exception e) {
            LogTool.e(TAG, e);
        }

    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Setting the field to null makes the next showProgressDialog build a fresh dialog.
            progressDialog = null;
        }
    }



    public void showToastShort(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTab(int tabId){}

    @Override
    protected void changeTabUI(int tabId,boolean isSelected){}

    /**
     * 显示主Activity中的TabActivity中的Tab
     *
     * @param tabId
     */
    @Override
    public void showTab(int tabId, Class activityClass) {
        try {
            // Selecting the tab that is already current does nothing.
            if (tabId != currentTabId) {

                // A negative currentTabId means no tab has been selected yet, so there is nothing
                // to unselect.
                if (currentTabId >= 0)
                    changeTabUI(currentTabId, false);

                currentTabId = tabId;

                changeTabUI(currentTabId, true);

                // This tab clears and hides the content area instead of starting an activity, so
                // activityClass is ignored for it.
                if(currentTabId==R.id.main_tab_publish1){
                    contentLayout.removeAllViews();
                    contentLayout.setVisibility(View.GONE);
                }else {
                    Intent intent = new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The package prefix plus the class's simple name gives each class a fixed id,
                    // so the local activity manager reuses the embedded activity under that id
                    // when the tab returns.
                    showView(getLocalActivityManager().startActivity("com.lornera.wuliubao.view.activity." + activityClass.getSimpleName(), intent).getDecorView());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showView(View v) {
        // Only one view is shown at a time. The old content is removed, the new view fills the
        // layout, and the area is made visible again after the publish tab hid it.
        contentLayout.removeAllViews();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.addView(v, lp);
        contentLayout.setVisibility(View.VISIBLE);
    }


}
