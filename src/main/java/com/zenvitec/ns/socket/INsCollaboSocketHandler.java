/*
 * Callback contract a socket client reports to: connection failure, each received record with its
 * booth id and sequence, send and receive progress, and close.
 */
package com.zenvitec.ns.socket;

import java.util.Map;

public interface INsCollaboSocketHandler {
	void collaboSocketConnectServerFailed(boolean isFatal, String errorDesc);
	void collaboSocketReceivedData(Map<String, Object> rec, String boothId, String seq);
	void collaboSocketReceivingData(boolean progress);
	void collaboSocketSendingData(boolean progress);
	void collaboSocketClose();
}
