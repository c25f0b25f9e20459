/*
 * Models one video clip read from a JSON object and formats its duration and dates for display.
 * Any missing or unusable value is shown as INVALID_TEXT.
 */
package com.zenvitec.media.video

import com.zenvitec.cm.CmUtils
import com.zenvitec.cm.TimeUtils
import com.zenvitec.media.video.network.safeGetInt
import com.zenvitec.media.video.network.safeGetLong
import com.zenvitec.media.video.network.safeGetString
import org.json.JSONObject

/**
 * Model of clip info
 */

data class VfClipInfo(val serverID: String, val clipid: Long, val posterframe: String, val playback_url: String, val playback_time: String, val title: String, val comment: String, val timestamp: String, val registdate: String, val clipsize: Long, val invalidinfo: Int) {
    /**
     * serverID is read from the "ticket" key. Every other field is read from the key with its own
     * name.
     */
    constructor(jsonObject: JSONObject) : this(
            safeGetString(jsonObject, "ticket"),
            safeGetLong(jsonObject, "clipid"),
            safeGetString(jsonObject, "posterframe"),
            safeGetString(jsonObject, "playback_url"),
            safeGetString(jsonObject, "playback_time"),
            safeGetString(jsonObject, "title"),
            safeGetString(jsonObject, "comment"),
            safeGetString(jsonObject, "timestamp"),
            safeGetString(jsonObject, "registdate"),
            safeGetLong(jsonObject, "clipsize"),
            safeGetInt(jsonObject, "invalidinfo")
    )

    fun existInServer(): Boolean {
        // A clip counts as on the server only if all four checks pass. For example, a clip with
        // clipid 5 and invalidinfo 1 fails.
        return this.clipid != 0L && this.invalidinfo == 0 && this.serverID.isNotEmpty() && this.playback_url.isNotEmpty()
    }

    companion object {
        const val INVALID_TEXT : String = "----"

        fun formatDateFromMS(ms: Long) : String {
            // Milliseconds are divided by 1000 into seconds, so 1500 becomes 1.5. If the
            // conversion gives null, the result is INVALID_TEXT.
            return TimeUtils.unixtime2datetime(CmUtils.toLong(ms).toDouble() / 1000)?.let { TimeUtils.getDateTimeText(it) } ?: INVALID_TEXT
        }
    }

    fun getDurationText() : String {
        return if (this.playback_time.isNotEmpty()) {
            // A 12-character value keeps only characters 0 through 7, so "00:01:23.456" becomes
            // "00:01:23". Values of any other length are shown unchanged.
            if (this.playback_time.length == 12) this.playback_time.substring(0..7) else this.playback_time
        } else {
            INVALID_TEXT
        }
    }

    fun getCreationDateText() : String {
        // The timestamp string is parsed with CmUtils.toLong and treated as milliseconds, and
        // registdate below is handled the same way.
        return formatDateFromMS(CmUtils.toLong(this.timestamp))
    }

    fun getRegistrationDateText() : String {
        return formatDateFromMS(CmUtils.toLong(this.registdate))
    }
}
