/*
 * Fetches one URL on the AsyncTask thread pool and passes the result to a subclass on the main
 * thread. The subclass supplies the URL through requestUrl and reads the result in
 * connectionDidFinishLoading. DownloadTask reads the body into one string and packs contents,
 * error and errorMessage into a map. m_httpCall holds the call in progress. The worker thread sets
 * it, and connectionAbort cancels and clears it under this object's lock, so requestAsync and
 * destory can stop a running download.
 */
package com.zenvitec.ui.library.item;

import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.network.NwHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class LibraryURLConnectionBase {

	/**
	 * Set to null by destory; subclasses check for null before forwarding results, so results that
	 * arrive after destory are dropped.
	 */
	protected LibraryStorePageView m_pageView;

    /**
     * Written by DownloadTask on a worker thread and cleared by connectionAbort, so it can be seen
     * from more than one thread.
     */
    protected Call m_httpCall;

    public LibraryURLConnectionBase(LibraryStorePageView pageView) {
    	m_pageView = pageView;
    	m_httpCall = null;
    }

    /**
     * The page view is cleared at once, but the cancel runs on a pool thread. If the executor
     * rejects that task, connectionAbort never runs and the call runs to its end.
     */
    public void destory() {
    	m_pageView = null;
    	AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				LibraryURLConnectionBase.this.connectionAbort();
				return null;
			}
    	};
    	try {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} catch (RejectedExecutionException e) {
    		// OK.
    	}
    }

    /**
     * Cancelling makes the blocked execute() in DownloadTask throw IOException, which comes back
     * as an error result. The field is cleared even when cancel throws, so a second abort does
     * nothing.
     */
    protected void connectionAbort() {
        synchronized(this)
        {
            if(m_httpCall != null)
            {
                try {
                    m_httpCall.cancel();
                } catch (Exception e) {
                    CmLog.error(e, "[URLConnectionBase] URLConnection request cancel FAILED!!");
                }
            }
            m_httpCall = null;
        }
    }

    /**
     * Aborting the previous call does not stop its task, so the subclass still gets that task's
     * error map, possibly after this request starts.
     */
    public void requestAsync() {
    	connectionAbort();

    	// requestUrl runs here on the calling thread, before the task starts, so it sees the
    	// subclass state as it is now.
    	final String url = requestUrl();

        CmLog.debug("[LibraryURLConnectionBase] URL=" + url);

        try {
        	(new DownloadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (RejectedExecutionException e) {
        	// When the pool rejects the task, it retries once after 500 ms on the handler. A
        	// second rejection is dropped silently, and the subclass gets no callback for this
        	// request.
        	CmTaskManager.getInstance().getHandler().postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						(new DownloadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					}
					catch (RejectedExecutionException|IllegalStateException e) {
			        	// OK.
			        }
				}
        	}, 500l);
        }
    }

    /**
     * Builds a plain GET on the shared client; subclasses override this to change the method or
     * body.
     */
    protected Call createCall(String url) {
        return (NwHttpClient.getClient()).newCall(new Request.Builder().url(url).get().build());
    }

    /**
     * The map it returns is never null. error is true only when there is no response or its status
     * is not successful.
     */
    private class DownloadTask extends AsyncTask<String, Void, Map<String, Object>> {

    	/**
    	 * Wait-screen suppression is switched on here and switched off in both onPostExecute and
    	 * onCancelled, so either way the task ends turns it off again.
    	 */
    	@Override
		protected void onPreExecute() {
    		// ここでのみダイアログ抑制...
    		CmTaskManager.getInstance().suppressWaitScreen(true);
		}

		@Override
        protected Map<String, Object> doInBackground(String... urls) {
            String contents = null;
            String errorMessage = null;
            Response response = null;
            Boolean error = false;
            Call call = null;
            try
            {
                // The call is built on the worker thread and stored in m_httpCall before execute()
                // blocks, so connectionAbort can cancel it from another thread.
                call = createCall(urls[0]);
                m_httpCall = call;
                response = call.execute();
            }
            catch (IOException e)
            {
                CmLog.error(e, "[URLConnectionBase] DownloadTask");
                errorMessage = e.getMessage();
            }
            catch (Throwable e)
            {
                CmLog.error(e, "[URLConnectionBase] DownloadTask");
                errorMessage = e.getMessage();
            }

            // The one-pass loop lets break skip reading the body but still reach response.close()
            // and the building of the map.
            do {
	            if (response == null || !response.isSuccessful())
	            {
	                error = true;
	                CmLog.debug("[URLConnectionBase] Not SuccessStatusCode...");
	                break;
	            }

	            // リクエスト結果が正常の場合
	            InputStream is = null;
	            try {
	                is = response.body().byteStream();
	                // readLine drops line terminators, so a body with several lines is joined with
	                // no separators. A failure while reading leaves error false and contents null,
	                // with only errorMessage set.
	                try(BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
	                	StringBuilder sb = new StringBuilder();
	                	String readLine;
	                	while ((readLine = br.readLine()) != null) {
	                		sb.append(readLine);
	            		}
	                	contents = sb.toString();
	                }
	            }
	            catch (Throwable t) {
	                CmLog.error(t, "[URLConnectionBase] Request FAILED!!");
	                errorMessage = t.getMessage();
	            }
            } while (false);

            if (response != null) {
            	response.close();
            }
            // Clears m_httpCall after every download, whether it succeeded or failed, unless a
            // newer request has already replaced it.
            synchronized (LibraryURLConnectionBase.this) {
                if (m_httpCall == call) {
                    // Calling connectionAbort here takes the same lock again, which Java allows
                    // because intrinsic locks are reentrant.
                    connectionAbort();
                }
            }

            Map<String, Object> retMap = new HashMap<String, Object>();
            retMap.put("contents", contents);
            retMap.put("error", error);
            retMap.put("errorMessage", errorMessage);

            return retMap;
        }

    	@Override
        protected void onPostExecute(Map<String, Object> retMap) {
    		// Runs on the main thread after doInBackground returns, and only if the task was not
    		// cancelled.
    		connectionDidFinishLoading(retMap);
    		// ここでのみダイアログ抑制解除...
    		CmTaskManager.getInstance().suppressWaitScreen(false);
        }

    	@Override
    	protected void onCancelled() {
    		// ここでのみダイアログ抑制解除...
    		CmTaskManager.getInstance().suppressWaitScreen(false);
    	}
    }

	/**
	 * Returns the URL for the next request; requestAsync calls it once per request.
	 */
	protected abstract String requestUrl();
	protected abstract void connectionDidFinishLoading(Map<String, Object> retMap);
}
