/*
 * Header at the start of the format 1-2 preloaded-property table, holding two little-endian 64-bit
 * positions: the type dictionary and the version info. The compactor reads and patches it through
 * a copied buffer.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

public class ModelManagerPreloadedPropsTableHeaderV2 extends Structured {
    private static final MemberBuilder memberBuilder = new MemberBuilder();

    public static final UInt64LEMember modelTypeDicPosition = memberBuilder.uint64LE();
    public static final UInt64LEMember versionInfoPosition = memberBuilder.uint64LE();
    public static final int SIZE = memberBuilder.offset();

    public ModelManagerPreloadedPropsTableHeaderV2(byte[] note, int offset) {
        super(note, offset);
    }
}
