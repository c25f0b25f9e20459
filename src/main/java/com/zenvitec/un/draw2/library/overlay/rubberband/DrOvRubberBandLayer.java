/*
 * Keeps the ordered list of rubber bands on a sprite layer and routes touches to them. A BEGAN
 * touch is hit-tested against the bands from last added to first. The band that is hit is stored
 * per touch, so MOVED, LONG_PRESSED, ENDED and CANCELED events of that touch reach the same band.
 * Adding and removing bands updates the band's layer link and the layer's visible-contents flag.
 * Each internal update sends the current density/zoom scale to every band.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DrOvRubberBandLayer extends DrOvSpriteLayer implements DrOvLayer {

    @Override
    public DrOvLayerType type() { return DrOvLayerType.RUBBER_BAND; }
    
    private ArrayList<DrOvRubberBand> m_rubberbands = new ArrayList<DrOvRubberBand>();
    private HashMap<DrOvTouch, DrOvRubberBand> m_map = new HashMap<DrOvTouch, DrOvRubberBand>();
    
    private boolean m_enableNonOwnerRubberBands = false;
    public boolean enableNonOwnerRubberBands() {
        return m_enableNonOwnerRubberBands;
    }
    public void setEnableNonOwnerRubberBands(boolean enableNonOwnerRubberBands) {
        m_enableNonOwnerRubberBands = enableNonOwnerRubberBands;
    }

    @Override
    public void clear() {
        removeAllRubberBands();
        super.clear();
    }
    
    @Override
    public void destroy() {
        removeAllRubberBands();
        super.destroy();
    }

    public boolean addRubberBand(DrOvRubberBand rubberBand) {

        synchronized (this) {
        	// A band already in this list, or attached to any layer, is refused, so a band belongs
        	// to at most one layer.
        	if (m_rubberbands.indexOf(rubberBand) >= 0)
        		return false;
        	if (rubberBand.layer() != null)
        		return false;
        	// The visible-contents flag turns on only when the count goes from zero to one.
        	if (m_rubberbands.size() == 0) // first rubberband
        		super.setHasVisibleContents(true);
        	m_rubberbands.add(rubberBand);
        }
        // The link and scale are set outside the lock. The scale is the same one internalUpdate
        // applies.
        rubberBand.setLayer(this);
        rubberBand.setScale(m_overlay.density() / m_overlay.zoom());
        
        return true;
    }
    
    public boolean removeRubberBand(DrOvRubberBand rubberBand) {

        synchronized (this) {
        	int indexOf = m_rubberbands.indexOf(rubberBand);
        	if (indexOf < 0)
        		return false;
        	// A band found in the list but linked to another layer stays in place.
        	if (rubberBand.layer() != this)
        		return false;

        	m_rubberbands.remove(indexOf);
        	if (m_rubberbands.size() == 0)
        		super.setHasVisibleContents(false);
        }
        rubberBand.setLayer(null);
        
        return true;
    }
    
    public boolean removeAllRubberBands() {
        synchronized (this) {
            // Each band is unlinked before the list is emptied. The method returns true even when
            // the list was already empty.
            for (DrOvRubberBand item : m_rubberbands)
            	item.setLayer(null);
            m_rubberbands.clear();
            super.setHasVisibleContents(false);
        }
        return true;
    }

    public boolean checkRubberBand(DrOvRubberBand rubberBand) {
    	
    	synchronized (this) {
    		return m_rubberbands.indexOf(rubberBand) >= 0;
    	}
    }
    
    public DrOvRubberBand handleTouch(DrOvTouch touch) {
        
        // Gets the band already bound to this touch; for BEGAN, a fresh hit test replaces this
        // result.
        DrOvRubberBand rubberband = m_map.get(touch);
        
        switch (touch.type()) {
        case BEGAN:
            rubberband = hitTest(touch);
            if (rubberband != null) {
                // The touch is bound before touchBegan, and only when a band is hit. Touches that
                // miss are not tracked, so their later events do nothing here.
                m_map.put(touch, rubberband);
                rubberband.touchBegan();
            }
            break;
        case MOVED:
            if (rubberband != null)
                rubberband.touchMoved();
            break;
        case LONG_PRESSED:
            if (rubberband != null)
                rubberband.longPressed();
            break;
        case ENDED:
            if (rubberband != null) {
                rubberband.touchEnded();
                m_map.remove(touch);
            }
            break;
        case CANCELED:
            // cancelTouch looks the band up again, then notifies it and removes the binding.
            if (rubberband != null)
                cancelTouch(touch);
            break;
        default:
            break;
        }
        
        // Returns the band that received the event, or null if none did.
        return rubberband;
    }
    
    public void cancelTouch(DrOvTouch touch) {
        DrOvRubberBand rubberband = m_map.get(touch);
        if (rubberband != null) {
            rubberband.touchCancelled();
            m_map.remove(touch);
        }
    }
    
    /**
     * Starts a move on a given band without a hit test. It is refused if the band is already
     * active, the touch is already bound, or the band declines. Otherwise the touch is bound and
     * touchBegan is sent, as for a BEGAN hit.
     */
    public boolean beginMoveActionWithTouch(DrOvTouch touch, DrOvRubberBand rubberband) {
        
        if (rubberband.isActive())
            return false;
        
        DrOvRubberBand rb = m_map.get(touch);
        if (rb != null)
            return false;
        
        if (rubberband.beginMoveByTouch(touch) == false)
            return false;
        
        m_map.put(touch, rubberband);

        rubberband.touchBegan();
        return true;
    }
    
    private float m_movementThreshold = 0;
    public float movementThreshold() { return m_movementThreshold; }

    public void setMovementThreshold(float movementThreshold) {
        m_movementThreshold = movementThreshold;
    }

    private DrOvRubberBand hitTest(DrOvTouch touch) {

        // This locks the layer, as add and remove do, so the two are mutually exclusive.
        synchronized (this) {
            // Reversed order means the most recently added band wins when several overlap the
            // touch.
            for (DrOvRubberBand item : IOSUtil.reversedList(m_rubberbands)) {
                if (item.hitTestByTouch(touch))
                    return item;
            }
        }
        return null;
    }

    @Override
    public void internalUpdate() {

    	// When m_ignoreCoordinates is set the scale is 1; otherwise, for example, density 2 at
    	// zoom 4 gives 0.5.
    	float scale = m_ignoreCoordinates ? 1 : m_overlay.density() / m_overlay.zoom();

    	synchronized (this) {
    		for (DrOvRubberBand rubberband : m_rubberbands)
    			rubberband.setScale(scale);
    	}

    	// Band scales are set before the superclass update runs.
    	super.internalUpdate();
    }
}
