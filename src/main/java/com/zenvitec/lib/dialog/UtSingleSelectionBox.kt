/*
 * Shows a list dialog with an optional title and a string array held through bundle delegates, and
 * records the row the user taps. onCreateDialog shows either a subclass adapter or the plain
 * items. onClick checks the tapped index, stores it through setSelectedIndex and completes the
 * dialog as POSITIVE. getSelectedItem turns the stored index back into its string.
 */
package com.zenvitec.lib.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ListAdapter

open class UtSingleSelectionBox : UtDialogBase(), DialogInterface.OnClickListener, IUtSingleSelectionResult {

    companion object {
        fun create(title: String?, items: Array<String>): UtSingleSelectionBox {
            val result = UtSingleSelectionBox()

            result.items = items
            result.title = title

            return result
        }
    }

    var title : String? by bundle.stringNullable()
    var items : Array<String> by bundle.stringArray()

    /**
     * -1 means nothing is chosen yet; getSelectedItem returns null for it and for any index past
     * the end of items.
     */
    private var selectedIndex : Int = -1
    override fun getSelectedIndex(): Int = selectedIndex
    open fun setSelectedIndex(value: Int) {
        selectedIndex = value
    }

    override fun getSelectedItem(): String? {
        return if(getSelectedIndex() >= 0 && getSelectedIndex() < items.size) {
            items[getSelectedIndex()]
        }
        else null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        when(val t = title) {
            null -> {}
            else -> builder.setTitle(t)
        }
        when(val adapter = listAdapter()) {
            null -> builder.setItems(items, this)
            else -> builder.setAdapter(adapter, this)
        }
        return builder.create()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Out-of-range positions are ignored, so the dialog does not complete and the stored index
        // stays as it was.
        if(which >= 0 && which < items.size) {
            setSelectedIndex(which)
            this.complete(IUtDialog.Status.POSITIVE)
        }

    }

    // Subclasses may supply a custom adapter; when null, the plain items are shown.
    protected open fun listAdapter() : ListAdapter? {
        return null
    }

}
