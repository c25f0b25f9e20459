/*
 * Tests code points for membership in a set made of half-open ranges plus individual characters,
 * and builds shared sets for newlines, space and tab, line-break opportunities, and two
 * kinsoku-named sets holding closing punctuation and opening brackets. Each static getter builds
 * its set on the first call and returns that same instance afterwards, so every caller shares it.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.HashSet;

public class CharacterSet {
    private ArrayList<Range> rangeList;
    private HashSet<Character> charSet;

    public CharacterSet() {
        this.rangeList = new ArrayList<Range>();
        this.charSet = new HashSet<Character>();
    }

    /**
     * Each char of str becomes one member, and repeats collapse in the HashSet.
     */
    public CharacterSet(String str) {
        this();
        for (int i = 0; i < str.length(); i++) {
            this.charSet.add(new Character(str.charAt(i)));
        }
    }

    /**
     * Ranges are checked first as [location, location + length); the character set is consulted
     * only if none match.
     */
    public boolean characterIsMember(int c) {
        for (Range r : this.rangeList) {
            if (r.location <= c && c < r.location + r.length) {
                return true;
            }
        }

        return this.charSet.contains(new Character((char) c));
    }

    /**
     * Ranges are appended, not merged, and cs itself is left unchanged.
     */
    public void formUnion(CharacterSet cs) {
        this.rangeList.addAll(cs.rangeList);
        this.charSet.addAll(cs.charSet);
    }

    private static CharacterSet newlineCharacterSet;
    public static CharacterSet newlineCharacterSet() {
        if (CharacterSet.newlineCharacterSet == null) {
            CharacterSet cs = new CharacterSet();
            // Length 4 covers 0x0A through 0x0D inclusive.
            cs.rangeList.add(new Range(0x000a, 0x000d-0x000a+1));  // [LF-CR]
            cs.charSet.add((char)0x0085);                          // [NEL]
            cs.charSet.add((char)0x2028);                          // LINE SEPARATOR
            cs.charSet.add((char)0x2029);                          // PARAGRAPH SEPARATOR
            CharacterSet.newlineCharacterSet = cs;
        }

        return CharacterSet.newlineCharacterSet;
    }

    private static CharacterSet whitespaceCharacterSet;
    public static CharacterSet whitespaceCharacterSet() {
        if (CharacterSet.whitespaceCharacterSet == null) {
            CharacterSet cs = new CharacterSet();
            cs.charSet.add((char)0x0020);   // SPACE
            cs.charSet.add((char)0x0009);   // CHARACTER TABULATION
            CharacterSet.whitespaceCharacterSet = cs;
        }

        return CharacterSet.whitespaceCharacterSet;
    }

    private static CharacterSet _whitespaceAndNewlineCharSet;
    /**
     * Copies the other two sets' members at its first call only.
     */
    public static CharacterSet whitespaceAndNewlineCharacterSet() {
        if (CharacterSet._whitespaceAndNewlineCharSet == null) {
            CharacterSet cs = new CharacterSet();
            cs.formUnion(CharacterSet.whitespaceCharacterSet());
            cs.formUnion(CharacterSet.newlineCharacterSet());
            CharacterSet._whitespaceAndNewlineCharSet = cs;
        }
        return CharacterSet._whitespaceAndNewlineCharSet;
    }

    private static CharacterSet lineBreakCharacterSet;
    public static CharacterSet lineBreakCharacterSet() {
        if (CharacterSet.lineBreakCharacterSet == null) {
            CharacterSet cs = new CharacterSet();
            CharacterSet.lineBreakCharacterSet = cs;

            // simply assume that almost any non-whitespace character
            // can break a line
            cs.rangeList.add(new Range(0x1100, 0xEF00));
            // With the range above, 0x1100 + 0xEF00 = 0x10000, so every code point from 0x1100
            // through 0xFFFF counts, plus space, tab and hyphen-minus.
            cs.formUnion(CharacterSet.whitespaceCharacterSet());
            cs.charSet.add((char)0x002d);   // HYPHEN-MINUS
        }

        return CharacterSet.lineBreakCharacterSet;
    }

    private static CharacterSet kinsokuAtBeginCharacterSet;
    public static CharacterSet kinsokuAtBeginCharacterSet() {
        if (CharacterSet.kinsokuAtBeginCharacterSet == null) {
            CharacterSet cs = new CharacterSet(
                "\u3001\u3002\uFF0C\uFF0E\uFF1F\uFF01\uFF09\u3015\uFF3D\uFF5D\u3009\u300B\u300D\u300F\u3011\u3001\u3002,.?!)]}\u300D\u309B\u309C");

            CharacterSet.kinsokuAtBeginCharacterSet = cs;
        }

        return CharacterSet.kinsokuAtBeginCharacterSet;
    }

    private static CharacterSet kinsokuAtEndCharacterSet;
    public static CharacterSet kinsokuAtEndCharacterSet() {
        if (CharacterSet.kinsokuAtEndCharacterSet == null) {
            CharacterSet cs = new CharacterSet("\uFF08\u3014\uFF3B\uFF5B\u3008\u300A\u300C\u300E\u3010([{\u300C");
            CharacterSet.kinsokuAtEndCharacterSet = cs;
        }

        return CharacterSet.kinsokuAtEndCharacterSet;
    }
}
