/*
 * Turns each touch sequence into a reduced stroke element and adds it to the model through a
 * command. Touch points pass through a middle-point smoother and then a path utility that emits
 * quad curves or line segments. Those segments are drawn live on an overlay drawer, and their end
 * points become the stroke's points. On touch end the element is either added at once or, with
 * delayed completion, parked under its drawer uid until that drawer reports completion; only then
 * is its insert order resolved and the element added. Destruction is postponed until every parked
 * element has been completed.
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
import com.zenvitec.un.draw2.module.element.stroke.DrReducedStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrSimpleStrokeElement;

public class DrReducibleDrawInteraction implements
    DrInteraction,
    DrOvDrawerOwner
{
    //==================================================
    // instance - field
    //==================================================
    
    private DrModuleContext m_context;
    private DrUtMiddlePointSmoother m_smoother;
    private DrUtPathUtility m_pathUtility;
    private boolean m_isActive;
    /**
     * Values of zero or more are used as the order for every new stroke; a negative value lets
     * marker mode look an order up, or is passed on unchanged.
     */
    private int m_insertOrder;
    /**
     * When true, a finished stroke waits in m_elementMap until its drawer calls back, instead of
     * being added at touch end.
     */
    private boolean m_delayCompletion;
    /**
     * When true, completed drawers are left on their layer by receiveCompletionWithDrawer.
     */
    private boolean m_doNotClearOverlay;
    private boolean m_markerModeEnabled;
    /**
     * Source of drawer uids, incremented once per stroke so each stroke gets its own map key.
     */
    private int m_idCounter;
    /**
     * Strokes waiting for drawer completion, keyed by drawer uid; its size drives isDrawing and
     * postponed destruction.
     */
    private SparseArray<DrSimpleStrokeElement> m_elementMap;
    /**
     * Explicit order captured at touch end per uid, so later setInsertOrder calls do not change
     * pending strokes.
     */
    private SparseIntArray m_orderMap;
    /**
     * Touch start point per uid in marker mode, used to look up the order only at completion.
     */
    private SparseArray<PointF> m_markingPointMap;
    private DrOvSimpleStrokeDrawer m_drawer;
    private DrStSimplePenStyle m_penStyle;
    /**
     * Points of the current stroke: the path start point, then each segment end point.
     */
    private PointArray m_points;
    /**
     * Set when a touch begins on an undrawable point; moves are skipped until end or cancel clears
     * it.
     */
    private boolean m_ignoreTouch;
    /**
     * Set while destroy is postponed, so repeated destroy calls return at once.
     */
    private boolean m_delayingDestruction;

    //==================================================
    // Initialize
    //==================================================

    public DrReducibleDrawInteraction(DrModuleContext context){
        super();
        
        m_context = context;
        
        // The smoother is configured from settings once; later settings changes do not reach this
        // instance.
        m_smoother = new DrUtMiddlePointSmoother();
        m_smoother.setSmoothness(m_context.settings().simpleStrokeSmoothness);
        m_smoother.setInferenceRatio1(m_context.settings().middlePointSmootherInferenceRatio1);
        m_smoother.setInferenceRatio2(m_context.settings().middlePointSmootherInferenceRatio2);
        m_pathUtility = new DrUtPathUtility();
        
        m_elementMap = new SparseArray<DrSimpleStrokeElement>();
        m_orderMap = new SparseIntArray();
        m_markingPointMap = new SparseArray<PointF>();
        m_ignoreTouch = false;
        m_delayingDestruction = false;
        
        // Defaults: no fixed order, delayed completion on, overlay cleared on completion, marker
        // mode off.
        setInsertOrder(-1);
        setDelayCompletion(true);
        setDoNotClearOverlay(false);
        setMarkerModeEnabled(false);
    }
    
    //==================================================
    // accessor
    //==================================================

    public int insertOrder(){
        return m_insertOrder;
    }

    public void setInsertOrder(int value){
        m_insertOrder = value;
    }

    public boolean delayCompletion(){
        return m_delayCompletion;
    }

    public void setDelayCompletion(boolean value){
        m_delayCompletion = value;
    }

    public boolean doNotClearOverlay(){
        return m_doNotClearOverlay;
    }

    public void setDoNotClearOverlay(boolean value){
        m_doNotClearOverlay = value;
    }

    public boolean markerModeEnabled(){
        return m_markerModeEnabled;
    }

    public void setMarkerModeEnabled(boolean value){
        m_markerModeEnabled = value;
    }

    //==================================================
    // query
    //==================================================

    public boolean isDrawing(){
        if( m_elementMap == null ){
            return false;
        }
        
        // Counts strokes still waiting for drawer completion, not a touch in progress;
        // receiveCompletionWithDrawer removes entries under the same lock.
        synchronized( m_elementMap ){
            return m_elementMap.size() > 0;
        }
    }
    
    //==================================================
    // DrInteraction
    //==================================================
    
    @Override
    public Type type() {
        return DrInteraction.Type.REDUCIBLE_DRAW;
    }
    
    @Override
    public void handleTouch(DrOvTouch touch){
        if( touch == null ){
            // A null touch is logged with code 0 and ignored.
            DrUtLogger.error(0, null);
            return;
        }
        
        switch( touch.type() ){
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
        }
    }
    
    @Override
    public void destroy(){
        // While postponed, the real teardown runs later from receiveCompletionWithDrawer.
        if( m_delayingDestruction ){
            return;
        }
        
        if( m_elementMap != null ){
            synchronized( m_elementMap ){
                // With strokes still pending, the instance hands itself to stockObject and
                // returns; teardown resumes when the last drawer completes.
                if( m_elementMap.size() > 0 ){
                    m_delayingDestruction = true;
                    m_context.stockObject(this);
                    return;
                }
                
                int count = m_elementMap.size();
                for( int index = 0; index < count; index++ ){
                    DrElement element = m_elementMap.valueAt(index);
                    if( element.model() != null ){
                        DrAcModel.destroy(element.model());
                    }
                    element.destroy();
                }
                m_elementMap.clear();
            }
        }
        
        // Drops any stroke in progress and clears smoother and path state before those objects are
        // released below.
        cancel();
        
        if( m_orderMap != null ){
            synchronized( m_orderMap ){
                m_orderMap.clear();
                m_orderMap = null;
            }
        }
        
        if( m_markingPointMap != null ){
            synchronized( m_markingPointMap ){
                m_markingPointMap.clear();
                m_markingPointMap = null;
            }
        }
        
        // From here on, completion callbacks skip addElement because m_context is null.
        m_context = null;
        m_smoother = null;
        m_pathUtility = null;
    }
    
    @Override
    public boolean isActive(){
        return m_isActive;
    }
    
    @Override
    public void setIsActive(boolean isActive){
        m_isActive = isActive;
    }
    
    //==================================================
    // DrOvDrawerOwner
    //==================================================
    
    @Override
    public void receiveCompletionWithDrawer(DrOvDrawer drawer){
        int drawerUid = drawer.uid();
        
        DrElement element;
        int remaining;
        synchronized( m_elementMap ){
            // Lookup, removal and the remaining count happen under one lock, so the count used at
            // the end matches this removal.
            element = m_elementMap.get(drawerUid);
            m_elementMap.remove(drawerUid);
            remaining = m_elementMap.size();
        }
        // Order precedence: an explicit order stored at touch end, then a marker point looked up
        // now, then -1; an absent orderMap entry yields -1, so the marker point is checked.
        int insertOrder = -1;
        if( m_orderMap != null ){
            synchronized( m_orderMap ){
                insertOrder = m_orderMap.get(drawerUid, -1);
            }
        }
        if( insertOrder < 0 && m_markingPointMap != null ){
            synchronized( m_markingPointMap ){
                PointF point = m_markingPointMap.get(drawerUid);
                if( point != null ){
                    insertOrder = m_context.getMarkingOrderAtPoint(point);
                }
            }
        }
        // The element is null when the uid was never parked, for example when the stroke was added
        // at touch end; the drawer is still removed below.
        if( element != null && m_context != null ){
            addElement(element, insertOrder);
        }
        
        if( doNotClearOverlay() == false && drawer.layer() != null ){
            drawer.layer().removeDrawer(drawer);
        }
        
        // Only the completion that empties the map resumes destroy; the flag is cleared first so
        // destroy runs its full teardown.
        if( m_delayingDestruction && remaining == 0 ){
            m_delayingDestruction = false;
            m_context.unstockObject(this);
            destroy();
        }
    }
    
    //==================================================
    // internal - method
    //==================================================
    
    private void beginTouch(DrOvTouch touch){
        // Starting on an undrawable point ignores the whole touch sequence.
        if( m_context.checkDrawabilityAtPoint(touch.point()) == false ){
            m_ignoreTouch = true;
            return;
        }
        
        m_points = DrAcPointArray.newPointArray();
        // The style for the touch is cast, so it must be a DrStSimplePenStyle or the cast throws.
        m_penStyle = (DrStSimplePenStyle)m_context.getStrokeStyleForTouch(touch).cloneWithFamily(m_context.model());
        m_drawer = new DrOvSimpleStrokeDrawer();
        m_drawer.setOwner(this);
        // The uid ties this drawer to the element parked for it at touch end.
        m_drawer.setUid(m_idCounter++);
        m_drawer.setStyle(m_penStyle);
        ((DrOvDrawerLayer)touch.overlay().layerWithId(m_context.strokeLayerId())).addDrawer(m_drawer);

        m_smoother.beginAtPoint(touch.point());
        // The smoother's first result point starts both the path and the drawer; m_points records
        // the path utility's start point.
        PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
        // Acute-angle optimization can later move the start point; the startPointMoved checks
        // follow that.
        m_pathUtility.setOptimizeForAcuteAngle(true);
        m_pathUtility.beginConstructionAtPoint(point);
        DrAcPointArray.addPoint(m_pathUtility.lastStartPoint(), m_points);
        
        m_drawer.begin();
        m_drawer.moveToPoint(point);
    }
    
    private void moveTouch(DrOvTouch touch){
        if( m_ignoreTouch ){
            return;
        }
        
        // The count before moving is the index of the first new point: each move appends an end
        // point then a control point, so with 5 result points the end is read at 5 and the control
        // at 6.
        int offset = DrAcPointArray.count(m_smoother.resultPoints());
        m_smoother.moveAtPoint(touch.point());
        
        PointF endPoint = DrAcPointArray.pointAtIndex(offset, m_smoother.resultPoints());
        PointF controlPoint = DrAcPointArray.pointAtIndex(offset + 1, m_smoother.resultPoints());
        m_pathUtility.addQuadCurveToPoint(controlPoint, endPoint);
        DrAcPointArray.addPoint(m_pathUtility.lastEndPoint(), m_points);
        
        // If the path utility shifted its start point, the drawer moves there again so the live
        // path matches the recorded points.
        if( m_pathUtility.startPointMoved() ){
            m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
        }
        // A quad draws a curve, a single line goes to the end point, double lines pass through the
        // control point then the end; other types draw nothing, though the end point was still
        // recorded above.
        switch( m_pathUtility.addedPathType() ){
        case QUAD_CURVE:
            m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(),
                                         m_pathUtility.lastControlPoint());
            break;
        case SINGLE_LINE_SEGMENT:
            m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
            break;
        case DOUBLE_LINE_SEGMENTS:
            m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
            m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
            break;
        default:
            break;
        }
        
        // A temporary curve is drawn only when the smoother offers exactly two inferential points,
        // passing index 1 first and index 0 second.
        if( DrAcPointArray.count(m_smoother.inferentialPoints()) == 2 ){
            m_drawer.addTemporaryQuadCurveToPoint(DrAcPointArray.pointAtIndex(1, m_smoother.inferentialPoints()),
                                                  DrAcPointArray.pointAtIndex(0, m_smoother.inferentialPoints()));
        }
    }
    
    private void endTouch(DrOvTouch touch){
        // The touch began on an undrawable point, so nothing was created; only the flag is reset.
        if( m_ignoreTouch ){
            m_ignoreTouch = false;
            return;
        }
        
        int offset = DrAcPointArray.count(m_smoother.resultPoints());
        // endAtPoint returns how many result points it added, read as end/control pairs; with
        // offset 8 and count 4, the pairs are (8,9) and (10,11).
        int count = m_smoother.endAtPoint(touch.point());
        for( int index = 0; index < count; index += 2 ){
            PointF endPoint = DrAcPointArray.pointAtIndex(offset++, m_smoother.resultPoints());
            PointF controlPoint = DrAcPointArray.pointAtIndex(offset++, m_smoother.resultPoints());
            m_pathUtility.addQuadCurveToPoint(controlPoint, endPoint);
            DrAcPointArray.addPoint(m_pathUtility.lastEndPoint(), m_points);
            
            if( m_pathUtility.startPointMoved() ){
                m_drawer.moveToPoint(m_pathUtility.lastStartPoint());
            }
            switch( m_pathUtility.addedPathType() ){
            case QUAD_CURVE:
                m_drawer.addQuadCurveToPoint(m_pathUtility.lastEndPoint(),
                                             m_pathUtility.lastControlPoint());
                break;
            case SINGLE_LINE_SEGMENT:
                m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                break;
            case DOUBLE_LINE_SEGMENTS:
                m_drawer.addLineToPoint(m_pathUtility.lastControlPoint());
                m_drawer.addLineToPoint(m_pathUtility.lastEndPoint());
                break;
            default:
                break;
            }
        }
        
        DrReducedStrokeElement element = DrReducedStrokeElement.newReducedStrokeElementWithFamily(m_context.model(), m_context, null);
        element.setPenStyle(m_penStyle);
        element.setReducerZoom(m_context.displayZoom());
        // The reducer delta is scaled by the zoom at creation; a delta of 2 at zoom 4 gives 0.5.
        element.setReducerDelta(m_context.settings().reducerDelta / element.reducerZoom());
        element.setPoints(m_points);
        
        // A lift outside the overlay marks the stroke cancelled: it skips the delayed path and is
        // added now, while the live drawer is cancelled and removed instead of ended.
        boolean cancelled = touch.overlay().containsPoint(touch.point()) == false;
        if( cancelled == false && delayCompletion() ){
            int uid = m_drawer.uid();
            synchronized( m_elementMap ){
                m_elementMap.put(uid, element);
            }
            // An explicit order is captured now; in marker mode the start point is stored instead,
            // so the lookup waits until completion.
            if( insertOrder() >= 0 ){
                synchronized( m_orderMap ){
                    m_orderMap.put(uid, insertOrder());
                }
            } else if( markerModeEnabled() ){
                synchronized( m_markingPointMap ){
                    m_markingPointMap.put(uid, touch.startPoint());
                }
            }
        } else {
            // The immediate path resolves the order now, with the same precedence as
            // receiveCompletionWithDrawer.
            int order = insertOrder();
            if( order < 0 && markerModeEnabled() ){
                order = m_context.getMarkingOrderAtPoint(touch.startPoint());
            }
            addElement(element, order);
        }
        
        if( cancelled == false ){
            m_drawer.end();
            
        } else {
            m_drawer.cancel();
            if( m_drawer.layer() != null ){
                m_drawer.layer().removeDrawer(m_drawer);
            }
        }
        
        // Per-stroke state is reset so the next beginTouch starts fresh; an ended drawer stays on
        // its layer until its completion callback.
        m_smoother.clear();
        m_pathUtility.clearConstruction();
        m_drawer = null;
        m_penStyle = null;
        m_points = null;
    }
    
    private void cancelTouch(DrOvTouch touch){
        if( m_ignoreTouch ){
            m_ignoreTouch = false;
            return;
        }
        
        cancel();
    }
    
    private void cancel(){
        // This runs from destroy as well as from cancelTouch, so there may be no active drawer;
        // parked elements are left alone.
        if( m_drawer != null ){
            m_drawer.cancel();
            if( m_drawer.layer() != null ){
                m_drawer.layer().removeDrawer(m_drawer);
            }
            m_drawer = null;
        }
        if( m_smoother != null ){
            m_smoother.clear();
        }
        if( m_pathUtility != null ){
            m_pathUtility.clearConstruction();
        }
        m_penStyle = null;
        m_points = null;
    }
    
    private void addElement(DrElement element, int insertOrder){
        // Information from the context is attached before the element is placed in a direction.
        element.setInformation(m_context.generateInformation());
        
        // The element is not inserted directly: it is wrapped in an add/remove direction inside a
        // command, shared permanently with everyone and executed by the command manager with
        // REGISTER.
        DrAddRemoveDirection direction = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);
        direction.addElement(element, insertOrder, null);
        
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }

}
