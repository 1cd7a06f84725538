// Stand-in for the paging-scroller library's PageIndicator (com.pagingscroller), which no
// package registry serves. Written from its callers in this app: one dot per page of a Pager,
// the current page's dot in the active colour.
package com.pagingscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

	private Pager pager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int activeColor = Color.WHITE;
	private int inactiveColor = Color.GRAY;
	private final float radius;
	private final float spacing;

	private final OnPageChangeListener listener = new OnPageChangeListener() {
		@Override
		public void onPageChange(Pager p) {
			invalidate();
		}

		@Override
		public void onPageCountChange(Pager p) {
			requestLayout();
			invalidate();
		}
	};

	public PageIndicator(Context context) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 4 * density;
		spacing = 8 * density;
		paint.setStyle(Paint.Style.FILL);
	}

	public void setPager(Pager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(listener);
		requestLayout();
		invalidate();
	}

	public void setPaintColor(int activeColor, int inactiveColor) {
		this.activeColor = activeColor;
		this.inactiveColor = inactiveColor;
		invalidate();
	}

	private int count() {
		return pager == null ? 0 : pager.getPageCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int n = count();
		int width = (int) Math.ceil(n * 2 * radius + Math.max(0, n - 1) * spacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = count();
		if (n == 0)
			return;
		float rowWidth = n * 2 * radius + (n - 1) * spacing;
		int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (innerWidth - rowWidth) / 2 + radius;
		float y = getPaddingTop() + innerHeight / 2f;
		int current = pager.getCurrentPage();
		for (int i = 0; i < n; i++) {
			paint.setColor(i == current ? activeColor : inactiveColor);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + spacing;
		}
	}
}
