/*
 * Keeps the login page's optional sub-screen models in one ViewModel per activity, so observers
 * can find them again. instanceFor returns the instance held by the activity's ViewModelProvider,
 * so every caller for the same activity shares these fields. A sub-screen counts as running while
 * its field is non-null. The observers shown clear the field when their flow ends.
 */
package com.zenvitec.ui.cabinet.user

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract

class LoginPageViewModel: ViewModel() {


    /**
     * エラーの内容を伝える
     */
    data class Error(
        val response: CsResponseBaseAbstract?,
        val message: String? = null
    ) {
        /** An error that only has a message to show. */
        constructor(msg: String?) : this(null, msg)

        override fun toString(): String {
            // The message wins over the response's errorMessage, and missing values print as
            // empty: Error("timeout") gives "errorCode=, message=timeout".
            return "errorCode=${response?.errorCode ?: ""}, message=${message ?: (response?.errorMessage ?: "")}"
        }
    }


    var selectSchoolViewModel: SelectSchoolViewModel? = null
    var loginDriver: SmallLoginDriver? = null
    var simpleLoginDataCache: SimpleLoginDataCache? = null
    var selectOrganizationViewModel: SelectOrganizationViewModel? = null
    var addOrganizationViewModel: AddOrganizationViewModel? = null

    companion object {
        /**
         * アクティビティに対応したViewModelを取得する
         */
        @JvmStatic
        fun instanceFor(activity: FragmentActivity): LoginPageViewModel {
            // NewInstanceFactory uses the no-argument constructor, and the provider returns the
            // existing instance for this activity instead of creating another.
            return ViewModelProvider(activity, ViewModelProvider.NewInstanceFactory()).get(LoginPageViewModel::class.java)
        }
        /**
         * Observerを設定できるタイミングで呼び出す。
         */
        @JvmStatic
        fun registerObserversIfNeed(activity: OldLoginPageActivity) {
            val model = instanceFor(activity)
            // Observers are tied to this activity's lifecycle, so each sub-model still set gets a
            // new observer bound to it.
            model.selectSchoolViewModel?.registerObserver(activity)
            model.loginDriver?.registerObserver(activity)
            model.simpleLoginDataCache?.registerObserver(activity)
            model.selectOrganizationViewModel?.registerObserver(activity)
            model.addOrganizationViewModel?.registerObserver(activity)
        }

        /**
         * QRコードが禁止の場合は true を返す。
         * SelectSchoolなどのサブ画面の処理中は禁止となる。
         */
        @JvmStatic
        fun isQRCodeForbidden(activity: OldLoginPageActivity): Boolean {
            val model = instanceFor(activity)
            // simpleLoginDataCache is not checked, so a cache alone never forbids QR codes.
            return (
                model.selectSchoolViewModel != null ||
                model.loginDriver != null ||
                model.selectOrganizationViewModel != null ||
                model.addOrganizationViewModel != null
            )
        }



    }
}
