/*
 * Shows a dialog listing organizations for the login page. Outside editing mode, a row tap picks
 * an organization and reports it through a SelectOrganizationViewModel shared via
 * LoginPageViewModel. The static openDialog stores that view model before showing the dialog, and
 * onCreateDialog reads it back. The done and cancel handlers clear it again so another dialog can
 * open. In edit mode, deletion, drag reordering and additions from AddOrganizationDialogEx each
 * change the adapter first, then push its rows to the view model with updateList.
 */
package com.zenvitec.ui.cabinet.user

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.fragment.app.FragmentActivity

import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.SimpleDragListener
import com.zenvitec.ui.common.UiButton
import com.zenvitec.ui.common.UiButtonHeader
import com.zenvitec.ui.dialog.UiDialog

/**
 * Implements IAddOrganizationListener so that the add dialog, which receives this instance, can
 * report a new or changed organization through onOrganizationListChanged.
 */
class SelectOrganizationDialogEx : UiDialog(), IAddOrganizationListener {

    companion object {
        @JvmStatic
        val tagName: String get() = SelectOrganizationDialogEx::class.java.name

        @JvmStatic
        fun openDialog(activity: OldLoginPageActivity, currentId: String?, currentUrl: String?) {
            // 多重起動の防止
            val fragmentActivity = activity as FragmentActivity
            val loginPageViewModel = LoginPageViewModel.instanceFor(fragmentActivity)
            // A stored selectOrganizationViewModel marks a dialog as already open. A second call
            // returns here without showing anything until onDone or onCancel clears it.
            if (loginPageViewModel.selectOrganizationViewModel != null) return

            // Null id or url become empty strings, and the name is always empty for this starting
            // item.
            val orgId = currentId ?: ""
            val currentOrg = OrganizationItem(orgId, "", currentUrl ?: "")
            val viewModel = SelectOrganizationViewModel(currentOrg)
            viewModel.registerObserver(activity)
            loginPageViewModel.selectOrganizationViewModel = viewModel

            val dialog =
                SelectOrganizationDialogEx()
            dialog.safeShow(tagName)
        }
    }

    /**
     * Rows ticked for deletion in edit mode. The set is cleared on every mode switch and after
     * deletion, and whether it is empty decides if btnDelete is enabled.
     */
    private val _checked = HashSet<OrganizationItem>()

    private lateinit var _adapter: OrganizationItemAdapter

    /**
     * False means a row tap selects the organization; true enables drag sorting and check boxes.
     * It starts false, so the dialog opens in selection mode.
     */
    private var _editing: Boolean = false

    private lateinit var dlg: Dialog
    private lateinit var listView: OrganizationListView
    private lateinit var viewModel: SelectOrganizationViewModel

    /**
     * The row equal to viewModel.current gets no check box and ignores taps in edit mode, so the
     * organization in use cannot be deleted.
     */
    private fun isDeletable(item: OrganizationItem): Boolean {
        return item != viewModel.current
    }

    /**
     * For example, name "A" and id "x1" give "A(x1)", while an empty name gives just "x1".
     */
    private fun getDisplayText(item: OrganizationItem): String {
        return if (item.name.isNotEmpty())
            "${item.name}(${item.id})"
        else
            item.id
    }

    private lateinit var btnAdd: UiButton
    private lateinit var btnRight: UiButtonHeader
    private lateinit var btnLeft: UiButtonHeader
    private lateinit var btnDelete: UiButton

    /**
     * Must run only after dlg is assigned, since every lateinit view here is looked up in it.
     */
    private fun initControls() {
        btnAdd = dlg.findViewById(R.id.select_organization_btn_add)
        btnRight = dlg.findViewById(R.id.dlg_right_button)
        btnLeft = dlg.findViewById(R.id.dlg_left_button)
        btnDelete = dlg.findViewById(R.id.select_organization_btn_delete)
        listView = dlg.findViewById(R.id.select_organization_list_view)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val loginPageViewModel = LoginPageViewModel.instanceFor(activity)
        // If the dialog is created without openDialog having stored a view model, this throws
        // IllegalStateException.
        viewModel = loginPageViewModel.selectOrganizationViewModel
            ?: throw IllegalStateException("no view model")

        // ダイアログを構築
        mViewId = R.layout.cabinet_dialog_select_organization
        mTitleId = R.string.ForBiz_Select_Organization_Title
        mDone = false
        mCancel = true
        mClose = false
        // The m* fields are set before calling super.onCreateDialog, whose result is the dialog
        // used for every view lookup below.
        dlg = super.onCreateDialog(savedInstanceState) as Dialog

        // コントローラの準備
        initControls()

        // ダイアログのヘッダーボタン
        btnRight.visibility = View.VISIBLE
        // Toggles between selection and edit mode, saving pending list changes first whichever way
        // it switches.
        btnRight.setOnClickListener {
            // viewModel 側の更新を保存
            viewModel.saveListIfDirty()
            setMode(!_editing)
        }
        btnLeft.visibility = View.VISIBLE

        // ダイアログのコントロール
        btnDelete.setOnClickListener {
            deleteItems()
        }
        btnAdd.setOnClickListener {
            // viewModel 側の更新を保存
            viewModel.saveListIfDirty()
            // Pending edits are saved before the add dialog opens; that dialog gets this instance
            // as its listener.
            AddOrganizationDialogEx.openDialog(this)
        }

        // Sets the initial non-editing button state. It touches only buttons, so it can run before
        // _adapter is assigned.
        updateButton()

        // リストにアダプターを割り付け
        val array = viewModel.loadListIfNeed()
        // Later changes go through this adapter and are copied back to the view model with
        // updateList.
        _adapter = OrganizationItemAdapter(activity, array)
        listView.setDragListener(DragListener())
        listView.sortable = _editing
        // In edit mode, a tap on a deletable row flips its check box, and the checked-change
        // listener then forwards the change to selectItem.
        listView.setOnItemClickListener { parent: AdapterView<*>, view, position, _ ->
            val item = (parent as ListView).getItemAtPosition(position) as OrganizationItem
            if (!_editing) {
                viewModel.selectedOrganization = item
                viewModel.status.value = SelectOrganizationViewModel.Status.Selected
                dismiss()
            } else if (isDeletable(item)) {
                (view.tag as? ViewHolder)?.toggleCheckbox()
            }
        }
        listView.adapter = _adapter
        return dlg
    }

    /**
     * FUNCTION | 完了ボタン
     */
    override fun onDone(view: View?) {
        super.onDone(view)
        // Done also reports Cancelled; a selection is reported only by a row tap outside edit
        // mode.
        viewModel.status.value = SelectOrganizationViewModel.Status.Cancelled
        // SelectOrganizationDialogEx から LoginPageViewModel に通知
        val activity = activity
        // Clearing the stored view model lets openDialog show the dialog again. If the fragment
        // has no activity, the model stays set.
        if (activity != null) {
            LoginPageViewModel.instanceFor(activity).selectOrganizationViewModel =
                null
        }
    }

    /**
     * FUNCTION | キャンセルボタン
     */
    override fun onCancel(view: View?) {
        super.onCancel(view)
        viewModel.status.value = SelectOrganizationViewModel.Status.Cancelled
        // SelectOrganizationDialogEx から LoginPageViewModel に通知
        val activity = activity
        if (activity != null) {
            LoginPageViewModel.instanceFor(activity).selectOrganizationViewModel =
                null
        }
    }

    // ダイアログ再構築フラグの指定にしたがい、データを設定する
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // ダイアログ再構築フラグ設定
        outState.putBoolean(Key_ReconstructDialogFlag, true)
    }

    // 画面のモードを切り替える
    private fun setMode(editing: Boolean) {
        _editing = editing
        listView.sortable = _editing
        _checked.clear()
        // Rebinds every visible row so that check boxes appear or hide for the new mode, with all
        // ticks already cleared.
        _adapter.notifyDataSetChanged()
        updateButton()
    }

    /**
     * In edit mode, the right button reads Done in purple, the left button is hidden but keeps its
     * space, and the delete button shows.
     */
    private fun updateButton() {
        if (!_editing) {
            btnRight.setTitle(R.string.Button_Edit)
            btnRight.setImageResource(R.drawable.control_button_header_blue)
            btnLeft.visibility = View.VISIBLE
            btnDelete.visibility = View.GONE
        } else {
            btnRight.setTitle(R.string.Button_Done_J)
            btnRight.setImageResource(R.drawable.control_button_header_purple)
            btnLeft.visibility = View.INVISIBLE
            btnDelete.visibility = View.VISIBLE
        }
    }

    // 選択項目を削除する
    private fun deleteItems() {
        // 画面から選択項目を全て削除する
        for (item in _checked) {
            _adapter.remove(item)
        }
        // ビューに反映を要求
        _adapter.notifyDataSetChanged()
        // チェック状態の項目をリセット
        _checked.clear()

        //  削除ボタンを無効化
        btnDelete.isEnabled = false
        // The adapter's remaining rows replace the view model's list.
        viewModel.updateList(_adapter.asList())
    }

    // 選択されたリスト項目を登録
    private fun selectItem(item: OrganizationItem, selected: Boolean) {
        // The delete button is enabled on the first tick and disabled when the last tick is
        // removed. Because _checked is a set, ticking the same item twice counts once.
        if (selected) {
            if (_checked.isEmpty()) {
                btnDelete.isEnabled = true
            }
            _checked.add(item)
        } else {
            _checked.remove(item)
            if (_checked.isEmpty()) {
                btnDelete.isEnabled = false
            }
        }
    }

    /**
     * A null id is ignored. If an entry equal to the new item sits at index 2, it is replaced at
     * index 2, so the order is kept. Otherwise the item is appended at the end.
     */
    override fun onOrganizationListChanged(organizationId: String?, serverUrl: String?) {
        if (organizationId == null) return
        val item = OrganizationItem(organizationId, "", serverUrl ?: "")

        // listView から削除してから追加
        val index = _adapter.getPosition(item)
        if (index >= 0) {
            _adapter.remove(item)
            _adapter.insert(item, index)
        } else {
            _adapter.add(item)
        }

        // viewModel の list も更新
        viewModel.updateList(_adapter.asList())
    }


    // リスト項目用のビューホルダ
    private inner class ViewHolder(view: View) {

        val orgIdView: TextView = view.findViewById(R.id.organizationlist_item_id) as TextView
        val urlView: TextView = view.findViewById(R.id.organizationlist_item_url) as TextView
        val checkbox: ToggleButton = view.findViewById(R.id.organizationlist_item_check) as ToggleButton
        val margin: View = view.findViewById(R.id.organizationlist_item_margin)
        val margin2: View = view.findViewById(R.id.organizationlist_item_margin2)
        lateinit var organizationItem: OrganizationItem
        /**
         * Caches the last state so that showCheckbox changes visibilities only when show or
         * deletable differs. A first bind with show false and deletable true changes nothing,
         * leaving the inflated layout's visibilities.
         */
        var showCheckbox: Boolean = false
        var deletable = true

        init {
            // Fires for taps and for programmatic changes from toggleCheckbox and bindView, so
            // every tick change reaches selectItem.
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                selectItem(organizationItem, isChecked)
            }
            checkbox.setOnClickListener { /* ignore */ }
        }

        fun bindView(item: OrganizationItem) {
            organizationItem = item
            orgIdView.text = getDisplayText(organizationItem)
            urlView.text = organizationItem.url
            showCheckbox(_editing, isDeletable(item))
            // Setting isChecked fires the listener, but the value matches _checked, so selectItem
            // leaves the set unchanged.
            checkbox.isChecked = _checked.contains(item)
        }

        // チェックボックスの有無を設定
        private fun showCheckbox(show: Boolean, deletable: Boolean) {
            if (this.showCheckbox != show || this.deletable != deletable) {
                margin.visibility = if (show) View.GONE else View.VISIBLE
                // A non-deletable row in edit mode shows margin2 in place of the check box.
                // Outside edit mode, margin shows and both margin2 and the check box are gone.
                if (deletable) {
                    checkbox.visibility = if (show) View.VISIBLE else View.GONE
                    margin2.visibility = View.GONE
                } else {
                    checkbox.visibility = View.GONE
                    margin2.visibility = if (show) View.VISIBLE else View.GONE
                }
                this.showCheckbox = show
                this.deletable = deletable
            }
        }

        // チェックを切り替える
        fun toggleCheckbox() {
            checkbox.isChecked = !checkbox.isChecked
        }

    }

    // セルプロバイダ
    private inner class OrganizationItemAdapter(context: Context, array: List<OrganizationItem>) :
        ArrayAdapter<OrganizationItem>(context, 0, array) {

        //セルを作成
        private fun createView(parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val viewGroup: View = inflater.inflate(R.layout.item_organizationlist, parent, false)
            // The ViewHolder is stored as the tag so that getView can reuse it when a recycled
            // convertView comes back.
            viewGroup.tag = ViewHolder(viewGroup)
            return viewGroup
        }

        // セルのビューを取得（初期化）
        override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
            val currentView: View = convertView ?: createView(parent)
            val vh = currentView.tag as ViewHolder
            // A null item falls back to OrganizationItem.empty, so binding never sees null.
            val org = getItem(index) ?: OrganizationItem.empty
            vh.bindView(org)
            return currentView
        }

        /**
         * Copies the rows into a new list, skipping nulls, so later adapter changes do not alter a
         * list already passed to updateList.
         */
        fun asList(): List<OrganizationItem> {
            val count = _adapter.count
            val result = ArrayList<OrganizationItem>(count)
            for (i in 0 until count) {
                val item = _adapter.getItem(i)
                if (item != null) result.add(item)
            }
            return result
        }

        /**
         * Every row stays clickable, including the undeletable current organization, so it can
         * still be selected.
         */
        override fun isEnabled(index: Int): Boolean {
            return true
        }
    }

    inner class DragListener : SimpleDragListener() {
        override fun onStartDrag(position: Int): Int {
            return position
        }

        /**
         * Clamps the drop position, with n=5 as an example. A positionTo of -1 becomes 0 if y is
         * negative and 4 otherwise, and a positionTo of 7 becomes 4.
         */
        override fun onStopDrag(positionFrom: Int, positionTo: Int, x: Int, y: Int): Boolean {
            val n: Int = _adapter.count
            var pos = positionTo
            if (pos < 0) {
                pos = if (y < 0) 0 else n - 1
            }
            if (pos >= n) {
                pos = n - 1
            }

            // データを並び替え
            val item = _adapter.getItem(positionFrom)
            _adapter.remove(item)
            // Remove-then-insert moves the row. Moving from 1 to 3 in [A,B,C,D,E] gives
            // [A,C,D,B,E].
            _adapter.insert(item, pos)
            _adapter.notifyDataSetChanged()
            listView.invalidateViews()
            viewModel.updateList(_adapter.asList())
            // The base listener receives the clamped position rather than the raw positionTo.
            return super.onStopDrag(positionFrom, pos, x, y)
        }
    }
}
