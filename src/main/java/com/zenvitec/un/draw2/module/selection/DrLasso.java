/*
 * Holds a lasso's stroke drawer and path, forwarding style lookup and repaint to the drawer;
 * destroy detaches the drawer from its layer and drops both references.
 */
package com.zenvitec.un.draw2.module.selection;

import android.graphics.Path;

import com.zenvitec.un.draw2.library.overlay.drawer.DrOvSimpleStrokeDrawer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

//
// 投げ縄
//
public class DrLasso {
	
	//--------------------------------------------
	// Private
	//--------------------------------------------

	private DrOvSimpleStrokeDrawer				m_drawer;
	private Path								m_path;
	
	//--------------------------------------------
	// Public
	//--------------------------------------------

	public DrLasso( DrOvSimpleStrokeDrawer drawer, Path path ) {
	
		m_drawer = drawer;
		m_path   = path;

	}
	
	public DrOvSimpleStrokeDrawer drawer() {
		return m_drawer;
	}

	public DrStSimplePenStyle style() {
		// A missing drawer yields a null style.
		return m_drawer != null ? m_drawer.style() : null;
	}

	public Path path() {
		return m_path;
	}
	
	//--------------------------------------------
	
	public void repaint() {
		if ( m_drawer != null ) {
			m_drawer.repaint();
		}
	}
	
	//--------------------------------------------

	public void destroy() {
		
		// Cleared even without a drawer, so path() returns null after destroy.
		m_path = null;
		
		if ( m_drawer == null ) {
			return;
		}
		
		// Removes the drawer from its layer before dropping it; with no layer, only the reference
		// is cleared.
		if ( m_drawer.layer() != null ) {
			m_drawer.layer().removeDrawer( m_drawer );
		}
		m_drawer = null;

	}
}
