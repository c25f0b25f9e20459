package com.zenvitec.video

import com.zenvitec.cm.SizeF

/**
 * Read-only width and height in floats.
 */
interface ImSize {
    val width: Float
    val height: Float

    val isEmpty: Boolean
        get() = width <= 0f || height <= 0f

    /**
     * The same size as the app's SizeF.
     */
    val asSizeF: SizeF
        get() = SizeF(width, height)
}

/**
 * Mutable width and height in floats.
 */
data class MuSize(override var width: Float = 0f, override var height: Float = 0f) : ImSize {
    /**
     * A square of the given side.
     */
    constructor(side: Float) : this(side, side)
    constructor(side: Int) : this(side.toFloat(), side.toFloat())
    constructor(src: ImSize) : this(src.width, src.height)

    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun copyFrom(src: ImSize) {
        set(src.width, src.height)
    }
}
