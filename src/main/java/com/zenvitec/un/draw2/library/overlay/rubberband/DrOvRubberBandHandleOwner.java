package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import java.util.Map;

/**
 * Lets an owner of a rubber band drive and constrain its handles.
 */
public interface DrOvRubberBandHandleOwner {
    
    /**
     * Returns whether the handles are currently enabled.
     */
    boolean handlesEnablement(); // enabling=true, disabling=false
    void setHandlesEnablement(boolean enablement);

    // to know whether rubberbands have handles that owner can operate
    int getHandleCount();
    /**
     * Valid indices run from 0 to getHandleCount() - 1.
     */
    DrOvRubberBandHandle getHandleAtIndex(int index);
    int getIndexOfHandle(DrOvRubberBandHandle handle);
    
    // to get presenting center point of handle
    PointF getCenterPointOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation);
    // to set angle value to image of handle
    float getDisplayAngleForHandle(DrOvRubberBandHandle handle, PointF point);
    // to know whether operation of handle is valid (true) or not (false)
    boolean checkMovementOfHandle(DrOvRubberBandHandle handle, PointF point, PointF translate);
    // to register operation value of handle
    void setVariationOfHandle(DrOvRubberBandHandle handle, Map<String, Number> variation);
    // to change operation value according to the owner's specifications before registering
    PointF evaluateCenterPointOfHandle(DrOvRubberBandHandle handle, PointF point);
    // to get operation value of handle
    Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle);
    // to get operation value of handle
    Map<String, Number> getVariationOfHandle(DrOvRubberBandHandle handle, PointF point);
    // to discard operation value of handle
    void cancelEvaluationOfHandle(DrOvRubberBandHandle handle);

    // to know whether two operation values are identical (true) or not (false)
    boolean checkVariationsEqualityOfHandle(DrOvRubberBandHandle handle, Map<String, Number> oldVar, Map<String, Number> newVar);
    // to restore key-value to current variation of rubberband
    //  unknown keys are informed by checkVariationsEqualityOfHandle if it returns false
    boolean applyUnknownVariation(Map<String, Number> keyvalues);
    // to permit operation value of handle when owner does not support operation of handle
    //  always (true) or not (false)
    boolean editWithHandleVariationAlways();
    
}
