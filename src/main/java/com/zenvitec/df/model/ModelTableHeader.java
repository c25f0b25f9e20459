/*
 * Fixed header at the start of the model table, holding two signed little-endian 32-bit indexes;
 * its SIZE is the offset of the first model entry.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelTableHeader extends Structured {
    private static final MemberBuilder memberBuilder = new MemberBuilder();

    public static final SInt32LEMember treeRootIndex = memberBuilder.sint32LE();
    public static final SInt32LEMember boneyardTopIndex = memberBuilder.sint32LE();

    public static final int SIZE = memberBuilder.offset();

    public ModelTableHeader(byte[] note, int offset) {
        super(note, offset);
    }
}
