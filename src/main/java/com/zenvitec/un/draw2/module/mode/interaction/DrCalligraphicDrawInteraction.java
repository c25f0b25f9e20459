/*
 * Draws calligraphic strokes from touches and turns each finished stroke into a model element
 * added through a command. beginTouch clones a pen style, adds a new drawer to the stroke layer
 * and seeds a smoother whose output points feed both the stroke's point array and the drawer.
 * endTouch builds the element and either adds it at once or parks it by drawer uid until the
 * drawer calls receiveCompletionWithDrawer. The element, order and marking-point maps are shared
 * with that callback and are locked on each use. destroy is deferred through the context's
 * stockObject while elements wait, and it runs again when the last completion arrives.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvCalligraphicStrokeDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrCalligraphicStrokeElement;

public class DrCalligraphicDrawInteraction
	implements DrInteraction, DrOvDrawerOwner {
	/**
	 * -1 means no fixed position; any value of zero or more is used as the insertion order for
	 * every stroke.
	 */
	private int m_insertOrder;
	/**
	 * When true and the touch ends inside the overlay, the element is added only once its drawer
	 * reports completion.
	 */
	private boolean m_delayCompletion;
	/**
	 * When true, a completed drawer is left on its layer.
	 */
	private boolean m_doNotClearOverlay;
	/**
	 * Used only without a fixed insert order: the order then comes from the context's marking
	 * order at the touch's start point.
	 */
	private boolean m_markerModeEnabled;
	
	private DrModuleContext m_context;
	private DrUtMiddlePointSmoother m_smoother;
	private DrOvCalligraphicStrokeDrawer m_drawer;
	/**
	 * The element, order and marking-point maps are keyed by drawer uid and hold entries only for
	 * strokes waiting on completion.
	 */
	private SparseArray<DrCalligraphicStrokeElement> m_elementMap;
	private SparseIntArray m_orderMap;
	private SparseArray<PointF> m_markingPointMap;
	/**
	 * Starts at 0 and increases with every begin, so each drawer of this instance gets a distinct
	 * uid.
	 */
	private int m_idCounter;
	private boolean m_isActive;
	private DrStCalligraphicPenStyle m_penStyle;
	private PointArray m_points;
	/**
	 * Set when a stroke begins at an undrawable point; moves are then skipped, and end or cancel
	 * resets it.
	 */
	private boolean m_ignoreTouch;
	
	private boolean m_delayingDestruction;
	
	public DrCalligraphicDrawInteraction(DrModuleContext context) {
		m_context = context;
		
		m_smoother = new DrUtMiddlePointSmoother();
		m_smoother.setSmoothness(m_context.settings().calligraphicStrokeSmoothness);
		
		m_elementMap = new SparseArray<DrCalligraphicStrokeElement>();
		m_orderMap = new SparseIntArray();
		m_markingPointMap = new SparseArray<PointF>();
		
		m_ignoreTouch = false;
		m_delayingDestruction = false;
		
		//日本語]　以下で値が入る.
		setInsertOrder(-1);
		setDelayCompletion(true);
		setDoNotClearOverlay(false);
		setMarkerModeEnabled(false);
		
		return;
	}
	
	public int insertOrder() {
		return m_insertOrder;
	}
	
	public void setInsertOrder(int insertOrder) {
		m_insertOrder = insertOrder;
	}
	
	public boolean delayCompletion() {
		return m_delayCompletion;
	}
	
	public void setDelayCompletion(boolean delayCompletion) {
		m_delayCompletion = delayCompletion;
	}
	
	public boolean doNotClearOverlay() {
		return m_doNotClearOverlay;
	}
	
	public void setDoNotClearOverlay(boolean doNotClearOverlay) {
		m_doNotClearOverlay = doNotClearOverlay;
	}
	
	public boolean markerModeEnabled() {
		return m_markerModeEnabled;
	}
	
	public void setMarkerModeEnabled(boolean markerModeEnabled) {
		m_markerModeEnabled = markerModeEnabled;
	}
	
	/**
	 * True while at least one finished stroke is waiting for its drawer to complete.
	 */
	public boolean isDrawing() {
		if(m_elementMap == null) {
			return false;
		}
		
		synchronized(m_elementMap) {
			return (m_elementMap.size() > 0 ? true : false);
		}
	}
	
	//MARK: DrInteraction
	
	@Override
	public DrInteraction.Type type() {
		return DrInteraction.Type.CALLIGRAPHIC_DRAW;
	}
	
	@Override
	public void handleTouch(DrOvTouch touch) {
		if(touch == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		switch(touch.type()) {
			case BEGAN:
				beginTouch(touch);
				break;
			case MOVED:
				moveTouch(touch);
				break;
			case ENDED:
				endTouch(touch);
				break;
			case CANCELED:
				cancelTouch(touch);
				break;
			default:
				break;
		}
		
		return;
	}
	
	@Override
	public void destroy() {
		// When elements are pending, this marks the destruction as delayed, stocks the object with
		// the context and returns. Calls made meanwhile return immediately, and the completion
		// callback calls destroy again once the map is empty. Afterwards the context and smoother
		// are null, so the interaction can't draw again.
		if(m_delayingDestruction) {
			return;
		}
		
		{
			if(m_elementMap != null) {
				synchronized(m_elementMap) {
					//日本語]　破棄されるタイミングを遅らせる.
					if(m_elementMap.size() > 0) {
						m_delayingDestruction = true;
						m_context.stockObject(this);
						return;
					}
					
					int size = m_elementMap.size();
					
					for(int i = 0; i < size; i++) {
						DrElement el = m_elementMap.valueAt(i);
						
						if(el.model() != null) {
							DrAcModel.destroy(el.model());
						}
						
						el.destroy();
					}
					
					m_elementMap.clear();
				}
			}
		}
		
		//日本語]　もしやっていないようならキャンセルする.
		cancel();
		
		if(m_orderMap != null) {
			synchronized(m_orderMap) {
				m_orderMap.clear();
				m_orderMap = null;
			}
		}
		if(m_markingPointMap != null) {
			synchronized(m_markingPointMap) {
				m_markingPointMap.clear();
				m_markingPointMap = null;
			}
		}
		
		m_context = null;
		m_smoother = null;
		
		return;
	}
	
	@Override
	public boolean isActive() {
		return m_isActive;
	}
	
	@Override
	public void setIsActive(boolean isActive) {
		m_isActive = isActive;
		
		return;
	}
	
	//MARK: DrOvDrawerOwner
	
	@Override
	public void receiveCompletionWithDrawer(DrOvDrawer drawer) {
		// The order comes from the fixed insert order, then from the marking point's current
		// marking order, and stays -1 when neither was stored. The element is added only while the
		// context is still set.
		DrElement el = null;
		int order = -1;
		
		int uid = drawer.uid();
		
		int remainingElements = 0;
		
		// May be accessed from multiple threads.
		synchronized(m_elementMap) {
			el = m_elementMap.get(uid);
		}
		
		{
			// May be accessed from multiple threads.
			if(m_orderMap != null) {
				synchronized(m_orderMap) {
					order = m_orderMap.get(uid, -1);
				}
			}
			
			if(order < 0 && m_markingPointMap != null) {
				// May be accessed from multiple threads.
				synchronized(m_markingPointMap) {
					PointF markingPoint = m_markingPointMap.get(uid);
					if(markingPoint != null) {
						order = m_context.getMarkingOrderAtPoint(markingPoint);
					}
				}
			}
		}
		
		if(el != null) {
			if(m_context != null) {
				addElement(el, order);
			}
		}
		
		// Removed only after the maps and context are used, so destroy keeps delaying until then.
		synchronized(m_elementMap) {
			m_elementMap.remove(uid);
			
			remainingElements = m_elementMap.size();
		}
		
		if(doNotClearOverlay() == false
			&& drawer.layer() != null) {
			drawer.layer().removeDrawer(drawer);
		}
		
		//日本語]　遅延が残っていなければ...
		if(m_delayingDestruction
			&& remainingElements == 0) {
			m_delayingDestruction = false;
			m_context.unstockObject(this);
			
			destroy();
		}
		
		return;
	}
	
	/**
	 * A failed drawability check makes the whole gesture ignored. The drawer's delta scales
	 * inversely with zoom, so reducerDelta 2 at zoom 4 gives 0.5. The smoother's first output
	 * point is sent to both the point array and the drawer.
	 */
	private void beginTouch(DrOvTouch touch) {
		//日本語]　区画を制限する.
		if(m_context.checkDrawabilityAtPoint(touch.point()) == false) {
			m_ignoreTouch = true;
			return;
		}
		
		//日本語]　点配列を確保.
		m_points = DrAcPointArray.newPointArray();
		
		//日本語]　ペンスタイルを決定、設定. 以降このペンスタイルを使い回す.
		m_penStyle = (DrStCalligraphicPenStyle)m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model());
		
		//日本語]　ドロワを生成、設定.
		m_drawer = new DrOvCalligraphicStrokeDrawer();
		m_drawer.setOwner(this);
		m_drawer.setUid(m_idCounter++);
		m_drawer.setStyle(m_penStyle);
		m_drawer.setZoom(m_context.displayZoom());
		m_drawer.setDelta(m_context.settings().reducerDelta / m_drawer.zoom());
		m_drawer.setInferenceRatio(m_context.settings().calligrapherInferenceRatio);
		
		((DrOvDrawerLayer)touch.overlay().layerWithId(m_context.strokeLayerId())).addDrawer(m_drawer);
		
		//日本語]　点列生成を準備、開始.
		m_smoother.beginAtPoint(touch.point());
		
		//日本語]　点列取得、足す.
		PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
		DrAcPointArray.addPoint(point, m_points);
		
		//日本語]　描画指示.
		m_drawer.begin();
		m_drawer.addPoint(point, false);
		
		return;
	}
	
	private void moveTouch(DrOvTouch touch) {
		if(m_ignoreTouch) {
			return;
		}
		
		// The count is taken before the move so the new points can be read by index. After a begin
		// with one point, for example, indices 1 and 2 are read: the point at 2 is stored, and the
		// one at 1 is used only for the temporary curve.
		int count = DrAcPointArray.count(m_smoother.resultPoints());
		m_smoother.moveAtPoint(touch.point());
		PointF prePoint = DrAcPointArray.pointAtIndex(count, m_smoother.resultPoints());
		PointF point = DrAcPointArray.pointAtIndex(count + 1, m_smoother.resultPoints());
		DrAcPointArray.addPoint(point, m_points);
		
		m_drawer.addPoint(point, false);
		m_drawer.addTemporaryQuadCurveToPoint(prePoint, prePoint);
		
		return;
	}
	
	private void endTouch(DrOvTouch touch) {
		if(m_ignoreTouch) {
			m_ignoreTouch = false;
			return;
		}
		
		// When the smoother held a single point, indices 1 and 2 are appended with the last one
		// flagged. Otherwise, every other point of the returned total is taken. For example, count
		// 5 and total 4 add indices 5 and 7, and only 7 is flagged, since 2 < 4 but 4 < 4 fails.
		int count = DrAcPointArray.count(m_smoother.resultPoints());
		int total = m_smoother.endAtPoint(touch.point());
		
		if(count == 1) {
			PointF controlPointA = DrAcPointArray.pointAtIndex(count, m_smoother.resultPoints());
			PointF controlPointB = DrAcPointArray.pointAtIndex(count + 1, m_smoother.resultPoints());
			
			DrAcPointArray.addPoint(controlPointA, m_points);
			DrAcPointArray.addPoint(controlPointB, m_points);
			
			m_drawer.addPoint(controlPointA, false);
			m_drawer.addPoint(controlPointB, true);
		} else {
			for(int i = 0; i < total; i += 2, count += 2) {
				PointF controlPoint = DrAcPointArray.pointAtIndex(count, m_smoother.resultPoints());
				DrAcPointArray.addPoint(controlPoint, m_points);
				
				m_drawer.addPoint(controlPoint, (((i + 2) < total) ? false : true));
			}
		}
		
		//日本語]　要素を生成、設定.
		DrCalligraphicStrokeElement element = DrCalligraphicStrokeElement.newCalligraphicStrokeElementWithFamily(m_context.model(), m_context, null);
		element.setPenStyle(m_penStyle);
		element.setReducerDelta(m_drawer.delta());
		element.setReducerZoom(m_drawer.zoom());
		element.setPoints(m_points);
		
		//日本語]　タッチを終了させることができる場合のみ...
		boolean shouldQuit = touch.overlay().containsPoint(touch.point());
		if(shouldQuit
			&& delayCompletion()) {
			//日本語]　追加を遅延させる.
			int uid = m_drawer.uid();
			
			// May be accessed from multiple threads.
			synchronized(m_elementMap) {
				m_elementMap.put(uid, element);
			}
			
			if(insertOrder() >= 0) {
				// May be accessed from multiple threads.
				synchronized(m_orderMap) {
					m_orderMap.put(uid, insertOrder());
				}
			} else if(markerModeEnabled()) {
				// May be accessed from multiple threads.
				synchronized(m_markingPointMap) {
					m_markingPointMap.put(uid, touch.startPoint());
				}
			}
		} else {
			// Resolves the order now, the same way the completion callback would.
			int order = insertOrder();
			if(order < 0
				&& markerModeEnabled()) {
				order = m_context.getMarkingOrderAtPoint(touch.startPoint());
			}
			addElement(element, order);
		}
		
		//日本語]　もしタッチを終了させることができるのならば...
		if(shouldQuit) {
			//日本語]　描画指示.
			m_drawer.end();
		} else {
			m_drawer.cancel();
			
			if(m_drawer.layer() != null) {
				m_drawer.layer().removeDrawer(m_drawer);
			}
		}
		
		//日本語]　スムーザをリセット.
		m_smoother.clear();
		
		//日本語]　ドロワを解除.
		m_drawer = null;
		
		//日本語]　ペンスタイルを解除.
		m_penStyle = null;
		
		//日本語]　ポイント配列を解除.
		m_points = null;
		
		return;
	}
	
	private void cancelTouch(DrOvTouch touch) {
		if(m_ignoreTouch) {
			m_ignoreTouch = false;
			return;
		}
		
		cancel();
		
		return;
	}
	
	/**
	 * Also called from destroy, so each step tolerates a stroke that never started. Pending
	 * elements are left untouched.
	 */
	private void cancel() {
		if(m_drawer != null) {
			m_drawer.cancel();
			
			if(m_drawer.layer() != null) {
				m_drawer.layer().removeDrawer(m_drawer);
			}
			
			m_drawer = null;
		}
		
		if(m_smoother != null) {
			m_smoother.clear();
		}
		
		//日本語]　ペンスタイルを解除.
		m_penStyle = null;
		
		//日本語]　ポイント配列を解除.
		m_points = null;
		
		return;
	}
	
	/**
	 * An order of -1 is passed through unchanged. The command is executed as a permanent
	 * collaboration for everyone, with the REGISTER execution type.
	 */
	private void addElement(DrElement element, int order) {
		//日本語]　属性を生成、設定.
		element.setInformation(m_context.generateInformation());
		
		//日本語]　生成する.
		DrAddRemoveDirection direction = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);
		direction.addElement(element, order, null);
		
		//日本語]　実行する.
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		
		return;
	}
}
