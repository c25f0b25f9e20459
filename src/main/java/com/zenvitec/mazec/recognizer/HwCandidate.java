/*
 * Immutable recognition candidate holding a text and a score; a null text is stored as an empty
 * string, so text is never null.
 */
package com.zenvitec.mazec.recognizer;

/**
 * One recognition candidate: its text and the recogniser's score (higher is better).
 */
public class HwCandidate {

    public final String text;
    public final float score;

    public HwCandidate(String text, float score) {
        this.text = (text == null) ? "" : text;
        this.score = score;
    }

    @Override
    public String toString() {
        return text + "(" + score + ")";
    }
}
