/*
 * Wraps one local file record model, with its local ID, and exposes stored properties as read-only
 * strings. ModelDef names the property keys. Each accessor reads its key on first access and keeps
 * the value, so later changes to the model are not seen through the same instance.
 * MfLocalConverter builds these records, and MfRecordConverter reads them during migration.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.df.model.IModel
import java.io.File

/**
 * NtSystemSettings(MMJMfLocalCollections)に登録されているローカルファイルの情報
 */
class MfLocal(val model:IModel, val localId:String) {

    /**
     * Keys of the properties stored in each record model; several of them, such as status and data
     * size, have no accessor here.
     */
    object ModelDef {

        /**
         * バージョン ( System )
         */
        const val VERSION = "version"

        /**
         * 識別子 ( System )
         */
        const val IDENTIFIER = "identifier"

        /**
         * UUID ( System )
         */
        const val UUID = "uuid"

        /**
         * ローカルファイルの状態
         */
        const val LOCALFILE_STATUS = "status"

        /**
         * 作成日 ( System )
         */
        const val CREATION_DATE = "creationDate"

        /**
         * 更新日 ( System )
         */
        const val MODIFICATION_DATE = "modificationDate"

        /**
         * タイトル ( System )
         */
        const val TITLE = "title"

        /**
         * コメント ( System )
         */
        const val COMMENT = "comment"

        /**
         * データサイズ ( System )
         */
        const val DATA_SIZE = "dataSize"

        /**
         * ファイル名 ( System )
         */
        const val FILE_NAME = "fileName"

        /**
         * サーバーID ( System )
         */
        const val SERVER_ID = "serverID"

        /**
         * サーバーID-有効 ( System )
         */
        const val SERVER_ID_ACTIVE = "serverIDActive"

        /**
         * サーバー名 ( System )
         */
        const val SERVER_NAME = "serverName"
    }

    /**
     * Null when the model has no string under this key; the same holds for every accessor below.
     */
    val uuid:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.UUID)
    }

    val filename:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.FILE_NAME)
    }

    val serverId:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.SERVER_ID)
    }

    val serverName:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.SERVER_NAME)
    }

    /**
     * Reads the creation date key, as a string.
     */
    val timestamp:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.CREATION_DATE)
    }

    val title:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.TITLE)
    }

    val comment:String? by lazy {
        model.getPropertyAsString(MfLocal.ModelDef.COMMENT)
    }

    // 常にnullを返す
    val file : File? get() = null
}
