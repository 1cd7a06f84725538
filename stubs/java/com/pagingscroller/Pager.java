// Stand-in for the paging-scroller library's Pager (com.pagingscroller), which no package
// registry serves. Written from its callers in this app: a horizontal scroller whose pages are
// each as wide as the pager; a released drag or fling settles on a page.
package com.pagingscroller;

import java.util.ArrayList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class Pager extends HorizontalScrollView {

	private final LinearLayout pages;
	private final ArrayList<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
	private int currentPage = 0;
	private int startPage = 0;
	private int lastWidth = 0;
	private boolean touching = false;
	private VelocityTracker velocityTracker;
	private final int minFlingVelocity;

	public Pager(Context context) {
		this(context, null);
	}

	public Pager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pages = new LinearLayout(context);
		pages.setOrientation(LinearLayout.HORIZONTAL);
		addView(pages, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void addPage(View page) {
		int width = getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
		pages.addView(page, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners))
			l.onPageCountChange(this);
	}

	public View getView(int i) {
		return pages.getChildAt(i);
	}

	public int getPageCount() {
		return pages.getChildCount();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// every page gets the pager's width
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			for (int i = 0; i < pages.getChildCount(); i++) {
				ViewGroup.LayoutParams lp = pages.getChildAt(i).getLayoutParams();
				if (lp.width != width)
					lp.width = width;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// keep the current page in view when the pager's width changes
		if (getWidth() != lastWidth) {
			lastWidth = getWidth();
			if (!touching)
				scrollTo(currentPage * pageWidth(), 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// follows every gesture, including the ones a page handles itself
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			startPage = currentPage;
			if (velocityTracker != null)
				velocityTracker.recycle();
			velocityTracker = VelocityTracker.obtain();
		}
		if (velocityTracker != null)
			velocityTracker.addMovement(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
			return super.onTouchEvent(ev);

		// let the scroll view end its drag without a fling of its own, then settle on a page
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();

		float velocity = 0;
		if (velocityTracker != null) {
			velocityTracker.computeCurrentVelocity(1000);
			velocity = velocityTracker.getXVelocity();
		}
		int target;
		if (action == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity)
			target = velocity < 0 ? startPage + 1 : startPage - 1;
		else
			target = nearestPage();
		settle(target);
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// a scroll made without a finger that lands on a page boundary moves to that page
		int width = pageWidth();
		if (!touching && width > 0 && l % width == 0)
			setCurrentPage(l / width);
	}

	private int pageWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int nearestPage() {
		int width = pageWidth();
		if (width <= 0)
			return currentPage;
		return (getScrollX() + width / 2) / width;
	}

	private void settle(int page) {
		setCurrentPage(page);
		scrollTo(currentPage * pageWidth(), 0);
	}

	private void setCurrentPage(int page) {
		if (page > getPageCount() - 1)
			page = getPageCount() - 1;
		if (page < 0)
			page = 0;
		if (page == currentPage)
			return;
		currentPage = page;
		for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners))
			l.onPageChange(this);
	}
}
