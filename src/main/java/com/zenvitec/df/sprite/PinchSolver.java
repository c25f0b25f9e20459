/*
 * Turns the movement of two touch points into a scale-and-translate update. getInstance lazily
 * creates one shared NaivePinchSolver. detect tells whether the two points moved in the same or
 * opposite directions. solve derives a new transform from the previous one.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;

abstract class PinchSolver {

    private static PinchSolver singleton;

    static PinchSolver getInstance() {
        if (singleton == null)
            singleton = new NaivePinchSolver();
        return singleton;
    }
    

    /**
     * Returns the cosine of the angle between point 1's movement (p1 minus p1_) and point 2's
     * movement: 1 for the same direction, -1 for opposite. It also returns -1 when either point
     * did not move. Example: moves of (3,0) and (-5,0) give -1.
     */
    float detect(PointF p1, PointF p2, PointF p1_, PointF p2_) {
        float dx_ = p1.x - p1_.x;
        float dy_ = p1.y - p1_.y;
        float dx = p2.x - p2_.x;
        float dy = p2.y - p2_.y;
        float l_ = (float)Math.sqrt(dx_*dx_ + dy_*dy_);
        float l = (float)Math.sqrt(dx*dx + dy*dy);
        float det = -1.0f;
        if (l_ != 0.0f && l != 0.0f)
            det = dx_/l_ * dx/l + dy_/l_ * dy/l;
        return det;
    }
    
    
    // ----- ScaleTranslate --------------------------------------------------
    
    static class ScaleTranslate {
        public float scale;
        public float tx;
        public float ty;
    }

    // ----- Estimation --------------------------------------------------
    
    abstract void solve(ScaleTranslate st, PointF p1, PointF p2, PointF p1_, PointF p2_, 
                        ScaleTranslate st_);

    // ----- class NaivePinchSolver --------------------------------------------------

    static class NaivePinchSolver extends PinchSolver {
        void solve(ScaleTranslate st, PointF p1, PointF p2, PointF p1_, PointF p2_,
                   ScaleTranslate st_) {
            // current distance between the points
            float dx = p1.x - p2.x;
            float dy = p1.y - p2.y;
            float l = (float)Math.sqrt(dx * dx + dy * dy);

            // previous distance between the points
            float dx_ = p1_.x - p2_.x;
            float dy_ = p1_.y - p2_.y;
            float l_ = (float)Math.sqrt(dx_ * dx_ + dy_ * dy_);

            // s is the ratio of the distances between the two points, now over before. Example:
            // 100 growing to 150 gives s=1.5.
            float s = l / l_;
            st.scale = st_.scale * s;
            float px = (p1.x + p2.x) / 2.0f;
            float py = (p1.y + p2.y) / 2.0f;
            // Keeps the content under the midpoint fixed on screen, taking screen = content*scale
            // + t. Example: px=100, st_.tx=20, s=2 give tx=100-80*2=-60.
            st.tx = px - (px - st_.tx) * s;
            st.ty = py - (py - st_.ty) * s;
        }        
    }


}
