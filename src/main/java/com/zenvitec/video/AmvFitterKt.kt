/*
 * Scales a source size into a layout box according to the fit mode and writes the size into a
 * result object the caller supplies. If any exception is thrown, the result becomes (0, 0).
 */
@file:JvmName("AmvFitterKt")

package com.zenvitec.video

import com.zenvitec.lib.utils.UtLogger

/**
 * フィットモードに従ってoriginalのサイズをlayoutの領域にフィットさせ、resultに格納する
 * 計算に失敗した場合、resultは(0, 0)になる
 * @param original: MuSize
 * @param layout: MuSize
 * @param mode: FitMode
 * @param result: MuSize
 */
fun fitSizeTo(original: MuSize, layout: MuSize, mode: FitMode, result: MuSize) {
    try {
        when (mode) {
            FitMode.Fit -> result.copyFrom(layout)
            FitMode.Width -> result.set(layout.width, original.height * layout.width / original.width)
            FitMode.Height -> result.set(original.width * layout.height / original.height, layout.height)
            FitMode.Inside -> {
                val wFit = layout.width / original.width
                val hFit = layout.height / original.height
                // Takes the smaller scale so both sides fit: original 200x100 in layout 100x100
                // gives wFit 0.5 and hFit 1, so the result is 100x50.
                if (wFit < hFit) {
                    result.set(layout.width, original.height * wFit)
                } else {
                    result.set(original.width * hFit, layout.height)
                }
            }
        }
    } catch (e: Exception) {
        UtLogger.error("$e")
        result.set(0f, 0f)
    }
}
