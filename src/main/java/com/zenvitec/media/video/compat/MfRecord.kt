/*
 * Read-only view of one media file record model, kept with its ticket, giving its server ID,
 * server name and local ID as strings that may be null. MfDirectionHandler and MfRecordConverter
 * wrap each entry in it.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.df.model.IModel

/**
 * 各ビデオ情報レコード
 */
class MfRecord(private val model:IModel,val ticket:String) {

    companion object {
        /**
         * モデルタイプ
         */
        const val MODELTYPE = MfMediaFiles.MODELTYPE
    }

    /**
     * Same keys and values as MfMediaFiles.ModelDef, repeated here.
     */
    object ModelDef {

        /**
         * 所有者
         */
        const val OWNER = "mediafiles"

        /**
         * サーバーID ( mediafiles )
         */
        const val SERVERID = "serverID"

        /**
         * サーバー名 ( mediafiles )
         */
        const val SERVERNAME = "serverName"

        /**
         * 添付ローカルID ( mediafiles )
         */
        const val LOCALID = "localID"
    }


    fun getServerId():String?{
        return model.getPropertyAsString(ModelDef.SERVERID)
    }

    fun getServerName():String?{
        return model.getPropertyAsString(ModelDef.SERVERNAME)
    }

    fun getLocalId():String?{
        return model.getPropertyAsString(ModelDef.LOCALID)
    }
}
