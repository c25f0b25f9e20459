/*
 * A small mutable 2D vector that wraps PointF values and adds arithmetic operators, length, angle
 * and dot product, plus a helper that computes the bounding rectangle of a point sequence.
 */
package com.zenvitec.pdf.core

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * [PointF]の機能を使いやすくするための2次元ベクトルなクラス.
 *
 * [PointF]は四則演算とかできず使いにくいので、 ちょっと使いやすくした.
 * [x], [y]はpublicで開放しておくので、必要ならアクセスすればOK.
 */
class Vector(var x: Float = 0f, var y: Float = 0f) {
    /** [x]と[y]をオブジェクトの初期化に使うコンストラクタ. */
    constructor(v: Vector): this(v.x, v.y)
    /** [x]と[y]をオブジェクトの初期化に使うコンストラクタ. */
    constructor(pt: PointF): this(pt.x, pt.y)
    /**
     * [from]を始点として[to]を終点とするベクトルを生成するコンストラクタ.\
     * [to]と[from]から[x]と[y]を算出する.
     */
    constructor(to: PointF, from: PointF): this(to.x - from.x, to.y - from.y)

    operator fun plus(v: Vector): Vector = Vector(x + v.x, y + v.y)
    operator fun minus(v: Vector): Vector = Vector(x - v.x, y - v.y)
    operator fun times(k: Float): Vector = Vector(x * k, y * k)
    operator fun div(k: Float): Vector = Vector(x / k, y / k)
    operator fun unaryMinus(): Vector = Vector(-x, -y)

    /**
     * length2 skips the square root, so it suits distance comparisons where only the ordering
     * matters.
     */
    val length: Float get() = hypot(x, y)
    val length2: Float get() = x * x + y * y
    /**
     * The angle is in radians from atan2, within -π..π and measured from the positive x axis.
     */
    val arg: Float get() = atan2(y, x)
    val point: PointF get() = PointF(x, y)
    /**
     * Divides by length, so a zero vector yields NaN components.
     */
    val unit: Vector get() = div(length)

    /** [v]との内積を計算する. */
    infix fun dot(v: Vector): Float = x * v.x + y * v.y

    companion object {
        /**
         * 渡された座標群を含むバウンディングボックスを算出.
         * @param pts バウンディングボックスを求める座標群
         * @return 算出されたバウンディングボックス
         */
        fun getBounds(pts: Sequence<Vector>): RectF {
            // The sequence is traversed four times, so it must be re-iterable; an empty one gives
            // RectF(0,0,0,0), and points (1,5) and (3,2) give RectF(1,2,3,5).
            val l = pts.map{ it.x }.minOrNull() ?: 0f
            val r = pts.map{ it.x }.maxOrNull() ?: 0f
            val t = pts.map { it.y }.minOrNull() ?: 0f
            val b = pts.map{ it.y }.maxOrNull() ?: 0f

            return RectF(l, t, r, b)
        }
    }
}
