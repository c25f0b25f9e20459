/*
 * Shows the saved organization entries (name, id, server URL) in a list and returns the tapped one
 * as `result`. The right button switches to an edit mode where rows can be checked and deleted,
 * dragged to reorder, or added through a child `AddOrganizationDialog`. Every change is made on
 * the adapter first, then copied into the activity-scoped view model with `updateList`, which
 * marks it dirty; `saveListIfDirty` writes it to user defaults when edit mode changes or before
 * the add dialog opens. Bindings tie the `editing` and `hasChecked` LiveData to button visibility
 * and enabled state, and a `DataSetObserver` recomputes the dialog height on each adapter change.
 */
package com.zenvitec.li.dialog

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvitec.li.LoginActivity
import com.zenvitec.lib.dialog.IUtDialogHost
import com.zenvitec.lib.dialog.IUtDialogResultReceptor
import com.zenvitec.lib.dialog.UtDialog
import com.zenvitec.lib.dialog.UtDialogHostManager
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BoolConvert
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.lib.utils.binding.impl.EnableBinding
import com.zenvitec.lib.utils.binding.impl.VisibilityBinding
import com.zenvitec.lib.utils.calcFixedContentHeight
import com.zenvitec.lib.utils.disposableObserve
import com.zenvitec.lib.utils.px2dp
import com.zenvitec.lib.utils.setLayoutHeight
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.SimpleDragListener
import com.zenvitec.ui.cabinet.user.OrganizationListView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet

class SelectOrganizationDialog : UtDialog(), IUtDialogHost {
    /**
     * Set by `create` before the dialog is shown; `createBodyView` turns a null id or URL into an
     * empty string when building `viewModel.current`.
     */
    var currentCoId  by bundle.stringNullable 
    var currentServerUrl  by bundle.stringNullable

    /**
     * Set only when a row is tapped outside edit mode, just before `complete()`; stays null on
     * cancel.
     */
    var result: OrganizationItem? = null
    private lateinit var viewModel: SelectOrganizationViewModel

    private lateinit var listView : OrganizationListView
    private lateinit var _adapter: OrganizationItemAdapter
    // 使い終わったら外す
    private var listObserver : ListObserver? = null
    private val binder = Binder()


    /**
     * Compared with `viewModel.current` by equality, so the current organization's row never gets
     * a checkbox, and tapping it in edit mode does nothing.
     */
    private fun isDeletable(item: OrganizationItem):Boolean {
        return item != viewModel.current
    }

    /**
     * Example: name "Sales", id "A1" gives "Sales(A1)"; an empty name gives just "A1".
     */
    private fun getDisplayText(item: OrganizationItem): String {
        return if( item.name.isNotEmpty() ) item.name + "(" + item.id + ")" else item.id
    }

    /**
     * Pending reorders or deletions are written out before the child dialog opens; its result is
     * put into the adapter by `addOrganizationReceptor`.
     */
    private fun onAddCompany(v: View?) {
        viewModel.saveListIfDirty()

        // The builder lambda calls `reset` on the activity-scoped add-dialog view model before
        // constructing the dialog.
        viewModel.addOrganizationReceptor.showDialog(this) {
            AddOrganizationDialog.AddOrganizationViewModel.instanceFor(requireActivity()).reset()
            AddOrganizationDialog()
        }
    }

    /**
     * Setting `isEditing` updates the `editing` LiveData, whose observer in `createBodyView` runs
     * `onEditModeChanged`.
     */
    override fun onPositive() {
        if( viewModel.isEditing ) {
            viewModel.isEditing = false

            setRightButton(R.string.Button_Edit, true, false)
        } else {
            viewModel.isEditing = true

            setRightButton(R.string.Button_Done_J, true)
        }

        // サイズ調整用
        Handler(Looper.getMainLooper()).post {
            updateCustomHeight()
        }

    }

    /**
     * Example: body 500, list 300, max 600 gives fixed 200 and custom 400. If the list content
     * needs 250 and the device is not a phone, the list gets 250 and 450 is returned. Otherwise
     * the list gets 400 and 600 is returned.
     */
    override fun calcCustomContainerHeight(currentBodyHeight: Int, currentContainerHeight: Int, maxContainerHeight: Int): Int {
        val lvHeight = listView.calcFixedContentHeight()
        val fixedHeight = currentBodyHeight - listView.height
        val customHeight = maxContainerHeight - fixedHeight
        var rc = maxContainerHeight
        if( lvHeight < customHeight && !isPhone() ) {
            listView.setLayoutHeight(lvHeight)
            rc = fixedHeight + lvHeight
        } else {
            listView.setLayoutHeight(customHeight)
        }
        return rc
    }

    override fun preCreateBodyView() {
        title = getString(R.string.ForBiz_Select_Organization_Title)

        setLeftButton(BuiltInButtonType.CANCEL)
        setRightButton(R.string.Button_Edit, true, false)

        // The common dialog width dimension is read in pixels and converted to dp.
        limitWidth = px2dp(requireContext(), resources.getDimensionPixelSize(com.zenvitec.lib.dialog.R.dimen.dlg_common_width))
        heightOption = HeightOption.CUSTOM
    }

    override fun createBodyView(savedInstanceState: Bundle?, inflater: IViewInflater ): View {
        // The view model comes from the activity, so the list, edit state and checked set survive
        // re-creation of the dialog. The fragment reference and the current item are refreshed on
        // every creation.
        viewModel = SelectOrganizationViewModel.instanceFor(requireActivity()).apply {
            fragmentRef = WeakReference(this@SelectOrganizationDialog)
            current = OrganizationItem(currentCoId?:"", "", currentServerUrl?:"")
        }

        val contentView = inflater.inflate(R.layout.dialog_select_organization)

        listView = contentView.findViewById(R.id.select_organization_list_view)

        // Held by `binder` until `onDestroyView`. Cancel is made invisible while editing, keeping
        // its space. Delete is gone outside edit mode and enabled only while `hasChecked` is true.
        binder.register(
                viewModel.addCompanyCommand.connectAndBind(this, contentView.findViewById<View>(R.id.select_organization_btn_add)){ addCommandView -> onAddCompany(addCommandView)},
                viewModel.deleteCompanyCommand.connectAndBind(this,contentView.findViewById<View>(R.id.select_organization_btn_delete)){ view -> onDeleteCompany(view) },
                VisibilityBinding.create(this,leftButton,viewModel.editing,BoolConvert.Inverse, VisibilityBinding.HiddenMode.HideByInvisible),
                VisibilityBinding.create(this,contentView.findViewById<View>(R.id.select_organization_btn_delete),viewModel.editing, BoolConvert.Straight,VisibilityBinding.HiddenMode.HideByGone),
                EnableBinding.create(this,contentView.findViewById<View>(R.id.select_organization_btn_delete),viewModel.hasChecked,BoolConvert.Straight),
                viewModel.editing.disposableObserve(this) { onEditModeChanged((it == true)) }
        )


        // listview
        val ctx: Context = requireActivity()
        // `loadList` hands back the unsaved list if one is pending. The observer recomputes the
        // height whenever the adapter reports a change.
        _adapter = OrganizationItemAdapter(ctx,viewModel.loadList()).also {
            listObserver = ListObserver().also { observer -> it.registerDataSetObserver(observer) }
        }
        listView.setDragListener( DragListener() )
        // In edit mode a tap flips the row's checkbox, whose listener updates the checked set.
        listView.setOnItemClickListener { av, v, pos, pos2 ->
            val item = (av as ListView).getItemAtPosition(pos) as OrganizationItem
            if (!viewModel.isEditing) {
                result = item
                complete()
            } else if (isDeletable(item)) {
                val viewHolder = v.tag as? ViewHolder
                viewHolder?.toggleCheckbox()
            }
        }

        listView.adapter = _adapter

        return contentView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("re-create:" + (savedInstanceState != null))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The observer is unregistered and the bindings reset so the surviving view model no longer
     * drives views of this destroyed layout.
     */
    override fun onDestroyView() {
        logger.debug()
        super.onDestroyView()

        // 使い終わったら外す
        listObserver?.let { _adapter.unregisterDataSetObserver(it) }
        listObserver = null

        binder.reset()
    }

    // サイズ調整用リスナー
    inner class ListObserver : DataSetObserver() {

        override fun onChanged() {
            updateCustomHeight()
        }

    }

    /**
     * LiveData also delivers the current value when observing starts, so this runs once at
     * creation with false. Drag sorting is enabled only while editing, checks are dropped, and the
     * rows are rebound to show or hide checkboxes.
     */
    private fun onEditModeChanged(editing: Boolean) {
        viewModel.saveListIfDirty()

        listView.setSortable(editing)
        viewModel.clearChecked()

        // 表示を更新する
        _adapter.notifyDataSetChanged()
    }

    /**
     * The checked items are removed from the adapter and the result is copied into the view model
     * as dirty; the disk write waits for `saveListIfDirty`.
     */
    private fun onDeleteCompany(commandView: View?) {
        viewModel.checkedList.forEach { item ->
            _adapter.remove(item)
        }

        _adapter.notifyDataSetChanged()
        // Must follow the loop: `checkedList` is the same set, so clearing it first would delete
        // nothing.
        viewModel.clearChecked()
        viewModel.updateList(_adapter.asList())
    }

    // item毎のビューホルダー
    private inner class ViewHolder(view: View) {
        lateinit var organizationItem: OrganizationItem
        var showCheckbox: Boolean = false

        fun bindView(item: OrganizationItem) {
            organizationItem = item

            orgIdView.text = getDisplayText(organizationItem)

            val url = organizationItem.url
            urlView.text = url


            showCheckbox(viewModel.isEditing, isDeletable(item))

            checkbox.isChecked = viewModel.isChecked(item);

        }

        private fun showCheckbox(editing: Boolean, deletable: Boolean) {

            // Visibility is touched only when the edit mode or deletability differs from the last
            // bind. In edit mode a non-deletable row shows `margin2` in place of the checkbox.
            if (showCheckbox != editing || this.deletable != deletable) {
                if (deletable) {
                    // 削除できるとき
                    margin.visibility = if (editing) View.GONE else View.VISIBLE
                    margin2.visibility = View.GONE
                    checkbox.visibility = if (editing) View.VISIBLE else View.GONE
                } else {
                    margin.visibility = if (editing) View.GONE else View.VISIBLE
                    margin2.visibility = if (editing) View.VISIBLE else View.GONE
                    checkbox.visibility = View.GONE
                }

                showCheckbox = editing
                this.deletable = deletable

            }

        }

        fun toggleCheckbox() {
            // Flipping `isChecked` fires the change listener, which adds or removes
            // `organizationItem` in the checked set.
            checkbox.isChecked = !checkbox.isChecked
        }

        val orgIdView = view.findViewById(R.id.organizationlist_item_id) as TextView
        val urlView = view.findViewById(R.id.organizationlist_item_url) as TextView
        val checkbox = (view.findViewById(R.id.organizationlist_item_check) as ToggleButton).also {
            // Uses the item from the latest `bindView`. Setting `isChecked` in `bindView` also
            // fires this listener, but with the value read from the set, so the set is unchanged.
            it.setOnCheckedChangeListener {_, isChecked -> selectItem(organizationItem, isChecked) }
            it.setOnClickListener{  }
        }
        val margin: View = view.findViewById(R.id.organizationlist_item_margin)
        val margin2: View = view.findViewById(R.id.organizationlist_item_margin2)
        /**
         * Starts true while `showCheckbox` starts false, so a first bind with editing false and
         * deletable true skips the visibility update and keeps the layout's defaults.
         */
        var deletable: Boolean =  true
    }

    private fun selectItem(item: OrganizationItem, selected: Boolean) {
        when(selected) {
            true -> viewModel.addChecked(item)
            false -> viewModel.removeChecked(item)
        }
    }


    // listview用のadapter
    private inner class OrganizationItemAdapter(context: Context, array: List<OrganizationItem>) : ArrayAdapter<OrganizationItem>(context, 0, array) {

        override fun isEnabled(pos: Int): Boolean {
            return true
        }

        private fun createView(parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView = inflater.inflate(R.layout.item_organizationlist, parent, false)
            itemView.tag = ViewHolder(itemView)
            return itemView
        }

        override fun getView(position: Int, itemView: View?, parent: ViewGroup): View {
            var convertView = itemView
            if( convertView == null ) {
                convertView = createView(parent)
            }
            val viewHolder = convertView!!.tag as ViewHolder
            // Falls back to `OrganizationItem.empty` when the adapter returns null for a position.
            val item = getItem(position) ?: OrganizationItem.empty
            viewHolder.bindView(item)

            return convertView
        }

        /**
         * Copies positions 0 until count into a new list, skipping nulls, so the view model gets a
         * snapshot separate from the adapter's storage.
         */
        fun asList(): List<OrganizationItem> {
            val count = _adapter.count
            ArrayList<OrganizationItem>(count).let { arrayList ->
                for (index in 0 until count) {
                    val item = _adapter.getItem(index)
                    if (item != null) {
                        arrayList += item
                    }
                }
                return arrayList
            }
        }

    }

    // Drag&Dropの並び替え
    inner class DragListener: SimpleDragListener() {
        override fun onStopDrag(from: Int, to: Int, x: Int, y: Int): Boolean {
            val count = _adapter.count
            // A negative `to` means the drop missed every row. A drop above the list (y < 0) goes
            // to index 0, anywhere else to the last index. Example: count 5, to -1, y 800 gives 4.
            // Any index past the end is clamped to count - 1.
            val notDropped = to < 0
            val index = when {
                !notDropped -> to
                y < 0 -> 0
                else -> count - 1
            }
            val target: Int = if(index < count) index else count - 1

            // The item is removed and re-inserted at the target, then the full order is copied to
            // the view model as dirty.
            _adapter.getItem(from).let { item ->
                _adapter.remove(item)
                _adapter.insert(item, target)
            }

            _adapter.notifyDataSetChanged()
            listView.invalidateViews()
            viewModel.updateList(_adapter.asList())

            // The base class receives the clamped target, not the raw `to`.
            return super.onStopDrag(from, target, x, y)
        }

        override fun onStartDrag(position: Int): Int {
            return position
        }

    }

    /**
     * Child dialogs find their result receptor by tag through the view model's host manager, which
     * outlives a re-created dialog.
     */
    override fun queryDialogResultReceptor(tag: String): IUtDialogResultReceptor? {
        return viewModel.dialogHostManager.queryDialogResultReceptor(tag)
    }

    // ViewModel
    class SelectOrganizationViewModel : ViewModel() {
        val dialogHostManager = UtDialogHostManager()

        companion object {
            @JvmStatic
            fun instanceFor(owner: FragmentActivity): SelectOrganizationViewModel {
                // Returns the same instance for the same activity; `activityRef` is refreshed on
                // each call.
                return ViewModelProvider( owner, ViewModelProvider.NewInstanceFactory() ).get(
                    SelectOrganizationViewModel::class.java
                ).also {
                    it.activityRef = WeakReference(owner)
                }
            }
        }

        lateinit var current: OrganizationItem
        lateinit var fragmentRef: WeakReference<SelectOrganizationDialog>

        val editCommand = Command()
        val addCompanyCommand = Command()
        val deleteCompanyCommand = Command()

        /**
         * Handles only an ok result with a non-null item, and only while a dialog instance is
         * still reachable. An item already present (found by equality) is replaced at the same
         * position; otherwise it is appended. Either change fires `ListObserver`.
         */
        val addOrganizationReceptor: UtDialogHostManager.NamedReceptor<AddOrganizationDialog> = dialogHostManager.register("addOrganizationReceptor") { submission ->
            val dialog = submission.dialog
            if( submission.dialog.status.ok ) {
                val item = dialog.result ?: return@register
                val fragemnt = fragmentRef.get() ?: return@register
                val adapter = fragemnt._adapter

                // すでに存在する場合は更新する
                val pos = adapter.getPosition(item)
                if( pos >= 0) {
                    // 削除
                    adapter.remove(item)
                    // そのまま挿入
                    adapter.insert(item, pos)
                } else {
                    // 新規追加
                    adapter.add(item)
                }
            }
        }


        lateinit var activityRef: WeakReference<FragmentActivity>

        lateinit private var organizationItemList : List<OrganizationItem>

        val editing = MutableLiveData<Boolean>(false)
        /**
         * Backed by `editing`, so assigning it notifies the bound buttons and `onEditModeChanged`.
         */
        var isEditing: Boolean
            get() = editing.value == true
            set(v) {
                editing.value = v
            }

        private val _hasChecked = MutableLiveData(false)
        private val _checkedSet = HashSet<OrganizationItem>()
        /**
         * Observers see only changes between true and false, not the repeated true set on each
         * `addChecked`.
         */
        val hasChecked = Transformations.distinctUntilChanged(_hasChecked)
        /**
         * A read-only view of the same set, not a copy.
         */
        val checkedList = _checkedSet as Iterable<OrganizationItem>

        fun addChecked( item: OrganizationItem ) {
            _checkedSet += item
            _hasChecked.value = true
            if( _checkedSet.size > 0 && _hasChecked.value != true ) {
                _hasChecked.value = true
            }
        }

        fun removeChecked( item: OrganizationItem ) {
            _checkedSet -= item
            if( _checkedSet.size == 0 ) {
                _hasChecked.value = false
            }
        }

        fun clearChecked() {
            _checkedSet.clear()
            _hasChecked.value = false
        }

        fun isChecked( item: OrganizationItem ): Boolean {
            return _checkedSet.contains(item)
        }

        /**
         * When nothing is pending, the list is read from user defaults and cached. A dirty list is
         * returned as a copy, so adapter edits never change the cached list directly.
         */
        fun loadList(): List<OrganizationItem> {
            // Pending changes not yet written out are kept when the dialog is re-created.
            if( dirtyList ) {
                return ArrayList(organizationItemList)
            }
            return OrganizationItem.loadFromUserDefaults().also { organizationItemList = it }
        }

        /**
         * Marks the list dirty; nothing is written to disk until `saveListIfDirty` is called.
         */
        fun updateList(list: List<OrganizationItem> ) {
            organizationItemList = list
            dirtyList = true
        }


        private var dirtyList: Boolean = false
        fun saveListIfDirty() {
            if( dirtyList ) {
                // The flag is cleared before the write, so a second call does nothing until the
                // next `updateList`.
                dirtyList = false
                OrganizationItem.saveToUserDefaults(organizationItemList)
            }
        }

    }

    companion object {

        /**
         * Shares the login activity's logger.
         */
        val logger = LoginActivity.logger

        /**
         * Sets the current id and URL on a new instance before it is shown; both may be null.
         */
        fun create(coid: String?, url: String?) = SelectOrganizationDialog().apply {
            this.currentCoId = coid
            this.currentServerUrl = url
        }
    }


}
