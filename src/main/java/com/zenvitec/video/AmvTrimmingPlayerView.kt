package com.zenvitec.video

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zenvitec.lib.utils.AmvStringPool
import com.zenvitec.lib.utils.FuncyListener1
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Player for choosing the part of a video to keep: the video with its own controls, and two
 * sliders for the start and the end of the part. startTrimming writes that part to a file as
 * mp4 (AmvTranscoder2).
 */
class AmvTrimmingPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    val videoPlayer = AmvExoVideoPlayer(context)
    private val controller = AmvVideoController(context, videoPlayer)
    private val startSlider = AmvSlider(context)
    private val endSlider = AmvSlider(context)
    private val rangeText = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val messageText = TextView(context)
    private var transcoder: AmvTranscoder2? = null
    private var destination: File? = null

    /**
     * Called when the trimmed file has been written.
     */
    val onTrimmingCompletedListener = FuncyListener1<AmvTrimmingPlayerView, Unit>()

    var duration: Long = 0
        private set

    val trimmingStart: Long get() = startSlider.currentPosition
    val trimmingEnd: Long get() = endSlider.currentPosition

    /**
     * True while a trimming runs.
     */
    val isBusy: Boolean
        get() = transcoder != null

    /**
     * The video to trim.
     */
    var source: File? = null
        set(v) {
            field = v
            if (v != null) {
                videoPlayer.setSource(AmvFileSource(v))
            } else {
                videoPlayer.reset()
            }
        }

    init {
        orientation = VERTICAL
        addView(videoPlayer, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(startSlider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(endSlider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(rangeText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(messageText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        progressBar.max = 100
        progressBar.visibility = GONE
        messageText.visibility = GONE
        messageText.setTextColor(Color.RED)
        videoPlayer.setBackgroundColor(Color.BLACK)

        videoPlayer.videoPreparedListener.add(LISTENER_NAME) { _, d ->
            duration = d
            startSlider.resetWithValueRange(d, true)
            endSlider.resetWithValueRange(d, true)
            endSlider.setCurrentPosition(d)
            updateRangeText()
        }
        startSlider.currentPositionChanged.set { _, pos, _ ->
            // The start never passes the end.
            if (pos > endSlider.currentPosition) startSlider.setCurrentPosition(endSlider.currentPosition)
            videoPlayer.seekTo(startSlider.currentPosition)
            updateRangeText()
        }
        endSlider.currentPositionChanged.set { _, pos, _ ->
            if (pos < startSlider.currentPosition) endSlider.setCurrentPosition(startSlider.currentPosition)
            videoPlayer.seekTo(endSlider.currentPosition)
            updateRangeText()
        }
    }

    private fun updateRangeText() {
        rangeText.text = "${AmvTimeSpan(trimmingStart).formatH()} - ${AmvTimeSpan(trimmingEnd).formatH()}"
    }

    /**
     * Starts writing the chosen part to dst (the whole video while the player has not read its
     * length); false when there is no source or a trimming already runs.
     */
    fun startTrimming(dst: File): Boolean {
        val src = source ?: return false
        if (isBusy) return false
        videoPlayer.pause()
        messageText.visibility = GONE
        progressBar.progress = 0
        progressBar.visibility = VISIBLE
        destination = dst
        val t = AmvTranscoder2(src, context)
        t.progressListener.set { _, p ->
            CoroutineScope(Dispatchers.Main).launch { progressBar.progress = (p * 100).toInt() }
            Unit
        }
        t.completionListener.set { sender, ok ->
            CoroutineScope(Dispatchers.Main).launch { onTranscoded(sender, ok) }
            Unit
        }
        transcoder = t
        try {
            if (duration <= 0 || (trimmingStart == 0L && trimmingEnd >= duration)) {
                t.transcode(dst)
            } else {
                t.truncate(dst, trimmingStart, trimmingEnd)
            }
        } catch (e: Throwable) {
            t.error.setError(e)
            onTranscoded(t, false)
        }
        return true
    }

    private fun onTranscoded(sender: AmvTranscoder2, ok: Boolean) {
        if (transcoder !== sender) return
        transcoder = null
        sender.dispose()
        progressBar.visibility = GONE
        if (ok) {
            onTrimmingCompletedListener(this)
        } else {
            messageText.text = AmvStringPool.getString(R.string.error) ?: sender.error.message
            messageText.visibility = VISIBLE
        }
    }

    /**
     * Stops a running trimming; false when none runs.
     */
    fun cancel(): Boolean {
        val t = transcoder ?: return false
        transcoder = null
        t.cancel()
        t.dispose()
        destination?.let { if (it.exists()) it.delete() }
        progressBar.visibility = GONE
        return true
    }

    fun dispose() {
        cancel()
        controller.dispose()
        videoPlayer.dispose()
        onTrimmingCompletedListener.reset()
    }

    companion object {
        private const val LISTENER_NAME = "AmvTrimmingPlayerView"
    }
}
