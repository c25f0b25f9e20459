/*
 * Supplies a new empty mutable map on each call, so no two parsers share property storage.
 */
package com.zenvitec.network

private object DAVPropParserLiveProperties : () -> Map<String, Map<String, String>> {
    override fun invoke(): Map<String, Map<String, String>> = mutableMapOf()
}
