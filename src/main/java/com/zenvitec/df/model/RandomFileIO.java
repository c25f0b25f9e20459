/*
 * Implements IRandomIO directly on a RandomAccessFile that is opened in the constructor and held
 * until close().
 */
package com.zenvitec.df.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** IRandomIO over a file.
 */
public class RandomFileIO implements IRandomIO {
	private RandomAccessFile mFile;

	/**
	 * @param file file
	 * @param mode "r" or "rw", as RandomAccessFile
	 */
	public RandomFileIO(File file, String mode) throws FileNotFoundException {
		super();
		// Throws FileNotFoundException when the file cannot be opened, for example a missing file
		// in "r" mode.
		mFile = new RandomAccessFile(file, mode);
	}

	//===================
	// IRandomIO
	//===================
	@Override
	public long length() throws IOException {
		return mFile.length();
	}

	@Override
	public void setLength(long length) throws IOException {
		mFile.setLength(length);
	}

	@Override
	public void seek(long pos) throws IOException {
		mFile.seek(pos);
	}

	@Override
	public int read(byte[] b) throws IOException {
		// RandomAccessFile.read may return less than asked before end of file; keep reading so
		// callers get a short count only at end of file.
		int total = 0;
		while (total < b.length) {
			int n = mFile.read(b, total, b.length - total);
			if (n < 0) break;
			total += n;
		}
		// Example: with a 100-byte buffer and 40 bytes left before the end, this returns 40. At
		// the end it returns -1. An empty buffer returns 0 rather than -1.
		return (total == 0 && b.length > 0) ? -1 : total;
	}

	@Override
	public void write(byte[] b) throws IOException {
		mFile.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		mFile.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mFile.close();
	}

	@Override
	public void flush() throws IOException {
		// Syncs the file descriptor, which forces written data to the device; this is slower than
		// an ordinary flush.
		mFile.getFD().sync();
	}
}
