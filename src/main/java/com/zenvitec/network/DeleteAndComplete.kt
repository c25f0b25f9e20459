/*
 * Suspends on the request's delete for the URL, then passes its result to the completion callback.
 */
package com.zenvitec.network

private suspend fun deleteAndComplete(
    proc: NwWebDAVRequest.ICompleted,
    req: NwWebDAVRequest,
    urlStr: String
) {
    proc.completed(req.delete(urlStr))
}
