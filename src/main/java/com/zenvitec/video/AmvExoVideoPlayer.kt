/*
 * Plays a video source in an ExoPlayer drawn into a TextureView, whose layout size is recomputed
 * from the video size by an AmvFitter. setSource resets the view, takes a reference on the source,
 * and fetches its file in a main-thread coroutine before preparing the player. Play and seek
 * requests made before the first READY are held in pendingPlay and pendingSeek and applied then.
 * ExoPlayer callbacks drive playerState and the prepared, seek and size listeners. The player is
 * created on first use and released only by dispose.
 */
package com.zenvitec.video

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Video player view over ExoPlayer. The video is drawn into a texture that is fitted into the
 * view by the layout hint.
 */
class AmvExoVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), IAmvVideoPlayer {

    override val videoPreparedListener = AmvListeners2<IAmvVideoPlayer, Long>()
    override val playerStateChangedListener = AmvListeners2<IAmvVideoPlayer, IAmvVideoPlayer.PlayerState>()
    override val seekCompletedListener = AmvListeners2<IAmvVideoPlayer, Long>()
    override val sizeChangedListener = AmvListeners2<IAmvVideoPlayer, ImSize>()

    private val textureView = TextureView(context)
    private var player: SimpleExoPlayer? = null
    private var source: IAmvSource? = null
    private var loadJob: Job? = null
    /**
     * This 1000 x 1000 hint applies until setLayoutHint or the view's own size replaces it.
     */
    private val fitter = AmvFitter(FitMode.Inside, MuSize(1000f, 1000f))
    private var hasLayoutHint = false
    private var prepared = false
    private var pendingPlay = false
    /**
     * A value of -1 means no seek is pending; any other value is a position in milliseconds.
     */
    private var pendingSeek = -1L

    override val videoSize = MuSize()

    override var playerState: IAmvVideoPlayer.PlayerState = IAmvVideoPlayer.PlayerState.None
        private set(v) {
            if (field != v) {
                field = v
                playerStateChangedListener(this, v)
            }
        }

    /**
     * ExoPlayer reports an unknown duration as a non-positive value; that case and a missing
     * player both read as 0.
     */
    override val naturalDuration: Long
        get() = player?.duration?.takeIf { it > 0 } ?: 0L

    override val seekPosition: Long
        get() = player?.currentPosition ?: 0L

    override var isMuted: Boolean = false
        set(v) {
            field = v
            player?.volume = if (v) 0f else 1f
        }

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> {
                    // READY can come again after each seek or rebuffer; the prepared flag makes
                    // the one-time work run once per source.
                    if (!prepared) {
                        prepared = true
                        if (pendingSeek >= 0) {
                            // A seek requested before preparation is applied here, before
                            // videoPreparedListener runs.
                            player?.seekTo(pendingSeek)
                            pendingSeek = -1
                        }
                        videoPreparedListener(this@AmvExoVideoPlayer, naturalDuration)
                    }
                    updateState()
                }
                Player.STATE_ENDED -> {
                    // Clearing playWhenReady at the end makes the state Paused, and play() then
                    // restarts from 0.
                    player?.playWhenReady = false
                    updateState()
                }
                Player.STATE_BUFFERING -> {}
                else -> {}
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateState()
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            AmvSettings.log("AmvExoVideoPlayer: $error")
            playerState = IAmvVideoPlayer.PlayerState.Error
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            if (size.width > 0 && size.height > 0) {
                // The width is scaled by the pixel aspect ratio so anamorphic video gets its
                // display shape; for example, 720 x 576 at a ratio of 1.4222 becomes about 1024 x
                // 576.
                videoSize.set(size.width * size.pixelWidthHeightRatio, size.height.toFloat())
                sizeChangedListener(this@AmvExoVideoPlayer, videoSize)
                fitTexture()
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                seekCompletedListener(this@AmvExoVideoPlayer, newPosition.positionMs)
            }
        }
    }

    private fun updateState() {
        val p = player ?: return
        if (!prepared) return
        // The state is Playing when the player wants to play and has not ended, even while
        // buffering; otherwise it is Paused.
        playerState = if (p.playWhenReady && p.playbackState != Player.STATE_ENDED) IAmvVideoPlayer.PlayerState.Playing
                      else IAmvVideoPlayer.PlayerState.Paused
    }

    private fun ensurePlayer(): SimpleExoPlayer {
        return player ?: SimpleExoPlayer.Builder(context).build().also {
            it.setVideoTextureView(textureView)
            it.addListener(listener)
            it.volume = if (isMuted) 0f else 1f
            player = it
        }
    }

    override fun setSource(source: IAmvSource, autoPlay: Boolean, playFrom: Long) {
        // Resetting first releases the previous source and cancels its pending load.
        reset()
        source.addRef()
        this.source = source
        playerState = IAmvVideoPlayer.PlayerState.None
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val file = try { source.getFileAsync() } catch (e: Throwable) { null }
            // If setSource or reset ran while the file was being fetched, this load is stale and
            // is dropped.
            if (this@AmvExoVideoPlayer.source !== source) return@launch
            if (file == null) {
                playerState = IAmvVideoPlayer.PlayerState.Error
                return@launch
            }
            val p = ensurePlayer()
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)), playFrom.coerceAtLeast(0))
            // A play() made while loading is honoured even when autoPlay is false.
            p.playWhenReady = autoPlay || pendingPlay
            pendingPlay = false
            p.prepare()
        }
    }

    override fun reset() {
        loadJob?.cancel()
        loadJob = null
        player?.let {
            it.stop()
            it.clearMediaItems()
        }
        prepared = false
        pendingPlay = false
        pendingSeek = -1
        source?.release()
        source = null
        playerState = IAmvVideoPlayer.PlayerState.None
    }

    override fun play() {
        val p = player
        if (p == null || !prepared) {
            pendingPlay = true
            return
        }
        if (p.playbackState == Player.STATE_ENDED) {
            p.seekTo(0)
        }
        p.playWhenReady = true
    }

    override fun pause() {
        // This also clears a queued play, so a pause made before loading finishes takes effect.
        pendingPlay = false
        player?.playWhenReady = false
    }

    override fun togglePlay() {
        if (playerState == IAmvVideoPlayer.PlayerState.Playing) pause() else play()
    }

    override fun seekTo(pos: Long) {
        if (!prepared) {
            pendingSeek = pos.coerceAtLeast(0)
            return
        }
        // The position is clamped to 0..duration; while the duration is unknown only the lower
        // bound applies, so for example -50 becomes 0.
        player?.seekTo(pos.coerceIn(0, naturalDuration.takeIf { it > 0 } ?: Long.MAX_VALUE))
    }

    override fun setFastSeekMode(fast: Boolean) {
        player?.setSeekParameters(if (fast) SeekParameters.CLOSEST_SYNC else SeekParameters.EXACT)
    }

    override fun setLayoutHint(mode: FitMode, width: Float, height: Float) {
        // A zero or negative size means no hint, which lets onSizeChanged supply the view's size
        // instead.
        hasLayoutHint = width > 0 && height > 0
        fitter.setHint(mode, width, height)
        fitTexture()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!hasLayoutHint && w > 0 && h > 0) {
            fitter.setHint(fitter.fitMode, w.toFloat(), h.toFloat())
            // Posted so the child's layout params change after the current layout pass rather than
            // during it.
            post { fitTexture() }
        }
    }

    private fun fitTexture() {
        // Without a known video size there is nothing to fit; onVideoSizeChanged calls this again
        // later.
        if (videoSize.isEmpty) return
        val size = fitter.fit(videoSize.width, videoSize.height)
        val lp = textureView.layoutParams as LayoutParams
        lp.width = size.width.toInt()
        lp.height = size.height.toInt()
        lp.gravity = Gravity.CENTER
        textureView.layoutParams = lp
    }

    /**
     * Frees the player; the view can take a new source afterwards.
     */
    fun dispose() {
        reset()
        player?.let {
            it.removeListener(listener)
            it.release()
        }
        player = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window only pauses playback; the player is kept until dispose.
        pause()
    }
}
