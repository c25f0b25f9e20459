/*
 * Acts only on a final login status. On success or failure it tells the activity, then removes
 * this activity's observers from the driver's three LiveData and clears loginDriver, so the flow
 * ends once.
 */
package com.zenvitec.ui.cabinet.user

/**
 * ログイン状態の変化を感知するObserver
 */
class LoginStatusObserver(owner: OldLoginPageActivity):LoginDriverObserver<SmallLoginDriver.Status>(owner)
{
    override fun onChanged(s: SmallLoginDriver.Status?) {
        val activity = this.activity ?: return
        when(s) {
            SmallLoginDriver.Status.SUCCEEDED -> {
                activity.onLoginCompleted()
            }
            SmallLoginDriver.Status.FAILED -> {
                activity.onLoginFailed(driver?.error)
            }
            else -> { return } // ignore
        }
        // ドライバーの監視を解除する
        driver?.let {
            // removeObservers(activity) drops every observer owned by this activity on that
            // LiveData, not only this one.
            it.status.removeObservers(activity)
            it.loginInfoList.removeObservers(activity)
            it.dlInfo.event.removeObservers(activity)
        }
        // LoginPageViewModelに対する参照を解除する
        LoginPageViewModel.instanceFor(activity).loginDriver = null
    }
}
