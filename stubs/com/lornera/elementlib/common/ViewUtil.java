// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class ViewUtil {

	/**
	 * Sets the width and height of v's current layout params in place (keeping their subclass).
	 */
	public static void autoLayoutParamsDirectly(View v, int width, int height) {
		if (v == null) {
			return;
		}
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		v.setLayoutParams(lp);
	}

	/** Hides the soft keyboard of the window the token belongs to; a null token does nothing. */
	public static void hideSoftInput(Context context, IBinder windowToken) {
		if (context == null || windowToken == null) {
			return;
		}
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(windowToken, 0);
			}
		} catch (Exception e) {
			LogTool.e("ViewUtil", e);
		}
	}

	/**
	 * Shows a drop-down list below anchor (offset by xoff, yoff) with the adapter's items and
	 * returns the popup already showing. The item listener is responsible for dismissing it; a
	 * touch outside also dismisses it.
	 */
	public static PopupWindow showMenuDown(Context context, View anchor, int xoff, int yoff,
			ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);

		int width = anchor != null && anchor.getWidth() > 0 ? anchor.getWidth()
				: ViewGroup.LayoutParams.WRAP_CONTENT;
		PopupWindow popupWindow = new PopupWindow(listView, width,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOutsideTouchable(true);
		try {
			popupWindow.showAsDropDown(anchor, xoff, yoff);
		} catch (Exception e) {
			LogTool.e("ViewUtil", e);
		}
		return popupWindow;
	}
}
