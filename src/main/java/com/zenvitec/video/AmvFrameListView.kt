/*
 * Fills a horizontal row with frameCount equal-width thumbnails taken at even time steps through a
 * video. Frames are grabbed and scaled to 40 dp high on an IO thread, then added as image views on
 * the main thread. The view owns the bitmaps and recycles them on clear or on the next load.
 */
package com.zenvitec.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Row of frames taken at even steps through a video, as a visual index above the slider.
 */
class AmvFrameListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    var frameCount = 8
    private var job: Job? = null
    private val frames = ArrayList<Bitmap>()

    init {
        orientation = HORIZONTAL
    }

    /**
     * Takes frameCount frames out of file (duration in milliseconds) in the background.
     */
    fun load(file: File, duration: Long) {
        clear()
        // A zero or unknown duration leaves the row empty after clearing.
        if (duration <= 0) return
        // The count is read once, so changing frameCount during a load does not alter this run.
        val count = frameCount
        val thumbHeight = context.dp2px(40)
        job = CoroutineScope(Dispatchers.Main).launch {
            val bitmaps = withContext(Dispatchers.IO) {
                val list = ArrayList<Bitmap>()
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(file.absolutePath)
                    for (i in 0 until count) {
                        // Frame i sits at i/count of the duration, in microseconds; for example,
                        // 10 s and 8 frames gives 0, 1.25 s, ... 8.75 s, and the end itself is
                        // never sampled.
                        val posUs = duration * 1000 * i / count
                        val frame = retriever.getFrameAtTime(posUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                        // The width keeps the frame's aspect ratio at the fixed height; for
                        // example, 1920 x 1080 at 105 px high gives 186 px. The coercions guard
                        // against a division by zero and a zero width.
                        val w = (frame.width * thumbHeight / frame.height.coerceAtLeast(1)).coerceAtLeast(1)
                        val scaled = Bitmap.createScaledBitmap(frame, w, thumbHeight, true)
                        if (scaled !== frame) frame.recycle()
                        list.add(scaled)
                    }
                } catch (e: Throwable) {
                    AmvSettings.log("AmvFrameListView: $e")
                } finally {
                    try { retriever.release() } catch (_: Throwable) {}
                }
                list
            }
            frames.addAll(bitmaps)
            for (b in bitmaps) {
                // A zero width with weight 1 shares the row equally among the frames, and
                // CENTER_CROP fills each cell.
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageBitmap(b)
                }, LayoutParams(0, thumbHeight, 1f))
            }
        }
    }

    fun clear() {
        job?.cancel()
        job = null
        removeAllViews()
        frames.forEach { it.recycle() }
        frames.clear()
    }
}
