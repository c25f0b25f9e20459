/*
 * Broadcast payload naming the changed layer by id, null until set.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

public class NtLayerChangedEventContext extends BroadcastContext {
    public String layerId = null;
}
