package com.zenvitec.network

private object ResultErrorFactory : () -> NwWebDAVRequest.Result {
    override operator fun invoke(): NwWebDAVRequest.Result {
        // Uses ResultNeverSuccess, so a status of 601 still reads as failure.
        return NwWebDAVRequest.Result(ResultNeverSuccess).also {
            it.responseStatusCode = 601 // status code marking the ERROR result
        }
    }
}
