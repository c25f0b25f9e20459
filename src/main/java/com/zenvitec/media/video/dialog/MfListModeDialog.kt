/*
 * Shows a dialog where the user picks which field sorts the media file list and in which
 * direction. newInstance stores the starting SortParams in the fragment arguments. The sortKey and
 * sortOrder properties read and write that bundle directly, so the arguments always hold the
 * current choice. onCreateDialog builds Controls, which checks the radio buttons from the
 * arguments and then writes each user change back. onDone reads the pair from the arguments and
 * reports it under DIALOG_ID.
 */
package com.zenvitec.media.video.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.dialog.UiDialog

class MfListModeDialog : UiDialog()
{
    /**
     * The same pair is passed into newInstance and sent back in the onDone result.
     */
    data class SortParams(val sortKey: VfVideoFileManager.MediaFilesOrder, val sortOrder: VfVideoFileManager.MediaFilesOrderDir)

    // Current selection is stored in the fragment arguments
    private var sortKey : VfVideoFileManager.MediaFilesOrder
        get() = arguments?.getSerializable(KEY_SORT_KEY) as VfVideoFileManager.MediaFilesOrder
        set(v) { arguments?.putSerializable(KEY_SORT_KEY, v) }
    /**
     * Both properties need arguments set by newInstance. Without them, the getter's cast of null
     * to a non-null enum throws, and the setter does nothing.
     */
    private var sortOrder : VfVideoFileManager.MediaFilesOrderDir
        get() = arguments?.getSerializable(KEY_SORT_ORDER) as VfVideoFileManager.MediaFilesOrderDir
        set(v) { arguments?.putSerializable(KEY_SORT_ORDER, v) }

    /**
     * Built once per dialog in onCreateDialog. The lazy lookups search only that dialog's views.
     */
    inner class Controls(dlg : Dialog)
    {
        private val sortKeyGroup: RadioGroup by lazy {
            dlg.findViewById<RadioGroup>(R.id.groupSortKey) }
        private val sortOrderGroup: RadioGroup by lazy {
            dlg.findViewById<RadioGroup>(R.id.groupSortOrder) }

        private val orderDescendingButton : RadioButton by lazy {
            dlg.findViewById<RadioButton>(R.id.radioOrderDesc) }
        private val orderAscendingButton : RadioButton by lazy {
            dlg.findViewById<RadioButton>(R.id.radioOrderAsc) }

        /**
         * These label getters resolve the string on each read. They return an empty string when
         * the fragment has no context.
         */
        private val ascendingSizeLabel: String
            get() = this@MfListModeDialog.context?.resources?.getString(R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ASC_SIZE) ?: ""

        private val descendingSizeLabel: String
            get() = this@MfListModeDialog.context?.resources?.getString(R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_DESC_SIZE) ?: ""

        private val ascendingDateLabel: String
            get() = this@MfListModeDialog.context?.resources?.getString(R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_ASC_DATE) ?: ""

        private val descendingDateLabel: String
            get() = this@MfListModeDialog.context?.resources?.getString(R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_DESC_DATE) ?: ""

        /**
         * initViews runs before the listeners are attached, so its check() calls do not trigger
         * onKeyChanged or onOrderChanged.
         */
        init{
            initViews()
            sortKeyGroup.setOnCheckedChangeListener(this::onKeyChanged)
            sortOrderGroup.setOnCheckedChangeListener(this::onOrderChanged)
        }

        /**
         * TIMESTAMP and REGISTDATE get the date labels. DURATION, SIZE and any other key get the
         * size labels.
         */
        private fun updateOrderButtons() {
            if (Keys.isDateKey(sortKey)) {
                orderDescendingButton.text = descendingDateLabel
                orderAscendingButton.text = ascendingDateLabel
            }
            else {
                orderDescendingButton.text = descendingSizeLabel
                orderAscendingButton.text = ascendingSizeLabel
            }
        }

        /**
         * For example, checking radioKeyDuration sets sortKey to DURATION and gives the order
         * buttons the size labels.
         */
        private fun onKeyChanged(group: RadioGroup, checkedId: Int) :Unit
        {
            sortKey = Keys.id2KeyValue(checkedId)
            updateOrderButtons()
        }
        /**
         * This only writes the bundle, because the button labels depend on the key alone.
         */
        private fun onOrderChanged(group: RadioGroup, checkedId: Int) :Unit
        {
            sortOrder = Orders.id2OrderValue(checkedId)
        }
        private fun initViews()
        {
            sortKeyGroup.check(Keys.keyValue2id(sortKey))
            sortOrderGroup.check(Orders.orderValue2id(sortOrder))
            updateOrderButtons()
        }
    }
    /**
     * Assigned in onCreateDialog, so reading it before that throws.
     */
    lateinit var controls : Controls

    class Keys {
        companion object {
            /**
             * Any key value without its own branch falls back to radioKeyCreated.
             */
            fun keyValue2id(key: VfVideoFileManager.MediaFilesOrder): Int {
                var id = R.id.radioKeyCreated
                when (key) {
                    VfVideoFileManager.MediaFilesOrder.TIMESTAMP -> id = R.id.radioKeyCreated
                    VfVideoFileManager.MediaFilesOrder.REGISTDATE -> id = R.id.radioKeyRegist
                    VfVideoFileManager.MediaFilesOrder.DURATION -> id = R.id.radioKeyDuration
                    VfVideoFileManager.MediaFilesOrder.SIZE -> id = R.id.radioKeySize
                    else -> {}
                }
                return id
            }

            /**
             * Any other id, including -1 when the group is cleared, gives TIMESTAMP. Together with
             * keyValue2id, the four buttons map one-to-one to the four keys.
             */
            fun id2KeyValue(id: Int): VfVideoFileManager.MediaFilesOrder {
                var key = VfVideoFileManager.MediaFilesOrder.TIMESTAMP
                when (id) {
                    R.id.radioKeyCreated -> key = VfVideoFileManager.MediaFilesOrder.TIMESTAMP
                    R.id.radioKeyRegist -> key = VfVideoFileManager.MediaFilesOrder.REGISTDATE
                    R.id.radioKeyDuration -> key = VfVideoFileManager.MediaFilesOrder.DURATION
                    R.id.radioKeySize -> key = VfVideoFileManager.MediaFilesOrder.SIZE
                }
                return key
            }

            fun isDateKey(key: VfVideoFileManager.MediaFilesOrder): Boolean {
                return when (key) {
                    VfVideoFileManager.MediaFilesOrder.TIMESTAMP -> true
                    VfVideoFileManager.MediaFilesOrder.REGISTDATE -> true
                    else -> false
                }
            }
        }
    }
    class Orders {
        companion object {
            /**
             * DESCENDING maps to radioOrderDesc and ASCENDING maps to radioOrderAsc, which is the
             * inverse of id2OrderValue.
             */
            fun orderValue2id(key: VfVideoFileManager.MediaFilesOrderDir): Int {
                var id = R.id.radioOrderDesc
                when (key) {
                    VfVideoFileManager.MediaFilesOrderDir.DESCENDING -> id = R.id.radioOrderDesc
                    VfVideoFileManager.MediaFilesOrderDir.ASCENDING -> id = R.id.radioOrderAsc
                }
                return id
            }

            /**
             * Any unmatched id, such as -1, gives DESCENDING.
             */
            fun id2OrderValue(id: Int): VfVideoFileManager.MediaFilesOrderDir {
                var key = VfVideoFileManager.MediaFilesOrderDir.DESCENDING
                when (id) {
                    R.id.radioOrderDesc -> key = VfVideoFileManager.MediaFilesOrderDir.DESCENDING
                    R.id.radioOrderAsc -> key = VfVideoFileManager.MediaFilesOrderDir.ASCENDING
                    else -> key = VfVideoFileManager.MediaFilesOrderDir.DESCENDING
                }
                return key
            }
        }
    }
    /**
     * The layout and title ids are assigned before the super call. Controls is created from the
     * dialog that call returns.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mViewId = R.layout.dialog_media_list_mode
        mTitleId = R.string.MMJNT_LSTR_MEDIAFILES_CLIPLIST_SETTING
        val dialog = super.onCreateDialog(savedInstanceState)
        controls = Controls(dialog)
        return dialog
    }

    /**
     * Reports success as true together with the key and direction currently stored in the
     * arguments.
     */
    override fun onDone(view: View?) {
        super.onDone(view)
        MfDialogResultViewModel.getInstance(activity as FragmentActivity).dialogCompleted(
            MfDialogResultViewModel.DialogResult(DIALOG_ID,true, SortParams(sortKey, sortOrder)))
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Adds the flag after the base class has written its own state.
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true)
    }

    companion object
    {
        // Tags this dialog's result inside the shared MfDialogResultViewModel.
        const val DIALOG_ID = "MfListModeDialog"

        private const val KEY_SORT_KEY = "sort_key"
        private const val KEY_SORT_ORDER = "sort_order"

        // This is the way to create the dialog so that both argument keys exist before any
        // property read.
        fun newInstance(params: SortParams) : MfListModeDialog
        {
            val dialog = MfListModeDialog()
            val bundle = Bundle()
            bundle.putSerializable(KEY_SORT_KEY, params.sortKey)
            bundle.putSerializable(KEY_SORT_ORDER, params.sortOrder)
            dialog.arguments = bundle

            return dialog
        }
    }
}
