/*
 * Handles only long presses: each one plays a shrinking-circle effect and haptic feedback, then
 * changes the selection for that touch. With no selections for the touch, it hit-tests and selects
 * a new element. Otherwise it makes itself owner of each selection's rubber band and feeds the
 * layer the touch as BEGAN to see whether a band catches it. It then restores the type, clears the
 * owners and cancels the touch on the layer. If no band caught it, the touch's selections are
 * removed by a command and a new hit-test selection is made.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.PointF;
import android.view.HapticFeedbackConstants;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandAction;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandOwner;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.List;
import java.util.Set;

// Long Pressによる要素の選択
public class DrLongPressInteraction implements DrInteraction, DrOvRubberBandOwner
{
    // 【PUBLIC】設定プロパティ
    public boolean hideRubberBandHandlesOfNewSelection() {
        // When true, the selection just made by selectNewByTouch has its handles and extra handles
        // hidden.
        return m_hideRubberBandHandlesOfNewSelection;
    }
    public void setHideRubberBandHandlesOfNewSelection( boolean value ) {
        m_hideRubberBandHandlesOfNewSelection = value;
    }

    // 【PUBLIC】プロパティ
    @Override
    public Type type() { return Type.LONG_PRESS; }
    
    // 【PUBLIC】初期化
    public DrLongPressInteraction( DrModuleContext context ) {
        m_context = context;
    }
    
    // 【PUBLIC】イベントハンドリング
    @Override
    public void handleTouch( DrOvTouch touch )
    {
        if ( touch == null )
        {
            DrUtLogger.error( 0, null );
            return;
        }
        
        switch ( touch.type() )
        {
            // Every other touch type is ignored.
            case LONG_PRESSED:  longPressTouch( touch );        break;
            default: break;
        }
    }
    @Override
    public void destroy() {
        // handleTouch must not be called after destroy, since the context is cleared.
        m_context = null;
    }

    // 【PUBLIC】インタラクションテーブル 管理
    @Override
    public boolean isActive() {
        return m_isActive;
    }
    @Override
    public void setIsActive( boolean value ) {
        m_isActive = value;
    }
    
    // 【PRIVATE】
    private void longPressTouch( DrOvTouch touch )
    {
        // エフェクト
        final DrOvEffectLayer effectLayer = (DrOvEffectLayer)touch.overlay().layerWithId(m_context.effectLayerId());

        if ( effectLayer != null ) {
            // The effect is placed in overlay coordinates, converted from the touch's canvas
            // point, with radius, style and duration from the context.
            PointF overlayPoint = effectLayer.overlay().overlayPointFromCanvasPoint( touch.point() );

            effectLayer.shrinkCircle(
                overlayPoint,
                m_context.settings().longPressEffectCircleRadius,
                m_context.defaultLongPressEffectStyle(), 
                m_context.settings().longPressEffectDuration 
            );
        }
        
        // バイブレーション
        touch.overlay().getViewport().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        List<DrSelection> selectionsForTouch = m_context.selectionManager().getSelectionsForTouch( touch );
        
        // No selection for this touch yet, so the long press simply selects what lies under it.
        if ( (selectionsForTouch == null) || (selectionsForTouch.size() == 0) ) {
            // touchごとの選択がないときはHitTestで新規選択
            this.selectNewByTouch( touch );
            return;
        }

        // Each fallback logs and still selects new, so the long press does not end without effect.
        if ( touch.overlay() == null ) {
            DrUtLogger.error( 0, null );
            this.selectNewByTouch( touch );
            return;
        }
        
        DrOvRubberBandLayer layer = (DrOvRubberBandLayer) touch.overlay().layerWithId( m_context.rubberBandLayerId() );
        
        if ( layer == null ) {
            DrUtLogger.error( 1, null );
            this.selectNewByTouch( touch );
            return;
        }
        
        // RubberBandにself レスポンダー 割振り
        for ( DrSelection selection : selectionsForTouch ) {
            // The band's owner is this instance only during the probe; checkPermissionToTouch
            // answers true, so ownership does not block a band from catching the touch.
            if ( selection.rubberBand() != null ) {
                selection.rubberBand().setOwner( this );
            }
            else {
                DrUtLogger.error( 2, null );
            }
        }
        
        // handleTouch
        touch.setType( DrOvTouch.Type.BEGAN );
        
        // The probe hands the layer the touch typed as BEGAN; the return value is the rubber band
        // that took it, or null.
        final DrOvRubberBand catchedRubberBand = layer.handleTouch( touch );
        
        // The original type is restored at once, so code after the probe sees a long press again.
        touch.setType( DrOvTouch.Type.LONG_PRESSED );
        
        for ( DrSelection selection : selectionsForTouch ) {
            if ( selection.rubberBand() != null ) {
                // Owners are cleared again after the probe.
                selection.rubberBand().setOwner( null );
            }
        }
        
        // Ends the simulated touch on the layer so nothing carries over from the probe.
        layer.cancelTouch( touch );
        
        // A caught band leaves the selection as it is; a miss removes the touch's selections
        // before a new hit-test selection.
        if ( catchedRubberBand == null )
        {
            // Selection取消し
            DrDeselectDirection direction = (DrDeselectDirection) new DrDeselectDirection().initWithContext( m_context );
                    
            direction.removeSelectionsForTouch( touch );
            
            DrCommand command = new DrCommand( m_context );
            
            command.setDirection( direction );

            m_context.commandManager().executeCommand( command, DrCommandExecutionType.NORMAL );
            
            this.selectNewByTouch( touch );
        }
    }
    
    // 【PRIVATE】New selection/ Add current selection
    private void selectNewByTouch ( DrOvTouch touch )
    {
        // Hit test at the touch point, using the context's current limitation and other-owner
        // flags.
        Set<DrUtId> hittedElements = m_context.hitTestAtPoint( touch.point(), null, m_context.nonLimitationSelectEnabled() ,m_context.ignoreOthersElementsInSelectionsAndEditsAndFocuses());
        
        if ( (hittedElements == null) || (hittedElements.size() == 0) ) {
            return;
        }
        
        // The first hit element in this sort order that is not yet in any selection is chosen; if
        // hits A and B come in that order and A is already selected, B is chosen.
        List<DrElement> elements = m_context.elementManager().getSortedElementsByAscending( false, hittedElements );
            
        if ( (elements == null) || (elements.size() == 0) ) {
            return;
        }
        
        DrElement addElement = null;
        
        for ( DrElement element : elements )
        {
            if ( m_context.selectionManager().getSelectionContainsElement( element ) == null ) {
                addElement = element;
                break;
            }
        }
        
        // Every hit element is already selected, so no command is executed.
        if ( addElement == null ) {
            return;
        }
    
        // 選択
        DrSelectDirection direction = (DrSelectDirection) new DrSelectDirection().initWithContext( m_context );
        
        direction.setOverlay( touch.overlay() );
        direction.setTouch( touch );
        
        direction.setTouchPosition( touch.point() );
        direction.selectElement( addElement );
        
        DrCommand command = new DrCommand(m_context);
        command.setDirection( direction );
        
        m_context.commandManager().executeCommand( command, DrCommandExecutionType.NORMAL );
        
        if ( hideRubberBandHandlesOfNewSelection() ) {
            // The new selection is taken as the last one listed for this touch.
            final List<DrSelection> selectionsForTouch = m_context.selectionManager().getSelectionsForTouch( touch );
        
            if ( (selectionsForTouch == null) || (selectionsForTouch.size() == 0) ) {
                DrUtLogger.error( 0, null );
                return;
            }
            
            final DrSelection selection = selectionsForTouch.get( selectionsForTouch.size() - 1 );
            
            if ( selection.rubberBand() != null ) {
                selection.rubberBand().setHandleVisibility( false );
                selection.rubberBand().setExtraHandleVisibility( false );
            }
            else {
                DrUtLogger.error( 1, null );
            }
        }
    }
    
    // 【PRIVATE】Inst変数
    private boolean m_isActive;
    /**
     * Off by default; new selections show their handles.
     */
    private boolean m_hideRubberBandHandlesOfNewSelection = false;
    private DrModuleContext m_context;
    
    // 【DELEGATE】DrOvRubberBandOwner 구현
    @Override public boolean        checkPermissionToTouch( DrOvTouch touch ) { return true; }
    /**
     * Extra handles are allowed at their original point unchanged, and rubber band actions are
     * ignored.
     */
    @Override public PointF         getPermittedPointForExtraHandle( DrOvRubberBandHandle extraHandle, PointF originalExtraHandlePoint ) { return originalExtraHandlePoint; }
    @Override public void           receiveAction( DrOvRubberBandAction action ) {}
}
