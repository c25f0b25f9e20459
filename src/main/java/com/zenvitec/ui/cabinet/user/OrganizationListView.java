/*
 * A ListView that, when sorting is enabled, lets the user long-press a row and drag a floating
 * snapshot of it. The DOWN event is kept by storeMotionEvent because the long-press callback
 * carries no coordinates, and onItemLongClick then calls startDrag. startDrag draws the row into a
 * bitmap, shows it as an ImageView added through the WindowManager, and reports the start position
 * to the drag listener. Later MOVE events go to duringDrag, which moves the image, auto-scrolls
 * near the edges and reports the hovered position; UP, CANCEL or OUTSIDE end the drag in stopDrag,
 * and only UP reports a drop. Each listener callback returns a position that replaces
 * mPositionFrom.
 */
package com.zenvitec.ui.cabinet.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvitec.ui.cabinet.SimpleDragListener;

/**
 * 並び替え可能なListView。
 */
public class OrganizationListView extends ListView implements AdapterView.OnItemLongClickListener{
	private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	/** ========== メンバー変数 ========== */
	private boolean					mSortable			= false;				//!< 並び替え可能状態か。
	private boolean					mDragging			= false;				//!< ドラッグ中か。
	/**
	 * Starts as a default SimpleDragListener; setDragListener may replace it with null, and every
	 * callback site checks for that.
	 */
	private SimpleDragListener		mDragListener 		= new SimpleDragListener(); //!< ドラッグリスナー。
	/**
	 * Half-transparent white by default; it is applied only as the background of the floating drag
	 * image.
	 */
	private int						mBitmapBackgroundColor = Color.argb(128, 255, 255, 255);	//!< ドラッグビットマップの背景色。
	private Bitmap					mDragBitmap			= null;				//!< ドラッグ画像。
	private ImageView				mDragImageView		= null;				//!< ドラッグImageView。
	private WindowManager.LayoutParams	mLayoutParams	= null;				//!< ドラッグ画像に適用するレイアウト。
	/**
	 * Adapter position being dragged; set in startDrag and then replaced by each listener
	 * callback's return value.
	 */
	private int						mPositionFrom		= AdapterView.INVALID_POSITION;	//!< ドラッグ前のポジション。
	private MotionEvent				mActionDownEvent 	= null;				//!< DOWNイベント。
    /**
     * Height of the dragged row, read in startDrag; half of it is added to the floating image's y
     * offset.
     */
    private int _dragViewHeight = 0;									//!< 保管するドラッグビットマップの高さ。
	
	/** ========== メソッド ========== */
	/**
	 * コンストラクタ。
	 * @param context
	 */
	public OrganizationListView(Context context) {
		super(context);
		setOnItemLongClickListener(this);
	}

	public OrganizationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public OrganizationListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemLongClickListener(this);
	}

	public OrganizationListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		setOnItemLongClickListener(this);
	}

	/**
	 * ドラッグリスナー設定。
	 * @param listener
	 */
	public void setDragListener(SimpleDragListener listener) {
		mDragListener = listener;
	}

	/**
	 * Sortableの設定。
	 * @param sortable
	 */
	public void setSortable(boolean sortable) {
		mSortable = sortable;
	}
	
	/**
	 * ドラッグビットマップの背景色。
	 */
	@Override
	public void setBackgroundColor(int color) {
		// Does not call super, so the list's own background is left unchanged; the color only
		// reaches the drag ImageView created in startDrag.
		mBitmapBackgroundColor = color;
	}
	
	/**
	 * Sortableの取得。
	 * @return 並び替え可能状態ならtrue。
	 */
	public boolean getSortable() {
		return mSortable;
	}

	/**
	 * MotionEventからポジションに変換。
	 * @param MotionEvent
	 * @return アイテムのポジション。
	 */
	private int eventToPosition(MotionEvent ev) {
		return pointToPosition((int) ev.getX(), (int) ev.getY());
	}

	/**
	 * Touchイベント。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With sorting off, every event goes straight to ListView and no drag state is touched.
		if (!mSortable) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN is only recorded and then falls through to super, so ListView still runs the
			// long-press detection that leads to onItemLongClick.
			storeMotionEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true while dragging keeps ListView from scrolling or selecting on its own.
			if (duringDrag(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (stopDrag(ev, true)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// CANCEL and OUTSIDE end the drag without calling onStopDrag.
			if (stopDrag(ev, false)) {
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * アイテムの長押しイベント。
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mSortable) {
			return false;
		}
		// Returning startDrag's result consumes the long click only when a drag actually started.
		return startDrag(null);
	}

	/**
	 * MotionEventの保存。ここに渡されるマウスダウンから直接onItemLongClickは呼ばれない。
	 * onItemLongClickからの呼び出しと判定するためにマウスポジションを保存しておく。
	 * @param ev
	 */
	private void storeMotionEvent(MotionEvent ev) {
		if (mActionDownEvent != null) {
			// The previous copy is recycled before a new one is obtained, because
			// MotionEvent.obtain hands out pooled events that should be released.
			mActionDownEvent.recycle();
		}
		mActionDownEvent = MotionEvent.obtain(ev);
	}

	/**
	 * ドラッグ開始。
	 * @param ev 不使用。
	 * @return ドラッグを開始したらtrue。
	 */
	private boolean startDrag(MotionEvent ev) {
		// 移動対象のViewを取得
		mPositionFrom = eventToPosition(mActionDownEvent);
		// A DOWN point that hit no row gives INVALID_POSITION (-1), so nothing is dragged and the
		// long click is left unconsumed.
		if (mPositionFrom < 0) {
			return false;
		}
		mDragging = true;
		View origView = getChildByIndex(mPositionFrom);

		// Viewをもとに壁紙用のImageViewを作成
		Canvas canvas = new Canvas();
		WindowManager windowManager = getWindowManager();
		_dragViewHeight = origView.getHeight();
		mDragBitmap = Bitmap.createBitmap(
				origView.getWidth(), _dragViewHeight, DRAG_BITMAP_CONFIG);
		canvas.setBitmap(mDragBitmap);
		origView.draw(canvas);

		// ImageViewを壁紙に設定
		if (mDragImageView != null) {
			// A leftover image from an earlier drag is removed first so two overlays never stack.
			windowManager.removeView(mDragImageView);
		}
		int touchY = 0;
		if (mActionDownEvent != null) {
			touchY = (int) mActionDownEvent.getY();
		}
		if (mLayoutParams == null) {
			// The layout params are built once; after that, only their y value is refreshed.
			initLayoutParams(touchY);
		}
		else {
			updateLayoutParams(touchY);
		}
		mDragImageView = new ImageView(this.getContext());
		mDragImageView.setBackgroundColor(this.mBitmapBackgroundColor);
		mDragImageView.setImageBitmap(mDragBitmap);
		windowManager.addView(mDragImageView, mLayoutParams);

		// スタートイベント
		if (mDragListener != null) {
			// The listener may remap the start position, and its return value is what later
			// callbacks receive.
			mPositionFrom = mDragListener.onStartDrag(mPositionFrom);
		}

		// One drag step with the stored DOWN event places the image at the touch point right away
		// and makes startDrag return true.
		return duringDrag(mActionDownEvent);
	}

	/**
	 * ドラッグ中。
	 * @param ev
	 * @return ドラッグ中であればtrue。
	 */
	private boolean duringDrag(MotionEvent ev) {
		if (!mDragging || mDragImageView == null) {
			return false;
		}

		int touchX = (int) ev.getX();
		int touchY = (int) ev.getY();
		int height = getHeight();
		int center = height/2;
		// Edge zones worked through: for a 900 px tall list, scrollBy is 100 and acceleration is
		// 225, so touchY 50 gives speed -25, 150 gives -8, 850 gives 25, and 800 gives 8 because
		// the test is strictly greater.
		int scrollBy = (height/9);
		int acceleration = (height/4);

        long eventTime = ev.getEventTime() - ev.getDownTime();
        int speed = 0;
        // Nothing scrolls during the first 500 ms after the original DOWN, measured from the
        // event's down time.
        if (eventTime < 500) {
            // 長押しになるまではスクロールさせない。
        }
        // 指の位置によってリストスクロール
        else if (touchY < acceleration) {
            // 指の位置が上端に近いとき
            speed = touchY < scrollBy ? -25 : -8;
        } else if (touchY > height - acceleration) {
            // 指の位置が下端に近いとき
            speed = touchY > height - scrollBy ? 25 : 8;
        }
        // リストスクロール
        if (speed != 0) {
            int centerX = getWidth()/2;
            int touchedItem = pointToPosition(centerX, center);
            // 同じアイテムを二回以上続けて動かすと上のアイテムが取得できない
            // ListView.pointToPosition() は Divider を見ていないのが原因のようなので
            // 手っ取り早くそれっぽくしてみる
            if (touchedItem == AdapterView.INVALID_POSITION) {
                // If the list's center lands on a divider, the lookup fails, so it is retried a
                // divider height plus 64 px lower.
                touchedItem = pointToPosition(centerX, center + getDividerHeight() + 64);
            }
            View touchedView = getChildByIndex(touchedItem);
            if (touchedView != null) {
                // Setting that row's top to its current top minus speed shifts the content: a
                // negative speed pushes rows down to reveal earlier items, and a positive one
                // pulls later items up. This repeats on each MOVE while the finger stays in an
                // edge zone.
                setSelectionFromTop(touchedItem, touchedView.getTop() - speed);
            }
        }
        if (mDragImageView.getHeight() < 0) {
            // 上に行きすぎると表示崩れてしまうため
            mDragImageView.setVisibility(View.INVISIBLE);
        } else {
            mDragImageView.setVisibility(View.VISIBLE);
        }
        updateLayoutParams(touchY);
        WindowManager windowManager = getWindowManager();
        // The image follows the finger only vertically; x stays at the list's left edge set in
        // initLayoutParams.
        windowManager.updateViewLayout(mDragImageView, mLayoutParams);

		// ドラッグイベント
		if (mDragListener != null) {
			// The hovered position comes from the raw touch point and may be INVALID_POSITION; the
			// listener's return value becomes the new source position.
			mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, pointToPosition(touchX, touchY), touchX, touchY);
		}
		return true;
	}

	/**
	 * ドラッグ終了。
	 * @param ev
	 * @param drop trueならドロップする。
	 * @return ドラッグ中ならtrue。
	 */
	private boolean stopDrag(MotionEvent ev, boolean drop) {
		if (!mDragging) {
			return false;
		}

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		// Only a drop reports the target position under the finger to onStopDrag.
		if (drop) {
			// ドロップイベント
			if (mDragListener != null) {
				mDragListener.onStopDrag(mPositionFrom, eventToPosition(ev), x, y);
			}
		}

		mDragging = false;
		if (mDragImageView != null) {
			// ImageViewを壁紙から削除
			try {
				WindowManager windowManager = getWindowManager();
				// removeView throws IllegalArgumentException when the view is not attached; that
				// exception is swallowed here so cleanup continues.
				windowManager.removeView(mDragImageView);
			} catch (java.lang.IllegalArgumentException e) {
				// View not attached to window manager java.lang.IllegalArgumentException
			}
			mDragImageView	= null;
			mDragBitmap 	= null;
			// The stored DOWN event is released here; the next DOWN stores a fresh one.
			mActionDownEvent.recycle();
			mActionDownEvent = null;
			return true;
		}
		// Reached only when a drag was flagged but no image exists, and in that case the event is
		// left to ListView.
		return false;
	}

	/**
	 * ポジションからViewを取得。
	 * @param index ポジション。
	 * @return Viewを返す。
	 */
	private View getChildByIndex(int index) {
		int firstIndex = getFirstVisiblePosition();
		// Visible children are indexed from the first visible position. For example, position 12
		// with first visible 10 is child 2, and getChildAt returns null when the result falls
		// outside the visible children.
		return getChildAt(index - firstIndex);
	}

	/**
	 * WindowManagerを取得。
	 * @return WindowManagerを返す。
	 */
	private WindowManager getWindowManager() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * LayoutParamsを初期化。
	 * @param y Y座標。
	 */
	private void initLayoutParams(int y) {
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.gravity	= Gravity.TOP | Gravity.LEFT;
		mLayoutParams.height	= WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.width		= WindowManager.LayoutParams.WRAP_CONTENT;
		// Not touchable and not focusable, so touch events keep reaching the list underneath; the
		// no-limits flag lets the image extend past the screen edges.
		mLayoutParams.flags		= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mLayoutParams.format	= PixelFormat.TRANSLUCENT;
		mLayoutParams.windowAnimations = 0;

		Rect rect = new Rect();
		getGlobalVisibleRect(rect);
		// x is the list's left edge in screen coordinates, taken from getGlobalVisibleRect.
		mLayoutParams.x = rect.left;
		mLayoutParams.y = y + getTop() + _dragViewHeight /2;
	}
	
	/**
	 * LayoutParamsを更新。
	 * @param y Y座標。
	 */
	private void updateLayoutParams(int y) {
		// y is the touch y plus the list's top within its parent plus half the row height; for
		// example, touch 300, top 100 and row 80 give 440.
		mLayoutParams.y = y + getTop() + _dragViewHeight /2;
	}
}
