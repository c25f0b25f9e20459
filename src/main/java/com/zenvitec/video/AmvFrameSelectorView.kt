package com.zenvitec.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks one frame of a video: the frame at framePosition is shown, and the slider under it moves
 * framePosition (milliseconds).
 */
class AmvFrameSelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context)
    private val slider = AmvSlider(context)
    private val timeText = TextView(context)
    private var retriever: MediaMetadataRetriever? = null
    private var job: Job? = null
    private var shown: Bitmap? = null
    private var requested = -1L

    var duration: Long = 0
        private set

    var framePosition: Long = 0
        set(v) {
            field = v.coerceAtLeast(0)
            if (retriever != null) {
                slider.setCurrentPosition(field)
                showFrame(field)
            }
        }

    init {
        orientation = VERTICAL
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setBackgroundColor(Color.BLACK)
        timeText.text = AmvTimeSpan(0).formatH()
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(slider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(timeText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        slider.currentPositionChanged.set { _, pos, _ ->
            framePosition = pos
        }
    }

    /**
     * Opens file and shows the frame at framePosition.
     */
    fun setSource(file: File) {
        dispose()
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(file.absolutePath)
        } catch (e: Throwable) {
            AmvSettings.log("AmvFrameSelectorView: $e")
            try { r.release() } catch (_: Throwable) {}
            return
        }
        retriever = r
        duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        slider.resetWithValueRange(duration, true)
        framePosition = framePosition.coerceAtMost(duration)
    }

    private fun showFrame(pos: Long) {
        timeText.text = AmvTimeSpan(pos).formatH()
        requested = pos
        if (job?.isActive == true) return
        val r = retriever ?: return
        job = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                val target = requested
                val frame = withContext(Dispatchers.IO) {
                    try {
                        r.getFrameAtTime(target * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                    } catch (e: Throwable) {
                        null
                    }
                }
                if (retriever !== r) {
                    frame?.recycle()
                    return@launch
                }
                if (frame != null) {
                    imageView.setImageBitmap(frame)
                    shown?.recycle()
                    shown = frame
                }
                // A position asked for during the extraction is shown next.
                if (requested == target) break
            }
        }
    }

    fun dispose() {
        val r = retriever
        val release = { r?.let { try { it.release() } catch (_: Throwable) {} } }
        // The retriever is released only once a running extraction has returned.
        job?.let { it.cancel(); it.invokeOnCompletion { release() } } ?: release()
        job = null
        retriever = null
        imageView.setImageBitmap(null)
        shown?.recycle()
        shown = null
    }
}
