/*
 * Suspends on the request's createDirectory for the URL, then hands that result straight to the
 * completion callback.
 */
package com.zenvitec.network

private suspend fun createDirectoryAndComplete(
    proc: NwWebDAVRequest.ICompleted,
    req: NwWebDAVRequest,
    urlStr: String
) {
    proc.completed(req.createDirectory(urlStr))
}
