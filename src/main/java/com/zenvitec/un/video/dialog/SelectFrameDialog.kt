/*
 * Lets the user pick a frame of a video and turns that frame into an image blob. On creation, the
 * ticket and start position come from the arguments. The video file is resolved in a background
 * coroutine, and the selector and Done button appear on the main thread once it arrives. Done
 * starts an AmvFrameExtractor at the chosen position and passes each converted blob to
 * onThumbnailCreatedListener. The base Done handling runs only after the extraction finishes with
 * a blob. Cancel and dismiss stop or release the extractor, the selector and the source.
 */
package com.zenvitec.un.video.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.zenvitec.cm.Blob
import com.zenvitec.cm.ImageUtils
import com.zenvitec.lib.utils.FuncyListener2
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.dialog.UiDialog
import com.zenvitec.un.video.UnVideoSource
import com.zenvitec.un.video.UnVideoUnit
import com.zenvitec.video.AmvFrameExtractor
import com.zenvitec.video.AmvFrameSelectorView
import com.zenvitec.video.AmvMediaInfo
import com.zenvitec.video.FitMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectFrameDialog: UiDialog(), UnVideoUnit.IClosableDialog {

    /**
     * Set only when a ticket argument exists. It is cleared in onDismiss, and the background
     * callback checks it to skip UI work after dismissal.
     */
    private var source: UnVideoSource?      = null
    internal var sourceFile: File?           = null
    internal lateinit var frameSelectorView: AmvFrameSelectorView
    var thumbnailPosition: Long             = 0
        private set

    internal var extractor: AmvFrameExtractor? = null

    val onThumbnailCreatedListener = FuncyListener2<SelectFrameDialog, Blob, Unit>()

    /**
     * In milliseconds, as stored by newInstance. It is 0 when the argument is missing.
     */
    private val initialPosition get() =
        this.arguments?.getLong(KEY_INITIAL_POSITION) ?: 0L
    private val ticket get() =
        this.arguments?.getString(KEY_TICKET)

    override fun forceClose() {
        this.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this.mViewId            = R.layout.dialog_video_select_frame
        val dialog              = super.onCreateDialog(savedInstanceState)
        this.frameSelectorView  = dialog.findViewById(R.id.videoFrameSelectorView)
        this.frameSelectorView.framePosition = this.initialPosition

        val progressRing        = dialog.findViewById<ProgressBar>(R.id.dvs_progressRing)
        val errorMessage        = dialog.findViewById<TextView>(R.id.dvs_errorMessage)
        val doneButton          = dialog.findViewById<View>(R.id.dlg_right_button)
        // Hidden until the file is resolved, so Done cannot be pressed while sourceFile is still
        // null.
        doneButton.visibility   = View.INVISIBLE

        ticket?.also {
            this.source         = UnVideoSource(it, true)
            GlobalScope.launch {
                // Runs off the main thread. A null result means the file could not be obtained,
                // and the error message is shown.
                val file        = this@SelectFrameDialog.source!!.getFileAsync()
                withContext(Dispatchers.Main) {
                    // The dialog was dismissed while the file was loading, so its views must not
                    // be touched.
                    if (this@SelectFrameDialog.source == null) return@withContext
                    progressRing.visibility = View.GONE
                    if (file == null) {
                        errorMessage.visibility = View.VISIBLE
                    } else {
                        this@SelectFrameDialog.sourceFile  = file
                        frameSelectorView.visibility       = View.VISIBLE
                        frameSelectorView.setSource(file)
                        doneButton.visibility              = View.VISIBLE
                    }
                }
            }
        }

        return dialog
    }

    //--------------------------------------------------------------------------------
    // ダイアログ制御
    //--------------------------------------------------------------------------------

    override fun onDone(view: View?) {
        sourceFile?.also {
            // A non-null extractor means an extraction is already running, so repeated Done taps
            // are ignored.
            if (extractor != null) return

            // The position is captured at tap time, so later moves of the selector do not affect
            // this extraction.
            thumbnailPosition   = frameSelectorView.framePosition

            val extractor = AmvFrameExtractor()
            // Asks the extractor to fit the frame into the HD720 size derived from the video's own
            // width and height.
            extractor.chanceForSettingThumbnailSize.add(null ) { sender, videoSize ->
                val hd = AmvMediaInfo.calcHD720Size(videoSize.width, videoSize.height)
                sender.setSizingHint(FitMode.Fit, hd.width, hd.height)
            }
            // Written by the retrieval callback and read by the finish callback, so Done succeeds
            // only if at least one blob was produced.
            var success = false     // サムネイル生成に成功したか
            extractor.onThumbnailRetrievedListener.add(null) { _, _, value ->
                val cmBlob = ImageUtils.createBlobFromBitmap(value)
                if (cmBlob != null) {
                    success = true
                    onThumbnailCreatedListener(this, cmBlob)
                }
            }
            // When the extraction is not finished (for example, cancelled) or no blob was made,
            // the dialog stays open. In every case the extractor is disposed and cleared so Done
            // can be tried again.
            extractor.onFinishedListener.add(null) { _, finished ->
                if (finished && success) super.onDone(view)

                this@SelectFrameDialog.extractor?.dispose()
                this@SelectFrameDialog.extractor = null
            }
            extractor.getThumbnail(it, thumbnailPosition)
            this.extractor = extractor
        }
    }

    override fun onCancel(view: View?) {
        // Stops a running extraction before the base cancel handling runs.
        this.extractor?.cancel()
        super.onCancel(view)
    }

    override fun onDismiss(dialog: DialogInterface) {

        // Drops all subscribers so no blob reaches callers after dismissal.
        this.onThumbnailCreatedListener.reset()
        this.frameSelectorView.dispose()
        this.extractor?.dispose()

        this.source?.release()
        // Clearing the source also tells a pending file-loading callback to do nothing.
        this.source = null
        super.onDismiss(dialog)
    }

    //--------------------------------------------------------------------------------
    // SaveInstance
    //--------------------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after the base state so that UiDialog sees its reconstruct flag on restore.
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true)
    }

    companion object {

        //--------------------------------------------------------------------------------
        // インスタンス生成
        //--------------------------------------------------------------------------------

        private const val KEY_TICKET            = "ticket"
        private const val KEY_INITIAL_POSITION  = "initialPos"

        @JvmStatic
        fun newInstance(ticket: String, initialPosition: Double): SelectFrameDialog {
            return SelectFrameDialog().also {
                it.arguments = Bundle().apply {
                    // The position is given in seconds and stored as whole milliseconds; for
                    // example, 2.5 becomes 2500 and 1.0004 becomes 1000.
                    putLong(KEY_INITIAL_POSITION, (initialPosition * 1000).toLong())     // ミリ秒で扱う
                    // Stored as Serializable but read back with getString; a String value
                    // satisfies both.
                    putSerializable(KEY_TICKET, ticket)
                }
            }
        }
    }

}
