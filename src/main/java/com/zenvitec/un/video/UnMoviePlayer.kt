/*
 * Wraps an AmvPlayerUnitView around a shared IAmvSource and links it to directions carrying play,
 * pause, seek and close. createPlayer takes a reference on the source, builds the view, registers
 * listeners and loads the source; release hands a final CLOSED status to sendDirection and gives
 * the reference back. Incoming directions go through request, which holds one in
 * mReservedDirection while the player state is still None and applies it once the video is
 * prepared. Local play, pause and seek events become status, action and position triples for
 * UnVideoChairmansDirection.sendDirection, with prevState suppressing repeats. refreshPlayer swaps
 * in a new view, restoring a state saved by savePlayerState.
 */
package com.zenvitec.un.video

import android.content.Context
import android.graphics.RectF
import android.view.View
import com.zenvitec.nt.NtUserDefaults
import com.zenvitec.video.AmvPlayerUnitView
import com.zenvitec.video.IAmvSource
import com.zenvitec.video.IAmvVideoPlayer
import com.zenvitec.video.setMargin

class UnMoviePlayer private constructor(
    val activeUnit: UnVideoUnit,
    val source: IAmvSource,
    context: Context,
    direction: IWvvChairmansDirection?
)
    : IUnMoviePlayer {


    /**
     * Snapshot consumed once by refreshPlayer to restart the new view where the old one was.
     */
    data class SavedPlayerState(val isPlaying: Boolean, val seekPosition: Long)

    companion object {
        const val LISTENER_NAME = "Un.VPM"
        fun createPlayer(
            activeUnit: UnVideoUnit,
            source: IAmvSource,
            context: Context,
            direction: IWvvChairmansDirection?
        ): UnMoviePlayer {
            // Taken before construction; release balances it with source.release().
            source.addRef()
            val player = UnMoviePlayer(activeUnit, source, context, direction)
            // Loading starts only after init has registered the listeners, so onVideoPrepared is
            // in place when the video prepares.
            player.initialLoad()
            return player
        }

        private fun createVideoPlayer(context: Context): AmvPlayerUnitView {
            val retval = AmvPlayerUnitView(context)
            // The thumbnail-frame visibility choice is stored under the same key that every
            // setSource call reads back, with true as the default.
            retval.frameVisibilityChanged.set { visible ->
                NtUserDefaults.getInstance().setValue(
                    "MMJUnVideoUnit_ShowThumbnails",
                    visible
                )
            }
            return retval
        }
    }

    var videoPlayer: AmvPlayerUnitView
    /**
     * Last Playing or Paused state that was reported; it starts as None, so the first play or
     * pause is not treated as a repeat.
     */
    private var prevState = IAmvVideoPlayer.PlayerState.None

    /**
     * At most one direction waits here for preparation, and a newer request replaces it.
     */
    private var mReservedDirection: IWvvChairmansDirection? = null
    private var savedPlayerState: SavedPlayerState? = null

    init {
        videoPlayer = createVideoPlayer(context)
        mReservedDirection = direction

        addPlayerListeners()
        show()
    }

    private fun addPlayerListeners() {
        videoPlayer.videoPlayer.videoPreparedListener.add(LISTENER_NAME, this::onVideoPrepared)
        videoPlayer.videoPlayer.seekCompletedListener.add(LISTENER_NAME, this::onSeekPositionChanged)
        videoPlayer.videoPlayer.playerStateChangedListener.add(LISTENER_NAME, this::onPlayerStateChanged)
    }

    /**
     * Listeners are keyed by LISTENER_NAME on the current view's player, so this must run before
     * videoPlayer is reassigned.
     */
    private fun removePlayerListeners() {
        videoPlayer.videoPlayer.videoPreparedListener.remove(LISTENER_NAME)
        videoPlayer.videoPlayer.seekCompletedListener.remove(LISTENER_NAME)
        videoPlayer.videoPlayer.playerStateChangedListener.remove(LISTENER_NAME)
    }

    fun refreshPlayer(context: Context): AmvPlayerUnitView {
        // Detach from the old view first; otherwise its player would keep calling into this
        // object.
        removePlayerListeners()
        videoPlayer = createVideoPlayer(context) // 新しいAmvPlayerUnitViewを作る
        addPlayerListeners()
        // Without saved state the new view starts paused at 0.
        videoPlayer.setSource(source, savedPlayerState?.isPlaying ?: false, savedPlayerState?.seekPosition ?: 0, NtUserDefaults.getInstance().getBoolValue(
            "MMJUnVideoUnit_ShowThumbnails", true))
        // Cleared so a later refresh does not reuse a stale snapshot.
        savedPlayerState = null
        return videoPlayer
    }

    fun savePlayerState(isPlaying: Boolean, seekPosition: Long) {
        savedPlayerState = SavedPlayerState(isPlaying, seekPosition)
    }

    private fun initialLoad() {
        // With a reserved direction the video loads paused at 0 and onVideoPrepared applies the
        // direction; otherwise, with no saved state, startPlay is true and playback begins at 0.
        val startPlay = if (mReservedDirection == null) { savedPlayerState?.isPlaying ?: true } else { false }
        val playPosition = if (mReservedDirection == null) { savedPlayerState?.seekPosition ?: 0 } else { 0 }
        videoPlayer.setSource(source,
            startPlay,
            playPosition, // TODO この直後にdirection適用があったりするのでが、バッティングしないかどうか確認する
            NtUserDefaults.getInstance().getBoolValue(
                "MMJUnVideoUnit_ShowThumbnails",
                true
            )
        )
    }


    /**
     * Reports the current position as CLOSED/CLOSE before detaching listeners, then drops the
     * reference taken in createPlayer.
     */
    fun release() {
        // リリースの際に最終的なstatusだけをディレクションに送る
        UnVideoChairmansDirection.sendDirection(
            activeUnit,
            WvvChairmansStatus.CLOSED,
            WvvChairmansAction.CLOSE,
            videoPlayer.videoPlayer.seekPosition.toDouble()
        )

        removePlayerListeners()
        source.release()
    }

    private fun onVideoPrepared(player: IAmvVideoPlayer, duration: Long) {
        val direction = mReservedDirection
        if (direction != null) {
            // Cleared before applying so the direction is used only once, even if preparation
            // fires again.
            this.mReservedDirection = null
            applyDirection(direction)
        }
    }

    private fun onSeekPositionChanged(player: IAmvVideoPlayer, position: Long) {
        UnVideoChairmansDirection.sendDirection(
            activeUnit,
            when (this.prevState) {
                IAmvVideoPlayer.PlayerState.Playing -> WvvChairmansStatus.PLAYING
                else -> WvvChairmansStatus.PAUSED
            },
            WvvChairmansAction.SEEK,
            position.toDouble()
        )
    }

    private fun onPlayerStateChanged(player: IAmvVideoPlayer, state: IAmvVideoPlayer.PlayerState) {
        // 同じ状態の場合は送信しない
        if (this.prevState === state) {
            return
        }

        // スライダーと状態が激しく掛け合うので、スライダーによるステートチェンジは感知しない（by-seek
        if (videoPlayer.videoController.isSeekingBySlider) {
            return
        }

        // Only Playing and Paused update prevState and are reported; other states leave prevState
        // unchanged, so Playing, then another state, then Playing reports PLAY only once.
        when (state) {
            IAmvVideoPlayer.PlayerState.Playing -> {
                prevState = state
                UnVideoChairmansDirection.sendDirection(
                    activeUnit,
                    WvvChairmansStatus.PLAYING,
                    WvvChairmansAction.PLAY,
                    player.seekPosition.toDouble()
                )
            }
            IAmvVideoPlayer.PlayerState.Paused -> {
                prevState = state
                UnVideoChairmansDirection.sendDirection(
                    activeUnit,
                    WvvChairmansStatus.PAUSED,
                    WvvChairmansAction.PAUSE,
                    player.seekPosition.toDouble()
                )
            }
            else -> {}
        }
    }

    override fun show() {
        videoPlayer.visibility = View.VISIBLE
    }

    override fun hide() {
        // Pausing here keeps a hidden player from playing on.
        videoPlayer.pause()
        videoPlayer.visibility = View.INVISIBLE
    }

    override fun adjustPosition(bounds: RectF) {
        // Left and top are truncated to whole pixels, e.g. 10.7 becomes 10, while the size keeps
        // the float width and height.
        videoPlayer.setMargin(
            bounds.left.toInt(),
            bounds.top.toInt()
        )
        videoPlayer.setPlayerSize(bounds.width(), bounds.height())
    }

    override fun request(chairman: IWvvChairmansDirection) {
        if (chairman.status === WvvChairmansStatus.NONE) { return }

        // CLOSED only discards a pending direction; the player itself is left as it is.
        if (chairman.status === WvvChairmansStatus.CLOSED) {
            this.mReservedDirection = null
            return
        }

        // Before preparation the direction is kept for onVideoPrepared; afterwards any pending one
        // is dropped and this one is applied now.
        if (IAmvVideoPlayer.PlayerState.None === videoPlayer.playerState) {
            this.mReservedDirection = chairman
        } else {
            this.mReservedDirection = null
            applyDirection(chairman)
        }
    }

    /*
     * 動画ユニット独自ディレクションを受信した時の対応
     */
    private fun applyDirection(direction: IWvvChairmansDirection?) {
        if (direction == null || direction.status === WvvChairmansStatus.NONE) return

        if (IAmvVideoPlayer.PlayerState.None === videoPlayer.playerState) {
            // プレイヤーの準備ができていない間は適用しない
            return
        }

        // The seek position is truncated to Long, e.g. 1500.9 becomes 1500; statuses other than
        // PLAYING and PAUSED, such as CLOSED, change nothing.
        if (direction.status === WvvChairmansStatus.PLAYING) {
            videoPlayer.startAt(direction.seekPosition.toLong())
        } else if (direction.status === WvvChairmansStatus.PAUSED) {
            videoPlayer.stopAt(direction.seekPosition.toLong())
        }
    }

    override var isMuted: Boolean
        get() = videoPlayer.isMuted
        set(value) {
            videoPlayer.isMuted = value
        }

    override var isReadOnly: Boolean
        get() = videoPlayer.videoController.isReadOnly
        set(value) {
            videoPlayer.videoController.isReadOnly = value
        }

    override fun setMarkers(markers: Collection<Double>) {
        // Marker times are passed to the controller's marker editor unchanged.
        videoPlayer.videoController.markerEditor.setMarkers(markers)
    }

    override fun setPlaybackRange(start: Double, end: Double) {

    }
}
