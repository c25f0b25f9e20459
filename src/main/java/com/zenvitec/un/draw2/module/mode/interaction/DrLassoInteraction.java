/*
 * Turns a touch stroke into a smoothed, closed lasso path, hit-tests the mesh as the stroke grows,
 * and then selects the elements it finds. beginTouch sets up the drawer, the path, the smoother
 * and the zoom-scaled thresholds. moveTouch feeds the smoother and hands each new quadratic piece
 * to searchAndDrawWithStartPoint. endTouch flushes the smoother, closes the path and runs the
 * closing-edge and area searches, then executes a select command. The mesh search calls back into
 * checkExclusionWithId and receiveHitReportWithId, which share m_searchContext, m_path and the two
 * element maps with the touch handlers. A tap that never moved does a point hit test instead, and
 * cancel resets all per-stroke state whenever no lasso is kept.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerOwner;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.selection.DrLasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DrLassoInteraction implements DrInteraction, DrOvDrawerOwner, DrMsSearchOwner
{
    // 【PUBLIC】設定プロパティ
    public boolean inclusionOnly() {
        return m_inclusionOnly;
    }
    /**
     * When true, an area hit needs every sample point of the element inside the lasso, and
     * endTouch selects from m_inclusionMap after group filtering instead of from m_elementMap.
     */
    public void setInclusionOnly( boolean inclusionOnly ) {
        m_inclusionOnly = inclusionOnly;
    }
    
    // 【PUBLIC】프로퍼티
    @Override
    public Type type() { return Type.LASSO; }
    
    // 【PUBLIC】초기화
    public DrLassoInteraction( DrModuleContext context ) {
        m_context = context;
        m_smoother = new DrUtMiddlePointSmoother();
        
        // Smoothness is read from settings only here, so it is fixed for the life of this
        // instance.
        m_smoother.setSmoothness( m_context.settings().lassoSmoothness );
        
        m_elementMap = new HashMap<DrUtId,DrElement>();
        m_inclusionMap = new HashMap<DrUtId,DrElement>();
        
        m_searchContext = new DrMsSearchContext();
        // Links the search context back to this instance as its DrMsSearchOwner, so mesh searches
        // report to the callbacks below.
        m_searchContext.owner = this;
        
        setInclusionOnly( false );
    }
    
    // 【PUBLIC】이벤트 핸들링
    @Override
    public void handleTouch( DrOvTouch touch ) {
        // A null touch is logged and ignored; any touch type not listed in the switch does
        // nothing.
        if ( touch == null ) {
            DrUtLogger.error( 0, null );
            return;
        }
        
        switch ( touch.type() ) {
            case BEGAN:     beginTouch( touch );    break;
            case MOVED:     moveTouch( touch );     break;
            case ENDED:     endTouch( touch );      break;
            case CANCELED:  cancelTouch( touch );   break;
        }
    }
    @Override
    public void destroy() {
        // 여기서 강제적으로 cancel을 불러줌.
        this.cancel();
        
        // handleTouch must not be called after destroy, because every handler dereferences the
        // cleared context.
        m_context = null;
        m_smoother = null;
        
        if ( m_searchContext != null ) {
            m_searchContext.owner = null;
            m_searchContext = null;
        }
    }
    
    // 【PUBLIC】인터렉션 테이블 관리
    @Override
    public boolean isActive() {
        return m_isActive;
    }
    @Override
    public void setIsActive( boolean isActive ) {
        m_isActive = isActive;
    }
    
    // 【PUBLIC】DrMsSearchOwner 구현
    @Override
    public boolean checkExclusionWithId( DrUtId uid ) {
        // True for any element already recorded as a hit during this stroke, so an element is
        // counted at most once per map.
        return (m_elementMap.get( uid ) != null);
    }
    @Override
    public void receiveHitReportWithId( DrUtId uid, RectEx indexBlock, int indexNumber  ) {
        // An id the element manager no longer knows is logged with its string form and skipped.
        final DrElement element = m_context.elementManager().getElementById( uid );
        boolean isHit = false;
        
        if ( null == element ) {
            DrUtLogger.error( 0, DrUtIdGenerator.stringFromId( uid ) );
            return;
        }
        
        // The flag is a snapshot taken in beginTouch; while it is on, elements the context does
        // not own are never recorded.
        if ( m_ignoreOthersElements ) {
            if ( ! m_context.checkOwnElement( element ) ) {
                return;
            }
        }
        
        switch ( m_searchContext.type ) {
            case HIT_TEST_WITH_POINT:
                // Point test: the element is hit if its distance to the tap is within the margin,
                // which is already in canvas units; for example, a margin of 20 at zoom 2 gives
                // 10.
                if ( element.distanceToPoint(m_searchContext.point1, indexNumber) <= m_hitTestMargin ) {
                    isHit = true;
                    m_elementMap.put( uid, element );
                }
                break;
            
            case HIT_TEST_WITH_SEGMENT:
                // Segment test uses no margin: only an exact distance of 0, meaning the stroke
                // crosses the element, counts as a hit.
                if ( element.distanceToSegment(m_searchContext.point1, m_searchContext.point2, indexNumber) == 0 ) {
                    isHit = true;
                    m_elementMap.put( uid, element );
                }
                break;
            
            case HIT_TEST_WITH_AREA:
                {
                    // Without inclusion, the first sample point inside the path is a hit. With
                    // inclusion, the first point outside ends the loop with no hit.
                    boolean isAllSamplePointContained = true;
                    int i = 0;
                    int n = element.samplePointCount();
                    
                    for ( ; i<n; i++ ) {
                        PointF point = element.samplePointAtIndex( i );
                        
                        if ( IOSUtil.CGPathContainsPoint(m_path, null, point, true) ) {
                            if ( ! inclusionOnly() ) {
                                isHit = true;
                                break;
                            }
                        }
                        else {
                            isAllSamplePointContained = false;
                            
                            if ( inclusionOnly() ) {
                                break;
                            }
                        }
                    }
                    
                    // 全サンプル点を調べ終えたときは全包含かどうかで判定
                    if ( i == n ) {
                        // Only reached when no break happened. In inclusion mode that means every
                        // point was inside. In the other mode it means none was, so the flag is
                        // false; an element with zero sample points comes out as a hit.
                        isHit = isAllSamplePointContained;
                    }
                    
                    // 选择元素/包括元素的记录
                    if ( isHit ) {
                        // A hit in inclusion mode also goes into m_inclusionMap, which endTouch
                        // filters by group.
                        m_elementMap.put( uid, element );
                    
                        if ( inclusionOnly() ) {
                            m_inclusionMap.put( uid, element );
                        }
                    }
                }
                break;
                
            default:
                // Any other search type is logged and nothing is recorded.
                DrUtLogger.error( 1, null );
                return;
        }
    }
    
    // 【PRIVATE】터치 이벤트 핸들링
    private void beginTouch( DrOvTouch touch ) {
        // style
        final DrStSimplePenStyle lassoStyle = (DrStSimplePenStyle) m_context.getLassoStyleForTouch( touch ).cloneWithFamily( null );

        // threshold
        final float displayZoom = m_context.displayZoom();
        // Margin and threshold are divided by zoom so they stay the same size on screen; for
        // example, a threshold of 8 at zoom 4 becomes 2 canvas units.
        m_hitTestMargin = m_context.settings().hitTestMargin / displayZoom;
        m_searchContext.hitTestMargin = m_hitTestMargin;
        m_movementThreshold = m_context.settings().lassoMovementThreshold / displayZoom;
        // Snapshot of the context flag for this stroke, read by receiveHitReportWithId.
        m_ignoreOthersElements = m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses();
        
        // drawer
        m_drawer = new DrOvSimpleStrokeDrawer();
        m_drawer.setOwner( this );
        m_drawer.setStyle( lassoStyle );
        
        ((DrOvDrawerLayer) touch.overlay().layerWithId( m_context.lassoLayerId() )).addDrawer( m_drawer );

        // The style's fill alpha is saved and then zeroed, so only the outline shows while
        // drawing; endTouch restores it before closing a kept lasso.
        m_fillAlpha = m_drawer.style().fillAlpha();
        
        m_drawer.style().setFillAlpha( 0.0f );

        // path
        m_path = new Path();
        
        // smoother
        m_smoother.beginAtPoint( touch.point() );
        
        // first point
        PointF point = DrAcPointArray.pointAtIndex(0, m_smoother.resultPoints());
        
        // drawer begin
        m_drawer.begin();
        // The smoother's first result point starts the drawer, the path and m_startPoint, which
        // endTouch compares against to decide whether a closing edge needs testing.
        m_drawer.moveToPoint(point);
        
        m_path.moveTo(point.x, point.y);
        
        // flag
        m_moved = false;
        // m_prevPoint holds the raw touch point for the movement threshold, while m_startPoint
        // holds the smoothed one.
        m_prevPoint.set( touch.point() );
        m_startPoint.set( point );
    }
    private void moveTouch( DrOvTouch touch ) {
        // ストローク処理をn 以下の距離は無視する
        float distance = DrUtPathUtility.getDistanceBetweenPoints( touch.point(), m_prevPoint );
        
        // A rejected move does not update m_prevPoint, so small moves build up; with a threshold
        // of 5, two straight 3-unit moves pass on the second at 6.
        if ( distance < m_movementThreshold ) {
            return;
        }
        
        // The current last result point starts the new piece; after moveAtPoint, the control and
        // end points are read at the next two indices.
        int startIndex = DrAcPointArray.count(m_smoother.resultPoints()) - 1;
        int endIndex   = startIndex + 1;
        
        PointF startPoint = DrAcPointArray.pointAtIndex( startIndex, m_smoother.resultPoints() );
        
        m_smoother.moveAtPoint( touch.point() );
        
        // hit test & drawing
        PointF controlPoint = DrAcPointArray.pointAtIndex( endIndex, m_smoother.resultPoints() );
        PointF endPoint     = DrAcPointArray.pointAtIndex( endIndex + 1, m_smoother.resultPoints() );
        
        searchAndDrawWithStartPoint( startPoint, controlPoint, endPoint );

        // Set only once a move passes the threshold; otherwise endTouch treats the gesture as a
        // tap.
        m_moved = true;
        m_prevPoint.set( touch.point() );
    }
    private void endTouch( DrOvTouch touch ) {
        if ( m_moved ) {
            int startIndex = DrAcPointArray.count(m_smoother.resultPoints()) - 1;
            int endIndex   = startIndex + 1;
            
            PointF startPoint = DrAcPointArray.pointAtIndex(startIndex, m_smoother.resultPoints());
            
            // The returned count is read as control/end pairs; for example, 4 new points are drawn
            // as two curves chained from the last start point.
            int numResultPoints = m_smoother.endAtPoint( touch.point() );
            
            for ( int i=0, n=numResultPoints; i<n; i+=2 ) {
                // hit test & drawing
                PointF controlPoint = DrAcPointArray.pointAtIndex(endIndex++, m_smoother.resultPoints());
                PointF endPoint     = DrAcPointArray.pointAtIndex(endIndex++, m_smoother.resultPoints());
                
                searchAndDrawWithStartPoint( startPoint, controlPoint, endPoint );
                
                startPoint = endPoint;
            }
            
            // closePath
            m_path.close();
            // m_path.close adds the straight edge back to the start without any search, so that
            // edge is hit-tested here as a segment, unless the stroke already ended on the start
            // point.
            if ( ! IOSUtil.CGPointEqualToPoint(m_startPoint, startPoint) ) {
                m_searchContext.type   = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;
                m_searchContext.point1 = startPoint;
                m_searchContext.point2 = m_startPoint;
                
                // hit test to mesh
                m_context.meshManager().searchWithContext( m_searchContext );
            }
            
            // hit test to path
            m_searchContext.type        = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_AREA;
            // receiveHitReportWithId tests sample points against m_path directly; setting area
            // keeps the context consistent.
            m_searchContext.area        = m_path;
            
            // hit test to mesh
            m_context.meshManager().searchWithContext( m_searchContext );
        }
        else {
            // single touch
            m_searchContext.type   = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
            // Single tap: every element within the margin of the touch point is recorded.
            m_searchContext.point1 = touch.point();
            
            m_context.meshManager().searchWithContext( m_searchContext );
        }
        
        // group inedx..
        if ( inclusionOnly() && (m_inclusionMap.size() > 0) )
        {
            HashMap<DrUtId,DrElement> map = new HashMap();
            
            Set<DrUtId> doneGroups = new HashSet<DrUtId>();
            DrGrGroupManager groupManager = m_context.groupManager();
        
            for ( DrElement element : m_inclusionMap.values() ) {
                Set<DrUtId> groups = groupManager.getGroupsContainingMember( element.uid(), true, true );
                
                if ( (groups == null) || (groups.size() == 0) ) {
                    map.put( element.uid(), element );
                    continue;
                }
                
                for ( DrUtId guid : groups )
                {
                    // A group shared by several enclosed elements is checked only once.
                    if ( doneGroups.contains(guid) ) continue;
                
                    Set<DrUtId> members = groupManager.getMembersOfGroup(guid);
                    boolean isAllContain = true;
                    
                    for ( DrUtId uid : members ) {
                        if ( m_inclusionMap.get( uid ) == null ) {
                            isAllContain = false;
                            break;
                        }
                    }
                    
                    if ( isAllContain )
                    {
                        for ( DrUtId uid : members ) {
                            map.put( uid, m_inclusionMap.get(uid) );
                        }
                    }
                    
                    doneGroups.add( guid );
                }   // for
            }
        
            // The filtered map replaces m_inclusionMap before the selection map is chosen below.
            m_inclusionMap = map;
        }
        
        // determine selection map
        HashMap<DrUtId,DrElement> selectionMap = (inclusionOnly() ? m_inclusionMap : m_elementMap);
        
        if ( selectionMap.size() > 0 )
        {
            // selection machine
            DrSelectDirection direction = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
        
            direction.setOverlay( touch.overlay() );
            direction.setTouch( touch );
            
            // After a stroke, every recorded element is selected in one command.
            if ( m_moved ) {
                for ( DrElement element : selectionMap.values() ) {
                    direction.selectElement( element );
                }
            }
            else {
                // ソート済みIDの末尾の要素を選択
                List<DrUtId> elementIds = m_context.elementManager().getSortedElementIdsByAscending( true, selectionMap.keySet() );
                
                if ( elementIds.size() > 0 ) {
                    direction.selectElement( selectionMap.get(elementIds.get(elementIds.size() - 1)) );
                }
                else {
                    DrUtLogger.error( 0, null );
                }
                direction.setTouchPosition( touch.point() );
            }
        
            DrCommand command = new DrCommand( m_context );
            
            command.setDirection( direction );
            m_context.commandManager().executeCommand( command, DrCommandExecutionType.NORMAL );
        }
        else {
            // With nothing to select, clearing m_moved sends the stroke to cancel, which removes
            // the drawer instead of keeping a lasso.
            m_moved = false;
        }
                
        if ( m_moved ) {
            // drawer
            m_drawer.style().setFillAlpha( m_fillAlpha );
            m_drawer.close();
            m_drawer.end();
            m_drawer.repaint();
            
            // lasso
            final DrLasso lasso = new DrLasso( m_drawer, m_path );
            // The drawer and path now belong to the lasso held by the context for this touch.
            m_context.keepLassoForTouch( touch, lasso );
            
            // cleanup
            m_elementMap.clear();
            m_inclusionMap.clear();
            
            m_smoother.clear();
            
            // Nulling these stops a later cancel from cancelling the drawer or removing it from
            // its layer, since the kept lasso still uses it.
            m_drawer = null;
            m_path = null;
        }
        else {
            // Tap or empty stroke: removes the drawer and clears the maps and smoother.
            this.cancel();
        }
    }
    private void cancelTouch( DrOvTouch touch ) {
        this.cancel();
    }

    /**
     * Every step is null-guarded because cancel runs from destroy, from cancelTouch and from
     * endTouch, including before any beginTouch or after a lasso was kept.
     */
    private void cancel() {
        if ( m_drawer != null ) {
            m_drawer.cancel();
            if ( m_drawer.layer() != null ) {
                m_drawer.layer().removeDrawer( m_drawer );
            }
            m_drawer = null;
        }
        
        if ( m_elementMap != null ) {
            m_elementMap.clear();
        }
        
        if ( m_inclusionMap != null ) {
            m_inclusionMap.clear();
        }
        
        if ( m_smoother != null ) {
            m_smoother.clear();
        }
        
        m_path = null;
    }
    private void searchAndDrawWithStartPoint( PointF startPoint, PointF controlPoint, PointF endPoint ) {
        // All branches search with segments; only the point pairs differ.
        m_searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_SEGMENT;

        // When all three points coincide, the early return also skips adding the piece to the
        // drawer and the path.
        if ( IOSUtil.CGPointEqualToPoint(startPoint, controlPoint) ) {
            // quadCurveToPoint and line is same state
            if ( IOSUtil.CGPointEqualToPoint(controlPoint, endPoint) ) {
                // start, control, end are same point (drawing is dot only)
                return;
            }
            else {
                m_searchContext.point1 = startPoint;
                m_searchContext.point2 = endPoint;
                
                // start, control are same point (drawing is line only)
                m_context.meshManager().searchWithContext( m_searchContext );
            }
        }
        else if ( IOSUtil.CGPointEqualToPoint(controlPoint, endPoint) ) {
            // quadCurveToPoint and line is same state
            m_searchContext.point1 = startPoint;
            m_searchContext.point2 = endPoint;
            
            // control, end are same point (drawing is line only)
            m_context.meshManager().searchWithContext( m_searchContext );
        }
        else if ( IOSUtil.CGPointEqualToPoint(startPoint, endPoint) ) {
            m_searchContext.point1 = startPoint;
            // A curve that returns to its start is tested from the start to its point at t = 0.5,
            // its farthest reach along the curve.
            m_searchContext.point2 = DrUtPathUtility.getPointOnQuadCurve( startPoint, controlPoint, endPoint, 0.5f );
            
            // start, end are same point (hit test is line)
            m_context.meshManager().searchWithContext( m_searchContext );
        }
        else {
            // General case: the curve is approximated by a polyline, and each consecutive pair of
            // points is searched as one segment.
            final PointArray segments = DrUtPathUtility.getApproximateSegmentsOfQuadCurve( startPoint, controlPoint, endPoint );
            PointF startPoint_1 = DrAcPointArray.pointAtIndex( 0, segments );
            
            for ( int i=1, n=DrAcPointArray.count(segments); i<n; i++ ) {
                PointF endPoint_1 = DrAcPointArray.pointAtIndex( i, segments );

                m_searchContext.point1 = startPoint_1;
                m_searchContext.point2 = endPoint_1;
                
                m_context.meshManager().searchWithContext( m_searchContext );
                
                startPoint_1 = endPoint_1;
            }
        }
        
        // drawer
        m_drawer.addQuadCurveToPoint( endPoint, controlPoint );

        // path
        m_path.quadTo( controlPoint.x, controlPoint.y, endPoint.x, endPoint.y );
    }
    
    // 【DELEGATE】DrOvDrawerOwner 구현
    @Override public void receiveCompletionWithDrawer( DrOvDrawer drawer ) {
    }
    
//------------------------------------------------------------------------------

    // 【INSTANCE VARIABLE】제어
    private boolean m_isActive;
    
    // 【INSTANCE VARIABLE】
    private DrModuleContext m_context;
    
    /**
     * Non-null only between beginTouch and the end of the stroke, either handed to a DrLasso or
     * cleared by cancel.
     */
    private DrOvSimpleStrokeDrawer m_drawer;
    private Path m_path;
    
    private boolean m_moved;

    /**
     * Final and reused through set, so the stroke never allocates new points here.
     */
    private final PointF m_prevPoint = new PointF();
    private final PointF m_startPoint = new PointF();
    
    private DrUtMiddlePointSmoother m_smoother;
    
    /**
     * m_elementMap holds every hit of the current gesture; m_inclusionMap holds only area hits
     * made in inclusion mode.
     */
    private HashMap<DrUtId,DrElement> m_elementMap;
    private HashMap<DrUtId,DrElement> m_inclusionMap;
    
    // 내부 프로퍼티(이니셜로 설정)
    private boolean m_ignoreOthersElements;
    /**
     * Canvas-unit values recomputed in each beginTouch from settings and the display zoom.
     */
    private float m_hitTestMargin;
    private float m_movementThreshold;
    
    /**
     * Fill alpha of the lasso style before beginTouch zeroed it.
     */
    private float m_fillAlpha;
    
    private boolean m_inclusionOnly = false;
    
    // 【INSTANCE VARIABLE】
    private DrMsSearchContext m_searchContext;

}
