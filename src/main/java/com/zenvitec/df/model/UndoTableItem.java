/*
 * Defines a fixed-layout record view with one signed little-endian 32-bit member; SIZE is the
 * builder's final offset.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class UndoTableItem extends Structured
{
	public static final SInt32LEMember dataModel;
	public static final int SIZE;

	static {
		MemberBuilder mb = new MemberBuilder();
		dataModel = mb.sint32LE();
		SIZE = mb.offset();
	}

	public UndoTableItem(byte[] data, int offset) { super(data, offset); }
}
