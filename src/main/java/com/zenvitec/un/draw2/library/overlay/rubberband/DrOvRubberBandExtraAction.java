/*
 * Drags one extra handle by the touch displacement, keeping the handle's original center so cancel
 * can put it back. If the band has an owner when the drag starts, the owner may replace each
 * proposed center with a permitted one, and the translation is recomputed from that point.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

class DrOvRubberBandExtraAction extends DrOvRubberBandAction {

    private final PointF m_center = new PointF(); // in parent coordinates
    private DrOvRubberBandOwner m_owner = null;
    
    @Override
    void prepare() {
        m_type = Type.EXTRA_HANDLE_MOVED;
        super.prepare();
        m_center.set(m_handle.centerPoint());
    }
    
    @Override
    void start() {
        m_owner = m_rubberband.owner();
    }
    
    @Override
    boolean update() {
        
        if (!super.update())
            return false;
        
        float prevTranslateX = m_translateX;
        float prevTranslateY = m_translateY;
        
        // The translation is measured from the drag start, not from the previous update.
        m_translateX = m_point.x - m_start.x;
        m_translateY = m_point.y - m_start.y;

        PointF point = new PointF(m_center.x + m_translateX, m_center.y + m_translateY);
        if (m_owner != null) {
            point = m_owner.getPermittedPointForExtraHandle(m_handle, point);
            m_translateX = point.x - m_center.x;
            m_translateY = point.y - m_center.y;
        }

        // When the permitted point has not moved since the last update, for example because the
        // owner holds it at a limit, the handle is left alone and false is returned.
        if (m_translateX == prevTranslateX && m_translateY == prevTranslateY)
            return false;
        
        m_handle.setCenterPoint(point);

        return true;
    }
    
    @Override
    void cancel() {
        super.cancel();
        // Restores the center captured in prepare.
        m_handle.setCenterPoint(m_center);
        m_owner = null;
    }
    
}
