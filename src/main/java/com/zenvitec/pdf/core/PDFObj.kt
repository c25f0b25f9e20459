/*
 * Base type for parsed PDF values. Each accessor throws PDFException by default, and a subclass
 * overrides only the accessors that fit its Type. The defaulted accessors return the fallback only
 * when isNull() is true. get(key) and get(index) pass the raw entry through resolve(), so a
 * reference is replaced by its target. Null, True and False are shared instances.
 */
package com.zenvitec.pdf.core

abstract class PDFObj : Iterable<PDFObj> {
    enum class Type {
        NULL,
        BOOL,
        INT,
        DOUBLE,
        STRING,
        NAME,
        ARRAY,
        DICTIONARY,
        STREAM,
        REFERENCE
    }

    abstract val type: Type

    open fun isNull(): Boolean = false

    /**
     * Returns the object itself; a reference overrides this to look up its target, and both get
     * operators rely on that.
     */
    open fun resolve(): PDFObj = this

    open fun boolVal(): Boolean {
        throw PDFException("bad cast")
    }

    open fun intVal(): Int {
        throw PDFException("bad cast")
    }

    @Throws(PDFException::class)
    open fun longVal(): Long {
        throw PDFException("bad cast")
    }

    open fun doubleVal(): Double {
        throw PDFException("bad cast")
    }

    open fun stringVal(): ByteArray {
        throw PDFException("bad cast")
    }

    open fun name(): String {
        throw PDFException("bad cast")
    }

    /**
     * The fallback applies only to null objects; a value of the wrong kind still throws, e.g. a
     * name passed to boolVal(false).
     */
    fun boolVal(def: Boolean): Boolean = if (!isNull()) boolVal() else def

    fun intVal(def: Int): Int = if (!isNull()) intVal() else def

    @Throws(PDFException::class)
    fun longVal(def: Long): Long = if (!isNull()) longVal() else def

    fun doubleVal(def: Double): Double = if (!isNull()) doubleVal() else def

    fun stringVal(def: ByteArray): ByteArray = if (!isNull()) stringVal() else def

    fun name(def: String): String = if (!isNull()) name() else def

    /**
     * Narrows doubleVal, so any object without a doubleVal override throws here too.
     */
    fun floatVal(): Float = doubleVal().toFloat()

    fun floatVal(def: Float): Float = if (!isNull()) floatVal() else def

    operator fun get(key: String): PDFObj = getUnresolved(key).resolve()

    open fun getUnresolved(key: String): PDFObj {
        throw PDFException("object is not a dictionary")
    }

    open fun contains(key: String): Boolean {
        throw PDFException("object is not a dictionary")
    }

    open val dic: Map<String, PDFObj>
        get() = throw PDFException("object is not a dictionary")

    open val count: Int
        get() = throw PDFException("object is not an array1")

    operator fun get(index: Int): PDFObj = getUnresolved(index).resolve()

    open fun getUnresolved(index: Int): PDFObj {
        throw PDFException("object is not an array2")
    }

    open override operator fun iterator(): Iterator<PDFObj> {
        throw PDFException("object is not an array3")
    }

    open fun openStream(exclude: Int = 0): PDFInputStream {
        throw PDFException("object is not a stream")
    }

    companion object {
        val Null: PDFObj = PDFNull()
        val True: PDFObj = PDFBool(true)
        val False: PDFObj = PDFBool(false)

        /**
         * Special values for openStream's exclude argument: PDFStream returns unfiltered data for
         * GET_RAW_STREAM and passes any other value on to filterStream.
         */
        const val GET_PROPER_STREAM: Int = -1 //filters are processed
        const val GET_RAW_STREAM: Int = -2 //no filters
    }
}

/**
 * Reads a signed byte as 0..255, e.g. (-1).toByte() gives 255.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun Byte.ubyte(): Int = toInt() and 0xff
