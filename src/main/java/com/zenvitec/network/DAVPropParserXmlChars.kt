/*
 * Supplies a fresh empty StringBuilder on each call, so collected XML text never carries over.
 */
package com.zenvitec.network

private object DAVPropParserXmlChars : () -> StringBuilder {
    override fun invoke(): StringBuilder = StringBuilder()
}
