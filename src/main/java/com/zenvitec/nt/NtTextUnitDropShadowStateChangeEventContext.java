/*
 * Immutable broadcast carrying one flag, true when text units should hide their drop shadows and
 * false when they should show them.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * Broadcast when text units' drop shadows are shown or hidden.
 */
public class NtTextUnitDropShadowStateChangeEventContext extends BroadcastContext {
	private final boolean _hideDropShadow;

	/**
	 * Private, so instances come only from eventWithHideSetting.
	 */
	private NtTextUnitDropShadowStateChangeEventContext(boolean hideDropShadow) {
		_hideDropShadow = hideDropShadow;
	}

	/** @param hide true で影を隠す */
	public static NtTextUnitDropShadowStateChangeEventContext eventWithHideSetting(boolean hide) {
		return new NtTextUnitDropShadowStateChangeEventContext(hide);
	}

	public boolean isHideDropShadow() {
		return _hideDropShadow;
	}
}
