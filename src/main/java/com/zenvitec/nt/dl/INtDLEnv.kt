/*
 * Lists download tuning values; NtDLEnv.e returns one implementation of them: REL, DBG or a
 * map-backed custom set.
 */
package com.zenvitec.nt.dl

interface INtDLEnv {
    val NAME: String

    /** ダウンロードしたデータの保存をスキップする */
    val SKIP_SAVE_MAZEC: Boolean
    val SKIP_SAVE_FONT: Boolean

    val SLOW_BIT_RATE: Long

    val REMAINING_THRESHOLD: Double

    /** [ms]。 ここで指定した時間, 反応がないとresponseを打ち切る */
    val NO_RESPONSE_LIMIT: Long

    val SLOWEST_AVE_BIT_RATE: Long

    val MIN_AVE_DURATION: Long

    val LONGEST_DURATION: Long

    /** [ms] System informationの取得待ち時間  */
    val MAX_SYSINFO_WAIT: Long
}
