/*
 * Wraps a CsDCUserInfo and copies its user, login and company fields into JVM-visible properties
 * once, at construction. The access and refresh tokens are not taken from the wrapped value and
 * start as null.
 */
package com.zenvitec.media.video

import com.zenvitec.cs.dc.user.CsDCUserInfo

data class VfCabinetUserInfo(@JvmField val value: CsDCUserInfo) {
    @JvmField val userId = value.userId// ユーザID
    @JvmField val loginedPassword = value.loginedPassword // 利用サービス共通パスワード
    @JvmField val loginedQwd = value.loginedQwd // 利用サービス共通QWD
    /**
     * Assigning this or the other var fields changes only this wrapper's copy, not the wrapped
     * value's field.
     */
    @JvmField var isOnPremise = value.isOnPremise // オンプレミスかどうか
    @JvmField var loginName = value.loginName
    @JvmField var coLoginId = value.coLoginId // or companyCode
    @JvmField var companyId = value.companyId // CompanyId
    @JvmField var accessToken: String? = null // アクセストークン変換前ならnull
    @JvmField var refreshToken: String? = null // アクセスリフレッシュ変換前ならnull

    // 端末の端末ID。常にnullを返す
    fun localDeviceId(): String? {
        return null
    }
}
