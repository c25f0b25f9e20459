/*
 * Turns touch events into smoothed stroke elements that are committed to the model. beginTouch
 * creates a drawer on the stroke overlay layer and an element that share one pen style. moveTouch
 * and endTouch then pass points through the middle-point smoother and the path utility, and copy
 * each resulting segment onto the drawer. At the end, the element is committed through an add
 * command, either at once or, when completion is delayed, after the drawer reports back through
 * receiveCompletionWithDrawer with its uid. destroy defers itself while any element is pending and
 * finishes after the last pending drawer calls back.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.stroke.DrSimpleStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

public class DrSimpleDrawInteraction implements DrInteraction, DrOvDrawerOwner {

    ///////////////////////////////////////////////////////////
    // Private properties
    private DrModuleContext m_context;

    /**
     * The drawer and element for the stroke in progress; set in beginTouch and nulled at the end
     * of endTouch or in cancel.
     */
    private DrOvSimpleStrokeDrawer m_drawer;
    private DrSimpleStrokeElement m_strokeElement;

    /**
     * Insert order passed to the add command; a negative value means no fixed order, so marker
     * mode or the command's own default decides.
     */
    private int m_insertOrder;
    /**
     * When true and the touch ends inside the overlay, the commit waits for the drawer's
     * completion callback instead of happening in endTouch.
     */
    private boolean m_delayCompletion;
    /**
     * When true, a completed drawer is left on its layer rather than removed.
     */
    private boolean m_doNotClearOverlay;
    /**
     * With no fixed insert order, marker mode asks the context for an order at the stroke's start
     * point.
     */
    private boolean m_markerModeEnabled;

    /**
     * Source of drawer uids, post-incremented per stroke, so the first stroke of each instance
     * gets uid 0.
     */
    private int m_idCounter;
    private boolean m_isActive;

    private DrUtMiddlePointSmoother m_smoother;
    private DrUtPathUtility m_pathUtility;
    /**
     * Pending strokes keyed by drawer uid, also used as their own lock; a non-empty map is what
     * isDrawing reports and what makes destroy defer.
     */
    private SparseArray<DrSimpleStrokeElement> m_elementMap;
    /**
     * Drawer uid to the fixed insert order recorded when a delayed stroke ended.
     */
    private SparseIntArray m_orderMap;
    /**
     * Drawer uid to touch start point, stored only for delayed strokes in marker mode with no
     * fixed order.
     */
    private SparseArray<PointF> m_markingPointMap;
    /**
     * Set when a stroke begins at a non-drawable point; moves of that touch are dropped, and its
     * end or cancel only resets the flag.
     */
    private boolean m_ignoreTouch;
    /**
     * True while destroy waits for pending strokes; further destroy calls return early until the
     * last callback arrives.
     */
    private boolean m_delayingDestruction;
    
    ///////////////////////////////////////////////////////////
    // Constructor
    public DrSimpleDrawInteraction(DrModuleContext context) {
        m_context = context;
        
        m_smoother = new DrUtMiddlePointSmoother();
        m_smoother.setSmoothness(m_context.settings().simpleStrokeSmoothness);
        m_smoother.setInferenceRatio1(m_context.settings().middlePointSmootherInferenceRatio1);
        m_smoother.setInferenceRatio2(m_context.settings().middlePointSmootherInferenceRatio2);
        
        m_pathUtility = new DrUtPathUtility();
        
        m_elementMap = new SparseArray<>();
        m_orderMap = new SparseIntArray();
        m_markingPointMap = new SparseArray<>();

        m_ignoreTouch = false;
        m_delayingDestruction = false;

        // Defaults: no fixed order, delayed completion, overlay cleared after completion, marker
        // mode off.
        this.setInsertOrder(-1);
        this.setDelayCompletion(true);
        this.setDoNotClearOverlay(false);
        this.setMarkerModeEnabled(false);
    }
    
    ///////////////////////////////////////////////////////////
    // Properties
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
    
    public boolean isDrawing() {
        // True while any stroke still waits for its drawer's completion callback.
        if(m_elementMap == null) {
            return false;
        }
        synchronized(m_elementMap) {
            return (m_elementMap.size() > 0);
        }
    }
    
    ///////////////////////////////////////////////////////////
    // Interface implementation

    // DrInteraction implementation properties
    @Override
    public Type type() {
        return Type.SIMPLE_DRAW;
    }

    // DrInteraction implementation methods
    @Override
    public void handleTouch(DrOvTouch touch) {
        if (touch == null) {
            // Log - touch is invalid
            DrUtLogger.error(0, null);
            return;
        }
        
        // MOVED and ENDED rely on the drawer, smoother and element that beginTouch sets up, so a
        // BEGAN must come first.
        switch (touch.type()) {
        case BEGAN: {
            this.beginTouch(touch);
        } break;
        case MOVED: {
            this.moveTouch(touch);
        } break;
        case ENDED: {
            this.endTouch(touch);
        } break;
        case CANCELED: {
            this.cancelTouch(touch);
        } break;
        }
    }

    @Override
    public void destroy() {
        // A destroy call made while teardown is deferred does nothing; the real teardown runs from
        // receiveCompletionWithDrawer.
        if(m_delayingDestruction == true) {
            return;
        }
        
        if(m_elementMap != null) {
            synchronized(m_elementMap) {
                // With strokes pending, the instance is stocked in the context and teardown is
                // retried once the last completion callback empties the map.
                if(m_elementMap.size() > 0) {
                    m_delayingDestruction = true;
                    m_context.stockObject(this);
                    return;
                }

                final int total = m_elementMap.size();
                for (int i = 0; i < total; ++i) {
                    DrStrokeElement strokeElement = m_elementMap.valueAt(i);
                    if (strokeElement.model() != null) {
                        DrAcModel.destroy(strokeElement.model());
                    }
                    strokeElement.destroy();
                }
                m_elementMap.clear();
                // don't set null
            }
        }        
        
        // Discards any stroke still being drawn, with its drawer, before the helpers are released.
        this.cancel();
        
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
        m_pathUtility = null;
    }
    
    @Override
    public boolean isActive() {
        return m_isActive;
    }

    @Override
    public void setIsActive(boolean isActive) {
        m_isActive = isActive;
    }

    // DrOvDrawerOwner implementation methods
    @Override
    public void receiveCompletionWithDrawer(DrOvDrawer drawer) {
        // The drawer's uid is the key under which endTouch parked the element.
        int uid = drawer.uid();
        
        DrStrokeElement strokeElement;
        int elementNum = 0;
        // Removing the entry and reading the size under one lock means elementNum 0 marks the last
        // pending stroke.
        synchronized(m_elementMap) {
            strokeElement = m_elementMap.get(uid);
            m_elementMap.remove(uid);
            elementNum = m_elementMap.size();
        }
        
        // Order rule: use the fixed order stored at touch end, else the marking order at the
        // stored start point, else -1; for example, insertOrder 3 at touch end gives uid mapped to
        // 3 and that order is used.
        int insertOrder = -1;
        if(m_orderMap != null) {
            synchronized(m_orderMap) {
                insertOrder = m_orderMap.get(uid, -1);
            }
        }
        
        if( insertOrder<0 && m_markingPointMap != null ) {
            synchronized(m_markingPointMap) {
                PointF startPoint = m_markingPointMap.get(uid);    
                if( startPoint!=null ) {
                    insertOrder = m_context.getMarkingOrderAtPoint(startPoint);
                }
            }
        }
        
        // A uid with no parked element, such as a drawer whose stroke was committed in endTouch,
        // yields null and nothing is added.
        if (strokeElement != null && m_context != null) {
            this.addElement(strokeElement, insertOrder);
        }

        // Unless doNotClearOverlay is set, the finished drawer is taken off its layer.
        if (!this.doNotClearOverlay() && drawer.layer() != null) {
            drawer.layer().removeDrawer(drawer);
        }
        
        // Deferred destroy finishes here; the flag is cleared first so the destroy call below does
        // not return early, and the context's stock is released.
        if(m_delayingDestruction == true && elementNum == 0) {
            m_delayingDestruction = false;
            m_context.unstockObject(this);
            this.destroy();
        }
    }

    ///////////////////////////////////////////////////////////
    // Private methods
    private void beginTouch(DrOvTouch touch) {
        // A touch that starts where drawing is not allowed is flagged and ignored until it ends or
        // is canceled.
        if(!m_context.checkDrawabilityAtPoint(touch.point())) {
            m_ignoreTouch = true;
            return;
        }

        // The cloned style is one instance shared by the drawer and the element, so the preview
        // and the stored stroke use the same pen.
        DrStSimplePenStyle strokeStyle = (DrStSimplePenStyle)m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model());
        
        m_drawer = new DrOvSimpleStrokeDrawer();
        m_drawer.setOwner(this);
        // This uid links the drawer to its element in the pending maps.
        m_drawer.setUid(m_idCounter++);
        m_drawer.setStyle(strokeStyle);
        DrOvDrawerLayer drawerLayer = (DrOvDrawerLayer) touch.overlay().layerWithId(m_context.strokeLayerId());
        drawerLayer.addDrawer(m_drawer);

        m_strokeElement = DrSimpleStrokeElement.newSimpleStrokeElementWithFamily(m_context.model(), m_context, null);
        m_strokeElement.setPenStyle(strokeStyle);

        // The smoother's first result point is the stroke start; the path utility writes into the
        // element's own points, bezier path and rects, so building the path fills the element.
        m_smoother.beginAtPoint(touch.point());

        PointF startPoint = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
        
        m_pathUtility.setBezierPoints(m_strokeElement.points());
        m_pathUtility.setBezierPath(m_strokeElement.bezierPath());
        m_pathUtility.setPathRects(m_strokeElement.pathRects());
        m_pathUtility.setOptimizeForAcuteAngle(false);
        m_pathUtility.beginConstructionAtPoint(startPoint);
        
        // The drawer starts its path at the same smoothed start point.
        m_drawer.begin();
        m_drawer.moveToPoint(startPoint);
    }
    
    private void moveTouch(DrOvTouch touch) {
        if(m_ignoreTouch == true) {
            return;
        }

        // The code reads the control and end points at indices beforeSize and beforeSize + 1 of
        // the result; for example, with 1 result point before the move, it reads indices 1 and 2.
        int beforeSize = DrAcPointArray.count(m_smoother.resultPoints());
        m_smoother.moveAtPoint(touch.point());
        PointF controlPoint = DrAcPointArray.pointAtIndex(beforeSize, m_smoother.resultPoints());
        PointF endPoint = DrAcPointArray.pointAtIndex(beforeSize + 1, m_smoother.resultPoints());
        m_pathUtility.addQuadCurveToPoint(endPoint, controlPoint);
        
        // When the path utility shifts the segment's start, the drawer moves there first so both
        // paths stay identical.
        if (m_pathUtility.startPointMoved()) {
            m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
        }
        // The drawer repeats the segment in the form the path utility chose: one curve, one line,
        // or two lines through the control point.
        switch(m_pathUtility.addedPathType()) {
        case QUAD_CURVE:
            m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
            break;
        case SINGLE_LINE_SEGMENT:
            m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
            break;
        case DOUBLE_LINE_SEGMENTS:
            m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
            m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
            break;
        }

        // With two inferential points, the drawer gets a temporary curve with point 1 as its end
        // and point 0 as its control, previewing the stroke beyond the committed path.
        if (DrAcPointArray.count(m_smoother.inferentialPoints()) == 2) {
            m_drawer.addTemporaryQuadCurveToPoint(
                    DrAcPointArray.pointAtIndex(1, m_smoother.inferentialPoints()),
                    DrAcPointArray.pointAtIndex(0, m_smoother.inferentialPoints()));
        }
    }

    private void endTouch(DrOvTouch touch) {
        if(m_ignoreTouch == true) {
            m_ignoreTouch = false;
            return;
        }

        int beforeSize = DrAcPointArray.count(m_smoother.resultPoints());
        // endAtPoint returns how many points it appended, which are read as control and end pairs;
        // for example, a count of 4 with beforeSize 5 gives the pairs at indices 5 and 6, then 7
        // and 8.
        int smoothedCount = m_smoother.endAtPoint(touch.point());
        
        for(int i=0; i<smoothedCount; i += 2) {
            PointF controlPoint = DrAcPointArray.pointAtIndex(beforeSize++, m_smoother.resultPoints());
            PointF endPoint = DrAcPointArray.pointAtIndex(beforeSize++, m_smoother.resultPoints());
            m_pathUtility.addQuadCurveToPoint(endPoint, controlPoint);
            
            if (m_pathUtility.startPointMoved()) {
                m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
            }
            switch(m_pathUtility.addedPathType()) {
            case QUAD_CURVE:
                m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(), m_pathUtility.lastControlPoint());
                break;
            case SINGLE_LINE_SEGMENT:
                m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                break;
            case DOUBLE_LINE_SEGMENTS:
                m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
                m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                break;
            }
        }

        // Passes the element's own points back to it after the path utility has filled them with
        // every segment.
        m_strokeElement.updatePoints(m_strokeElement.points());
        
        // A stroke that ends outside the overlay is committed at once, and its drawer is canceled
        // and removed instead of ended.
        boolean contained = touch.overlay().containsPoint(touch.point());
        
        // Delayed path: the element is parked under the drawer uid, together with either the fixed
        // order or, in marker mode, the touch start point, so the callback can resolve the order.
        if( contained && this.delayCompletion() ) {
            int uid = m_drawer.uid();
            synchronized(m_elementMap) {
                m_elementMap.put(uid, m_strokeElement);
            }
            
            if(this.insertOrder()>=0) {
                synchronized(m_orderMap) {
                    m_orderMap.put(uid, this.insertOrder());
                }
            } else if( this.markerModeEnabled() ) {
                synchronized(m_markingPointMap) {
                    m_markingPointMap.put(uid, touch.startPoint());
                }
            }
        } else {
            // Immediate path: the order is resolved now by the same rule the callback uses, minus
            // the stored lookups.
            int insertOrder = this.insertOrder();
            
            if( insertOrder<0 && this.markerModeEnabled() ) {
                insertOrder = m_context.getMarkingOrderAtPoint(touch.startPoint());
            }
            this.addElement(m_strokeElement, insertOrder);
        }

        if(contained) {
            m_drawer.end();
        } else {
            m_drawer.cancel();
            if( m_drawer.layer() != null ) {
                m_drawer.layer().removeDrawer(m_drawer);
            }
        }
        
        // mark complete
        m_smoother.clear();
        // Nulling the fields afterward keeps a later cancel from destroying the element that was
        // just committed or parked.
        m_pathUtility.clearConstruction();
        
        m_drawer = null;
        m_strokeElement = null;
    }
    
    private void cancelTouch(DrOvTouch touch) {
        if(m_ignoreTouch == true) {
            m_ignoreTouch = false;
            return;
        }

        this.cancel();
    }
    
    /**
     * Null checks let this run from destroy when no stroke is active or when the helpers are
     * already gone.
     */
    private void cancel() {
        if( m_strokeElement != null ) {
            if ( m_strokeElement.model() != null ) {
                DrAcModel.destroy( m_strokeElement.model() );
            }
            m_strokeElement.destroy();
            m_strokeElement = null;
        }
        
        if(m_drawer != null) {
            m_drawer.cancel();
            if( m_drawer.layer() != null ) {
                m_drawer.layer().removeDrawer(m_drawer);
            }
            m_drawer = null;
        }
        
        if(m_smoother != null) {
            m_smoother.clear();
        }
        
        if(m_pathUtility != null) {
            m_pathUtility.clearConstruction();
        }
    }
    
    /**
     * Commits the element as a registered add command with permanent collaboration aimed at
     * everyone; a negative insertOrder is passed through unchanged.
     */
    private void addElement(DrElement element, int insertOrder) {
        // Each element gets freshly generated information from the context before it is added.
        element.setInformation( m_context.generateInformation() );
        
        DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
        direction.addElement(element, insertOrder, null);
        
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        command.setCollaborationType( DrCollaborationType.PERMANENT );
        command.setCollaborationTarget( DrCollaborationTarget.EVERYONE );
        
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);        
    }
}
