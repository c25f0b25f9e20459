/*
 * Base AsyncTaskLoader that keeps the method name, parameter and callback given at construction.
 * loadInBackground runs the subclass's executeAsync on the loader thread, passes the result to the
 * callback when one was supplied, and returns the result as the loader's result.
 */
package com.zenvitec.cs.dc;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public abstract class CsCloudServiceExecutorAsyncTaskLoaderBase extends
		AsyncTaskLoader<Object> {
	private Context _context;
	
	private String _method;
    private CsParamBaseAbstract _param;
    /**
     * May be null; loadInBackground checks for null but callBack does not.
     */
    private ICsCloudServiceExecutorCallBack _callbacktask;

	

	public CsCloudServiceExecutorAsyncTaskLoaderBase(Context aContext,
			String aMethod, CsParamBaseAbstract aCsParam, ICsCloudServiceExecutorCallBack callbackTask) {
		super(aContext);

		_context = aContext;
		
		_method = aMethod;
		_param = aCsParam;
		_callbacktask = callbackTask;

	}

	/**
	 * executeAsyncの結果をコールバックに渡し、ローダの結果として返す.
	 */
	@Override
	public final Object loadInBackground() {

    
        // loadInBackground is final, so subclasses change the work only through executeAsync.
        CsResponseBaseAbstract result = executeAsync();
        if(_callbacktask!=null){
            // The callback runs on the loader's background thread, before the loader delivers the
            // result.
            _callbacktask.callBack(result);
        }

        return result;
    }

	/**
	 * @return the _context
	 */
	@Override
	public Context getContext() {
		return _context;
	}

	/**
	 * @return the _method
	 */
	public String getMethod() {
		return _method;
	}

	/**
	 * @return the _param
	 */
	public CsParamBaseAbstract getParam() {
		return _param;
	}

	/**
	 * @return the _callbacktask
	 */
	public ICsCloudServiceExecutorCallBack getCallbacktask() {
		return _callbacktask;
	}
	
	/*
    * UIスレッドでも非同期に行われないと不味い処理を実装すること
    */
    abstract protected CsResponseBaseAbstract executeAsync();
    
    /**
     * 登録されたコールバックを呼ぶ
     * @param csResponse
     */
	public void callBack(CsResponseBaseAbstract csResponse) {
		// Requires a non-null callback; with a null one this call throws NullPointerException.
		getCallbacktask().callBack(csResponse);
	}

	

}
