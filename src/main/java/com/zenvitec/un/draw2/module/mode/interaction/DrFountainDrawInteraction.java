/*
 * Turns one touch sequence at a time into a smoothed fountain-pen stroke: beginTouch starts a
 * stroke drawer on the stroke layer, moveTouch and endTouch feed it smoothed points, and endTouch
 * builds a stroke element from those points. The element is either added at once through a
 * registered command or parked under the drawer's uid until receiveCompletionWithDrawer adds it.
 * The three uid-keyed maps hold that pending state between the two steps. destroy defers itself
 * while any element is still pending, and the last completion finishes the teardown.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvFountainStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrFountainStrokeElement;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;

import java.util.ArrayList;

public class DrFountainDrawInteraction implements DrInteraction, DrOvDrawerOwner {

    /**
     * Only read and written through isActive and setIsActive.
     */
    private boolean m_isActive;
    private DrModuleContext m_context;

    private DrUtMiddlePointSmoother m_smoother;
    private DrOvFountainStrokeDrawer m_drawer;
    private int m_idCounter;
    private DrStFountainPenStyle m_penStyle;
    private PointArray m_points;
    private int m_insertOrder;
    /**
     * Stroke elements waiting for their drawer to finish, keyed by drawer uid. A non-empty map
     * means isDrawing is true and destroy is deferred.
     */
    private SparseArray<DrFountainStrokeElement> m_elementMap;
    /**
     * Fixed insert order recorded per pending uid when insertOrder was non-negative at end of
     * touch.
     */
    private SparseIntArray m_orderMap;
    /**
     * Start point per pending uid, recorded in marker mode so the order can be looked up when the
     * drawer completes.
     */
    private SparseArray<PointF> m_markingPointMap;
    private boolean m_markerModeEnabled;
    /**
     * Set when a sequence began at a point that is not drawable. Move events are then dropped, and
     * the next end or cancel resets the flag.
     */
    private boolean m_ignoreTouch;
    private boolean m_delayCompletion;
    private boolean m_doNotClearOverlay;
    /**
     * True while destroy waits for pending elements. It makes further destroy calls return at
     * once.
     */
    private boolean m_delayingDestruction;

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
     * True while any finished stroke is still waiting for its drawer's completion callback.
     */
    public boolean isDrawing() {
        if (m_elementMap == null) {
            return false;
        }
        synchronized (m_elementMap) {
            return m_elementMap.size() > 0;
        }
    }

    public DrFountainDrawInteraction(DrUnUnitContext context) {
        m_context = context;
        m_smoother = new DrUtMiddlePointSmoother();
        m_smoother.setSmoothness(m_context.settings().fountainStrokeSmoothness);
        m_elementMap = new SparseArray<DrFountainStrokeElement>();
        m_orderMap = new SparseIntArray();
        m_markingPointMap = new SparseArray<PointF>();
        m_ignoreTouch = false;
        m_delayingDestruction = false;
        // -1 means no fixed order, so endTouch falls back to the marking order or passes -1
        // through. Completion is delayed by default.
        setInsertOrder(-1);
        setDelayCompletion(true);
        setDoNotClearOverlay(false);
        setMarkerModeEnabled(false);
    }

    public DrInteraction.Type type() {
        return DrInteraction.Type.FOUNTAIN_DRAW;
    }

    /**
     * A null touch is logged and ignored, and touch types other than the four handled ones do
     * nothing.
     */
    public void handleTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
            return;
        }

        switch(touch.type()) {
        case BEGAN:
            this.beginTouch(touch);
            break;
        case MOVED:
            this.moveTouch(touch);
            break;
        case ENDED:
            this.endTouch(touch);
            break;
        case CANCELED:
            this.cancelTouch(touch);
            break;
        default:
            break;
        }
    }

    public void destroy() {
        //遅延消去中の場合は何もしない
        if(m_delayingDestruction == true) {
            return;
        }

        // While elements are pending, the object is handed to the context with stockObject and the
        // teardown stops here. receiveCompletionWithDrawer calls destroy again once the last
        // pending element has been added.
        if(m_elementMap != null) {
            synchronized (m_elementMap) {
                if (m_elementMap.size() > 0) {
                    m_delayingDestruction = true;
                    m_context.stockObject(this);
                    return;
                } else {
                    for (int cnt = 0, size = m_elementMap.size(); cnt < size; cnt++) {
                        DrElement element = m_elementMap.valueAt(cnt);
                        if (element.model() != null) {
                            DrAcModel.destroy(element.model());
                        }
                        element.destroy();
                    }
                    m_elementMap.clear();
                }
            }
        }

        // Drops any in-progress stroke without creating an element.
        this.cancel();

        if(m_orderMap != null) {
            synchronized (m_orderMap) {
                m_orderMap.clear();
                m_orderMap = null;
            }
        }

        if(m_markingPointMap != null) {
            synchronized (m_markingPointMap) {
                m_markingPointMap.clear();
                m_markingPointMap = null;
            }
        }
        // Nulling the context is why receiveCompletionWithDrawer checks m_context before adding an
        // element.
        m_context = null;
        m_smoother = null;
    }

    public boolean isActive() {
        return m_isActive;
    }

    public void setIsActive(boolean isActive) {
        m_isActive = isActive;
    }

    /**
     * Called when a drawer started by beginTouch finishes. It looks up the parked element by the
     * drawer's uid and adds it with the resolved order.
     */
    public void receiveCompletionWithDrawer(DrOvDrawer drawer) {
        DrElement element;
        int cnt;

        int uid = drawer.uid();
        synchronized (m_elementMap) {
            element = m_elementMap.get(uid);
        }

        // The order comes from the fixed-order map first, defaulting to -1. Only if that is still
        // negative and a marking start point was stored is the order asked of the context at that
        // point.
        int order = -1;
        if (m_orderMap != null) {
            synchronized (m_orderMap) {
                order = m_orderMap.get(uid, -1);
            }
        }

        if (order < 0 && m_markingPointMap != null) {
            synchronized (m_markingPointMap) {
                PointF point = m_markingPointMap.get(uid);
                if (point != null) {
                    order = m_context.getMarkingOrderAtPoint(point);
                }
            }
        }

        if (element != null && m_context != null) {
            this.addElement(element, order);
        }

        // The entry is removed only after the element is added, so destroy keeps the maps alive
        // until then.
        synchronized (m_elementMap) {
            m_elementMap.remove(uid);
            cnt = m_elementMap.size();
        }

        // The drawer stays on the overlay when doNotClearOverlay is set.
        if (this.doNotClearOverlay() == false && drawer.layer() != null) {
            drawer.layer().removeDrawer(drawer);
        }

        // The last pending completion during a deferred destroy clears the flag and unstocks this
        // object. It then re-enters destroy, which now finds an empty map and runs the full
        // teardown.
        if (m_delayingDestruction == true && cnt == 0) {
            m_delayingDestruction = false;
            m_context.unstockObject(this);
            this.destroy();
        }
    }

    private void beginTouch(DrOvTouch touch) {
        // A start at a non-drawable point suppresses the whole sequence.
        if(m_context.checkDrawabilityAtPoint(touch.point()) == false) {
            m_ignoreTouch = true;
            return;
        }

        m_points = DrAcPointArray.newPointArray();
        // The style is cloned into the current model so later style changes do not alter this
        // stroke.
        m_penStyle = (DrStFountainPenStyle)m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model());

        m_drawer = new DrOvFountainStrokeDrawer();
        m_drawer.setOwner(this);
        // Each stroke gets the next uid from this interaction's counter, which keys all
        // pending-state maps.
        m_drawer.setUid(m_idCounter++);
        m_drawer.setStyle(m_penStyle);
        m_drawer.setZoom(m_context.displayZoom());
        // The reducer tolerance is divided by zoom, e.g. a realtime delta of 4 at zoom 2 gives 2.
        m_drawer.setDelta(m_context.settings().reducerRealtimeDelta / m_drawer.zoom());
        m_drawer.setScDist(m_context.settings().fountainerSCDistance);
        m_drawer.setWcDist(m_context.settings().fountainerWCDistance);
        m_drawer.setTimes(new ArrayList<>());

        DrOvDrawerLayer layer = (DrOvDrawerLayer)touch.overlay().layerWithId(m_context.strokeLayerId());
        layer.addDrawer(m_drawer);

        // The smoother's first result point is stored and drawn with time offset 0.
        m_smoother.beginAtPoint(touch.point());
        PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
        DrAcPointArray.addPoint(point, m_points);

        m_drawer.begin();
        m_drawer.addPoint(point, 0L, false);
    }

    private void moveTouch(DrOvTouch touch) {
        if(m_ignoreTouch) {
            return;
        }

        // The result count before the move is used as an index. After moveAtPoint, the point one
        // past it is taken, e.g. count 1 adds the point at index 2.
        int index = DrAcPointArray.count(m_smoother.resultPoints());
        m_smoother.moveAtPoint(touch.point());
        DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());

        PointF nextPoint = DrAcPointArray.pointAtIndex(++index, m_smoother.resultPoints());
        DrAcPointArray.addPoint(nextPoint, m_points);
        m_drawer.addPoint(nextPoint, touch.timeOffset(), false);
    }

    private void endTouch(DrOvTouch touch) {
        if(m_ignoreTouch) {
            m_ignoreTouch = false;
            return;
        }

        // The result count before endAtPoint marks where the new final points start.
        int index = DrAcPointArray.count(m_smoother.resultPoints());
        int resultCount = m_smoother.endAtPoint(touch.point());

        PointF firstPoint = null;
        PointF lastPoint = null;
        // An index of 1 means no move was processed, so the two points at indices 1 and 2 are
        // added and the second is flagged as finishing the stroke.
        if(index == 1) {
            firstPoint = DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());
            lastPoint = DrAcPointArray.pointAtIndex(++index, m_smoother.resultPoints());
            DrAcPointArray.addPoint(firstPoint, m_points);
            DrAcPointArray.addPoint(lastPoint, m_points);

            m_drawer.addPoint(firstPoint, touch.timeOffset(), false);
            m_drawer.addPoint(lastPoint, touch.timeOffset(), true);
        }
        else {
            // Steps through the resultCount new results two at a time, advancing the index by 2
            // each pass. For example, an old count of 5 and resultCount 4 take the points at 5 and
            // 7, and the last pass (cnt + 2 >= resultCount) marks the stroke finished.
            for(int cnt = 0; cnt < resultCount; cnt += 2) {
                PointF point = DrAcPointArray.pointAtIndex(index, m_smoother.resultPoints());
                DrAcPointArray.addPoint(point, m_points);
                boolean finished = false;
                if(cnt + 2 >= resultCount) {
                    finished = true;
                }
                m_drawer.addPoint(point, touch.timeOffset(), finished);
                ++index;
                ++index;
            }
        }

        // The element copies the drawer's zoom-adjusted delta and timing so it matches what was
        // drawn on the overlay.
        DrFountainStrokeElement element = DrFountainStrokeElement.newFountainStrokeElementWithFamily(m_context.model(), m_context, null);
        element.setPenStyle(m_penStyle);
        element.setReducerDelta(m_drawer.delta());
        element.setReducerZoom(m_drawer.zoom());
        element.setSCDist(m_context.settings().fountainerSCDistance);
        element.setWCDist(m_context.settings().fountainerWCDistance);
        element.setTimes(m_drawer.times());
        element.setPoints(m_points);

        // Ending inside the overlay keeps the drawn stroke. Ending outside still adds the element,
        // but cancels and removes the drawer.
        boolean isAdd = touch.overlay().containsPoint(touch.point());
        // With delayed completion, the element is parked under the uid with either its fixed order
        // or its marking start point. It is added in receiveCompletionWithDrawer.
        if(isAdd == true && this.delayCompletion() == true) {
            int uid = m_drawer.uid();
            synchronized (m_elementMap) {
                m_elementMap.put(uid, element);
            }

            if(this.insertOrder() >= 0) {
                synchronized (m_orderMap) {
                    m_orderMap.put(uid, this.insertOrder());
                }
            }
            else if(this.markerModeEnabled()) {
                synchronized (m_markingPointMap) {
                    m_markingPointMap.put(uid, touch.startPoint());
                }
            }
        }
        else {
            int order;
            // Immediate add: with no fixed order in marker mode, the order is looked up at the
            // touch's start point. Otherwise insertOrder is used, including -1.
            if(this.insertOrder() < 0 && this.markerModeEnabled()) {
                order = m_context.getMarkingOrderAtPoint(touch.startPoint());
            }
            else {
                order = this.insertOrder();
            }
            this.addElement(element, order);
        }

        if(isAdd == true) {
            m_drawer.end();
        }
        else {
            m_drawer.cancel();
            if(m_drawer.layer() != null) {
                m_drawer.layer().removeDrawer(m_drawer);
            }
        }
        // Clears per-stroke state so the next beginTouch starts fresh. The drawer itself stays
        // referenced by its layer and by any pending entry.
        m_smoother.clear();
        m_drawer = null;
        m_penStyle = null;
        m_points = null;
    }

    private void cancelTouch(DrOvTouch touch) {
        if(m_ignoreTouch) {
            m_ignoreTouch = false;
            return;
        }
        this.cancel();
    }

    /**
     * Shared by cancelTouch and destroy. It removes the current drawer from its layer and discards
     * points and style without creating an element.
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
        m_penStyle = null;
        m_points = null;
    }

    /**
     * Adds the element through an add direction at the given order. The direction is wrapped in a
     * command that is permanent, targets everyone for collaboration, and is executed with
     * REGISTER.
     */
    private void addElement(DrElement element, int order) {
        DrModuleContext context = m_context;
        element.setInformation(context.generateInformation());

        DrAddRemoveDirection direction = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(context);
        direction.addElement(element, order, null);

        DrCommand command = new DrCommand(context);
        command.setDirection(direction);
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
        context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
}
