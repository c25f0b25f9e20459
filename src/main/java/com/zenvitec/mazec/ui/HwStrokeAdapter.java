/*
 * Implements every HwStrokeListener callback with an empty body. A subclass can therefore override
 * only the notifications it cares about, and an instance used directly ignores all stroke,
 * drawing, guideline and recognition-result events. The class keeps no state.
 */
package com.zenvitec.mazec.ui;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.List;

/**
 * Strokes更新のAdapter
 */
public class HwStrokeAdapter implements HwStrokeListener {

    @Override
    public void notifyStrokePrepared() {
    }

    @Override
    public void notifyStrokeStarted() {
    }

    @Override
    public void notifyStrokeShifted(float x, float y, HwStrokes outStrokes) {
    }

    @Override
    public void notifyStroking(RectF dr) {
    }

    @Override
    public void notifyStrokeEnded(HwStroke canceledStroke, RectF dr) {
    }

    @Override
    public void notifyStrokeCanceled(HwStroke stroke) {
    }

    @Override
    public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> deleted) {
    }

    @Override
    public void notifyCnvResultUpdated() {
    }

    @Override
    public void notifyGuidelineUpdated() {
    }

    @Override
    public void notifyDrawed(float x, float y) {
    }

    @Override
    public void notifyHwrResultUpdated() {
    }
    
    @Override
    public void notifyRefStrokeUpdated(boolean shifted) {
    }
}
