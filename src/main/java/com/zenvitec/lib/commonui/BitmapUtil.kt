/*
 * Snapshots a View into a Bitmap and blurs bitmaps with the RenderScript intrinsic blur.
 * bitmapFromView makes the snapshot that blur can then soften. blur writes its result back into
 * the bitmap it was given and reports any failure by returning null.
 */
package com.zenvitec.lib.commonui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.Type
import android.view.View

object BitmapUtil {

    private const val MAX_RADIUS: Int = 25

    fun bitmapFromView(view: View): Bitmap?
    {
        // A view not yet laid out has zero size, and createBitmap rejects zero dimensions, so null
        // is returned instead.
        if (view.width > 0 && view.height > 0 )
        {
            val bitmap = Bitmap.createBitmap(
                    view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.layout(view.left, view.top, view.right, view.bottom)
            view.draw(canvas)
            return bitmap
        }

        return null
    }

    fun blur(context: Context, srcBitmap: Bitmap?, radiusReq: Float, repeat: Int): Bitmap?
    {
        if (srcBitmap == null) {
            return null
        }
        // The outer catch also covers anything thrown while destroying the RenderScript context in
        // the finally block.
        try {

            var rs: RenderScript? = null
            var radius = radiusReq
            try {
                // Renderscriptコンテキスト生成
                rs = RenderScript.create(context)

                // ぼかし具合。範囲は0～25F
                radius = if (radiusReq > MAX_RADIUS) { MAX_RADIUS.toFloat() } else { radiusReq }


                // Renderscriptから入力AllocationとなるTypeBuilderを生成
                val width = srcBitmap.width
                val height = srcBitmap.height

                lateinit var tb: Type.Builder
                // Both allocations share one RGBA_8888 type sized to the whole bitmap, so copyFrom
                // and copyTo move every pixel.
                var formatTypeRuslt: Element = Element.RGBA_8888(rs)
                tb = Type.Builder(rs, formatTypeRuslt).setX(width).setY(height)
                tb = tb.setMipmaps(false)
                val type = tb.create()

                // TypeからAllocationを生成
                val alloc = Allocation.createTyped(rs, type)
                val out = Allocation.createTyped(rs, type)
                val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)) // ぼかしスクリプト生成
                script.setRadius(radius) // ぼかし具合指定
                alloc.copyFrom(srcBitmap) // 画像をAllocationへコピー
                script.setInput(alloc) // 入力としてAllocation指定
                script.forEach(out) // ぼかし処理実行

                // Each extra pass feeds the previous output back in as input, so repeat = 1 blurs
                // twice and repeat <= 0 blurs once.
                if (repeat > 0) for (i in 0 until repeat) {

                    alloc.copyFrom(out)
                    script.forEach(out) // ぼかし処理実行(繰返し)
                }

                // srcBitmap is overwritten in place, and that same object is returned on success.
                out.copyTo(srcBitmap) // 結果をBitmapとして取出し
                alloc.destroy()
                out.destroy()
                script.destroy()
            } catch (e: Throwable) {
                // Any failure yields null, and the finally block still releases the RenderScript
                // context.
                return null
            } finally {
                rs?.destroy()
            }
        } catch (e: Throwable){
            return null
        }
        return srcBitmap
    }
}
