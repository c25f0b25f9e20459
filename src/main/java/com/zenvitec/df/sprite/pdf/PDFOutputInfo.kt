/*
 * Builds a matrix that maps a page's coordinates into a destination rectangle, with y pointing up
 * on the page and down in the rectangle, and records which page and ticket the output belongs to.
 */
package com.zenvitec.df.sprite.pdf

import android.graphics.Matrix
import android.graphics.RectF
import com.zenvitec.pdf.core.MatrixUtil

/**
 * PDF出力情報
 */
class PDFOutputInfo {
    /** 出力先画像ページ */
    val page: PDFPage
    /**
     * 出力先画像情報を識別するチケット。
     */
    val ticket: String
    /** 出力先画像ページインデックス */
    val pageIndex: Int
    /** 座標マトリクス */
    val matrix: Matrix

    constructor(page: PDFPage, destinationRect: RectF) {
        this.page = page
        this.ticket = page.ticket
        this.pageIndex = page.index

        // Take a 100×200 page and a rect with left 10, top 20, width 50 and height 100: sx and sy
        // are both 0.5, and ty is 20 + 200 × 0.5 = 120, so page y = 0 lands on the rect bottom
        // (120) and y = 200 lands on its top (20).
        val sx = destinationRect.width() / page.width.toFloat()
        val sy = destinationRect.height() / page.height.toFloat()
        val tx = destinationRect.left
        val ty = destinationRect.top + page.height * sy

        matrix = MatrixUtil.matrix(listOf(
            sx, 0f, 0f, -sy, tx, ty))
    }

    companion object {
        const val INFOTYPE_PDF = 1        // PDF情報
        const val MARKER_11 = 10f        // マーカー
        const val MARKER_12 = 1f        // マーカー
        const val MARKER_21 = 3f        // マーカー
        const val MARKER_22 = 4f        // マーカー
    }
}
