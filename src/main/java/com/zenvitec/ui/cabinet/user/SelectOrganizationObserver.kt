/*
 * Ends the organization selection sub-screen once its status leaves Init. It saves the list if it
 * was edited, then passes the chosen item's id, name and url to the activity, or three nulls when
 * cancelled. It stops observing and clears selectOrganizationViewModel so isQRCodeForbidden no
 * longer counts it.
 */
package com.zenvitec.ui.cabinet.user

class SelectOrganizationObserver(owner: OldLoginPageActivity): LoginPageViewModelObserverBase<SelectOrganizationViewModel.Status>(owner) {
    override fun onChanged(t: SelectOrganizationViewModel.Status?) {
        // The LiveData starts at Init and delivers that value on observe, so it must be ignored.
        if (t != SelectOrganizationViewModel.Status.Init) {
            activity?.let { activity ->
                val model = LoginPageViewModel.instanceFor(activity)
                model.selectOrganizationViewModel?.let { selectModel ->
                    // 前のモデルが生存していたら
                    selectModel.saveListIfDirty()
                    val organizationItem =
                        if (t == SelectOrganizationViewModel.Status.Selected) {
                            selectModel.selectedOrganization
                        } else {
                            null
                        }
                    activity.onOrganizationSelected(
                        organizationItem?.id,
                        organizationItem?.name,
                        organizationItem?.url
                    )
                    // Removing this activity's observers stops later status changes from calling
                    // onOrganizationSelected again.
                    selectModel.status.removeObservers(activity)
                }
                // This is outside the let, so the field is cleared even when no model was set.
                model.selectOrganizationViewModel = null
            }

        }
    }
}
