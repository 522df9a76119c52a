/*
 * Supplies the pull-to-refresh header for the base ElementListView. The override inflates the
 * app's own header layout and looks up its text, arrow image and progress bar into the fields the
 * base class declares.
 */
package com.lornera.wuliubao.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornera.elementlib.view.custom.ElementListView;
import com.lornera.wuliubao.R;

public class PullToRefreshListView extends ElementListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setHeaderView() {
		// The header is inflated with this list as parent but not attached, so its layout params
		// resolve against the list without adding it here.
		mRefreshViewContainer = (LinearLayout) ((LayoutInflater) getContext()
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pull_to_refresh_header, this, false);

		mRefreshView = (LinearLayout) mRefreshViewContainer
				.findViewById(R.id.pull_to_refresh_layout);
		mRefreshViewText = (TextView) mRefreshViewContainer
				.findViewById(R.id.pull_to_refresh_text);
		mArrow = (ImageView) mRefreshViewContainer
				.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshViewContainer
				.findViewById(R.id.pull_to_refresh_progress);
	}
}
