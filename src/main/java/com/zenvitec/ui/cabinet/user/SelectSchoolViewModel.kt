/*
 * Holds the entries offered by the dialog, the chosen index (-1 until a row is tapped) and a
 * status LiveData that starts as Busy and later becomes Selected or Cancelled.
 */
package com.zenvitec.ui.cabinet.user

import androidx.lifecycle.MutableLiveData
import com.zenvitec.cs.dc.user.CsLoginInfo

/**
 * ViewModel for SelectSchoolDialog
 */
class SelectSchoolViewModel(val list: List<CsLoginInfo>) {

    /**
     * 選択状態
     */
    enum class Status { Busy, Selected, Cancelled }
    val status: MutableLiveData<Status> = MutableLiveData()
    var selected: Int = -1

    /**
     * コンストラクタ
     */
    init {
        status.value = Status.Busy
    }

    /**
     * オブサーバーの登録
     */
    fun registerObserver(activity: OldLoginPageActivity) {
        status.observe(activity,  SelectSchoolObserver(activity))
    }
}
