/*
 * Runs a modal dialog where the user enters an organization ID and optionally picks a server URL,
 * keeping both in an activity-scoped AddOrganizationViewModel. Done, whether from the button or
 * the Enter key, upper-cases and stores the ID, then asks the view model to check the parameters.
 * A true result on checkingParams runs addOrganization on a background task, which merges the
 * entry into the saved organization list. Finish or cancel sets status, then closeMe, and the
 * closeMe observer removes both observers, resets the view model and dismisses. The companion
 * creates the view model and its status observer before showing the dialog.
 */
package com.zenvitec.ui.cabinet.user

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.UiCurrentActivityManager
import com.zenvitec.ui.common.UiButton
import com.zenvitec.ui.common.UiTextView
import com.zenvitec.ui.dialog.UiDialog

import java.util.Locale

class AddOrganizationDialogEx : UiDialog() {

    /**
     * Dialog built by the base class; initControls looks views up in it, so it must be assigned
     * first.
     */
    private lateinit var dlg: Dialog

    private lateinit var _txtOrganizationID: EditText
    private lateinit var _btnServerURL: UiButton
    private lateinit var _lblServerURL: UiTextView

    /**
     * The !! makes first access fail unless a view model was already created for the hosting
     * activity, as openDialog does.
     */
    val viewModel: AddOrganizationViewModel by lazy {
        AddOrganizationViewModel.get(requireActivity())!!
    }

    // 組織 ID
    private fun getOrganizationID(): String {
        // An unset ID reads as an empty string, so callers never handle null.
        return viewModel.organizationId ?: ""
    }
    private fun setOrganizationID(v: String ) {
        viewModel.organizationId = v
    }

    // サーバー URL
    private fun getServerURL(): String {
        return viewModel.serverUrl ?: ""
    }
    private fun setServerURL(v: String) {
        viewModel.serverUrl = v
    }

    /**
     * Only valid after dlg is assigned in onCreateDialog.
     */
    private fun initControls() {
        _txtOrganizationID = dlg.findViewById(R.id.add_organization_txt_id)
        _btnServerURL = dlg.findViewById(R.id.add_organization_btn_url)
        _lblServerURL = dlg.findViewById(R.id.add_organization_lbl_url)
    }

    /**
     * The m* settings are made before super.onCreateDialog builds the dialog from them.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mViewId = R.layout.cabinet_dialog_add_organization
        mTitleId = R.string.ForBiz_Add_Organization_Title
        mDone = true
        mCancel = true
        mClose = false
        mModal = true

        dlg = super.onCreateDialog(savedInstanceState)

        initControls()

        _txtOrganizationID.setText(getOrganizationID())
        // Soft keyboards report IME_ACTION_DONE, while hardware Enter arrives as an ACTION_DOWN
        // key event; both go to onDone, and returning true consumes the key.
        _txtOrganizationID.setOnEditorActionListener { v, actionId, event ->
            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                ((event != null) && (event.action == KeyEvent.ACTION_DOWN) && (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
                onDone(v)   // リターンキーを押したとき、Done 扱いにする。
                true
            }
            else {
                false
            }
        }
        // The label shows the stored URL, or a hint text when none is set.
        if (getServerURL().isNotEmpty()) {
            _lblServerURL.text = getServerURL()
        }
        else {
            _lblServerURL.text = resources.getString(R.string.ForBiz_Add_Organization_Url_Comment)
        }


        // サーバー URL ボタンのクリック
        _btnServerURL.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // ビジーチェック
                if( viewModel.busy )
                {
                    return
                }

                // サーバー URL 設定ダイアログを開く
                val tag = SetOnPremisesServerURLDialog::class.java.name
                // Stops a second URL dialog from opening on repeated taps.
                if (parentFragmentManager.findFragmentByTag(tag) != null) {
                    return
                }
                val dlg = SetOnPremisesServerURLDialog()
                dlg.setServerURL(getServerURL())
                dlg.setOnClosedListener { result, data, done ->
                    if (done) {
                        setServerURL(dlg.getServerURL())  // サーバー URL を保存
                        if (!TextUtils.isEmpty(getServerURL())) {
                            // 末尾にスラッシュ(/)がない場合は付加しておく
                            if (!getServerURL().endsWith(CHAR_SLASH)) {
                                setServerURL(getServerURL() + CHAR_SLASH)
                            }
                            _lblServerURL.text = getServerURL()
                        }
                        else {
                            _lblServerURL.text =
                                CmUtils.loadString(R.string.ForBiz_Add_Organization_Url_Comment)
                        }
                    }
                }
                dlg.show(parentFragmentManager, tag)
            }
        })

        // These observers are tied to the activity, not the dialog, so they are removed here
        // before the view model is reset.
        viewModel.closeMe.observe(requireActivity()) { b ->
            if (b == true) {
                // 後処理
                activity?.let{ activity ->
                    viewModel.closeMe.removeObservers(activity)
                    viewModel.checkingParams.removeObservers(activity)
                    AddOrganizationViewModel.reset(activity)
                }

                // ダイアログを閉じる
                dismiss()
            }
        }
        // The result is set back to null at once, so a later observer registration does not
        // receive the old true and add again.
        viewModel.checkingParams.observe(requireActivity()) { b ->
            // 「完了」ボタン有効チェックが完了したとき
            if (b != null) {
                // 「完了」ボタン有効チェックの結果が得られたら、すぐにクリアしておく
                viewModel.checkingParams.value= null
                if( b )
                {
                    // 有効状態のとき、実際の追加処理を (RunOnBackground で) 実行
                    CmTaskManager.getInstance()
                        .ensureRunOnBackground({
                                                   addOrganization()
                                                   // busy is cleared after addOrganization returns,
                                                   // whether it saved or the user declined to
                                                   // overwrite.
                                                   viewModel.busy = false
                                               }, null, null)
                }
            }
        }

        restoreInstanceStateIfAvailable(dlg)
        return dlg
    }

    // 完了が選択されたとき
    override fun onDone(view: View?) {
        // ビジーチェック
        if( viewModel.busy )
        {
            return
        }

        // 「完了」ボタン有効チェック ＆ 有効状態のときだけ実際の追加処理を実行
        val orgId = _txtOrganizationID.text.toString().uppercase(Locale.getDefault())

        // 組織 ID の文字数チェック
        if (orgId.isEmpty()) {
            // An empty ID shows a message and skips the parameter check entirely.
            CmUtils.confirmDialog(
                activity,
                R.string.ForBiz_Add_Organization_Msg_No_Id,
                0,
                null
            )

            // テキストフィールドにカーソルを移動
            _txtOrganizationID.requestFocus()
            return
        }

        viewModel.organizationId= orgId
        // The outcome arrives through the checkingParams observer.
        viewModel.checkParams()
    }

    // 実際の追加処理
    private fun addOrganization() {
        val orgList= OrganizationItem.loadFromUserDefaults().toMutableList()
        val dstItem= OrganizationItem(getOrganizationID(), "", getServerURL())
        // The match depends on OrganizationItem equality against an item built with an empty
        // second argument.
        val idx= orgList.indexOf(dstItem)

        when {
            idx >= 0 -> {
                // 同じ組織 ID（は同じサーバー URL）が存在する場合

                // 上書きするかを確認
                var isOverWrite = false
                try {
                    isOverWrite = CmUtils.modalYesNoDialog(
                        UiCurrentActivityManager.getInstance().currentActivity,
                        CmUtils.loadString(R.string.ForBiz_Add_Organization_Msg_Same_Id_And_Url),
                        ""
                    )
                } catch (e: Exception) {
                    // If the question fails, isOverWrite stays false, so nothing is saved.
                    CmLog.error(e)
                }

                if (!isOverWrite) {
                    // Declining leaves status and closeMe untouched, so the dialog stays open.
                    return
                }

                // Replacing in place keeps the entry's position in the list.
                orgList[idx]= dstItem
            }
            else -> {
                orgList.add(dstItem)
            }
        }
        OrganizationItem.saveToUserDefaults(orgList)

        // UI スレッドで AddOrganizationViewModel を更新
        CmTaskManager.getInstance().safeRunOnUIThread{
            // status is set before closeMe, so its observer sees Added before the close path
            // resets the view model.
            viewModel.status.value= AddOrganizationViewModel.Status.Added
            viewModel.closeMe.value= true
        }
    }

    override fun onCancel(view: View?) {
        // ビジーチェック
        if( viewModel.busy )
        {
            // Cancel is ignored while an add is in progress.
            return
        }

        viewModel.status.value= AddOrganizationViewModel.Status.Cancelled
        viewModel.closeMe.value= true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag goes into the saved state next to the base class state.
        outState.putBoolean(Key_ReconstructDialogFlag, true)
    }

    companion object {
        private val tagName = AddOrganizationDialogEx::class.java.name
        fun getTagName(): String { return tagName }

        @JvmStatic
        fun openDialog(activity: OldLoginPageActivity) {
            // If no view model can be created, nothing is shown; the activity itself receives the
            // result.
            val viewModel= AddOrganizationViewModel.create( activity )?: return
            viewModel.status.observe(activity, AddOrganizationObserver( activity, activity ))
            AddOrganizationDialogEx().safeShow(getTagName())
        }
        @JvmStatic
        fun openDialog(dialog: SelectOrganizationDialogEx) {
            // Returns silently unless the hosting activity is an OldLoginPageActivity; the
            // selection dialog receives the result.
            val activity= dialog.activity as? OldLoginPageActivity ?: return
            val viewModel= AddOrganizationViewModel.create( activity )?: return
            viewModel.status.observe(activity, AddOrganizationObserver( activity, dialog ))
            AddOrganizationDialogEx().safeShow(getTagName())
        }

        private const val CHAR_SLASH= "/"
    }
}
