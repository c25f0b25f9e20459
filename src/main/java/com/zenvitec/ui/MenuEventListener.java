/*
 * Both command and options are typed as Object, so the receiver must cast them to whatever the
 * menu stored.
 */
package com.zenvitec.ui;

import android.view.View;

/**
 * Receives the item picked in a CustomMenuView menu: the view that was tapped (or null), the
 * item's command and its options.
 */
public interface MenuEventListener {
	public void onSelect(View view, Object command, Object options);
}
