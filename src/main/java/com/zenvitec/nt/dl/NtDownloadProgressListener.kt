/*
 * Turns download progress events into calls on a status output, such as an activity. A click on
 * the output's cancel control opens a confirmation dialog that cancels the connected
 * NtResourceDownloadManager. Both the output and the manager are held weakly, so calls do nothing
 * once either has been collected. connectManager must run before a cancel can reach a manager. The
 * instance passes itself to beginResourceDownload as the click listener.
 */
package com.zenvitec.nt.dl

import android.content.DialogInterface
import android.content.res.Resources
import android.view.View
import com.zenvitec.cm.CmUtils
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.UiCurrentActivityManager
import java.lang.ref.WeakReference

/**
 * 進捗状況の表示に適した形式に調整して出力を行う.
 */
class NtDownloadProgressListener(
    output: INtResourceDownloadStatusOutput
) :
    INtDownloadProgressListener, View.OnClickListener {
    /** ダウンロード状況を出力するオブジェクト */
    private val mRefOutput = WeakReference(output)
    /**
     * Null once the output has been garbage collected; each caller uses a safe call.
     */
    private val output: INtResourceDownloadStatusOutput? get() = mRefOutput.get()

    private var mRefDownloadManager: WeakReference<NtResourceDownloadManager>? = null
    /**
     * Null before connectManager runs or after the manager is collected; a confirmed cancel is
     * then dropped.
     */
    private val downloadManager: NtResourceDownloadManager? get() = mRefDownloadManager?.get()

    override fun connectManager(manager: NtResourceDownloadManager) {
        mRefDownloadManager = WeakReference(manager)
    }

    private val resources: Resources? get() =
        CmUtils.getApplicationContext().resources


    override fun onDownloadBegin(messageId: Int, count: Int, total: Int) {
        // If resources are null, the output is never told the download began.
        var message = resources?.getString(messageId) ?: return
        // Adds the count only for multi-item runs: count 2 and total 3 give "message (2/3)", while
        // a total of 1 or 0 leaves the message bare.
        if (total > 1) message += " ($count/$total)"
        output?.beginResourceDownload(message, this)

    }

    override fun onDownloadProgress(percent: Int) {
        output?.progressResourceDownload(percent)
    }

    /**
     * The ?: Unit keeps this expression-bodied override returning Unit when output is null.
     */
    override fun onDownloadCancelEnabled() =
        output?.setResourceDownloadCancellable() ?: Unit

    override fun onDownloadEnd() =
        output?.endResourceDownload() ?: Unit

    override fun onClick(v: View) {
        // Shows the confirmation dialog on the current activity; only the positive button cancels,
        // and any other choice does nothing.
        CmUtils.selectDialog(
            UiCurrentActivityManager.getInstance().currentActivity,
            R.string.MMJNT_LSTR_DOWNLOAD_RESOURCE_CANCEL,
            0,
            R.string.Msg_YES, R.string.Msg_NO,
            { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    downloadManager?.cancel()
                }
            },
            true
        )
    }

    companion object {
        /**
         * INtResourceDownloadStatusOutput を実装したインスタンスから、 NtDownloadProgressListener を作成します.
         * @param obj アクティビティ
         * @return NtDownloadProgressListener（該当しない場合は null）
         */
        @JvmStatic
        fun createInstance(obj: Any?): NtDownloadProgressListener? {
            // Returns null for any object that does not implement INtResourceDownloadStatusOutput,
            // so callers must handle null.
            return if (obj != null && obj is INtResourceDownloadStatusOutput) {
                NtDownloadProgressListener(obj)

            } else {
                null
            }
        }
    }

}
