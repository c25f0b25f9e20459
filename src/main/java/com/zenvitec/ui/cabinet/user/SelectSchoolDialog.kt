/*
 * Shows a list of CsLoginInfo entries and lets the user pick one. openDialog builds a
 * SelectSchoolViewModel, attaches a SelectSchoolObserver to its status, stores it on the
 * activity's LoginPageViewModel and then shows the dialog. onCreateDialog reads that stored view
 * model back, so openDialog must run first or dialog creation throws. Tapping a row records its
 * index, sets status to Selected and dismisses. Closing while the status is still Busy sets
 * Cancelled, and the observer reacts to either status.
 */
package com.zenvitec.ui.cabinet.user

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.zenvitec.cm.CmLog
import com.zenvitec.cs.dc.user.CsLoginInfo
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.dialog.UiDialog

/**
 * 所属する学校を選択するダイアログ
 */
class SelectSchoolDialog : UiDialog() {

    /**
     * Taken from LoginPageViewModel in onCreateDialog, and only fetched there while it is still
     * uninitialized.
     */
    private lateinit var viewModel: SelectSchoolViewModel
    private lateinit var adapter: SchoolListAdapter

    /**
     * ダイアログを開く。
     */
    companion object {
        /**
         * ダイアログを開く
         */
        @JvmStatic
        fun openDialog(activity: OldLoginPageActivity, list: List<CsLoginInfo>) {
            for(info in list){
                CmLog.debug("@@@ " + info.companyName)
            }
            // ViewModelが生成済みなら終了
            val loginPageViewModel = LoginPageViewModel.instanceFor(activity)
            // The observer clears this field once the status leaves Busy, so a non-null value
            // means a selection is still open and no second dialog is shown.
            if (loginPageViewModel.selectSchoolViewModel != null) return

            // インスタンス生成
            val viewModel = SelectSchoolViewModel(list)

            // オブサーバー登録
            viewModel.status.observe(activity,  SelectSchoolObserver(activity))

            // ViewModelを保持
            loginPageViewModel.selectSchoolViewModel = viewModel

            // ダイアログを開く
            val dialog = SelectSchoolDialog()
            dialog.safeShow(dialog.javaClass.name)
        }
    }

    /**
     * ダイアログ管理
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this.mViewId = R.layout.school_select_dialog
        this.mTitleId = R.string.ForBiz_Select_Organization_Title
        this.mCancel = true
        this.mBack = false
        this.mDone = false
        this.mModal = true

        // ダイアログの生成
        val dialog = super.onCreateDialog(savedInstanceState)

        val act = requireActivity()

        // ViewModelを取得
       if (!::viewModel.isInitialized) {
           // If nothing is stored, for example because the observer has already cleared it, dialog
           // creation fails with IllegalAccessError.
           viewModel = LoginPageViewModel.instanceFor(act).selectSchoolViewModel ?:
           throw IllegalAccessError("no view model on create dialog.")
        }

        // アダプタを生成
        adapter = SchoolListAdapter(act, viewModel)

        // ListViewの生成
        val list = dialog.findViewById<ListView>(R.id.school_list_view)
        // If the layout yields no list view, no adapter or click handling is attached.
        list?.let {
            it.adapter  = adapter
            it.setOnItemClickListener { _, _, pos, _ ->
                if(pos >= 0 && pos < viewModel.list.size ) {
                    // The index is written before the status because setting a LiveData value on
                    // the main thread notifies active observers at once, and the observer reads
                    // selected.
                    viewModel.selected = pos
                    viewModel.status.value = SelectSchoolViewModel.Status.Selected
                    // The status is already Selected here, so the closed listener below leaves it
                    // unchanged.
                    dismiss()
                }
            }
        }

        // ダイアログが閉じられたらオブサーバーに通知する
        setOnClosedListener{ _, _, _ ->
            if(viewModel.status.value == SelectSchoolViewModel.Status.Busy ) {
                // Only a still-Busy status becomes Cancelled, so closing after a selection is not
                // reported as a cancel.
                viewModel.status.value = SelectSchoolViewModel.Status.Cancelled
            }
        }

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true)
    }

    /**
     * ダイアログ内に表示するListViewに設定するAdapter
     */
    class SchoolListAdapter(val context: Context, private val viewModel: SelectSchoolViewModel) : BaseAdapter() {

        var inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * A new row is inflated on every call and convertView is not reused; each row shows the
         * entry's coLoginId and companyName.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = inflater.inflate(R.layout.school_list_item, parent, false)
            val item = getItem(position) as CsLoginInfo
            view.findViewById<TextView>(R.id.school_id).text = item.coLoginId
            view.findViewById<TextView>(R.id.school_name).text = item.companyName
            return view
        }

        /**
         * Reads straight from the view model's list, so pos must be in range or the list access
         * throws.
         */
        override fun getItem(pos: Int): Any {
            return viewModel.list[pos]
        }

        override fun getCount(): Int {
            return viewModel.list.size
        }

        /**
         * The row position doubles as the item id.
         */
        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }
    }
}
