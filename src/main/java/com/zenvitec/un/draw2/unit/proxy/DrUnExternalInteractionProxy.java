/*
 * Drives drawing and erasing from an external touch source onto a private overlay that has a
 * stroke layer and an eraser layer. The caller picks a type (NONE, DRAW or ERASE), then feeds one
 * gesture at a time: begin, any moves, then end or cancel. One reused DrOvTouch carries each event
 * to a DrMode, which passes it to the interaction chosen when the touch began. The m_touching flag
 * enforces that order, and type and zoom changes are refused mid-gesture. Begin and end bracket
 * the editor window's userDrawingStart and userDrawingEnd calls.
 */
package com.zenvitec.un.draw2.unit.proxy;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.mode.interaction.DrCalligraphicDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEraseInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrFountainDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrReducibleDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrShapeDrawInteraction;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;

import java.util.Calendar;

public class DrUnExternalInteractionProxy {
	// メンバ
	private DrUnUnitContext m_context;
	/**
	 * Current operation, set only through setType. Every touch method reads it to choose a mode,
	 * so it stays fixed for the length of a gesture.
	 */
	private DrUnExternalInteractionType m_type;
	private DrOvOverlay m_overlay;
	private DrOvTouch m_touch;
	
	/**
	 * The four draw interactions are configured and bound to m_penMode at each DRAW touch start.
	 * The erase interaction is bound to m_eraserMode once, in the constructor.
	 */
	private DrReducibleDrawInteraction m_reducibleDrawInteraction;
	private DrCalligraphicDrawInteraction m_calligraphicDrawInteraction;
	private DrFountainDrawInteraction m_fountainDrawInteraction;
	private DrEraseInteraction m_eraseInteraction;
	private DrShapeDrawInteraction m_shapeDrawInteraction;
	private DrMode m_penMode;
	private DrMode m_eraserMode;
	
	/**
	 * Hint to the caller that the overlay holds content worth clearing. It is raised at touch
	 * start and lowered only by touchCanceled and clearOverlay.
	 */
	private boolean m_recommendsClearOverlay;
	private boolean m_touching;
	/**
	 * True between a userDrawingStart call and its matching userDrawingEnd. It stays false when no
	 * editor window controller was available, so no end is sent either.
	 */
	private boolean m_notifyingTouch;
	/**
	 * Set when a DRAW touch starts at a point where drawing is not allowed. The rest of that
	 * gesture is skipped, and end or cancel clears the flag.
	 */
	private boolean m_ignoreTouch;
	
	private boolean m_closed;
	
	// コンストラクタ
	public DrUnExternalInteractionProxy(DrUnUnitContext context) {
		super();
		
		// メンバ初期化
		m_context = context;
		
		m_type = DrUnExternalInteractionType.NONE;
		
		// The overlay and its two layers are built through the main-thread helper. The layers take
		// the context's stroke and eraser layer ids and are auto-visible.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				m_overlay = new DrOvOverlay();
				m_overlay.setUid( m_context.generateExternalOverlayId() );
				{
					DrOvDrawerLayer strokeLayer = new DrOvDrawerLayer();
					strokeLayer.setUid( m_context.strokeLayerId() );
					strokeLayer.setAutoVisible( true );
					m_overlay.addLayer( strokeLayer );
				}

				{
					DrOvDrawerLayer eraserLayer = new DrOvDrawerLayer();
					eraserLayer.setUid( m_context.eraserLayerId() );
					eraserLayer.setAutoVisible( true );
					m_overlay.addLayer( eraserLayer );
				}
			}
		});
		
		m_touch = new DrOvTouch();
		m_touch.setType( DrOvTouch.Type.NONE );
		m_touch.setDevice( DrOvTouch.Device.FINGER );
		// The touch uid is the negated generated number; for example, a generated 3 gives uid -3.
		m_touch.setUid( -m_context.generateExternalFingerNumber() );
		m_touch.setOverlay(m_overlay);
		
		m_reducibleDrawInteraction = new DrReducibleDrawInteraction(m_context);
		m_calligraphicDrawInteraction = new DrCalligraphicDrawInteraction(m_context);
		m_fountainDrawInteraction = new DrFountainDrawInteraction(m_context);
		m_eraseInteraction = new DrEraseInteraction(m_context);
		m_shapeDrawInteraction = new DrShapeDrawInteraction(m_context);
		
		// Erase completion is always delayed, while draw interactions get their delay setting per
		// touch.
		m_eraseInteraction.setDelayCompletion( true );
		
		m_penMode = new DrMode(m_context);
		m_eraserMode = new DrMode(m_context);
		
		// The eraser mode is bound to the shared touch only here. The pen mode is re-bound at each
		// DRAW start because its interaction depends on the pen style.
		m_eraserMode.setInteractionForTouch( m_touch , m_eraseInteraction , DrMode.Process.NORMAL_TOUCH );
		
		// Publishes the overlay's zoom to the context; the two update methods republish it and
		// destroy sets it to 0.
		m_context.setExternalDisplayZoom(m_overlay.zoom());
		
		m_recommendsClearOverlay = false;
		m_touching = false;
		m_notifyingTouch = false;
		m_ignoreTouch = false;
			
		m_closed = false;
	}

	/**
	 * Falls back to destroy when the object is collected without having been destroyed.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if( !m_closed ) {
				destroy();
			}
		} finally {
			super.finalize();
		}
	}
	
	// type
	public DrUnExternalInteractionType type() {
		return m_type;
	}
	
	/**
	 * Refused while touching, so that move, end and cancel dispatch on the type the gesture began
	 * with. A value outside the three known cases is logged with code 1.
	 */
	public void setType(DrUnExternalInteractionType type) {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		switch( type ) {
			case NONE:
			case DRAW:
			case ERASE:
				{	// 操作を変更
					m_type = type;
				}
				break;
				
			default:
				{	// 無効な場合、ログ出力
					DrUtLogger.error(1 , null );
				}
				break;
		}
	}
	
	// overlay
	public Stage overlay() {
		return m_overlay;
	}
	
	// overlayBounds
	public RectEx overlayBounds() {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			// After destroy this returns null, while the other getters return neutral values:
			// angle 0, zoom 1 and translate (0,0).
			return null;
		}
		
		RectEx bounds = m_overlay.displayBounds();
		
		return bounds;
	}
	
	// overlayAngleInRadians
	public float overlayAngleInRadians() {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return 0;
		}
		
		float angleInRadians = m_overlay.angleInRadians();
		
		return angleInRadians;
	}
	
	// overlayZoom
	public float overlayZoom() {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return 1;
		}
		
		float zoom = m_overlay.zoom();
		
		return zoom;
	}
	
	// overlayTranslate
	public PointF overlayTranslate() {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return new PointF();
		}
		
		// Translation is the origin of the display bounds; the size is not used.
		RectEx bounds = m_overlay.displayBounds();
		PointF point = new PointF( bounds.x , bounds.y );
		
		return point;
	}
	
	// recommendsClearOverlay
	public boolean recommendsClearOverlay() {
		return m_recommendsClearOverlay;
	}
	
	// updateOverlayCoordinates
	public void updateOverlayCoordinatesWithZoom(float zoom , PointF translate) {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
			
		// A zero or negative zoom is refused with code 2 before it reaches the overlay;
		// mid-gesture calls were already refused with code 1.
		if( zoom <= 0 ) {
			DrUtLogger.error(2 , null );
			return;
		}
		
		m_overlay.updateCoordinatesWithZoom(zoom,translate);
		
		// Read back from the overlay rather than copied from the argument, so the context gets the
		// value the overlay now reports.
		m_context.setExternalDisplayZoom(m_overlay.zoom());
	}
	
	// updateOverlayCoordinatesWithGlobalBounds
	public void updateOverlayCoordinatesWithGlobalBounds(RectF globalBounds , float globalZoom) {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		
		// The controller fills geometricProps with the local origin, size, rotation and content
		// scale for the global bounds. On a false result the overlay is left as it was. Unlike the
		// zoom update, this call is not blocked during a touch.
		GeometricProps geometricProps = new GeometricProps();
		if( !m_context.controller().checkLocalValueOfGlobalBounds(globalBounds,globalZoom,geometricProps) ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		RectEx bounds = new RectEx(geometricProps.origin.x , geometricProps.origin.y , geometricProps.size.width , geometricProps.size.height);
		float angleInRadians = geometricProps.rotation;
		float zoom = geometricProps.contentScale;
		
		m_overlay.updateCoordinates(bounds,angleInRadians,zoom);
		
		m_context.setExternalDisplayZoom(m_overlay.zoom());
	}
	
	// touchBeganAtPoint
	public void touchBeganAtPoint(PointF point) {
		// Stamps the gesture start with the current time; the no-offset move, end and cancel
		// variants measure their offsets from it.
		touchBeganAtPoint( point , Calendar.getInstance() );
	}
	
	public void touchBeganAtPoint(PointF point , Calendar datetime) {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		// パラメータ設定
		m_touching = true;
		
		// Start is sent once per gesture. If the flag is somehow still set, code 2 is logged and
		// no second start goes out.
		if( !m_notifyingTouch ) {
			NtEditorWindowController editorWindowController = m_context.editorWindowController();
			if( null != editorWindowController ) {
				editorWindowController.userDrawingStart();
				m_notifyingTouch = true;
			}
		} else {
			DrUtLogger.error(2, null);
		}
		
		// Resets the shared touch for a new gesture: the start point equals the current point and
		// the offset is 0.
		m_touch.setType( DrOvTouch.Type.BEGAN );
		m_touch.setPoint( point );
		m_touch.setStartPoint( point );
		m_touch.setTimeOffset( 0 );
		m_touch.setStartDateTime(datetime);
		m_touch.setLongPressed( false );
		m_touch.setTargetSelectionId( null );
		
		// 現在の操作タイプで分岐
		boolean onStrokeLayer;
		switch( m_type ) {
			case DRAW:
				{
					// 手描きの許可を確認
					onStrokeLayer = m_context.checkDrawabilityAtPoint(point);
					// A refused point ignores the whole gesture: moves are skipped and end or
					// cancel only clear m_ignoreTouch. The drawing-start notice above has already
					// gone out, and end still sends its match.
					if( !onStrokeLayer ) {
						m_ignoreTouch = true;

						break;
					}
					
					// 現在のペンスタイルを取得
					DrStPenStyle penStyle = m_context.currentPenStyle();
					
					// マーカーモードを取得
					boolean markerModeEnabled = m_context.markerModeEnabled();
					
					// 種別で分岐
					DrInteraction drawInteraction = null;
					// Each pen type sets the interaction, whether completion is delayed and
					// whether the overlay is kept. With marker mode on, delay and keep are both
					// turned off.
					switch( penStyle.penType() ) {
						case SIMPLE:
							// Shape mode takes precedence over the simple pen and never delays
							// completion.
							if(m_context.shapeModeEnabled()){
								drawInteraction = m_shapeDrawInteraction;
								m_shapeDrawInteraction.setDelayCompletion(false);
								m_shapeDrawInteraction.setDoNotClearOverlay(false);
								m_recommendsClearOverlay = true;
								m_shapeDrawInteraction.setMarkerModeEnabled( markerModeEnabled );
							}else
							{
								drawInteraction = m_reducibleDrawInteraction;
								m_reducibleDrawInteraction.setDelayCompletion( !markerModeEnabled );
								m_reducibleDrawInteraction.setDoNotClearOverlay(!markerModeEnabled);
								// Only raises the flag: marker mode sets it, but marker mode being
								// off does not lower a value already set.
								if( !m_recommendsClearOverlay ) {
									m_recommendsClearOverlay = markerModeEnabled;
								}
								m_reducibleDrawInteraction.setMarkerModeEnabled( markerModeEnabled );
							}
							// シンプルペンでの点線対応
							{
								DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)penStyle;
								// Dash scale is density over zoom; for example, density 2 at zoom
								// 4 gives 0.5. It is applied only when the style has a dash.
								float scale = m_overlay.density() / m_overlay.zoom();
								if(simplePenStyle.lineDash()!=null)
									simplePenStyle.updateLineDashWithScale(scale , true);
							}
							break;
							
						case CALLIGRAPHIC:
							{
								drawInteraction = m_calligraphicDrawInteraction;

								// インクタイプでも分岐
								DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)penStyle;
								// STANDARD ink follows the marker rule like the simple pen.
								// GRADATION and TWO_COLORS inks never delay completion and never
								// keep the overlay.
								switch( calligraphicPenStyle.inkType() ) {
									case STANDARD:
										m_calligraphicDrawInteraction.setDelayCompletion( !markerModeEnabled );
										m_calligraphicDrawInteraction.setDoNotClearOverlay( !markerModeEnabled );
										break;
										
									case GRADATION:
									case TWO_COLORS:
										{
											m_calligraphicDrawInteraction.setDelayCompletion( false );
											m_calligraphicDrawInteraction.setDoNotClearOverlay( false );
										}
										break;
								}

								m_calligraphicDrawInteraction.setMarkerModeEnabled( markerModeEnabled );
							}
							break;
							
						case FOUNTAIN:
							{
								drawInteraction = m_fountainDrawInteraction;
								
								// Fountain strokes never delay completion and never keep the
								// overlay.
								m_fountainDrawInteraction.setDelayCompletion( false );
								m_fountainDrawInteraction.setDoNotClearOverlay( false );
								m_fountainDrawInteraction.setMarkerModeEnabled( markerModeEnabled );
							}
							break;
					}
					
					// モードを設定
					m_penMode.setInteractionForTouch( m_touch , drawInteraction , DrMode.Process.NORMAL_TOUCH );
					
					// ペンスタイルを設定
					m_context.setStrokeStyleForTouch( m_touch , penStyle );
					
					// タッチを引き継ぐ
					m_penMode.handleTouch( m_touch );
				}
				break;
				
			case ERASE:
				{
					// 現在の消しゴムスタイルを取得し、太さを表示倍率に合わせる
					DrStSimplePenStyle eraserStyle = m_context.currentEraserStyle();
					float scale = m_overlay.density() / m_overlay.zoom();
					
					// currentEraserStyle builds a new style from the eraser settings on each call,
					// so the width is scaled once per touch; for example width 10, density 2, zoom 1
					// gives 20 on every touch.
					float lineWidth = eraserStyle.lineWidth() * scale;
					
					eraserStyle.setLineWidth(lineWidth);
					
					// スタイルを設定
					m_context.setEraserStyleForTouch( m_touch , eraserStyle );
					
					// タッチを引き継ぐ
					m_eraserMode.handleTouch( m_touch );
				}
				break;
		}
		
		// Whatever the branches set, the flag is true once any touch has begun. This includes type
		// NONE, where no mode receives the touch.
		m_recommendsClearOverlay = true;
	}

	// touchMovedAtPoint
	public void touchMovedAtPoint(PointF point) {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( !m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}

		// タイムオフセット計算
		long startMin = m_touch.startDateTime().getTimeInMillis();
		// The offset is wall-clock time since the start stamp; for example, a start at 1000 ms and
		// now 1250 ms gives 250.
		long currentMin = Calendar.getInstance().getTimeInMillis();
		long timeOffset = currentMin - startMin;
				
		touchMovedAtPoint( point , timeOffset );
	}
	
	// touchMovedAtPoint(timeOffset)
	public void touchMovedAtPoint(PointF point,long timeOffset) {
		// 前提チェック
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( !m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		// 移動をパラメータに反映
		m_touch.setType( DrOvTouch.Type.MOVED );
		m_touch.setPoint( point );
		m_touch.setTimeOffset( timeOffset );
		
		// 操作にタッチを渡す
		switch( m_type ) {
			case DRAW:
				{
					if(m_ignoreTouch) break;
					m_penMode.handleTouch( m_touch );
				}
				break;
				
			case ERASE:
				{
					m_eraserMode.handleTouch( m_touch );
				}
				break;
		}
	}

	// touchEndedAtPoint
	public void touchEndedAtPoint(PointF point) {
		// 前提チェック
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( !m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		// タイムオフセット計算
		long startMin = m_touch.startDateTime().getTimeInMillis();
		long currentMin = Calendar.getInstance().getTimeInMillis();
		long timeOffset = currentMin - startMin;				
		touchEndedAtPoint( point , timeOffset );
	}

	// touchEndedAtPoint
	public void touchEndedAtPoint(PointF point,long timeOffset) {
		// 前提チェック
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( !m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		// 終了をパラメータに反映
		m_touch.setType( DrOvTouch.Type.ENDED );
		m_touch.setPoint( point );
		m_touch.setTimeOffset( timeOffset );
		
		// 操作にタッチを渡す
		switch( m_type ) {
			case DRAW:
				{
					// 無視フラグを確認
					if( m_ignoreTouch ) {
						m_ignoreTouch = false;
						break;
					}
					m_penMode.handleTouch( m_touch );
				}
				break;
				
			case ERASE:
				{
					m_eraserMode.handleTouch( m_touch );
				}
				break;
		}
		
		// 描画完了を通知
		if( m_notifyingTouch ) {
			NtEditorWindowController editorWindowController = m_context.editorWindowController();
			if( null != editorWindowController ) {
				editorWindowController.userDrawingEnd();
			}
			
			m_notifyingTouch = false;
		}
		
		// 必要ならクリアを記録
		if( !m_recommendsClearOverlay ) {
			if( !m_overlay.containsPoint(point) ) {
				m_recommendsClearOverlay = true;
			}
		}
		
		// パラメータを更新
		m_touching = false;
	}
	
	// touchCanceled
	public void touchCanceled() {
		// 前提チェック
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( !m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		// タイムオフセット計算
		long startMin = m_touch.startDateTime().getTimeInMillis();
		long currentMin = Calendar.getInstance().getTimeInMillis();
		long timeOffset = currentMin - startMin;
		
		touchCanceled(timeOffset);
	}

	// touchCanceled(timeOffset)
	public void touchCanceled(long timeOffset) {
		// 前提チェック
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		if( !m_touching ) {
			DrUtLogger.error(1 , null );
			return;
		}
		
		// キャンセルをパラメータに反映
		m_touch.setType( DrOvTouch.Type.CANCELED );
		m_touch.setTimeOffset( timeOffset );
		
		// 操作にタッチを渡す
		switch( m_type ) {
			case DRAW:
				{
					// 無視フラグを確認
					if( m_ignoreTouch ) {
						m_ignoreTouch = false;
						break;
					}
					m_penMode.handleTouch( m_touch );
				}
				break;
				
			case ERASE:
				{
					m_eraserMode.handleTouch( m_touch );
				}
				break;
		}
		
		// 描画完了を通知
		if( m_notifyingTouch ) {
			NtEditorWindowController editorWindowController = m_context.editorWindowController();
			if( null != editorWindowController ) {
				editorWindowController.userDrawingEnd();
			}
			
			m_notifyingTouch = false;
		}
		
		// パラメータを更新
		m_touching = false;
		
		// オーバーレイのクリアを推奨しない
		m_recommendsClearOverlay = false;
	}
	
	// clearOverlay
	public void clearOverlay() {
		if( m_closed ) {
			DrUtLogger.error(0 , null );
			return;
		}
		// During a gesture clearing is skipped without a log, and the hint stays set.
		if( m_touching ) {
			return;
		}
		
		m_overlay.clearAllLayers();
		
		m_recommendsClearOverlay = false;
	}
	
	// destroy
	public void destroy() {
		if( m_closed ) {
			return;
		}
		
		m_context.setExternalDisplayZoom(0);
		
		// An active gesture is canceled while m_closed is still false. Cancel returns early once
		// closed, and it needs the touch and modes that are released below.
		if( m_touching ) {
			touchCanceled();
		}
		
		if( null != m_penMode ) {
			m_penMode.destroy();
			m_penMode = null;
		}
		
		if( null != m_eraserMode ) {
			m_eraserMode.destroy();
			m_eraserMode = null;
		}
		
		if( null != m_overlay ) {
			// Teardown runs through the main-thread helper, as construction did: each layer is
			// destroyed, the layers are removed, then the overlay itself is destroyed.
			DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
				@Override
				public void run() {
					for( int n = 0 ; n < m_overlay.layerCount() ; n++ ) {
						m_overlay.layerAtIndex(n).destroy();
					}
					m_overlay.removeAllLayers();
					
					m_overlay.destroy();
					m_overlay = null;
				}
			});
		}
		
		m_reducibleDrawInteraction = null;
		m_calligraphicDrawInteraction = null;
		m_fountainDrawInteraction = null;
		m_eraseInteraction = null;
		m_shapeDrawInteraction = null;
		
		m_touch = null;
		
		m_context = null;
		
		// From here each method that checks m_closed logs code 0 and returns, and a second destroy
		// returns at once.
		m_closed = true;
	}
}
