/*
 * Runs a queue of dictionary downloads as an AsyncTask, then installs each downloaded file as a
 * language package. onPreExecute posts a progress dialog to the UI thread. doInBackground walks
 * the queue in insertion order, downloading each entry into its own temp directory. It records the
 * first error or a cancellation in shared fields, and then onPostExecute either shows a
 * confirmation message or calls the listener. Progress callbacks go to the dialog when it exists,
 * and otherwise to this object.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbDownloadUtil;
import com.zenvitec.mazec.purchase.LbDownloadUtil.ILbDownloadUtilProgress;
import com.zenvitec.mazec.purchase.LbDownloadUtil.LbDownloadTask;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic.OnFinishedListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NtDownloadBackgroundTaskForMazecDic extends AsyncTask<Void, Void, Void> implements ILbDownloadUtilProgress{
	
	/**
	 * Set by initWithDownloadDic as well as the constructor; passed on to showConfirmMsg.
	 */
	boolean			m_isUpdate			= false;
	boolean 		m_isCompleteMsg 	= false;
	Context 		m_context;
	OnFinishedListener m_listener;

	/**
	 * Written on the background thread by doDownload and read in onPostExecute; once true, it is
	 * never reset.
	 */
	boolean			m_error=false;
	String			m_errorMessage=null;
	int				m_contentLength=0;

	boolean 		m_canceled 			= false;
	
	final static String DOWNLOAD_TEMP_DIR="mazec_dic_dl";
	final static String DOWNLOAD_TEMP_FILE="download_dic";

	/**
	 * Key is the language key, used for the label and the "UpdateDic:" preference; value is the id
	 * handed to the downloader.
	 */
	LinkedHashMap<String, String> 	m_downloadDic;
	
	UiDownloadProgress		m_downloadProgressDlg;
	ProgressBar				m_progressBar;
	ImageButton				m_cancelBtn;

	public NtDownloadBackgroundTaskForMazecDic(Context context, LinkedHashMap<String, String> downloadDic,
												boolean isUpdate, boolean isCompleteMsg,
												OnFinishedListener listener){
		m_context			= context;
		m_isUpdate 			= isUpdate;
		m_isCompleteMsg 	= isCompleteMsg;
		m_downloadDic 		= downloadDic;
		m_listener			= listener;
	
	}
	
	@Override
	protected void onPreExecute(){
		// The dialog is created in a posted Runnable, so m_downloadProgressDlg may still be null
		// when the first download starts, and progress then goes to this task.
		this.initWithDownloadDic(m_downloadDic, m_isUpdate);
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		this.doDownload(args);
		return null;
	}
	public void initWithDownloadDic(LinkedHashMap<String, String> downloadDic, boolean isUpdate){
		m_isUpdate 	= isUpdate;
		m_downloadDic 	= downloadDic;
    	CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]initWithDownloadDic");
    	try{
    		CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				public void run() {
					FragmentActivity activity = CmTaskManager.getInstance().getActivity();
					// With no activity no dialog is made, and every dialog update below is
					// skipped.
					if(activity == null){
						return;
					}
					FragmentManager fm = activity.getSupportFragmentManager();
					m_downloadProgressDlg = new UiDownloadProgress();
					m_downloadProgressDlg.setCancelable(false);
					m_downloadProgressDlg.show(fm, "Download_Progress");
				}
			});
    	}catch(Exception e){
    		CmLog.error(e, "[NtDownloadBackgroundTaskForMazecDic] initWithDownloadDic Failed.");
    	}
	}
	public boolean isSuccess(){
		return !m_error;
	}
	public String getErrorMessage(){
		return m_errorMessage;
	}
	/**
	 * Stops at the first download error or cancellation, and later entries are not attempted. An
	 * install failure only sets the error and moves on to the next entry.
	 */
	public void doDownload(Void... args){
		for(Map.Entry<String, String> entry: m_downloadDic.entrySet()) {
			String key = entry.getKey();
			String id = entry.getValue();
	    	CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : %s", key);
   	
	    	// The current activity is preferred, so resources and preferences come from a live UI
	    	// context when one exists.
	    	final Context activity;
	    	if(CmTaskManager.getInstance().getActivity() != null){
	    		activity = CmTaskManager.getInstance().getActivity();
	    	}else{
	    		activity = m_context;
	    	}
	    	
    		onDownloadStart(activity, key);
    		
			final HashMap<String, Object> result=downloadExec(activity, id);
			// A null result means no temp directory could be made, and it is reported the same way
			// as a download error.
			if(result!=null && result.containsKey("errorMessage")==false){
				final File tempDir=(File) result.get("tempDir");
				String filePath=(String) result.get("filePath");
				
				try{
					// downloadExec leaves out filePath only when the downloader returned null,
					// which is how a cancel arrives here.
					if(filePath!=null){
						SharedPreferences pref=LbInAppPurchaseUtils.getSharedPreferences(activity);
						SharedPreferences.Editor editor = pref.edit();
						// For key "ja" the flag name is "UpdateDic:ja".
						String name = "UpdateDic:"+key;
						if (pref.getString(name, null) != null) {
							editor.remove(name);// アップデートフラグを消す
						}
						
						editor.commit();
						File fp=new File(filePath);
						
						// 言語パッケージをインストール
						int ret = LangResouceManager.getInstance(activity).installLanguagePackage(fp);
						// A result of zero or less counts as failure.
						if(ret <= 0){
							m_error=true;
							m_errorMessage = activity.getResources().getString(RHelper.getResource("string.dic_register_failed_msg"));
						}
					}
					else{		// download canceled
						CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : canceled");
						m_canceled = true;
						break;
					}
					
				}catch(IOException e){
					CmLog.error(e);
					m_error=true;
					m_errorMessage = activity.getResources().getString(RHelper.getResource("string.dic_register_failed_msg"));
				}
				finally{
					// A finally block runs on break too, so the temp directory is emptied and
					// removed even when the download was canceled.
					if(tempDir!=null){
						try{
							for(File f : tempDir.listFiles()){
								f.delete();
							}
							tempDir.delete();
						}catch (Exception e) {
							CmLog.error(e);
						}
					}
				}
			} else {
		    	CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : error");				
				m_error=true;
				// An empty or null message falls back to the generic text. For "timeout", the
				// template's "%@" becomes "%s" and is then filled with "timeout".
				String errorMessage = result != null ? (String)result.get("errorMessage") : null;
				if(errorMessage != null && errorMessage.length() > 0)
					m_errorMessage = String.format( activity.getResources().getString(RHelper.getResource("string.dic_download_failed_msg_with_error")).replaceAll("%@", "%s") , errorMessage);
				else
					m_errorMessage = activity.getResources().getString(RHelper.getResource("string.dic_download_failed_msg"));
				break;
			}
			// Reached only for entries that downloaded, whether or not they installed; it puts the
			// dialog back into its idle state between entries.
			onDownloadFinish();
		}
		this.dismissProgressDlg();
	}
	/**
	 * Returns null when no temp directory exists. Otherwise the map holds tempDir plus either
	 * filePath on success, errorMessage on failure, or neither when canceled.
	 */
	public HashMap<String, Object> downloadExec(Context context, String dic_key){
		HashMap<String, Object> result=null;
		
		File tempDir=createTempDirectory(context);
		if(tempDir==null){
			return null;
		}else{
			try {
				result=new HashMap<String, Object>();
				result.put("tempDir", tempDir);
				File downloadFile=new File(tempDir, DOWNLOAD_TEMP_FILE);

				ILbDownloadUtilProgress progress = this;
				if(m_downloadProgressDlg != null){
					progress = m_downloadProgressDlg;
				}
				
				Map<String, Object> o = LbDownloadUtil.downloadWithProgressDialog(dic_key, downloadFile, progress);
				if (o == null) {
					CmLog.error("Download Cancel");
					return result;
				}
				// Assumes the downloader always sets "error" when it returns a map; a missing
				// value would throw and be caught below as an error.
				boolean downloadResult = (Boolean)o.get("error");
				if (downloadResult) {
					CmLog.error("Download Error. url=%s", dic_key);
					String err_msg = (String)o.get("errorMessage");
					if(err_msg == null) err_msg = "";
					result.put("errorMessage", err_msg);
					return result;
				}
				
				result.put("filePath", downloadFile.getAbsolutePath());

			} catch (Exception e) {
				CmLog.error(e, String.format("Download Error. url=%s", dic_key));
				// e.getMessage() may be null, and doDownload then shows the generic failure text.
				result.put("errorMessage", e.getMessage());
			}
		}
		return result;
	}
	/**
	 * createTempFile reserves a unique name, and that file is deleted so the same name can be made
	 * as a directory. Returns null if any step fails.
	 */
	private static File createTempDirectory(Context context) {
		File result=null;
		
		try {
			File tempFile=File.createTempFile(DOWNLOAD_TEMP_DIR, "", LbDownloadUtil.getTemporaryDataDirectory(context));
			try {
				LbDownloadUtil.deleteDirOrFile(tempFile);
			} catch (Exception e1) {
			}
			if (!tempFile.mkdir()) {
				CmLog.warn("cannot create temporary directory.");
			} else {
				result=tempFile;
			}
		} catch (Exception e) {
			CmLog.warn("failed to create temporary directory. : "+e.toString());
		}
		return(result);
	}

	@Override
	public void onPostExecute(Void result) {
		CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]onPostExecute");
        
		boolean shownConfirmMsg = false;
		// A cancel skips the message and reaches the listener with onFinish(true), since canceling
		// does not set m_error.
		if(m_isCompleteMsg == true && isCanceled() == false) {
		    if(isSuccess()) {
		    	String confirmMsg = m_context.getResources().getString(RHelper.getResource("string.dic_download_completed_msg"));
		       	// The listener goes to showConfirmMsg instead of being called here, so it is not
		       	// called twice.
		       	NtDownloadManagerForMazecDic.showConfirmMsg(m_context, confirmMsg, m_isUpdate, m_listener);
		       	shownConfirmMsg = true;
		    } else {
		    	NtDownloadManagerForMazecDic.showConfirmMsg(m_context, getErrorMessage(), m_isUpdate, m_listener);
		    	shownConfirmMsg = true;
		    }
		}
		
		if(shownConfirmMsg == false && m_listener != null){
			m_listener.onFinish(isSuccess());
		}
	}

	/**
	 * Lets the cancel button abort the running download task; it does nothing while m_cancelBtn is
	 * null.
	 */
	@Override
	public void setCancelableTask(final LbDownloadTask task) {
		if(m_cancelBtn != null){
			m_cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					task.cancel(true);
					
				}
			});
		}
	}

	@Override
	public void setProgress(final int maxSize, final int downloadSizeDiff) {
		if(m_progressBar != null){
			m_progressBar.setMax(maxSize);
			m_progressBar.incrementProgressBy(downloadSizeDiff);
		}
	}

	@Override
	public void setProgressBarIndeterminate(boolean b) {
		if(m_progressBar != null){
			m_progressBar.setIndeterminate(b);
		}
	}
	
	private String getDownloadLabel(Context con, String lang_key){
		return String.format("%s  %s", 
				con.getResources().getString(RHelper.getResource("string.dic_downloading_msg")),
				LbInAppPurchaseUtils.getLangLabelFromMazecLocale(lang_key)
				);
	}
	/**
	 * Posted to the UI thread because it is called from doInBackground. It names the language,
	 * shows the cancel button and switches to determinate progress.
	 */
	public void onDownloadStart(final Context context, final String lang_key){
		if(m_downloadProgressDlg != null) {
			try{
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					public void run() {
						m_downloadProgressDlg.setDownloadLabel(getDownloadLabel(context, lang_key));
						m_downloadProgressDlg.setCancelButtonVisibility(View.VISIBLE);
						m_downloadProgressDlg.setProgressBarIndeterminate(false);
					}
				});
			}catch(Exception e){
				CmLog.error(e);
			}
		}
	}
	
	public void onDownloadFinish(){
		if(m_downloadProgressDlg != null) {
			try{
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					public void run() {
						if(m_downloadProgressDlg.isShowing()){
							m_downloadProgressDlg.setCancelButtonVisibility(View.INVISIBLE);
							m_downloadProgressDlg.setProgressBarIndeterminate(true);
						}
					}
				});
			}catch(Exception e){
				CmLog.error(e);
			}
		}
	}

	/**
	 * The field is cleared inside the Runnable, so it stays non-null until the UI thread runs it.
	 */
	public void dismissProgressDlg(){
		if(m_downloadProgressDlg != null) {
			try{
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					public void run() {
						if(m_downloadProgressDlg.isShowing()){
							m_downloadProgressDlg.dismiss();
						}
						m_downloadProgressDlg = null;
					}
				});
			} catch(Exception e){
				CmLog.error(e);
			}
		}
	}
	public boolean isCanceled(){
		return m_canceled;
	}
}
