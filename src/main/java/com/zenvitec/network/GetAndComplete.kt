/*
 * Suspends on the request's get for the URL, then passes the file result to its callback.
 */
package com.zenvitec.network

private suspend fun getAndComplete(
    proc: NwWebDAVRequest.IFileCompleted,
    req: NwWebDAVRequest,
    urlStr: String
) {
    proc.completed(req.get(urlStr))
}
