/*
 * Shows a full-screen, non-cancelable download progress dialog and acts as the progress callback
 * for an LbDownloadUtil download task. The task arrives through setCancelableTask and gets this
 * fragment back in onCreateDialog. Its progress calls update both the views and the backup fields,
 * and those fields rebuild the views when the retained fragment's dialog is recreated. The cancel
 * button cancels the task, with interruption, on the UI thread.
 */
package com.zenvitec.mazec.purchase.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbDownloadUtil;

public class UiDownloadProgress extends DialogFragment implements LbDownloadUtil.ILbDownloadUtilProgress {

    Dialog                      m_dlg;

    TextView                    m_cancelButton;
    TextView                    m_dlLabel;
    ProgressBar                 m_progressBar;
    LbDownloadUtil.LbDownloadTask m_task;

    /* バックアップ用変数群 */
    int                         m_cancelButtonVisibility = View.VISIBLE;
    /**
     * Backup fields mirror what the views show so onCreateDialog can restore them; m_downloadSize
     * is the running total of increments.
     */
    boolean                     m_indeterminate          = false;
    int                         m_maxSize                = 0;
    int                         m_downloadSize           = 0;

    public UiDownloadProgress() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        m_dlg = new Dialog(getActivity()) {
            /**
             * バックキーを処理しない
             */
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Consumes every key press, the back key included, so only the cancel button can
                // end the download.
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                return true;
            }
        };

        // A transparent window background lets the full-screen layout draw its own backdrop.
        m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dlg.setCancelable(false);
        m_dlg.setContentView(getActivity().getLayoutInflater().inflate(RHelper.getResource("layout.dialog_download_progress_mazec"), null));
        m_dlg.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        m_progressBar = (ProgressBar)m_dlg.findViewById(RHelper.getResource("id.progressBar"));
        // Restores saved progress on a fresh bar that starts at 0; e.g. max 1000 and 500
        // downloaded gives a bar at 500 of 1000.
        m_progressBar.setIndeterminate(m_indeterminate);
        if (!m_indeterminate) {
            m_progressBar.setMax(m_maxSize);
            m_progressBar.incrementProgressBy(m_downloadSize);
        }

        m_cancelButton = (TextView)m_dlg.findViewById(RHelper.getResource("id.progressCancelButton"));
        m_cancelButton.setVisibility(m_cancelButtonVisibility);
        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_task != null) {
                    try {
                        // cancel(true) may interrupt the worker thread; the call is posted through
                        // CmTaskManager and any failure to post is logged.
                        CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                m_task.cancel(true);
                            }
                        });
                    }
                    catch(Exception e) {
                        CmLog.error(e);
                    }
                }
            }
        });

        // Points the task at this instance so its progress calls reach the current views after
        // recreation.
        if (m_task != null) {
            m_task.setUiDownloadProgress(this);
        }

        m_dlLabel = (TextView)m_dlg.findViewById(RHelper.getResource("id.progressText"));

        m_dlg.show();
        return m_dlg;
    }

    public void setCancelButtonVisibility(int visibility) {
        // Stored first so a dialog created later shows the same visibility.
        m_cancelButtonVisibility = visibility;
        if (m_cancelButton != null) {
            m_cancelButton.setVisibility(visibility);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void setCancelableTask(LbDownloadUtil.LbDownloadTask task) {
        m_task = task;
    }

    @Override
    public void setProgress(int maxSize, int downloadSize) {
        // downloadSize is an increment, not a total: with max 1000, calls with 200 and then 300
        // leave 500. A changed max updates the bar without resetting its progress.
        if (m_maxSize != maxSize) {
            m_maxSize = maxSize;
            if (m_progressBar != null) {
                m_progressBar.setMax(maxSize);
            }
        }

        m_downloadSize += downloadSize;
        if (m_progressBar != null) {
            m_progressBar.incrementProgressBy(downloadSize);
        }
    }

    @Override
    public void setProgressBarIndeterminate(boolean indeterminate) {
        m_indeterminate = indeterminate;
        if (m_progressBar != null) {
            m_progressBar.setIndeterminate(indeterminate);
        }
    }

    public void setDownloadLabel(String text){
        if(m_dlLabel != null){
            m_dlLabel.setText(text);
        }
    }

    public boolean isShowing() {
        // false before the first onCreateDialog, when no dialog exists yet.
        return m_dlg != null ? m_dlg.isShowing() : false;
    }
}
