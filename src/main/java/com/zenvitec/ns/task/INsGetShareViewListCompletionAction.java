/*
 * Callback receiving an error flag, a result list and a direction value.
 */
package com.zenvitec.ns.task;

import java.util.List;

public interface INsGetShareViewListCompletionAction {
	void onCompleted(boolean hasError, List<Object> dicArray, String directionVal);
}
