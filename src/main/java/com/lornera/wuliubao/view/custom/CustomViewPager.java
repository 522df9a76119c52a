/*
 * A ViewPager whose swipe paging can be switched off: while the flag is false, both touch hooks
 * return false without calling the ViewPager's own handling, so drags neither get intercepted nor
 * turn pages, but page changes made in code still work.
 */
package com.lornera.wuliubao.view.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭手势翻页的 ViewPager（setCurrentItem 不受影响）
 */
public class CustomViewPager extends ViewPager {
	/**
	 * True by default, so the pager acts like a plain ViewPager until setPagingEnabled(false); the
	 * flag is read afresh on every touch event.
	 */
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onTouchEvent(ev);
	}
}
