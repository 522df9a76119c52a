// Replaces the handmark Android-PullToRefresh library (com.handmark.pulltorefresh.library): the base view, without the pull gesture.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout holding one refreshable view. As in the library's upstream master,
 * setRefreshing(...) puts the view into the refreshing state and calls the refresh listener at
 * once; onRefreshComplete() leaves that state. There is no header and no pull gesture.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(final PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private static final ILoadingLayout NO_LABELS = new ILoadingLayout() {
		@Override
		public void setLastUpdatedLabel(CharSequence label) {
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
		}
	};

	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Builds the wrapped view; the layout attributes of this view are passed on to it. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final Mode getMode() {
		return mMode;
	}

	public final void setMode(Mode mode) {
		// Only stores the mode, which here just picks the OnRefreshListener2 callback; the library
		// also rebuilds its header and footer for the new mode.
		mMode = mode;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return NO_LABELS;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * Starts a refresh from code: unless one is already running, marks the view refreshing and
	 * calls the refresh listener synchronously. doScroll only scrolled the header into view.
	 */
	public final void setRefreshing(boolean doScroll) {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}
}
