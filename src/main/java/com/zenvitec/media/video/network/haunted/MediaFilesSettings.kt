/*
 * Stores media-file server settings in a settings model whose child models each hold one server
 * entry, with booleans saved as "1" or "0" strings. updateInfo writes a VfSettingInfo into the
 * first child, and getMediaServerAt reads a child back, saving defaults when the entry has no
 * flags yet. The list sort order and direction live as integer ids on the first child.
 */
package com.zenvitec.media.video.network.haunted

import com.zenvitec.cm.CmLog
import com.zenvitec.df.controller.Settings
import com.zenvitec.df.controller.SettingsManager
import com.zenvitec.df.model.IModel
import com.zenvitec.df.model.IModelManager
import com.zenvitec.media.video.VfEditionDef
import com.zenvitec.media.video.VfSettingInfo
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.noteanytime.ModelInfo
import com.zenvitec.nt.NtSystemSettings

class MediaFilesSettings(manager: SettingsManager, type: String, model: IModel) : Settings(manager, type, model) {

    // ========================================================
    // new/init
    companion object {
        const val MODELTYPE = "MMJMediaFilesServerSettings"
        private const val SUBTYPE = "MMJMediaFileSettingInfo"

        object ModelProp {
            const val SERVERNAME = "serverName"
            const val CURRENTINDEX = "currentIndex"
            const val NOTUSE_PHOTOALBUM = "notUsePhotoAlbum"
            const val UPLOAD_SYNC_APP = "uploadSynchronizeApp"
            const val UPLOAD_ON_IDLE = "uploadOnIdle"
            const val UPLOAD_ON_IDLE_SHAREONLY = "uploadOnIdleShareOnly"
            const val ALLOW_CELLULAR_ACCESS = "allowCellularAccess"

            const val LIST_ORDER = "listOrder"
            const val LIST_ORDERDIR = "listOrderDIr"
        }

        /**
         * updateInfo calls this only when count() is 0, so the child added here becomes the first
         * child it then writes.
         */
        @JvmStatic
        fun buildInitModel(model: IModel) {
            // 初期設定
            model.setProperty(ModelProp.CURRENTINDEX, 0)

            val mgr = model.modelManager
            var subm = defaultMediaServer1(mgr)
            model.add(subm)

        }

        private fun defaultMediaServer1(mgr: IModelManager): IModel {
            var subm = mgr.newModel(SUBTYPE)
            subm.setProperty(ModelProp.SERVERNAME, "")
            return subm
        }

        fun getInstance(): MediaFilesSettings {
            // The cast throws if the settings registered under MODELTYPE are of another type.
            return NtSystemSettings.getInstance().getSettings(MODELTYPE) as MediaFilesSettings
        }

    }

    /**
     * A null child list counts as 0, which makes every index check below fail.
     */
    fun count(): Int = _model.childModels?.size ?: 0

    // MediaFilesで現在選択されている項目インデックス。
    var currentIndex: Int
        get() = _model.getPropertyAsInt(ModelProp.CURRENTINDEX,0)
        set(value) {
            // Out-of-range values are dropped: with one entry, setting 1 is ignored and setting 0
            // is stored; with no entries nothing is stored.
            if ((value < 0 || value >= count())) {
                return
            }
            _model.setProperty(ModelProp.CURRENTINDEX, value)
        }


    fun getMediaServerAt(index: Int): VfSettingInfo? {
        if ((index < 0 || index >= count())) {
            return null
        }

        val childModels = _model.childModels ?: return null
        val styleModel: IModel = childModels[index]

        return mediaServerStyleFromModel(styleModel)

    }


    /**
     * Writes to the first child whatever currentIndex is, creating that child first on an empty
     * model.
     */
    fun updateInfo(settingInfo: VfSettingInfo) {
        if (count() == 0) {
            Companion.buildInitModel(_model)
        }
        try {
            val subm = _model.getChildModels()!![0]
            subm.setProperty(ModelProp.SERVERNAME, settingInfo.serverName)
            // With this flag off, the photo-album setting is saved and read as "0" or false
            // regardless of the input.
            if (ModelInfo.isMediaFilesNotUsePhotoEnabled)
            {
                subm.setProperty(ModelProp.NOTUSE_PHOTOALBUM, if (settingInfo.notUsePhotoAlbum) "1" else "0")
            }
            else
            {
                subm.setProperty(ModelProp.NOTUSE_PHOTOALBUM,"0")
            }
            subm.setProperty(ModelProp.UPLOAD_SYNC_APP, if (settingInfo.uploadSynchronizeApp) "1" else "0")
            subm.setProperty(ModelProp.UPLOAD_ON_IDLE, if (settingInfo.uploadOnIdle) "1" else "0")
            subm.setProperty(ModelProp.UPLOAD_ON_IDLE_SHAREONLY, if (settingInfo.uploadOnIdleShareOnly) "1" else "0")
            subm.setProperty(ModelProp.ALLOW_CELLULAR_ACCESS, if (settingInfo.allowCellularAccess) "1" else "0")
        } catch (e: Exception) {
            CmLog.error(e)
        }
    }


    /**
     * Each flag reads true only when its stored string is exactly "1", so a missing or other value
     * reads as false.
     */
    private fun mediaServerStyleFromModel(subm: IModel): VfSettingInfo {
        val s = VfSettingInfo()

        s.serverName = subm.getPropertyAsString(ModelProp.SERVERNAME)

        // Any exception here makes the catch save s as filled so far through updateInfo.
        try {
            // A missing upload-sync flag marks an entry saved without flags, so defaults from
            // VfEditionDef fill s and are saved to the first child.
            if (subm.getPropertyAsString(ModelProp.UPLOAD_SYNC_APP) == null) {
                // 無い場合は固定値を初期値として書き込む。
                VfEditionDef.defaultSettingInfo(s)
                updateInfo(s)
            } else {

                if (ModelInfo.isMediaFilesNotUsePhotoEnabled)
                {
                    val notUsePhotoAlbum = subm.getPropertyAsString(ModelProp.NOTUSE_PHOTOALBUM)
                    if (notUsePhotoAlbum == null) {
                        s.notUsePhotoAlbum = false
                    } else {
                        s.notUsePhotoAlbum = (notUsePhotoAlbum == "1")
                    }

                }
                else
                {
                    s.notUsePhotoAlbum = false
                }

                s.uploadSynchronizeApp = (subm.getPropertyAsString(ModelProp.UPLOAD_SYNC_APP) == "1")
                s.uploadOnIdle = (subm.getPropertyAsString(ModelProp.UPLOAD_ON_IDLE) == "1")
                s.uploadOnIdleShareOnly = (subm.getPropertyAsString(ModelProp.UPLOAD_ON_IDLE_SHAREONLY) == "1")
                s.allowCellularAccess = (subm.getPropertyAsString(ModelProp.ALLOW_CELLULAR_ACCESS) == "1")
            }
        } catch (e: Exception) {
            // 不正値の場合にはデフォルトを書き込む
            updateInfo(s)
        }

        return s
    }

    /**
     * Returns null when the child list is null, the index is out of range or the child is null.
     */
    fun getServerName(index: Int = 0): String? {
        var servername: String? = null

        var subm = model.childModels
        if (subm != null && index >= 0 && index < subm.size) {
            // データがある場合のみ設定
            val node: IModel? = subm[index]
            if (node != null) {
                servername = node.getPropertyAsString(ModelProp.SERVERNAME)
            }
        }
        return servername
    }


    /**
     * A null first child yields defValue, and setIntValue then stores nothing.
     */
    private fun getIntValue(name: String, defValue: Int = 0): Int {
        val m: IModel? = _model.childModels[0]
        return m?.getPropertyAsInt(name, defValue) ?: defValue
    }

    private fun setIntValue(name: String, v: Int) {
        val m: IModel? = _model.childModels[0]
        m?.setProperty(name, v)
    }

    //
    // 並び替え順序
    //
    fun getOrder() = VfVideoFileManager.MediaFilesOrder.fromInt(getIntValue(ModelProp.LIST_ORDER))
    /**
     * Stored as the enum id; getOrder passes the stored int, or 0 if absent, to fromInt.
     */
    fun setOrder(v: VfVideoFileManager.MediaFilesOrder) = setIntValue(ModelProp.LIST_ORDER, v.id)

    //
    // 並び替え方向
    //
    fun getOrderDir() = VfVideoFileManager.MediaFilesOrderDir.fromInt(getIntValue(ModelProp.LIST_ORDERDIR))
    fun setOrderDir(v: VfVideoFileManager.MediaFilesOrderDir) = setIntValue(ModelProp.LIST_ORDERDIR, v.id)


}
