/*
 * Carries no data, so receivers must look up the current search word themselves.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * Broadcast when the search word changes, so units redraw their highlighted matches.
 */
public class NtSearchTextWordChangeEventContext extends BroadcastContext {
	public NtSearchTextWordChangeEventContext() {
	}
}
