/*
 * Shows a full-screen, transparent, non-cancelable download progress dialog that swallows every
 * key event and offers a cancel button for the download task. The download code drives it through
 * ILbDownloadUtilProgress: setCancelableTask links the task, then setProgress and
 * setProgressBarIndeterminate update it. Each setter stores its value in a field and applies it to
 * a view only when one exists, so values set before onCreateDialog, or before a retained instance
 * is recreated, are replayed when the views are built.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButtonHeader;

public class UiDownloadProgress extends DialogFragment implements LbDownloadUtil.ILbDownloadUtilProgress {

	ProgressBar         m_progressBar;
	UiButtonHeader      m_cancelButton;
	LbDownloadUtil.LbDownloadTask m_task;
	int                 m_cancelButtonVisibility = View.VISIBLE;
	boolean             m_indeterminate = false;
	int                 m_maxSize = 0;
	/**
	 * Cumulative total of the downloadSize increments passed to setProgress, not the last one.
	 */
	int                 m_downloadSize = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		setRetainInstance(true);
		// キー操作をすべて無視するダイアログ
		Dialog dialog = new Dialog(this.getActivity()) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				return true;
			}
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				return true;
			}
		};
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(this.getActivity().getLayoutInflater().inflate(R.layout.dialog_download_progress, null));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		m_progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar);
		m_progressBar.setIndeterminate(m_indeterminate);
		if(!m_indeterminate){
			m_progressBar.setMax(m_maxSize);
			// Replays the accumulated total onto the fresh bar so a recreated dialog resumes where
			// it was.
			m_progressBar.incrementProgressBy(m_downloadSize);
		}
		m_cancelButton = (UiButtonHeader)dialog.findViewById(R.id.progressCancelButton);
		m_cancelButton.setTitle(R.string.Button_Cancel_J);
		m_cancelButton.setImageResource(R.drawable.control_button_header_blue);
		m_cancelButton.setVisibility(m_cancelButtonVisibility);
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_task != null){
					m_task.cancel(true);
				}
			}
		});
		if(m_task != null){
			// Re-registers this instance with the task each time the dialog is built.
			m_task.setUiDownloadProgress(this);
		}
        dialog.show();
        return dialog; 
    }
	
	public void setCancelButtonVisibility(final int visibility){
		m_cancelButtonVisibility = visibility;
		if(m_cancelButton != null){
			m_cancelButton.setVisibility(m_cancelButtonVisibility);
		}
	}
	
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance()){
            // Keeps the retained fragment from being dismissed when its dialog is destroyed with
            // the view.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

	@Override
	public void setCancelableTask(final LbDownloadUtil.LbDownloadTask task) {
		m_task = task;
	}

	@Override
	public void setProgress(int maxSize, int downloadSize) {
		// The max is reset only when it changes, leaving the current progress untouched.
		if(m_maxSize != maxSize) {
			m_maxSize = maxSize;
			if(m_progressBar != null){
				m_progressBar.setMax(m_maxSize);
			}
		}
		// downloadSize is a delta: after setProgress(100, 30) and setProgress(100, 20) the stored
		// total and the bar both read 50 of 100.
		m_downloadSize += downloadSize;
		if(m_progressBar != null){
			m_progressBar.incrementProgressBy(downloadSize);
		}
	}

	@Override
	public void setProgressBarIndeterminate(final boolean indeterminate) {
		m_indeterminate = indeterminate;
		if(m_progressBar != null){
			m_progressBar.setIndeterminate(m_indeterminate);
		}
	}
}
