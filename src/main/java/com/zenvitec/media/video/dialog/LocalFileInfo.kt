/*
 * Holds a file's duration and ticket, plus date and duration text for display.
 */
package com.zenvitec.media.video.dialog

import com.zenvitec.media.video.VfClipInfo
import com.zenvitec.video.AmvTimeSpan

import java.io.File

data class LocalFileInfo(val file : File, val duration : Long, val ticket : String) {

    /**
     * lastModified and size are read once, when the object is built, so later changes to the file
     * do not show here.
     */
    val lastModified = file.lastModified()
    val lastModifiedText : String get() = VfClipInfo.formatDateFromMS(lastModified)

    val size = file.length()
    val durationText : String get() {
        val d = AmvTimeSpan(duration)
        return ("" + d.hours + ":" + d.minutes + ":" + d.seconds)
    }
}
