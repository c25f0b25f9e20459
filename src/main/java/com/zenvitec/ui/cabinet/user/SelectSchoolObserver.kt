/*
 * Handles status changes of SelectSchoolViewModel for the login activity. Null and Busy are
 * ignored. On Selected, the chosen entry is passed to the activity's loginWithGoogleLoginInfo, and
 * on Cancelled null is passed instead. Afterwards the observer detaches itself and clears the
 * stored view model, which lets openDialog open the dialog again.
 */
package com.zenvitec.ui.cabinet.user

import com.zenvitec.cs.dc.user.CsLoginInfo

/**
 * LoginDialog の　SelectSchoolDialog で使うオブサーバー
 */
class SelectSchoolObserver(owner: OldLoginPageActivity): LoginPageViewModelObserverBase<SelectSchoolViewModel.Status>(owner) {

    /**
     * ViewModel の status が変更されると呼ばれる。
     */
    override fun onChanged(updated: SelectSchoolViewModel.Status?) {

        // 判断できないケースは何もしない
        if ((updated == null) || (updated == SelectSchoolViewModel.Status.Busy)) return

        // ViewModel が無い場合は何もしない
        val loginViewModel: LoginPageViewModel = viewModel ?: return
        val mViewModel = loginViewModel.selectSchoolViewModel ?: return

        // 管理しているIDリストを取り出す
        // リストから選択された行のIDを取り出す
        val loginInfo : CsLoginInfo? = if(updated == SelectSchoolViewModel.Status.Selected){
            // The size here is the last valid index, so an unset selected of -1 or an out-of-range
            // index yields null.
            val size =  mViewModel.list.size - 1
            if(mViewModel.selected < 0 || mViewModel.selected > size) null
            else mViewModel.list[mViewModel.selected]
        }
        else null

        // リスナーにイベントを返す。
        activity?.loginWithGoogleLoginInfo(loginInfo)

        // オブザーバーの登録を解除
        mViewModel.status.removeObserver(this)
        loginViewModel.selectSchoolViewModel = null
    }
}
