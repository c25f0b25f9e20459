/*
 * Callbacks for the life of a handwritten stroke, from preparation and drawing to its end or
 * cancellation. Others report later changes to strokes, conversion and recognition results, guide
 * lines and reference strokes.
 */
package com.zenvitec.mazec.ui;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.List;

/**
 * Strokes更新のリスナ
 */
public interface HwStrokeListener {
    void notifyStrokePrepared();
    void notifyStrokeStarted();
    void notifyStrokeShifted(float x, float y, HwStrokes outStrokes);
    void notifyStroking(RectF dr);
    void notifyStrokeEnded(HwStroke canceledStroke, RectF dr);
    void notifyStrokeCanceled(HwStroke stroke);
    void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> deleted);
    void notifyCnvResultUpdated();
    void notifyGuidelineUpdated();
    void notifyDrawed(float x, float y);
    void notifyHwrResultUpdated();
    void notifyRefStrokeUpdated(boolean shifted);
}
