/*
 * Stores a table of tickets and server IDs as a sub-model of the root model and reads it back. set
 * creates the sub-model with a version property on first use. get returns null when the root model
 * is gone or the table was never created.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.df.model.IModel
import java.lang.ref.WeakReference

/**
 * メディアファイル共有用マップ情報
 *
 * ticketをもとにサーバーIDを取り出すためのKey-ValueをrootModelのサブモデルとして追加するためのクラス
 */
class MfKarma {

    object ModelDef {

        /**
         * 所有者
         */
        const val OWNER = "MfKarma"

        /**
         * モデルタイプ
         */
        const val MODELTYPE = "MfKarma"

        private const val VERSION_1 = 1
        const val VERSION_LATEST = VERSION_1
    }

    // weak ref for root model
    private val mRootModel: WeakReference<IModel>

    constructor(rootModel: IModel) {
        mRootModel = WeakReference(rootModel)
    }

    /**
     * Does nothing once the root model has been collected, so an ID set after that is lost.
     */
    fun set(ticket: String, serverId: String) {
        val rootModel = mRootModel.get() ?: return

        // The sub-model is looked up and attached under the same name, since OWNER and MODELTYPE
        // hold equal strings; getModelManager must not be null here.
        val model = rootModel.getPropertyAsModel(ModelDef.MODELTYPE) ?: let{
            rootModel.getModelManager()!!.newModel(ModelDef.MODELTYPE).also{
                it.setProperty("!version", ModelDef.VERSION_LATEST)
                rootModel.setProperty(ModelDef.OWNER, it)
            }
        }

        model.setProperty(ticket, serverId)
    }

    fun get(ticket: String): String? {
        val rootModel = mRootModel.get() ?: return null
        val model = rootModel.getPropertyAsModel(ModelDef.MODELTYPE) ?: return null

        return model.getPropertyAsString(ticket)
    }
}
