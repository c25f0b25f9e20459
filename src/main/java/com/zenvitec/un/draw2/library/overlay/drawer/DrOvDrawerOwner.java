/*
 * The single callback through which a drawer hands itself back.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

/**
 * Receives a drawer back once the stroke it drew has ended.
 */
public interface DrOvDrawerOwner {
	void receiveCompletionWithDrawer(DrOvDrawer drawer);
}
