/*
 * Builds a property parser around NwWebDAVRequest.Result.ERROR, cast to NwWebDAVBytesResult,
 * giving callers a parser for the failed case.
 */
package com.zenvitec.network

private object DAVPropParserErrorFactory : () -> NwWebDAVRequest.DAVPropParser {
    override fun invoke(): NwWebDAVRequest.DAVPropParser =
        NwWebDAVRequest.DAVPropParser(NwWebDAVRequest.Result.ERROR as NwWebDAVBytesResult)
}
