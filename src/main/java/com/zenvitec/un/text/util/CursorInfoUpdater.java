/*
 * Reports the text cursor's insertion marker and the bounds of each character to the input method,
 * so the keyboard can place its candidate or composition windows. The caller passes a matrix that
 * maps the view's local coordinates to screen coordinates, and vertical positions measured from
 * the line's top.
 */
package com.zenvitec.un.text.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.InputMethodManager;

public class CursorInfoUpdater {
    public static void updateCursor(android.view.View view, Matrix matrix,
            float markerX, float markerTopY, float baselineOffset,
            float bottomOffset, RectF[] charRects)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // With no input method service there is nobody to report to, so the update is dropped.
        if (imm == null) return;

        CursorAnchorInfo.Builder builder = new CursorAnchorInfo.Builder();
        // Baseline and bottom are given relative to the top of the line.
        builder
            .setMatrix(matrix)
            .setInsertionMarkerLocation(markerX, markerTopY, markerTopY + baselineOffset,
                                        markerTopY + bottomOffset,
                                        CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION);
        // A null array sends only the insertion marker. Each rectangle's array position is sent as
        // its character index, so the first rectangle is reported as index 0.
        if (charRects != null) {
            for (int i = 0; i < charRects.length; ++i) {
                RectF rect = charRects[i];
                builder.addCharacterBounds(i, rect.left, rect.top, rect.right, rect.bottom,
                        CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION);
            }
        }
        imm.updateCursorAnchorInfo(view, builder.build());
    }
}
