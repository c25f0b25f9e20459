/*
 * Chooses which set of download tuning values the rest of the code reads through e. By default
 * that is the fixed REL set. When the debug flag stored in NtUserDefaults is on, it is a CustomEnv
 * built from the DebugControl entry "DLResSp", or the fixed DBG set when that entry is null.
 * prepare must run before a debug choice takes effect, and toggleSpecialDebugMode flips the stored
 * flag and calls prepare again, so the choice follows the flag at once.
 */
package com.zenvitec.nt.dl

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.DebugControl
import com.zenvitec.nt.NtUserDefaults

/**
 * ダウンロード時の各種数値を情報として持つ.
 */
object NtDLEnv {

    @JvmStatic
    fun prepare() {
        // Assigning null when the flag is off drops any previously chosen custom or DBG set, so e
        // falls back to REL.
        mEnv =
            if (specialDebugMode) {
                // debug時の自由なダウンロードをさせる環境
                CustomEnv.fromDebugCtrl(DebugControl())
            } else {
                null
            }
        // Logs through e rather than mEnv, so the name printed is REL when mEnv is null.
        CmLog.info("NtDLEnv: use " + e.NAME)
    }

    /**
     * Each read goes to NtUserDefaults and nothing is cached here; setting it alone does not
     * change e until prepare runs.
     */
    @JvmStatic
    var specialDebugMode: Boolean
        get() = NtUserDefaults.getInstance().getBoolValue("MMJNtDLEnvSpDebugMode", false)
        set(v) {
            NtUserDefaults.getInstance().setValue("MMJNtDLEnvSpDebugMode", v)

        }
    /**
     * Recomputed on every read from the flag, so after toggleSpecialDebugMode the next read
     * returns the other of the two strings.
     */
    @JvmStatic
    val specialDebugModeMenuText: String get() =
        (
            if (specialDebugMode) {
                "* DL\u8d85\u7d76\u30c7\u30d0\u30c3\u30b0\u30e2\u30fc\u30c9\u3092\u3084\u3081\u308b"

            } else {
                "* DL\u8d85\u7d76\u30c7\u30d0\u30c3\u30b0\u30e2\u30fc\u30c9\u306b\u3059\u308b"
            }
        )

    @JvmStatic
    fun toggleSpecialDebugMode() {
        // The flag is written first so that prepare, which reads specialDebugMode, sees the new
        // value.
        specialDebugMode = !specialDebugMode
        prepare()
    }

    /**
     * Null until prepare selects a debug set; other code reads it only through e.
     */
    private var mEnv: INtDLEnv? = null

    /**
     * Never null: with no prepare call, or with the flag off, callers get REL.
     */
    val e: INtDLEnv get() = mEnv ?: REL


    /**
     * Fixed values used when debug mode is on but DebugControl returns null for DLResSp; both
     * save-skip flags share one constant.
     */
    private object DBG : INtDLEnv {
        override val NAME = "DBG"

        private const val RAW_SKIP_SAVE = true
        override val SKIP_SAVE_MAZEC = RAW_SKIP_SAVE
        override val SKIP_SAVE_FONT = RAW_SKIP_SAVE

        override val SLOW_BIT_RATE: Long = 50000000L
        override val REMAINING_THRESHOLD = 0.3333333333333333
        override val NO_RESPONSE_LIMIT: Long = 100
        override val SLOWEST_AVE_BIT_RATE: Long = 40000000L
        override val MIN_AVE_DURATION: Long = 5000L
        override val LONGEST_DURATION: Long = 10000L
        override val MAX_SYSINFO_WAIT: Long = 1000
    }


    /**
     * Default set; LONGEST_DURATION is 0 here, where DBG uses 10000.
     */
    private object REL : INtDLEnv {
        override val NAME = "REL"

        override val SKIP_SAVE_MAZEC = false
        override val SKIP_SAVE_FONT = false

        override val SLOW_BIT_RATE: Long = 1000000L
        override val REMAINING_THRESHOLD = 0.3333333333333333
        override val NO_RESPONSE_LIMIT: Long = 60000
        override val SLOWEST_AVE_BIT_RATE: Long = 128000L
        override val MIN_AVE_DURATION: Long = 300000L
        override val LONGEST_DURATION = 0L
        override val MAX_SYSINFO_WAIT: Long = 90000
    }

    /**
     * Each property is looked up in the map by its own name at access time through Kotlin map
     * delegation, so a missing key throws NoSuchElementException and a value of the wrong type
     * throws ClassCastException when read, not when built.
     */
    private class CustomEnv(map: Map<String, *>) : INtDLEnv {
        override val NAME = "CUSTOM"

        override val SKIP_SAVE_MAZEC: Boolean by map
        override val SKIP_SAVE_FONT: Boolean by map

        override val SLOW_BIT_RATE: Long by map
        override val REMAINING_THRESHOLD: Double by map
        override val NO_RESPONSE_LIMIT: Long by map
        override val SLOWEST_AVE_BIT_RATE: Long by map
        override val MIN_AVE_DURATION: Long by map
        override val LONGEST_DURATION: Long by map
        override val MAX_SYSINFO_WAIT: Long by map

        companion object {
            /**
             * A null map yields DBG instead of a CustomEnv.
             */
            private fun fromMap(map: Map<String, *>?): INtDLEnv =
                if (map != null) {
                    CustomEnv(map)

                } else {
                    DBG
                }

            fun fromDebugCtrl(c: DebugControl): INtDLEnv =
                fromMap(c.get("DLResSp"))
        }
    }
}
