/*
 * Mutable form of ImmutableStringWithStrokes for one unit of content that holds typed text (a
 * StringBuilder with one StringAttributes per character), handwritten strokes (a list of
 * IHandwriteStrokes with one StrokeAttributes per entry), or both. Each edit changes a content
 * list and its attribute list together so that their lengths stay equal. When an ITextUndoManager
 * is given, it is handed an entry that describes the inverse of the edit, such as a removal for an
 * insertion. Deleting or splitting one kind of content clears the other through clearStrokes or
 * clearStrings, and those calls add their own undo entries. isRenderStrokes chooses which side
 * deleteInRange and expandOrReduceFontSize act on.
 */
package com.zenvitec.un.text.model.stringws;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.nt.NtSystemInkSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.un.text.model.TextLine;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Works directly on inherited fields (string, stringAttributes, strokes, strokeAttributes,
 * renderStrokes, paragraphStyle and the line-reference lists), so any reader in the parent class
 * sees these edits at once.
 */
public class StringWithStrokes extends ImmutableStringWithStrokes {
    public StringWithStrokes() {
        super();
    }
    public StringWithStrokes(CharSequence aString) {
        super(aString);
    }
    public StringWithStrokes(CharSequence aString, List<StringAttributes> attrArray) {
        super(aString, attrArray);
    }
    public StringWithStrokes(List<IHandwriteStrokes> aStrokes) {
        super(aStrokes);
    }
    public StringWithStrokes(List<IHandwriteStrokes> aStrokes, List<StrokeAttributes> attrArray) {
        super(aStrokes, attrArray);
    }
    public StringWithStrokes(CharSequence aString, List<StringAttributes> strAttrArray, List<IHandwriteStrokes> aStrokes, List<StrokeAttributes> strokeAttrArray) {
        super(aString, strAttrArray, aStrokes, strokeAttrArray);
    }
    public StringWithStrokes(ImmutableStringWithStrokes src) {
        super(src);
    }
    
    @Override
    public void fillAttributesForString(StringAttributes attr) {
        super.fillAttributesForString(attr);
    }
    
    /**
     * Appended characters take the attributes of the current last character, or a new
     * MutableStringAttributes when there is no text yet. The undo entry removes the inclusive span
     * from the old length to the new length minus one. For example, appending "cd" to "ab" gives
     * pos 2, and undo removes indexes 2 through 3.
     */
    public void appendString(CharSequence aString, ITextUndoManager undoManager, int textIndex) {
        if (string == null) {
            string = new StringBuilder();
        }
        int pos = string.length();
        string.append(aString);
        StringAttributes attr = null;
        if (stringAttributes == null) {
            stringAttributes = new ArrayList<StringAttributes>();
        } else if (stringAttributes.size() > 0) {
            // The last entry stays null when the list exists but is empty, and the fallback below
            // then creates fresh attributes.
            attr = ListUtils.getLast(stringAttributes);
        }
        if (attr == null) {
            attr = new MutableStringAttributes();
        }
        // The same instance is added once for each character, so all appended characters share one
        // attributes object.
        for (int i=0, iSize=aString.length(); i<iSize; i++) {
            stringAttributes.add(attr);
        }
        if (undoManager != null) {
            undoManager.addUndoData(TextUndoDataCreator.createRemoveString(textIndex, pos, string.length()-1));
        }
    }
    
    /**
     * attrArray is read by index and must hold at least aString.length() entries. Its elements are
     * stored as they are, without copying. A null attrArray falls back to the inheriting overload.
     */
    public void appendString(CharSequence aString, List<StringAttributes> attrArray, ITextUndoManager undoManager, int textIndex) {
        if (attrArray == null) {
            appendString(aString, undoManager, textIndex);
            return;
        }
        if (string == null) {
            string = new StringBuilder();
        }
        int pos = string.length();
        string.append(aString);
        StringAttributes attr;
        if (stringAttributes == null) {
            stringAttributes = new ArrayList<StringAttributes>();
        }
        for (int i=0, iSize=aString.length(); i<iSize; i++) {
            attr = attrArray.get(i);
            stringAttributes.add(attr);
        }
        if (undoManager != null) {
            undoManager.addUndoData(TextUndoDataCreator.createRemoveString(textIndex, pos, string.length()-1));
        }
    }
    
    /**
     * Inserted characters inherit the attributes of the character just before insertPos. At
     * position 0, or when there are no attributes, they get fresh ones instead.
     */
    public void insertString(CharSequence aString, int insertPos, ITextUndoManager undoManager, int textIndex) {
        if (string == null) {
            string = new StringBuilder();
        }
        string.insert(insertPos, aString);
        
        if (stringAttributes == null) {
            stringAttributes = new ArrayList<StringAttributes>();
        }
        StringAttributes attrInsert = null;
        if ((stringAttributes.size() != 0) && (insertPos > 0)) {
            // The attribute list has not been shifted yet, so insertPos-1 still points at the
            // original preceding character. For example, inserting "X" at 2 in "abc" gives "abXc",
            // and X takes the attributes of 'b'.
            attrInsert = stringAttributes.get(insertPos-1);
        }
        if (attrInsert == null) {
            attrInsert = new MutableStringAttributes();
        }
        for (int i=0, iSize=aString.length(); i<iSize; i++) {
            // Each insert at insertPos+i shifts the later entries right, so the attribute list
            // ends up aligned with the characters of the new string.
            stringAttributes.add(insertPos+i, attrInsert);
        }
        if (undoManager != null) {
            undoManager.addUndoData(TextUndoDataCreator.createRemoveString(textIndex, insertPos, insertPos+aString.length()-1));
        }
    }
    
    /**
     * Empty input changes nothing and records no undo. Characters past the end of attrArray get a
     * fresh MutableStringAttributes each. For example, three characters with two attributes give
     * the third character new default attributes.
     */
    public void insertString(CharSequence aString, List<StringAttributes> attrArray, int insertPos, ITextUndoManager undoManager, int textIndex) {
        if (attrArray == null) {
            insertString(aString, insertPos, undoManager, textIndex);
            return;
        }
        StringAttributes attr;
        int iSize = aString.length();
        if (iSize > 0) {
            if (string == null) {
                string = new StringBuilder();
            }
            // With empty text the characters are appended instead, and the attribute list below
            // does the same when it is empty.
            if (string.length() > 0) {
                string.insert(insertPos, aString);
            } else {
                string.append(aString);
            }
            
            if (stringAttributes == null) {
                stringAttributes = new ArrayList<StringAttributes>();
            }
            for (int i=0; i<iSize; i++) {
                attr = new MutableStringAttributes();
                if (attrArray.size() > i) {
                    attr = attrArray.get(i);
                }
                if (stringAttributes.size() > 0) {
                    stringAttributes.add(insertPos+i, attr);
                } else {
                    stringAttributes.add(attr);
                }
            }
            if (undoManager != null) {
                undoManager.addUndoData(TextUndoDataCreator.createRemoveString(textIndex, insertPos, insertPos+aString.length()-1));
            }
        }
    }
    
    /**
     * Removes the same range from the text and its attributes but records no undo entry. Callers
     * that need undo must record it themselves.
     */
    public void removeStringAndAttributesInRange(Range range) {
        StringUtils.delete(string, range);
        ListUtils.removeRange(stringAttributes, range);
    }
    
    /**
     * Inserts strokes at insertPos and adds their attributes at the same index, so both lists stay
     * aligned. This method records no undo entry.
     */
    public void insertStrokes(List<IHandwriteStrokes> aStrokes, List<StrokeAttributes> attrArray, int insertPos) {
        // A text that exists but is empty is dropped to null together with its attribute list, so
        // it is not treated as content beside the strokes.
        if ((string != null) && (string.length() == 0)) {
            string = null;
            stringAttributes = null;
        }
        
        int size = aStrokes.size();
        if (strokes == null) {
            strokes = new ArrayList<IHandwriteStrokes>(size);
        }
        ListUtils.add(strokes, insertPos, aStrokes);
        if (strokeAttributes == null) {
            strokeAttributes = new ArrayList<StrokeAttributes>(size);
        }
        
        // Without attrArray, every inserted stroke group shares one new default StrokeAttributes
        // instance.
        if (attrArray == null) {
            StrokeAttributes attr = new StrokeAttributes();
            for (int i=0; i<size; i++) {
                strokeAttributes.add(insertPos+i, attr);
            }
        } else {
            ListUtils.add(strokeAttributes, insertPos, attrArray);
        }
    }
    
    /**
     * Counterpart of removeStringAndAttributesInRange for strokes. It also records no undo entry.
     */
    public void removeStrokesAndAttributesInRange(Range range) {
        ListUtils.removeRange(strokes, range);
        ListUtils.removeRange(strokeAttributes, range);
    }
    
    /**
     * A length of zero or less is a no-op. Unlike most methods here, undoManager is used without a
     * null check, so it must be non-null. In text mode nothing happens when there is no text at
     * all.
     */
    public void deleteInRange(Range range, ITextUndoManager undoManager, int textIndex) {
        if (range.length <= 0) {
            return;
        }
        
        if (!isRenderStrokes()) {
            if (string != null) {
                // Clamps the caller's Range object in place so that it ends at the end of the
                // text. For example, a text of length 5 with range (3,4) becomes (3,2).
                if (range.location + range.length > string.length()) {
                    range.length = string.length() - range.location;
                }
                // The undo entry is built before the deletion, so it captures the characters and
                // attributes that are about to be removed.
                undoManager.addUndoData(TextUndoDataCreator.createInsertString(textIndex, 
                        range.location, 
                        StringUtils.substring(string, range),
                        ListUtils.getRange(stringAttributes, range)));
                StringUtils.delete(string, range);
                ListUtils.removeRange(stringAttributes, range);

                // Deleting text also discards all strokes, and clearStrokes adds its own undo
                // entry for them.
                clearStrokes(undoManager, textIndex);
            }
        } else {
            // Stroke mode does no clamping, so the range must already lie within the stroke list.
            // Any text is cleared afterwards, with its own undo entry.
            undoManager.addUndoData(TextUndoDataCreator.createInsertStrokes(textIndex, range.location, 
                    ListUtils.getRange(strokes, range), ListUtils.getRange(strokeAttributes, range)));
            ListUtils.removeRange(strokes, range);
            ListUtils.removeRange(strokeAttributes, range);
            clearStrings(undoManager, textIndex);
        }
    }
    
    /**
     * Overwrites a trailing newline character in place with TextModel.UNICODE_NEW_LINE_CHAR. The
     * length and attributes stay the same and no undo entry is added.
     */
    public boolean replaceNewLineCodeAtEnd() {
        boolean replaced = false;
        if (stringEndWithNewLineChar()) {
            string.setCharAt(string.length()-1, TextModel.UNICODE_NEW_LINE_CHAR);
            replaced = true;
        }
        return replaced;
    }
    
    public void setRenderStrokes(boolean inRenderStrokes) {
        renderStrokes = inRenderStrokes;
    }
    
    /**
     * The parameter stringAttributes hides the field, which is why the field is written as
     * this.stringAttributes below. A missing text, or a range that goes past its end, is ignored
     * without any change or undo entry.
     */
    public void putStringAttributes(StringAttributes stringAttributes, Range range, EnumSet<Attributes.PropertyFlag> owFlag, ITextUndoManager undoManager, int textIndex) {
        if (string == null || range.location + range.length > string.length()) {
            return;
        }
        MutableStringAttributes newAttributes = null;
        MutableStringAttributes prevAttributes = null;
        StringAttributes orgAttributes = null;
        
        if (undoManager != null) {
            // The undo entry keeps the original attributes. When FontSize is being overwritten, it
            // also gets a second list: copies of those originals with the new font size set.
            List<StringAttributes> attributesRange = getStringAttributesWithRange(range);
            List<StringAttributes> spareListFontSize = null;
            if (owFlag.contains(Attributes.PropertyFlag.FontSize)) {
                spareListFontSize = new ArrayList<StringAttributes>();
                MutableStringAttributes attr = null;
                for (StringAttributes a : attributesRange) {
                    attr =  new MutableStringAttributes(a);
                    attr.setFontSize(stringAttributes.getFontSize());
                    spareListFontSize.add(attr);
                }
            }

            undoManager.addUndoData(TextUndoDataCreator.createOverwriteStringAttributes(textIndex, range.location, 
                    attributesRange, spareListFontSize, owFlag));
        }
        
        // Each character gets a copy of its attributes with only the properties in owFlag
        // overwritten. A copy equal to the one stored just before reuses that instance, so a run
        // of equal characters shares one object. Only neighbours are compared; equal copies that
        // are not next to each other stay separate.
        for (int i=range.location, iSize=range.location + range.length; i<iSize; i++) {
            orgAttributes = this.stringAttributes.get(i);
            newAttributes = new MutableStringAttributes(orgAttributes); 
            newAttributes.overwriteOtherAttributes(stringAttributes, owFlag);
            if (prevAttributes != null && newAttributes.equals(prevAttributes)) {
                //Reuse MutableStringAttributes instance.
                newAttributes = prevAttributes;
            }
            this.stringAttributes.set(i, newAttributes);
            if (prevAttributes!= newAttributes) {
                prevAttributes = newAttributes;
            }
        }

    }
    
    /**
     * Same copy, overwrite and reuse steps as putStringAttributes, applied to the stroke attribute
     * list and bounded by the stroke count.
     */
    public void putStrokeAttributes(StrokeAttributes strokeAttributes, Range range, EnumSet<Attributes.PropertyFlag> owFlag, ITextUndoManager undoManager, int textIndex) {
        if (strokes == null || range.location + range.length > strokes.size()) {
            return;
        }
        
        MutableStrokeAttributes newAttributes = null;
        MutableStrokeAttributes prevAttributes = null;
        StrokeAttributes orgAttributes = null;
        
        if (undoManager != null) {
            List<StrokeAttributes> attributesRange = getStrokeAttributesWithRange(range);
            List<StrokeAttributes> spareListFontSize = null;
            if (owFlag.contains(Attributes.PropertyFlag.FontSize)) {
                spareListFontSize = new ArrayList<StrokeAttributes>();
                MutableStrokeAttributes attr = null;
                for (StrokeAttributes a : attributesRange) {
                    attr =  new MutableStrokeAttributes(a);
                    attr.setFontSize(strokeAttributes.getFontSize());
                    spareListFontSize.add(attr);
                }
            }
            undoManager.addUndoData(TextUndoDataCreator.createOverwriteStrokesAttributes(textIndex, range.location, 
                    attributesRange, spareListFontSize, owFlag));
        }
        
        for (int i=range.location, iSize=range.location + range.length; i<iSize; i++) {
            orgAttributes = this.strokeAttributes.get(i);
            newAttributes = new MutableStrokeAttributes(orgAttributes); 
            newAttributes.overwriteOtherAttributes(strokeAttributes, owFlag);
            if (prevAttributes != null && newAttributes.equals(prevAttributes)) {
                newAttributes = prevAttributes;
            }
            this.strokeAttributes.set(i, newAttributes);
            if (prevAttributes!= newAttributes) {
                prevAttributes = newAttributes;
            }
        }
    }
    
    /**
     * Adds fontSizeDelta to the font size of every element in range, for strokes or text as
     * isRenderStrokes decides. For example, 12 with a delta of -2 becomes 10. The range is not
     * checked and no undo entry is added.
     */
    public void expandOrReduceFontSize(float fontSizeDelta, Range range) {
        MutableStringAttributes newAttributes = null;
        MutableStringAttributes prevAttributes = null;

        if (isRenderStrokes()) {
            MutableStrokeAttributes prevStrokeAttributes = null;
            for (int i = range.location, iSize = range.location + range.length; i < iSize; ++i) {
                StrokeAttributes org = strokeAttributes.get(i);
                MutableStrokeAttributes mutAttributes = new MutableStrokeAttributes(org);
                mutAttributes.setFontSize(mutAttributes.getFontSize() + fontSizeDelta);
                // Neighbouring copies that are equal share one instance, the same as in
                // putStrokeAttributes.
                if (prevStrokeAttributes != null && mutAttributes.equals(prevStrokeAttributes)) {
                    mutAttributes = prevStrokeAttributes;
                }
                strokeAttributes.set(i, mutAttributes);
                if (prevStrokeAttributes != mutAttributes) {
                    prevStrokeAttributes = mutAttributes;
                }
            }
        } else {
            StringAttributes orgAttributes = null;
            for (int i=range.location, iSize=range.location + range.length; i<iSize; i++) {
                orgAttributes = this.stringAttributes.get(i);
                newAttributes = new MutableStringAttributes(orgAttributes);
                newAttributes.setFontSize(newAttributes.getFontSize() + fontSizeDelta);
                if (prevAttributes != null && newAttributes.equals(prevAttributes)) {
                    //Reuse MutableStringAttributes instance.
                    newAttributes = prevAttributes;
                }
                this.stringAttributes.set(i, newAttributes);
                if (prevAttributes!= newAttributes) {
                    prevAttributes = newAttributes;
                }
            }
        }
    }
    
    /**
     * Out-of-range requests are ignored. The undo snapshot of the affected stroke groups is taken
     * before applyStyle changes those groups in place.
     */
    public void putStrokeStyle(IStrokeStyle strokeStyle, IStrokePenInfo penInfo, Range range, EnumSet<StrokeStyleOverwriteFlag> owFlag, ITextUndoManager undoManager, int textIndex) {
        if (strokes == null || range.location + range.length > strokes.size()) {
            return;
        }
        
        // Undo - for strokes
        if (undoManager != null) {
            undoManager.addUndoData(TextUndoDataCreator.createReplaceStrokesStyle(ListUtils.getRange(strokes, range),
                    new TextPosition(textIndex, range.location)));
        }

        for (int i=range.location, iSize=range.location + range.length; i<iSize; ++i) {
            strokes.get(i).applyStyle(strokeStyle, owFlag);
        }
    }
    
    /**
     * Like putStrokeStyle, but the undo entry also keeps owFlag. When a pen is given and the line
     * colour, alpha or ink is overwritten, ink usage is deducted for each restyled group.
     */
    public void applyStrokeStyle(IStrokeStyle strokeStyle, IStrokePenInfo penInfo, Range range, EnumSet<StrokeStyleOverwriteFlag> owFlag, ITextUndoManager undoManager, int textIndex) {
        if (strokes == null || range.location + range.length > strokes.size()) {
            return;
        }
        
        // Undo - for strokes
        if (undoManager != null) {
            undoManager.addUndoData(TextUndoDataCreator.createOverwriteStrokesStyle(owFlag, ListUtils.getRange(strokes, range),
                    new TextPosition(textIndex, range.location)));
        }

        for (int i=range.location, iSize=range.location + range.length; i<iSize; ++i) {
            IHandwriteStrokes currentStrokes = strokes.get(i);
            currentStrokes.applyStyle(strokeStyle, owFlag);

            if (penInfo != null && (owFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB) ||
                                    owFlag.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A) ||
                                    owFlag.contains(StrokeStyleOverwriteFlag.INK))) {
                reduceInkInStrokes(penInfo, currentStrokes);
            }
        }
    }
    
    /**
     * Only range.location is read. aStrokes.size() decides how many entries are replaced, starting
     * there. Attributes are left as they are and no undo entry is added. The local strokes hides
     * the field, hence this.strokes.
     */
    public void replaceStrokes(List<IHandwriteStrokes> aStrokes, Range range) {
        int iSize;
        for (int i=0, iSize2=aStrokes.size(); i<iSize2; i++) {
            IHandwriteStrokes strokes = aStrokes.get(i);
            iSize = range.location + i;
            this.strokes.set(iSize, strokes);
        }
    }
    
    public void setParagraphStyle(MutableParagraphStyle inParagraphStyle) {
        this.paragraphStyle = inParagraphStyle;
    }
    
    /**
     * Requires non-null text and 0 <= offset <= length. For example, "hello" split at 2 keeps "he"
     * here and returns "llo" with its attributes. The result shares this paragraphStyle instance.
     */
    public StringWithStrokes splitAtOffset(int offset, ITextUndoManager undoManager, int textIndex) {
        Range r = new Range(offset, string.length() - offset);
        // The tail is copied before the delete, since afterwards those characters are gone.
        String tailString = string.substring(offset);
        string.delete(offset, string.length());
        
        List<StringAttributes> tailstringAttrArray = ListUtils.getRange(stringAttributes, r);
        ListUtils.removeRange(stringAttributes, r);
        // Undo re-inserts the tail at the split point.
        if (undoManager != null) {
            undoManager.addUndoData(TextUndoDataCreator.createInsertString(textIndex, r.location, 
                    tailString, tailstringAttrArray));
        }
                
        StringWithStrokes result = new StringWithStrokes(tailString, tailstringAttrArray);
        result.setParagraphStyle(this.paragraphStyle);
        // Strokes are cleared only when the returned part actually has text.
        if (result.getLength() > 0 && hasStrokes()) {
            clearStrokes(undoManager, textIndex);
        }
        return result;
    }
    
    /**
     * Returns null when offset is at or past the stroke count. For example, 5 strokes split at 3
     * moves strokes 3 and 4 into the result. Unlike splitAtOffset, the result gets no paragraph
     * style.
     */
    public StringWithStrokes splitStrokesAtOffset(int offset, ITextUndoManager undoManager, int textIndex) {
        StringWithStrokes result = null;
        
        if (strokes.size() > offset) {
            // Any text is cleared first, so its undo entry comes before the one for the stroke
            // removal.
            if (hasString()) {
                clearStrings(undoManager, textIndex);
            }
                        
            Range r = new Range(offset, strokes.size() - offset);
            
            List<IHandwriteStrokes> tailStrokes = ListUtils.getRange(strokes, r);
            
            ListUtils.removeRange(strokes, r);
            
            List<StrokeAttributes> tailstrokeAttrArray = ListUtils.getRange(strokeAttributes, r);
            ListUtils.removeRange(strokeAttributes, r);
            if (undoManager != null) {
                undoManager.addUndoData(TextUndoDataCreator.createInsertStrokes(textIndex, r.location, 
                        tailStrokes, tailstrokeAttrArray));
            }

            result = new StringWithStrokes(tailStrokes, tailstrokeAttrArray);
        }
        return result;
    }
    
    
    /**
     * strokes becomes null, but the attribute list object is kept and only emptied. The undo entry
     * restores the whole stroke list at position 0.
     */
    public void clearStrokes(ITextUndoManager undoManager, int textIndex) {
        if (strokes != null) {
            if (undoManager != null) {
                undoManager.addUndoData(TextUndoDataCreator.createInsertStrokes(textIndex, 0, 
                            strokes, strokeAttributes));
            }
            strokes = null;
        }
        if (strokeAttributes != null) {
            strokeAttributes.clear();
        }
    }
    /**
     * The text is kept as an empty StringBuilder rather than set to null. Text that is already
     * empty adds no undo entry.
     */
    public void clearStrings(ITextUndoManager undoManager, int textIndex) {
        if (string != null && string.length() > 0) {
            if (undoManager != null) {
                undoManager.addUndoData(TextUndoDataCreator.createInsertString(textIndex, 0, 
                        string, stringAttributes));
            }
            
            string.setLength(0);
        }
        if (stringAttributes != null) {
            stringAttributes.clear();
        }
    }
    
    /**
     * The line references and their text positions are parallel lists, cleared together so that
     * indexes keep matching.
     */
    public void clearLineRefArray() {
        lineRefArray.clear();
        this._lineRefTextPositionArray.clear();
    }
    
    /**
     * Appends to both parallel lists at once, so index i in one pairs with index i in the other.
     */
    public void appendLineRef(TextLine lineRef, TextPosition textPos) {
        lineRefArray.add(lineRef);
        this._lineRefTextPositionArray.add(textPos);
    }
    
    public void setHotSpotRanges(List<Range> inHotSpotRanges) {
        this.hotSpotRanges = inHotSpotRanges;
    }
    

    /**
     * Looks up the system ink settings by key. For each stroke in the group, it deducts that
     * stroke's point count from the ink named by penInfo's ink ID. Nothing is deducted when the ID
     * is null or empty. The parameter strokes hides the field.
     */
    private void reduceInkInStrokes(IStrokePenInfo penInfo, IHandwriteStrokes strokes) {
        NtSystemInkSettings systemInk = (NtSystemInkSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
        
        for (IHandwriteStroke stroke : strokes) {
            int countOfPoints = stroke.getCountOfPoints();
            String strID = penInfo.getInkID();
            if ((strID != null) && (strID.length() > 0)) {
                systemInk.reduceQuantity(countOfPoints, strID);
            }
        }
    }
}
