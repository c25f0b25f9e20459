/*
 * Forwards every scroll position change to at most one listener after the base ScrollView has
 * handled it. For touches, the base class first decides whether to take over the gesture, and that
 * decision is then overridden to false while scrolling is disabled through enableScroll or while
 * more than one finger is down. Both settings are plain fields that can change at any time.
 * Scrolling starts enabled and no listener is set.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**********************************************************************/
// モニター表示用のScrollView.
// スクロール変更をリスナーに通知し、タッチの横取りをフラグと指の本数で抑制する。
//
public class ScMonitorScrollView extends ScrollView
{
	// ---- ---- ---- ---- ----
	// INTRFACE : コールバックインタフェース定義
	// ---- ---- ---- ---- ----
	public interface IScMonitorScrollViewListener
	{
	    void onScrollChanged(ScMonitorScrollView scrollView, int x, int y, int oldX, int oldY);
	};

	// ---- ---- ---- ---- ----
	// METHOD : オーバーライドメソッド
	// ---- ---- ---- ---- ----

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The base update runs first; the listener then receives the new position (l, t) and the
		// previous one (oldl, oldt).
		super.onScrollChanged(l, t, oldl, oldt);
		if ( mScrollViewListener != null )
		{
			mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The base call still runs on every event so ScrollView keeps tracking the gesture, even
		// when its answer is discarded.
		boolean result = super.onInterceptTouchEvent(ev);
	
		// １本指の場合のみ有効
		// mEnableScroll Flagがfalseの場合も抑制させる。
		boolean isSinglePointer = true;
		if ( ev.getPointerCount() > 1 )
		{
			isSinglePointer = false;
		}
		// A false result leaves the event with the child views; a two-finger gesture is never
		// taken over, even while scrolling is enabled.
		if ( mEnableScroll == false || isSinglePointer == false )
		{
			result = false;
		}
		
		return result;
	}
	// ---- ---- ---- ---- ----
	// METHOD : 標準メソッド
	// ---- ---- ---- ---- ----
	public void enableScroll( boolean flag )
	{
		// The flag is read only in onInterceptTouchEvent, so scrolls started from code or from the
		// view's own touch handling are not blocked by it.
		mEnableScroll = flag;
	}

	public void setOnScrollViewListener(IScMonitorScrollViewListener l)
	{
		// Only one listener is kept: each call replaces the previous one, and null stops
		// notifications.
		mScrollViewListener = l;
	}

	// コンストラクタ
	public ScMonitorScrollView(Context context)
	{
		super(context);
	}

	public ScMonitorScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScMonitorScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// ---- ---- ---- ---- ----
	// MEMBER : プライベートフィールド
	// ---- ---- ---- ---- ----
	private IScMonitorScrollViewListener	mScrollViewListener	= null;
	private boolean mEnableScroll				= true;
};
