/*
 * Holds the state of the organization selection sub-screen: the starting item, the chosen item and
 * a status LiveData watched by SelectOrganizationObserver. The list is read from user defaults on
 * first request and then cached. updateList replaces it in memory and marks it dirty, and
 * saveListIfDirty writes it back, which the observer calls when the screen ends.
 */
package com.zenvitec.ui.cabinet.user

import androidx.lifecycle.MutableLiveData

/**
 * 組織識別IDの選択画面の情報
 *
 * @param current 初期選択状態を伝える
 */
class SelectOrganizationViewModel(val current: OrganizationItem ) {
    enum class Status {
        /** 初期状態 **/
        Init,

        /** 選択された場合 **/
        Selected,

        /** 選択をキャンセルした場合 **/
        Cancelled
    }

    /** 選択された組織 **/
    var selectedOrganization: OrganizationItem? = null

    /** 組織追加画面のViewModel **/
    var addOrganizationViewModel: AddOrganizationViewModel? = null

    /** 状態監視用 **/
    val status = MutableLiveData(Status.Init)

    private lateinit var organizationItemList: List<OrganizationItem>
    private var dirtyList = false

    fun registerObserver(activity: OldLoginPageActivity) {
        // Each call adds a new observer, one for each activity passed in.
        status.observe(activity, SelectOrganizationObserver(activity))
    }

    fun loadListIfNeed(): List<OrganizationItem> {
        // Loads only once, and later calls return the cached list, including changes made by
        // updateList.
        if (!::organizationItemList.isInitialized){
            organizationItemList = OrganizationItem.loadFromUserDefaults()
        }
        return organizationItemList
    }

    fun updateList(list: List<OrganizationItem>) {
        organizationItemList = list
        dirtyList = true
    }

    fun saveListIfDirty() {
        if (dirtyList) {
            // The flag is cleared before saving, so repeated calls write nothing until the next
            // update.
            dirtyList = false
            OrganizationItem.saveToUserDefaults(organizationItemList)
        }
    }


}
