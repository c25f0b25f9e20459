/*
 * Suspends on moveToDestinationURL with source, destination and overwrite flag unchanged, then
 * passes the outcome to the completion callback.
 */
package com.zenvitec.network

private suspend fun moveToDestinationURLAndComplete(
    proc: NwWebDAVRequest.ICompleted,
    req: NwWebDAVRequest,
    srcUrl: String,
    destUrl: String,
    overwrite: Boolean
) {
    proc.completed(req.moveToDestinationURL(srcUrl, destUrl, overwrite))
}
