/*
 * Keeps a Funcies3 of listeners for each upload ticket, with each listener keyed by a random UUID
 * handle. addListener returns that handle, and removeListener needs it. fireEvent invokes the
 * ticket's Funcies3 with the ticket, status and progress. eventMap is not synchronized.
 */
package com.zenvitec.media.video.uploader

import com.zenvitec.lib.utils.Funcies3
import com.zenvitec.media.video.VfVideoFileManager
import java.util.HashMap
import java.util.UUID
import kotlin.Unit

class VfUploadObserver {

    private val eventMap: HashMap<String, Funcies3<String, VfUploadStatusDB.Status, VfVideoFileManager.IUploadProgress?, Unit>> = HashMap()

    fun addListener(ticket: String, listener: (ticket: String, status: VfUploadStatusDB.Status, iprogress: VfVideoFileManager.IUploadProgress?) -> Unit): String {
        var theMap = eventMap.get(ticket) ?: Funcies3<String, VfUploadStatusDB.Status, VfVideoFileManager.IUploadProgress?, Unit>()
        val handle = UUID.randomUUID().toString()
        theMap.add(handle, listener)
        eventMap.put(ticket, theMap)
        return handle
    }

    fun removeListener(ticket: String, handle: String) {
        val theMap = eventMap.get(ticket) ?: return
        theMap.remove(handle)
        // The ticket's entry is dropped once its last listener is removed, so fireEvent returns
        // early for that ticket.
        if (theMap.size == 0) {
            eventMap.remove(ticket)
        }
    }

    fun clearListener(ticket: String) {
        eventMap.remove(ticket)
    }

    fun clearAll() {
        eventMap.clear()
    }

    fun fireEvent(ticket: String, status: VfUploadStatusDB.Status, progress: VfVideoFileManager.IUploadProgress?) {
        val theMap = eventMap.get(ticket) ?: return
        theMap.invoke(ticket, status, progress)
    }

    fun get(ticket: String): Funcies3<String, VfUploadStatusDB.Status, VfVideoFileManager.IUploadProgress?, Unit>? {
        return eventMap.get(ticket)
    }
}
