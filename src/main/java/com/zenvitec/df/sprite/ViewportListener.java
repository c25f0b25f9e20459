/*
 * Callbacks for the scroll and zoom lifecycles, each with its own follow-on phase (inertia for
 * scroll, rebound for zoom), plus a notice when the size changes.
 */
package com.zenvitec.df.sprite;

public interface ViewportListener {
	public void scrollStart();
	public void scrollChanging();
	public void scrollChanged();
	public void scrollInertiaStart();
	public void scrollInertiaEnd(boolean throughly);
	public void scrollEnd(boolean inertia);
	public void zoomStart();
	public void zoomChanging();
	public void zoomChanged();
	public void zoomReboundStart();
	public void zoomReboundEnd(boolean throughly);
	public void zoomEnd(boolean rebound);
	public void sizeChanged(int w, int h);
	
	/**
	 * Shared implementation whose 13 methods all do nothing, usable wherever a listener is
	 * required but no events need handling.
	 */
	public static ViewportListener Nil = new ViewportListener() {

		@Override public void scrollStart() { }
		@Override public void scrollChanging() { }
		@Override public void scrollChanged() { }
		@Override public void scrollInertiaStart() { }
		@Override public void scrollInertiaEnd(boolean thoughly) { }
		@Override public void scrollEnd(boolean inertia) { }
		@Override public void zoomStart() { }
		@Override public void zoomChanging() { }
		@Override public void zoomChanged() { }
		@Override public void zoomReboundStart() {	}
		@Override public void zoomReboundEnd(boolean throughly) { }
		@Override public void zoomEnd(boolean rebound) { }
		@Override public void sizeChanged(int w, int h) { }
	};
}
