/*
 * Lets download code ask whether a cancel has been requested.
 */
package com.zenvitec.nt.dl

interface INtDownloadCanceller
{
    fun isCancelled(): Boolean
}
