/*
 * Observer base exposing the view model's loginDriver, which is null while no view model is
 * present.
 */
package com.zenvitec.ui.cabinet.user

abstract class LoginDriverObserver<T>(owner: OldLoginPageActivity) : LoginPageViewModelObserverBase<T>(owner) {
    protected val driver: SmallLoginDriver? get() = viewModel?.loginDriver
}
