package com.zenvitec.video

/**
 * How a size is fitted into a layout area (see fitSizeTo).
 */
enum class FitMode {
    /** Width fixed to the layout width; height follows the aspect ratio. */
    Width,
    /** Height fixed to the layout height; width follows the aspect ratio. */
    Height,
    /** Largest size with the original aspect ratio that fits inside the layout. */
    Inside,
    /** Exactly the layout size, aspect ratio ignored. */
    Fit,
}
