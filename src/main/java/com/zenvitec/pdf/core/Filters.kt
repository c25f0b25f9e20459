/*
 * Resolves a filter name, including its short form, to a decoder stream. Flate and LZW can be
 * wrapped in a PNG predictor after their parameters are checked. paeth is that predictor's helper.
 */
package com.zenvitec.pdf.core

/**
 * Apply a stream filter (by name) to the given input stream.
 */
fun connectFilter(reader: PDFInputStream, name_: String, parms: PDFObj, abbr: Boolean): PDFInputStream {
	val name = when (name_) {
		"Fl" -> "FlateDecode"
		"RL" -> "RunLengthDecode"
		"A85" -> "ASCII85Decode"
		"AHx" -> "ASCIIHexDecode"
		"LZW" -> "LZWDecode"
		else -> name_
	}

	return when (name) {
		"ASCIIHexDecode" -> ASCIIHexReader(reader)
		"ASCII85Decode" -> ASCII85Reader(reader)
		"RunLengthDecode" -> RLEReader(reader)
		"LZWDecode", "FlateDecode" -> {
			val filter: FilterStream = if (name == "FlateDecode") {
				FlateReader(reader)
			} else {
				// EarlyChange defaults to 1 when absent.
				val earlyChange = parms.get("EarlyChange").intVal(1)
				LZWReader(reader, earlyChange != 0)
			}

			val predictor = parms.get("Predictor").intVal(1)
			// Predictor 1 means none; only the PNG range 10..15 is accepted.
			if (predictor != 1) {
				if (predictor !in 10..15) {
					throw PDFException("unsupported stream filter")
				}

				val bpc = parms.get("BitsPerComponent").intVal(8)
				val columns = parms.get("Columns").intVal(1)
				val colors = parms.get("Colors").intVal(1)
				if (bpc < 1 || columns < 1 || colors < 1) {
					throw PDFException("invalid predictor parameters")
				}
				// Uses Long math so that overflow is rejected rather than wrapping; for example,
				// bpc 8, colors 3 and columns 100 give pixbits 24, rowbytes 300 and pixbytes 3.
				val pixbits = bpc.toLong() * colors
				if (pixbits > Int.MAX_VALUE) {
					throw PDFException("invalid predictor parameters")
				}
				val rowbytesLong = (pixbits * columns + 7) / 8
				if (rowbytesLong > Int.MAX_VALUE) {
					throw PDFException("invalid predictor parameters")
				}
				val pixbytes = ((pixbits + 7) / 8).toInt()
				val rowbytes = rowbytesLong.toInt()

				// With the numbers above, the second argument is (300+2)/3 = 100.
				PredictorReader(filter, ((rowbytes.toLong() + colors - 1) / colors).toInt(), pixbytes)
			} else {
				filter
			}
		}
		else -> throw PDFException("unsupported stream filter")
	}
}

private const val CLEAR_TABLE = 256 // Clear Table
private const val EOD = 257 // End of Data
private const val DIC_BASE = 258 // Dictionary Start Number

/**
 * Calculate the Paeth function (used by PNG predictor).
 */
internal fun paeth(a: Int, b: Int, c: Int): Int {
	val p = a + b - c
	val pa = Math.abs(p - a)
	val pb = Math.abs(p - b)
	val pc = Math.abs(p - c)
	return when {
		pa <= pb && pa <= pc -> a
		pb <= pc -> b
		else -> c
	}
}
