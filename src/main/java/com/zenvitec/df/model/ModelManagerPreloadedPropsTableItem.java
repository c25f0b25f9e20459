/*
 * One preloaded-property record per model, stored in model-table order. typeIndex selects a type
 * ID from the dictionary, and 0xffff means none. SIZE is the stride between consecutive records.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelManagerPreloadedPropsTableItem extends Structured {
    private static final MemberBuilder memberBuilder = new MemberBuilder();

    public static final UInt16LEMember typeIndex = memberBuilder.uint16LE();
    public static final UInt8LEMember flagsS1 = memberBuilder.uint8LE();
    public static final UInt8LEMember flagsV1 = memberBuilder.uint8LE();
    public static final UInt16LEMember version = memberBuilder.uint16LE();

    public static final int SIZE = memberBuilder.offset();

    public ModelManagerPreloadedPropsTableItem(byte[] note, int offset) {
        super(note, offset);
    }
}
