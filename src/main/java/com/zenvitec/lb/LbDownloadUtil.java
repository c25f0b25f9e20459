/*
 * Runs a blocking HTTP request for a worker thread: the static entry points create a fresh
 * instance, post an AsyncTask to the UI thread through CmTaskManager, and wait on the instance's
 * monitor until the task's onPostExecute or onCancelled calls complatedNotify. The task either
 * streams the body into a file while reporting progress to an ILbDownloadUtilProgress, or buffers
 * it in memory, and returns a map with contents, headers, error and errorMessage. Login uses a
 * subclass that sends an empty form POST instead of a GET. The inner task reads and writes the
 * outer instance's fields, so each static call gets its own instance.
 */
package com.zenvitec.lb;

import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.network.NwHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @brief 進捗付きダウンロード・ユーティリティークラス. */
public class LbDownloadUtil {
	/**
	 * Monitor shared by the waiting caller and complatedNotify; set to this before the task is
	 * started.
	 */
	Object						m_lockThread;	///< 同期中空オブジェクト
	/**
	 * Cleared by the task when the reply is JSON and by complatedNotify at the end; null means the
	 * body is kept in memory.
	 */
	File						m_outputFile;	///< 出力ファイル
	ILbDownloadUtilProgress		m_progressDlg;	///< 進捗インターフェース
	/**
	 * Result handed from onPostExecute to the waiting caller; stays null when the task is
	 * cancelled or the wait fails.
	 */
	Map<String, Object> 		m_retMap;		///< 返却される辞書情報
	/**
	 * Loop condition for the wait, so a spurious wake-up does not return early; set true under
	 * m_lockThread in complatedNotify.
	 */
	boolean						m_completed;	///< 処理終了フラグ

	/** 
	 * 進捗付きダウンロード
	 * @param url ダウンロード対象のURL
	 * @param outputFile 出力ファイル
	 * @param progressDlg 進捗インターフェース
	 * @return	辞書情報 Map<String, Object> "contents"=出力結果(byte[]) "headers" "error" "errorMessage"
	 */
	static public Map<String, Object> downloadWithProgressDialog(final String url, File outputFile, ILbDownloadUtilProgress progressDlg) 
	{
		LbDownloadUtil	downloader = new LbDownloadUtil();
		return (downloader.doDownload(url, outputFile, progressDlg));
	}
	
	/**
	 * ログイン
	 * @return	辞書情報 Map<String, Object> "contents"=出力結果(byte[]) "headers" "error" "errorMessage"
	 */
	static public Map<String, Object> login()
	{
		String	url = LbInAppPurchaseUtils.loginURL();

		CmLog.debug("[RetryLogin] URL="+url);

		// The login reply is buffered in memory and reports no progress, because doLogin leaves
		// m_outputFile and m_progressDlg null on this fresh instance.
		LbDownloadUtil	downloader = new LbDownloadUtil();
		return (downloader.doLogin(url));
	}
	
	/**
	 * ContentTypeチェック
	 * @return	ContentTypeに指定タイプが含まれる場合true
	 */
	static public boolean checkContentType(Headers responseHeaders, String type) 
	{	
		// Case-insensitive substring match, so Application/JSON; charset=UTF-8 matches
		// application/json; a missing header gives false. Both responseHeaders and type must be
		// non-null.
		String contentType = responseHeaders.get("Content-Type");
		if(contentType != null && contentType.toLowerCase().indexOf(type.toLowerCase()) != -1){
			return true;
		}
		return false;
	}
	
	/**
	 * ダウンロード進捗インターフェース. */
	public interface ILbDownloadUtilProgress
	{
		/** プログレスバーの進捗率をセット.
		 * @param max	最大値
		 * @param diff  進捗値 */
		public void setProgress(final int max, final int diff);
		
		/** プログレスバーのインデターミネート設定.
		 * @param isEnabled	インデターミネート有効/無効 */
		public void setProgressBarIndeterminate(final boolean isEnabled);
		
		/** キャンセル可能なタスクをセット.
		 * @param task ダウンロードタスク */
		public void setCancelableTask(final LbDownloadTask task);
	}
	
	/** ダウンロードタスク **/
	public class LbDownloadTask extends AsyncTask<String, Void, Map<String, Object> > {
		/**
		 * Kept so connectionAbort can cancel the request; it is only touched there inside a block
		 * synchronized on the task.
		 */
		Call		 		m_httpCall = null;
		/**
		 * Total size from Content-Length, or 0 when the header is absent.
		 */
		int					m_maxSize = 0;
		/**
		 * Bytes in the latest chunk, not a running total; it is 0 for the first progress call,
		 * made right after the headers arrive.
		 */
		int					m_downloadSizeDiff = 0;
		
		/** ダイヤログの進捗インターフェースを変更する(必要な場合のみ使う)
		* @param progressDlg	進捗ダイヤログインターフェース */
		public void setUiDownloadProgress(ILbDownloadUtilProgress progressDlg) 
		{
			// Writes the outer field, so the new interface receives every later progress call
			// until complatedNotify clears it.
			m_progressDlg = progressDlg;
		}
		
		/** 接続中断/切断 */
		void connectionAbort()
		{
			synchronized(this)
			{
				// Cancelling an OkHttp Call makes a blocked execute or body read fail with
				// IOException, which doInBackground catches and records as errorMessage.
				if (m_httpCall != null) {
					try {
						m_httpCall.cancel();
					}catch(Exception e){
						CmLog.error(e, "[DownloadTask] URLConnection request cancel FAILED!!");
					}
				}
				m_httpCall = null;
			}
		}
		
		/** [処理]バックグラウンドスレッド
		 * @param params 対象URL
		 * @return Map<String, Object> */
		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			// Stays true unless the body was read to its end, so a non-2xx reply or a failed
			// request leaves error true; errorMessage is set only when an exception was caught.
			Boolean error = true;
			String errorMessage = null;

			// ファイルダウンロード取得
			Response res = null;
			InputStream in = null;
			Headers responseHeaders = null;
			OutputStream out = null;
			byte[] outputContents = null;
			
			try {
				// HTTPレスポンスを取得
				// 通信開始
				try {
					// The call is stored before execute so connectionAbort can cancel it while
					// execute blocks.
					m_httpCall = createCall(params[0]);
					res = m_httpCall.execute();
				} catch (IOException e) {
					CmLog.error( e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				}

				// 通信終了
				if (res != null) {
					responseHeaders = res.headers();
					// エラーチェック
					Headers headers = responseHeaders;
					// A JSON reply is kept in memory even when a file was requested, and the file
					// is not written; this clears the shared outer field too.
					if(m_outputFile != null && checkContentType(headers, "application/json")) {
						// jsonがContentTypeの場合はファイルに出力しない
						m_outputFile = null;
					}
					
					// The first progress call, with diff 0, tells the interface the total size
					// before any bytes arrive.
					if(m_outputFile != null) {
						// バイナリ取得
						String contentLength = headers.get("Content-Length");
						if(contentLength != null) {
							m_maxSize = Integer.parseInt(contentLength);
						}
						// 進捗更新
						this.publishProgress();
					}
					// ダウンロード可能チェック
					if (res.isSuccessful()) {
						// バイナリ取得
						byte[] buf = new byte[1024];
						try {
							int len = 0;
							// レスポンスを全て読み込む
							in = res.body().byteStream();
							if(m_outputFile == null) {
								out = new ByteArrayOutputStream();
							} else {
								out = new FileOutputStream(m_outputFile);
							}
							while (true) {
								// read returns -1 at the end of the stream; a return of 0 is also
								// taken as the end here.
								len = in.read(buf);
								if (len <= 0) {
									// 読み込み完了
									error = false;
									break;
								}
								out.write(buf, 0, len);
								// Each chunk is at most 1024 bytes, so a 5000-byte file gives
								// progress diffs of 1024, 1024, 1024, 1024 and 904.
								if(m_outputFile != null) {
									// 進捗更新
									m_downloadSizeDiff = len;
									this.publishProgress();
								}
							}
							// 結果を詰めたByteArrayを取得
							if( m_outputFile == null ) {
								// contents is filled only for in-memory reads; for a file download
								// it stays null and the data is in the file.
								byte[] bytes = ((ByteArrayOutputStream)out).toByteArray();
								outputContents = bytes;
							}
						} catch (Exception e) {
							CmLog.error( e, "[DownloadTask] Request FAILED!!");
							errorMessage = e.getMessage();
						}finally {
							if(in != null) {
								try {
									in.close();
								} catch (IOException e) {
									// 何も処理しない
								}
								in = null;
							}
							if(out != null) {
								try {
									out.close();
								} catch (IOException e) {
									// 何も処理しない
								}
								out = null;
							}
						}
					}
				}
				else {
					CmLog.debug("[DownloadTask] Not SuccessStatusCode...");
				}
			} finally {
				// 切断
				if (res != null) {
					// Closing the response releases its connection; connectionAbort then cancels
					// the call and drops its reference.
					res.close();
					res = null;
				}
				connectionAbort();
			}
			
			// All four keys are always present, with null values where nothing was set.
			Map<String, Object> retMap = new HashMap<String, Object>();
			
			retMap.put("contents", outputContents);
			retMap.put("headers", responseHeaders);
			retMap.put("error", error);	
			retMap.put("errorMessage", errorMessage);
			
			return retMap;
		}
		
		/** [処理]通信コール生成
		* @param url
		* @return Call */
		protected Call createCall(String url)
		{
			// Plain GET through the shared client; LbLoginTask overrides this method to send a
			// POST.
			OkHttpClient client = NwHttpClient.getClient();
			Request.Builder builder = new Request.Builder();
			Request request = builder.url(url).get().build();
			return client.newCall(request);
		}

		/** [処理]メインスレッド(通信開始前に１回呼ばれる） */
		@Override
		protected void onPreExecute() {
			// 処理無し
		}
		
		/** [処理]メインスレッド(進捗用 ヘッダ受信後と読み込みごとに呼ばれる）
		* @param values */
		@Override
		protected void onProgressUpdate(Void... values) {
			// Null after complatedNotify or when no interface was given.
			if (m_progressDlg != null) {
				m_progressDlg.setProgress(m_maxSize, m_downloadSizeDiff);
			}
		}
		
		
		/** [処理]メインスレッド(終了後のUIスレッドで呼ばれる）
		* @param result */
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// onPostExecute and onCancelled both run on the main thread and release the caller
			// waiting in doDownload or doLogin.
			m_retMap = result;
			complatedNotify();
		}

		/** [処理]キャンセルされたていた場合 */
		@Override
		protected void onCancelled() {
			// A cancelled task yields null instead of a map, so doDownload and doLogin return
			// null.
			m_retMap = null;
			complatedNotify();
		}
	}
	
	protected LbDownloadUtil() {
		
	}
	
	/** ダウンロード処理
	* @param url 対象URL
	* @param outputFile 出力ファイル対象(nullでバイナリ)
	* @param progressDlg 進捗インターフェース
	* @return Map<String, Object> "contents"=出力結果(byte[]) "headers" "error" "errorMessage" */
	protected Map<String, Object> doDownload(final String url, File outputFile, final ILbDownloadUtilProgress progressDlg)
	{
		// Resets the shared state before the task starts, since the task and complatedNotify read
		// and clear these fields.
		m_outputFile = outputFile;
		m_progressDlg = progressDlg;
		m_retMap = null;
		m_completed = false;
		m_lockThread = this;
		try
		{
			// The task is created and started on the UI thread, and setCancelableTask hands it to
			// the interface before it runs.
			CmTaskManager.getInstance().runOnUIThread(new Runnable()
			{
				public void run()
				{
					LbDownloadTask task = new LbDownloadTask();
					if(progressDlg !=null){
						progressDlg.setCancelableTask(task);
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}
			});
			
			// Blocks until complatedNotify; AsyncTask runs onPostExecute on the main thread, so
			// calling this from the UI thread would leave the wait with no way to be released.
			synchronized(m_lockThread) {
				while (!m_completed) {
					m_lockThread.wait();
				}
			}
		}
		catch (Exception e)
		{
			// On an exception here, including InterruptedException from wait, the current m_retMap
			// is returned, which is null unless the task had already finished.
			CmLog.error(e, "[LbDownloadUtil] doDownload Error.");
		}
		return m_retMap;
	}
	
	
	private class LbLoginTask extends LbDownloadTask
	{
		/** 通信コール生成
		* @param url 対象URL
		* @return Call */
		@Override
		protected Call createCall(String url)
		{
			// Empty form body, so the login request is a POST with no fields.
			FormBody.Builder builder = new FormBody.Builder();
			RequestBody rb = builder.build();
			OkHttpClient client = NwHttpClient.getClient();
			Request.Builder rbuilder = new Request.Builder();
			Request request = rbuilder.url(url).post(rb).build();

			return client.newCall(request);
		}
	}
	
	/** ログイン処理
	* @param url	対象URL */
	protected Map<String, Object> doLogin(final String url)
	{
		// Unlike doDownload, this leaves m_outputFile and m_progressDlg untouched, so on a fresh
		// instance the reply is buffered and no progress is reported.
		m_retMap = null;
		m_completed = false;
		m_lockThread = this;
		try
		{
			CmTaskManager.getInstance().runOnUIThread(new Runnable()
			{
				public void run()
				{
					LbLoginTask task = new LbLoginTask ();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}
			});
			
			synchronized(m_lockThread) {
				while (!m_completed) {
					m_lockThread.wait();
				}
			}
		}
		catch (Exception e)
		{
			CmLog.error(e, "[LbDownloadUtil] doLogin Error.");
		}
		return m_retMap;
	}
	
	/** 処理終了通知 */
	protected void complatedNotify() 
	{
		// Sets the flag under the monitor the caller waits on, so the wake-up cannot fall between
		// its flag check and its wait; the file and interface references are then dropped.
		synchronized(m_lockThread) {
			m_completed = true;
			m_lockThread.notify();
			m_outputFile = null;
			m_progressDlg = null;
		}
	}
	
}
