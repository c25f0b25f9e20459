/*
 * A single callback with no arguments, so the receiver cannot tell how the menu was closed.
 */
package com.zenvitec.ui;

/**
 * Told when a CustomMenuView menu closes, whether or not an item was picked.
 */
public interface MenuCloseEventListener {
	public void onClose();
}
