package com.zenvitec.network

/**
 * 成否判定処理
 */
internal val NwWebDAVRequestProppatchWithStringResult1: (Int) -> Boolean =
{
        statusCode -> statusCode == 207
}
