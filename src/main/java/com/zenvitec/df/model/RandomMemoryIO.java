/*
 * Keeps a growable in-memory byte buffer behind IRandomIO, with one cursor shared by read, write
 * and seek. Writes that pass the buffer's end reallocate it with ALLOC_SIZE spare bytes, and
 * mLength records the furthest byte written.
 */
package com.zenvitec.df.model;

import java.io.IOException;

public class RandomMemoryIO implements IRandomIO {
	private static final int ALLOC_SIZE = (1024); // 1k
	
	private byte[] mBuff = null;
	private int mLength = 0;
	private int mPos    = 0;
	
	public RandomMemoryIO() {
		super();
	}
	/**
	 * With duplicate false, the caller's array becomes the buffer, so writes that fit inside it
	 * change that array.
	 */
	public RandomMemoryIO(byte[] b, boolean duplicate) {
		super();
		if(b != null) {
			if (duplicate) {
				int buffSize = b.length + ALLOC_SIZE;
				mBuff = new byte[buffSize];
				System.arraycopy(b, 0, mBuff, 0, b.length);
			} 
			else {
				mBuff = b;
			}
			mLength = b.length;
		}
	}
	/**
	 * With cutoff true, the array is trimmed to exactly mLength bytes; otherwise the spare tail
	 * comes back too.
	 */
	public byte[] getByteArray(boolean cutoff) {
		if(cutoff) {
			if(mLength <= 0) return null;
			alloc(mLength);
		}
		return mBuff;
	}
	private void alloc(int newSize) {
		byte[] newBuff = new byte[newSize];
		if(mBuff != null && mLength > 0) {
			System.arraycopy(mBuff, 0, newBuff, 0, mLength);
		}
		mBuff = newBuff;
	}
	
	//===================
	// IRandomIO
	//===================
	@Override
	public long length() throws IOException {
		return mLength;
	}
	
	@Override
	public void setLength(long length) throws IOException {
		if(mBuff!=null && length>mBuff.length) {
			int size = (int)length + ALLOC_SIZE;
			alloc(size);
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		mPos = (int)pos;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int maxSize = mLength - mPos;
		// Reads stop at mLength, not at the array's end, so spare bytes are never returned.
		if(maxSize <= 0) return -1; // eof
		int size = b.length > maxSize? maxSize : b.length;
		System.arraycopy(mBuff, mPos, b, 0, size);
		mPos += size;
		return size;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int newSize = mPos + len;
		// Writing 5 bytes at cursor 1030 of a 1024-byte buffer allocates 1035 + 1024 = 2059 bytes.
		if(mBuff==null || newSize > mBuff.length) {
			int size = newSize + ALLOC_SIZE;
			alloc(size);
		}
		System.arraycopy(b, off, mBuff, mPos, len);
		mPos += len;
		if(mPos > mLength) mLength = mPos;
	}

	@Override
	public void close() throws IOException {
		mBuff = null;
		mPos = 0;
		mLength = 0;
	}

	@Override
	public void flush() throws IOException {
	}
	
}
