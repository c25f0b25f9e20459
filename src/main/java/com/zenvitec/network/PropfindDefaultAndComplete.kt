/*
 * Suspends on the two-argument propfind, passing URL and depth only, then hands the property
 * result to the callback.
 */
package com.zenvitec.network

private suspend fun propfindDefaultAndComplete(
    proc: NwWebDAVRequest.IPropCompleted,
    req: NwWebDAVRequest,
    url: String,
    depth: NwWebDAVRequest.Depth
) {
    proc.completed(req.propfind(url, depth))
}
