/*
 * Single-method callback for replies to background messages, given by id and timestamp.
 */
package com.zenvitec.mazec.util;

/**
 * Receives the reply of a background message: its id, the time stamp it was sent with and its payload.
 */
public interface MessageHandler {
	void handleMessage(int what, long msgTimestamp, Object obj);
}
