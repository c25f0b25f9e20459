package com.zenvitec.pdf.core

// (10 digits) (5 digits) (1 char)
internal val XREF_ENTRY = "^(\\d{10}) (\\d{5}) (.)".toRegex()
