package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Channel list whose rows can be pressed, held and dragged onto another row. A tap on a row's
 * edit or delete icon clicks that icon, since the adapter leaves the icons not clickable; any
 * other tap is the list's own item click.
 */
public class DragNDropListView extends ListView {
	private DragListener mDragListener;
	private DropListener mDropListener;

	/**
	 * Set on down and cleared on up, cancel or endSwipe; without it, moves and ups are swallowed.
	 */
	private boolean mTracking = false;
	private boolean mDragging = false;
	private int mStartPosition = INVALID_POSITION;
	private View mDragView;
	/**
	 * The icon under the down point, if any; a press that starts on it never becomes a drag.
	 */
	private View mTappedIcon;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public boolean areWeDragging() {
		return mDragging;
	}

	/**
	 * Ends the gesture being tracked: it ends in no drop and no item click.
	 */
	public void endSwipe() {
		mTracking = false;
		if (mDragging && mDragListener != null)
			mDragListener.onStopDrag(mDragView);
		mDragging = false;
		mDragView = null;
		// This cancels the list's own press, so no item click or long press fires after a swipe
		// ends.
		cancelListTouch();
	}

	/**
	 * The ListView gets a cancel in place of the rest of the gesture; obtain is paired with
	 * recycle.
	 */
	private void cancelListTouch() {
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	// The row's edit or delete icon under the point, if it is shown.
	private View iconAt(View row, int x, int y) {
		// Only these two icons take taps, and a hidden one is skipped.
		int[] ids = { R.id.editButton, R.id.deleteButton };
		for (int id : ids) {
			View icon = row.findViewById(id);
			if (icon != null && icon.getVisibility() == View.VISIBLE) {
				Rect r = new Rect();
				icon.getDrawingRect(r);
				// This converts the icon's rect into the list's coordinates, which are those of
				// ev's x and y.
				offsetDescendantRectToMyCoords(icon, r);
				if (r.contains(x, y))
					return icon;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = true;
			mDragging = false;
			mStartPosition = pointToPosition(x, y);
			mTappedIcon = null;
			if (mStartPosition != INVALID_POSITION) {
				// getChildAt takes an index among the visible rows, so the adapter position is
				// shifted by the first visible one.
				View row = getChildAt(mStartPosition - getFirstVisiblePosition());
				if (row != null)
					mTappedIcon = iconAt(row, x, y);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!mTracking)
				return true;
			// No drag starts from an icon, from outside a row, or from a row whose item is null;
			// the hold is timed from the down event.
			if (!mDragging && mTappedIcon == null && mStartPosition != INVALID_POSITION
					&& getAdapter().getItem(mStartPosition) != null
					&& ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
				// Held long enough: the row is picked up
				mDragging = true;
				mDragView = getChildAt(mStartPosition - getFirstVisiblePosition());
				// From here the list sees no more of the gesture, so it neither scrolls nor clicks
				// while a row is dragged.
				cancelListTouch();
				if (mDragListener != null)
					mDragListener.onStartDrag(mDragView);
			}
			if (mDragging) {
				if (mDragListener != null)
					mDragListener.onDrag(x, y, this);
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!mTracking)
				return true;
			mTracking = false;
			if (mDragging) {
				int to = pointToPosition(x, y);
				// A drop outside any row counts as a drop back on the start row.
				if (to == INVALID_POSITION)
					to = mStartPosition;
				mDragging = false;
				if (mDragListener != null)
					mDragListener.onStopDrag(mDragView);
				mDragView = null;
				if (mDropListener != null)
					mDropListener.onDrop(mStartPosition, to);
				return true;
			}
			if (mTappedIcon != null) {
				// The list's press is cancelled first, so the icon tap is not also an item click.
				cancelListTouch();
				mTappedIcon.performClick();
				return true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// endSwipe has already passed a cancel to the list.
			endSwipe();
			return true;
		}
		// Down events, moves before a pickup and plain taps reach the ListView for scrolling and
		// item clicks.
		return super.onTouchEvent(ev);
	}
}
