/*
 * Implements the eraser tool: touch points are smoothed into quadratic segments, which are
 * hit-tested against the element mesh to collect erase intervals on erasable strokes. The eraser
 * trail is drawn on an overlay layer, and the erase is then issued as a registered command.
 * beginTouch prepares the width, threshold, erase context and drawer. moveTouch and endTouch feed
 * smoother output into searchAndDraw, whose mesh searches call back checkExclusionWithId and
 * receiveHitReportWithId to fill the current erase context. With delayed completion, the context
 * and a snapshot of target strokes are parked in two maps keyed by drawer uid until
 * receiveCompletionWithDrawer applies them, and destroy is deferred while entries remain.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.SparseArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrEraseDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

import java.util.ArrayList;
import java.util.Set;

public class DrEraseInteraction implements DrInteraction, DrOvDrawerOwner, DrMsSearchOwner {

	//.................................................................
	// fields
	//.................................................................
	private DrModuleContext 			m_context;
	private boolean 					m_active;

	/**
	 * Drawer for the gesture in progress, or null between gestures; its uid is the key into both
	 * pending maps.
	 */
	private DrOvSimpleStrokeDrawer 		m_drawer;
	private DrUtMiddlePointSmoother 	m_smoother;
	private float 						m_eraserWidth;
	/**
	 * Last raw touch point accepted by moveTouch; later moves are measured against it.
	 */
	private final PointF 				m_prevPoint = new PointF();
	/**
	 * Whether any move passed the threshold; endTouch uses it to choose between curve segments and
	 * a single point test.
	 */
	private boolean 					m_moved;
	private float 						m_movementThreshold;
	private DrMsSearchContext 			m_searchContext;
	/**
	 * Intervals collected for the current gesture by receiveHitReportWithId; null outside a
	 * gesture.
	 */
	private DrEraseContext 				m_eraseContext;
	/**
	 * Incremented once per gesture, so each drawer of this instance gets a distinct uid.
	 */
	private int 						m_idCounter;
	/**
	 * Captured in endTouch and read by both erase paths and by createEraseTargetsFromContext.
	 */
	private boolean 					m_ignoreOthersElements;

	/**
	 * Pending erase contexts keyed by drawer uid; this map also serves as the lock for
	 * m_eraseTargetsMap.
	 */
	private SparseArray<DrEraseContext> m_eraseContextMap;
	private SparseArray<ArrayList<DrEraseTarget>> m_eraseTargetsMap;
	/**
	 * Divides the movement threshold; a larger value lets smaller moves through.
	 */
	private float 						m_fineness;
	private boolean 					m_delayCompletion;
	/**
	 * Set while destroy waits for pending erases, and used as a guard against repeated destroy
	 * calls.
	 */
	private boolean 					m_delayingDestruction;

	//.................................................................
	// class
	//.................................................................
	private static class DrEraseTarget {
		DrUtId	elementId;
		double	startIndex;
		double	endIndex;
		DrUtId	baseStrokeId;
		DrStPenStyle penStyle;
		Matrix	transform;
		float	angleInDegrees;
		float	contentScale;
	}

	//.................................................................
	// constructor/destructor
	//.................................................................
	public DrEraseInteraction(DrModuleContext context) {
		m_delayCompletion = true;

		m_context = context;
		m_smoother = new DrUtMiddlePointSmoother();
		m_smoother.setSmoothness(m_context.settings().eraserSmoothness);

		m_searchContext = new DrMsSearchContext();
		// Makes the mesh search call back into this instance for exclusion checks and hit reports.
		m_searchContext.owner = this;

		m_eraseContextMap = new SparseArray<DrEraseContext>();
		m_eraseTargetsMap = new SparseArray<ArrayList<DrEraseTarget>>();
		m_fineness = 1.0f;
		m_delayingDestruction = false;

		this.setDelayCompletion(true);
	}

	// ........................................................................
	// properties
	// ........................................................................
	public float fineness() {
		return m_fineness;
	}
	/**
	 * Zero or negative values are logged and ignored, keeping the previous value and so keeping
	 * the threshold division positive.
	 */
	public void setFineness(float value) {
		if (value > 0.0f) {
			m_fineness = value;
		}  else {
			DrUtLogger.error(0, null);
		}
	}
	public boolean delayCompletion() {
		return m_delayCompletion;
	}
	/**
	 * When true and the touch ends inside the overlay, the erase waits for the drawer's completion
	 * instead of running in endTouch.
	 */
	public void setDelayCompletion(boolean value) {
		m_delayCompletion = value;
	}

	//.................................................................
	// DrInteraction methods
	//.................................................................
	public DrInteraction.Type type() {
		return Type.ERASE;
	}
	/**
	 * A null touch is logged and dropped; touch types other than the four handled ones are
	 * ignored.
	 */
	public void handleTouch(final DrOvTouch touch) {

		if (touch == null) {
			DrUtLogger.error(0, null);
			return;
		}

		switch (touch.type()) {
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

	}

	//.............................................
	// DrObject methods
	//.............................................
	public void destroy() {

		if (m_delayingDestruction) {
			return;	// duplicate command. ignore.
		}

		// Same lock as endTouch and receiveCompletionWithDrawer, so a pending entry cannot be
		// added or removed while this decision is made.
		synchronized (m_eraseContextMap) {

			// With erases still pending, the object is stocked in the context and left alive;
			// receiveCompletionWithDrawer unstocks it and calls destroy again when the last entry
			// is removed.
			if (m_eraseContextMap.size() > 0) {
				m_delayingDestruction = true;
				m_context.stockObject(this);
				return; // destroy must be executed at completion of erasing
			}

			m_eraseContextMap.clear();
			m_eraseTargetsMap.clear();
		}

		// Runs before the fields are cleared because cancel still uses the drawer and smoother.
		cancel();
		m_context = null;
		m_smoother = null;

		if (m_searchContext != null) {
			m_searchContext.owner = null;
			m_searchContext = null;
		}
	}

	//.................................................................
	// DrOvTouchTarget methods
	//.................................................................
	public boolean isActive() {
		return m_active;
	}
	public void setIsActive(boolean active) {
		m_active = active;
	}

	//.................................................................
	// DrOvDrawerOwner methods
	//.................................................................
	public void receiveCompletionWithDrawer(DrOvDrawer drawer) {

		int drawerUid = drawer.uid();

		DrEraseContext eraseContext;
		ArrayList<DrEraseTarget> eraseTargets;
		int mapSize;

		// Entries are removed and the remaining size is read inside one lock, so the destruction
		// check below uses a consistent count.
		synchronized (m_eraseContextMap) {

			eraseContext = m_eraseContextMap.get(drawerUid);
			eraseTargets = m_eraseTargetsMap.get(drawerUid);

			m_eraseContextMap.remove(drawerUid);
			m_eraseTargetsMap.remove(drawerUid);
			mapSize = m_eraseContextMap.size();
		}

		// m_context is null after destroy has completed, in which case the parked erase is
		// dropped.
		if (eraseContext != null && m_context != null) {
			eraseWithContext(eraseContext, eraseTargets, drawer);
		}

		if (drawer.layer() != null) {
			drawer.layer().removeDrawer(drawer);
		}

		// The flag is cleared before calling destroy, otherwise destroy's early-return guard would
		// skip the real teardown.
		if (m_delayingDestruction && mapSize == 0) {
			m_delayingDestruction = false;
			m_context.unstockObject(this);
			destroy(); // execute destroy
		}

	}

	//.................................................................
	// DrMsSearchOwner methods
	//.................................................................
	public boolean checkExclusionWithId(DrUtId elementId) {

		DrElement element = m_context.elementManager().getElementById(elementId);
		if(element==null){
			DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId)); // abnormal condition
			return true;
		}

		if (element.isErasable()) {
			if (element.type() == DrElementType.STROKE) {
				return false;
			}
		}

		return true;
	}
	public void receiveHitReportWithId(DrUtId elementId, RectEx wbox, int subIndex) {

		// The cast relies on checkExclusionWithId letting only stroke elements through.
		DrStrokeElement element = (DrStrokeElement) m_context.elementManager().getElementById(elementId);
		if(element==null){
			DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId)); // abnormal condition
			return;
		}
		// m_eraseContext is null outside a gesture, so reports arriving then are logged and
		// ignored.
		if (m_searchContext == null || m_eraseContext == null) {
			DrUtLogger.error(1, null); // abnormal condition
			return;
		}

		// The search type is set by searchAndDraw or endTouch just before each search call.
		switch (m_searchContext.type) {
			case HIT_TEST_WITH_SEGMENT:
				element.checkEraseIntervalsBySegmentWithPoints(
					m_searchContext.point1, m_searchContext.point2,
					m_eraserWidth, m_eraseContext,
					subIndex);
				break;
			case HIT_TEST_WITH_POINT:
				element.checkEraseIntervalsBySegmentWithPoints(
					m_searchContext.point1, m_searchContext.point1, // point1と2が同じ場合は点の判定になる
					m_eraserWidth, m_eraseContext,
					subIndex);
				break;
			default:
				DrUtLogger.error(2, null); // abnormal condition
				break;
		}

	}

	//.................................................................
	// touch methods
	//.................................................................
	private void beginTouch(DrOvTouch touch) {

		// The cloned style sets both the drawn trail and the eraser width; half the width is the
		// hit-test margin, for example width 20 gives margin 10.
		DrStSimplePenStyle touchStyle = (DrStSimplePenStyle)m_context.getEraserStyleForTouch(touch).cloneWithFamily(null);
		m_eraserWidth = touchStyle.lineWidth();
		m_searchContext.hitTestMargin = m_eraserWidth / 2.0f;
		// For example, a setting of 4 at zoom 2 and fineness 1 gives 2; fineness 2 lowers it to 1.
		m_movementThreshold = m_context.settings().eraserMovementThreshold / ((m_context.displayZoom() * m_fineness));

		m_eraseContext = new DrEraseContext();

		m_drawer = new DrOvSimpleStrokeDrawer();
		m_drawer.setOwner(this);
		m_drawer.setUid(m_idCounter++);
		m_drawer.setStyle(touchStyle);
		((DrOvDrawerLayer)touch.overlay().layerWithId(this.m_context.eraserLayerId())).addDrawer(m_drawer);

		// The smoother's first result point is the start of the drawer path.
		m_smoother.beginAtPoint(touch.point());

		PointF p = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
		m_drawer.begin();
		m_drawer.moveToPoint(p);

		m_moved = false;
		m_prevPoint.set(touch.point());
	}
	private void moveTouch(DrOvTouch touch) {

		// Short moves are dropped without updating m_prevPoint, so small steps add up until their
		// total distance from the last accepted point exceeds the threshold.
		if (DrUtPathUtility.getDistanceBetweenPoints(touch.point(), m_prevPoint) < m_movementThreshold) {
			return;
		}

		// Index of the last existing result point, which is the start p0; after moveAtPoint the
		// next two points are read as control p1 and end p2 of one quadratic segment.
		int i = DrAcPointArray.count(m_smoother.resultPoints()) - 1;
		PointF p0 = DrAcPointArray.pointAtIndex(i++, m_smoother.resultPoints());

		m_smoother.moveAtPoint(touch.point());

		PointF p1 = DrAcPointArray.pointAtIndex(i++, m_smoother.resultPoints());
		PointF p2 = DrAcPointArray.pointAtIndex(i++, m_smoother.resultPoints());
		searchAndDraw(p0, p1, p2);

		m_moved = true;
		m_prevPoint.set(touch.point());
	}
	private void endTouch(DrOvTouch touch) {

		if (m_moved) {
			// endAtPoint returns how many points it appended; they are read in pairs, each pair
			// forming a curve that starts where the previous one ended.
			int i = DrAcPointArray.count(m_smoother.resultPoints()) - 1;
			PointF p0 = DrAcPointArray.pointAtIndex(i++, m_smoother.resultPoints());
			int count = m_smoother.endAtPoint(touch.point());

			PointF p1, p2;
			for (int j = 0; j < count; j += 2) {
				p1 = DrAcPointArray.pointAtIndex(i++, m_smoother.resultPoints());
				p2 = DrAcPointArray.pointAtIndex(i++, m_smoother.resultPoints());
				searchAndDraw(p0, p1, p2);
				p0 = p2;
			}
		} else {
			// A tap without accepted movement does a single point test and draws a line to the tap
			// point.
			m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
			m_searchContext.point1 = touch.point();
			m_context.meshManager().searchWithContext(m_searchContext);

			m_drawer.addLineToPoint(touch.point());
		}

		// If nothing was hit, the whole gesture is cancelled and its drawer removed.
		if (m_eraseContext.hasEraseIntervals()) {
			m_ignoreOthersElements = m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses();

			// Parking requires both an end inside the overlay and delayed completion; otherwise
			// the erase runs now against the live elements.
			boolean isTouchInOvelay = touch.overlay().containsPoint(touch.point());
			if (isTouchInOvelay && this.delayCompletion()) {
				synchronized (m_eraseContextMap) {
					int drawerUid = m_drawer.uid();
					m_eraseContextMap.put(drawerUid, m_eraseContext);
					m_eraseTargetsMap.put(drawerUid, this.createEraseTargetsFromContext(m_eraseContext));
				}
			} else {
				eraseWithContext(m_eraseContext);
			}

			// Inside the overlay the drawer is ended normally; outside, the erase has already run,
			// so the drawer is cancelled and removed at once.
			if (isTouchInOvelay) {
				m_drawer.end();
			} else {
				m_drawer.cancel();
				if (m_drawer.layer() != null) {
					m_drawer.layer().removeDrawer(m_drawer);
				}
			}

			// Per-gesture state is reset; a parked context stays reachable through the map.
			m_smoother.clear();
			m_drawer = null;
			m_eraseContext = null;
		} else {
			this.cancel();
		}
	}
	private void cancelTouch(DrOvTouch touch) {
		this.cancel();
	}
	/**
	 * Each member is checked or simply reset, so this works after a completed gesture and after
	 * destroy has cleared the smoother.
	 */
	private void cancel() {
		if (m_drawer != null) {
			m_drawer.cancel();
			if (m_drawer.layer() != null) {
				m_drawer.layer().removeDrawer(m_drawer);
			}
			m_drawer = null;
		}

		if (m_smoother != null) {
			m_smoother.clear();
		}
		m_eraseContext = null;
	}
	private void searchAndDraw(PointF p0, PointF p1, PointF p2) {
		m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;

		// Degenerate curves are reduced to one straight test segment; three equal points skip both
		// the search and the drawing.
		if (IOSUtil.CGPointEqualToPoint(p0, p1)) {
			if (IOSUtil.CGPointEqualToPoint(p1, p2)) {
				// ３点同じ位置の場合は何もしない
				return;
			} else {
				// p1 = p0なので、p0からp2への線分で交差判定を行う
				m_searchContext.point1 = p0;
				m_searchContext.point2 = p2;
				m_context.meshManager().searchWithContext(m_searchContext);
			}
		} else {
			if (IOSUtil.CGPointEqualToPoint(p1, p2)) {
				// p1 = p2なので、p0からp1への線分で交差判定を行う
				m_searchContext.point1 = p0;
				m_searchContext.point2 = p2;
				m_context.meshManager().searchWithContext(m_searchContext);
			} else {
				if (IOSUtil.CGPointEqualToPoint(p0, p2)) {
					// 始点と終点が同じなので、始点から曲線の中点までの線分で交差判定を行う
					m_searchContext.point1 = p0;
					m_searchContext.point2 = DrUtPathUtility.getPointOnQuadCurve(p0, p1, p2, 0.5f);
					m_context.meshManager().searchWithContext(m_searchContext);
				} else {
					// 曲線を近似した線分ごとに交差判定を行う
					PointArray points = DrUtPathUtility.getApproximateSegmentsOfQuadCurve(p0, p1, p2);
					PointF pt0 = DrAcPointArray.pointAtIndex(0, points);
					PointF pt1;
					for (int i = 1; i < DrAcPointArray.count(points); i++) {
						pt1 = DrAcPointArray.pointAtIndex(i, points);
						m_searchContext.point1 = pt0;
						m_searchContext.point2 = pt1;
						m_context.meshManager().searchWithContext(m_searchContext);
						pt0 = pt1;
					}
				}
			}
		}

		// Draws the quadratic with p1 as control and p2 as end point.
		m_drawer.addQuadCurveToPoint(p2, p1);

	}

	//.................................................................
	// utility methods
	//.................................................................

	private void eraseWithContext(DrEraseContext eraseContext) {

		// Immediate path: elements are read from the element manager as they are now.
		Set<DrUtId> ids = eraseContext.getStrokes();
		if (ids.size() == 0) {
			return;
		}

		boolean anyErased = false;

		DrEraseDirection direction = (DrEraseDirection)new DrEraseDirection().initWithContext(m_context);
		DrElementManager elementManager = m_context.elementManager();
		DrStrokeElement element;

		for(DrUtId eid : ids) {

			element = (DrStrokeElement)elementManager.getElementById(eid);
			if(element==null){
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(eid)); // abnormal condition
				continue;
			}

			// With the ignore-others setting on, only elements the context reports as the user's
			// own are erased.
			if (!m_ignoreOthersElements || m_context.checkOwnElement(element)) {
				direction.eraseElement(element, eraseContext.getEraseIntervalsOfStroke(eid));
				anyErased = true;
			}

		}

		// If every stroke was missing or filtered out, the direction is destroyed and no command
		// is issued.
		if (!anyErased) {
			direction.destroy();
			return ;
		}

		// The erase is registered as one permanent command shared with everyone.
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
	}
	private void eraseWithContext(DrEraseContext eraseContext, ArrayList<DrEraseTarget> eraseTargets, DrOvDrawer completion) {
		// An empty snapshot, for example when every stroke was filtered out, cancels the
		// completion drawer and issues no command.
		if (eraseTargets == null || eraseTargets.size() == 0) {
			completion.cancel();
			return;
		}

		DrEraseDirection direction = (DrEraseDirection)new DrEraseDirection().initWithContext(m_context);

		for (DrEraseTarget eraseTarget : eraseTargets) {
			// Combines each snapshot with the intervals recorded for that stroke in the parked
			// context.
			direction.eraseElementWithId(
				eraseTarget.elementId,
				eraseTarget.startIndex,
				eraseTarget.endIndex,
				eraseTarget.baseStrokeId,
				eraseTarget.penStyle,
				eraseTarget.transform,
				eraseTarget.angleInDegrees,
				eraseTarget.contentScale,
				eraseContext.getEraseIntervalsOfStroke(eraseTarget.elementId));
		}

		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
	}
	/**
	 * Returns an empty list rather than null when there are no strokes, so the map never holds
	 * null for a parked context.
	 */
	private ArrayList<DrEraseTarget> createEraseTargetsFromContext(DrEraseContext eraseContext) {
		Set<DrUtId> ids = eraseContext.getStrokes();

		if (ids == null || ids.size() == 0) {
			return new ArrayList<DrEraseTarget>();
		}

		int size = ids.size();
		ArrayList<DrEraseTarget> eraseTargets = new ArrayList<DrEraseTarget>(size);

		DrElementManager elementManager = m_context.elementManager();
		DrStrokeElement element;
		DrEraseTarget eraseTarget;

		for(DrUtId eid : ids) {

			element = (DrStrokeElement)elementManager.getElementById(eid);
			if(element==null){
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(eid)); // abnormal condition
				continue;
			}

			// Same ownership filter as the immediate path, applied at touch end rather than at
			// completion.
			if (!m_ignoreOthersElements || m_context.checkOwnElement(element)) {
				eraseTarget = new DrEraseTarget();

				eraseTarget.elementId		= element.uid();
				eraseTarget.startIndex		= element.startIndex();
				eraseTarget.endIndex		= element.endIndex();

				eraseTarget.baseStrokeId	= element.baseStrokeId();
				eraseTarget.penStyle		= element.penStyle();
				eraseTarget.transform		= element.transform();
				eraseTarget.angleInDegrees	= element.angleInDegrees();
				eraseTarget.contentScale	= element.contentScale();

				eraseTargets.add(eraseTarget);

			}
		}

		return eraseTargets;
	}
}
