/*
 * Tests whether a point falls inside a path's filled area, or inside the outline a paint's stroke
 * would draw. The path is scaled up, and only the one-pixel region under the scaled point is
 * rasterised.
 */
package com.zenvitec.df.sprite;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class PathUtil {

    public static boolean strokeContainsPoint(android.graphics.Path path, android.graphics.Paint paint, PointF pt) {
        android.graphics.Path fillPath = new android.graphics.Path();
        // Converts the stroke into a fill outline using the paint's settings, so the stroke test
        // becomes a fill test.
        paint.getFillPath(path, fillPath);
        return fillContainsPoint(fillPath, pt);
    }

    public static boolean fillContainsPoint(android.graphics.Path path, PointF pt) {
        // early exit
        RectF r = new RectF();
        path.computeBounds(r, false);
        if (!r.contains(pt.x, pt.y))
            return false;

        // scale into skia world
        final float MAX = 16384.0f;
        // The scale makes the bounds coordinate with the largest magnitude land near 16384.
        // Example: bounds with right=100 and no larger value give s=floor(16384/100)=163.
        float m1 = r.right;
        float m2 = r.bottom;
        float m3 = -r.left;
        float m4 = -r.top;
        float maxval = Math.max(Math.max(Math.max(m1, m2), m3), m4);
        float s = (float)Math.floor(MAX / maxval);
        Matrix m = new Matrix();
        m.setScale(s, s);
        android.graphics.Path path_ = new android.graphics.Path();
        path.transform(m, path_);

        // The point gets the same scale, floored to the integer pixel cell that contains it.
        int px_ = (int)Math.floor(pt.x * s);
        int py_ = (int)Math.floor(pt.y * s);

        // the point is inside when the path covers its one-pixel region
        Region clip = new Region(px_, py_, px_ + 1, py_ + 1);
        Region region = new Region();
        region.setPath(path_, clip);
        
        return !region.isEmpty();
    }
}
