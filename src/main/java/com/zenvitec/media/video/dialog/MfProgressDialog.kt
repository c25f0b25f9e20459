/*
 * Runs a foreground upload of pending video records behind a modal progress dialog and reports the
 * outcome as a ForegroundUploadResult. A caller suspends in uploadByTicket or uploadOnLogout. show
 * then creates the fragment on the main thread and registers it in dialogInstance. doUpload waits
 * for the dialog to open, then loops over emergencyUpload, pushing each progress report through
 * Model into the views held by Control. On failure the coroutine parks its continuation in
 * continuationTask, the dialog shows an error message, and a button handler resumes it with
 * CONFIRM, CANCEL, IGNORE or RETRY; the companion's shared fields let a replacing fragment
 * instance carry on with the same upload.
 */
package com.zenvitec.media.video.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.zenvitec.cm.CmLog
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.VfVideoFileManager.ForegroundUploadResult
import com.zenvitec.media.video.network.NwUpload
import com.zenvitec.media.video.uploader.VfUploadStatusDB
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.UiCurrentActivityManager

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Show upload progress dialog.
 */
class MfProgressDialog : DialogFragment() {

    /**
     * Null until onCreateDialog builds it; Model checks it with ?.let, so progress arriving before
     * the views exist only updates the stored numbers.
     */
    private var control: Control? = null
    private val model = Model()
    /**
     * Set by onCreateDialog once the model and views are ready; doUpload waits on it before
     * reading resource strings through the dialog.
     */
    private val openingEvent = SuspendingEvent(false, false)

    companion object {
        const val KEY_MULTI = "multi"

        // The fragment that currently owns the upload UI. Non-null means a foreground upload is
        // showing, so show refuses to start a second one; goBackground and the finally block of
        // doUpload set it back to null.
        private var dialogInstance: MfProgressDialog? = null
        // Continuation of doUpload while it waits for a button press; every resume site clears it
        // afterwards, so a stored continuation is resumed once.
        private var continuationTask: Continuation<ContinuationStatus>? = null
        // One canceller shared by all dialogs: the cancel-upload button trips it, doUpload resets
        // it before each attempt and reads its cancelled flag to choose the error message.
        private val dialogCanceller = NwUpload.UploadCanceller()

        // True while a dialog is registered or while the uploader reports canEmergencyUpload;
        // false when there is neither a dialog nor an uploader.
        val isBusy: Boolean
            get() = dialogInstance != null
                || VfVideoFileManager.instance.uploader?.canEmergencyUpload ?: false

        // Returns a one-element list, or an empty list when the uploader, its status database or a
        // record for the ticket is missing.
        private fun getRecordForTicket(ticket: String): Collection<VfUploadStatusDB.Record> {
            val uploader = VfVideoFileManager.instance.uploader
            val record = uploader?.statusDb?.getByTicket(ticket) ?: return listOf()
            return arrayListOf(record)
        }

        // Records with status SS_NOT_DONE; an empty list when the uploader or its database is
        // missing.
        private fun getAllRecordToBeUploaded(): Collection<VfUploadStatusDB.Record> {
            val uploader = VfVideoFileManager.instance.uploader
            return uploader?.statusDb?.getByStatus(VfUploadStatusDB.SS_NOT_DONE) ?: listOf()
        }

        // Single-upload mode; a lambda is passed instead of a list so doUpload can query the
        // ticket again after a failed attempt.
        suspend fun uploadByTicket(ticket: String): ForegroundUploadResult {
            return show(false) { getRecordForTicket(ticket) }
        }

        suspend fun uploadOnLogout(): ForegroundUploadResult {
            if (getAllRecordToBeUploaded().isEmpty()) {
                // Skip if nothing to upload
                return ForegroundUploadResult.OK
            }
            // The lambda queries again once the dialog is open, so the first attempt uses the list
            // as it stands then, not the one checked above.
            return show(true) { getAllRecordToBeUploaded() }
        }

        // Outcomes handed back to the suspended doUpload: CONFIRM comes from the single-mode
        // confirm button, CANCEL, IGNORE and RETRY from the multi-mode buttons, and CANCEL also
        // when no dialog is left to ask.
        private enum class ContinuationStatus {
            CONFIRM, CANCEL, IGNORE, RETRY
        }

        private suspend fun show(isMulti: Boolean, getList: () -> Collection<VfUploadStatusDB.Record>): ForegroundUploadResult {
            // Double instantiation is not allowed.
            if (dialogInstance != null) {
                // Returns without touching the running upload or its dialog.
                return ForegroundUploadResult.FATAL_ERROR
            }

            // Prepare fragment initialization argument
            val args = Bundle()
            args.putBoolean(KEY_MULTI, isMulti)

            // Instantiate a dialog on main thread
            withContext(Dispatchers.Main) {
                // Cleared before the new dialog exists, so a cancel left over from an earlier run
                // does not abort this one.
                dialogCanceller.reset()
                val fragment = MfProgressDialog()
                fragment.arguments = args
                // The cast throws if the tracked activity is not a FragmentActivity, and that
                // happens before dialogInstance is set.
                val currentActivity = UiCurrentActivityManager.getInstance().currentActivity as FragmentActivity
                fragment.show(currentActivity.supportFragmentManager, "MfProgressDialog")
                // show only commits the fragment transaction, so onCreateDialog runs later and
                // finds dialogInstance already equal to itself.
                dialogInstance = fragment
            }

            // Runs in the caller's context; UI work inside doUpload is sent to the main thread
            // through mainThread.
            return doUpload(isMulti, getList)
        }

        // Returns OK on success, on an empty re-query or on CONFIRM; otherwise it returns
        // CANCELED, ERROR_BUT_IGNORED or FATAL_ERROR. On every exit the finally block closes the
        // dialog and clears dialogInstance, so a later show can start.
        private suspend fun doUpload(isMulti: Boolean, getList: () -> Collection<VfUploadStatusDB.Record>): ForegroundUploadResult {
            try {
                CmLog.debug("MfProgressDialog:doUpload -- enter")

                // Wait for dialog opening, to confirm the strings in dialog model is ready to use
                dialogInstance?.openingEvent?.waitOne()
                // Queried only after the dialog is open; in single mode the first record's ticket
                // is kept for the cancel branch below.
                var list = getList()
                // For single upload, keep record's ticket
                val ticket = if (isMulti) null else list.firstOrNull()?.ticket
                val video = VfVideoFileManager.instance
                val uploader = video.uploader

                if (uploader == null) {
                    CmLog.debug("MfProgressDialog:doUpload -- fatal error")
                    dialogInstance?.closeDialog()
                    return ForegroundUploadResult.FATAL_ERROR
                }

                while (true) {
                    CmLog.debug("MfProgressDialog:doUpload -- loop top")

                    // Reset on each attempt so a cancel from the previous try does not stop a
                    // retry at once.
                    dialogCanceller.reset()
                    // The progress callback uses mainThread, so the uploading thread waits for
                    // each UI update to finish before it goes on.
                    val result = uploader.emergencyUpload(
                        list,
                        dialogCanceller,
                        { progress: VfVideoFileManager.IMultiUploadingProgress ->
                            mainThread {
                                dialogInstance?.model?.updateProgress(progress)
                            }
                        }
                    )

                    if (result.isSucceeded) {
                        CmLog.debug("MfProgressDialog:doUpload -- succeeded")

                        return ForegroundUploadResult.OK
                    }

                    // Queried again so that a retry sends what getList returns after the failed
                    // attempt, and an empty result ends with OK.
                    list = getList()
                    if (list.isEmpty()) {
                        // This case is doubtful, but just in case
                        CmLog.debug("MfProgressDialog:doUpload -- succeeded <-- decriminalized")

                        return ForegroundUploadResult.OK
                    }

                    // Wait a confirmation in suspending way
                    val status = suspendCoroutine<ContinuationStatus> { continuation ->
                        continuationTask = continuation

                        // Show message on dialog, and wait a confirmation.
                        mainThread {
                            // apply returns the dialog, so the run branch below is taken only when
                            // no dialog is registered, for example after goBackground cleared it.
                            dialogInstance?.apply {
                                // Show upload error message
                                val errorMessage =
                                    if (isMulti) {
                                        if (dialogCanceller.cancelled) {
                                            getResourceString(R.string.MMJNT_LSTR_VIDEO_ERR_CANCELLED_MULTI)
                                        } else {
                                            // result.errorCount fills the resource's placeholder
                                            // after formatResourceString turns %@ into %s.
                                            formatResourceString(R.string.MMJNT_LSTR_VIDEO_ERR_NOT_UPLOADED_MULTI, result.errorCount)
                                        }
                                    } else {
                                        if (dialogCanceller.cancelled) {
                                            // Revert the status to INIT, so that user can try again.
                                            if (ticket != null) {
                                                // The database update comes first and the observer
                                                // event follows with the same ticket and INIT; both
                                                // run on the main thread inside mainThread.
                                                uploader.statusDb.updateStatusByTicket(ticket, VfUploadStatusDB.Status.INIT)
                                                uploader.observer.fireEvent(ticket, VfUploadStatusDB.Status.INIT, null)
                                            }

                                            getResourceString(R.string.MMJNT_LSTR_VIDEO_ERR_CANCELLED)
                                        } else {
                                            getResourceString(R.string.MMJNT_LSTR_VIDEO_ERR_NOT_UPLOADED)
                                        }
                                    }
                                // Also stored in errorMessage so a replacing dialog shows it
                                // again; the coroutine stays suspended until a button resumes it.
                                model.showMessage(errorMessage)
                            } ?: run {
                                // No dialog to confirm with: treat as cancelled
                                continuationTask?.resume(ContinuationStatus.CANCEL)
                                continuationTask = null
                            }
                        }
                    }
                    // Single mode shows only confirm and multi mode only cancel, ignore and retry,
                    // so the branches reached depend on isMulti.
                    return when (status) {
                        ContinuationStatus.CONFIRM -> {
                            CmLog.debug("MfProgressDialog:doUpload -- error --> confirmed (single-upload mode")

                            // Pretend OK although the upload failed.
                            return ForegroundUploadResult.OK
                        }
                        ContinuationStatus.CANCEL -> {
                            CmLog.debug("MfProgressDialog:doUpload -- error --> cancelled")

                            return ForegroundUploadResult.CANCELED
                        }
                        ContinuationStatus.IGNORE -> {
                            CmLog.debug("MfProgressDialog:doUpload -- error --> ignored")
                            return ForegroundUploadResult.ERROR_BUT_IGNORED
                        }
                        else -> {
                            // Retry --> goto next iteration
                            mainThread {
                                // Puts the dialog back on its progress panel with zeroed counters
                                // before the next emergencyUpload.
                                dialogInstance?.model?.resetMessage()
                            }
                            continue
                        }
                    }
                }
            } finally {
                CmLog.debug("MfProgressDialog:doUpload -- finally block")

                // closeDialog does nothing here once goBackground has already cleared
                // dialogInstance.
                dialogCanceller.reset()
                dialogInstance?.closeDialog()
                dialogInstance = null
            }
        }

        // Blocks the calling thread until proc has run on the main dispatcher.
        fun mainThread(proc: () -> Unit) {
            runBlocking(Dispatchers.Main) {
                proc()
            }
        }
    }

    fun closeDialog() {
        // dismissAllowingStateLoss may fail; errors are ignored.
        mainThread {
            try {
                dismissAllowingStateLoss()
            } catch (e: Throwable) {
                // nop
            }
        }
    }

    /**
     * dialogInstance is cleared before dismissing, so the upload keeps running without UI:
     * progress updates hit null, a later failure resumes with CANCEL, and onResume dismisses any
     * instance that comes back.
     */
    private fun goBackground() {
        // Make the dialog background
        dialogInstance = null
        dismissAllowingStateLoss()
    }

    /**
     * Each of these four resumes the pending doUpload and clears the stored continuation; with
     * nothing pending it does nothing.
     */
    private fun cancel() {
        continuationTask?.resume(ContinuationStatus.CANCEL)
        continuationTask = null
    }

    private fun confirm() {
        continuationTask?.resume(ContinuationStatus.CONFIRM)
        continuationTask = null
    }

    private fun ignore() {
        continuationTask?.resume(ContinuationStatus.IGNORE)
        continuationTask = null
    }

    private fun retry() {
        continuationTask?.resume(ContinuationStatus.RETRY)
        continuationTask = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Alive this instance even if screen orientation is changed.
        CmLog.debug("MfProgressDialog:onCreateDialog ($this)")
        // Keeps model, control and openingEvent across configuration changes; onDestroyView checks
        // this flag.
        retainInstance = true

        val dialog = object : Dialog(requireActivity(), R.style.UiProgressRingTheme) {
            // Consuming every key, back included, together with setCancelable(false), leaves the
            // dialog to be closed only by code or the background checkbox.
            override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
                return true
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
                return true
            }
        }

        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
        // Set before Control is built, because Control's init reads isMulti to choose which
        // buttons to show.
        model.isMulti = arguments?.getBoolean(KEY_MULTI) ?: false
        dialog.setContentView(R.layout.dialog_media_progress_dialog)
        control = Control(dialog)

        // Inherit values from the previous instance.
        if (dialogInstance == null || dialogInstance == this) {
            model.initByPreviousModel(null)
        } else {
            model.initByPreviousModel(dialogInstance!!.model)
            dialogInstance = this
        }

        // Signalled after views and model are ready, so the waitOne in doUpload can go on to read
        // strings through this fragment.
        GlobalScope.launch {
            openingEvent.set()
        }

        return dialog
    }

    override fun onDestroyView() {
        // For dialog fragment on screen rotation, the dialog should not dismiss on destroying view.
        if (retainInstance) {
            // With no dismiss message, tearing down the dialog on rotation does not dismiss the
            // retained fragment.
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun onResume() {
        CmLog.debug("MfProgressDialog:onResume")

        super.onResume()
        // Dismiss this dialog if its instance does not exist.
        if (dialogInstance == null) {
            // This catches instances that resume after goBackground or the finally block of
            // doUpload has cleared the registration.
            dismissAllowingStateLoss()
        }
    }

    internal fun getResourceString(id: Int): String {
        return resources.getString(id)
    }

    /**
     * Example: a resource "Sent %@ of %@" becomes "Sent %s of %s".
     */
    internal fun getResourceFormatString(id: Int): String {
        // "%@" is specific to Cocoa. String.format in Java needs "%s".
        return getResourceString(id).replace("%@", "%s")
    }

    internal fun formatResourceString(id: Int, vararg args: Any?): String {
        return String.format(getResourceFormatString(id), *args)
    }

    inner class Control(val dialog: Dialog) {
        /**
         * Views are looked up lazily from the dialog's content on first use, so Control must be
         * built after setContentView.
         */
        val mainPanel by lazy { dialog.findViewById<ViewGroup>(R.id.dfp_mainPanel) }
        val bytesProgressBar by lazy { dialog.findViewById<ProgressBar>(R.id.dfp_bytesProgress) }
        val bytesProgressText by lazy { dialog.findViewById<TextView>(R.id.dfp_bytesProgressText) }
        val filesProgressPane by lazy { dialog.findViewById<ViewGroup>(R.id.dfp_filesProgressPane) }
        val filesProgressBar by lazy { dialog.findViewById<ProgressBar>(R.id.dfp_filesProgress) }
        val filesProgressText by lazy { dialog.findViewById<TextView>(R.id.dfp_filesProgressText) }
        val checkBackgroundPane by lazy { dialog.findViewById<ViewGroup>(R.id.dfp_checkBackgroundPane) }
        val checkBackground by lazy { dialog.findViewById<CheckBox>(R.id.dfp_checkBackground) }
        val cancelUploadTaskButton by lazy { dialog.findViewById<Button>(R.id.dfp_cancelUploadTaskButton) }
        val messagePanel by lazy { dialog.findViewById<ViewGroup>(R.id.dfp_messagePanel) }
        val messageText by lazy { dialog.findViewById<TextView>(R.id.dfp_messageText) }
        val confirmButton by lazy { dialog.findViewById<Button>(R.id.dfp_confirmButton) }
        val cancelButton by lazy { dialog.findViewById<Button>(R.id.dfp_cancelButton) }
        val retryButton by lazy { dialog.findViewById<Button>(R.id.dfp_retryButton) }
        val ignoreButton by lazy { dialog.findViewById<Button>(R.id.dfp_ignoreButton) }

        /**
         * Starts on the progress panel; the two modes wire separate button sets, and the
         * cancel-upload button is wired in both.
         */
        init {
            messagePanel.hide()

            if (model.isMulti) {
                checkBackgroundPane.hide()

                // Register event to cancel
                cancelButton.setOnClickListener {
                    cancel()
                }

                // Register event to ignore
                ignoreButton.setOnClickListener {
                    ignore()
                }

                // Register event to retry
                retryButton.setOnClickListener {
                    retry()
                }

                confirmButton.hide()
            } else {
                // Single mode has no file counter, and its checkbox moves the upload to the
                // background instead of offering cancel, ignore and retry.
                filesProgressPane.hide()

                // Register event to send to background
                checkBackground.setOnCheckedChangeListener { _, isChecked -> if (isChecked) goBackground() }

                // Register event for confirmation
                confirmButton.setOnClickListener {
                    confirm()
                }

                ignoreButton.hide()
                cancelButton.hide()
                retryButton.hide()
            }

            // Register event to cancel uploading
            cancelUploadTaskButton.setOnClickListener {
                CmLog.debug("MfProgressDialog: Cancel upload button tapped.")
                // Only trips the shared canceller; doUpload reads its cancelled flag after
                // emergencyUpload returns to choose the cancelled message.
                dialogCanceller.cancel()
            }
        }

        fun View.show() {
            this.visibility = View.VISIBLE
        }

        fun View.hide() {
            this.visibility = View.GONE
        }

        /**
         * The message panel and the progress panel are shown one at a time.
         */
        fun showMessage(msg: String) {
            messageText.text = msg
            messagePanel.show()
            mainPanel.hide()
        }

        fun resetMessage() {
            messagePanel.hide()
            mainPanel.show()
        }
    }

    /**
     * Helper to change progress text and bar
     */
    inner class Model : VfVideoFileManager.IMultiUploadingProgress {

        /* View-model version of IUploadProgress */
        inner class UploadProgress : VfVideoFileManager.IUploadProgress {
            /**
             * Plain holder that Model fills and reads percent from.
             */
            override var bytesSent = 0L
            override var totalBytesToSend = 0L
        }

        /**
         * Lazy because resources are reachable only once the fragment is attached.
         */
        private val mStringFormatInBytes by lazy {
            getResourceFormatString(R.string.MMJNT_LSTR_VIDEO_FORMAT_PROGRESS_IN_BYTES)
        }
        private val mStringFormatInFiles by lazy {
            getResourceFormatString(R.string.MMJNT_LSTR_VIDEO_FORMAT_PROGRESS_IN_FILES)
        }

        /** Whether multiple files are uploaded. */
        var isMulti = false

        /** Error message if an upload fails. null if no error. */
        var errorMessage: String? = null

        // Takes effect only for multiple uploading tasks.
        override var uploadedCount = 0
        /**
         * Kept at zero in single mode, because setFilesProgress returns early there.
         */
        override var errorCount = 0
        override var totalCount = 0

        /**
         * currentFile and currentFileProgress are the same object; setBytesProgress writes through
         * the concrete one.
         */
        val currentFileProgress = UploadProgress()
        override val currentFile = currentFileProgress

        /**
         * Decimal kilobytes, truncated, with locale grouping: 1,234,567 bytes gives "1,234 KB" in
         * an English locale.
         */
        fun stringInKb(size: Long): String {
            return String.format("%,d KB", size / 1000)
        }

        /**
         * 12345 gives "12,345" in an English locale.
         */
        fun stringDecimal(c: Int): String {
            return String.format("%,d", c)
        }

        /**
         * A non-null src copies every counter and the message from the replaced instance's model.
         * Either way the result is then drawn: the message if one is stored, otherwise both
         * progress bars.
         */
        fun initByPreviousModel(src: Model?) {
            if (src != null) {
                errorMessage = src.errorMessage
                uploadedCount = src.uploadedCount
                errorCount = src.errorCount
                totalCount = src.totalCount
                currentFile.bytesSent = src.currentFile.bytesSent
                currentFile.totalBytesToSend = src.currentFile.totalBytesToSend
            }

            if (errorMessage == null) {
                setBytesProgress(currentFile.bytesSent, currentFile.totalBytesToSend)
                setFilesProgress(uploadedCount, errorCount, totalCount)
            } else {
                showMessage(errorMessage!!)
            }
        }

        /**
         * A report with a current file updates only the byte bar. One without it updates the file
         * counters and, unless finished, zeroes the byte bar between files.
         */
        fun updateProgress(progress: VfVideoFileManager.IMultiUploadingProgress) {
            val currentFile = progress.currentFile
            if (currentFile != null) {
                setBytesProgress(currentFile.bytesSent, currentFile.totalBytesToSend)
            } else {
                if (!progress.isFinished) {
                    setBytesProgress(0, 0)
                }
                setFilesProgress(progress.uploadedCount, progress.errorCount, progress.totalCount)
            }
        }

        /**
         * Stored even when control is null, so initByPreviousModel can draw them later.
         */
        private fun setBytesProgress(bytes: Long, total: Long) {
            currentFileProgress.bytesSent = bytes
            currentFileProgress.totalBytesToSend = total

            control?.let {
                it.bytesProgressBar.progress = currentFileProgress.percent
                it.bytesProgressText.text = String.format(
                    mStringFormatInBytes,
                    stringInKb(bytes),
                    stringInKb(total)
                )
            }
        }

        private fun setFilesProgress(uploaded: Int, error: Int, total: Int) {
            if (!isMulti) {
                return
            }

            totalCount = total
            uploadedCount = uploaded
            errorCount = error

            // isFinished and processedCount are read from this model after the new counts are
            // stored.
            if (!isFinished) {
                setBytesProgress(0, 0)
            }

            control?.let {
                // Example: processedCount 3 of totalCount 8 gives 300 / 8 = 37 by integer
                // division; totalCount 0 gives 0 instead of dividing by zero.
                it.filesProgressBar.progress = if (totalCount > 0) processedCount * 100 / totalCount else 0
                it.filesProgressText.text = String.format(
                    mStringFormatInFiles,
                    stringDecimal(uploadedCount),
                    stringDecimal(errorCount),
                    stringDecimal(totalCount)
                )
            }
        }

        /**
         * Stored first so a replacing instance can show it again through initByPreviousModel.
         */
        fun showMessage(msg: String) {
            errorMessage = msg
            control?.showMessage(msg)
        }

        /**
         * Used before a retry: clears the message and zeroes both bars before switching the panels
         * back.
         */
        fun resetMessage() {
            errorMessage = null
            setBytesProgress(0, 0)
            setFilesProgress(0, 0, 0)
            control?.resetMessage()
        }
    }
}
