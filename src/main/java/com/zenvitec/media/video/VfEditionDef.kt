/*
 * Fixes this edition's feature switches at compile time and derives the UI and settings choices
 * from them. Movie availability is the only choice read at run time, from NtFeatureManager.
 * isPersonalLayer sorts layers by their type string, and defaultSettingInfo fills a VfSettingInfo
 * in place.
 */
package com.zenvitec.media.video

import com.zenvitec.nt.NtFeature
import com.zenvitec.nt.NtFeatureManager
import com.zenvitec.nt.NtLayerController

object VfEditionDef {
    const val isAuthHojin = true // 認証済み法人版
    const val isCursedByMediaFileManager = false
    const val allowPictureInPicture = false
    const val maxBitRate = 705
    const val penetrateLayerOnTap = true   // タップを底のレイヤーまで貫通させるか否か
    const val allowChairmansDirection = false // 指示押下
    const val accessTokenEnabled = false // access_tokenの許可

    /**
     * Both branches give false, so the manual auto-sync button is never shown.
     */
    val hasManualAutoSyncButton: Boolean get() = when {
        isAuthHojin -> false
        else -> false
    }

    /**
     * Both branches give true, so the local file button is always shown.
     */
    val hasLocalFileManageButton: Boolean get() = when {
        isAuthHojin -> true
        else -> true
    }

    /**
     * Follows isCloudAvailable, which returns true in both of its branches.
     */
    val hasServerFileManageButton: Boolean get() = when {
        isCloudAvailable() -> true
        else -> false
    }

    @JvmStatic
    val isMovieFeatureAvailable: Boolean get() = when {
        // True only when the AppUnavailableMovie feature is not available, so the check is
        // inverted.
        !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableMovie) -> true
        else -> false
    }

    @JvmStatic
    fun isCloudAvailable(): Boolean {
        return when {
            isAuthHojin -> true
            else -> true
        }
    }

    fun isPersonalLayer(layer: NtLayerController): Boolean {
        // Only "system:personal" and "system:teacher_personal" count as personal. Templates and
        // any other type do not.
        return when (layer.layerType) {
            "system:personal" -> true
            "system:teacher_personal" -> true
            "system:personal_template" -> false
            else -> false
        }
    }

    fun defaultSettingInfo(settingInfo : VfSettingInfo) {
        // Overwrites five flags on the passed object. With the current constants, both branches
        // turn on idle upload and cellular access and turn off the other three flags.
        when {
            isAuthHojin -> {
                settingInfo.notUsePhotoAlbum = false
                settingInfo.uploadSynchronizeApp = false
                settingInfo.uploadOnIdle = true
                settingInfo.uploadOnIdleShareOnly = false
                settingInfo.allowCellularAccess = true
            }
            else -> {
                settingInfo.notUsePhotoAlbum = false
                settingInfo.uploadSynchronizeApp = false
                settingInfo.uploadOnIdle = true
                settingInfo.uploadOnIdleShareOnly = false
                settingInfo.allowCellularAccess = true
            }
        }
    }
}
