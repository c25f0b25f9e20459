/*
 * Moves the whole rubber band frame with the touch. On each update, the bounds captured in prepare
 * are copied, offset by the translation and set on the band. cancel puts the original bounds back.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import com.zenvitec.cm.RectEx;

class DrOvRubberBandMoveAction extends DrOvRubberBandAction {
    
    private final RectEx m_bounds = new RectEx();
    private final RectEx m_bounds0 = new RectEx();
    
    @Override
    void prepare() {
        m_type = Type.FRAME_MOVED;
        super.prepare();
        m_bounds0.set(m_rubberband.contentBounds());
    }

    @Override
    boolean update() {
        if (!super.update())
            return false;
        m_translateX = m_point.x - m_start.x;
        m_translateY = m_point.y - m_start.y;
        
        // Offsetting the original bounds, not the last ones, keeps each frame a fixed distance
        // from the start and stops error from building up across updates.
        m_bounds.set(m_bounds0);
        m_bounds.offset(m_translateX, m_translateY);
        
        m_rubberband.setContentBounds(m_bounds);
        return true;
    }
    
    @Override
    void cancel() {
        super.cancel();
        m_rubberband.setContentBounds(m_bounds0);
    }
    
}
