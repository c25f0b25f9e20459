/*
 * Shows part of a note, zoomed, inside a child Viewport and lets the user draw or erase on it.
 * init creates the Viewport hidden. showViewport binds it to the note's sprite, takes a drawing
 * proxy from the note's root unit controller and links the note stage with this one. setTargetRect
 * then scrolls and zooms to a region and, on its first call, makes the viewport visible. Touches
 * are converted to sprite coordinates and passed to the proxy. While drawing, the largest raw
 * touch x is recorded for the owning window. hideViewport and dispose undo the binding.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.SpriteOwner;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionProxy;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionType;

public class DetailView extends RelativeLayout {

	// DetailWindow.java
	private DetailWindow	      _dwindow;

	// Viewport (child)
	private Viewport              _viewport;

	// DrawProxy
	private DrUnExternalInteractionProxy _drawProxy;

	/**
	 * Set on each touchStart to whether the proxy draws. While it is true, getPoint raises
	 * _maxTouchX to the largest raw view x seen. setTargetRect and resetMaxTouchX set _maxTouchX
	 * back to 0.
	 */
	private boolean _traceTouchX = false;
	private float _maxTouchX = 0f;

	// インターフェース
    public interface OnSizeChangedListener {
        void onSizeChanged(DetailView w, int width, int height);
    }
    private OnSizeChangedListener _onSizeChangedListener = null;

	/**
	 * Turns true on the first setTargetRect and is never reset, so the viewport is made visible
	 * only once.
	 */
	private boolean              _initTarget = false;

    // ====================================
	// コンストラクタ
	// ====================================
	public DetailView(Context context) {
		super(context);
	}

	public DetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before any other method: the constructors leave _viewport null.
	 */
	public void init(DetailWindow dwindow) {
		_dwindow = dwindow;
		createViewport();
	}

	public void dispose() {
		// Disconnecting first hands the note sprite back to its own stage before the proxy and
		// viewport are released.
		_spriteOwner.disconnect();
		if (_drawProxy != null) {
			_drawProxy.destroy();
			_drawProxy = null;
		}
		if (_viewport != null) {
			_viewport.dispose();
			_viewport = null;
		}
		_dwindow = null;
		_onSizeChangedListener = null;
    }

    public Viewport getViewport() {
        return _viewport;
    }

    // ====================================
	// インターフェース
	// ====================================

	/**
	 * サイズ変更をリスナーに通知
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(this, w, h);
        }
	}

	/**
	 * リスナー登録
	 * @param l
	 */
    public void setOnSizeChangedListener(OnSizeChangedListener l) {
        _onSizeChangedListener = l;
    }

	// ====================================
	// (private) Viewport
	// ====================================

	private void createViewport() {
		_viewport = new Viewport(getContext());
		_viewport.setVisibility(View.INVISIBLE);
		_viewport.setDetail(true);
		_viewport.setStage(new Stage());
		// Pan needs two touches and pan and pinch are off, so single-finger touches go to
		// _touchListener. Zoom is later limited to 1x–100x.
		_viewport.setNumberOfTouchesPanGesture(2);
		_viewport.setPanEnabled(false);
		_viewport.setPinchEnabled(false);
		_viewport.setMinZoomScale(1.0f);
		_viewport.setMaxZoomScale(100.0f);
		_viewport.setTouchListener(_touchListener);
		NtUserDefaults info = NtUserDefaults.getInstance();
        NtEditorWindowController.editorDelegate().setMinPaintInterval(info, _viewport);
        addView(_viewport);
		// 初期化(setTargetRect)まで非表示
	}

	/**
	 * Returns early if a proxy is already held, so a second call keeps the current binding.
	 */
	public void showViewport(NtNoteController nc) {
		if (_drawProxy != null)
			return;

		Sprite sprite = nc.getBaseSprite();
		_viewport.getStage().setSprite(sprite);
		DrUnUnitController uc = (DrUnUnitController)nc.getCurrentRootUnitController();
		_drawProxy = uc.getExternalInteractionProxy();
		Stage ol = _drawProxy.overlay();
		Stage stage = nc.getStage();
		// Sizes the proxy's overlay sprite to the note stage so overlay and note coordinates line
		// up.
		ol.getSprite().setWidth(stage.getWidth());
		ol.getSprite().setHeight(stage.getHeight());
		_viewport.getOverLayer().setStage(ol);
		float zoom = _viewport.getZoomScale();
		PointF offset = _viewport.getContentOffset();
		// Turns the zoomed content offset into unzoomed units, e.g. zoom 2 and offset (100, 40)
		// give (50, 20). This matches the rect.left/top that setTargetRect passes.
		offset.x /= zoom;
		offset.y /= zoom;
		_drawProxy.updateOverlayCoordinatesWithZoom(zoom, offset);
		// Linked only after the overlay is set up; from here, invalidation of the note sprite also
		// reaches this viewport's stage.
		_spriteOwner.connect(stage, _viewport.getStage());
		// The new proxy starts in the note's current mode.
		updateNoteMode(nc.getNoteMode());
		// 子階層に描かれた状態を表示する
		_viewport.getStage().invalidate();
	}

	public void hideViewport() {
		if (_drawProxy == null)
			return;

		// Undoes showViewport: removes the overlay, restores sprite ownership and releases the
		// proxy. A later showViewport can then bind again.
		_viewport.resetOverLayer();
		_spriteOwner.disconnect();
		_drawProxy.destroy();
		_drawProxy = null;
	}

    // ====================================
	// (private) Touch
	// ====================================

	/**
	 * タッチ座標の取得
	 * ズーム, スクロールを反映したスプライトの座標に変換
	 * @param ev
	 * @return
	 */
	private PointF getPoint(TouchEvent ev) {
		PointF touch = new PointF(ev.getX(), ev.getY());
		// The raw view x is recorded before conversion, so getMaxTouchX reports view pixels, not
		// sprite units.
		if (_traceTouchX && touch.x > _maxTouchX) {
			_maxTouchX = touch.x;
		}

		// Two steps: viewport to stage (removes scroll and zoom), then stage to sprite
		// coordinates.
		PointF converted = _viewport.viewportToStage(touch);
		converted = _viewport.getStage().stageToSprite(converted);
		return converted;
	}

	/**
	 * タッチリスナー
	 * - showViewport時に取得したDrawProxyに渡す
	 */
	private TouchListener _touchListener = new TouchListener() {
		@Override
		public void touchStart(TouchEvent ev) {
			if (_drawProxy == null)
				return;
			CmTaskManager.getInstance().touch();
			// Any pending auto-scroll is stopped before a new stroke starts.
			_dwindow.clearAutoScrollTimer();
			// X tracking only runs while drawing, so erasing never arms the auto-scroll timer on
			// touchEnd. Without a proxy from showViewport, the touch is ignored.
			_traceTouchX = (_drawProxy.type() == DrUnExternalInteractionType.DRAW);
			_drawProxy.touchBeganAtPoint(getPoint(ev));
		}

		@Override
		public void touchMove(TouchEvent ev) {
			if (_drawProxy == null)
				return;
			CmTaskManager.getInstance().touch();
			_drawProxy.touchMovedAtPoint(getPoint(ev));
		}

		@Override
		public void touchEnd(TouchEvent ev) {
			if (_drawProxy == null)
				return;
			CmTaskManager.getInstance().touch();
			_drawProxy.touchEndedAtPoint(getPoint(ev));
			// Only a touch that began in draw mode re-arms the window's auto-scroll timer.
			if (_traceTouchX) {
				_dwindow.startAutoScrollTimer();
			}

			// The proxy decides whether the overlay is cleared once the stroke ends.
			if (_drawProxy.recommendsClearOverlay()) {
				_drawProxy.clearOverlay();
			}
		}

		@Override
		public void touchCancel(TouchEvent ev) {
			if (_drawProxy == null)
				return;
			CmTaskManager.getInstance().touch();
			// A cancel neither starts the auto-scroll timer nor clears the overlay.
			_drawProxy.touchCanceled();
		}
	};

    private AddSpriteOwner _spriteOwner = new AddSpriteOwner();
    /**
     * Put in as owner of the note stage's sprite. Invalidation, queueing and frozen calls are
     * forwarded to both the note stage and this view's stage, and toStage reports the note stage.
     */
    private class AddSpriteOwner implements SpriteOwner {
        SpriteOwner _added;
        Stage _org;

        AddSpriteOwner() {
        }

        void connect(Stage org, Stage add) {
            // Disconnects first, so connecting again gives the previous sprite back to its own
            // stage.
            disconnect();
            _org = org;
            _added = add;
            _org.getSprite().setOwner(this);
        }

        void disconnect() {
            if (_org == null)
                return;
            // Restores ownership only if the sprite still exists. Queueing and frozen are cleared
            // on both stages so neither is left frozen.
            if (_org.getSprite() != null) {
                _org.setQueueing(false);
                _org.setFrozen(false);
                _org.getSprite().setOwner(_org);
            }
            if (_added != null) {
                _added.setQueueing(false);
                _added.setFrozen(false);
            }
            _org = null;
            _added = null;
        }

        @Override
        public void invalidateSpriteRect(RectF r) {
            if (_org != null) {
                _org.invalidateSpriteRect(r);
            }
            if (_added != null) {
                _added.invalidateSpriteRect(r);
            }
        }

        @Override
        public void setQueueing(boolean b) {
            if (_org != null) {
                _org.setQueueing(b);
            }
            if (_added != null) {
                _added.setQueueing(b);
            }
        }

        @Override
        public void setFrozen(boolean b) {
            if (_org != null) {
                _org.setFrozen(b);
            }
            if (_added != null) {
                _added.setFrozen(b);
            }

        }

        @Override
        public Stage toStage() {
            if (_org == null)
                return null;
            return _org.toStage();
        }
    }
    
	// ====================================
	// (public) その他
	// ====================================

    /**
     * 表示するターゲットのサイズ, 位置を設定
     * _viewportの高さとターゲットの高さからズームを求め, スクロール量とズームを設定する
     *
     * @param rect:ズームや移動していないNoteControllerの座標
     */
    public void setTargetRect(RectF rect) {
    	_maxTouchX = 0f;
        // Fits the target's height to the viewport, e.g. an 800 px viewport and a 200-unit rect
        // give zoom 4. The scroll is then (left*4, top*4).
        float zoom = _viewport.getHeight() / rect.height();
        // Scrollを合わせてからZoom
    	_viewport.scrollTo(rect.left * zoom, rect.top * zoom);
    	if (zoom != _viewport.getZoomScale()) {
        	_viewport.setZoomScale(zoom);
        	// Dereferences _drawProxy, so a call that changes the zoom needs showViewport to have
        	// run first.
        	_drawProxy.updateOverlayCoordinatesWithZoom(zoom, new PointF(rect.left, rect.top));
    	}
    	if (!_initTarget) {
    		_initTarget = true;
    		_viewport.setVisibility(View.VISIBLE);
    	}
    }

    public float getZoom() {
    	return _viewport.getZoomScale();
    }

    public float getMaxTouchX() {
    	return _maxTouchX;
    }

    public void resetMaxTouchX() {
    	_maxTouchX = 0f;
    }

    /**
     * 描画モードを変更
     * @param mode
     */
    public void updateNoteMode(NtNoteController.NoteMode mode) {
    	if (_drawProxy == null)
    		return;
		// PEN maps to DRAW, ERASER to ERASE, and any other mode to NONE.
		switch (mode) {
		case PEN:
			_drawProxy.setType(DrUnExternalInteractionType.DRAW);
			break;
		case ERASER:
			_drawProxy.setType(DrUnExternalInteractionType.ERASE);
			break;
		default:
			_drawProxy.setType(DrUnExternalInteractionType.NONE);
			break;
		}
    }

    public boolean isDrawMode() {
    	if (_drawProxy == null)
    		return false;
    	return (_drawProxy.type() == DrUnExternalInteractionType.DRAW);
    }

    public void fixSize(boolean fix) {
    	ViewGroup.LayoutParams params = getLayoutParams();
    	// true pins the current pixel size. false returns both dimensions to fill-parent and asks
    	// for a new layout.
    	if (fix) {
            params.width = getWidth();
            params.height = getHeight();
        } else {
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = ViewGroup.LayoutParams.FILL_PARENT;
            requestLayout();
        }
	}
}
