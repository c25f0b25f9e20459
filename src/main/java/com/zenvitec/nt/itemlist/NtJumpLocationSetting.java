/*
 * Shows a rubber band (a frame with handles) on the editor viewport's overlay for an element
 * supplied by an IUnSelectRubberBandProc delegate, and turns touch gestures on it into geometry
 * changes. updateRubberBand reads the delegate's origin and size, builds or tears down the
 * overlay, and registers or removes this object's touch, long-press and viewport listeners to
 * match, so the delegate must be set before it is called. A touch stays a tap until it moves past
 * a threshold. A drag is then fed to the rubber band, and a body drag also drives auto-scroll. At
 * touch end the accumulated deltas become GeometricProps, which the delegate may accept or reject;
 * a plain tap is reported as inside or outside the element's bounds.
 */
package com.zenvitec.nt.itemlist;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.NtAutoScroller;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbConstants.Activity;
import com.zenvitec.rb.RbHandleStyle;
import com.zenvitec.rb.RbPathStyle;
import com.zenvitec.rb.RbRubberBand;
import com.zenvitec.rb.RbRubberBandAction;

public class NtJumpLocationSetting implements
		TouchListener,
		LongPressListener,
		ViewportListener,NtAutoScroller.Listener {

	final int RUBBERBAND_SPRITE_CONTENTOFFSET = 2;

	/**
	 * Shared by all instances and loaded lazily, once, by setDefaultRubberBandStyle.
	 */
	static Bitmap m_handleCornerBmp = null;
	static Bitmap m_handleMidpointBmp = null;

	/**
	 * Distance in dip, converted to pixels in touchMove; below it a gesture is still treated as a
	 * tap.
	 */
	final float MOVE_THRESHOLD = 9.0f;

	/**
	 * Viewport point where the current touch began; only meaningful while _tempMoveStartPosEnabled
	 * is true, which means the gesture is still a tap candidate.
	 */
	final PointF _tempMoveStartPos = new PointF();
	boolean      _tempMoveStartPosEnabled;
	/**
	 * Last viewport point of a drag, replayed by didAutoScroll with the scroll delta added.
	 */
	PointF _tapPtOnTouchMove = new PointF();
	/**
	 * Non-null only while a body drag is auto-scrolling; touchEnd and touchCancel stop it and
	 * clear it.
	 */
	IAutoScrollSupporter _autoScrollSupporter;

	RbRubberBand m_rubberBand;
	Stage m_rubberBandOverlayStage;
	Sprite m_rubberBandOverlaySprite;
	// ラバーバンドの操作
	RbConstants.Activity m_rubberBandActivity;
	// ラバーバンドのハンドル表示タイプ
	RbConstants.Activity m_handleVisibility;
	// 非選択時のラバーバンド
	IUnSelectRubberBandProc m_selectRubberBand;
	// ハンドル終端からコンテントまでのオフセット
	float m_contentOffset;
	/**
	 * Keeps listener registration paired, so updateRubberBand adds the three listeners once and
	 * removes them once.
	 */
	boolean m_listener_registered;
	/**
	 * Set only by disposeRubberBand; no method in this class sets it back to false, so later
	 * updates keep the band hidden.
	 */
	boolean m_noRubberBand;

	/**
	 * Copy of the base bounds from the last updateRubberBand; touchEnd adds the gesture deltas to
	 * it.
	 */
	RectEx m_startBaseBounds;

	public NtJumpLocationSetting() {
		m_rubberBand = null;
		m_rubberBandOverlayStage = null;
		m_rubberBandOverlaySprite = null;

		m_rubberBandActivity = RbConstants.Activity.NONE;
		m_handleVisibility = RbConstants.Activity.HANDLES_ALL;
		m_selectRubberBand = null;
		// 2 dp expressed in pixels; at a density of 2.0 this gives 4 px.
		m_contentOffset = 2f * CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
		m_listener_registered = false;
		m_noRubberBand = false;
		m_startBaseBounds = new RectEx();
	}

	/**
	 * m_selectRubberBandのセッター.
	 * @param value
	 */
	public void setSelectRubberBand(IUnSelectRubberBandProc value) {
		m_selectRubberBand = value;
	}

	/**
	 * m_selectRubberBandのゲッター.
	 * @return
	 */
	public IUnSelectRubberBandProc getSelectRubberBand() {
		return m_selectRubberBand;
	}

	/**
	 * m_handleVisibilityのセッター.
	 * @param m_handleVisibility
	 */
	public void setHandleVisibility(Activity m_handleVisibility) {
		this.m_handleVisibility = m_handleVisibility;
	}

	/**
	 * m_handleVisibilityのゲッター.
	 * @return
	 */
	public Activity getHandleVisibility() {
		return m_handleVisibility;
	}

	/**
	 * m_contentOffsetのセッター.
	 */
	void setCOntentOffset(float m_contentOffset) {
		this.m_contentOffset = m_contentOffset;
	}

	/**
	 * m_contentOffsetのゲッター.
	 * @return
	 */
	float getContentOffset() {
		return this.m_contentOffset;
	}

	/**
	 * 非選択時のラバーバンドの削除
	 */
	public void disposeRubberBand() {
		m_noRubberBand = true;
		updateRubberBand();
	}

	/**
	 * Depends on the delegate to map a viewport point into its sprite space, so m_selectRubberBand
	 * must be set.
	 */
	PointF getTapPoint(TouchEvent e) {
		return m_selectRubberBand.viewportToSprite(e.getPoint());
	}

	@Override
	public void touchStart(TouchEvent e) {

		// Cleared for every new touch so state from a previous gesture cannot leak into this one.
		_tempMoveStartPosEnabled = false;

		m_rubberBandActivity = Activity.NONE;
		if (isShowRubberBand()) {
			_tempMoveStartPosEnabled = true;
			PointUtils.set(_tempMoveStartPos, e.getPoint());

			PointF tapPoint = getTapPoint(e);

			// A null result means nothing was hit; the activity then stays NONE and touchMove and
			// touchEnd ignore the gesture.
			RbRubberBandAction retHitTest = m_rubberBand.touchStart(tapPoint);
			if (null != retHitTest) {

				// The delegate's answer acts only as a filter: for any listed value the recorded
				// activity is the rubber band's own hit activity, and any other value leaves NONE.
				switch (getSelectRubberBand().hitTestRubberBand(retHitTest,
						tapPoint)) {
				case HANDLE_LEFT:
				case HANDLE_RIGHT:
				case HANDLE_TOP:
				case HANDLE_BOTTOM:
				case HANDLE_UPPER_LEFT:
				case HANDLE_UPPER_RIGHT:
				case HANDLE_LOWER_LEFT:
				case HANDLE_LOWER_RIGHT:
				case BODY:
				case HANDLE_ROTATION_LEFT:
				case HANDLE_ROTATION_RIGHT:
				case HANDLE_STEP_ROTATION_LEFT:
				case HANDLE_STEP_ROTATION_RIGHT:
				case HANDLE_SCALE_LOWER_RIGHT:
				case HANDLE_SCALE_UPPER_LEFT:
					m_rubberBandActivity = retHitTest.activity();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void touchMove(TouchEvent e) {

		if (_tempMoveStartPosEnabled) {
			float dx = e.getX() - _tempMoveStartPos.x;
			float dy = e.getY() - _tempMoveStartPos.y;
			// At a density of 2, the 9 dip threshold is 18 px; a move of (10, 12) is about 15.6 px
			// and still counts as a tap. Once crossed, the flag is cleared and later moves skip
			// this check.
			if (!((float) Math.sqrt(dx * dx + dy * dy) > CmUtils.dipToPx(MOVE_THRESHOLD))) {
				return;
			}
			_tempMoveStartPosEnabled = false;
		}

		if (isOperatingRubberBand()) {
			PointUtils.set(_tapPtOnTouchMove, e.getPoint());

			if (Activity.BODY == m_rubberBandActivity ) {

				// 自動スクロールサポーター開始
				PointF pt = PointUtils.PointF(e.getPoint());
				Viewport vp = NtEditorWindowController.getInstance()
						.getEditorDelegate().getViewport();
				// The first body-drag move starts auto-scroll and registers this object for
				// didAutoScroll; later moves only update the position.
				if (null == _autoScrollSupporter) {
					_autoScrollSupporter = NtEditorWindowController
							.getInstance().getDocument().getMainSheet()
							.getAutoScrollSupporter();
					_autoScrollSupporter.setListener(this);
					_autoScrollSupporter.autoScrollingBegan(pt, vp);
				} else {
					_autoScrollSupporter.autoScrollingMoved(pt, vp);
				}
			}

			PointF tapPoint = getTapPoint(e);

			// Nothing is committed during the move; touchEnd turns the rubber band's accumulated
			// deltas into properties.
			RbRubberBandAction retHitTest = m_rubberBand.touchMove(tapPoint);

			if (null != retHitTest) {
				switch (retHitTest.type()) {
				case MOVED:
					// ラバーバンドの移動
					break;
				case RESIZED:
					// ラバーバンドのリサイズ
					break;
				case ROTATED:
					// ラバーバンドの回転
					break;
				default:
					break;
				}
			}
		}
		}

	@Override
	public void touchEnd(TouchEvent e) {


		// The finally block clears the tap flag even if the delegate throws.
		try {
			// 自動スクロールサポーター終了
			if (null != _autoScrollSupporter) {
				// The listener is detached before ending so no didAutoScroll callback arrives
				// after the gesture is over.
				_autoScrollSupporter.setListener(null);
				_autoScrollSupporter.autoScrollingEnded();
				_autoScrollSupporter = null;
			}

			// Only a gesture that crossed the move threshold while an activity was active is
			// committed.
			if (!_tempMoveStartPosEnabled && isOperatingRubberBand()) {

				PointF tapPoint = getTapPoint(e);

				RbRubberBandAction retHitTest = m_rubberBand.touchEnd(tapPoint);
				if (null != retHitTest) {

					boolean executed = false;
					GeometricProps props = new GeometricProps();

					// Deltas are relative to the bounds captured at the last update. With x = 100,
					// y = 50 and a move of dx = 20, dy = -10, the new origin is (120, 40).
					float x = m_startBaseBounds.x;
					float y = m_startBaseBounds.y;
					float w = m_startBaseBounds.width;
					float h = m_startBaseBounds.height;

					float dx = retHitTest.dx();
					float dy = retHitTest.dy();
					float dw = retHitTest.dw();
					float dh = retHitTest.dh();
					float da = retHitTest.da();

					switch (retHitTest.type()) {
					case MOVED:
						if ((0 != dx) || (0 != dy)) {
							props.origin = new PointF(x + dx, y + dy);
							executed = true;
						}
						break;
					case RESIZED:
						if ((0 != dw) || (0 != dh)) {
							// A resize can also shift the origin, as with a top-left handle: w =
							// 200, dw = -30, dx = 30 gives width 170 and x + 30.
							props.size = new SizeF(w + dw, h + dh);
							executed = true;
						}
						if ((0 != dx) || (0 != dy)) {
							props.origin = new PointF(x + dx, y + dy);
							executed = true;
						}
						break;
					case ROTATED:
						if (0 != da) {
							// updateRubberBand always resets the angle to 0, so da is used
							// directly as the absolute rotation.
							props.rotation = 0 + da;
							executed = true;
						}
						break;
					default:
						break;
					}

					// If the delegate rejects the change or nothing changed,
					// cancelRubberBandOperation rebuilds the frame from the delegate's current
					// geometry, discarding the on-screen preview.
					if (executed) {
						if (m_selectRubberBand.rubberBandChanged(props)) {
							updateRubberBandWithUpdate();
						} else {

							cancelRubberBandOperation();

						}
					} else {

						cancelRubberBandOperation();

					}

				}
			} else {
				if (_tempMoveStartPosEnabled) {

					// Tap path: the point is converted to stage coordinates and made relative to
					// the element's origin. With origin (100, 50) and size 80x40, a tap at (130,
					// 70) becomes (30, 20), which is inside; a tap at (180, 70) becomes (80, 20)
					// and fails x < 80.
					PointF pt = NtEditorWindowController
							.getInstance().getEditorDelegate()
							.getViewport()
							.viewportToStage(e.getPoint());

				PointF origin = m_selectRubberBand.get_point();
				pt.offset(-origin.x, -origin.y);

				SizeF size = m_selectRubberBand.get_size();
				if (0f<=pt.x&&0f<=pt.y&&pt.x<size.width&&pt.y<size.height) {
					m_selectRubberBand.notifyInBoundsTapped(pt);
				} else {
					m_selectRubberBand.notifyOutOfBoundsTapped(pt);
				}
			}
		}
	} finally {
		_tempMoveStartPosEnabled = false;
	}

	}

	@Override
	public void touchCancel(TouchEvent e) {

		// 自動スクロールサポーター終了
		if (null != _autoScrollSupporter) {
			_autoScrollSupporter.setListener(null);
			_autoScrollSupporter.autoScrollingEnded();
			_autoScrollSupporter = null;
		}

		// Any active operation is dropped and the frame is restored from the delegate.
		cancelRubberBandOperation();
	}

	@Override
	public void longPressStart(TouchEvent e) {
		// A long press starts exactly like a touch. A body drag begun this way is then ignored by
		// the long-press move, end and cancel handlers.
		touchStart(e);
	}

	@Override
	public void longPressMove(TouchEvent e) {
		if (Activity.BODY == m_rubberBandActivity) {
			// 移動のみは長押しでは無操作
			return;
		}
		touchMove(e);
	}

	@Override
	public void longPressEnd(TouchEvent e) {
		if (Activity.BODY == m_rubberBandActivity) {
			// 移動のみは長押しでは無操作
			return;
		}
		touchEnd(e);
	}

	@Override
	public void longPressCancel(TouchEvent e) {
		if (Activity.BODY == m_rubberBandActivity) {
			// 移動のみは長押しでは無操作
			return;
		}
		touchCancel(e);
	}

	public void setRubberBandStyle(RbPathStyle frameStyle,
			RbHandleStyle handleStyle) {
		// Min size, handle margin and aspect setting are applied only when the band is created
		// here; updateRubberBand may instead create a plain RbRubberBand without them.
		if (null == m_rubberBand) {
			m_rubberBand = new RbRubberBand();
			m_rubberBand.setMinSize(new SizeF(40, 40));
			m_rubberBand.setHandleMargin(15);
			m_rubberBand
					.setKeepAspectRatio(RbConstants.Activity.HANDLES_ALL
							.toValule());
		}

		m_rubberBand.setFrameStyle(frameStyle);
		m_rubberBand.setHandleStyle(handleStyle);
	}

	public void setDefaultRubberBandStyle() {
		RbPathStyle frameStyle = new RbPathStyle();
		RbHandleStyle handleStyle = new RbHandleStyle();

		// ハンドル（コーナーハンドル）ロード
		if (null == m_handleCornerBmp) {
			m_handleCornerBmp = ImageUtils.loadAssetBitmap(R.drawable.handle_circle);
		}
		{
			PointF offset = new PointF();
			// The offset centers the bitmap on the handle point; the scale works out as 15 ×
			// half-width / 12.5, so a 50 px wide bitmap gives offset 25 and scale 30.
			offset.x = m_handleCornerBmp.getWidth()/2f;
			offset.y = m_handleCornerBmp.getHeight()/2f;
			float scale = 15f * offset.x / 12.5f;

			handleStyle.setImage(m_handleCornerBmp, Activity.HANDLES_CORNER,
				offset, scale);
		}

		// ハンドル（中点ハンドル）ロード
		if (null == m_handleMidpointBmp) {
			m_handleMidpointBmp = ImageUtils.loadAssetBitmap(R.drawable.handle_circle_small);
		}
		{
			PointF offset = new PointF();
			offset.x = m_handleMidpointBmp.getWidth()/2f;
			offset.y = m_handleMidpointBmp.getHeight()/2f;
			// Simplifies to the half-width, so a 24 px bitmap gives a scale of 12.
			float scale = 12f * offset.x / 12f;

			handleStyle.setImage(m_handleMidpointBmp, Activity.HANDLES_MIDPOINT,
					offset, scale);
		}
		setRubberBandStyle(frameStyle, handleStyle);
	}

	private boolean isVisibleRubberBand() {
		return !m_noRubberBand;
	}

	/**
	 * 非選択時のラッバーバンド処理.
	 */
	public void updateRubberBandWithUpdate() {
		updateRubberBand();
	}
	/**
	 * Syncs the overlay with the delegate and the current zoom. It needs both the editor window
	 * controller and m_selectRubberBand to be available.
	 */
	public void updateRubberBand() {
		isShowRubberBand();
		Viewport viewport = NtEditorWindowController.getInstance().getEditorDelegate().getViewport();
		Stage vpStage = viewport.getStage();
		if (isVisibleRubberBand()) {
			if (null == m_rubberBand) {
				m_rubberBand = new RbRubberBand();
			}
			// The overlay sprite and stage are created lazily once, sized to the viewport stage,
			// and installed on the viewport's over-layer.
			if (null == m_rubberBandOverlayStage) {
				m_rubberBandOverlaySprite = new Sprite();
				m_rubberBandOverlaySprite.setX(0.0f);
				m_rubberBandOverlaySprite.setY(0.0f);
				m_rubberBandOverlaySprite.setWidth(vpStage.getWidth());
				m_rubberBandOverlaySprite.setHeight(vpStage.getHeight());
				m_rubberBandOverlayStage = new Stage();
				m_rubberBandOverlayStage.setSprite(m_rubberBandOverlaySprite);
				viewport.getOverLayer().setStage(m_rubberBandOverlayStage);
			}

			float zoom = vpStage.getZoom();
			m_rubberBandOverlayStage.setZoom(zoom);
			m_rubberBand.setHandleVisibility(m_handleVisibility.toValule());
			PointF originInStage = m_selectRubberBand.localToGlobal(new PointF(
					(float) 0.0, (float) 0.0));
			SizeF size = m_selectRubberBand.get_size();
			RectEx baseBounds = new RectEx(originInStage, size);
			// The frame is rebuilt unrotated from the delegate's origin (converted to global) and
			// size, and that same rectangle is saved for touchEnd.
			m_rubberBand.setAngle((float) 0.0);
			m_rubberBand.setBaseBounds(baseBounds);
			m_startBaseBounds.set(baseBounds);
			// The offset is divided by zoom so the gap looks the same on screen: 4 px at zoom 2 is
			// 2 stage units per side, so the width grows by 4.
			RectEx contentBounds = new RectEx(baseBounds.x 	- m_contentOffset / zoom,
					baseBounds.y 	- m_contentOffset / zoom,
					baseBounds.width 		+ (2 * m_contentOffset) / zoom,
					baseBounds.height 		+ (2 * m_contentOffset) / zoom);
			m_rubberBand.setContentBounds(contentBounds);
			m_rubberBand.setZoom(zoom);
			m_rubberBandOverlaySprite.addChild(m_rubberBand.sprite());
		} else {
			// Teardown drops the overlay sprite, which makes isShowRubberBand false and so removes
			// the listeners below.
			if (null != m_rubberBandOverlaySprite) {
				m_rubberBandOverlaySprite.removeChild(m_rubberBand.sprite());
				if (null != m_rubberBandOverlayStage) {
					viewport.resetOverLayer();
					m_rubberBandOverlayStage.setSprite(null);
					m_rubberBandOverlayStage = null;
				}
				m_rubberBandOverlaySprite = null;
			}
		}
		isShowRubberBand();
		// Listener registration follows whether the overlay exists; contextShowDelay runs on every
		// update that leaves the band shown.
		if (isShowRubberBand()) {
			if (!m_listener_registered) {
				m_listener_registered = true;

				NtInteractiveEventManager miem = getAppFrame().getInteractiveEventManager();
				miem.addTouchListener(this);
				miem.addLongPressListener(this);
				miem.addViewportListener(this);
			}
			m_selectRubberBand.contextShowDelay();
		} else {
			if (m_listener_registered) {
				m_listener_registered = false;

				NtInteractiveEventManager miem = getAppFrame().getInteractiveEventManager();
				miem.removeTouchListener(this);
				miem.removeLongPressListener(this);
				miem.removeViewportListener(this);
			}
		}
	}

	/**
	 * The band counts as shown exactly when the overlay sprite exists.
	 */
	public boolean isShowRubberBand() {

		return (m_rubberBandOverlaySprite != null);
}

public boolean isOperatingRubberBand() {
	if (Activity.NONE != m_rubberBandActivity) {
		return true;
	} else {
		return false;
	}
}

/**
 * Only acts while an operation is active; it resets the activity and rebuilds the frame from the
 * delegate.
 */
public void cancelRubberBandOperation() {
	if (isOperatingRubberBand()) {
		m_rubberBandActivity = Activity.NONE;
		updateRubberBandWithUpdate();

	}
}

@Override
public void sizeChanged(int w, int h) {

}

@Override
public void scrollStart() {

}

@Override
public void scrollChanged() {

}

@Override
public void scrollChanging() {

}

@Override
public void scrollEnd(boolean isInertia) {

}

@Override
public void scrollInertiaStart() {

}

@Override
public void scrollInertiaEnd(boolean isInertiaComplete) {

}

@Override
public void zoomStart() {
	// The band stays hidden while zooming. zoomEnd without rebound, or zoomReboundEnd, rebuilds it
	// at the new zoom and shows it again.
	m_rubberBand.setVisible(false);
}

@Override
public void zoomReboundStart() {

}

@Override
public void zoomEnd(boolean rebound) {
	if (!rebound) {
		zoomEnd();
	}
}

private void zoomEnd() {
	updateRubberBandWithUpdate();
	m_rubberBand.setVisible(true);
}

@Override
public void zoomReboundEnd(boolean isRollbackComplete) {
	zoomEnd();
}

@Override
public void zoomChanging() {

}

@Override
public void zoomChanged() {
	updateRubberBandWithUpdate();
}

@Override
public void willAutoScroll(float dx, float dy) {

}

@

Override public void didAutoScroll(float dx, float dy) {


	// Shifts the last drag point by the scroll amount and replays it, so the frame keeps following
	// the finger while the viewport moves.
	PointF pt = new PointF(_tapPtOnTouchMove.x+dx,_tapPtOnTouchMove.y+dy);

	pt = m_selectRubberBand.viewportToSprite(pt);


	m_rubberBand.touchMove(pt);


}


/**
 * Listener registration in updateRubberBand goes through the delegate's note controller.
 */
public INtAppFrame getAppFrame() {
	return m_selectRubberBand.getNoteController();
}

/**
 * Supplies the element's geometry and coordinate conversions, filters hit tests, accepts or
 * rejects geometry changes, and receives tap notifications.
 */
public interface IUnSelectRubberBandProc {

	PointF localToGlobal(PointF point);
	PointF globalToLocal(PointF point);
	PointF viewportToSprite(PointF point);

	void contextShowDelay();
	PointF get_point();
	SizeF get_size();
	RbConstants.Activity hitTestRubberBand(RbRubberBandAction action,PointF pt);
	boolean rubberBandChanged(GeometricProps geomP);
	void notifyInBoundsTapped(PointF point);
	void notifyOutOfBoundsTapped(PointF point);

	NtNoteController getNoteController();
}

/**
 * Plain holder that extends Stage and stores one stage and one sprite reference with accessors.
 */
public static class UnSelectRubberBandDisplay extends Stage {

	Stage m_stage;

	public Stage get_stage() {
		return m_stage;
	}
	public void set_stage(Stage m_stage) {
		this.m_stage = m_stage;
	}

	Sprite m_sprite = null;

	public  Sprite get_sprite()
	{
		return m_sprite;
	}

	public  void set_sprite(Sprite sprite)
	{
		m_sprite = sprite;
	}
}
}
