/*
 * Converts directions to and from a map with type, position, status and action entries.
 * Constructing from a map runs the direction setter, which checks that type equals TYPE, reads the
 * position and looks up status and action by enum name. Any failure leaves status NONE, which
 * makes isValid false. handleDirection uses this to turn a received direction into an instance or
 * null, and createDirection builds the same map shape back from values.
 */
package com.zenvitec.un.video

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.ns.direction.NsReceivedDirection
import java.security.InvalidParameterException

class UnVideoChairmansDirection(direction: Map<String, Any?>) : IWvvChairmansDirection {

    companion object {

        const val TYPE = "video.chairman"

        object Prop {
            const val TYPE = "type"
            const val POSITION = "position"
            const val STATUS = "status"
            const val ACTION = "action"
        }

        fun sendDirection(
            unit: UnVideoUnit,
            status: WvvChairmansStatus,
            action: WvvChairmansAction,
            seekPosition: Double
        ) {
        }

        fun handleDirection(
            receivedDirection: NsReceivedDirection,
            unVideoUnit: UnVideoUnit
        ): UnVideoChairmansDirection? {

            val directions =
                receivedDirection.direction() as? Map<String, Any?> ?: run {
                    CmLog.error("UnVideoChairmansDirection.RecvDirection: unknown direction type.")
                    return null
                }

            UnVideoChairmansDirection(directions).apply {
                // A direction whose status is NONE is rejected as well, whether it was sent that
                // way or parsing failed.
                return if (isValid) this else null
            }
        }

        fun createDirection(
            status: WvvChairmansStatus,
            action: WvvChairmansAction,
            seekPosition: Double
        ): Map<String, Any?> {
            // Enums are stored by name, matching the valueOf lookup in the setter.
            return hashMapOf<String, Any>(
                Prop.TYPE to TYPE,
                Prop.POSITION to seekPosition,
                Prop.STATUS to status.name,
                Prop.ACTION to action.name
            )
        }
    }

    /*
     * #Member Variable {{{
     */
    /// 再生位置
    override var seekPosition = 0.0
        private set
    /// ステータス
    override var status: WvvChairmansStatus = WvvChairmansStatus.NONE
        private set
    /// アクション
    override var action: WvvChairmansAction = WvvChairmansAction.NONE
        private set
    /* }}}*/

    override val isValid get() = status != WvvChairmansStatus.NONE
    private var direction: Map<String, Any?>
        get() = createDirection(status, action, seekPosition)
        set(value) {
            // Any exception, such as a missing type entry failing the String cast or an unknown
            // status name, resets all three fields, so a map with a good position but a bad status
            // ends with position 0.0.
            try {
                val type = value[Prop.TYPE] as String
                if (type != TYPE) {
                    throw InvalidParameterException("type error:$type")
                }
                seekPosition = CmUtils.toDouble(value[Prop.POSITION])
                status = WvvChairmansStatus.valueOf(value[Prop.STATUS] as String)
                action = WvvChairmansAction.valueOf(value[Prop.ACTION] as String)
            } catch (e: Exception) {
                CmLog.error(e, "direction error")
                this.seekPosition = 0.0
                status = WvvChairmansStatus.NONE
                action = WvvChairmansAction.NONE
            }
        }

    /*
     * #Initialize {{{
     */
    init {
        this.status = WvvChairmansStatus.NONE
        this.action = WvvChairmansAction.NONE
        // The constructor parameter shadows the property, so this assignment goes through the
        // setter and parses the map.
        this.direction = direction;
    }/*}}}*/
}
