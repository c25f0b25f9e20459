/*
 * A settings object over the system settings model, which stores local file records as sub-models
 * under property names built from their local IDs. getInstance fetches it from the system settings
 * by type. find and delete turn a local ID into its prefixed property name, and each record found
 * is wrapped in MfLocal. convertIfNeeds returns 0 and changes nothing.
 */
package com.zenvitec.media.video.compat

import com.zenvitec.df.controller.ISettings
import com.zenvitec.df.controller.Settings
import com.zenvitec.df.controller.SettingsManager
import com.zenvitec.df.model.IModel
import com.zenvitec.nt.NtSystemSettings

/**
 * NtSystemSettings(MMJMfLocalCollections)にあるローカルファイルの記録を管理する
 */
class MfLocalConverter(manager: SettingsManager, type: String, model: IModel): Settings(manager,type,model) {

    companion object {
        /**
         * バージョン 1: 初版
         */
        private const val VERSION_1 = 1

        /**
         * 現在の最新バージョン
         */
        const val VERSION_LATEST = VERSION_1

        /**
         * モデルのタイプ
         */
        const val MODELTYPE = "MMJMfLocalCollections"

        @JvmStatic
        fun buildInitModel(model: IModel) {
            // 現在の最新バージョンに対応したモデルを初期化する。
            model.setVersion(VERSION_LATEST)
        }

        private const val LOCAL_ID_PREFIX = "vid_"

        /**
         * Adds the prefix only when it is missing, so repeated calls are harmless: "123" and
         * "vid_123" both give "vid_123".
         */
        @JvmStatic
        fun getPropName(localID: String): String {
            if (localID.startsWith(LOCAL_ID_PREFIX))
                return localID
            else
                return String.format("%s%s", LOCAL_ID_PREFIX, localID)
        }

        /**
         * Inverse of getPropName: "vid_123" gives "123", and a name without the prefix comes back
         * unchanged.
         */
        fun getLocalIdFromPropName(propName: String): String {
            when {
                propName.startsWith(LOCAL_ID_PREFIX) -> return propName.substring(LOCAL_ID_PREFIX.length)
                else -> return propName
            }
        }

        /**
         * Null when no settings are registered for this type or they belong to another class.
         */
        fun getInstance() : MfLocalConverter? {
            val sett: ISettings? = NtSystemSettings.getInstance().getSettings(MODELTYPE)

            return sett as? MfLocalConverter
        }
    }

    /**
     * The MfLocal keeps the ID as it was passed, with or without the prefix.
     */
    private fun recordForLocalID(localAttachID: String): MfLocal? {
        val propName = getPropName(localAttachID)
        val m = this._model.getPropertyAsModel(propName) ?: return null
        return MfLocal(m, localAttachID)
    }

    /**
     * A null ID yields null without touching the model.
     */
    fun find(localAttachId: String?): MfLocal? {
        return when{
            localAttachId == null -> null
            else -> recordForLocalID(localAttachId)
        }
    }

    /**
     * Removes the record's property; the ID may be given with or without the prefix.
     */
    fun delete(localAttachId: String) {
        val model = this.getModel()
        model.deleteProperty(getPropName(localAttachId))
    }

    fun convertIfNeeds(): Int {
        return 0
    }
}
