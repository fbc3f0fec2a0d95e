package com.seltarel.cloud.frame;

import android.support.v4.view.ViewPager;

/**
 * An indicator gets the pager's page events directly as its listener. setOnPageChangeListener lets
 * one more listener receive them forwarded.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     */
	public void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     */
	public void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set the current page of both the ViewPager and indicator.
     */
    public void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    public void notifyDataSetChanged();
    
}
