// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.view.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lornera.elementlib.common.LogTool;

/**
 * Base of the tab host activity: the tab contents are activities embedded through the
 * LocalActivityManager, their decor views shown in contentLayout (no TabHost). onCreate calls
 * initView() and then initData(). currentTabId is -1 until a tab has been shown.
 */
@SuppressWarnings("deprecation")
public abstract class ElementTabActivity extends ActivityGroup implements View.OnClickListener {

	protected String TAG = getClass().getSimpleName();

	protected int currentTabId = -1;
	protected ViewGroup contentLayout;
	protected long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	protected abstract void initView();

	protected abstract void initData();

	public abstract void showTab(int tabId);

	protected abstract void changeTabUI(int tabId, boolean isSelected);

	/**
	 * Selects tabId (when it is not already current) and shows activityClass in contentLayout; a
	 * null class only switches the tab UI.
	 */
	@SuppressWarnings("rawtypes")
	public void showTab(int tabId, Class activityClass) {
		try {
			if (tabId == currentTabId) {
				return;
			}
			if (currentTabId >= 0) {
				changeTabUI(currentTabId, false);
			}
			currentTabId = tabId;
			changeTabUI(currentTabId, true);
			if (activityClass != null) {
				// The id is the class name: the app restarts a tab (on a push) under that same id.
				Intent intent = new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				showView(getLocalActivityManager().startActivity(activityClass.getName(),
						intent).getDecorView());
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	/** Replaces contentLayout's children with v at full size. */
	public void showView(View v) {
		if (contentLayout == null || v == null) {
			return;
		}
		if (v.getParent() instanceof ViewGroup && v.getParent() != contentLayout) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		contentLayout.removeAllViews();
		contentLayout.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		contentLayout.setVisibility(View.VISIBLE);
	}

	protected void back() {
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}
}
