package com.zenvitec.pdf.content

import com.zenvitec.pdf.core.PDFObj
import java.util.EnumSet

/**
 * A content-stream operator with its operands; for BI the last operand is the inline-image object.
 */
class Instruction(val op: String, val args: List<PDFObj> = emptyList()) {

    enum class Flag {
        STACK,     // q, Q
        TEXT,      // TD, T*, Tj, ', ", TJ
        DO,        // Do
        BI,        // BI
        FONT,      // gs, q, Q, Tf  (フォント文字の上書き対象)
        COORD,     // cm
        TEXTLAYOUT,    // cm, gs, BT, ET, Td, Tm, Tc, Tw, Tz, TL, Tf, Ts (文字レイアウトパラメータ)
        MARK,      // BDC, BMC, EMC
        DRAW,      // S, s, f, F, f*, B, B*, b, b*, n, Do, BI, Tj, ', ", TJ
        ENDPATH    // S, s, f, F, f*, B, B*, b, b*, n
    }

    /**
     * Unknown operators get an empty flag set rather than failing.
     */
    val flags: EnumSet<Flag> = FLAG_MAP[op] ?: EnumSet.noneOf(Flag::class.java)

    /**
     * Filled in later by users of this class; not set here.
     */
    var font: PDFObj? = null

    companion object {
        /**
         * The comments in Flag list the same operators as this map; keep both in step.
         */
        val FLAG_MAP = mapOf<String,EnumSet<Flag>>(
            "q" to EnumSet.of(Flag.STACK, Flag.FONT),
            "Q" to EnumSet.of(Flag.STACK, Flag.FONT),
            "cm" to EnumSet.of(Flag.COORD, Flag.TEXTLAYOUT),
            "gs" to EnumSet.of(Flag.FONT, Flag.TEXTLAYOUT),
            "Do" to EnumSet.of(Flag.DO, Flag.DRAW),
            "BI" to EnumSet.of(Flag.BI, Flag.DRAW),
            "BT" to EnumSet.of(Flag.TEXTLAYOUT),
            "ET" to EnumSet.of(Flag.TEXTLAYOUT),
            "Td" to EnumSet.of(Flag.TEXTLAYOUT),
            "TD" to EnumSet.of(Flag.TEXT),
            "Tm" to EnumSet.of(Flag.TEXTLAYOUT),
            "T*" to EnumSet.of(Flag.TEXT),
            "Tc" to EnumSet.of(Flag.TEXTLAYOUT),
            "Tw" to EnumSet.of(Flag.TEXTLAYOUT),
            "Tz" to EnumSet.of(Flag.TEXTLAYOUT),
            "TL" to EnumSet.of(Flag.TEXTLAYOUT),
            "Tf" to EnumSet.of(Flag.TEXTLAYOUT, Flag.FONT),
            "Ts" to EnumSet.of(Flag.TEXTLAYOUT),
            "Tj" to EnumSet.of(Flag.TEXT, Flag.DRAW),
            "'" to EnumSet.of(Flag.TEXT, Flag.DRAW),
            "\"" to EnumSet.of(Flag.TEXT, Flag.DRAW),
            "TJ" to EnumSet.of(Flag.TEXT, Flag.DRAW),
            "BDC" to EnumSet.of(Flag.MARK),
            "BMC" to EnumSet.of(Flag.MARK),
            "EMC" to EnumSet.of(Flag.MARK),
            "S" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "s" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "f" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "F" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "f*" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "B" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "B*" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "b" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "b*" to EnumSet.of(Flag.DRAW, Flag.ENDPATH),
            "n" to EnumSet.of(Flag.DRAW, Flag.ENDPATH)
        )
    }
}
