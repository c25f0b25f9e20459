/*
 * Passes the final status of an add-organization flow to a listener and then resets the view
 * model. Every status but Init reports the server URL, plus the organization ID only for Added.
 * The listener is held weakly, so it can be collected first.
 */
package com.zenvitec.ui.cabinet.user

import java.lang.ref.WeakReference

class AddOrganizationObserver( owner: OldLoginPageActivity, listener: IAddOrganizationListener ) : LoginPageViewModelObserverBase<AddOrganizationViewModel.Status>(owner) {
    private val refListener= WeakReference(listener)

    override fun onChanged(t: AddOrganizationViewModel.Status?) {
        if (t != AddOrganizationViewModel.Status.Init) {
            val ownerActivity = activity ?: return
            // With no activity or view model, nothing is reported or reset.
            val viewModel = AddOrganizationViewModel.get(ownerActivity) ?: return

            refListener.get()?.onOrganizationListChanged(
                if (t == AddOrganizationViewModel.Status.Added) {
                    viewModel.organizationId
                } else {
                    null
                }, viewModel.serverUrl
            )

            // 後処理
            AddOrganizationViewModel.reset(ownerActivity)
        }
    }

}
