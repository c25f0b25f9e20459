/*
 * Sets or clears a video unit's thumbnail, which is stored as two model properties: an attachment
 * ticket and a time. When built from an image and a time, the image is registered as an attachment
 * and the ticket and time go into the record. The inverse reads the current property values, so
 * undo restores the earlier thumbnail or removes it. Before a direction is sent, the ticket's
 * attachment is shared with collaborators.
 */
package com.zenvitec.un.video.operation

import com.zenvitec.cm.Blob
import com.zenvitec.cm.CmUtils
import com.zenvitec.df.model.IModel
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.un.video.UnVideoUnit

class UnVideoThumbnailOperation(target: UnVideoUnit,
                                record: UnVideoOperation.OperationRecord?, traits: UnVideoOperation.OperationTraits,
                                model: IModel?)
    : UnVideoOperation(target, record, traits, model) {

    /**
     * The ticket stays null when there is no image or no attachment manager, so performing the
     * operation then deletes thumbnailTicket.
     */
    constructor(target: UnVideoUnit, image: Blob?, time: Double) : this(target, null, OperationTraits.none, null) {
        val am = target.attachmentManager
        var ticket: String? = null
        if (image != null && am != null) {
            ticket = am.registerAttachment(image, image.mimeType, null)
        }
        val dic = hashMapOf<String, Any?>()
        dic[KEY_TICKET] = ticket
        dic[KEY_TIME] = time

        record = OperationRecord(dic)
    }

    override fun performWithObserver(observer: INsDirectionObserver?) {
        // A flag-only record carries no ticket or time, so nothing changes and no observer is
        // notified.
        if (record == null || record?.dic == null) {
            return
        }
        val model = target.model
        val ticket = record?.dic!![KEY_TICKET]
        // Changes the ticket when the record holds a String; a null ticket clears
        // thumbnailTicket, so undoing back to a state with no thumbnail removes the property.
        if (ticket is String) {
            val str = CmUtils.toString(ticket)
            if (null != str) {
                model.setProperty("thumbnailTicket", str)
            }
        } else if (ticket == null) {
            model.deleteProperty("thumbnailTicket")
        }
        val time  = record?.dic!![KEY_TIME]
        if (time != null) {
            val sec = CmUtils.toDouble(time)
            model.setProperty("thumbnailTime", sec)
        } else {
            model.deleteProperty("thumbnailTime")
        }
        target.refreshThumbnail()

        observer?.documentModified()
        observer?.pageContentsChanged(target.pageController)
    }

    override val type: String
        get() = TYPE

    override fun prepareForDirection() {
        super.prepareForDirection()

        // share the attachment with the collaborators
        val att = record?.let { it.dic?.let { it[KEY_TICKET] } } ?: null
        // Sharing happens only when the record holds a ticket.
        if (att != null) {
            target.appFrame.shareAttachmentsOnCollaboByTickets(arrayListOf(CmUtils.toString(att)))
        }
    }

    override val inversion: OperationRecord
        get() {
            val model = target.model
            // When the model holds no thumbnail and both reads give null, the inverse record's
            // performWithObserver deletes both properties.
            val dic = hashMapOf<String, Any?>(
                    Pair(KEY_TICKET, model.getPropertyAsString("thumbnailTicket")),
                    Pair(KEY_TIME, model.getPropertyAsObject("thumbnailTime"))
            )
            return OperationRecord(dic)
        }

    companion object {

        const val TYPE = "thumbnail"

        const val KEY_TICKET = "ticket"
        const val KEY_TIME = "time"
    }

}
