package com.zenvitec.nt.pdfsave

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

//Locale.USで指定パターンの数値書式を作成します
internal fun getFormat(format: String): DecimalFormat = (NumberFormat.getNumberInstance(Locale.US) as DecimalFormat).apply { applyPattern(format) }
