/*
 * Extension helpers for Android matrices. times returns a new matrix that applies m first and the
 * receiver second. translate, scale and rotate change the receiver in place and apply after its
 * current transform.
 */
@file:JvmName("MatrixUtilKt")

package com.zenvitec.pdf.core

import android.graphics.Matrix
import android.graphics.RectF
import kotlin.math.PI

operator fun Matrix.times(m: Matrix): Matrix =
    Matrix(this).apply { preConcat(m) }

fun Matrix.translate(x: Float, y: Float): Matrix =
    apply { postTranslate(x, y) }

fun Matrix.scale(sx: Float, sy: Float): Matrix =
    apply { postScale(sx, sy) }

fun Matrix.rotate(angle: Float): Matrix =
    apply { postRotate(deg(angle)) }

fun Matrix.transformPoint(pt: Vector): Vector =
    floatArrayOf(pt.x, pt.y).let { pts ->
        mapPoints(pts)
        Vector(pts[0], pts[1])
    }

fun Matrix.transformVector(v: Vector): Vector =
    floatArrayOf(v.x, v.y).let { vs ->
        mapVectors(vs)
        // mapVectors ignores translation, so only the linear part moves the vector.
        Vector(vs[0], vs[1])
    }

fun Matrix.transformBounds(rc: RectF): RectF =
    RectF().apply { mapRect(this, rc) }

fun Matrix.inverse(): Matrix =
    Matrix().also {
        // invert returns false for a singular matrix, and that becomes an exception here.
        if (!invert(it)) {
            throw IllegalArgumentException("determinant is 0")
        }
    }

fun Matrix.values(): FloatArray =
    FloatArray(9).also(::getValues)

/**
 * Converts radians to degrees, for example PI/2 gives 90.
 */
fun deg(radian: Float) = radian / (PI/180).toFloat()

private const val DEG_TO_RAD: Float = (PI / 180.0).toFloat()
