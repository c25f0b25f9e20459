/*
 * Defines a fixed-layout view over a byte array with one signed little-endian 32-bit member; SIZE
 * is its byte length.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class UndoTableHeader extends Structured
{
	public static final SInt32LEMember currentUndoIndex;
	public static final int SIZE;

	static {
		MemberBuilder mb = new MemberBuilder();
		currentUndoIndex = mb.sint32LE();
		SIZE = mb.offset();
	}

	public UndoTableHeader(byte[] data, int offset) { super(data, offset); }

}
