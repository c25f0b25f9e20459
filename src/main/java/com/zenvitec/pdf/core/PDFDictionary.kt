/*
 * PDF dictionary object backed by a map. A missing key reads as Null, and contains is true only
 * when get gives a non-null value. filterStream wraps a raw reader in one decoder per name in
 * Filter, in order, so the first filter reads the raw bytes.
 */
package com.zenvitec.pdf.core

open class PDFDictionary(private val _dic: Map<String, PDFObj>): PDFObj() {
    override val type get() = Type.DICTIONARY

    override fun getUnresolved(key: String): PDFObj { return _dic[key] ?: Null }
    override fun contains(key: String): Boolean { return !get(key).isNull() }
    override val dic get() = _dic

    /**
     * exclude < 0 drops a trailing image codec the caller can take raw, and exclude >= 0 drops
     * exactly that many trailing filters. For example, [/FlateDecode /DCTDecode] with -1 connects
     * only Flate.
     */
    fun filterStream(reader_: PDFInputStream, exclude: Int, abbr: Boolean): PDFInputStream {
        var reader = reader_
        val filters = ArrayList<String>()
        val filter = get("Filter")
        if (filter.type === Type.NAME) {
            filters.add(filter.name())
        } else if (filter.type === Type.ARRAY) {
            for (obj in filter) {
                filters.add(obj.name())
            }
        } else if (!filter.isNull()) {
            throw PDFException("unsupported stream filter")
        }
        // If we can pass through the last filter (eg. JPEG), it is ignored.
        if (exclude < 0) {
            if (filters.size > 0) {
                val name = filters.last()
                if (name == "DCTDecode" || name == "JPXDecode"
                        || name == "CCITTFaxDecode"
                        || abbr && (name == "DCT" || name == "CCF")) {
                    filters.removeAt(filters.size-1)
                }
            }
        } else {
            if (filters.size < exclude) {
                throw java.lang.IllegalArgumentException("bad exclude param")
            }
            if (exclude > 0) {
                filters.subList(filters.size-exclude, filters.size).clear()
            }
        }
        val decodeParms = get("DecodeParms")
        // Array parameters pair with filters by index. Any other value is passed to every filter.
        if (decodeParms.type === Type.ARRAY) {
            var i = 0
            for (f in filters) {
                val decodeParamsItem = decodeParms.get(i++)
                reader = connectFilter(reader, f, decodeParamsItem, abbr)
            }
        } else {
            for (f in filters) {
                reader = connectFilter(reader, f, decodeParms, abbr)
            }
        }
        return reader
    }
}
