/*
 * Holds the /Producer string and the minimum header minor version.
 */
package com.zenvitec.nt.pdfsave

internal const val SAVERVER = "Sample PDF Writer 1.2a"
// PDF 1.4
internal const val PDFVER = 4
