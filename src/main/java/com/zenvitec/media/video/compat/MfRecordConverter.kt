/*
 * Moves records out of the root model's "mediafiles" sub-model and then deletes that sub-model.
 * For each record, a matching local record that has a file is registered with the uploader and
 * then removed. A non-empty server ID is copied into MfKarma under the record's ticket.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.df.model.IModel
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.VfCloud

object MfRecordConverter {
    /**
     * Returns false with nothing changed when there is no sub-model, uploader or local converter;
     * otherwise it returns true after the deletion.
     */
    fun convertIfNeeds(model: IModel): Boolean {
        val subModel = model.getPropertyAsModel("mediafiles") ?: return false

        val up = VfVideoFileManager.getInstance().uploader
        if (up == null) {
            return false
        }

        val locConv = MfLocalConverter.getInstance()
        if (locConv == null) {
            return false
        }

        for (prop in subModel.allPropertyNames) {
            // Null names and names starting with '!', such as the "!version" key that MfKarma
            // writes, are skipped, and so are values that are not models.
            if (prop == null || prop[0] == '!') continue

            val val1 = subModel.getPropertyAsModel(prop) ?: continue

            val rec = MfRecord(val1,prop)

            val local = locConv.find(rec.getLocalId())
            val file = local?.file

            if (local != null) {
                if (file != null) {
                    // The record's own server ID wins, and the local record's ID is used only when
                    // the record's ID is null or empty.
                    val serverId = if (rec.getServerId()?.isNullOrEmpty() ?: true) local.serverId else rec.getServerId()

                    up.register( rec.ticket, file, VfCloud.getOwnerAccount(), serverId, true, false)

                    locConv.delete(local.localId)
                }
            }

            val serverId = rec.getServerId()
            if (!serverId.isNullOrEmpty()) {
                val mmjMfKarma = MfKarma(model)
                mmjMfKarma.set(rec.ticket, serverId)
            }
        }

        model.deleteProperty("mediafiles")

        return true
    }
}
