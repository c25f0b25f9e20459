/*
 * Base class for drawers that render into their own Sprite, which is attached to the sprite of
 * whichever layer is set. end marks the drawer as ending and posts a completion callback to the
 * owner through the layer. The ending flag is cleared once that callback has run.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import com.zenvitec.df.sprite.Sprite;

abstract public class DrOvSpriteDrawer implements DrOvDrawer {
    protected final Sprite      	m_sprite;
    private DrOvDrawerOwner 		m_owner;
    protected DrOvDrawerLayer       m_layer;
    private int                 	m_uid;
    private boolean				m_ending;

    // == accessors ==
    public DrOvDrawerOwner owner () { return m_owner; }
    public void setOwner (DrOvDrawerOwner owner) { m_owner = owner; }
    public DrOvDrawerLayer layer () { return m_layer; }
    public int uid () { return m_uid; }
    public void setUid (int uid) { m_uid = uid; }
    public boolean ending () { return m_ending; }
    
    public void setLayer (DrOvDrawerLayer layer)
    {
	// The sprite is detached from the old layer before it is attached to the new one, so it is
	// never a child of two layer sprites. Passing null just detaches it.
	if (m_layer != null) {
	    m_layer.sprite().removeChild(m_sprite);
	}
	m_layer = layer;
	if (layer != null) {
	    m_layer.sprite().addChild(m_sprite);
	}
    }

    
    
    // == initializer & finalizer ==
    public DrOvSpriteDrawer() {
	m_sprite = new Sprite();
	m_ending = false;
    }

    // == methods ==
    public void end() {
	m_ending = true;
	final DrOvDrawer self = this;
	// Needs both a layer and an owner to be set. The owner hears of completion later, not during
	// end, and ending() reports true until then.
	m_layer.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		m_owner.receiveCompletionWithDrawer(self);
		m_ending = false;
	    }
	});
    }
    
    public void repaint() {
    }
}
