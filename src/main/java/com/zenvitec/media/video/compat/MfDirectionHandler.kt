/*
 * Receives share directions from a direction manager and records, for each shared media file, its
 * ticket and server ID in the root model. The constructor registers the handler with the manager.
 * handleDirections keeps only directions of the share model type, and MfDirectionData unpacks each
 * one into ticket and model pairs that are read through MfRecord and stored through MfKarma. The
 * observer hears of a change only when some ID was stored, and dispose unregisters the handler.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.cm.CmLog
import com.zenvitec.df.model.IModel
import com.zenvitec.ns.direction.INsDirectionHandler
import com.zenvitec.ns.direction.INsDirectionObserver
import com.zenvitec.ns.direction.NsDirectionData
import com.zenvitec.ns.direction.NsDirectionManager
import com.zenvitec.ns.direction.NsReceivedDirection
import java.lang.ref.WeakReference

/**
 * 共有されたメディアファイルのサーバーIDを記録するためのハンドラ
 */
class MfDirectionHandler: INsDirectionHandler {

    private val mDirectionManager: WeakReference<NsDirectionManager>

    // ticketとサーバーIDの対応表
    private val idMap: MfKarma

    /**
     * Registration happens inside the constructor, so the handler can take directions as soon as
     * it is built; use create when the manager may be null.
     */
    constructor(directionManager: NsDirectionManager,rootModel:IModel) {
        this.mDirectionManager = WeakReference(directionManager)
        this.idMap = MfKarma(rootModel)
        directionManager.registerHandler(this)
        this.directionManager = mDirectionManager.get()
    }

    /**
     * Handles every received direction in list order and logs a warning for other types.
     * onCompleted runs once afterwards, also when the list is null.
     */
    override fun handleDirections(receivedDirections: List<NsReceivedDirection>?, observer: INsDirectionObserver?, onCompleted: Runnable?) {
        if (receivedDirections != null) {
            for (receivedDirection in receivedDirections) {
                val direction = receivedDirection.direction()

                if (MfDirectionData.isTargetDirection(direction)) {
                    handleSharingDirection(receivedDirection, observer)
                } else {
                    CmLog.warn("MediaFiles manager received unknown direction")
                }
            }
        }

        onCompleted?.run()
    }

    /**
     * A pair whose model has a null or empty server ID is skipped, so a direction with no usable
     * IDs leaves both the map and the observer untouched.
     */
    private fun handleSharingDirection(receivedDirection: NsReceivedDirection, observer: INsDirectionObserver?) {
        val direction = receivedDirection.direction()
        val data = MfDirectionData(direction as IModel)

        var modified = false
        data.forEachMediaFileModel() {ticket,modelFile->
            val rec = MfRecord(modelFile,ticket)

            val serverId = rec.getServerId()

            if(!serverId.isNullOrEmpty()){
                //idMapが更新されたフラグを立てる
                idMap.set(ticket,serverId)
                // The flag only collects results, so the observer is notified at most once per
                // direction, however many IDs it stores.
                modified = true
            }
        }

        if(modified && observer != null){
            observer!!.documentModified()
        }
    }

    /**
     * The ID under which the direction manager knows this handler.
     */
    override fun getDirectionHandlerID(): String = MMJNT_MEDIAFILES_MANAGER_HANDLER_ID

    /**
     * Assigned in the constructor right after registration, so dispose unregisters from that same
     * manager.
     */
    private val directionManager: NsDirectionManager?

    class MfDirectionData(direction: IModel) : NsDirectionData(direction) {
        //"t"プロパティ
        private val ticketModelMap: Map<*, *>? = direction.getPropertyAsDictionary(MODELPROP_MEDIAFILESSHAREDIRECTION_TABLE)

        // Calls proc only for table entries whose key is a String and whose value is an IModel;
        // other entries and a missing table are skipped without notice.
        fun forEachMediaFileModel(proc: (String,IModel)->Unit) {
            if (ticketModelMap != null) {
                for (pair in ticketModelMap.entries) {
                    val model = pair.value as? IModel
                    val ticket = pair.key as? String
                    if (ticket != null && model != null) {
                        proc(ticket, model)
                    }
                }
            }
        }

        companion object {

            fun isTargetDirection(direction: Any?): Boolean {
                return NsDirectionData.isModelDirection(direction, MODELTYPE_MEDIAFILESSHAREDIRECTION)
            }

            private const val MODELPROP_MEDIAFILESSHAREDIRECTION_TABLE = "t"

            private const val MODELTYPE_MEDIAFILESSHAREDIRECTION = "mediafilessharedirection"
        }
    }

    /**
     * Does nothing when no manager was kept.
     */
    fun dispose() {
        val directionManager = this.directionManager
        if (directionManager != null) {
            directionManager.unregisterHandler(this)
        }
    }

    companion object {

        /**
         * Returns null instead of a handler when there is no manager, so in that case nothing is
         * registered.
         */
        fun create(directionManager: NsDirectionManager?, rootModel: IModel): MfDirectionHandler? {
            return when {
                directionManager != null -> MfDirectionHandler(directionManager,rootModel)
                else -> null
            }
        }

        const val MMJNT_MEDIAFILES_MANAGER_HANDLER_ID = "TheMediaFileMan"
    }
}
