/*
 * Callbacks an overlay dialog makes to its owner for layout, for adding and removing flip views,
 * and for taps.
 */
package com.zenvitec.un.flip.ui;

import android.view.View;

public interface IUnFlipUnitOverlayViewDelegate {
	
	public void	onGlobalLayout();
	public void	removeSubviews();
	public void	addSubviews(View parentView);
	public void	tappedOverlayView();
}
