/*
 * Connects the plain login form to a LoginViewModel held only weakly. loginParams snapshots the
 * root's company info and field values into a new LoginParams, and setLoginParams copies one back
 * into the root's live fields.
 */
package com.zenvitec.li.model

import androidx.lifecycle.LiveData
import com.zenvitec.li.dialog.CompanyInfo
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.lib.utils.combineLatest
import java.lang.ref.WeakReference

class NormalLoginViewModel(rootModel: LoginViewModel) {
    /**
     * The reference is weak, so every later use must cope with the root model being gone.
     */
    private val rootModelRef = WeakReference(rootModel)

    private val rootModel: LoginViewModel?
        get() = rootModelRef.get()

    val loginParams: LoginParams
        get() {
            val rootModel: LoginViewModel? = rootModel
            val companyInfo: CompanyInfo? = rootModel?.companyInfo
            // Class group and ID number are always null here; with no root model, every field is
            // null.
            return LoginParams(
                companyInfo?.rootServer,
                companyInfo?.coLoginId,
                rootModel?.coName?.value,
                rootModel?.loginName?.value,
                rootModel?.password?.value,
                rootModel?.qwd?.value,
            null,
            null
            )
        }

    val isLoginButtonEnabled: LiveData<Boolean> = combineLatest(rootModel.isBusy,
        rootModel.coLoginId,
        rootModel.loginName,
        rootModel.password)
    {
        // A null busy flag counts as not busy; the three text fields must each be non-empty.
        isBusy, coLoginId, loginName, password ->
        isBusy != true && !coLoginId.isNullOrEmpty() && !loginName.isNullOrEmpty() && !password.isNullOrEmpty()
    }

    val loginCommand = Command()

    fun setLoginParams(v: LoginParams) {
        val rootModel: LoginViewModel? = this.rootModel
        if(rootModel != null) {
            rootModel.rootServer.value = v.rootServer
            rootModel.coLoginId.value = v.coLoginId
            rootModel.coName.value = v.coName
            rootModel.loginName.value = v.loginName
            rootModel.password.value = v.password
            rootModel.qwd.value = v.qwd
        }
    }
}
