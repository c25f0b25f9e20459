/*
 * Broadcast payload carrying the index of the layer that became current; the index is fixed at
 * construction.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

public class NtCurrentLayerChanged extends BroadcastContext {
	/**
	 * 変更対象の階層のindex.
	 */
	private int mLayerIndex;
	
	public int getLayerIndex(){
		return mLayerIndex;
	}
	
	public NtCurrentLayerChanged(final int layerIndex){
		this.mLayerIndex = layerIndex;
	}
}
