/*
 * Wraps CsDCUserInfoSettings and exposes its user info as a VfCabinetUserInfo. The static factory
 * builds a wrapper from the system settings when they exist.
 */
package com.zenvitec.media.video

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings

data class VfCabinetUserInfoSettings(val value: CsDCUserInfoSettings) {
    val userInfo: VfCabinetUserInfo
        get() {
            // Each read builds a new wrapper from the current userInfo, so its copied fields match
            // the settings at the time of that read.
            val usi = value.userInfo
            return VfCabinetUserInfo(usi)
        }
    
    companion object {
        //-------------------------------------------------
        // 静的メンバ
        //-------------------------------------------------
        /**
         * 本体設定からVfCabinetUserInfoSettingsを取得します。
         */
        @JvmStatic
        fun getInstanceFromSystemSettings(): VfCabinetUserInfoSettings? {
            val csSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings()
            // Returns null when the system settings give none, instead of wrapping a null.
            if (csSetting != null) {
                return VfCabinetUserInfoSettings(csSetting)
            }
            return null
        }
    
    }
    
}
