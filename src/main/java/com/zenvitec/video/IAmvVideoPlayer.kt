package com.zenvitec.video

/**
 * A video player view: source, play state, seek position and the events around them. Positions
 * and durations are in milliseconds.
 */
interface IAmvVideoPlayer {
    enum class PlayerState {
        /** No source, or the source is not ready yet (still being fetched or prepared). */
        None,
        /** The source could not be played. */
        Error,
        Playing,
        Paused,
    }

    /** (player, duration) once the source is ready to play. */
    val videoPreparedListener: AmvListeners2<IAmvVideoPlayer, Long>
    /** (player, state) on every change of playerState. */
    val playerStateChangedListener: AmvListeners2<IAmvVideoPlayer, PlayerState>
    /** (player, position) when a seek has been done. */
    val seekCompletedListener: AmvListeners2<IAmvVideoPlayer, Long>
    /** (player, size) when the size of the video is known or changes. */
    val sizeChangedListener: AmvListeners2<IAmvVideoPlayer, ImSize>

    val playerState: PlayerState
    val naturalDuration: Long
    val seekPosition: Long
    val videoSize: ImSize
    var isMuted: Boolean

    /**
     * Loads source; playing starts at once when autoPlay is true, from playFrom.
     */
    fun setSource(source: IAmvSource, autoPlay: Boolean = false, playFrom: Long = 0)
    fun reset()

    fun play()
    fun pause()
    fun togglePlay()
    fun seekTo(pos: Long)

    /**
     * Fast seeking goes to the nearest key frame instead of the exact position.
     */
    fun setFastSeekMode(fast: Boolean)

    fun setLayoutHint(mode: FitMode, width: Float, height: Float)
}
