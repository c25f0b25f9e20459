package com.zenvitec.video

/**
 * A time length in milliseconds split into hours, minutes, seconds and milliseconds.
 */
class AmvTimeSpan(val ms: Long) {
    val milliseconds: Long get() = ms % 1000
    val seconds: Long get() = (ms / 1000) % 60
    val minutes: Long get() = (ms / (60 * 1000)) % 60
    val hours: Long get() = ms / (60 * 60 * 1000)

    val totalSeconds: Long get() = ms / 1000

    /**
     * "h:mm:ss" when there are hours, otherwise "m:ss".
     */
    fun formatH(): String =
        if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
        else String.format("%d:%02d", minutes, seconds)

    override fun toString(): String = formatH()
}
