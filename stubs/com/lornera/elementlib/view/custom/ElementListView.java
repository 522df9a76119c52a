// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header: the constructor lets the subclass build the header in
 * setHeaderView() and adds mRefreshViewContainer as the list's header.
 */
public abstract class ElementListView extends ListView {

	protected LinearLayout mRefreshViewContainer;
	protected LinearLayout mRefreshView;
	protected TextView mRefreshViewText;
	protected ImageView mArrow;
	protected ProgressBar mRefreshViewProgress;

	public ElementListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHeaderView();
		if (mRefreshViewContainer != null) {
			addHeaderView(mRefreshViewContainer);
		}
	}

	protected abstract void setHeaderView();
}
