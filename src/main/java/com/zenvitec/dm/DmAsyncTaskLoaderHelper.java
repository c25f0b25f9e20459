/*
 * Wraps a Callable as an AsyncTaskLoader so that it runs off the main thread.
 */
package com.zenvitec.dm;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zenvitec.cm.CmLog;

import java.util.concurrent.Callable;

/**
 * Runs one Callable on a loader's background thread; start it with forceLoad(). The result and
 * any exception stay inside the callable, which reports through its own callbacks.
 */
public class DmAsyncTaskLoaderHelper extends AsyncTaskLoader<Object> {
	private final Callable<?> m_callable;

	public DmAsyncTaskLoaderHelper(Context context, Callable<?> callable) {
		super(context);
		m_callable = callable;
	}

	@Override
	public Object loadInBackground() {
		try {
			return m_callable.call();
		} catch (Exception e) {
			// Failures are logged and turned into a null result, so the loader never delivers an
			// exception.
			CmLog.error(e);
			return null;
		}
	}
}
