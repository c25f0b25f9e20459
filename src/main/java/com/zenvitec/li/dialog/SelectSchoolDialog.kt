/*
 * Lets the user pick one CsLoginInfo from a list and exposes the choice through result. The list
 * and the selection live in SelectSchoolViewModel, which is scoped to the activity and backed by
 * SavedStateHandle. create seeds that ViewModel before the dialog exists, and createBodyView later
 * fetches the same instance to fill the adapter. Tapping a row stores the selection and completes
 * the dialog at once. calcCustomContainerHeight shrinks the dialog to fit a short list on
 * non-phone devices and otherwise fills the maximum height.
 */
package com.zenvitec.li.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvitec.cs.dc.user.CsLoginInfo
import com.zenvitec.lib.dialog.UtDialog
import com.zenvitec.lib.utils.calcFixedContentHeight
import com.zenvitec.lib.utils.px2dp
import com.zenvitec.lib.utils.setLayoutHeight
import com.zenvitec.noteanytime.R

class SelectSchoolDialog : UtDialog() {
    companion object {
        /**
         * The dialog reads its data from the shared ViewModel, so create must run first; clearing
         * selectedSchool keeps a choice from an earlier showing from being returned.
         */
        fun create(owner: FragmentActivity, schoolList: List<CsLoginInfo>): SelectSchoolDialog {
            val vm = SelectSchoolViewModel.instanceFor(owner)
            vm.schoolList.value = schoolList
            vm.selectedSchool.value = null

            return SelectSchoolDialog()
        }
    }

    /**
     * Stays null when the dialog closes without a row being tapped.
     */
    val result get() = viewModel.selectedSchool.value
    private lateinit var viewModel: SelectSchoolViewModel
    private lateinit var adapter: SchoolListAdapter
    private lateinit var listView: ListView

    /**
     * With a body of 500 and a list of 300, the non-list part is 200, and a maximum container of
     * 800 leaves a maximum list height of 600. If the content is 250 on a non-phone device, the
     * list becomes 250 and the container 450. On a phone, or with content of 600 or more, the list
     * is set to 600 and the container to 800.
     */
    override fun calcCustomContainerHeight(
        currentBodyHeight: Int,
        currentContainerHeight: Int,
        maxContainerHeight: Int
    ): Int {
        val listFixedContentHeight = calcFixedContentHeight(listView)

        val nonListHeight = currentBodyHeight - listView.height
        val maxListHeight = maxContainerHeight - nonListHeight
        var newContainerHeight = maxContainerHeight
        if (listFixedContentHeight < maxListHeight && !isPhone()) {
            setLayoutHeight(listView, listFixedContentHeight)
            newContainerHeight = nonListHeight + listFixedContentHeight
        } else {
            setLayoutHeight(listView, maxListHeight)
        }

        return newContainerHeight
    }

    override fun preCreateBodyView() {
        setTitle(getString(R.string.ForBiz_Select_Organization_Title))
        setCancellable(false)

        setLeftButton(BuiltInButtonType.CANCEL)
        setRightButton(BuiltInButtonType.DONE)

        val context = requireContext()
        // The common dialog width is a pixel dimension and is converted to dp before being used as
        // the width limit.
        setLimitWidth(px2dp(context, resources.getDimensionPixelSize(com.zenvitec.lib.dialog.R.dimen.dlg_common_width)))
        setHeightOption(HeightOption.CUSTOM)
    }

    override fun createBodyView(
        savedInstanceState: Bundle?,
        inflater: IViewInflater
    ): View {
        val activity = requireActivity()
        viewModel = SelectSchoolViewModel.instanceFor(activity)
        adapter = SchoolListAdapter(activity, viewModel)

        val view = inflater.inflate(R.layout.dialog_select_school)
        listView = view.findViewById(R.id.school_list_view)
        listView.adapter = adapter
        // Selecting a row finishes the dialog directly, without waiting for the DONE button.
        listView.setOnItemClickListener { _, _, position ,_ ->
            val list = viewModel.schoolList.value
            if (list == null) {
                return@setOnItemClickListener
            }
            // Ignores positions outside the current list, which keeps list[position] from
            // throwing.
            if (position < 0 || position > list.size - 1) {
                return@setOnItemClickListener
            }
            viewModel.selectedSchool.value = list[position]
            complete()
        }

        return view
    }

    /**
     * Reads the list from the ViewModel on every call, so counts and items follow the ViewModel's
     * current value.
     */
    class SchoolListAdapter(
        val context: Context,
        private val viewModel: SelectSchoolViewModel
    ) : BaseAdapter() {

        var inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return viewModel.schoolList.value?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return viewModel.schoolList.value?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Inflates a fresh row on every call; convertView is not reused.
            val view = inflater.inflate(R.layout.school_list_item, parent, false)
            // The cast holds because getCount is sized from the same list of CsLoginInfo.
            val item = getItem(position) as CsLoginInfo
            view.findViewById<TextView>(R.id.school_id).text = item.coLoginId
            view.findViewById<TextView>(R.id.school_name).text = item.companyName

            return view
        }
    }

    /**
     * このダイアログ表示を構成するViewModelです。
     */
    class SelectSchoolViewModel(
        val savedStateHandle: SavedStateHandle
    ) : ViewModel() {

        companion object {
            @JvmStatic
            fun instanceFor(owner: FragmentActivity): SelectSchoolViewModel {
                // The factory provides the SavedStateHandle, and scoping to the activity lets
                // create and the dialog share one instance.
                val factory = SavedStateViewModelFactory(owner.application, owner)
                return ViewModelProvider(owner, factory).get(SelectSchoolViewModel::class.java)
            }
        }

        /**
         * Both values are kept in SavedStateHandle, so anything stored here must be a type a
         * Bundle can hold.
         */
        val schoolList = savedStateHandle.getLiveData<List<CsLoginInfo>>("schoolList")
        val selectedSchool = savedStateHandle.getLiveData<CsLoginInfo>("selectedSchool")
    }
}
