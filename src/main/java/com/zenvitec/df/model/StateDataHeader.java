/*
 * Holds the fixed 42-byte header at the start of a state data store and converts it to and from
 * little-endian bytes. The layout is a 14-byte file ID, the header size and format version as
 * 16-bit values, then three signed 64-bit table positions. A fresh header carries FILEID_V1, a
 * header size of 42 and positions of -1.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.BytesUtils;

public class StateDataHeader {

	/**
	 * Equals the sum of the field widths, 14 + 2 + 2 + 8 + 8 + 8.
	 */
	public static final int SIZE_OF_HEADER = 42;
	public static final byte [] FILEID_V1 = new byte[]{
			'M','M','J','D','r','a','w','M','o','d','e','l','s', 0x01
	};

	private byte[] fileIDAndVersion; // 14 bytes
	private int headerSize; // 2 bytes
	private int formatVersion; // 2 bytes
	private long modelTablePos; // 8 bytes
	private long undoTablePos; // 8 bytes
	private long extraTablePos; // 8 bytes

	public StateDataHeader() {
		// This holds its own copy of FILEID_V1, so readFromBytes copies into that copy.
		fileIDAndVersion = FILEID_V1.clone();
		headerSize = SIZE_OF_HEADER;
		formatVersion = 0;
		modelTablePos = -1;
		undoTablePos = -1;
		extraTablePos = -1;
	}

	/**
	 * Returns the internal array, so changes to it alter what writeToBytes writes.
	 */
	public byte[] getFileIDAndVersion() {
		return fileIDAndVersion;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public int getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(int formatVersion) {
		this.formatVersion = formatVersion;
	}

	public long getModelTablePos() {
		return modelTablePos;
	}

	public void setModelTablePos(long modelTablePos) {
		this.modelTablePos = modelTablePos;
	}

	public long getUndoTablePos() {
		return undoTablePos;
	}

	public void setUndoTablePos(long undoTablePos) {
		this.undoTablePos = undoTablePos;
	}

	public long getExtraTablePos() {
		return extraTablePos;
	}

	public void setExtraTablePos(long extraTablePos) {
		this.extraTablePos = extraTablePos;
	}

	/**
	 * Writes exactly 42 bytes starting at offset; buf must have room for them.
	 */
	public void writeToBytes(byte[] buf, int offset) {
		int o = offset;
		System.arraycopy(fileIDAndVersion, 0, buf, o, 14); o += 14;
		BytesUtils.writeUInt16LE(buf, o, headerSize); o += 2;
		BytesUtils.writeUInt16LE(buf, o, formatVersion); o += 2;
		BytesUtils.writeSInt64LE(buf, o, modelTablePos); o += 8;
		BytesUtils.writeSInt64LE(buf, o, undoTablePos); o += 8;
		BytesUtils.writeSInt64LE(buf, o, extraTablePos);
	}

	/**
	 * Overwrites every field from 42 bytes at offset; StateData starts its block scans at the
	 * headerSize read here.
	 */
	public void readFromBytes(byte[] buf, int offset) {
		int o = offset;
		System.arraycopy(buf, o, fileIDAndVersion, 0, 14); o += 14;
		headerSize = BytesUtils.readUInt16LE(buf, o); o += 2;
		formatVersion = BytesUtils.readUInt16LE(buf, o); o += 2;
		modelTablePos = BytesUtils.readSInt64LE(buf, o); o += 8;
		undoTablePos = BytesUtils.readSInt64LE(buf, o); o += 8;
		extraTablePos = BytesUtils.readSInt64LE(buf, o);
	}
}
