/*
 * Acts as an ImageView placeholder in the action bar whose real touch target is a separate Body
 * ImageButton, created lazily and added to the layer returned by the hosting Context, which must
 * implement IActionBarContainer. Every setFrame moves Body so its center sits over this view's
 * center, converted into the layer's coordinates; the first placement is deferred with post.
 * Clickable, long-clickable, context-clickable, enabled and selected state set on this view are
 * cached and mirrored onto Body, and Body's listeners forward to the stored listeners with this
 * button as the view argument. Body also reports press and release to the container.
 */
package com.zenvitec.noteanytime;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;

public class ActionBarButton extends ImageView
{
	public interface IActionBarContainer
	{
		public void setActionBarButtonPressed(View button, PointF pt, boolean isLongPress);
		public ViewGroup getActionBarButtonsLayer();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// static variables
	///////////////////////////////////////////////////////////////////////////////
	private static float BUTTON_SIZE = 40.0f;
	
	///////////////////////////////////////////////////////////////////////////////
	// variables
	///////////////////////////////////////////////////////////////////////////////
	private IActionBarContainer _container;// 初期化時更新するため変更不可
	/**
	 * Null until the first adjustButtonPos that finds a layer; every setter checks it and mirrors
	 * state once it exists.
	 */
	private View _body;
	/**
	 * False until the first posted placement has run; after that, frame changes reposition Body at
	 * once.
	 */
	private boolean _initPos;
	/**
	 * Cached because the base ImageView is kept non-clickable and the is...Clickable overrides
	 * return these flags instead.
	 */
	private boolean _clickable = false;
	private boolean _longClickable = false;
	private boolean _contextClickable = false;
	/**
	 * Listeners are stored here rather than passed to View, so this view itself never reacts to
	 * touches; Body's own listeners forward to them.
	 */
	OnClickListener _onClickListener = null;
	OnLongClickListener _onLongClickListener = null;
	OnContextClickListener _onContextClickListener = null;
	
	public ActionBarButton(Context context) {
		super(context);
		init();
	}

	public ActionBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActionBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * super.setClickable bypasses the override so the view is not clickable while _clickable stays
	 * false; the cast throws if the Context does not implement IActionBarContainer.
	 */
	private void init() {
		super.setClickable(false);
		_initPos = false;
		_container = (IActionBarContainer)getContext();
	}
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean ret = super.setFrame(l, t, r, b);
		
		// The first placement runs on a later UI-thread pass instead of inside this layout call.
		if (!_initPos) {
			post(new Runnable() {
				@Override
				public void run() {
					_initPos = true;
					adjustButtonPos();
				}
			});
		} else {
			adjustButtonPos();
		}
		
		return ret;
	}
	
	/**
	 * Returns without creating Body when the container has no layer; the next setFrame tries
	 * again.
	 */
	private void adjustButtonPos() {
		ViewGroup container = _container.getActionBarButtonsLayer();
		if (container == null)
			return;
		
		// Body is a fixed BUTTON_SIZE (40) dp square, independent of this view's own size.
		int size = (int)CmUtils.dipToPx(BUTTON_SIZE);
		
		if (_body == null) {
			container.addView(_body=new Body(getContext()));
			ViewGroup.LayoutParams lp = _body.getLayoutParams();
			lp.width  = size;
			lp.height = size;
			// Removes the ImageButton's default background.
			_body.setBackgroundDrawable(null);
			_body.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_onClickListener != null) {
						_onClickListener.onClick(ActionBarButton.this);
					}
				}
			});
			_body.setClickable(_clickable);
			_body.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (_onLongClickListener != null) {
						return _onLongClickListener.onLongClick(ActionBarButton.this);
					}
					return false;
				}
			});
			_body.setLongClickable(_longClickable);
			// Context clicks exist only from API 23, so the listener and flag are set only there.
			if (Build.VERSION.SDK_INT >= 23) {
				_body.setOnContextClickListener(new OnContextClickListener() {
					@Override
					public boolean onContextClick(View v) {
						if (_onContextClickListener != null && Build.VERSION.SDK_INT >= 23) {
							return _onContextClickListener.onContextClick(ActionBarButton.this);
						}
						return false;
					}
				});
				_body.setContextClickable(_contextClickable);
			}
			// 外部からEnableを設定された場合、bodyには反映されないため明示的に同期を取る
			_body.setEnabled(isEnabled());
		}
		
		PointF pt = CmUtils.transformPoint(getCenter(), this, container);
		// Translating by half the size centers Body on the point: if the center maps to (200, 30)
		// in the layer and size is 80 px, Body moves to (160, -10).
		_body.setTranslationX(pt.x - size / 2);
		_body.setTranslationY(pt.y - size / 2);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Like View.setOnClickListener, setting a listener turns on clickability, through the
		// override so Body follows.
		if (!isClickable())
			setClickable(true);
		
		_onClickListener = l;
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		if (!isLongClickable())
			setLongClickable(true);
		
		_onLongClickListener = l;
	}
	@Override
	public void setOnContextClickListener(OnContextClickListener l) {
		if (!isContextClickable())
			setContextClickable(true);
		
		_onContextClickListener = l;
	}
	
	private PointF getCenter() {
		// Integer division: a 45 px wide view gives x = 22.
		return new PointF(getWidth() / 2, getHeight() / 2);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// override
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isClickable() {
		// Returns the cached flag; the base View's clickable state stays false.
		return _clickable;
	}
	@Override
	public void setClickable(boolean clickable) {
		_clickable = clickable;
		
		if (_body != null) {
			_body.setClickable(clickable);
		}
	}
	@Override
	public boolean isLongClickable() {
		return _longClickable;
	}
	@Override
	public void setLongClickable(boolean longClickable) {
		_longClickable = longClickable;
		
		if (_body != null) {
			_body.setLongClickable(longClickable);
		}
	}
	@Override
	public boolean isContextClickable() {
		return _contextClickable;
	}
	@Override
	public void setContextClickable(boolean contextClickable) {
		_contextClickable = contextClickable;
		
		if (Build.VERSION.SDK_INT >= 23) {
			if (_body != null) {
				_body.setContextClickable(contextClickable);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if (_body != null) {
			_body.setEnabled(enabled);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		// Mirrored so Body's drawable state shows the selection.
		super.setSelected(selected);
		
		if (_body != null) {
			_body.setSelected(selected);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// private
	///////////////////////////////////////////////////////////////////////////////
	private class Body extends ImageButton
	{
		public Body(Context context)
		{
			super(context);
		}
			
		@Override
		public boolean onTouchEvent(MotionEvent me) {
			// If the base ImageButton does not handle the event, nothing is reported to the
			// container.
			if (!super.onTouchEvent(me))
				return false;
			
			if (!isEnabled())
				return true;// 無効状態なら無視
			
			switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// getCenter resolves to ActionBarButton's method, so the point is in the
				// placeholder's coordinates; true is passed on ACTION_DOWN and false on up or
				// cancel.
				_container.setActionBarButtonPressed(ActionBarButton.this, getCenter(), true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_container.setActionBarButtonPressed(ActionBarButton.this, getCenter(), false);
				break;
			}

			return true;
		}
	};
};
