/*
 * Shows one history tab (a label, a close icon and a document icon) and turns its touches into
 * select, delete or drag actions through the TouchInfo state machine. A press records where it
 * started and picks CLOSE or TAB depending on whether it landed at or right of the close icon's
 * left edge. Horizontal movement past the threshold asks the container to start a drag. Release
 * then selects, deletes or ends the drag, and always resets. setDraggableContainer must be called
 * before the first press, because press reads the container.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import java.lang.ref.WeakReference;

public class HistoryTab extends LinearLayout implements IDraggableContainer.IDraggableItem {

	public interface IHistoryTabEventHandler {
		public void selectMe(Object cd);
		public void deleteMe(Object cd);
	}
	
	/**
	 * Because this is null, the styled-attribute block in init never runs.
	 */
	private static final int[] STYLE_ID = null;
	private static final int LAYOUT_ID = R.layout.control_history_tab;
	
	private WeakReference<IDraggableContainer> mContainer;
	
	private TextView mTextView;
	private ImageView mCloseButton;
	private ImageView mDocIcon;
	/**
	 * Held weakly so the tab does not keep its handler alive; once the handler is collected,
	 * select and delete callbacks are silently skipped.
	 */
	private WeakReference<IHistoryTabEventHandler> mListener;
	private Object mClientData;
	TouchInfo mTouchInfo;

	public HistoryTab(Context context) {
		super(context);
		init(context, null);
	}

	public HistoryTab(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HistoryTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children here, which is what lets
		// the findViewById calls below find them.
		li.inflate(LAYOUT_ID, this);
		
		if (attrs != null && STYLE_ID != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ID);
			a.recycle();
		}

		mTextView = (TextView)findViewById(R.id.label);
		mCloseButton = (ImageView)findViewById(R.id.closeIcon);
		mDocIcon = (ImageView)findViewById(R.id.docIcon);

		mTouchInfo = new TouchInfo();
	}
	
	public void setClientData(Object cd) {
		mClientData = cd;
	}
	
	public Object getClientData() {
		return mClientData;
	}
	
	public void setHistoryTabEventListener(IHistoryTabEventHandler listener) {
		if(listener != null) {
			mListener = new WeakReference<IHistoryTabEventHandler>(listener);
		} else {
			mListener = null;
		}
	}
	
	private IHistoryTabEventHandler getHistoryTabEventListener() {
		IHistoryTabEventHandler listener = null;
		if (mListener != null) {
			listener = mListener.get();
		}
		return listener;
	}

    // IDraggableItem
	@Override
	public void setDraggableContainer(IDraggableContainer oc) {
		mContainer = new WeakReference<IDraggableContainer>(oc);
	}
	
	private IDraggableContainer draggableContainer() {
		// mContainer is null until setDraggableContainer has run, so calling this earlier throws.
		return mContainer.get();
	}
	
	@SuppressWarnings("deprecation")
	public void setDrawables(ColorStateList csList, StateListDrawable bgDrawable, StateListDrawable docIconDrawable) {
		setBackgroundDrawable(bgDrawable);
		mTextView.setTextColor(csList);
		// Clearing first makes ImageView reapply the drawable even when the same instance is
		// passed again.
		mDocIcon.setImageDrawable(null);
		mDocIcon.setImageDrawable(docIconDrawable);
	}
	
	/*
	 * Set the label text of the tab.
	 */
	public void setText(String text) {
		mTextView.setText(text);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// The action is not masked, so secondary-pointer actions fall to default and go straight
		// to super.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = mTouchInfo.press(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			result = mTouchInfo.cancel();
			break;
		case MotionEvent.ACTION_UP:
			result = mTouchInfo.release(event);
			break;
		case MotionEvent.ACTION_MOVE:
			result = mTouchInfo.move(event);
			break;
		case MotionEvent.ACTION_HOVER_ENTER:
			setHovered(true);
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			setHovered(false);
			break;
		default: break;
		}

		// Always offer event to super if we didn't handle it.
		if (!result) {
			// Lets the LinearLayout's own handling (click, long press) see anything TouchInfo
			// declined.
			result = super.onTouchEvent(event); 
		}

		return result;
	}

	static class State {
		final static int NONE = 0;
		final static int CLOSE = 1;
		final static int TAB = 2;
		final static int DRAG = 3;
	}

	class TouchInfo {
		/**
		 * Measured in raw pixels along x only; vertical movement never starts a drag.
		 */
		private static final float DRAG_THRESHOLD = 15.0f;
		private int mState;
		private float mCloseButtonWidth;
		private int mPointerId;
		/**
		 * Global positions use raw screen coordinates for the container's drag calls, while local
		 * positions are used for hit tests against this view.
		 */
		private PointF mOrgPosGlobal;
		private PointF mNewPosGlobal;
		private PointF mOrgPosLocal;
		private PointF mNewPosLocal;
		private Rect mRect;
		
		public TouchInfo() {
			mState = State.NONE;
			mCloseButtonWidth = 0;
			mPointerId = 0;
			mOrgPosGlobal = new PointF();
			mNewPosGlobal = new PointF();
			mOrgPosLocal = new PointF();
			mNewPosLocal = new PointF();
			mRect = new Rect();
		}

		private boolean isEventOnCloseButton(PointF localOrg) {
			if (!isEventOnTab(localOrg)) {
				return false;
			} else {
				mCloseButton.getHitRect(mRect);
                // Only the left edge is checked, so any point inside the tab at or right of it
                // counts. With the icon's left at 120, x=130.4 floors to 130 and gives CLOSE,
                // while x=119.9 floors to 119 and gives TAB.
                return mRect.left <= (int)Math.floor(localOrg.x);
			}
		}
		
		private boolean isEventOnTab(PointF localOrg) {
			getHitRect(mRect);
			// getHitRect is in parent coordinates; moving it to the origin makes it comparable
			// with event.getX/getY.
			mRect.offsetTo(0,0);
			return mRect.contains(Math.round(localOrg.x), Math.round(localOrg.y));
		}
		
		public boolean press(MotionEvent event) {
			if (event.getPointerCount() > 1) {
				cancel();
				return false;
			}
			// Refuses a new press while one is already being tracked, or while the container is
			// dragging any item.
			if (mState != State.NONE || draggableContainer().isDragging()) {
				return false;
			}
			setPressed(true);
			// all set up. Keep track of state.
			mOrgPosGlobal.x = event.getRawX();
			mOrgPosGlobal.y = event.getRawY();
			mOrgPosLocal.x = event.getX();
			mOrgPosLocal.y = event.getY();
			mPointerId = event.getPointerId(0);
			if (isEventOnCloseButton(mOrgPosLocal)) {
				mState = State.CLOSE;
			} else {
				mState = State.TAB;
			}
			
			return true;
		}

		
		private void tryBeginDrag(PointF posGlobal) {
			// If the container refuses, the state stays TAB and the next move past the threshold
			// retries.
			if (draggableContainer().dragBegin(HistoryTab.this, posGlobal) == true) {
				mState = State.DRAG;
			}
		}
		
		public boolean move(MotionEvent event) {
			if (event.getPointerCount() > 1) {
				cancel();
				return false;
			}
			if (mState == State.NONE || mState == State.CLOSE) {
				return false;
			}
			if (event.getPointerId(0) != mPointerId) {
				// ignore events from a pointer other than the one that pressed
				return false;
			}
			mNewPosGlobal.x = event.getRawX();
			mNewPosGlobal.y = event.getRawY();
			switch (mState) {
			case State.TAB:
				// Example: a press at raw x 200 and a move to 216 gives 16 > 15, so a drag is
				// attempted.
				if (Math.abs(mNewPosGlobal.x - mOrgPosGlobal.x) > DRAG_THRESHOLD) {
					tryBeginDrag(mNewPosGlobal);
				}
				break;
			case State.DRAG:
				draggableContainer().drag(HistoryTab.this, mNewPosGlobal);
				break;
			}
	    	// Moves are consumed even below the threshold, so super never sees them during a
	    	// tracked press.
	    	return true;	
		}

		public boolean release(MotionEvent event) {
			if (event.getPointerCount() > 1) {
				cancel();
				return false;
			}
			if (mState == State.NONE) {
				return false;
			}
			if (event.getPointerId(0) != mPointerId) {
				// ignore events from a pointer other than the one that pressed
				return false;
			}
			try {
				mNewPosGlobal.x = event.getRawX();
				mNewPosGlobal.y = event.getRawY();
				mNewPosLocal.x = event.getX();
				mNewPosLocal.y = event.getY();
				switch (mState) {
				case State.TAB:
					IHistoryTabEventHandler listener = getHistoryTabEventListener();
					// Selection fires only if the finger is still inside the tab, so sliding off
					// before release selects nothing.
					if(listener != null && isEventOnTab(mNewPosLocal)) {
						listener.selectMe(HistoryTab.this);
					}
					break;
				case State.DRAG:
					draggableContainer().dragEnd(HistoryTab.this, mNewPosGlobal);
					break;
				case State.CLOSE:
					listener = getHistoryTabEventListener();
					if(listener != null && isEventOnCloseButton(mNewPosLocal)) {
						listener.deleteMe(HistoryTab.this);
					}
					break;
				}
			} catch (Throwable t) {
			}
			mState = State.NONE;
			setPressed(false);
			return true;
		}

		public boolean cancel() {
			if (mState == State.NONE) {
				return false;
			}
			// Only an active drag involves the container; CLOSE and TAB just reset locally.
			if (mState == State.DRAG) {
				try {
					draggableContainer().dragCancel(HistoryTab.this);
				} catch (Throwable t) {
				}
			}
			mState = State.NONE;
			setPressed(false);
			return true;
		}
	}
}
