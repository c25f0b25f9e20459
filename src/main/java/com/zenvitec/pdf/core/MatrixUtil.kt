/*
 * Builds Android matrices. matrix lays out PDF's [a b c d e f] as rows a c e, b d f and 0 0 1, and
 * rotate takes radians.
 */
package com.zenvitec.pdf.core

import android.graphics.Matrix

object MatrixUtil {
    fun matrix(e: List<Float>) =
        Matrix().apply {
            setValues(floatArrayOf(e[0], e[2],e[4], e[1],e[3],e[5], 0f,0f,1f))
        }

    fun translate(x: Float, y: Float) =
        Matrix().apply {
            setTranslate(x, y)
        }

    fun scale(sx: Float, sy: Float) =
        Matrix().apply {
            setScale(sx, sy)
        }

    fun rotate(angle: Float) =
        Matrix().apply {
            setRotate(deg(angle))
        }
}
