/*
 * Base for observers of login-page LiveData that hold the activity only weakly, so an observer
 * does not keep it alive. Subclasses must handle the activity, or its ViewModel, being null.
 */
package com.zenvitec.ui.cabinet.user

import androidx.lifecycle.Observer

import java.lang.ref.WeakReference

/**
 * Activity用のViewModelのObserver
 */
abstract class LoginPageViewModelObserverBase<T>(owner: OldLoginPageActivity)
    :Observer<T>
{
    private val refActivity = WeakReference<OldLoginPageActivity>(owner)

    protected val activity: OldLoginPageActivity? get() = refActivity.get()
    protected val viewModel: LoginPageViewModel? get() {
        return refActivity.get()?.let {
            LoginPageViewModel.instanceFor(it)
        }
    }
}
