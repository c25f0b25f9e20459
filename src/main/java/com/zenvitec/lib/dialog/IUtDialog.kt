package com.zenvitec.lib.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * What every dialog of this library offers: its result status, and completing or cancelling it.
 */
interface IUtDialog {
    enum class Status(val finished: Boolean) {
        UNKNOWN(false),
        POSITIVE(true),
        NEGATIVE(true),
        NEUTRAL(true);

        /** true only for POSITIVE (OK, Done, Yes). */
        val ok: Boolean
            get() = this == POSITIVE
        val positive: Boolean
            get() = this == POSITIVE
        val negative: Boolean
            get() = this == NEGATIVE
        val neutral: Boolean
            get() = this == NEUTRAL
    }

    val status: Status

    /**
     * Sets the status, hands the dialog to whoever waits for its result and closes it. Only the
     * first call counts.
     */
    fun complete(status: Status = Status.POSITIVE)

    /** complete(NEGATIVE) */
    fun cancel()

    val asFragment: DialogFragment

    /** The fragment arguments, created when there are none yet. */
    fun ensureArguments(): Bundle

    /** Name of the immortal task that waits for this dialog, if any. */
    var immortalTaskName: String?
}

/**
 * A dialog that lets the user pick one of several items.
 */
interface IUtSingleSelectionResult {
    /** Index of the chosen item, -1 when none. */
    fun getSelectedIndex(): Int

    /** The chosen item, null when none. */
    fun getSelectedItem(): String?
}
