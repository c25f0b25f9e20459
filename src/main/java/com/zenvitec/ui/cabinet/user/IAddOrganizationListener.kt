/*
 * Callback that the login page activity must implement for registerObserver's observer.
 */
package com.zenvitec.ui.cabinet.user

interface IAddOrganizationListener {
    fun onOrganizationListChanged(organizationId: String?, serverUrl: String?)
}
