/*
 * Serializes values into a little-endian byte stream padded to 2-byte boundaries, or reads such a
 * stream back from a wrapped byte array. The constructor chosen fixes the mode. The no-argument
 * one creates a writable buffer and a stack of saved buffers, the array one creates a read-only
 * ByteBuffer, and isStoring tells them apart by whether the write buffer exists.
 * switchDataToTemporary and switchDataBackToMain let a caller build a block in a fresh buffer and
 * then add it to the outer one with appendData. Readers must consume fields in the same order and
 * sizes they were written, pad bytes included.
 */
package com.zenvitec.cm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataArchiver {
	/**
	 * Current write target; null in reading mode, which is exactly what isStoring tests.
	 */
	private ByteArrayOutputStream data;
	/**
	 * Outer write buffers saved by switchDataToTemporary, restored last-in-first-out by
	 * switchDataBackToMain.
	 */
	private ArrayList<ByteArrayOutputStream> dataAvoidStack;
	private ByteBuffer readonlyData; // data for reading(not allowed for writing)

	// for writing mode
	public DataArchiver() {
		this.data = new ByteArrayOutputStream();
		this.dataAvoidStack = new ArrayList<ByteArrayOutputStream>();
		readonlyData = null;
	}

	// for reading mode
	public DataArchiver(byte[] bytes, int offset, int length) {
		data = null;
		dataAvoidStack = null;
		// Position starts at offset and the limit is offset plus length, so reading past the given
		// length throws BufferUnderflowException.
		readonlyData = ByteBuffer.wrap(bytes, offset, length);
	}

	public boolean isStoring() {
		return data != null;
	}

	public ByteArrayOutputStream getWrittenData() {
		return data;
	}

	public int getLength() {
		// Counts only the current buffer, so inside a temporary block it gives that block's size;
		// throws NullPointerException in reading mode.
		return data.size();
	}

	public boolean switchDataToTemporary() {
		// Saves the current buffer so that later writes go to a new empty one until
		// switchDataBackToMain is called.
		dataAvoidStack.add(data);

		data = new ByteArrayOutputStream();
		if (data == null) {
			data = ListUtils.getLast(dataAvoidStack);
			if (data != null) { // if failed, remove last pushed item.
				dataAvoidStack.remove(dataAvoidStack.size() - 1);
			}
			return false;
		}
		return true;
	}

	public ByteArrayOutputStream switchDataBackToMain() {
		ByteArrayOutputStream tmp = data;

		// Restores the most recently saved buffer; the returned temporary buffer can then be
		// handed to appendData on the restored one.
		data = ListUtils.getLast(dataAvoidStack);
		if (data != null) {
			dataAvoidStack.remove(dataAvoidStack.size() - 1);
		}

		return tmp;
	}

	public int appendData(ByteArrayOutputStream objOut) {
		if (data == null || objOut == null) {
			return 0;
		}

		try {
			objOut.writeTo(data);
		} catch (IOException e) {
		}
		// An odd length gets one zero pad byte so the next field starts on an even offset; e.g. a
		// 5-byte block writes 6 and returns 6.
		int wroteLength = objOut.size();
		if ((wroteLength & 1) != 0) {
			data.write(0);
			wroteLength += 1;
		}
		return wroteLength;
	}

	public int appendData(byte[] writeData) {
		if (data == null || writeData == null) {
			return 0;
		}
		data.write(writeData, 0, writeData.length);

		int wroteLength = writeData.length;
		if ((wroteLength & 1) != 0) {
			data.write(0);
			wroteLength += 1;
		}
		return wroteLength;
	}

	// for readonly mode
	public byte[] readData(int readLength) {
		if (readonlyData == null) {
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		// readLength must be the unpadded length that was written; an odd value also skips the pad
		// byte that appendData added.
		byte[] readData = new byte[readLength];
		readonlyData.get(readData, 0, readLength);

		// align 2bytes
		if ((readLength & 1) != 0) {
			readonlyData.get();
		}
		return readData;
	}

	// for writing mode
	public int writeInt16(short intValue) {
		if (!isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}

		BytesUtils.writeSInt16LE(data, intValue);
		return 2; // Int16 = 2 bytes
	}

	public int writeInt32(int intValue) {
		if (!isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}

		BytesUtils.writeSInt32LE(data, intValue);
		return 4; // Int32 = 4bytes
	}

	public int writeFloat32(float floatValue) {
		if (!isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}

		BytesUtils.writeFloat32LE(data, floatValue);
		return 4; // Float32 = 4bytes
	}

	public int writeFloat64(double floatValue) {
		if (!isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}

		BytesUtils.writeFloat64LE(data, floatValue);
		return 8; // Float64 = 8bytes
	}

	public int writeString(String stringValue) {
		if (!isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't write to readonly data.");
		}

		// write with utf-8
		return writeStringWithUTF8(stringValue);
	}

	private int writeStringWithUTF8(String stringValue) {
		boolean knownStringEncoding = true;
		short encoding = MMJEDDATAARCHIVE_STRENCODING_NULL;
		byte[] strData;

		int wroteLength = 0;

		// A null string is stored as only the 2-byte NULL tag, with no length or body, so it
		// returns 2.
		if (stringValue == null) {
			// write null string
			wroteLength += writeInt16(MMJEDDATAARCHIVE_STRENCODING_NULL);
			knownStringEncoding = false;
		} else {
			encoding = MMJEDDATAARCHIVE_STRENCODING_UTF8;
		}

		if (knownStringEncoding) {
			try {
				strData = stringValue.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CmException("throws UnsupportedEncodingException in DataArchiver.writeStringWIthUTF8.");
			}
			int strBytes = strData.length;

			// align 2 byte
			int wroteBytes = (strBytes + 1) & ~1; // 0x0001を削除

			// Layout is tag, 4-byte byte count, UTF-8 bytes, optional pad; e.g. "hello" writes tag
			// 1, length 5, five bytes and one zero, returning 12.
			wroteLength += writeInt16(encoding);
			wroteLength += writeInt32(strBytes); // 4bytes
			data.write(strData, 0, strData.length);
			if (wroteBytes > strBytes) { // dummy byte
				data.write(0);
			}

			wroteLength += wroteBytes;
		}
		return wroteLength;
	}

	// for reading mode
	public short readInt16() {
		if (isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		byte[] data = new byte[2]; // Int16=2bytes
		readonlyData.get(data, 0, 2);
		return BytesUtils.readSInt16LE(data, 0);
	}

	public int readInt32() {
		if (isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		byte[] data = new byte[4]; // 4bytes
		readonlyData.get(data, 0, 4);
		return BytesUtils.readSInt32LE(data, 0);
	}

	public float readFloat32() {
		if (isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		byte[] data = new byte[4]; // 4bytes
		readonlyData.get(data, 0, 4);
		return BytesUtils.readFloat32LE(data, 0);
	}

	public double readFloat64() {
		if (isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		byte[] data = new byte[8]; // Float64=8bytes
		readonlyData.get(data, 0, 8);
		return BytesUtils.readFloat64LE(data, 0);
	}

	public String readString() {
		if (isStoring()) {
			throw new CmException("MMJEdDataArchiverWriteError: can't read from writeonly data.");
		}

		short encoding;

		encoding = readInt16();

		// encoding
		if (0 == encoding || MMJEDDATAARCHIVE_STRENCODING_NULL == encoding) {
			return null; // null string
		} else {
			if (MMJEDDATAARCHIVE_STRENCODING_UTF8 == encoding) {
				return readStringUTF8();
			} else {
				return null; // null string
			}
		}
	}

	private String readStringUTF8() {
		int strBytes = readInt32(); // int32

		// align 2 byte
		int alignedStrBytes = (strBytes + 1) & ~1;

		byte[] buf = new byte[alignedStrBytes];

		readonlyData.get(buf, 0, alignedStrBytes);

		try {
			return new String(buf, 0, strBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CmException("throws UnsupportedEncodingException in DataArchiver.readStringUTF8.");
		}
	}

	// for use internal
	public int getReadPointer() {
		// Position is an absolute index into the wrapped array, counted from 0 rather than from
		// the constructor's offset; throws in writing mode.
		return readonlyData.position();
	}

	public void setReadPointer(int position) {
		readonlyData.position(position);
	}

	/**
	 * These tag values are part of the stored format, so changing them makes existing data
	 * unreadable.
	 */
	private static final short MMJEDDATAARCHIVE_STRENCODING_NULL = 0;
	private static final short MMJEDDATAARCHIVE_STRENCODING_UTF8 = 1;
}
