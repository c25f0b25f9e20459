/*
 * Finds "hot spot" ranges such as checker matches and spell-check typos in a
 * StringWithStrokesArray, and maps them to positions, per-entry ranges and view rectangles.
 * Entries whose text does not end in a newline are joined with the entries after them into one
 * string, so a search sees a whole line at once. Offsets found in that joined string are turned
 * back into TextPosition pairs, an entry index plus an offset inside it, with inclusive end
 * positions. Spell checking is asynchronous: each request stores its context in holders before the
 * request is sent, and the listener reads those holders when results arrive.
 */
package com.zenvitec.un.text.hotspot;

import android.graphics.RectF;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;

import java.util.ArrayList;
import java.util.List;

public class HotSpotUtil {


    /**
     * Scans every entry that is not drawn as strokes and runs a HotSpotChecker over its joined
     * line. Each match becomes a HotSpotLocation whose positions count from the first entry of
     * that line. Returns null rather than an empty list when nothing matches.
     */
    public static List<HotSpotLocation> collectHotSpots(StringWithStrokesArray stringWsArray) {
        List<HotSpotLocation> list = new ArrayList<HotSpotLocation>();
        
        int count = stringWsArray.getCount();
        for (int i = 0; i < count; i++) {
            ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(i);
            if (sws.isRenderStrokes()) {
                continue;
            }
            CharSequence s;
            // stringForHotspotCheck advances this holder to the last entry it joined, so the loop
            // can skip the entries it has already covered.
            MutableInt ioIndex = new MutableInt(i);
            if (sws.hasString() && !sws.stringEndWithNewLineChar()) {
                s = HotSpotUtil.stringForHotspotCheck(stringWsArray, ioIndex);
            } else {
                s = sws.getCharSequence();
            }
            HotSpotChecker checker = new HotSpotChecker(false, s, Integer.MAX_VALUE);
            Mutable<Range> ioRange     = new Mutable<Range>();
            Mutable<Range> ioFullRange = new Mutable<Range>();
            while (checker.getNext(ioRange, ioFullRange)) {
                Range range = ioRange.getValue();
                TextPosition start = HotSpotUtil.textPositionFromTextOffset(range.location, i, stringWsArray);
                // The end position is inclusive. For location 4 and length 3 it is offset 6, not
                // 7.
                TextPosition end = HotSpotUtil.textPositionFromTextOffset(range.location + range.length - 1, i, stringWsArray);
                TextRange textRange = new TextRange(start, end);
                HotSpotLocation location = new HotSpotLocation(textRange);
                list.add(location);
            }
            // Jumps to the last joined entry. The loop's i++ then starts on the first entry after
            // this line.
            i = ioIndex.getValue();
        }
        return (list.size() == 0) ? null : list;
    }


    /**
     * Sends the one line that contains textPosition to the spell checker and reports each word
     * flagged as a likely typo. If no session can be created, or no line holds the position, or
     * the line's text is null, onCompletedAction is never called. Otherwise it is called later
     * from the listener, with a list that may be empty.
     */
    public static void spellCheck(final StringWithStrokesArray stringWsArray, TextPosition textPosition, final IAction1<List<HotSpotLocation>> onCompletedAction) {
        final MutableInt swsIndexHolder = new MutableInt();

        SpellCheckerSession session = UnTextUnit.newSpellCheckerSession(new SpellCheckerSession.SpellCheckerSessionListener() {
            @Override public void onGetSuggestions(SuggestionsInfo[] results) { /* No use */ }
            
            @Override public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
                List<HotSpotLocation> ret = new ArrayList<HotSpotLocation>();
                // Holds the index of the line's first entry, which the request below sets before
                // it is sent. The sentence offsets reported below are relative to that entry.
                int swsIndex = swsIndexHolder.getValue();

                if ((results != null) && (results.length > 0)) {
                    SentenceSuggestionsInfo info = results[0];
                    if (info != null) {
                        int suggestionsCount = info.getSuggestionsCount();
                        for (int j = 0; j < suggestionsCount; j++) {
                            SuggestionsInfo suggestionInfo = info.getSuggestionsInfoAt(j);
                            // Results without the typo attribute are ignored, so correctly spelled
                            // words produce no location.
                            if (0 == (suggestionInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO)) {
                                continue;
                            }
                            TextPosition start = HotSpotUtil.textPositionFromTextOffset(info.getOffsetAt(j), swsIndex, stringWsArray);
                            TextPosition end = HotSpotUtil.textPositionFromTextOffset(info.getOffsetAt(j) + info.getLengthAt(j) - 1, swsIndex, stringWsArray);
                            TextRange textRange = new TextRange(start, end);
                            
                            HotSpotLocationForSpellCheck location = new HotSpotLocationForSpellCheck(textRange);
                            location.suggestions = new ArrayList<String>();
                            int suggestionsCount2 = suggestionInfo.getSuggestionsCount();
                            for (int k = 0; k < suggestionsCount2; k++) {
                                location.suggestions.add(suggestionInfo.getSuggestionAt(k));
                            }
                            ret.add(location);
                        }
                    }
                }
                onCompletedAction.perform(ret);
            }
        });
        if (null == session) {
            return;
        }
        
        int count = stringWsArray.getCount();
        for (int i = 0; i < count; i++) {
            ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(i);
            if (sws.isRenderStrokes()) {
                continue;
            }
            MutableInt ioIndex = new MutableInt(i);
            CharSequence s;
            if (sws.hasString() && !sws.stringEndWithNewLineChar()) {
                s = HotSpotUtil.stringForHotspotCheck(stringWsArray, ioIndex);
            } else {
                s = sws.getString();
            }
            // Only the line whose entries span the target entry index is checked. Other lines are
            // skipped whole by the jump at the end of the loop.
            if (i <= textPosition.swsaOffset && textPosition.swsaOffset <= ioIndex.getValue()) {
                if (s != null) {
                    // This must be set before getSentenceSuggestions is called, because the
                    // listener reads it to map offsets back to entries.
                    swsIndexHolder.setValue(i);
                    
                    TextInfo[] textInfos = new TextInfo[] {
                        new TextInfo(s.toString()),
                    };
                    // Asks for at most one suggestion per word. This call only finds typo
                    // locations, so the replacement list is not the goal here.
                    session.getSentenceSuggestions(textInfos, 1);
                }
                // Returns after the containing line is handled, whether or not a request was made,
                // so at most one request is sent.
                return;
            }
            i = ioIndex.getValue();
        }
    }

    
    /**
     * Asks for up to five suggestions for the word in textRange, checking the whole sentence
     * around it so the word keeps its context. The action receives a location only for a typo
     * result whose span matches the word exactly, and receives null otherwise. If no session
     * exists, the action is not called.
     */
    public static void suggestions(final StringWithStrokesArray stringWsArray, TextRange textRange, final IAction1<HotSpotLocationForSpellCheck> onCompletedAction) {
        final MutableInt wordStart2 = new MutableInt();
        final MutableInt wordEnd2 = new MutableInt();
        final MutableInt swsIndexHolder = new MutableInt();
        SpellCheckerSession session = UnTextUnit.newSpellCheckerSession(new SpellCheckerSession.SpellCheckerSessionListener() {
            @Override public void onGetSuggestions(SuggestionsInfo[] results) { /* No use */ }
            @Override public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
                HotSpotLocationForSpellCheck location = null;
                if (results != null && results.length > 0) {
                    int wordStart = wordStart2.getValue();
                    int wordEnd = wordEnd2.getValue();
                    int swsIndex = swsIndexHolder.getValue();
                    SentenceSuggestionsInfo info = results[0];
                    {{
                        int suggestionsCount = info.getSuggestionsCount();
                        for (int j = 0; j < suggestionsCount; j++) {
                            SuggestionsInfo suggestionInfo = info.getSuggestionsInfoAt(j);
                            if (0 == (suggestionInfo.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO)) {
                                continue;
                            }
                            int offset = info.getOffsetAt(j);
                            int length = info.getLengthAt(j);
                            // The match must start and end on the same joined-string offsets as
                            // the requested word. For wordStart 5 and wordEnd 8, offset 5 with
                            // length 4 matches, since 5+4-1 equals 8.
                            if (offset != wordStart) {
                                continue;
                            }
                            if (wordEnd != (offset + length - 1)) {
                                continue;
                            }
                            TextPosition start = HotSpotUtil.textPositionFromTextOffset(offset, swsIndex, stringWsArray);
                            TextPosition end = HotSpotUtil.textPositionFromTextOffset(offset + length - 1, swsIndex, stringWsArray);
                            TextRange textRange = new TextRange(start, end);
                            location = new HotSpotLocationForSpellCheck(textRange);
                            location.suggestions = new ArrayList<String>();
                            int suggestionsCount2 = suggestionInfo.getSuggestionsCount();
                            for (int k = 0; k < suggestionsCount2; k++) {
                                location.suggestions.add(suggestionInfo.getSuggestionAt(k));
                            }
                            // Reports the first exact match and returns, so the trailing call with
                            // null does not also run.
                            onCompletedAction.perform(location);
                            return;
                        }
                    }}
                }
                onCompletedAction.perform(location);
            }
        });
        if (null == session) {
            return;
        }
        
        Range sentenceRange = HotSpotUtil.sentenceRange(stringWsArray, textRange.getStart());
        
        StringBuilder buf = new StringBuilder();
        for (int i = sentenceRange.location; i < sentenceRange.location + sentenceRange.length; i++) {
            ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(i);
            // A null entry adds nothing, so the offsets built below assume every entry in the
            // range is present.
            if (null != sws) {
                buf.append(sws.getString());
            }
        }
        String sentenceString = buf.toString();
        
        // Both ends are turned into offsets inside sentenceString, counted from the sentence's
        // first entry. These are the same coordinates the spell checker reports back.
        int wordStart = HotSpotUtil.textOffsetFromTextPosition(textRange.getStart(), sentenceRange.location, stringWsArray);
        int wordEnd = HotSpotUtil.textOffsetFromTextPosition(textRange.getEnd(), sentenceRange.location, stringWsArray);
        
        wordStart2.setValue(wordStart);
        wordEnd2.setValue(wordEnd);
        // All three holders are filled before the request, since the listener may run as soon as
        // it is sent.
        swsIndexHolder.setValue(sentenceRange.location);
        
        TextInfo[] textInfos = new TextInfo[] {
            new TextInfo(sentenceString),
        };
        session.getSentenceSuggestions(textInfos, 5);
    }
    
    
    /**
     * Returns the span of entries, as start index and count, that forms the sentence holding
     * textPosition. It looks back to the nearest earlier entry that ends in a newline or is drawn
     * as strokes, and forward to the first entry ending in a newline, or to the entry before a
     * missing or stringless one. For example, with entries "ab\n", "cd" and "ef\n" and a position
     * in entry 2, the result is start 1 with count 2.
     */
    private static Range sentenceRange(StringWithStrokesArray stringWsArray, TextPosition textPosition) {
        int start = 0;
        // Starts at the entry before the position, so an entry that itself ends in a newline does
        // not end its own sentence early. With no boundary found, start stays 0.
        for (int i = textPosition.swsaOffset; i > 0; ) {
            i--;
            ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(i);
            if (sws.stringEndWithNewLineChar() || sws.isRenderStrokes()) {
                start = i + 1;
                break;
            }
        }
        int end = 0;
        for (int i = textPosition.swsaOffset; ; ) {
            ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(i);
            if (null == sws || !sws.hasString()) {
                // A missing or stringless entry ends the sentence just before it.
                end = i - 1;
                break;
            }
            if (sws.stringEndWithNewLineChar()) {
                end = i;
                break;
            }
            i++;
        }
        return new Range(start, end - start + 1);
    }
    
    
    /**
     * Appends the strings of the entries from ioIndex onward until one ends in a newline, or until
     * the next entry is missing or has no string. It then writes the index of the last entry
     * appended back into ioIndex.
     */
    private static CharSequence stringForHotspotCheck(StringWithStrokesArray stringWsArray, MutableInt ioIndex) {
        int index = ioIndex.getValue();
        ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(index);
        StringBuilder buf = new StringBuilder(sws.getString());
        while (sws.hasString() && !sws.stringEndWithNewLineChar()) {
            index++;
            sws = stringWsArray.textsAtIndex(index);
            if (null == sws || !sws.hasString()) {
                // Steps back so ioIndex points at the last entry actually appended, not at the one
                // that stopped the loop.
                index--;
                break;
            }
            buf.append(sws.getString());
        }
        ioIndex.setValue(index);
        return buf;
    }
    
    
    /**
     * Turns an offset in a joined string back into an entry position by subtracting entry lengths,
     * starting at swsaOffset. With lengths 3 and 4, offset 5 from entry 0 becomes entry 1, offset
     * 2.
     */
    private static TextPosition textPositionFromTextOffset(int textOffset, int swsaOffset, StringWithStrokesArray stringWsArray) {
        ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(swsaOffset);
        // An offset equal to an entry's length moves on to the next entry, so a position never
        // points just past the end of an entry.
        while (textOffset >= sws.getLength()) {
            textOffset -= sws.getLength();
            swsaOffset++;
            sws = stringWsArray.textsAtIndex(swsaOffset);
        }
        return new TextPosition(swsaOffset, textOffset);
    }
    
    
    /**
     * The inverse of textPositionFromTextOffset: it adds the lengths of the entries from
     * swsaOffsetBase up to the position's entry, then adds the offset inside that entry. With
     * lengths 3 and 4, position (1, 2) from base 0 gives 5.
     */
    private static int textOffsetFromTextPosition(TextPosition textPosition, int swsaOffsetBase, StringWithStrokesArray stringWsArray) {
        int textOffset = 0;
        for (int i = swsaOffsetBase; i < textPosition.swsaOffset; i++) {
            ImmutableStringWithStrokes sws = stringWsArray.textsAtIndex(i);
            textOffset += sws.getLength();
        }
        return textOffset + textPosition.textOffset;
    }
    

    /**
     * Clips each location to the single entry swsIndex, producing a start and length inside that
     * entry. A length of -1 means the range runs past the end of the entry. Locations that do not
     * touch the entry are skipped, and the method returns null when none do.
     */
    public static List<Range> extractHotSpots(List<HotSpotLocation> hotSpotLocationArray, int swsIndex) {
        List<Range> list = new ArrayList<Range>();

        if (null != hotSpotLocationArray) {
            for (HotSpotLocation location: hotSpotLocationArray) {
                Range r = null;
                if (location.range.getStart().swsaOffset < swsIndex) {
                    if (swsIndex == location.range.getEnd().swsaOffset) {
                        // Starts in an earlier entry and ends here, so the range covers from
                        // offset 0 through the inclusive end. An end offset of 2 gives length 3.
                        r = new Range(0, location.range.getEnd().textOffset + 1);
                    } else if (swsIndex < location.range.getEnd().swsaOffset) {
                        r = new Range(0, -1);
                    }
                } else if (location.range.getStart().swsaOffset == swsIndex) {
                    if (swsIndex == location.range.getEnd().swsaOffset) {
                        // Starts and ends in this entry. Start 3 and end 7 give Range(3, 5).
                        r = new Range(location.range.getStart().textOffset, location.range.getEnd().textOffset - location.range.getStart().textOffset + 1);
                    } else if (swsIndex < location.range.getEnd().swsaOffset) {
                        r = new Range(location.range.getStart().textOffset, -1);
                    }
                }
                if (null != r) {
                    list.add(r);
                }
            }
        }
        return (list.size() > 0) ? list : null;
    }

    
    /**
     * Note: This method is used for obtaining Range for substring,
     * so it does not valid for the original range for SpellCheck.
     */
    public static TextRange rangeForSubString(TextRange fullRange) {
        // Adding one to the end offset turns the inclusive end into an exclusive one, which is the
        // form that substring-style calls expect.
        TextPosition end = new TextPosition(fullRange.getEnd());
        end.textOffset++;
        return new TextRange(fullRange.getStart(), end);
    }


    /**
     * Adds the highlight rectangles for each location to its rects list; existing entries are not
     * cleared. A location on one line gets one rectangle. A location that spans lines gets one
     * rectangle per line, covering every line from its first line to its last.
     */
    public static void setViewRectsIn(List<HotSpotLocation> hotSpotLocationArray, LineTable lineTable, ITextInput coordinateHelper) {
        for (HotSpotLocation location: hotSpotLocationArray) {
            RectF r = lineTable.getRectOfTextPosition(location.range.getStart(), coordinateHelper);
            int lineIndex = lineTable.getLineIndex(location.range.getStart());
            int lineIndex2 = lineTable.getLineIndex(location.range.getEnd());
            
            if (lineIndex == lineIndex2) {
                RectF r2 = lineTable.getRectOfTextPosition(location.range.getEnd(), coordinateHelper);
                // Runs from the left edge of the start character to the right edge of the end
                // character. The vertical extent is the union of the two characters' rectangles.
                RectF newTargetRect = new RectF(r.left, Math.min(r.top, r2.top), r2.right, Math.max(r.bottom, r2.bottom));
                location.rects.add(newTargetRect);
            }
            else {
                LineInfo lineInfo = lineTable.getLineInfoAtIndex(lineIndex);
                r = lineTable.getRectOfTextPosition(location.range.getStart(), coordinateHelper);
                // The right edge works out to lineInfo.origin.x plus the line width. The first
                // line is therefore covered from the start character to the end of the line.
                RectF newTargetRect = new RectF(r.left, lineInfo.origin.y, r.left + (lineInfo.size.width - (r.left - lineInfo.origin.x)), lineInfo.origin.y + lineInfo.size.height);
                location.rects.add(newTargetRect);
                
                ++lineIndex;
                if (lineIndex <  lineIndex2) {
                    // Lines strictly between the first and last line are covered whole, using each
                    // line's stored origin and size.
                    for (; lineIndex < lineIndex2; ++lineIndex) {
                        lineInfo = lineTable.getLineInfoAtIndex(lineIndex);
                        newTargetRect = new RectF();
                        RectUtils.setOrigin(newTargetRect, lineInfo.origin);
                        RectUtils.setSize(newTargetRect, lineInfo.size);
                        location.rects.add(newTargetRect);
                    }
                }
                
                lineInfo = lineTable.getLineInfoAtIndex(lineIndex2);
                RectF r2 = lineTable.getRectOfTextPosition(location.range.getEnd(), coordinateHelper);
                // On the last line the rectangle runs from the line's left edge to the left edge
                // of the end position's rectangle, using the full line height.
                newTargetRect = new RectF(lineInfo.origin.x, lineInfo.origin.y, lineInfo.origin.x + (r2.left - lineInfo.origin.x), lineInfo.origin.y + lineInfo.size.height);
                location.rects.add(newTargetRect);
            }
        }
    }
}
