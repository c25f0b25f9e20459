/*
 * Drives a rubber-band rotation drag. prepare records the frame's starting angle, uses its content
 * center as the pivot and stores the touch's starting bearing from that pivot. start reads the
 * step and snap settings, each update converts the current touch bearing into a snapped, stepped
 * angle on the rubber band, and cancel restores the recorded angle.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

//====================================================
/*package*/ class DrOvRubberBandRotateAction extends DrOvRubberBandAction {

    /**
     * 回転開始角度
     */
    float m_angle;

    /**
     * 開始角度
     */
    float m_offset;
    
    /**
     * 吸着角度
     */
    float[] m_adsorptionAngles;

    /**
     * 吸着の幅
     */
    float m_adsorptionMargin;
    
    /**
     * 回転する間隔
     */
    float m_step;

    /**
     * 現在の回転ステップ数
     */
    int m_count;
    
    /**
     * 準備
     */
    @Override
    /*package*/ void prepare() {
        m_type = Type.FRAME_ROTATED;
        super.prepare();

        // Kept so update can set an absolute angle (start plus delta) and cancel can restore the
        // original.
        m_angle = m_rubberband.angleInRadians();
        
        RectEx bounds = m_rubberband.contentBounds();
        m_fixedPoint = new PointF(
                IOSUtil.CGRectGetMidX(bounds),
                IOSUtil.CGRectGetMidY(bounds));
        
        // Bearing of the first touch from the pivot; update subtracts it so rotation counts from
        // where the drag began, not from the x axis.
        m_offset = (float)Math.atan2(
                m_start.y - m_fixedPoint.y,
                m_start.x - m_fixedPoint.x);        
    }

    /**
     * 開始
     */
    @Override
    /*package*/void start() {

        double step = m_rubberband.rotationStep();
        // A zero step would make update divide by zero, so it falls back to 0.1 degrees.
        if (step == 0) {
            step = 0.1;
        }
        m_step = (float)Math.toRadians(step);

        float[] adsorptionAngles = m_rubberband.adsorptionAngles();
        if (adsorptionAngles != null) {
            int count = adsorptionAngles.length;
            if (count > 0) {
                m_adsorptionAngles = new float[count];
                for (int i = 0; i < count; i++) {
                    m_adsorptionAngles[i] = principal_angle(Math.toRadians(adsorptionAngles[i]));
                }
                // The margin is a distance scaled by the rubber band's scale; update turns it into
                // an angle at the touch's radius.
                m_adsorptionMargin = m_rubberband.adsorptionMargin() * m_rubberband.scale();
            }
        }
    }

    /**
     * !brief 更新
     * !return 変化が生じた場合のみ true
     */
    @Override
    /*package*/ boolean update() {

        if (!super.update()) {
            return false;
        }

        float dx = m_point.x - m_fixedPoint.x;
        float dy = m_point.y - m_fixedPoint.y;

        // 中心と現在の座標を結ぶ線から角度を算出
        float angle = principal_angle(Math.atan2(dy, dx) - m_offset);

        if (m_adsorptionAngles != null) {
            float radius = (float)Math.hypot(dx, dy);
            // Margin 10 at radius 100 gives atan(0.1) ≈ 0.0997 rad, so snapping narrows as the
            // finger moves away from the pivot.
            float margin = (float)Math.atan(m_adsorptionMargin / radius);
            for (float adsorp : m_adsorptionAngles) {
                if (angle >= adsorp - margin && angle <= adsorp + margin) {
                    angle = adsorp;
                    break;
                }
            }
        }
        
        // 角度を指定された間隔でまとめる
        int count = Math.round(angle / m_step);

        // With a 15° step (≈0.2618 rad), angle 0.3 rounds 1.146 to 1 step; an unchanged count
        // returns false, and since m_count starts at 0, an initial move near zero reports no
        // change.
        if (count == m_count) {
            return false;
        }

        m_count = count;

        m_deltaAngle = count * m_step;
        m_rubberband.setAngleInRadians(m_angle + m_deltaAngle);
        return true;
    }

    /**
     * 取り消し
     */
    @Override
    /*package*/ void cancel() {
        super.cancel();
        m_rubberband.setAngleInRadians(m_angle);
    }

    /**
     * ラジアン角を -pi より大きく pi 以下の範囲内に収める
     * 
     * @param angle ラジアン角
     * @return ラジアン角
     */
    private float principal_angle(double angle) {

        // Java's % keeps the dividend's sign, leaving (-2π, 2π); the branches fold it into (-π,
        // π], so 3π/2 becomes -π/2 and -π becomes π.
        angle %= 2*Math.PI;
        if (angle > Math.PI) {
            angle -= 2*Math.PI;
        } else if (angle <= -Math.PI) {
            angle += 2*Math.PI;
        }
        return (float)angle;
    }
}
