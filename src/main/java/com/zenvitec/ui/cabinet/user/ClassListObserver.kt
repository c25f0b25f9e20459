/*
 * Forwards class-list changes to the activity with the detail map and error from
 * simpleLoginDataCache, skipping them while that cache is null.
 */
package com.zenvitec.ui.cabinet.user

class ClassListObserver(owner: OldLoginPageActivity) : LoginPageViewModelObserverBase<List<String>?>(owner) {
    override fun onChanged(t: List<String>?) {
        val data = viewModel?.simpleLoginDataCache ?: return
        activity?.onClassListChanged(t, data.detailMap, data.error)
    }
}
