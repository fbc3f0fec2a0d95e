/*
 * Draws one circle per page of the attached ViewPager, centred horizontally and vertically, with
 * the current page filled and the others outlined. It registers itself as the pager's page change
 * listener, records the selected page, redraws, and passes every pager event on to a listener set
 * through setOnPageChangeListener. Sizes derive from a 4dp radius.
 */
package com.seltarel.cloud.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page; the current page's dot is filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 4dp in pixels: at density 2 this is 8 px, giving a stroke of about 2.67 px and dot centres
	 * 24 px apart.
	 */
	private float radius;
	private ViewPager viewPager;
	/**
	 * Because the indicator takes the pager's own listener slot, anyone else must register here to
	 * keep receiving page events.
	 */
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * getResources().getDisplayMetrics().density;
		paintPage.setStyle(Paint.Style.STROKE);
		paintPage.setStrokeWidth(radius / 3);
		paintPage.setColor(Color.GRAY);
		paintCurrent.setStyle(Paint.Style.FILL);
		paintCurrent.setColor(Color.rgb(0x33, 0x99, 0xCC));
	}

	public int getPageCount() {
		// 0 without a pager or adapter, and onDraw then draws nothing.
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		float step = radius * 3;
		// The first centre is offset so the span between the outer centres sits in the middle. For
		// width 300, 5 pages and radius 8, the step is 24, the span is 96, and the centres run
		// from 102 to 198. Padding is not taken into account.
		float left = (getWidth() - step * (count - 1)) / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? paintCurrent : paintPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Four radii leave room for a dot's diameter plus margin; radius 8 gives 32 px plus
		// vertical padding.
		int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// Replaces any listener already set on the pager.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Only valid after setViewPager, since viewPager is null until then.
		viewPager.setCurrentItem(item);
		// The page is recorded here as well as in onPageSelected, so the dot follows this call
		// directly.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// The dot moves on selection, not while a page is being dragged.
		currentPage = position;
		invalidate();
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
