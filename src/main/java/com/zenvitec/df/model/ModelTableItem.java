/*
 * One model-table entry, holding a 64-bit position of the model's data block (-1 when there is
 * none) and five signed 32-bit indexes. Entries follow the table header back to back, SIZE bytes
 * apart.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelTableItem extends Structured {
    private static final MemberBuilder memberBuilder = new MemberBuilder();

    public static final UInt64LEMember dataPosition = memberBuilder.uint64LE();
    public static final SInt32LEMember parent = memberBuilder.sint32LE();
    public static final SInt32LEMember firstChild = memberBuilder.sint32LE();
    public static final SInt32LEMember lastChild = memberBuilder.sint32LE();
    public static final SInt32LEMember nextSibling = memberBuilder.sint32LE();
    public static final SInt32LEMember prevSibling = memberBuilder.sint32LE();

    public static final int SIZE = memberBuilder.offset();

    public ModelTableItem(byte[] note, int offset) {
        super(note, offset);
    }
}
