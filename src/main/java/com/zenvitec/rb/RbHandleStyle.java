/*
 * setImage spreads one image, pivot and radius over every slot whose bit is set in the mask, and
 * the getters hand out the arrays themselves, not copies.
 */
package com.zenvitec.rb;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Look of the rubber band handles. Each array is indexed by the bit position of the handle's
 * activity value; a handle without an image is drawn as a circle of its radius.
 */
public class RbHandleStyle {

    /// 各配列の要素数（Activity のビット数）。
    private static final int SLOT_COUNT = 32;

    /// 画像が無い場合のハンドル半径。
    private static final float DEFAULT_RADIUS = 7.5f;

    /**
     * Slots start null, meaning no image and no pivot until setImage fills them.
     */
    private Bitmap[] _images = new Bitmap[SLOT_COUNT];
    private PointF[] _center = new PointF[SLOT_COUNT];
    private float[]  _radius = new float[SLOT_COUNT];

    public RbHandleStyle() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            _radius[i] = DEFAULT_RADIUS;
        }
    }

    /**
     * Sets the image, its pivot (the point of the image placed on the handle position) and the
     * handle radius for every handle in the activities mask.
     */
    public void setImage(Bitmap image, RbConstants.Activity activities, PointF center, float radius) {
        // Example: HANDLES_CORNER is 480, bits 5 to 8, so slots 5, 6, 7 and 8 are set; NONE sets
        // nothing and BODY only slot 0.
        int mask = activities.toValule();
        for (int i = 0; i < SLOT_COUNT; i++) {
            if ((mask & (1 << i)) == 0) {
                continue;
            }
            _images[i] = image;
            // The pivot is copied so the caller can reuse its point; a null center is stored as
            // null.
            _center[i] = (center != null) ? new PointF(center.x, center.y) : null;
            _radius[i] = radius;
        }
    }

    /// ハンドル画像。
    public Bitmap[] images() {
        return _images;
    }

    /// 画像上のハンドル位置。
    public PointF[] center() {
        return _center;
    }

    /// ハンドル半径。
    public float[] radius() {
        return _radius;
    }
}
