/*
 * Suspends on propfind with URL, depth and the extra string passed through unchanged, then hands
 * the property result to the callback.
 */
package com.zenvitec.network

private suspend fun propfindAndComplete(
    proc: NwWebDAVRequest.IPropCompleted,
    req: NwWebDAVRequest,
    url: String,
    depth: NwWebDAVRequest.Depth,
    extra: String
) {
    proc.completed(req.propfind(url, depth, extra))
}
