/*
 * Header layout with a single little-endian 64-bit type-dictionary position; SIZE is read after
 * the member is declared, so it is the builder's offset past that member.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Structured;

//TODO: use @Internal
public class ModelManagerPreloadedPropsTableHeaderV1 extends Structured {
    private static final MemberBuilder memberBuilder = new MemberBuilder();

    public static final UInt64LEMember modelTypeDicPosition = memberBuilder.uint64LE();
    public static final int SIZE = memberBuilder.offset();

    public ModelManagerPreloadedPropsTableHeaderV1(byte[] note, int offset) {
        super(note, offset);
    }
}
