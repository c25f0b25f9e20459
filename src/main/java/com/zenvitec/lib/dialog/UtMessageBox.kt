/*
 * Message box built on AlertDialog. Its texts are bundle-backed properties, and onCreateDialog
 * rebuilds the dialog from them on every creation. Each button click is mapped to a completion
 * status through complete().
 */
package com.zenvitec.lib.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

/**
 * Simple message dialog (AlertDialog) with up to three buttons: OK / Yes is POSITIVE, Cancel / No
 * NEGATIVE, the third NEUTRAL.
 */
class UtMessageBox : UtDialogBase(), DialogInterface.OnClickListener {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun createForConfirm(title: String?, message: String?, okLabel: String = UtStandardString.OK.text): UtMessageBox {
            return UtMessageBox().apply {
                this.title = title
                this.message = message
                this.okLabel = okLabel
            }
        }

        @JvmStatic
        @JvmOverloads
        fun createForOkCancel(title: String?, message: String?, okLabel: String = UtStandardString.OK.text, cancelLabel: String = UtStandardString.CANCEL.text): UtMessageBox {
            return UtMessageBox().apply {
                this.title = title
                this.message = message
                this.okLabel = okLabel
                this.cancelLabel = cancelLabel
            }
        }

        @JvmStatic
        @JvmOverloads
        fun createForYesNo(title: String?, message: String?, yesLabel: String = UtStandardString.YES.text, noLabel: String = UtStandardString.NO.text): UtMessageBox {
            // Reuses the OK/Cancel setup, so Yes reports POSITIVE and No reports NEGATIVE.
            return createForOkCancel(title, message, yesLabel, noLabel)
        }
    }

    /**
     * These are kept in the arguments bundle, so the texts survive re-creation. A null label
     * leaves its button out, and with every label null only framework cancellation can end the
     * dialog.
     */
    var title: String? by bundle.stringNullable
    var message: String? by bundle.stringNullable
    var okLabel: String? by bundle.stringNullable
    var cancelLabel: String? by bundle.stringNullable
    var otherLabel: String? by bundle.stringNullable

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        okLabel?.let { builder.setPositiveButton(it, this) }
        cancelLabel?.let { builder.setNegativeButton(it, this) }
        otherLabel?.let { builder.setNeutralButton(it, this) }
        return builder.create()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Any other which value is ignored and leaves the dialog unfinished.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> complete(IUtDialog.Status.POSITIVE)
            DialogInterface.BUTTON_NEGATIVE -> complete(IUtDialog.Status.NEGATIVE)
            DialogInterface.BUTTON_NEUTRAL -> complete(IUtDialog.Status.NEUTRAL)
        }
    }
}
