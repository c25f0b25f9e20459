/*
 * Reference-counts the shared toolkit under one lock: the first reader sets up its fixed memory
 * and the last release tears it down.
 */
package com.zenvitec.df.sprite.pdf;

import com.zenvitec.cm.CmLog;

import java.io.File;

public class PDFReader
{
	private static final Object	mSync = new Object();


	/**
	 * 8 << 20 = 8,388,608 bytes.
	 */
	private static int			mMemSize = 8<<20;	//8MB

	private static int			mRefCount;

	PDFToolkit					mToolkit = null;

	public PDFReader()
	{
		synchronized (mSync) {
			PDFToolkit toolkit = PDFToolkit.getInstance();
			if (mRefCount == 0) {
				try {
					// A failure here is only logged; the reader is still counted and keeps the
					// toolkit.
					toolkit.InitFoxitFixedMemory(mMemSize);
				} catch (Throwable th) {
					CmLog.error(th);
				}
			}

			mToolkit = toolkit;
			mRefCount++;
		}
	}

	public void release() {
		synchronized(mSync) {
			if (--mRefCount <= 0) {
				if (mToolkit != null) {
					mToolkit.DestroyFoxitFixedMemory();
					mToolkit = null;
				}
			}
		}
	}

	public PDFDocument createDocument(String filename, String password) {
		return createDocument(new File(filename), password, null);
	}

	public PDFDocument createDocument(File file, String password, String ticket) {
		// Once release has brought the count to zero, this reader has no toolkit and returns null.
		if (mToolkit == null) {
			return null;
		}

		return mToolkit.createDocument(file, password, ticket);
	}
}
