package com.zenvitec.video

/**
 * サイズをフィットする
 */
@Suppress("MemberVisibilityCanPrivate", "unused")
open class AmvFitter(
    override var fitMode: FitMode = FitMode.Inside,
    private var layoutSize: MuSize = MuSize(1000f, 1000f),
) : IAmvLayoutHint {
    /**
     * レイアウトの幅
     */
    override val layoutWidth get() = this.layoutSize.width

    /**
     * レイアウトの高さ
     */
    override val layoutHeight get() = this.layoutSize.height

    /**
     * ヒントを設定する
     * @param fitMode: FitMode
     * @param width:   Float
     * @param height:  Float
     */
    fun setHint(fitMode: FitMode, width: Float, height: Float) {
        this.fitMode = fitMode
        // This writes into the existing layoutSize object, so the MuSize passed to the constructor
        // sees the change.
        this.layoutSize.width = width
        this.layoutSize.height = height
    }

    /**
     * サイズとフィットモードに従って指定された領域にサイズをフィットする
     * @param original: MuSize
     * @param result: MuSize
     */
    fun fit(original: MuSize, result: MuSize) {
        // The result depends on the current fitMode and layoutSize, so the same input gives
        // different sizes after setHint.
        fitSizeTo(original, this.layoutSize, this.fitMode, result)
    }

    /**
     * サイズとフィットモードに従って指定された領域にサイズをフィットする
     * @param w: Float
     * @param h: Float
     * @return ImSize
     */
    fun fit(w: Float, h: Float): ImSize {
        // A new MuSize is allocated on every call and returned as ImSize.
        val size = MuSize()
        this.fit(MuSize(w, h), size)
        return size
    }
}
