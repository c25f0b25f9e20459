/*
 * Each new thread gets the next index from a counter that starts at 1, such as "io-1" then "io-2",
 * and the increment runs under the instance lock so concurrent calls get distinct names.
 */
package com.zenvitec.cm;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory that names its threads "name-index".
 * 
 */
public class CmThreadFactory implements ThreadFactory{
	private String mName;
	private int mIndex;
	
	public CmThreadFactory(String name) {
		mName = name;
		mIndex = 0;
	}

	@Override
	public Thread newThread(Runnable target) {
		int index;
		synchronized (this) {
			index = ++mIndex;
		}
		return new Thread(target, mName + "-" + index);
	}

}
