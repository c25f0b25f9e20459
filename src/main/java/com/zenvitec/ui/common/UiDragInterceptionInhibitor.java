/*
 * Tracks a single-pointer touch gesture on a target view and, once movement passes a threshold in
 * the chosen orientation, asks the target's parent to stop intercepting touch events so the
 * gesture stays with the target. The owner forwards each MotionEvent to onTouchEvent, and the
 * start point and dragging flag carry over from DOWN until UP or CANCEL.
 */
package com.zenvitec.ui.common;

import android.view.MotionEvent;
import android.view.View;

public class UiDragInterceptionInhibitor
{
	public final static int VERTICAL = 1;
	public final static int HORIZONTAL = 2;
	/**
	 * Equals 3; the switch below matches only the exact values 1, 2 and 3.
	 */
	public final static int BOTH = VERTICAL | HORIZONTAL;

	View mTarget;
	float mStartX;
	float mStartY;
	/**
	 * Distance in event coordinates, 20 by default; zero claims the gesture on DOWN without
	 * waiting for movement.
	 */
	int mThreshold;
	int mDragOrientation;
	boolean mDragging;

	public UiDragInterceptionInhibitor(View target, int direction)
	{
		this.mStartX = 0;
		this.mStartY = 0;
		this.mThreshold = 20;
		this.mDragging = false;

		this.mTarget = target;
		this.mDragOrientation = direction;
	}

	public void setThreshold(int value)
	{
		this.mThreshold = value;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Multi-touch events return false and leave the stored start point and flag as they were.
		if (event.getPointerCount() != 1)
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (this.mThreshold == 0)
				{
					this.mDragging = true;
					this.mTarget.getParent().requestDisallowInterceptTouchEvent(true);
				}
				else
				{
					this.mDragging = false;
					this.mStartX = event.getX();
					this.mStartY = event.getY();
				}

				break;

				case MotionEvent.ACTION_MOVE:
					if (this.mDragging == false)
					{
						float x = event.getX();
						float y = event.getY();

						float dx = Math.abs(x - this.mStartX);
						float dy = Math.abs(y - this.mStartY);

						switch (this.mDragOrientation)
						{
							case VERTICAL:
								// With threshold 20, a move of dx 5 and dy 25 starts a vertical
								// drag; dx 25 and dy 25 does not, because neither axis dominates.
								if (dy > this.mThreshold && dy > dx)
									this.mDragging = true;
								break;
							case HORIZONTAL:
								if (dx > this.mThreshold && dx > dy)
									this.mDragging = true;
								break;
							case BOTH:
								if (dx > this.mThreshold || dy > this.mThreshold)
									this.mDragging = true;
								break;
						}

						// The mDragging guard above means the parent is asked only once per
						// gesture.
						if (this.mDragging)
							this.mTarget.getParent().requestDisallowInterceptTouchEvent(true);
					}

					break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						this.mDragging = false;
						break;
		}

		// Every single-pointer event is reported as consumed, whatever its action.
		return true;
	}
}
