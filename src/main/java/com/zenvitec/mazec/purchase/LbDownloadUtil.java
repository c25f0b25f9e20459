/*
 * Downloads a URL with OkHttp on an AsyncTask while the calling thread blocks until the task ends,
 * then hands back a result map. The static entry point makes a fresh instance whose fields hold
 * the output file, progress listener, result and completion flag, all shared between the waiting
 * caller and the task callbacks. doDownload starts the task and waits on the instance's monitor;
 * onPostExecute or onCancelled stores the result and calls complatedNotify to wake it. The body
 * goes to a file with progress updates, or stays in memory when no file is given or the reply is
 * JSON. One process-wide CookieManager carries cookies across downloads.
 */
package com.zenvitec.mazec.purchase;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LbDownloadUtil {
	
	/**
	 * Every task's client uses this one store, so cookies set by one download are sent on later
	 * downloads in the same process.
	 */
	static CookieManager s_cookieStore = new CookieManager();
	
	static {
		// 全てのクッキーを受け入れる
		s_cookieStore.setCookiePolicy(CookiePolicy.ACCEPT_ALL);	
	}
	
	/**
	 * Returns a map with keys contents, headers, error and errorMessage, or null when cancelled; a
	 * null a_file keeps the body in memory. The caller must not be on the thread that delivers
	 * AsyncTask completion callbacks, since those callbacks end the wait.
	 */
	public static Map<String, Object> downloadWithProgressDialog(String a_url, File a_file, ILbDownloadUtilProgress a_dlg) {

		LbDownloadUtil doc = new LbDownloadUtil();
		return doc.doDownload(a_url, a_file, a_dlg);
	}

	public static boolean checkContentType(MediaType a_mediaType, String a_type) {
		// Case-insensitive substring test on the whole media type, so "application/json;
		// charset=utf-8" matches "Application/JSON"; a_mediaType must be non-null.
		return (a_mediaType.toString().toLowerCase().indexOf(a_type.toLowerCase()) == -1 ? false : true);		
	}
	
	/**
	 * Each call to downloadWithProgressDialog gets its own instance, so per-download fields are
	 * never shared between downloads.
	 */
	protected LbDownloadUtil() {		
	}
	
	protected Map<String, Object> doDownload(String a_url, File a_file, ILbDownloadUtilProgress a_dlg) {
		
		m_outputFile = a_file;
		m_progressDlg = a_dlg;
		// Reset first so a cancelled run returns null rather than an earlier map.
		m_retMap = null;
		m_completed = false;

		// The instance itself is the monitor that complatedNotify locks and signals.
		m_lockThread = this;		
		try {
			LbDownloadTask task = new LbDownloadTask();
			if (m_progressDlg != null) {
				// The listener gets the task before it runs so it can cancel it, which ends in
				// onCancelled.
				m_progressDlg.setCancelableTask(task);
			}
			NtSysInfoManager.executeAsyncTask(task, a_url);
			synchronized (m_lockThread) {
				// The flag, not the notify, decides when to stop: if the task finished before this
				// check, no wait happens, and spurious wakeups loop back.
				while (!m_completed) {
					m_lockThread.wait();
				}
			}
		} catch (Exception e) {
			// After an interrupt or other failure, whatever m_retMap holds is returned, possibly
			// null.
			CmLog.error(e, "[LbDownloadUtil] doDownload Error.");
		}
		
		return m_retMap;
	}
	
	/**
	 * Flag and notify happen under the lock the waiter holds, so the signal cannot slip between
	 * its flag check and wait(); clearing the listener stops later progress callbacks from
	 * reaching it.
	 */
	protected void complatedNotify() {
		synchronized (m_lockThread) {
			m_completed = true;
			m_lockThread.notify();
			
			m_outputFile = null;
			m_progressDlg = null;
		}		
	}
		
	public static File getTemporaryDataDirectory(Context context)
	{
		return context.getCacheDir();
	}
	/**
	 * Depth-first: children go before their directory; the first failure returns false and leaves
	 * the rest in place, and a missing path counts as success.
	 */
	public static boolean deleteDirOrFile(File file)
	{
		if(!file.exists())
			return true;

		if(file.isDirectory())
		{
			for(String child : file.list())
			{
				if(!deleteDirOrFile(new File(file, child)))
					return false;
			}
		}
		return file.delete();
	}
	public static boolean deleteDirOrFile(File root, String filename)
	{
		File item = new File(root, filename);
		return deleteDirOrFile(item);
	}
	
	public class LbDownloadTask extends AsyncTask<String, Void, Map<String, Object>> {
		OkHttpClient m_http;
		Request m_request;
		/**
		 * Content-Length cast to int; -1 when the server sends none.
		 */
		int m_maxSize;
		/**
		 * Size of the last chunk written, not a running total; sent as a_diff on each update.
		 */
		int m_downloadSizeDiff;
		
		public LbDownloadTask() {
			
			// A new client per task with 60-second connect and read timeouts.
			m_http = new OkHttpClient.Builder()
			.connectTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
			.readTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
			.cookieJar(new JavaNetCookieJar(s_cookieStore))
			.build();
			
			m_request = null;
			m_maxSize = 0;
			m_downloadSizeDiff = 0;

		}
		
		public void setUiDownloadProgress(ILbDownloadUtilProgress a_progressDlg) {
			m_progressDlg = a_progressDlg;			
		}
		
		/**
		 * Shuts down the client's dispatcher and nulls the fields, so a repeat call does nothing.
		 */
		void connectionAbort() {
			synchronized (this) {
				if (m_http != null) {
					m_http.dispatcher().executorService().shutdown();
					m_http = null;
					m_request = null;
				}
			}			
		}
		
	    @Override
	    protected void onPreExecute() {
	    }

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			CmLog.debug("[LbDownloadTask]doInBackground");
			// Cancelled before starting: returns null and onCancelled finishes the wait.
			if (isCancelled() == true) {
				CmLog.debug("[LbDownloadTask]doInBackground: cancelled.");
				return null;
			}
			
			boolean ret = false;
			InputStream contents = null;
			byte[] data = null;
			Response response = null;
			Headers responseHeader = null;
			String errorMessage = null;		
			OutputStream output = null;
			try {
				m_request = createMethod(params[0]);
				response = m_http.newCall(m_request).execute();
				responseHeader = response.headers();
				ResponseBody entity = response.body();
				if (m_outputFile != null) {
					// A JSON reply goes into "contents" instead of the file, and clearing
					// m_outputFile also turns off progress.
					if (entity.contentType() != null && checkContentType(entity.contentType(), "application/json") == true) {
						m_outputFile = null;
					}
				}
				if (m_outputFile != null) {
					// With no Content-Length, m_maxSize is -1 in the first update.
					m_maxSize = (int)entity.contentLength();
					publishProgress();
				}

				// At status 400 or above the body is not read, ret stays false, and the map
				// reports error true with headers.
				if (response.code() < 400) {
					int nextSize;
					byte buffer[] = new byte[1024];
					
					try {
						contents = entity.byteStream();
						if (m_outputFile == null) {
							output = new ByteArrayOutputStream();
						} else {
							output = new FileOutputStream(m_outputFile);
						}
						// Stops at end of stream (-1) and also on a zero-length read.
						while ((nextSize = contents.read(buffer)) > 0) {
							output.write(buffer, 0, nextSize);
							if (m_outputFile != null) {
								m_downloadSizeDiff = nextSize;
								publishProgress();
							}
						}
						// For file downloads data stays null, so "contents" is null.
						if (m_outputFile == null) {
							data = ((ByteArrayOutputStream)output).toByteArray();
						}
						// 全て読み込めた場合のみ成功とする
						ret = true;
					} catch(Exception er) {
						CmLog.error(er, "[DownloadTask] Request FAILED!!");
						errorMessage = er.getMessage();
					} finally {
						if (contents != null) {
							try {contents.close();} catch (IOException ioe) {}
						}
						if (output != null) {
							try {output.close();} catch (IOException ioe) {}
						}						
					}
				}
			} catch (IOException e) {
				CmLog.error(e, "[DownloadTask] Request FAILED!!");
				errorMessage = e.getMessage();
			} finally {
				// Runs on success and failure alike, closing out the client after each run.
				connectionAbort();
			}
			
			// Built for every run not cancelled at the start, even when the request threw; headers
			// are null then.
			Map<String, Object> ret2 = new HashMap<String, Object>();

			ret2.put("contents", data);
			ret2.put("headers", responseHeader);
			ret2.put("error", !ret);
			ret2.put("errorMessage", errorMessage);
			
			return ret2;
		}

		protected Request createMethod(String url) {
			return new Request.Builder()
			.url(url)
			.get()
			.build();
		}		
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			if (m_progressDlg != null) {
				m_progressDlg.setProgress(m_maxSize, m_downloadSizeDiff);
			}
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			CmLog.debug("[LbDownloadTask]onPostExecute");
			// A cancelled task's result is dropped so the caller sees null.
			if (isCancelled() == true) {
				m_retMap = null;
			} else {
				m_retMap = result;
			}

			complatedNotify();
		}

		@Override
		protected void onCancelled() {
			CmLog.debug("[LbDownloadTask]onCancelled");
			m_retMap = null;
			
			complatedNotify();
		}		
	}
	
    public interface ILbDownloadUtilProgress {
    	
    	/**
    	 * Receives the task so the implementer can cancel it.
    	 */
    	void setCancelableTask(final LbDownloadTask task);
    	
        /**
         * ダウンロードプログレスのプログレスを変更する
         * @param a_max
         * @param a_diff
         */
    	void setProgress(final int a_max, final int a_diff);

    	/**
         * ダウンロードプログレスのプログレスの不確定を変更する
         * @param a_isIndeterminate
         */
        void setProgressBarIndeterminate(final boolean a_isIndeterminate);

    }
	
	// members.
	Map<String, Object> m_retMap;
	/**
	 * Null means the body is collected in memory.
	 */
	File m_outputFile;
	ILbDownloadUtilProgress m_progressDlg;
	Object m_lockThread;
	/**
	 * Guarded by m_lockThread; set only by complatedNotify.
	 */
	boolean m_completed;
}
