/*
 * Cancellable work: cancel requests it, and isCanceled reports whether it happened.
 */
package com.zenvitec.mazec.util;

/**
 * A piece of work that can be cancelled and asked whether it was.
 */
public interface MonitorTarget {
	void cancel();
	boolean isCanceled();
}
