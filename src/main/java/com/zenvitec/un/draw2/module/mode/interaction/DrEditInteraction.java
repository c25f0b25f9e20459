/*
 * Drives editing of selected drawing items through their rubber bands, one touch sequence at a
 * time. When a touch begins it finds the rubber band whose handle or body was hit, checks whether
 * the selection allows that kind of edit, and records the starting attributes of each element if
 * edits are stored as variations. Each move writes the current amounts into a shared DrEditContext
 * and asks the selection manager to preview the edit. When the touch ends it builds a direction
 * and runs it as a registered command, or runs a deselect command when no rubber band was hit.
 * beginTouch resets the per-touch fields, which moveTouch, endTouch, cancelTouch and the
 * rotation-angle badge code all read, so a BEGAN touch must come before the other touch types.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandAction;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandOwner;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrEditExtraHandleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrResizeDirection;
import com.zenvitec.un.draw2.module.command.direction.DrRotateDirection;
import com.zenvitec.un.draw2.module.command.direction.DrScaleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetExtraHandleVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrTranslateDirection;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * While a touch is in progress this object becomes the owner of the rubber band being edited, so
 * the rubber band layer reports actions and extra-handle point checks back through the
 * DrOvRubberBandOwner methods below.
 */
public class DrEditInteraction implements DrInteraction, DrOvRubberBandOwner
{
    /*---------------*
     | Context
     *---------------*/
    private DrModuleContext m_context;
    @Override public Type type () {return Type.EDIT;}

    /*---------------*
     | Life Cycle
     *---------------*/
    public DrEditInteraction (DrModuleContext context)
    {
        m_context = context;
    }

    //*** Touch   ***************************************************

    @Override public void handleTouch (DrOvTouch touch)
    {
        // A null touch is logged and dropped, leaving all per-touch state as it was.
        if (touch == null)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        //*** Dispatch   ***
        
        switch (touch.type ())
        {
        // The switch has no default branch, so any other touch type is ignored. BEGAN must arrive
        // first because beginTouch resets the fields that the other three handlers read.
        case BEGAN :
            beginTouch (touch);
            break;
            
        case MOVED :
            moveTouch (touch);
            break;
            
        case ENDED :
            endTouch (touch);
            break;
            
        case CANCELED :
            cancelTouch (touch);
            break;
        }
    }

    //*** Termination   ***

    @Override public void destroy ()
    {
        // Clears the variation snapshot and every reference so the interaction holds nothing after
        // it is torn down.
        if (m_variationMap != null)
        {
            m_variationMap.clear ();
            m_variationMap = null;
        }

        m_context = null;
        m_selection = null;
        m_rubberBand = null;
        m_rubberBandLayer = null;
        m_rubberBandAction = null;
        m_editContext = null;
        
        // An object id of -1 means the badge part was never drawn or was already removed, so only
        // ids of 0 or more are removed from the information layer.
        if (m_informationLayer != null)
        {
            if (m_rotationAngleRectObjectId >= 0)
                m_informationLayer.removeObjectWithId (m_rotationAngleRectObjectId);
            if (m_rotationAngleTextObjectId >= 0)
                m_informationLayer.removeObjectWithId (m_rotationAngleTextObjectId);
            m_informationLayer = null;
        }
    }

    //*** Active   ***

    private boolean m_isActive;
    
    @Override public boolean isActive ()
    {
        return m_isActive;
    }
    
    @Override public void setIsActive (boolean flag)
    {
        m_isActive = flag;
    }
    
    //*** Delegate   ***
    
    @Override public boolean checkPermissionToTouch (DrOvTouch touch)
    {
        // Always allows the touch. Whether an edit really starts is decided later in beginTouch.
        return true;
    }
    
    /**
     * Called back while this object owns the rubber band. The handle owner may move the requested
     * point, and the angle it reports is kept for the badge that moveTouch draws for EXTRA_HANDLE
     * edits. moveTouch sets the angle to -1 before calling the layer, so if this callback is not
     * made during that call the badge is hidden.
     */
    @Override public PointF getPermittedPointForExtraHandle (DrOvRubberBandHandle handle, PointF point)
    {
        DrOvRubberBandHandleOwner owner = handle.owner ();
        if (owner == null)
        {
            // With no owner the point is returned unchanged and the stored display angle is left
            // alone.
            DrUtLogger.error(0, null);
            return point;
        }
        
        point = owner.evaluateCenterPointOfHandle (handle, point);
        m_displayAngleForExtraHandle = owner.getDisplayAngleForHandle (handle, point);
        
        return point;
    }
    
    /**
     * Stores the action reported by the rubber band layer. When beginTouch hits a handle, it reads
     * this action's type, so it needs this callback to have been made during the layer's
     * handleTouch.
     */
    @Override public void receiveAction (DrOvRubberBandAction action)
    {
        m_rubberBandAction = action;
    }
    
    /*-------------------*
     | Touch
     *-------------------*/
    
    private DrSelection            m_selection;
    private DrOvRubberBand         m_rubberBand;
    private DrOvRubberBandLayer    m_rubberBandLayer;
    private DrOvRubberBandAction   m_rubberBandAction;
    /**
     * Picked once in beginTouch from the action type or the touched handle. It selects the branch
     * that moveTouch and endTouch take.
     */
    private DrOvRubberBandHandle.FunctionType m_functionType;
    /**
     * Created on first use and reused by later touches. It holds the running edit amounts that
     * moveTouch passes to the selection manager for previews.
     */
    private DrEditContext          m_editContext;
    
    private void beginTouch (DrOvTouch touch)
    {
        // Resets every per-touch field so that no value from an earlier gesture reaches the new
        // one. The scale fields start at 1 and the offsets and angle at 0, which match "nothing
        // changed yet".
        m_selection = null;
        m_rubberBand = null;
        m_rubberBandLayer = null;
        m_rubberBandAction = null;
        m_functionType = DrOvRubberBandHandle.FunctionType.NONE;
        
        m_noEdit = false;
        m_prevTranslateX = 0.0f;
        m_prevTranslateY = 0.0f;
        m_prevScaleWidth = 1.0f;
        m_prevScaleHeight = 1.0f;
        m_prevAngleInRadians = 0.0f;
        m_prevCenterPointTranslateX = 0.0f;
        m_prevCenterPointTranslateY = 0.0f;
        m_rubberBandObjectsAreHiding = false;
        m_informationLayer = null;
        // -1 means the badge rectangle and badge text have not been drawn during this touch.
        m_rotationAngleRectObjectId = -1;
        m_rotationAngleTextObjectId = -1;
        // The zoom is read once per touch. It turns screen-sized margins and paddings into content
        // units; for example, a padding of 10 at zoom 2 becomes 5.
        m_displayZoom = m_context.displayZoom ();
        
        //*** Check if edit   ***
        
        List<DrSelection> selections = m_context.selectionManager ().getSelectionsForTouch (touch);
        // When no selection takes part in this touch, m_noEdit is set and m_rubberBand stays null,
        // so endTouch takes its deselect path.
        if (selections == null  ||  selections.size () == 0)
        {
            m_noEdit = true;
            return;
        }
        
        // Both layers are looked up through the overlay, so without it no edit can start.
        if (touch.overlay () == null)
        {
            DrUtLogger.error(0, null);
            m_noEdit = true;
            return;
        }
        
        //*** Get rubberBand   ***
        
        m_rubberBandLayer = (DrOvRubberBandLayer)touch.overlay ().layerWithId (m_context.rubberBandLayerId ());
        if (m_rubberBandLayer == null)
        {
            DrUtLogger.error(1, null);
            m_noEdit = true;
            return;
        }

        // Every candidate rubber band gets this object as owner before the layer processes the
        // touch, so any callback made during hit testing arrives here. The loop at the end of this
        // hit-test block removes this owner again from every rubber band except the one chosen.
        for (DrSelection selection : selections)
        {
            if (selection.rubberBand () != null)
                selection.rubberBand ().setOwner (this);
            else
                DrUtLogger.error(2, null);
        }

        //*** Check if rubberBand handle is touched   ***
        
        m_rubberBand = m_rubberBandLayer.handleTouch (touch);
        
        //*** Otherwise hit test the selections for moving   ***
        
        if (m_rubberBand == null)
        {
            // Example: a hit-test margin of 20 at zoom 2 gives a margin of 10 in content units.
            float margin = m_context.settings ().hitTestMargin / m_displayZoom;

            // When no handle was hit, the selections are tested in reverse order. The loop stops
            // at the first selection that is hit and whose move action the layer agrees to start.
            for (DrSelection selection : IOSUtil.reversedList (selections))
            {
                // Only active selections that are not already editing, that are movable and whose
                // rubber band is not active are candidates for a body move.
                if (selection.isActive () &&
                    ! selection.isEditing ())
                {
                    if (selection.isMovable ())
                    {
                        if (selection.rubberBand () != null &&
                            ! selection.rubberBand ().isActive ())
                        {
                            if (selection.hitTestPoint (touch.point (), margin))
                            {
                                m_rubberBand = selection.rubberBand ();
                                // If the layer refuses to start the move, the candidate is dropped
                                // and the loop tries the next selection. In this path the action
                                // is taken straight from the rubber band instead of through
                                // receiveAction.
                                if (m_rubberBandLayer.beginMoveActionWithTouch (touch, m_rubberBand))
                                {
                                    m_rubberBandAction = m_rubberBand.action ();
                                    break;
                                }
                                else
                                    m_rubberBand = null;
                            }
                        }
                    }
                }
            }
        }
        
        // Gives up ownership of every rubber band except the chosen one, so only the edited rubber
        // band keeps reporting back here.
        for (DrSelection selection : selections)
        {
            if (selection.rubberBand () != null &&
                selection.rubberBand () != m_rubberBand)
            {
                selection.rubberBand ().setOwner (null);
            }
        }

        //*** Hit test failed   ***
        
        if (m_rubberBand == null)
        {
            // Nothing was hit: the layer's touch is cancelled and the target id cleared.
            // m_rubberBand stays null, which makes endTouch run its deselect path.
            m_rubberBandLayer.cancelTouch (touch);
            touch.setTargetSelectionId (null);
            m_noEdit = true;
            return;
        }
        
        //*** Get selection for editing   ***
        
        m_selection = m_context.selectionManager ().getSelectionById (m_rubberBand.uid ());
        
        // The selection is found through the rubber band's uid. If none matches, the touch is
        // abandoned in the same way as a failed hit test, and ownership of the rubber band is also
        // released.
        if (m_selection == null)
        {
            DrUtLogger.error(3, null);
            m_rubberBandLayer.cancelTouch (touch);
            m_rubberBand.setOwner (null);
            touch.setTargetSelectionId (null);
            m_noEdit = true;
            return;
        }
        else
            touch.setTargetSelectionId (m_selection.uid ());
        
        // Makes sure both kinds of handle are shown at the start of the touch. moveTouch may hide
        // them later, and endTouch or cancelTouch show them again.
        if (! m_rubberBand.handleVisibility ())
            m_rubberBand.setHandleVisibility (true);
        
        if (! m_rubberBand.extraHandleVisibility ())
            m_rubberBand.setExtraHandleVisibility (true);
        
        // FINGER and PEN touches ask the rubber band to ignore the variation at touch end; every
        // other device asks it not to.
        switch (touch.device ())
        {
        case FINGER:
        case PEN:
            m_rubberBand.setIgnoreTouchEndVariation (true);
            break;

        default:
            m_rubberBand.setIgnoreTouchEndVariation (false);
            break;
        }
        
        // Sets the function type from the action and checks the selection's permissions for that
        // kind of edit. A refused edit only sets m_noEdit, and the check after this switch handles
        // it.
        switch (m_rubberBandAction.type ())
        {
        case FRAME_MOVED:
            if (! m_selection.isMovable ())
            {
                m_noEdit = true;
                break;
            }
            
            m_functionType = DrOvRubberBandHandle.FunctionType.MOVE;
            break;
            
        case FRAME_RESIZED:
            if (! m_selection.isResizable ())
            {
                m_noEdit = true;
                break;
            }
            
            // The selection's reversible flag is passed to the rubber band before the resize
            // starts.
            m_rubberBand.setIsReversible (m_selection.isReversible ());
            
            // For a resize, the touched handle decides whether the edit is RESIZE, RESIZE_X,
            // RESIZE_Y or another function type. The per-axis "no resizing" flags can then still
            // refuse the edit.
            m_functionType = m_context.getFunctionTypeOfRubberBandHandle
            (m_rubberBandAction.rubberBandHandle ());
            
            switch (m_functionType)
            {
            case RESIZE:
                if (m_selection.noResizing ())
                    m_noEdit = true;
                break;

            case RESIZE_X:
                if (m_selection.noResizingX ())
                    m_noEdit = true;
                break;

            case RESIZE_Y:
                if (m_selection.noResizingY ())
                    m_noEdit = true;
                break;
                
            default:
                break;
            }
            
            break;
            
        case FRAME_ROTATED:
            // A rotation needs isRotatable to be true and noRotating to be false. The handle then
            // decides between ROTATE and STEP_ROTATE.
            if (! m_selection.isRotatable () ||
                m_selection.noRotating ())
            {
                m_noEdit = true;
                break;
            }
            
            m_functionType = m_context.getFunctionTypeOfRubberBandHandle
            (m_rubberBandAction.rubberBandHandle ());
            
            break;
            
        case EXTRA_HANDLE_MOVED:
            // Extra-handle drags have no permission check here. Whether the drag changes anything
            // is decided by the handle owner in endTouch.
            m_functionType = DrOvRubberBandHandle.FunctionType.EXTRA_HANDLE;
            break;
            
        default:
            // Any other action type is logged, and the method returns with m_noEdit set.
            DrUtLogger.error(4, null);
            m_noEdit = true;
            return;
        }
        
        // The edit was refused: the layer's touch is cancelled and ownership released.
        // m_rubberBand stays set, so endTouch only cancels again and does not deselect.
        if (m_noEdit)
        {
            m_rubberBandLayer.cancelTouch (touch);
            m_rubberBand.setOwner (null);
            return;
        }

        //*** Keep aspectRatio and rotation step   ***
        
        switch (m_functionType)
        {
        // RESIZE and SCALE keep the aspect ratio, while single-axis resizes do not.
        case RESIZE:
        case SCALE:
            m_rubberBand.setKeepAspectRatio (true);
            break;

        case RESIZE_X:
        case RESIZE_Y:
            m_rubberBand.setKeepAspectRatio (false);
            break;

        // ROTATE sets a rotation step of 0, and STEP_ROTATE uses the step from the settings.
        case ROTATE:
            m_rubberBand.setRotationStep (0);
            break;

        case STEP_ROTATE:
            m_rubberBand.setRotationStep (m_context.settings ().rotationStep);
            break;

        default:
            break;
        }
        
        //*** Initialize editContext   ***
        
        if (m_editContext == null)
            m_editContext = new DrEditContext ();
        
        //*** Create variation   ***
        
        if (m_context.editWithVariationAlways ())
        {
            // The snapshot map is reused across touches and cleared so that only the elements of
            // the current selection are in it.
            if (m_variationMap == null)
                m_variationMap = new HashMap<DrUtId, ArrayList<Object>> ();
            else
                m_variationMap.clear ();
            
            // Records each element's starting attributes, keyed by uid.
            // setVariationsWithEditContext reads them back by position, so the order must match.
            // POINTS elements store [transform copy, angle, content scale] at indexes 0–2. RECT
            // elements store [translateX, translateY, scaleWidth, scaleHeight, reversingX,
            // reversingY, angle, content scale] at indexes 0–7.
            for (int i = 0; i < m_selection.elementCount (); ++i)
            {
                DrElement element = m_selection.getElementAtOrder (i);
                
                ArrayList<Object> attributes;
                
                switch (element.baseType ())
                {
                case POINTS:
                    DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement)element;
                    attributes =
                    new ArrayList<Object> (3);
                    // The transform is copied with Android's Matrix copy constructor, so later
                    // changes to the element's matrix do not change the snapshot.
                    attributes.add (new Matrix (pointsBaseElement.transform ()));
                    break;
                    
                case RECT:
                    DrRectBaseElement rectBaseElement = (DrRectBaseElement)element;
                    attributes =
                    new ArrayList<Object> (8);
                    attributes.add (rectBaseElement.translateX ());
                    attributes.add (rectBaseElement.translateY ());
                    attributes.add (rectBaseElement.scaleWidth ());
                    attributes.add (rectBaseElement.scaleHeight ());
                    attributes.add (rectBaseElement.isReversingX ());
                    attributes.add (rectBaseElement.isReversingY ());
                    break;
                    
                default:
                    // Elements of any other base type get no snapshot.
                    // setVariationsWithEditContext later logs these elements and skips them.
                    continue;
                }
                
                attributes.add (element.angleInDegrees ());
                attributes.add (element.contentScale ());
                
                m_variationMap.put (element.uid (), attributes);
            }
        }
        

        // The badge paddings are converted to content units; at zoom 2 they become 5 horizontally
        // and 4 vertically. Without the information layer, the badge code returns early.
        m_informationLayer = (DrOvGraphicsLayer)touch.overlay ().layerWithId (m_context.informationLayerId ());
        if (m_informationLayer != null)
        {
            m_rotationAngleRectHorizontalPadding = ROTATION_ANGLE_RECT_BASE_HORIZONTAL_PADDING / m_displayZoom;
            m_rotationAngleRectVerticalPadding   = ROTATION_ANGLE_RECT_BASE_VERTICAL_PADDING   / m_displayZoom;
            
        }
        else
            DrUtLogger.error(5, null);
    }
    
    private void moveTouch (DrOvTouch touch)
    {
        // Moves are ignored when beginTouch did not start an edit.
        if (m_noEdit)
            return;
        
        // Set before the layer handles the touch, so that getPermittedPointForExtraHandle can
        // replace it during that call.
        m_displayAngleForExtraHandle = -1.0f;
        
        // The layer must report the same rubber band that beginTouch chose. Otherwise this move is
        // logged and dropped without a preview.
        DrOvRubberBand rubberBand = m_rubberBandLayer.handleTouch (touch);
        if (rubberBand != m_rubberBand)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        // Stays true unless the action's amounts equal the ones applied at the previous move,
        // which avoids asking for the same preview twice.
        boolean editFlag = true;
        
        switch (m_functionType)
        {
        case RESIZE:
        case RESIZE_X:
        case RESIZE_Y:
            // Compared with the previous scales, which start at 1. A first move that still reports
            // 1 × 1 therefore causes no preview.
            if (m_rubberBandAction.scaleWidth () == m_prevScaleWidth &&
                m_rubberBandAction.scaleHeight () == m_prevScaleHeight)
            {
                editFlag = false;
                break;
            }
            
            m_editContext.setResizeContext
            (m_rubberBandAction.scaleWidth (),
             m_rubberBandAction.scaleHeight (),
             m_rubberBandAction.fixedPoint ());
            
            // On the first real change of the touch, all handles are hidden except the dragged
            // one. The flag makes this happen once, and endTouch or cancelTouch show them again.
            if (m_rubberBand != null &&
                ! m_rubberBandObjectsAreHiding)
            {
                m_rubberBand.setHandleVisibility (false);
                m_rubberBand.setExtraHandleVisibility (false);
                m_rubberBandAction.rubberBandHandle ().setIsVisible (true);
                m_rubberBandObjectsAreHiding = true;
            }
            
            m_prevScaleWidth  = m_rubberBandAction.scaleWidth ();
            m_prevScaleHeight = m_rubberBandAction.scaleHeight ();
            break;

        case SCALE:
            // A uniform scale compares only the width factor. The height is stored as well so that
            // the fields stay consistent.
            if (m_rubberBandAction.scaleWidth () == m_prevScaleWidth)
            {
                editFlag = false;
                break;
            }
            
            m_editContext.setScaleContext
            (m_rubberBandAction.scaleWidth (),
             m_rubberBandAction.fixedPoint ());
                        
            if (m_rubberBand != null &&
                ! m_rubberBandObjectsAreHiding)
            {
                m_rubberBand.setHandleVisibility (false);
                m_rubberBand.setExtraHandleVisibility (false);
                m_rubberBandAction.rubberBandHandle ().setIsVisible (true);
                m_rubberBandObjectsAreHiding = true;
            }
            
            m_prevScaleWidth  = m_rubberBandAction.scaleWidth ();
            m_prevScaleHeight = m_rubberBandAction.scaleHeight ();
            break;

        case ROTATE:
        // Rotation previews show a badge that limits the value to half a turn; for example, a
        // rounded 270° is shown as 90°.
        case STEP_ROTATE:
            if (m_rubberBandAction.angleInRadians () == m_prevAngleInRadians)
            {
                editFlag = false;
                break;
            }
            
            m_editContext.setRotateContextWithAngleInRadians
            (m_rubberBandAction.angleInRadians (),
             m_rubberBandAction.fixedPoint ());
                        
            if (m_rubberBand != null &&
                ! m_rubberBandObjectsAreHiding)
            {
                m_rubberBand.setHandleVisibility (false);
                m_rubberBand.setExtraHandleVisibility (false);
                m_rubberBandAction.rubberBandHandle ().setIsVisible (true);
                m_rubberBandObjectsAreHiding = true;
            }
                        
            displayRotationAngle
            (DrUtMathUtility.degreeFromRadian (m_rubberBandAction.angleInRadians ()), true);
            
            m_prevAngleInRadians = m_rubberBandAction.angleInRadians ();
            break;
                    
        case MOVE:
            // A body move hides the handles but re-shows none, because no handle is being dragged.
            if (m_rubberBandAction.translateX () == m_prevTranslateX &&
                m_rubberBandAction.translateY () == m_prevTranslateY)
            {
                editFlag = false;
                break;
            }
                        
            m_editContext.setTranslateContext
            (m_rubberBandAction.translateX (),
             m_rubberBandAction.translateY ());
                                    
            if (m_rubberBand != null &&
                ! m_rubberBandObjectsAreHiding)
            {
                m_rubberBand.setHandleVisibility (false);
                m_rubberBand.setExtraHandleVisibility (false);
                m_rubberBandObjectsAreHiding = true;
            }
            
            m_prevTranslateX = m_rubberBandAction.translateX ();
            m_prevTranslateY = m_rubberBandAction.translateY ();
            break;
            
        case EXTRA_HANDLE:
            // Extra-handle drags use their own previous-offset fields. Besides the handles they
            // also hide the frame, and the badge shows the angle from the owner callback over the
            // full range.
            if (m_rubberBandAction.translateX () == m_prevCenterPointTranslateX &&
                m_rubberBandAction.translateY () == m_prevCenterPointTranslateY)
            {
                editFlag = false;
                break;
            }
                        
            m_editContext.setEditExtraHandleContext
            (m_rubberBandAction.rubberBandHandle ().centerPoint (),
             m_rubberBandAction.rubberBandHandle ());
                                    
            if (m_rubberBand != null &&
                ! m_rubberBandObjectsAreHiding)
            {
                m_rubberBand.setFrameVisibility (false);
                m_rubberBand.setHandleVisibility (false);
                m_rubberBand.setExtraHandleVisibility (false);
                m_rubberBandAction.rubberBandHandle ().setIsVisible (true);
                m_rubberBandObjectsAreHiding = true;
            }
            
            displayRotationAngle (m_displayAngleForExtraHandle, false);
            
            m_prevCenterPointTranslateX = m_rubberBandAction.translateX ();
            m_prevCenterPointTranslateY = m_rubberBandAction.translateY ();
            break;
        }
        
        // The preview goes through the selection manager with the shared edit context. endTouch
        // later turns the final amounts into a command.
        if (editFlag)
        {
            m_context.selectionManager ().editSelection (m_selection, m_editContext);
        }
    }
    
    private void endTouch (DrOvTouch touch)
    {
        // Shows the rubber band again before any exit path, so it is never left hidden after the
        // touch.
        if (m_rubberBandObjectsAreHiding)
        {
            m_rubberBand.setFrameVisibility (true);
            m_rubberBand.setHandleVisibility (true);
            m_rubberBand.setExtraHandleVisibility (true);
            m_rubberBandObjectsAreHiding = false;
        }
        
        //*** No edit   ***
        
        if (m_noEdit)
        {
            // beginTouch chose a rubber band but refused the edit, so the layer's touch is only
            // cancelled and nothing is deselected.
            if (m_rubberBand != null)
            {
                m_rubberBandLayer.cancelTouch (touch);
                return;
            }
            
            // Nothing was hit at touch start. Selections are tested in order with a zero margin:
            // each one missed before the first hit is passed to removeSelection, and a hit
            // destroys the deselect direction. Example: with A missed and B hit, no command runs.
            DrDeselectDirection deselectDirection =
            (DrDeselectDirection)new DrDeselectDirection ()
            .initWithContext (m_context);
            
            List<DrSelection> selections = m_context.selectionManager ().getSelectionsForTouch (touch);
            
            for (int i = 0; i < selections.size (); ++i)
            {
                DrSelection selection = selections.get (i);
                
                if (selection.hitTestPoint (touch.point (), 0.0f))
                {
                    deselectDirection.destroy ();
                    deselectDirection = null;
                    break;
                }
                else
                    deselectDirection.removeSelection (selection);
            }
            
            // The deselection runs with the NORMAL execution type, not REGISTER like the edit
            // command below.
            if (deselectDirection != null)
            {
                DrCommand command = new DrCommand (m_context);
                command.setDirection (deselectDirection);
                
                m_context.commandManager ().executeCommand (command, DrCommandExecutionType.NORMAL);
            }

            return;
        }

        // A negative angle removes the badge once the drag is over.
        displayRotationAngle (-1.0f, false);
        
        //*** Get action   ***
        
        DrOvRubberBand rubberBand = m_rubberBandLayer.handleTouch (touch);
        // A different rubber band from the layer is only logged here; the end of the edit still
        // goes ahead.
        if (rubberBand != m_rubberBand)
            DrUtLogger.error(0, null);
        
        // Decides whether the drag changed anything from the final action values: a move of 0,0, a
        // resize of 1 × 1, or an adjusted angle of 0 counts as no edit.
        switch (m_rubberBandAction.type ())
        {
        case FRAME_MOVED:
            m_noEdit =
            (
             m_rubberBandAction.translateX () == 0.0f &&
             m_rubberBandAction.translateY () == 0.0f
            );
            break;
            
        case FRAME_RESIZED:
            m_noEdit =
            (
             m_rubberBandAction.scaleWidth () == 1.0f &&
             m_rubberBandAction.scaleHeight () == 1.0f
            );
            break;
            
        case FRAME_ROTATED:
            m_noEdit =
            (
             DrUtMathUtility.adjustRadian (m_rubberBandAction.angleInRadians ()) == 0.0f
            );
            break;
            
        case EXTRA_HANDLE_MOVED:
        {
            DrOvRubberBandHandle rubberBandHandle = m_rubberBandAction.rubberBandHandle ();
            if (rubberBandHandle != null)
            {
                DrOvRubberBandHandleOwner owner = rubberBandHandle.owner ();
                if (owner != null)
                {
                    // The start position is rebuilt by subtracting the drag offset. Example: a
                    // center of (50, 40) with an offset of (10, −5) gives (40, 45). The owner then
                    // judges whether moving from there counts as a change.
                    m_noEdit =
                    ! owner.checkMovementOfHandle
                    (rubberBandHandle,
                     rubberBandHandle.centerPoint (),
                     IOSUtil.CGPointMake (rubberBandHandle.centerPoint ().x - m_rubberBandAction.translateX (),
                                          rubberBandHandle.centerPoint ().y - m_rubberBandAction.translateY ())
                     );
                }
                else
                    m_noEdit =
                    (
                     m_rubberBandAction.translateX () == 0.0f &&
                     m_rubberBandAction.translateY () == 0.0f
                     );
            }
            else
            {
                // Without a handle the drag is treated as an edit. createDirectionWithExtraHandle
                // is then reached through the same action.
                DrUtLogger.error(1, null);
                m_noEdit = false;
            }
            break;
        }
            
        default:
            // An unknown action type leaves m_noEdit false, so processing goes on to build a
            // direction.
            DrUtLogger.error(2, null);
        }
        
        // A drag with no net change cancels the layer's touch and repaints the selection without
        // the preview, and no command is recorded.
        if (m_noEdit)
        {
            m_rubberBandLayer.cancelTouch (touch);
            m_context.selectionManager ().repaintSelection (m_selection, false);
            return;
        }
        
        List<DrElement> elements = m_selection.getElements ();
        // A selection with no elements gets no command. It is refreshed through updateSelection,
        // and the touch target is cleared.
        if (elements.size () == 0)
        {
            m_rubberBandLayer.cancelTouch (touch);
            m_context.selectionManager ().updateSelection (m_selection);
            touch.setTargetSelectionId (null);
            return;
        }
        
        //*** Get direction   ***
        
        DrDirection direction = null;
        // The edit context is set once more from the final values, and a direction is built for
        // the function type. Rotations are converted from radians to degrees here.
        switch (m_functionType)
        {
        case RESIZE:
        case RESIZE_X:
        case RESIZE_Y:
            m_editContext.setResizeContext
            (m_rubberBandAction.scaleWidth (),
             m_rubberBandAction.scaleHeight (),
             m_rubberBandAction.fixedPoint ());
            
            direction =
            createDirectionWithResizeX
            (m_rubberBandAction.scaleWidth (),
             m_rubberBandAction.scaleHeight (),
             m_rubberBandAction.fixedPoint (),
             elements);
            break;
            
        case SCALE:
            m_editContext.setScaleContext
            (m_rubberBandAction.scaleWidth (),
             m_rubberBandAction.fixedPoint ());
            
            direction =
            createDirectionWithScale
            (m_rubberBandAction.scaleWidth (),
             m_rubberBandAction.fixedPoint (),
             elements);
            break;
            
        case ROTATE:
        case STEP_ROTATE:
            m_editContext.setRotateContextWithAngleInRadians
            (m_rubberBandAction.angleInRadians (),
             m_rubberBandAction.fixedPoint ());
            
            direction =
            createDirectionWithAngleInDegrees
            (DrUtMathUtility.degreeFromRadian (m_rubberBandAction.angleInRadians ()),
             m_rubberBandAction.fixedPoint (),
             elements);
            break;
            
        case MOVE:
            m_editContext.setTranslateContext
            (m_rubberBandAction.translateX (),
             m_rubberBandAction.translateY ());
            
            direction =
            createDirectionWithTranslateX
            (m_rubberBandAction.translateX (),
             m_rubberBandAction.translateY (),
             elements);
            break;
            
        case EXTRA_HANDLE:
            m_editContext.setEditExtraHandleContext
            (m_rubberBandAction.rubberBandHandle ().centerPoint (),
             m_rubberBandAction.rubberBandHandle ());
            
            direction =
            createDirectionWithExtraHandle
            (m_rubberBandAction.rubberBandHandle (),
             m_rubberBandAction.translateX (),
             m_rubberBandAction.translateY ());
            break;
            
        default:
            DrUtLogger.error(3, null);
            break;
        }

        //*** Command   ***
                
        if (direction != null)
        {
            // The edit context is attached to the module context only while the command runs and
            // is cleared right after.
            m_context.setEditContextOfInteraction (m_editContext);
            
            DrCommand command = new DrCommand (m_context);
            command.setDirection (direction);
            // The command is a permanent change sent to all collaboration targets and runs with
            // the REGISTER execution type.
            command.setCollaborationType (DrCollaborationType.PERMANENT);
            command.setCollaborationTarget (DrCollaborationTarget.EVERYONE);
            
            m_context.commandManager ().executeCommand (command, DrCommandExecutionType.REGISTER);
            
            m_context.setEditContextOfInteraction (null);
        }
        
        // The layer's touch is cancelled on this path too. A selection still marked as editing is
        // then refreshed through updateSelection.
        m_rubberBandLayer.cancelTouch (touch);
        if (m_selection.isEditing ())
        {
            m_context.selectionManager ().updateSelection (m_selection);
        }
    }
    
    private void cancelTouch (DrOvTouch touch)
    {
        // Only cleans up the rubber band if beginTouch chose one: it cancels the layer's touch,
        // shows hidden parts again, lets the handle owner drop any pending evaluation, and
        // releases ownership.
        if (m_rubberBandLayer != null &&
            m_rubberBand != null)
        {
            m_rubberBandLayer.cancelTouch (touch);
            
            if (m_rubberBandObjectsAreHiding)
            {
                m_rubberBand.setFrameVisibility (true);
                m_rubberBand.setHandleVisibility (true);
                m_rubberBand.setExtraHandleVisibility (true);
                m_rubberBandObjectsAreHiding = false;
            }
            
            if (m_rubberBandAction != null &&
                m_rubberBandAction.rubberBandHandle () != null &&
                m_rubberBandAction.rubberBandHandle ().owner () != null)
            {
                m_rubberBandAction.rubberBandHandle ().owner ().cancelEvaluationOfHandle
                (m_rubberBandAction.rubberBandHandle ());
            }
            
            m_rubberBand.setOwner (null);
            
            touch.setTargetSelectionId (null);
        }
        
        // A selection still marked as editing is repainted without the preview, which drops the
        // unfinished edit from view.
        if (m_selection != null &&
            m_selection.isEditing ())
        {
            m_context.selectionManager ().repaintSelection (m_selection, false);
        }
        
        displayRotationAngle (-1.0f, false);
    }
    
    //*** Utility   ***
    
    private DrDirection createDirectionWithTranslateX
    (float translateX, float translateY, List<DrElement> elements)
    {
        // With variations on, the result is a set-variation direction built from the start
        // snapshot plus a fresh context holding only this translation. Otherwise a translate
        // direction is filled with the offset and each element.
        if (m_context.editWithVariationAlways ())
        {
            DrSetVariationDirection direction =
            (DrSetVariationDirection)new DrSetVariationDirection ().initWithContext (m_context);
            
            DrEditContext editContext = new DrEditContext ();
            editContext.setTranslateContext (translateX, translateY);
            
            setVariationsWithEditContext (editContext, direction, elements);
                        
            return direction;
        }
        else
        {
            DrTranslateDirection direction =
            (DrTranslateDirection)new DrTranslateDirection ().initWithContext (m_context);
            
            direction.setTranslateX (translateX);
            direction.setTranslateY (translateY);
            
            for (DrElement element : elements)
                direction.translateElement (element);
            
            return direction;
        }
    }
    
    /**
     * Same two forms as for translation: variations combine the snapshot with a resize-only
     * context, and otherwise a resize direction gets both factors, the fixed point and every
     * element.
     */
    private DrDirection createDirectionWithResizeX
    (float resizeX, float resizeY, PointF fixedPoint, List<DrElement> elements)
    {
        if (m_context.editWithVariationAlways ())
        {
            DrSetVariationDirection direction =
            (DrSetVariationDirection)new DrSetVariationDirection ().initWithContext (m_context);
            
            DrEditContext editContext = new DrEditContext ();
            editContext.setResizeContext (resizeX, resizeY, fixedPoint);
            
            setVariationsWithEditContext (editContext, direction, elements);
            
            return direction;
        }
        else
        {
            DrResizeDirection direction =
            (DrResizeDirection)new DrResizeDirection ().initWithContext (m_context);
            
            direction.setResizeX (resizeX);
            direction.setResizeY (resizeY);
            direction.setFixedPoint (fixedPoint);
            
            for (DrElement element : elements)
                direction.resizeElement (element);
            
            return direction;
        }
    }
    
    /**
     * Builds a uniform scale from one factor and the fixed point, either as variations or as a
     * scale direction applied to each element.
     */
    private DrDirection createDirectionWithScale
    (float scale, PointF fixedPoint, List<DrElement> elements)
    {
        if (m_context.editWithVariationAlways ())
        {
            DrSetVariationDirection direction =
            (DrSetVariationDirection)new DrSetVariationDirection ().initWithContext (m_context);
            
            DrEditContext editContext = new DrEditContext ();
            editContext.setScaleContext (scale, fixedPoint);
            
            setVariationsWithEditContext (editContext, direction, elements);
            
            return direction;
        }
        else
        {
            DrScaleDirection direction =
            (DrScaleDirection)new DrScaleDirection ().initWithContext (m_context);
            
            direction.setScale (scale);
            direction.setFixedPoint (fixedPoint);
            
            for (DrElement element : elements)
                direction.scaleElement (element);
            
            return direction;
        }
    }
    
    /**
     * Takes the angle in degrees and builds either variations from a rotate-only context or a
     * rotate direction around the fixed point for each element.
     */
    private DrDirection createDirectionWithAngleInDegrees
    (float angleInDegrees, PointF fixedPoint, List<DrElement> elements)
    {
        if (m_context.editWithVariationAlways ())
        {
            DrSetVariationDirection direction =
            (DrSetVariationDirection)new DrSetVariationDirection ().initWithContext (m_context);
            
            DrEditContext editContext = new DrEditContext ();
            editContext.setRotateContextWithAngleInDegrees (angleInDegrees, fixedPoint);
            
            setVariationsWithEditContext (editContext, direction, elements);
            
            return direction;
        }
        else
        {
            DrRotateDirection direction =
            (DrRotateDirection)new DrRotateDirection ().initWithContext (m_context);
            
            direction.setAngleInDegrees (angleInDegrees);
            direction.setFixedPoint (fixedPoint);
            
            for (DrElement element : elements)
                direction.rotateElement (element);
            
            return direction;
        }
    }
    
    /**
     * Builds the command for an extra-handle drag. The handle must have an owner that is a
     * DrElement. Variations are used when either the module or the owner asks for them. Both forms
     * pass the owner and the handle's index as reported by the owner.
     */
    private DrDirection createDirectionWithExtraHandle
    (DrOvRubberBandHandle rubberBandHandle, float translateX, float translateY)
    {
        DrOvRubberBandHandleOwner owner = rubberBandHandle.owner ();
        if (owner == null)
        {
            DrUtLogger.error(0, null);
            return null;
        }
        
        if (owner instanceof DrElement == false)
        {
            DrUtLogger.error(1, null);
            return null;
        }
        
        if (m_context.editWithVariationAlways () ||
            owner.editWithHandleVariationAlways ())
        {
            // The owner turns the handle's final center point into named numeric values. A null
            // map stops the command from being built.
            Map<String, Number> variationMap =
            owner.getVariationOfHandle (rubberBandHandle, rubberBandHandle.centerPoint ());
            if (variationMap == null)
            {
                DrUtLogger.error(2, null);
                return null;
            }
            
            DrSetExtraHandleVariationDirection direction =
            (DrSetExtraHandleVariationDirection)new DrSetExtraHandleVariationDirection ()
            .initWithContext (m_context);
            
            direction.setExtraHandleVariation
            (variationMap,
             rubberBandHandle.owner (),
             rubberBandHandle.owner ().getIndexOfHandle (rubberBandHandle));
            
            return direction;
        }
        else
        {
            // Without variations the direction simply records the handle's final center point.
            DrEditExtraHandleDirection direction =
            (DrEditExtraHandleDirection)new DrEditExtraHandleDirection ()
            .initWithContext (m_context);
            
            direction.setExtraHandleCenterPoint
            (rubberBandHandle.centerPoint (),
             rubberBandHandle.owner (),
             rubberBandHandle.owner ().getIndexOfHandle (rubberBandHandle));
            
            return direction;
        }
    }
    
    /**
     * Turns each element's start snapshot and the given edit into absolute values. Elements with
     * no snapshot, or with a base type other than POINTS or RECT, are logged and skipped. This
     * relies on beginTouch having filled m_variationMap for the same touch.
     */
    private void setVariationsWithEditContext
    (DrEditContext editContext,
     DrSetVariationDirection direction,
     List<DrElement> elements)
    {
        for (DrElement element : elements)
        {
            ArrayList<Object> attributes = m_variationMap.get (element.uid ());
            if (attributes == null)
            {
                DrUtLogger.error(0, null);
                continue;
            }
            
            switch (element.baseType ())
            {
            case POINTS:
            {
                Matrix transform = (Matrix)attributes.get (0);
                float angleInDegrees = (Float)attributes.get (1);
                float contentScale = (Float)attributes.get (2);
                
                DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement)element;
                
                // The snapshot transform is combined with the edit's transform. Angles are added
                // and then adjusted; for example, 350 + 20 gives 370 before adjustDegree. Content
                // scales multiply, so 1.5 × 2 gives 3.
                direction.setVariationToPointsBaseElement
                (pointsBaseElement,
                 IOSUtil.CGAffineTransformConcat (transform, editContext.transform ()),
                 DrUtMathUtility.adjustDegree (angleInDegrees + editContext.angleInDegrees ()),
                 contentScale * editContext.contentScale ());
                break;
            }
                
            case RECT:
            {
                float translateX = (Float)attributes.get (0);
                float translateY = (Float)attributes.get (1);
                float scaleWidth = (Float)attributes.get (2);
                float scaleHeight = (Float)attributes.get (3);
                boolean isReversingX = (Boolean)attributes.get (4);
                boolean isReversingY = (Boolean)attributes.get (5);
                float angleInDegrees = (Float)attributes.get (6);
                float contentScale = (Float)attributes.get (7);
                
                DrRectBaseElement rectBaseElement = (DrRectBaseElement)element;
                
                // The edit context works out its rect translation, scale and reversal from the
                // element's current rect and angle before those values are read below.
                editContext.updateVariationForRectInDegrees
                (rectBaseElement.rect (), rectBaseElement.angleInDegrees ());
                
                // Translations add and scales multiply. Reversal flags are XORed, so a snapshot
                // already reversed on X that is reversed again ends up not reversed.
                direction.setVariationToRectBaseElement
                (rectBaseElement,
                 translateX + editContext.rectTranslateX (),
                 translateY + editContext.rectTranslateY (),
                 editContext.rectScaleWidth () * scaleWidth,
                 scaleHeight * editContext.rectScaleHeight (),
                 isReversingX ^ editContext.rectIsReversingX (),
                 isReversingY ^ editContext.rectIsReversingY (),
                 DrUtMathUtility.adjustDegree (angleInDegrees + editContext.angleInDegrees ()),
                 contentScale * editContext.contentScale ());
                break;
            }
                
            default:
                DrUtLogger.error(0, DrUtIdGenerator.stringFromId (element.uid ()));
                continue;
            }
        }
    }
    
    /*-------------------*
     | Attribute
     *-------------------*/

    private float   m_displayZoom;
    /**
     * Set in beginTouch when the touch cannot edit and again in endTouch when the drag had no net
     * effect. It is what tells endTouch which path to take.
     */
    private boolean m_noEdit;
    /**
     * These hold the last amounts that produced a preview, so unchanged moves are skipped.
     */
    private float   m_prevTranslateX;
    private float   m_prevTranslateY;
    private float   m_prevScaleWidth;
    private float   m_prevScaleHeight;
    private float   m_prevAngleInRadians;
    private float   m_prevCenterPointTranslateX;
    private float   m_prevCenterPointTranslateY;
    /**
     * Angle from the handle owner for the extra-handle badge. -1 hides the badge.
     */
    private float   m_displayAngleForExtraHandle;
    /**
     * True once moveTouch has hidden handles for this touch, so endTouch or cancelTouch know to
     * show them again.
     */
    private boolean m_rubberBandObjectsAreHiding;
    /**
     * Starting attributes per element uid. It is filled only when edits are stored as variations.
     */
    private HashMap<DrUtId, ArrayList<Object>> m_variationMap;
    
    private DrOvGraphicsLayer m_informationLayer;
    /**
     * -1 means not drawn. Otherwise these are the ids used to repaint or remove the badge parts.
     */
    private int m_rotationAngleRectObjectId;
    private int m_rotationAngleTextObjectId;
    /**
     * Base paddings divided by the display zoom, set in beginTouch.
     */
    private float m_rotationAngleRectHorizontalPadding;
    private float m_rotationAngleRectVerticalPadding;
    
    /*-------------------*
     | Constant
     *-------------------*/
    
    private static final float ROTATION_ANGLE_RECT_BASE_HORIZONTAL_PADDING = 10.0f;
    /**
     * Base paddings are in screen units and are divided by the zoom before use.
     */
    private static final float ROTATION_ANGLE_RECT_BASE_VERTICAL_PADDING   = 8.0f;
    /**
     * Fraction of the degree sign's width used to shift the text to the right.
     */
    private static final float ROTATION_ANGLE_TEXT_CENTER_REGULATION_RATIO = 0.42f;
    private static final String ROTATION_ANGLE_TEXT_FONT_NAME = "sans-serif";
    private static final float  ROTATION_ANGLE_TEXT_FONT_SIZE = 14.0f;

    private static final int ROTATION_ANGLE_RECT_COLOR_RED   = 173;
    private static final int ROTATION_ANGLE_RECT_COLOR_GREEN = 173;
    private static final int ROTATION_ANGLE_RECT_COLOR_BLUE  = 173;
    private static final float ROTATION_ANGLE_RECT_ALPHA = 0.96f;
    /**
     * Opaque in the packed color. The fill transparency is applied separately through
     * ROTATION_ANGLE_RECT_ALPHA.
     */
    private static final int ROTATION_ANGLE_RECT_COLOR =
    Color.argb (255,
                ROTATION_ANGLE_RECT_COLOR_RED,
                ROTATION_ANGLE_RECT_COLOR_GREEN,
                ROTATION_ANGLE_RECT_COLOR_BLUE);
    
    private static final int ROTATION_ANGLE_TEXT_COLOR_RED   = 255;
    private static final int ROTATION_ANGLE_TEXT_COLOR_GREEN = 255;
    private static final int ROTATION_ANGLE_TEXT_COLOR_BLUE  = 255;
    private static final float ROTATION_ANGLE_TEXT_ALPHA = 1.0f;
    private static final int ROTATION_ANGLE_TEXT_COLOR =
    Color.argb (255,
                ROTATION_ANGLE_TEXT_COLOR_RED,
                ROTATION_ANGLE_TEXT_COLOR_GREEN,
                ROTATION_ANGLE_TEXT_COLOR_BLUE);

    /**
     * Draws or updates a rounded badge showing the angle at the center of the rubber band's
     * content bounds. Before the first draw the ids are -1, which leads to drawPath and drawTexts;
     * after that the stored ids are repainted.
     */
    private void displayRotationAngle (float angle, boolean isHalfLimit)
    {
        if (m_informationLayer == null)
            return;
        
        // A rubber band is needed for positioning, so the call is logged and skipped without one.
        if (m_rubberBand == null)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        // A negative angle hides the angle display
        if( angle < 0.0f )
        {
            if (m_rotationAngleRectObjectId >= 0)
            {
                m_informationLayer.removeObjectWithId (m_rotationAngleRectObjectId);
                m_rotationAngleRectObjectId = -1;
            }
            
            if (m_rotationAngleTextObjectId >= 0)
            {
                m_informationLayer.removeObjectWithId (m_rotationAngleTextObjectId);
                m_rotationAngleTextObjectId = -1;
            }
            
            return;
        }
        
        // With the half limit, values above 180 are folded; for example, 200 becomes 160 and a
        // rounded 360 becomes 0. Otherwise only values above 360 are reduced, so 361 becomes 1 and
        // 360 stays 360.
        int roundAngle = Math.round (angle);
        if( isHalfLimit )
        {
            if( roundAngle > 180 )
                roundAngle = 360 - roundAngle;
        }
        else
        {
            if( roundAngle > 360 )
                roundAngle = roundAngle - 360;
        }
        final String text = roundAngle + "\u00B0";
        
        final String texts[] = new String[] { text };
        // The full label and the degree sign alone are both measured. The sign's width is used
        // later to shift the text.
        SizeF textSize =
        m_informationLayer.getSizeOfTexts
        (texts, ROTATION_ANGLE_TEXT_FONT_NAME, ROTATION_ANGLE_TEXT_FONT_SIZE, 0.0f, false);
        
        final String degreeTexts[] = new String[] { "\u00B0" };
        SizeF degreeTextSize =
        m_informationLayer.getSizeOfTexts
        (degreeTexts, ROTATION_ANGLE_TEXT_FONT_NAME, ROTATION_ANGLE_TEXT_FONT_SIZE, 0.0f, false);
        
        // Example at zoom 1: text of 30 × 17 gives 50 × 33. If the width would come out smaller
        // than the height, it is raised to the height so that short labels become a circle.
        float rectWidth  = textSize.width  + m_rotationAngleRectHorizontalPadding * 2.0f;
        float rectHeight = textSize.height + m_rotationAngleRectVerticalPadding   * 2.0f;
        
        rectWidth = (rectWidth < rectHeight) ? rectHeight : rectWidth;
        
        // A corner radius of half the height makes the short sides fully round.
        float rectCornerRadius = rectHeight * 0.5f;

        PointF point = DrUtMathUtility.centerOfRect (m_rubberBand.contentBounds ());
        
        Path path = new Path ();
        path.addRoundRect
        (point.x - rectWidth * 0.5f, point.y - rectCornerRadius,
         point.x + rectWidth * 0.5f, point.y + rectCornerRadius,
         rectCornerRadius, rectCornerRadius, Path.Direction.CW);
        
        // Fill only, with a line width of 0, in the badge color and alpha.
        DrStSimplePenStyle style = DrStSimplePenStyle.newSimplePenStyleWithFamily (null);
        style.setLineWidth (0.0f);
        style.setFillType (DrStSimplePenStyle.FillType.STANDARD);
        style.setFillColors (IOSUtil.listWithObjects (new Integer[] { ROTATION_ANGLE_RECT_COLOR }));
        style.setFillAlpha (ROTATION_ANGLE_RECT_ALPHA);
        
        // The rectangle is drawn once and then repainted by id.
        if( m_rotationAngleRectObjectId < 0 )
            m_rotationAngleRectObjectId = m_informationLayer.drawPath (path, style);
        else
            m_informationLayer.repaintPath (path, style, m_rotationAngleRectObjectId);
        
        // Shift the text so that the number, not the degree sign, sits at the center
        point.x += degreeTextSize.width * ROTATION_ANGLE_TEXT_CENTER_REGULATION_RATIO;

        // The text is created once and repainted by id afterwards. Its point has been shifted only
        // after the rectangle was placed, so the rectangle stays centered.
        if( m_rotationAngleTextObjectId < 0 )
            m_rotationAngleTextObjectId =
            m_informationLayer.drawTexts
            (texts,
             point,
             1,
             1,
             0.0f,
             ROTATION_ANGLE_TEXT_FONT_NAME, ROTATION_ANGLE_TEXT_FONT_SIZE,
             ROTATION_ANGLE_TEXT_COLOR, ROTATION_ANGLE_TEXT_ALPHA,
             0,
             0.0f);
        else
            m_informationLayer.repaintTexts
            (texts,
             point,
             1,
             1,
             0.0f,
             ROTATION_ANGLE_TEXT_FONT_NAME, ROTATION_ANGLE_TEXT_FONT_SIZE,
             ROTATION_ANGLE_TEXT_COLOR, ROTATION_ANGLE_TEXT_ALPHA,
             0,
             0.0f,
             m_rotationAngleTextObjectId);
    }
}
