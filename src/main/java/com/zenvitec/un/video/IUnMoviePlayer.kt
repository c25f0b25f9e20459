/*
 * Contract for an on-screen movie player: visibility, placement, mute and read-only flags,
 * incoming directions, markers and playback range.
 */
package com.zenvitec.un.video

import android.graphics.RectF

interface IUnMoviePlayer {
    var isMuted : Boolean
    var isReadOnly: Boolean

    fun show()
    fun hide()

    fun adjustPosition(bounds: RectF)

    fun request(chairman: IWvvChairmansDirection)

    fun setMarkers(markers: Collection<Double>)
    fun setPlaybackRange(start: Double = 0.0, end: Double = -1.0)
}
