/*
 * Supplies a new empty mutable map from string to nested string-to-integer maps on each call.
 */
package com.zenvitec.network

private object DAVPropParserMultiResponses : () -> Map<String, Map<String, Int>> {
    override fun invoke(): Map<String, Map<String, Int>> = mutableMapOf()
}
