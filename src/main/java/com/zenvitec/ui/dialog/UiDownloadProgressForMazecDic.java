/*
 * Shows the same full-screen, key-swallowing, non-cancelable download progress dialog as the plain
 * progress fragment, adding a text label and a check of whether the dialog is showing. The
 * download code links a task with setCancelableTask and reports through setProgress and
 * setProgressBarIndeterminate; each setter caches its value in a field and touches a view only
 * once one exists, so settings made before onCreateDialog are applied when it builds the views.
 * The built dialog is kept in m_dlg for isShowing.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButtonHeader;

public class UiDownloadProgressForMazecDic extends DialogFragment implements LbDownloadUtil.ILbDownloadUtilProgress {

	/**
	 * Null until onCreateDialog runs, so isShowing reports false before then.
	 */
	Dialog				m_dlg;
	ProgressBar         m_progressBar;
	TextView			m_dlLabel;
	
	UiButtonHeader      m_cancelButton;
	LbDownloadUtil.LbDownloadTask m_task;
	int                 m_cancelButtonVisibility = View.VISIBLE;
	boolean             m_indeterminate = false;
	int                 m_maxSize = 0;
	/**
	 * Running sum of every downloadSize increment passed to setProgress.
	 */
	int                 m_downloadSize = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		setRetainInstance(true);
		// キー操作をすべて無視するダイアログ
		m_dlg = new Dialog(this.getActivity()) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				return true;
			}
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				return true;
			}
		};
		
		m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dlg.setCancelable(false);
        m_dlg.setContentView(this.getActivity().getLayoutInflater().inflate(R.layout.dialog_download_progress, null));
        m_dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        m_dlLabel = (TextView)m_dlg.findViewById(R.id.progressText);
		m_progressBar = (ProgressBar)m_dlg.findViewById(R.id.progressBar);
		m_progressBar.setIndeterminate(m_indeterminate);
		if(!m_indeterminate){
			m_progressBar.setMax(m_maxSize);
			// Restores the accumulated total on the new bar so a recreated dialog continues from
			// the same point.
			m_progressBar.incrementProgressBy(m_downloadSize);
		}
		m_cancelButton = (UiButtonHeader)m_dlg.findViewById(R.id.progressCancelButton);
		m_cancelButton.setTitle(R.string.Button_Cancel_J);
		m_cancelButton.setImageResource(R.drawable.control_button_header_blue);
		m_cancelButton.setVisibility(m_cancelButtonVisibility);
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_task != null){
					// Pressing cancel does nothing while no task is linked.
					m_task.cancel(true);
				}
			}
		});
		if(m_task != null){
			m_task.setUiDownloadProgress(this);
		}
		m_dlg.show();
        return m_dlg; 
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
            // Prevents the retained fragment from being dismissed as its dialog is destroyed with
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
		if(m_maxSize != maxSize) {
			m_maxSize = maxSize;
			if(m_progressBar != null){
				m_progressBar.setMax(m_maxSize);
			}
		}
		// A delta, not a total: setProgress(200, 50) twice gives a stored total of 100 and a bar
		// increased by 100.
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

	/**
	 * The label text is not cached, so a call made before onCreateDialog is lost, as is the text
	 * when the views are rebuilt.
	 */
	public void setDownloadLabel(String str) {
		if(m_dlLabel!=null)
			m_dlLabel.setText(str);
	}
	
	public boolean isShowing()
	{
		if(m_dlg!=null)
		{
			return m_dlg.isShowing();
		}
		return false;
	}
}
