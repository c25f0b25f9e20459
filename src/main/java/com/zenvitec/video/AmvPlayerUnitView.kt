package com.zenvitec.video

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zenvitec.lib.utils.FuncyListener1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A player placed over a video unit: the video in the unit's area, the frame row and the controls
 * below it.
 */
class AmvPlayerUnitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    val videoPlayer = AmvExoVideoPlayer(context)
    val videoController = AmvVideoController(context, videoPlayer)
    private val frameList = AmvFrameListView(context)
    private var source: IAmvSource? = null
    private var frameJob: Job? = null

    /**
     * Called with the new visibility when the user shows or hides the frame row.
     */
    val frameVisibilityChanged = FuncyListener1<Boolean, Unit>()

    var showingFrames: Boolean = false
        private set(v) {
            field = v
            frameList.visibility = if (v) VISIBLE else GONE
        }

    val playerState: IAmvVideoPlayer.PlayerState
        get() = videoPlayer.playerState

    var isMuted: Boolean
        get() = videoPlayer.isMuted
        set(v) {
            videoPlayer.isMuted = v
        }

    init {
        orientation = VERTICAL
        addView(videoPlayer, LayoutParams(LayoutParams.MATCH_PARENT, context.dp2px(180)))
        addView(frameList, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(videoController, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        showingFrames = false

        videoController.framesButtonClicked.set {
            showingFrames = !showingFrames
            frameVisibilityChanged(showingFrames)
            Unit
        }
        videoController.fullscreenButtonClicked.set {
            val src = source
            if (src != null && playerState != IAmvVideoPlayer.PlayerState.None) {
                val playing = playerState == IAmvVideoPlayer.PlayerState.Playing
                pause()
                AmvFullscreenActivity.open(context, src, videoPlayer.seekPosition, playing)
            }
            Unit
        }
        videoPlayer.videoPreparedListener.add(LISTENER_NAME) { _, duration ->
            val src = source ?: return@add
            frameJob?.cancel()
            frameJob = CoroutineScope(Dispatchers.Main).launch {
                src.getFileAsync()?.let { frameList.load(it, duration) }
            }
        }
    }

    /**
     * Loads source (autoPlay: start at once, from playFrom in milliseconds) and shows or hides the
     * frame row.
     */
    fun setSource(source: IAmvSource, autoPlay: Boolean, playFrom: Long, showFrames: Boolean) {
        frameJob?.cancel()
        frameJob = null
        this.source?.release()
        source.addRef()
        this.source = source
        showingFrames = showFrames
        frameList.clear()
        videoPlayer.setSource(source, autoPlay, playFrom)
    }

    /**
     * Size of the video area in pixels; the controls keep their own height below it.
     */
    fun setPlayerSize(width: Float, height: Float) {
        videoPlayer.setLayoutSize(width.toInt(), height.toInt())
        videoPlayer.setLayoutHint(FitMode.Inside, width, height)
        val lp = layoutParams
        if (lp != null) {
            lp.width = width.toInt()
            lp.height = LayoutParams.WRAP_CONTENT
            layoutParams = lp
        }
    }

    fun play() = videoPlayer.play()

    fun pause() = videoPlayer.pause()

    /**
     * Seeks to pos (milliseconds) and plays.
     */
    fun startAt(pos: Long) {
        videoPlayer.seekTo(pos)
        videoPlayer.play()
    }

    /**
     * Seeks to pos (milliseconds) and pauses there.
     */
    fun stopAt(pos: Long) {
        videoPlayer.pause()
        videoPlayer.seekTo(pos)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        videoPlayer.pause()
    }

    fun dispose() {
        videoController.dispose()
        frameJob?.cancel()
        frameJob = null
        frameList.clear()
        videoPlayer.dispose()
        source?.release()
        source = null
    }

    companion object {
        private const val LISTENER_NAME = "AmvPlayerUnitView"
    }
}
