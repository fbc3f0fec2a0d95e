/*
 * Returns false from both touch handlers while paging is disabled. The pager then neither
 * intercepts nor handles drags, while setCurrentItem still changes the page.
 */
package com.seltarel.cloud.frame;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so only the wizard's buttons change the page.
 */
public class MViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With paging off, the && stops before super is called, so no drag state is ever started.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
