/*
 * Suspends on the request's head for the URL, then passes the header result to its callback.
 */
package com.zenvitec.network

private suspend fun headAndComplete(
    proc: NwWebDAVRequest.IHeaderCompleted,
    req: NwWebDAVRequest,
    urlStr: String
) {
    proc.completed(req.head(urlStr))
}
