package com.zenvitec.video

/**
 * Where a view fits its content: the fit mode and the area it fits into.
 */
interface IAmvLayoutHint {
    val fitMode: FitMode
    val layoutWidth: Float
    val layoutHeight: Float
}
