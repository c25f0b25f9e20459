package com.zenvitec.un.text.model;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.IAction3;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 文字と手書きストロークを混在して扱うオブジェクトのリストを保持するコンテナ <br/>
 */
public class StringWithStrokesArray {

	/** 文字とストロークを保持するオブジェクトのリスト */
	private List<StringWithStrokes> textArray = new ArrayList<StringWithStrokes>(8);

	/**
	 * Optional callback, checked for null before each use; it receives the paragraph style of an
	 * element that has just been created or has just received its first content.
	 */
	public IStringWithStrokesArrayDelegate swsArrayDelegate;

	/** undo/redo */
	public ITextUndoManager editTextUndoManager;

	/** 段落情報の管理 */
	private LineTable lineTable;

	// ---------- ---------- ----------------------------------------
	// Constructors ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------

	public StringWithStrokesArray(LineTable aLineTable) {
		// The line table is only read by this class, to look up a line index or the paragraph
		// style at a position; the element list starts empty.
		lineTable = aLineTable;
	}

	// ---------- ---------- ----------------------------------------
	// Position ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------
	/** 文書の先頭位置を取得 */
	public TextPosition beginningOfDocument() {
		// A new object is returned on each call, so a caller may change the returned position
		// without affecting anything else.
		return new TextPosition();
	}

	/** 文書の終端位置を取得 */
	public TextPosition endOfDocument() {

		TextPosition swsaPosition = null;

		int sizeOfTextArray = textArray.size();
		// The end position depends on the last element: if it ends with a newline, the end is a
		// virtual empty element just past the list, e.g. 3 elements give (3, 0); otherwise it is
		// after the last element's final character, e.g. a last element of length 5 at index 2
		// gives (2, 5).
		if (sizeOfTextArray > 0) {
			swsaPosition = new TextPosition();

			StringWithStrokes lastTextss = ListUtils.getLast(textArray);
			if(lastTextss.stringEndWithNewLineChar()){
				swsaPosition.swsaOffset = sizeOfTextArray;
				swsaPosition.textOffset = 0;
			} else {
				swsaPosition.swsaOffset = sizeOfTextArray - 1;
				swsaPosition.textOffset = lastTextss.getLength();
			}

		} else {
			// An empty list has no last element, so its end equals its beginning.
			swsaPosition = beginningOfDocument();
		}

		return swsaPosition;
	}

	// ---------- ---------- ----------------------------------------
	// StringWithStrokes ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------
	/** UNDOでの要素削除を、「[Redo後の要素削除atIndex] <- [Undo時の要素追加atIndex]」の関係になるように考慮。 */
	public void addStringWs(StringWithStrokes aStringWs){
		// The undo entry removes at size - 1, which is the index the element just received, so
		// undoing this append removes exactly this element.
		textArray.add(aStringWs);

		if(editTextUndoManager != null){
			Map<String, Object> undoData = TextUndoDataCreator
					.createRemoveStringWithStrokes(textArray.size() - 1);
			editTextUndoManager.addUndoData(undoData);
		}
	}
	/**
	 * Only the flag decides whether an undo entry is recorded; with false, the insertion leaves
	 * nothing to undo and the list changes all the same. Inserting at index count appends.
	 */
	public void insertStringWs(StringWithStrokes aStringWs, int aIndex, boolean preServedNullRemoveStringWithStrokes) {
		textArray.add(aIndex, aStringWs);

		if(editTextUndoManager != null && preServedNullRemoveStringWithStrokes){
			Map<String, Object> undoData = TextUndoDataCreator
					.createRemoveStringWithStrokes(aIndex);
			editTextUndoManager.addUndoData(undoData);
		}
	}
	public void removeAllStringWss(){
		if(editTextUndoManager != null){
			// One reinsert entry per element is recorded, from the last index down to 0, each
			// holding the element it restores, before the list is cleared; with no undo manager
			// the list is just cleared.
			for(int i = textArray.size(); 0 < i; i--){
				Map<String, Object> undoData = TextUndoDataCreator
						.createInsertStringWithStrokes(i-1, textArray.get(i-1));
				editTextUndoManager.addUndoData(undoData);
			}
		}

		textArray.clear();
	}
	public int getCount(){
		return textArray.size();
	}
	public StringWithStrokes textsAtIndex(int aIndex){
		// Any index outside 0..count-1, including the virtual end index count, gives null instead
		// of throwing.
		if(0 <= aIndex && aIndex < textArray.size()){
			return textArray.get(aIndex);
		}
		return null;
	}
	public void removeStringWsAtIndex(int aIndex, boolean preserveUndo){
		// The element is read for the undo entry before it is removed; an index outside the list
		// throws IndexOutOfBoundsException either from get or from remove.
		if(editTextUndoManager != null && preserveUndo){
			Map<String, Object> undoData = TextUndoDataCreator
					.createInsertStringWithStrokes(aIndex, textArray.get(aIndex));
			editTextUndoManager.addUndoData(undoData);
		}

		textArray.remove(aIndex);
	}

	/**
	 * Removes by index in the set's iteration order, so the set must iterate from the highest
	 * index to the lowest, as the reverse-ordered TreeSet built in deleteCharactersInRange does:
	 * removing {5, 2} as 5 then 2 keeps index 2 pointing at the intended element, while 2 then 5
	 * would shift the later one.
	 */
	public void removeStringWsAtIndexs(TreeSet<Integer> aset){
		if(editTextUndoManager != null){
			for(int i : aset){
				Map<String, Object> undoData = TextUndoDataCreator
						.createInsertStringWithStrokes(i, textArray.get(i));
				editTextUndoManager.addUndoData(undoData);
			}
		}

		for(int i : aset){
			// The Integer is unboxed to int, so List.remove(int) removes by position, not by
			// value.
			textArray.remove(i);
		}
	}

	/** textArray内の文字を取得
	 * @retval CharSequence  文字
	 */
	public CharSequence getText() {
		// Concatenates every element's character sequence, skipping elements that return null; the
		// StringBuilder itself is returned, not a String copy.
		StringBuilder sb = new StringBuilder();
		for(StringWithStrokes textss : textArray){
			CharSequence aText = textss.getCharSequence();
			if(aText != null){
				sb.append(aText);
			}
		}

		return sb;
	}

	/** 段落属性毎に分割格納されたSWSの文字数を合計して返す。
	 * @retval int  段落属性毎に分割格納されたSWSを全部合計した文字数
	 */
	public int textLength() {
		// Adds up getStringLength of each element; an empty list gives 0.
		int allLength = 0;

		for(StringWithStrokes textss : textArray){
			allLength += textss.getStringLength();
		}
		return allLength;
	}

	// ---------- ---------- ----------------------------------------
	// Utilities ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------
	/** 指定したTextRange情報をデータ化
	 * @param aRange 走査範囲
	 * @retval List<StringWithStrokes> データ化された StringWithStrokes のリスト
	 */
	public List<StringWithStrokes> getAsStringWsArrayWithRange(final TextRange aRange) {
		// Uses alwaysCopyParagraphStyle false, so copied pieces that do not start a paragraph get
		// a new default paragraph style.
		return getAsStringWsArrayWithRange(aRange, false);
	}
	/** 指定したTextRange情報をデータ化
	 * @param aRange 走査範囲
	 * @param alwaysCopyParagraphStyle true: 無条件に段落属性をコピーする
	 * @retval List<StringWithStrokes> データ化された StringWithStrokes のリスト
	 */
	public List<StringWithStrokes> getAsStringWsArrayWithRange(final TextRange aRange, boolean alwaysCopyParagraphStyle) {

		// Returns null when there is nothing to copy: an empty list, or a range that starts at or
		// past the list or ends beyond the document end. The only valid position past the list is
		// (size, 0).
		if(0 == textArray.size()){
			return null;
		}

		List<StringWithStrokes> copyTextssArray = new ArrayList<StringWithStrokes>(1);

		TextRange selectionRange2 = aRange.getNormalizedTextRange();
		TextPosition repositedRangeBegin = selectionRange2.getStart();
		TextPosition repositedRangeEnd = selectionRange2.getEnd();
		if(repositedRangeBegin.swsaOffset >= textArray.size()
				|| repositedRangeEnd.swsaOffset > textArray.size()
				|| (repositedRangeEnd.swsaOffset == textArray.size() && repositedRangeEnd.textOffset != 0)){

			return null;
		}


		// Start and end lie in one element: the sub-range [start, end) of that element is copied,
		// as strokes when the element renders strokes and as text otherwise.
		if(repositedRangeBegin.swsaOffset == repositedRangeEnd.swsaOffset){

			StringWithStrokes originTextss = textArray.get(repositedRangeBegin.swsaOffset);

			// Range takes a location and a length, e.g. offsets 2 to 5 give Range(2, 3).
			Range copySubstringRange = new Range(repositedRangeBegin.textOffset, repositedRangeEnd.textOffset - repositedRangeBegin.textOffset);
			StringWithStrokes copyTextss;
			if(originTextss.isRenderStrokes()){
				copyTextss = new StringWithStrokes(originTextss.getStrokesWithRange(copySubstringRange), originTextss.getStrokeAttributesWithRange(copySubstringRange));
			}else{
				copyTextss = new StringWithStrokes(originTextss.substringWithRange(copySubstringRange), originTextss.getStringAttributesWithRange(copySubstringRange));
			}

			// The copy keeps a clone of the source style only when alwaysCopyParagraphStyle is set
			// or the copy starts a paragraph: offset 0 in element 0, or offset 0 in an element
			// whose predecessor ends with a newline. Otherwise it gets a new
			// MutableParagraphStyle.
			if(alwaysCopyParagraphStyle
					|| (0 == repositedRangeBegin.textOffset
						&& (0 == repositedRangeBegin.swsaOffset
								|| (0 < repositedRangeBegin.swsaOffset
											&& textArray.get(repositedRangeBegin.swsaOffset - 1).stringEndWithNewLineChar())
							))){

				copyTextss.setParagraphStyle(originTextss.getParagraphStyle().cloneMutableExceptPersonalInfo());

			}else{
				copyTextss.setParagraphStyle(new MutableParagraphStyle());

			}

			copyTextssArray.add(copyTextss);


		}else{

			StringWithStrokes originTextss = textArray.get(repositedRangeBegin.swsaOffset);

			// First element of a multi-element range: from the start offset to the element's end.
			// Nothing is added when the start is already at the element's end, e.g. start offset 4
			// in a 4-character element gives length 0.
			Range copySubstringRange = new Range(repositedRangeBegin.textOffset, originTextss.getLength() - repositedRangeBegin.textOffset);
			if(copySubstringRange.length > 0){

				StringWithStrokes copyTextss;
				if(originTextss.isRenderStrokes()){
					copyTextss = new StringWithStrokes(originTextss.getStrokesWithRange(copySubstringRange), originTextss.getStrokeAttributesWithRange(copySubstringRange));
				}else{
					copyTextss = new StringWithStrokes(originTextss.substringWithRange(copySubstringRange), originTextss.getStringAttributesWithRange(copySubstringRange));
				}

				if(alwaysCopyParagraphStyle
						|| (0 == repositedRangeBegin.textOffset
							&& (0 == repositedRangeBegin.swsaOffset
									|| (0 < repositedRangeBegin.swsaOffset
												&& textArray.get(repositedRangeBegin.swsaOffset - 1).stringEndWithNewLineChar())
								))){

					copyTextss.setParagraphStyle(originTextss.getParagraphStyle().cloneMutableExceptPersonalInfo());

				}else{
					copyTextss.setParagraphStyle(new MutableParagraphStyle());

				}

				copyTextssArray.add(copyTextss);
			}


			// Middle elements are copied whole through the copy constructor; each keeps its style
			// when the element before it ends with a newline, so it starts a paragraph.
			for(int i = repositedRangeBegin.swsaOffset + 1; i < repositedRangeEnd.swsaOffset; i++){

				StringWithStrokes targetTextss = textArray.get(i);

				StringWithStrokes copyTextss = new StringWithStrokes(targetTextss);


				if(alwaysCopyParagraphStyle
						|| (0 < i && textArray.get(i - 1).stringEndWithNewLineChar())){

					copyTextss.setParagraphStyle(targetTextss.getParagraphStyle().cloneMutableExceptPersonalInfo());

				}else{
					copyTextss.setParagraphStyle(new MutableParagraphStyle());

				}

				copyTextssArray.add(copyTextss);
			}


			// The last element is read only when the end is not the virtual (size, 0) position,
			// and only [0, end offset) is copied, so an end offset of 0 adds nothing.
			if(repositedRangeEnd.swsaOffset < textArray.size()){

				originTextss = textArray.get(repositedRangeEnd.swsaOffset);

				copySubstringRange = new Range(0, repositedRangeEnd.textOffset);
				if(copySubstringRange.length > 0){

					StringWithStrokes copyTextss;
					if(originTextss.isRenderStrokes()){
						copyTextss = new StringWithStrokes(originTextss.getStrokesWithRange(copySubstringRange), originTextss.getStrokeAttributesWithRange(copySubstringRange));
					}else{
						copyTextss = new StringWithStrokes(originTextss.substringWithRange(copySubstringRange), originTextss.getStringAttributesWithRange(copySubstringRange));
					}

					// Same paragraph-start rule as for the middle elements, decided by whether the
					// element before the end element ends with a newline.
					if(alwaysCopyParagraphStyle
							|| 0 == repositedRangeEnd.swsaOffset
							|| (0 < repositedRangeEnd.swsaOffset
										&& textArray.get(repositedRangeEnd.swsaOffset - 1).stringEndWithNewLineChar())){

						copyTextss.setParagraphStyle(originTextss.getParagraphStyle().cloneMutableExceptPersonalInfo());

					}else{
						copyTextss.setParagraphStyle(new MutableParagraphStyle());

					}

					copyTextssArray.add(copyTextss);
				}

			}

		}

		// The list holds newly constructed elements rather than the ones in textArray, and is
		// empty when every piece had length 0.
		return copyTextssArray;

	}

	/** textArray内の取得
	 * @retval List<StringWithStrokes> StringWithStrokes のリスト
	 */
	public List<StringWithStrokes> getTextArray() {
		// Returns the live backing list; changes made through it are not recorded for undo.
		return textArray;
	}

	// ---------- ---------- ----------------------------------------
	// Delete characters ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------
	/** 指定した TextRange の内容を削除
	 * @param aRange 走査範囲
	 * @retval TextPosition 要素の結合が行われた場合の結合位置。それ以外はnull
	 */
	public TextPosition deleteCharactersInRange(TextRange aRange) {
		// An empty list returns null before any work; the result is non-null only when two text
		// elements were joined after a multi-element delete.
		int sizeOfTextArray = textArray.size();
		if (0 == sizeOfTextArray) {
			// 配列なし
			return null;
		}

		TextPosition deletePos = null;//要素の結合が行われた場合の結合位置

		TextRange repositedSelectionRange = aRange.getNormalizedTextRange();
		TextPosition repositedSelectionStartPos = repositedSelectionRange.getStart();
		TextPosition repositedSelectionEndPos = repositedSelectionRange.getEnd();

		// A range ending at the document end first drops a trailing element that has neither text
		// nor strokes, with an undo entry. This can leave the start equal to the new size, which
		// is handled just below.
		TextPosition positionEndOfDoc = this.endOfDocument();
		if(0 == repositedSelectionEndPos.compareTo(positionEndOfDoc)){

			StringWithStrokes lastTst = ListUtils.getLast(textArray);
			if(null != lastTst
					&& !lastTst.hasString()
					&& !lastTst.hasStrokes()){
				// no char and no strokes
				this.removeStringWsAtIndex(this.getCount()-1, true);
			}
		}


		if(repositedSelectionStartPos.swsaOffset == repositedSelectionEndPos.swsaOffset){
			//同じ文字列体内に存在する場合

			if(repositedSelectionStartPos.swsaOffset >= textArray.size()){
				// The start is pulled back into the last remaining element, one before its length,
				// e.g. a last element of length 3 gives offset 2.
				repositedSelectionStartPos.swsaOffset = textArray.size() - 1;
				repositedSelectionStartPos.textOffset = (ListUtils.getLast(textArray)).getLength() - 1;
			}

			// Whether the element ended with a newline is read before deleting, because the delete
			// may remove that newline.
			StringWithStrokes textss = textArray.get(repositedSelectionStartPos.swsaOffset);

			//削除前に改行で終わっていたかを判定
			boolean isStartCharInLine = (textss.stringEndWithNewLineChar());

			// deleteInRange is given the undo manager and this element's index along with the
			// range [start, end), e.g. offsets 1 to 4 give Range(1, 3).
			textss.deleteInRange(new Range(repositedSelectionStartPos.textOffset,
										   repositedSelectionEndPos.textOffset - repositedSelectionStartPos.textOffset),
								 editTextUndoManager,
								 repositedSelectionStartPos.swsaOffset);

			//要素が空になった場合
			if(textss.getLength() == 0){

				// When the element has become empty, its predecessor is looked up; element 0 has
				// none. The emptied element is removed only if it has a predecessor with an equal
				// paragraph style, so an emptied element that keeps a distinct style stays in the
				// list.
				StringWithStrokes prevTextss = null;
				boolean prevLineEndsWithNewLine = false;
				if(repositedSelectionStartPos.swsaOffset > 0) {
					prevTextss = textArray.get(repositedSelectionStartPos.swsaOffset - 1);
					prevLineEndsWithNewLine = prevTextss.stringEndWithNewLineChar();
				}
				if ((!isStartCharInLine) && (prevTextss == null || prevLineEndsWithNewLine)) {

					if(repositedSelectionStartPos.swsaOffset + 1 < textArray.size()){

						StringWithStrokes nextTextss = textArray.get(repositedSelectionStartPos.swsaOffset + 1);
					}

				}

				// 前の要素と段落属性が同じ場合のみ、空になった要素を削除する
				if(null != prevTextss
					&& textss.getParagraphStyle().equals(prevTextss.getParagraphStyle())){

					//Array配列上の要素削除
					this.removeStringWsAtIndex(repositedSelectionStartPos.swsaOffset, true);
				}
			}
		}
		else{
			//文字列体を分けて存在する場合

			//先頭の文字列体の削除
			StringWithStrokes startText = textArray.get(repositedSelectionStartPos.swsaOffset);

			//削除前に改行で終わっていたかを判定
			boolean isStartCharInLine = (startText.stringEndWithNewLineChar());

			// The first element loses everything from the start offset to its end; if the start
			// offset is 0 it becomes empty.
			startText.deleteInRange(new Range(repositedSelectionStartPos.textOffset,
					startText.getLength() - repositedSelectionStartPos.textOffset),
					editTextUndoManager,
					repositedSelectionStartPos.swsaOffset);

			//削除する要素の位置を降順に保持するTreeSet
			TreeSet<Integer> descendingIntArray = new TreeSet<Integer>(Collections.reverseOrder());

			//要素が空になった場合1
			if(startText.getLength() == 0){

				StringWithStrokes prevTextss = null;
				boolean prevLineEndsWithNewLine = false;
				if(repositedSelectionStartPos.swsaOffset > 0) {
					prevTextss = textArray.get(repositedSelectionStartPos.swsaOffset - 1);
					prevLineEndsWithNewLine = prevTextss.stringEndWithNewLineChar();
				}

				//次の要素に段落属性を引き継ぐ
				StringWithStrokes nextTextss = null;
				// If the emptied first element started a paragraph (no predecessor, or a
				// predecessor ending with a newline) but did not itself end with a newline, its
				// paragraph style is carried over to the next element, which becomes the
				// paragraph's start.
				if((!isStartCharInLine) && (prevTextss == null || prevLineEndsWithNewLine)
						&& repositedSelectionStartPos.swsaOffset + 1 < textArray.size()){
					nextTextss = textArray.get(repositedSelectionStartPos.swsaOffset + 1);
				}
				if(nextTextss != null){

					// The next element's current style is saved for undo before
					// overwriteOtherStyles changes that style object in place with every overwrite
					// flag.
					if(editTextUndoManager != null)editTextUndoManager.addUndoData(TextUndoDataCreator.createSetParagraphStyle(nextTextss.getParagraphStyle(), repositedSelectionStartPos.swsaOffset + 1));

					nextTextss.getParagraphStyle().overwriteOtherStyles(startText.getParagraphStyle(), EnumSet.allOf(ParagraphStyle.OverwriteFlag.class));
				}

				// 最終要素の場合は削除しない
				if(repositedSelectionStartPos.swsaOffset != this.getCount()-1){
					// The emptied first element is queued for removal unless it is the last
					// element of the list.
					descendingIntArray.add(repositedSelectionStartPos.swsaOffset);
				}
			}

			//最後の文字列体の削除
			int sizeOfArray = textArray.size();
			// The end element is trimmed only when it lies inside the list and the end offset is
			// positive; an end such as (n, 0) leaves element n untouched. If trimming empties it,
			// it is queued unless it is the last element.
			if(repositedSelectionEndPos.swsaOffset < sizeOfArray){

				StringWithStrokes endText = textArray.get(repositedSelectionEndPos.swsaOffset);
				if (repositedSelectionEndPos.textOffset > 0){

					endText.deleteInRange(new Range(0, repositedSelectionEndPos.textOffset),
							editTextUndoManager,
							repositedSelectionEndPos.swsaOffset);

					//要素が空になった場合2
					if(endText.getLength() == 0){
						// 最終要素の場合は削除しない
						if(repositedSelectionEndPos.swsaOffset != this.getCount()-1){
							descendingIntArray.add(repositedSelectionEndPos.swsaOffset);
						}
					}
				}

			}

			//途中の文字列体を削除
			for(int i = repositedSelectionStartPos.swsaOffset + 1; i < repositedSelectionEndPos.swsaOffset; i++){
				// Every element strictly between the start and end elements is queued whatever its
				// content; indices at or past the size read before these steps are skipped.
				if(i >= sizeOfArray) break;

					descendingIntArray.add(i);
			}

			// The reverse-ordered TreeSet makes removal run from the highest index down and drops
			// duplicate indices, so earlier removals do not shift later ones.
			removeStringWsAtIndexs(descendingIntArray);

			// Join point: the start element, or, when the start offset was 0 and the start element
			// may have been removed, the element before it. E.g. deleting (2, 0) to (4, 1) removes
			// elements 3 and 2, the old element 4 moves to index 2, and elements 1 and 2 are
			// checked. A start of (0, 0) gives -1, textsAtIndex returns null and no join happens.
			int finalPositionSwsaOf = repositedSelectionStartPos.swsaOffset;
			if(0 == repositedSelectionStartPos.textOffset){
				finalPositionSwsaOf--;
			}
			if (finalPositionSwsaOf + 1 < textArray.size()) {
				// Only two text-only elements are joined, and only when the head does not end with
				// a newline, so both lie in one paragraph; the next element's text and attributes
				// are appended to the head and the next element is removed, each with undo.
				StringWithStrokes headElement = this.textsAtIndex(finalPositionSwsaOf);
				StringWithStrokes nextElement = this.textsAtIndex(finalPositionSwsaOf+1);

				//改行で終わらない文字列のみの要素と、次の文字列のみの要素を結合
				if (null != headElement && !headElement.stringEndWithNewLineChar()
						&& headElement.hasString() && !headElement.hasStrokes()
						&& nextElement.hasString() && !nextElement.hasStrokes()){
					// no strokes

					int newTextOffset =  headElement.getLength();

					// 次の要素の文字列をマージ
					headElement.appendString(nextElement.getCharSequence()
							, nextElement.getStringAttributes()
							, editTextUndoManager, finalPositionSwsaOf);

					//結合済みの要素を削除
					this.removeStringWsAtIndex(finalPositionSwsaOf+1, true);

					deletePos = new TextPosition(finalPositionSwsaOf, newTextOffset);
				}
			}

		}


		// null when no join was made.
		return deletePos;
	}


	// ---------- ---------- ----------------------------------------
	// Insert strings or strokes ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------

	/**
	 * 段落属性と文字列のセットを挿入する。
	 * @param stringWs insertee
	 * @param aTextPosition insert position
	 * @retval TextPosition  挿入後の最後の文字列の位置
	 */
	public TextPosition insertStringWs(StringWithStrokes stringWs, TextPosition aTextPosition) {
		TextPosition newlyInsertedTextPos = null;

		// Text-only input. Newline-terminated input at the very end of an element that already
		// ends with a newline is inserted whole as the next element, at (index + 1, 0); other
		// input is spread over elements by insertString.
		if(stringWs.hasString() && !stringWs.hasStrokes()) {
			//文字列のみを含む場合

			// 対象の位置が改行かどうかを判定
			StringWithStrokes targetTextss = this.textsAtIndex(aTextPosition.swsaOffset);
			if(null != targetTextss
					&& targetTextss.getLength() <= aTextPosition.textOffset
					&& targetTextss.stringEndWithNewLineChar()
					&& stringWs.stringEndWithNewLineChar()){
				// 改行末尾で、その位置で改行する場合は、次に段落を追加する

				this.insertStringWs(stringWs,
						(aTextPosition.swsaOffset + 1), true);
				newlyInsertedTextPos = new TextPosition(aTextPosition.swsaOffset+1, 0);

			}
			else{
				// 文字列を展開して追加を流用

				newlyInsertedTextPos = this.insertString(
						stringWs.getCharSequence(), stringWs.getStringAttributes(), aTextPosition);
			}

			//段落の先頭に挿入した場合
			if(aTextPosition.textOffset == 0
					&& (aTextPosition.swsaOffset == 0
							|| (aTextPosition.swsaOffset > 0
									&& this.textsAtIndex(aTextPosition.swsaOffset-1).stringEndWithNewLineChar()))
				&& stringWs.getParagraphStyle() != null){
				// 挿入後の要素の段落属性を指定のものに置換する
				StringWithStrokes newStringWs = this.textsAtIndex(newlyInsertedTextPos.swsaOffset);
				if(editTextUndoManager != null)editTextUndoManager.addUndoData(TextUndoDataCreator.createSetParagraphStyle(newStringWs.getParagraphStyle(), newlyInsertedTextPos.swsaOffset));

				newStringWs.setParagraphStyle(stringWs.getParagraphStyle());
			}

		}//ストロークのみを含む場合
		else if(!stringWs.hasString() && stringWs.hasStrokes()) {

			//文字列なし、ストローク1以上の配列を挿入
			newlyInsertedTextPos = this.insertStrokes(
					stringWs.getStrokes(), stringWs.getStrokeAttributes(), aTextPosition);

			//段落の先頭に挿入した場合
			if(aTextPosition.textOffset == 0
					&& (aTextPosition.swsaOffset == 0
							|| (aTextPosition.swsaOffset > 0
									&& this.textsAtIndex(aTextPosition.swsaOffset-1).stringEndWithNewLineChar()))
				&& stringWs.getParagraphStyle() != null){
				// 挿入後の要素の段落属性を指定のものに置換する
				StringWithStrokes newStringWs = this.textsAtIndex(newlyInsertedTextPos.swsaOffset);

				// Strokes-only input goes through insertStrokes, then follows the same
				// paragraph-start rule as text: the input's own style replaces the style of the
				// element at the returned position, with its previous style saved for undo.
				if(editTextUndoManager != null)editTextUndoManager.addUndoData(TextUndoDataCreator.createSetParagraphStyle(newStringWs.getParagraphStyle(), newlyInsertedTextPos.swsaOffset));

				newStringWs.setParagraphStyle(stringWs.getParagraphStyle());
			}

		}//文字列とストローク配列を含む場合
		else if(stringWs.hasString() && stringWs.hasStrokes()) {

			// Input holding both text and strokes is always kept as one element. The element at
			// the insertion point is read only when the position lies inside the list.
			StringWithStrokes targetTextss = null;
			if(aTextPosition.swsaOffset < textArray.size()){
				targetTextss = textArray.get(aTextPosition.swsaOffset);
			}

			MutableParagraphStyle pstyle = null;

			//挿入位置の段落属性を取得
				ParagraphStyle defaultPStyle = lineTable.getLineInfoAtPosition(aTextPosition).getParagraphStyle();
				// The style found at the insertion point is cloned and used only when the input
				// has no style of its own; with no style there either, a new default style is set.
				if(null != defaultPStyle){
					pstyle = defaultPStyle.cloneMutableExceptPersonalInfo();
				}

			// 段落属性がない場合は、挿入位置の段落属性か新しい段落属性を設定する
			if(null == stringWs.getParagraphStyle()){
				if(null != pstyle){
					stringWs.setParagraphStyle(pstyle);
				}
				else{
					stringWs.setParagraphStyle(new MutableParagraphStyle());
				}
			}

			// 作成者情報の付与を通知
			if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(stringWs.getParagraphStyle());

			// 末尾の場合は配列の末尾に追加する
			if(aTextPosition.swsaOffset >= this.textArray.size()){
				// Placement by case: past the list, append and return the document end; offset 0,
				// insert before the target and return (index, input length); offset at or past the
				// target's end, insert after it and return (index + 1, input length); otherwise
				// split the target and insert between its halves.
				this.addStringWs(stringWs);
				newlyInsertedTextPos = this.endOfDocument();

			}//先頭である場合
			else if(aTextPosition.textOffset == 0){

				this.insertStringWs(stringWs, aTextPosition.swsaOffset, true);
				newlyInsertedTextPos = new TextPosition(aTextPosition.swsaOffset, stringWs.getLength());
			}//末尾である場合
			else if(aTextPosition.textOffset >= targetTextss.getLength()){

				this.insertStringWs(stringWs, aTextPosition.swsaOffset + 1, true);
				newlyInsertedTextPos = new TextPosition(aTextPosition.swsaOffset + 1, stringWs.getLength());
			}//途中である場合
			else{

				StringWithStrokes splitTargetTextss = null;

				int targetArrayIndex = aTextPosition.swsaOffset;
				if(targetTextss.isRenderStrokes()){
					// 分割挿入 ストローク系
					splitTargetTextss = targetTextss.splitStrokesAtOffset(
							aTextPosition.textOffset, editTextUndoManager, targetArrayIndex);
				}else{
					// 分割挿入 文字系
					splitTargetTextss = targetTextss.splitAtOffset(
							aTextPosition.textOffset, editTextUndoManager, targetArrayIndex);
				}


				// The second half goes in at index + 1 first; the new element is then inserted at
				// index + 1 too and pushes the half to index + 2, leaving the order head, input,
				// tail.
				if(splitTargetTextss != null && splitTargetTextss.getLength() > 0){

					// 分割された後半を追加
					this.insertStringWs(splitTargetTextss, aTextPosition.swsaOffset + 1, true);
				}

				// 分割位置に挿入
				this.insertStringWs(stringWs, aTextPosition.swsaOffset + 1, true);
				// (index + 2, 0) is the start of the tail half, or, when the split gave nothing,
				// the position after the inserted element.
				newlyInsertedTextPos = new TextPosition(aTextPosition.swsaOffset + 2, 0);

			}


		}

		// Stays null when the input has neither text nor strokes, since every branch above needs
		// one of them.
		return newlyInsertedTextPos;
	}


	/** 指定した文字列を文書中の指定位置に挿入
	 * @param text_  挿入する文字列
	 * @param attrArray_  指定文字列に対する StringAttributes のリスト
	 * @param aTextPosition  挿入位置
	 * @retval TextPosition  挿入後の最後の文字列位置
	 */
	public TextPosition insertString(CharSequence text_, List<StringAttributes> attrArray_, TextPosition aTextPosition) {
		int len = text_.length();
		// Only the first newline is looked for here; later ones are found in the loop below.
		CharacterSet charset = CharacterSet.newlineCharacterSet();
		int newlineOfs = StringUtils.indexOfCharacterSet(text_, charset);

		TextPosition newIdx2 = null;

		// Splitting is needed only when a newline occurs before the last character: "ab\ncd"
		// (newline at 2, length 5) takes this branch, while "ab\n" (newline at 2, length 3) takes
		// the next one.
		if ((-1 != newlineOfs) && (newlineOfs + 1 != len)){ //改行を含む、かつ文字列の末尾以外で存在する場合、以下処理を行う

			int edgeOfFirstString = newlineOfs + 1;

			//初回1行のみ挿入
			Range firstLineRange = new Range(0, edgeOfFirstString);
			// The first line, newline included, is inserted at the target position; newIdx2 is the
			// position just after it.
			newIdx2 = insertSingleLineString(StringUtils.substring(text_, firstLineRange),
					attrArray_ == null ? null : ListUtils.getRange(attrArray_, firstLineRange),
					aTextPosition);
			int insertedIndex = newIdx2.swsaOffset;

			//挿入位置より後ろの部分を切り離しておく
			StringWithStrokes lastString = null;
			// Whatever followed the insertion point in that element is split off into lastString,
			// with undo, and is put back after the last inserted line.
			StringWithStrokes tailstr = textArray.get(insertedIndex);
			if(tailstr.getLength() > newIdx2.textOffset){

				lastString = tailstr.splitAtOffset(newIdx2.textOffset, editTextUndoManager, insertedIndex);
			}


			//複数行の挿入処理を行う区間
			Range remainingStringRange = new Range(edgeOfFirstString,
					len - edgeOfFirstString);

			CharSequence nlsubstring;
			List<StringAttributes> nlattrs;

			// Each further complete line becomes its own element at the next index. The loop stops
			// when no newline is left or when the newline found is the final character, which
			// stays with the last piece. E.g. "a\nb\nc": "a\n" goes in first, the loop adds "b\n",
			// and "c" is left.
			for(;;) {
				int nextlineOfs = StringUtils.indexOfCharacterSet(text_, charset, remainingStringRange);
				if(-1 == nextlineOfs) break;

				int nextH = nextlineOfs + 1;

				if(nextH == len) break;

				nlsubstring = StringUtils.substring(text_, new Range(remainingStringRange.location, nextH-remainingStringRange.location));
				nlattrs = attrArray_ == null ? null : ListUtils.getRange(attrArray_, new Range(remainingStringRange.location, nextH-remainingStringRange.location));
				StringWithStrokes nextstr = new StringWithStrokes(nlsubstring, nlattrs);

				insertedIndex++;
				this.insertStringWs(nextstr, insertedIndex, true);
				remainingStringRange = new Range(nextH, len - nextH);
			}

			// The remaining piece is never empty, because the loop only advances to a newline that
			// is not the final character.
			nlsubstring = StringUtils.substring(text_, new Range(remainingStringRange.location, (len-remainingStringRange.location)));
			nlattrs = attrArray_ == null ? null : ListUtils.getRange(attrArray_, new Range(remainingStringRange.location, (len-remainingStringRange.location)));
			StringWithStrokes nextstr = new StringWithStrokes(nlsubstring, nlattrs);

			insertedIndex++;
			this.insertStringWs(nextstr, insertedIndex, true);

			// The returned position is the end of the last inserted piece, measured with
			// getStringLength.
			newIdx2 = new TextPosition(insertedIndex, nextstr.getStringLength());

			// The split-off tail is inserted through insertStringWs(StringWithStrokes,
			// TextPosition) at that end position, so the rules of that method decide whether it
			// merges or becomes an element of its own.
			if(lastString != null){
				this.insertStringWs(lastString, newIdx2);
			}

		} //改行を含むが、文字列終端のみで存在する場合
		else if((-1 != newlineOfs) && (newlineOfs + 1 == len)){

			// A newline only at the end: one line is inserted, then the rest of that element after
			// the insertion point is split off into a new next element, because the newline now
			// ends the paragraph there.
			newIdx2 = insertSingleLineString(text_, attrArray_, aTextPosition);
			StringWithStrokes tailstr = textArray.get(newIdx2.swsaOffset);
			StringWithStrokes lastStringWithStrokes = null;
			if(tailstr.getLength() > newIdx2.textOffset){
				lastStringWithStrokes = tailstr.splitAtOffset(newIdx2.textOffset, editTextUndoManager, newIdx2.swsaOffset);
			}
			if(lastStringWithStrokes != null){

				// 分割された後半に挿入位置の段落属性を適用
				ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(aTextPosition).getParagraphStyle();
				// The split-off part starts a new paragraph and gets a clone of the style found at
				// the original insertion point.
				if(null != pstyle){
					lastStringWithStrokes.setParagraphStyle(pstyle.cloneMutableExceptPersonalInfo());
				}

				this.insertStringWs(lastStringWithStrokes, newIdx2.swsaOffset + 1, true);
			}
		} //改行を含まない場合
		else{

			// Without a newline the text goes into a single element.
			newIdx2 = insertSingleLineString(text_, attrArray_, aTextPosition);

		}
		return newIdx2;
	}

	/**
	 * 末尾以外に改行を含まない文字列を insert_position に挿入する
	 * @param text_  行情報１種類だけの文字列
	 * @param attrArray_  文字数分のStringAttributes。null も有効
	 * @param insert_position  文書中の挿入点
	 * @retval TextPosition  挿入後の文字列位置
	 */
	private TextPosition insertSingleLineString(CharSequence text_, List<StringAttributes> attrArray_, TextPosition insert_position) {
		// Inserts text with at most one newline, at its end. The result is the position just after
		// the inserted text, or, when the text was appended to the previous element, the end of
		// that element.
		TextPosition newPosition_ = null;
		int len = text_.length();
		boolean newlineTerminatedString_ = false;
		// Empty text cannot end with a newline, so the flag stays false.
		if (len > 0) {
			newlineTerminatedString_ = CharacterSet.newlineCharacterSet().characterIsMember(text_.charAt(text_.length() - 1));
		}

		StringWithStrokes targetText = null;

		int targetRangeIndex;                           //配列index

		// The position lies past the list, so the text goes at the end of the last element when
		// possible.
		if(insert_position.swsaOffset >= textArray.size()){
			//配列最後のテキスト参照。一つも無いか改行で終わる場合は、新しい要素を追加する
			targetText = ListUtils.getLast(textArray);
			targetRangeIndex = textArray.size() - 1;
			// A new empty element is appended when the list is empty or the last element ends with
			// a newline; it gets a clone of the line-table style at the position, and the delegate
			// is notified.
			if((targetText == null)|| (CharacterSet.newlineCharacterSet().characterIsMember(targetText.characterAtIndex(targetText.getLength() - 1)))){

				targetText = new StringWithStrokes();

				//Paragraph　情報の取得
				ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();
				MutableParagraphStyle newParagraphStyle = null;
				if(null != pstyle){
					newParagraphStyle = pstyle.cloneMutableExceptPersonalInfo();
				}
				if(newParagraphStyle != null){
					targetText.setParagraphStyle(newParagraphStyle);
				}


				// 作成者情報の付与を通知
				if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());

				this.addStringWs(targetText);

				// -1 marks the element as new: the appendString below then runs without the undo
				// manager, since the removal entry recorded by addStringWs already covers the new
				// element.
				targetRangeIndex = -1;

			}

			// If the last element holds strokes, the text is not appended to it; it is appended as
			// a separate element instead.
			if(targetText.hasStrokes()){

				targetText = new StringWithStrokes(text_, attrArray_);
				this.addStringWs(targetText);

				newPosition_ = new TextPosition(textArray.size()-1, text_.length());

			}else{
				targetText.appendString(
						text_, attrArray_,
						((-1 != targetRangeIndex)?editTextUndoManager:null), targetRangeIndex);

				// The offset is the element's string length after the append, e.g. "ab" plus "cd"
				// gives (last index, 4).
				newPosition_ = new TextPosition(textArray.size()-1, targetText.getStringLength());
			}

		}
		else{
			// The position lies inside the list; targetRangeIndex is the element index passed
			// along for undo entries.
			targetText = textArray.get(insert_position.swsaOffset);
			targetRangeIndex = insert_position.swsaOffset;

			if(targetText.hasStrokes()){
				// Stroke element, offset 0: the text cannot go inside the element, so it goes
				// before it or onto the end of the previous element.
				if(insert_position.textOffset == 0){
					//0文字位置指定で挿入の場合、すべてここに分類

					if(insert_position.swsaOffset != 0){
						StringWithStrokes prevText = textArray.get(insert_position.swsaOffset - 1);
						targetRangeIndex = insert_position.swsaOffset - 1;
						// The text is appended to the previous element when that element has no
						// strokes and does not end with a newline, so it joins the end of that
						// paragraph.
						if(!prevText.hasStrokes() && !CharacterSet.newlineCharacterSet().characterIsMember(prevText.characterAtIndex(prevText.getLength() - 1))){
							//前の要素に追記
							prevText.appendString(text_, attrArray_, editTextUndoManager, targetRangeIndex);

							newPosition_ = new TextPosition(insert_position.swsaOffset - 1, prevText.getStringLength());

							//Paragraph　情報の取得
							ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();
							//自分が改行を含む場合、Paragraph　情報を次に送る
							if ((newlineTerminatedString_) && (null != pstyle) && (insert_position.swsaOffset < textArray.size())){
								// If the inserted text ends with a newline, the stroke element now
								// starts a new paragraph and gets a copy of the style at the
								// insertion point.
								StringWithStrokes nextStringWithStrokes = textArray.get(insert_position.swsaOffset);
								nextStringWithStrokes.setParagraphStyle(new MutableParagraphStyle(pstyle));

							}

						}
						else{

							//新しい要素として挿入
							StringWithStrokes textss_ = new StringWithStrokes(text_, attrArray_);
							// Otherwise the text becomes a new element in front of the stroke
							// element and takes a copy of the style at the position.
							this.insertStringWs(textss_, insert_position.swsaOffset, true);

							//Paragraph　情報の取得
							ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();
							if (null != pstyle){

								MutableParagraphStyle mpstyle = new MutableParagraphStyle(pstyle);
								textss_.setParagraphStyle(mpstyle);
								// pstyle now refers to that copy; when the text ends with a
								// newline, the same object is given below to the following
								// element, so the two elements share one style instance.
								pstyle = mpstyle;
							}

							newPosition_ = new TextPosition(insert_position.swsaOffset, textss_.getStringLength());

							//自分が改行を含む場合、Paragraph　情報を次に送る
							if (newlineTerminatedString_ && pstyle != null
									&& insert_position.swsaOffset + 1 < textArray.size()){

								StringWithStrokes nextTextss = textArray.get(insert_position.swsaOffset + 1);

								// undoでの段落属性の保存
								if(editTextUndoManager != null)editTextUndoManager.addUndoData(TextUndoDataCreator.createSetParagraphStyle(nextTextss.getParagraphStyle(), insert_position.swsaOffset + 1));

								nextTextss.setParagraphStyle((MutableParagraphStyle)pstyle);

							}

						}
					}
					else{
						//先頭への挿入の場合

						ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();

						// Inserting before the first element: a new element at index 0 takes a
						// copy of the style at the position.
						targetText = new StringWithStrokes(text_, attrArray_);
						this.insertStringWs(targetText, 0, true);

						ParagraphStyle newlyPstyle = null;
						if(null != pstyle){
							newlyPstyle = new MutableParagraphStyle(pstyle);
							targetText.setParagraphStyle((MutableParagraphStyle)newlyPstyle);
							pstyle = newlyPstyle;
						}
						newPosition_ = new TextPosition(0, targetText.getStringLength());

						//自分が改行を含む場合、Paragraph　情報を次に送る
						if (newlineTerminatedString_ && pstyle != null
								&& 1 < textArray.size()){

							// The stroke element, now at index 1, gets its own clone of that
							// style, after its old style is saved for undo.
							StringWithStrokes nextnextText = textArray.get(insert_position.swsaOffset + 1);

							// undoでの段落属性の保存
							if(editTextUndoManager!= null)editTextUndoManager.addUndoData(TextUndoDataCreator.createSetParagraphStyle(nextnextText.getParagraphStyle(), insert_position.swsaOffset + 1));

							nextnextText.setParagraphStyle(pstyle.cloneMutableExceptPersonalInfo());

						}
					}
				}//0位置挿入の判定終了 ここから中間挿入の場合
				else{
					// Stroke element, offset inside it: the element is split, as strokes or as
					// text, depending on isRenderStrokes.
					StringWithStrokes splittedPart = null;

					if(targetText.isRenderStrokes()){
						// 分割挿入 ストローク系
						splittedPart = targetText.splitStrokesAtOffset(
								insert_position.textOffset, editTextUndoManager, targetRangeIndex);

					}else{
						// 分割挿入 文字系
						splittedPart = targetText.splitAtOffset(
								insert_position.textOffset, editTextUndoManager, targetRangeIndex);
					}

					// The tail goes in at index + 1 first; the text then goes in at index + 1 and
					// pushes the tail to index + 2, giving the order head, text, tail.
					if(splittedPart != null && splittedPart.getLength() > 0){
						this.insertStringWs(splittedPart, insert_position.swsaOffset + 1, true);
					}
					targetText = new StringWithStrokes(text_, attrArray_);
					this.insertStringWs(targetText, insert_position.swsaOffset + 1, true);
					newPosition_ = new TextPosition(insert_position.swsaOffset + 1, targetText.getStringLength());

					//Paragraph　情報の取得
					ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();

					//自分が改行を含む場合、Paragraph　情報を送る
					if (newlineTerminatedString_ && pstyle != null
							&& (insert_position.swsaOffset + 2 < textArray.size())){

						// When the text ends with a newline, the tail starts a new paragraph and
						// gets a copy of the style at the position.
						StringWithStrokes nnextTextss = textArray.get(insert_position.swsaOffset + 2);

						nnextTextss.setParagraphStyle(new MutableParagraphStyle(pstyle));
					}

				}


			}
			//ストロークなしのテキストの場合、末尾に改行があった場合
			else if (targetText.getLength() == insert_position.textOffset && CharacterSet.newlineCharacterSet().characterIsMember(targetText.characterAtIndex(targetText.getLength() - 1))) {
				//新しく要素を追加し、Paragraph　情報を引き継がせる

				StringWithStrokes textss_ = new StringWithStrokes(text_, attrArray_);
				// Text element ending with a newline, insertion at its very end: the text becomes
				// a new element after it, e.g. "ab\n" with "cd" at offset 3 leaves "ab\n" and adds
				// "cd" at index + 1, returning (index + 1, 2).
				this.insertStringWs(textss_, insert_position.swsaOffset + 1, true);

				newPosition_ = new TextPosition(insert_position.swsaOffset + 1, textss_.getStringLength());

				//Paragraph　情報の取得
				ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();
				//自分が改行を含む場合、Paragraph　情報を次に送る
				if (newlineTerminatedString_ && pstyle != null
						&& (insert_position.swsaOffset + 2 < textArray.size())){

					StringWithStrokes nnextTextss = textArray.get(insert_position.swsaOffset + 2);
					nnextTextss.setParagraphStyle(new MutableParagraphStyle(pstyle));
				}
			}
			else{
				// 通常の文字列追加

				// 挿入前の要素が空（または改行のみ）かどうか
				boolean targetStrWithStrokesIsEmpty = targetText.getLength() == 0 || 1 == targetText.getLength() && targetText.stringEndWithNewLineChar();

				//Paragraph　情報の取得
				ParagraphStyle pstyle = lineTable.getLineInfoAtPosition(insert_position).getParagraphStyle();

				// Plain insertion inside a text element. An element counts as empty when it has no
				// characters or only a newline; for such an element the delegate is notified after
				// the insert, as for a new element. The style is read before the insertion, and
				// the result is offset plus text length, e.g. 3 characters at offset 2 give
				// (index, 5).
				targetText.insertString(text_, attrArray_, insert_position.textOffset, editTextUndoManager, targetRangeIndex);
				if(targetStrWithStrokesIsEmpty){
					// 作成者情報の付与を通知
					if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());
				}

				//挿入位置に文字数を加算
				newPosition_ = new TextPosition(insert_position.swsaOffset, insert_position.textOffset + text_.length());

				// Checked after the insert: true when one character was added at the element's old
				// end, e.g. "ab" plus "\n" at offset 2 gives length 3 = 2 + 1; the following
				// element then gets a copy of the style read before the insert.
				if ((insert_position.textOffset + 1 == targetText.getLength())
					&& (insert_position.swsaOffset + 1 < textArray.size())){

					//次の要素のParagraph　情報の更新
					StringWithStrokes nextTextss = textArray.get(insert_position.swsaOffset + 1);
					nextTextss.setParagraphStyle(new MutableParagraphStyle(pstyle));
				}
			}
		}

		return newPosition_;
	}

	//ストロークを挿入する
	public TextPosition insertStrokes(List<IHandwriteStrokes> strokes, List<StrokeAttributes> attrArray, TextPosition insert_position){
	    // Inserts strokes and returns the position after them, except when a text element is
	    // split, where the start of the tail is returned.
	    TextPosition newPosition_ = null;

	    StringWithStrokes targetText = null;

	    // Past the list: the strokes always become a new appended element.
	    if(insert_position.swsaOffset >= textArray.size()){
	        //配列最後のテキスト参照
	        targetText = ListUtils.getLast(textArray);
	        MutableParagraphStyle pstyle = null; // 前段落の段落スタイル継承

	        if(targetText != null){

		        // The new element inherits a clone of the style of the line before the insertion
		        // line, or of the last element's style when the insertion line has index 0; with
		        // an empty list it keeps the default style of a new element.
		        int lastparaindex = lineTable.getLineIndex(insert_position);

		        //前の行の段落属性を継承
		        if(lastparaindex > 0){

		            LineInfo oldparaLineInfo = lineTable.getLineInfoAtIndex(lastparaindex-1);
		            if(oldparaLineInfo.getParagraphStyle() != null){

		                MutableParagraphStyle numParagraphStyle = oldparaLineInfo.getParagraphStyle().cloneMutableExceptPersonalInfo();

		                pstyle = numParagraphStyle;

		            }
		        }else{

		            //前の行がないので、最後の要素の段落属性を継承
		            pstyle = targetText.getParagraphStyle().cloneMutableExceptPersonalInfo();
		        }
	        }


	        targetText = new StringWithStrokes(strokes, attrArray);
	        if(pstyle != null){
	            targetText.setParagraphStyle(pstyle);
	        }

	        // 作成者情報の付与を通知
			if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());

			this.addStringWs(targetText);

	        // The result is the end of the appended stroke element, measured with getLength.
	        newPosition_ = new TextPosition((textArray.size() - 1), targetText.getLength());

	    }else{
	        targetText = textArray.get(insert_position.swsaOffset);

			int targetRangeIndex = insert_position.swsaOffset;

			if(targetText != null){

				// The target's style is read before any split, so the strokes get a copy of the
				// style the element had before this call.
				ParagraphStyle pstyle = targetText.getParagraphStyle();

				// Taken when the target has no text, or renders strokes and holds some, or the
				// offset is 0; otherwise the strokes split a text element in the else branch.
				if (!targetText.hasString() || ((targetText.hasStrokes() && targetText.isRenderStrokes())
				        || insert_position.textOffset == 0)){
				    // A target with content gets a new element; a target with neither text nor
				    // strokes receives the strokes directly.
				    if(targetText.hasString() || targetText.hasStrokes()){

				        if(insert_position.textOffset == 0){
				            //0文字位置指定で挿入の場合、すべてここに分類

				            if(insert_position.swsaOffset != 0) {
				            	// Offset 0: the stroke element is inserted before the target, so
				            	// the target keeps all of its content.
				            	targetText = new StringWithStrokes(strokes, attrArray);
				            	this.insertStringWs(targetText, insert_position.swsaOffset, true);
			                	newPosition_ = new TextPosition(insert_position.swsaOffset, targetText.getLength());

			                	// 作成者情報の付与を通知
								if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());
				            }
				            else{
				                //先頭への挿入の場合

				            	targetText = new StringWithStrokes(strokes, attrArray);
				            	// At element 0 the new element becomes the first in the list.
				            	this.insertStringWs(targetText, 0, true);

				                newPosition_ = new TextPosition(0, targetText.getLength());

				            	// 作成者情報の付与を通知
								if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());
				            }
				        }//0位置挿入の判定終了 ここから中間挿入の場合
				        else {
				            // Offset inside a stroke element: it is split at the offset; the tail
				            // is inserted at index + 1 first and the new strokes at index + 1
				            // after it, giving the order head, strokes, tail.
				            StringWithStrokes hangoverStrokesText = null;

							int targetArrayIndex = insert_position.swsaOffset;
							// 分割挿入 ストローク系
							hangoverStrokesText = targetText.splitStrokesAtOffset(insert_position.textOffset, editTextUndoManager, targetArrayIndex);

				            //分割された後半
				            if(hangoverStrokesText != null && hangoverStrokesText.getLength() > 0){
				                this.insertStringWs(hangoverStrokesText, insert_position.swsaOffset + 1, true);
				            }

				            targetText = new StringWithStrokes(strokes, attrArray);
					        this.insertStringWs(targetText, insert_position.swsaOffset + 1, true);

				            // Here the result is the end of the new stroke element, not the start
				            // of the tail.
				            newPosition_ = new TextPosition(insert_position.swsaOffset + 1, targetText.getLength());

			            	// 作成者情報の付与を通知
							if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());
				        }
				    }else{
				        //文字もストロークもない要素には、そのままストロークを追加
				        targetText.insertStrokes(strokes, attrArray, 0);

				        // The strokes went in at 0 of the empty element, so the undo entry covers
				        // strokes 0 through size - 1, e.g. 3 strokes give the arguments (index, 0,
				        // 2).
				        if(editTextUndoManager != null){
							Map<String, Object> undoData = TextUndoDataCreator
									.createRemoveStrokes(targetRangeIndex, 0, strokes.size()-1);
							editTextUndoManager.addUndoData(undoData);
						}

			            // 作成者情報の付与を通知
						if(null != swsArrayDelegate) swsArrayDelegate.notificateAuthorInfoCreating(targetText.getParagraphStyle());

						newPosition_ = new TextPosition(insert_position.swsaOffset, targetText.getLength());
				    }
				}
				else{
				    //既存のテキストの途中に挿入
			        StringWithStrokes hangoverStrokesText = null;

	                //分割された後半
		            hangoverStrokesText = targetText.splitAtOffset(insert_position.textOffset, editTextUndoManager, targetRangeIndex);
		            // Offset inside a text element: the text is split, the tail goes to index + 1,
		            // then the strokes go to index + 1 ahead of it; the result (index + 2, 0) is
		            // the start of the tail.
		            if(hangoverStrokesText.getLength() > 0){
		                this.insertStringWs(hangoverStrokesText, insert_position.swsaOffset + 1, true);
		            }

		            targetText = new StringWithStrokes(strokes, attrArray);
			        this.insertStringWs(targetText, insert_position.swsaOffset + 1, true);
		            newPosition_ = new TextPosition(insert_position.swsaOffset + 2, 0);
				}

				// In every case targetText now refers to the element holding the new strokes,
				// which gets a copy of the style the original element had.
				if(pstyle != null){
					// 元の要素の段落属性を適用
		            targetText.setParagraphStyle(new MutableParagraphStyle(pstyle));
				}

			}

	    }

	    return newPosition_;
	}


	// ---------- ---------- ----------------------------------------
	// Others... ---------- ---------- ---------- ---------- ----------
	// ---------- ---------- ----------------------------------------
	/** 指定した TextRange の内容を取得
	 * @param aRange 走査範囲
	 * @param replaceStrokeToSpace String生成の過程で、Stroke位置に空白を埋める
	 * @retval CharSequence 文字列
	 */
	public CharSequence substringWithRange(TextRange aRange, boolean replaceStrokeToSpace){
		// Uses no TextModel, so no list prefixes are added.
		return substringWithRange(aRange, replaceStrokeToSpace, null);
	}
	/** 指定した TextRange の内容を取得
	 * @param aRange 走査範囲
	 * @param replaceStrokeToSpace String生成の過程で、Stroke位置に空白を埋める
	 * @param textModel 指定時はリスト段落の接頭辞を付加する
	 * @retval CharSequence 文字列
	 */
	public CharSequence substringWithRange(TextRange aRange, boolean replaceStrokeToSpace, TextModel textModel){
		// An empty list returns null.
		if(0 == this.textArray.size())
			return null;

		TextRange normalizedRange = aRange.getNormalizedTextRange();
		TextPosition repositedRangeBegin = normalizedRange.getStart();
		TextPosition repositedRangeEnd = normalizedRange.getEnd();

		// 末尾・開始ともに同じ対象内にある文字列取得が指定された場合
		if(repositedRangeBegin.swsaOffset == repositedRangeEnd.swsaOffset) {
			StringWithStrokes targetText = textArray.get(repositedRangeBegin.swsaOffset);
			if(!replaceStrokeToSpace){
				// Single text element: the range is clipped to the string length with a warning,
				// e.g. range 3 to 10 on a 6-character element becomes Range(3, 3).
				if(!targetText.isRenderStrokes()){

					Range subtext_range = new Range(repositedRangeBegin.textOffset, (repositedRangeEnd.textOffset - repositedRangeBegin.textOffset));

					int textSourceFindMax = targetText.getStringLength();
					if(subtext_range.location + subtext_range.length > textSourceFindMax){
						CmLog.warn("comes with location=%d length=%d besides string length is %d",
								subtext_range.location,
								subtext_range.length,
								textSourceFindMax);
						subtext_range.length = textSourceFindMax - subtext_range.location;
					}

					return targetText.substringWithRange(subtext_range);
				}
				else{
					// A rendered-stroke element returns its whole character sequence, whatever the
					// range.
					return targetText.getCharSequence();
				}
			}
			else{

				// With replaceStrokeToSpace the element is asked to substitute its strokes in the
				// returned sequence.
				return targetText.subSequenceWithRange(repositedRangeBegin.textOffset, repositedRangeEnd.textOffset - repositedRangeBegin.textOffset, true);
			}
		}
		else {
			// Several elements: the pieces are collected in a builder and converted to plain text
			// at the end.
			StringBuilder sb = new StringBuilder();

			LineTable ltb_ = null;
			// List prefixes are added only when a TextModel is given; its line table is used to
			// find each paragraph's list style.
			if(null != textModel){
				ltb_ = textModel.getLineTable();
			}

			StringWithStrokes outerTargetText = textArray.get(repositedRangeBegin.swsaOffset);
			StringWithStrokes prevTargetText = null;

			if(1 <= repositedRangeBegin.swsaOffset){

				prevTargetText = textArray.get(repositedRangeBegin.swsaOffset - 1);
			}

		   // 先頭文字列に段落情報があった場合
			if(null != ltb_
					&& (null == prevTargetText || prevTargetText.stringEndWithNewLineChar())
					&& 0 == repositedRangeBegin.textOffset){

				// A heading is added for the first element only when the range starts at offset 0
				// of a paragraph's first element.
				StringBuilder heading = appendStringRelyOnParagaraphStyle(outerTargetText, repositedRangeBegin.swsaOffset, prevTargetText, textModel);
				if(null != heading){
					sb.append(heading);
				}

			}
			if(!replaceStrokeToSpace){
				if(outerTargetText.hasString()){
					if(!outerTargetText.isRenderStrokes()){
						// Only the part after the start offset is taken, e.g. a 6-character
						// element with start offset 2 adds 4 characters; a start at the end adds
						// nothing.
						int substringLength = outerTargetText.getStringLength() - repositedRangeBegin.textOffset;
						if(substringLength > 0){
							CharSequence textSection = outerTargetText.substringWithRange(repositedRangeBegin.textOffset, substringLength);
							sb.append(textSection);
						}
					}
					else{
						CharSequence strokesOnly = outerTargetText.getString();
						sb.append(strokesOnly);
					}
				}
			}else{
				CharSequence substitutedStrokeSection = outerTargetText.subSequenceWithRange(
						repositedRangeBegin.textOffset, outerTargetText.getLength() - repositedRangeBegin.textOffset,
						true);
				sb.append(substitutedStrokeSection);
			}

			// Middle elements are added whole, each preceded by a heading when the previous
			// element ends with a newline; outerTargetText then moves on, so the next check sees
			// this element.
			for (int i = repositedRangeBegin.swsaOffset + 1; i < repositedRangeEnd.swsaOffset; i++) {
				StringWithStrokes innerTargetText = textArray.get(i);


				if(null != ltb_
						&& outerTargetText.stringEndWithNewLineChar()){

					StringBuilder heading = appendStringRelyOnParagaraphStyle(innerTargetText, i, outerTargetText, textModel);
					if(null != heading){
						sb.append(heading);
					}

				}

				if(!replaceStrokeToSpace){
					if(innerTargetText.hasString()){
						sb.append(innerTargetText.getString());
					}
				}else{
					sb.append(innerTargetText.getCharSequence(true));
				}

				// 作業段落の移動
				outerTargetText = innerTargetText;
			}

			// The end element is read only for a positive end offset, so an end of (size, 0) never
			// reads past the list.
			if (repositedRangeEnd.textOffset > 0) {

				StringWithStrokes endTargetText = textArray.get(repositedRangeEnd.swsaOffset);

				if(null != ltb_
						&& outerTargetText.stringEndWithNewLineChar()){

					StringBuilder heading = appendStringRelyOnParagaraphStyle(endTargetText, repositedRangeEnd.swsaOffset, outerTargetText, textModel);
					if(null != heading){
						sb.append(heading);
					}

				}

				if(!replaceStrokeToSpace){
					if(endTargetText.hasString()){
						if(!endTargetText.isRenderStrokes()){

							CharSequence textSection = endTargetText.substringWithRange(0, repositedRangeEnd.textOffset);
							sb.append(textSection);

						}
						else{

							CharSequence strokesOnly = endTargetText.getString();
							sb.append(strokesOnly);
						}
					}
				}else{
					CharSequence substitutedStrokeSection = endTargetText.subSequenceWithRange(
							0, repositedRangeEnd.textOffset, true);
					sb.append(substitutedStrokeSection);
				}
			}


			// Line separators become newlines only in this multi-element result; the
			// single-element branches return the text unchanged.
			CharSequence aText = replaceCharactersToBePlainText(sb.toString());

			return aText;
		}
	}

	/** リスト段落の場合、インデント分の空白とリスト接頭辞を返す。それ以外はnull
	 * @retval StringBuilder */
	private StringBuilder appendStringRelyOnParagaraphStyle (StringWithStrokes targetText, int targetIndex, StringWithStrokes outerTargetText, TextModel textModel){

		StringBuilder paragraphHeading;

		// The paragraph is found through the line index of the element's start, (targetIndex, 0).
		LineTable ltb_ = textModel.getLineTable();

		int lindatIndex = ltb_.getLineIndex(new TextPosition(targetIndex, 0));

		LineInfo lineInfo = ltb_.getLineInfoAtIndex(lindatIndex);
		ParagraphStyle pstyle = lineInfo.getParagraphStyle();
		// Paragraphs that are not lists get no heading.
		if (ParagraphStyle.ListKind.NoList == pstyle.getListKind())
			return null;

		// Spaces equal to the total left indent, truncated to int, e.g. an indent of 24.7 gives 24
		// spaces.
		paragraphHeading = new StringBuilder(StringUtils.stringFromCharacters(' ', (int) pstyle.getTotalLeftIndent()));

		// No heading when the previous element does not end with an end-of-paragraph character; a
		// null previous element always gets one.
		if (null != outerTargetText && !outerTargetText.stringEndWithEndOfParagraphChar())
			return null;

		// The heading is the indent spaces followed by the list prefix for that line index.
		CharSequence listPrefix = textModel.getListPrefixSnapshot(lindatIndex).getString();
		paragraphHeading.append(listPrefix);


		return paragraphHeading;
	}


	/** 行区切り文字を改行文字に変換します。
	 * @param targetString_ 変換対象の String
	 * @retval CharSequence 文字列
	 */
	private CharSequence replaceCharactersToBePlainText(String targetString_) {

		// String.replace changes every occurrence, not only the first.
		targetString_ = targetString_.replace(TextModel.UNICODE_LINE_SEPARATOR_STRING, TextModel.UNICODE_NEW_LINE_STRING);
		return targetString_;
	}

	/** StringWithStrokesの最終の一文字が改行だった場合、改行文字を別の要素に分割します。
	 * @param swsOffset スプリット対象の StringWithStrokes の offset 値
	 * @retval boolean 末尾が改行で、スプリットが行われた→true
	 */
	public boolean splitLastNewLineChar(int swsOffset) {

		// Moves the trailing newline of an element into an element of its own, e.g. "abc\n" at
		// index 2 becomes "abc" at 2 and "\n" at 3; an element that does not end with a newline is
		// left as it is.
		StringWithStrokes targetString = this.textArray.get(swsOffset);

		if(targetString.stringEndWithNewLineChar()){

			// 末尾の改行文字と属性を除去
			Range osnlRange = new Range(targetString.getStringLength() - 1, 1);

			String osnlstring = String.valueOf(targetString.characterAtIndex(osnlRange.location));
			List<StringAttributes> strattrs = targetString.getStringAttributesWithRange(osnlRange);

			// The character and its attributes are read first, so that the undo entry can reinsert
			// both after they are removed.
			targetString.removeStringAndAttributesInRange(osnlRange);

			if(editTextUndoManager != null){
				Map<String, Object> undoData = TextUndoDataCreator
						.createInsertString(swsOffset, osnlRange.location, osnlstring, strattrs);
				editTextUndoManager.addUndoData(undoData);
			}


			// The new element is built from the character alone and inserted right after, with its
			// own undo entry.
			StringWithStrokes nlinstance = new StringWithStrokes(osnlstring);

			// 改行文字のみの要素を次に挿入
			this.insertStringWs(nlinstance, swsOffset + 1, true);
			return true;
		}
		return false;
	}

	/** TextRange の範囲に対して、Attributes を適用しスタイリングを実行
	 * @param aAttrs スタイリング情報格納した Attributes
	 * @param aRange スタイリング実行範囲の指定
	 * @param owFlag 属性単位での上書き指定
	 */
	public void putAttributes(Attributes aAttrs, TextRange aRange, EnumSet<Attributes.PropertyFlag> owFlag){

		// Nothing is done for an empty list.
		if(0 == textArray.size()){
			return;
		}


		TextRange selectionRange2 = aRange.getNormalizedTextRange();
		TextPosition repositedRangeBegin = selectionRange2.getStart();
		TextPosition repositedRangeEnd = selectionRange2.getEnd();

		// Range across elements: the first, end and middle elements are each styled for their
		// part.
		if(repositedRangeBegin.swsaOffset != repositedRangeEnd.swsaOffset){

			StringWithStrokes targetText = textArray.get(repositedRangeBegin.swsaOffset);
			int targetRangeIntex = repositedRangeBegin.swsaOffset;
			Range targetRange = new Range(repositedRangeBegin.textOffset, (targetText.getLength() - repositedRangeBegin.textOffset));


			// Only StringAttributes are applied; each part gets them as string attributes and,
			// converted through new StrokeAttributes, as stroke attributes. Any other type returns
			// here before anything changes.
			if(aAttrs instanceof StringAttributes){

				// 先頭文字列の文字（色など）の修正スタイリングを実行
				targetText.putStringAttributes((StringAttributes)aAttrs, targetRange, owFlag, editTextUndoManager, targetRangeIntex);


				// 先頭文字列のストロークの属性修正スタイリングを実行
				targetText.putStrokeAttributes(new StrokeAttributes(aAttrs), targetRange, owFlag, editTextUndoManager, targetRangeIntex);
			}else{

				// StringAttributes以外は適用しない
				return;
			}

			// The end element is styled only when it lies inside the list, with [0, end offset).
			int sizeOfArray = textArray.size();

			// 末尾文字列のスタイリングを実行
			if(repositedRangeEnd.swsaOffset < sizeOfArray){

				targetText = textArray.get(repositedRangeEnd.swsaOffset);
				targetRangeIntex = repositedRangeEnd.swsaOffset;
				targetRange = new Range(0, repositedRangeEnd.textOffset);

				if(aAttrs instanceof StringAttributes){

					// 末尾文字列の文字（色など）の修正スタイリングを実行
					targetText.putStringAttributes((StringAttributes)aAttrs, targetRange, owFlag, editTextUndoManager, targetRangeIntex);

					// 末尾文字列のストロークの属性修正スタイリングを実行
					targetText.putStrokeAttributes(new StrokeAttributes(aAttrs), targetRange, owFlag, editTextUndoManager, targetRangeIntex);
				}else {
					// StringAttributes以外は適用しない
					return;
				}
			}

			// loop for middle strings
			for (int i = repositedRangeBegin.swsaOffset + 1; i < repositedRangeEnd.swsaOffset; i++) {
				// 配列の範囲制限
				if(i >= sizeOfArray) break;

				// Middle elements are styled over their whole length.
				targetText = textArray.get(i);


				if(aAttrs instanceof StringAttributes){
					// 途中の文字（色など）の修正スタイリングを実行
					targetText.putStringAttributes((StringAttributes)aAttrs, new Range(0, targetText.getLength()), owFlag, editTextUndoManager, i);

					// 途中のストロークの属性修正スタイリングを実行
					targetText.putStrokeAttributes(new StrokeAttributes(aAttrs), new Range(0, targetText.getLength()), owFlag, editTextUndoManager, i);

				}else {
					// StringAttributes以外は適用しない
					return;
				}
			}

		}else{

			// Start and end lie in one element: only [start, end) of that element is styled.
			StringWithStrokes targetText = textArray.get(repositedRangeBegin.swsaOffset);
			int targetRangeIntex = repositedRangeBegin.swsaOffset;
			Range targetRange = new Range(repositedRangeBegin.textOffset, repositedRangeEnd.textOffset -  repositedRangeBegin.textOffset);

			if(aAttrs instanceof StringAttributes){

				// 単一文字列の文字（色など）のスタイリングを実行
				targetText.putStringAttributes((StringAttributes)aAttrs, targetRange, owFlag, editTextUndoManager, targetRangeIntex);

				// 単一文字列のストロークの属性修正スタイリングを実行
				targetText.putStrokeAttributes(new StrokeAttributes(aAttrs), targetRange, owFlag, editTextUndoManager, targetRangeIntex);
			}else {
				// StringAttributes以外は適用しない
				return;
			}


		}

		return;

	}


	/**
	 * TextRange の範囲に対して、StringAttributes, StrokeStyle を適用しスタイリングを実行。
	 * 文字・ストローク・選択範囲すべて処理します。
	 * @param strAttrs 文字スタイリング情報
	 * @param attrOwFlag 文字スタイリングのOW
	 * @param aStrokeStyle ストロークスタイリング情報
	 * @param penInfo IStrokePenInfo
	 * @param owFlag ストロークスタイリングのOW
	 * @param aRange スタイリング範囲の指定
	 */
	public void putAttributes(StringAttributes strAttrs, EnumSet<Attributes.PropertyFlag> attrOwFlag,
		IStrokeStyle aStrokeStyle, IStrokePenInfo penInfo, EnumSet<StrokeStyleOverwriteFlag> owFlag, TextRange aRange){

		// Nothing is done for an empty list; otherwise each element's part of the range goes to
		// the per-element overload.
		if(0 == textArray.size()){
			return;
		}

		TextRange selectionRange2 = aRange.getNormalizedTextRange();
		TextPosition repositedRangeBegin = selectionRange2.getStart();
		TextPosition repositedRangeEnd = selectionRange2.getEnd();

		if(repositedRangeBegin.swsaOffset == repositedRangeEnd.swsaOffset){
			Range repositedRange = new Range(repositedRangeBegin.textOffset, (repositedRangeEnd.textOffset - repositedRangeBegin.textOffset));
			putAttributes(strAttrs, attrOwFlag, aStrokeStyle, penInfo, owFlag, repositedRangeBegin.swsaOffset, repositedRange);
		}else{
			// 先頭部分

			StringWithStrokes targetText = textArray.get(repositedRangeBegin.swsaOffset);
			Range targetRange = new Range(repositedRangeBegin.textOffset, (targetText.getLength() - repositedRangeBegin.textOffset));
			// The first element is styled from the start offset to its end.
			putAttributes(strAttrs, attrOwFlag, aStrokeStyle, penInfo, owFlag, repositedRangeBegin.swsaOffset, targetRange);

			// Read after the first element is styled, which changes no list entries, so this is
			// the same count as at the start.
			int sizeOfArray = textArray.size();

			// 末尾
			if(repositedRangeEnd.swsaOffset < sizeOfArray){
				Range targetRange2 = new Range(0, repositedRangeEnd.textOffset);
				putAttributes(strAttrs, attrOwFlag, aStrokeStyle, penInfo, owFlag, repositedRangeEnd.swsaOffset, targetRange2);
			}

			// 途中
			for (int i = repositedRangeBegin.swsaOffset + 1; i < repositedRangeEnd.swsaOffset; i++) {
				// 配列の範囲制限
				if(i >= sizeOfArray) break;

				if(strAttrs == null || strAttrs instanceof StringAttributes){
					// Middle elements are styled over their whole length.
					putAttributes(strAttrs, attrOwFlag, aStrokeStyle, penInfo, owFlag, i, new Range(0, textArray.get(i).getLength()));
				}
			}
		}
	}

	// StringWithStrokes 要素単位で以下を適用します
	// - 描画ストロークの場合: StringAttributesから変換したStrokeAttributesとStrokeStyle
	// - 文字の場合: StringAttributes
	private void putAttributes(StringAttributes strattrs, EnumSet<Attributes.PropertyFlag> attrOwFlag,
		IStrokeStyle aStrokeStyle, IStrokePenInfo penInfo, EnumSet<StrokeStyleOverwriteFlag> owFlag, int targetStringOfsset, Range aRange){
		StringWithStrokes targetText = null;
		targetText = textArray.get(targetStringOfsset);

		// Rendered-stroke elements get converted stroke attributes and the stroke style; other
		// elements get only the string attributes.
		if(targetText.isRenderStrokes()){

			// 1 ストロークスタイリングの適用
			if(strattrs != null){

				// StringAttribute から StrokeAtributes への変換
				MutableStrokeAttributes srtatrs = new MutableStrokeAttributes();
				// Font size, background color and font weight are copied only when the source uses
				// them; underline and strikeout are always copied.
				if(strattrs.isUseFontSize()) srtatrs.setFontSize(strattrs.getFontSize());
				srtatrs.setUnderline(strattrs.isUnderline());
				srtatrs.setStrikeout(strattrs.isStrikeout());
				if(strattrs.isUseBackgroundColor()) srtatrs.setBackgroundColor(strattrs.getBackgroundColor());

				if(strattrs.isUseFontWeight()) srtatrs.setFontWeight(strattrs.getFontWeight());

				// 変換を伴うのでowFlagをつくりかえ

				EnumSet<Attributes.PropertyFlag> eowFlag_ = attrOwFlag.clone();
				eowFlag_.retainAll(EnumSet.of(
						Attributes.PropertyFlag.FontSize
						, Attributes.PropertyFlag.Underline
						, Attributes.PropertyFlag.Strikeout
						, Attributes.PropertyFlag.FontWeight
						, Attributes.PropertyFlag.BackgroundColor));

				targetText.putStrokeAttributes(srtatrs, aRange, eowFlag_, editTextUndoManager, targetStringOfsset);
			}

			if(aStrokeStyle != null){
				// PEN_TYPE in the flags selects putStrokeStyle; without it applyStrokeStyle is
				// used.
				if(owFlag.contains(StrokeStyleOverwriteFlag.PEN_TYPE)){
					targetText.putStrokeStyle(aStrokeStyle, penInfo, aRange,owFlag, editTextUndoManager, targetStringOfsset);
				}else{
					targetText.applyStrokeStyle(aStrokeStyle, penInfo, aRange, owFlag, editTextUndoManager, targetStringOfsset);
				}
			}
		}
		else{
			// 2 文字スタイリングの適用
			if(strattrs != null && !attrOwFlag.isEmpty()){
				// Text gets string attributes only when attributes are given and at least one
				// overwrite flag is set; an empty flag set changes nothing.
				targetText.putStringAttributes(strattrs, aRange, attrOwFlag, editTextUndoManager, targetStringOfsset);
			}
		}
	}

	/**
	 * 当該Text配列中の指定のRangeに対して、処理を提供します。
	 * @param aRange 中継Range
	 * @param consumer 要素毎に呼ばれる処理
	 */
	public void forEachStringWsInRange(TextRange aRange, IAction3<StringWithStrokes, Range, Integer> consumer) {

		// Calls the consumer with (element, range inside it, element index), in the order first,
		// middle, end; nothing is called for an empty list.
		if(0 == textArray.size()){
			return;
		}

		TextRange selectionRange2 = aRange.getNormalizedTextRange();
		TextPosition repositedRangeBegin = selectionRange2.getStart();
		TextPosition repositedRangeEnd = selectionRange2.getEnd();

		if(repositedRangeBegin.swsaOffset != repositedRangeEnd.swsaOffset) {
			StringWithStrokes targetText = textArray.get(repositedRangeBegin.swsaOffset);
			// 先頭文字列から末尾までの範囲指定文字の対象抽出
			consumer.perform(targetText, new Range(repositedRangeBegin.textOffset, (targetText.getLength() - repositedRangeBegin.textOffset)), repositedRangeBegin.swsaOffset);

			// loop for middle strings
			int sizeOfArray = textArray.size();
			for (int i = repositedRangeBegin.swsaOffset + 1; i < repositedRangeEnd.swsaOffset; i++) {
				// 配列の範囲制限
				if(i >= sizeOfArray) break;
				// Middle elements are passed with their whole length, and indices past the list
				// are skipped.
				consumer.perform(textArray.get(i), new Range(0, textArray.get(i).getLength()), i);
			}

			// 末尾の文字列
 			if(repositedRangeEnd.swsaOffset < sizeOfArray){
 				// The end element is passed only when it lies inside the list, with [0, end
 				// offset).
 				consumer.perform(textArray.get(repositedRangeEnd.swsaOffset), new Range(0, repositedRangeEnd.textOffset), repositedRangeEnd.swsaOffset);
			}
		} else {
			// Single element: textsAtIndex is used, so a start past the list passes a null element
			// to the consumer.
			consumer.perform(this.textsAtIndex(repositedRangeBegin.swsaOffset), new Range(repositedRangeBegin.textOffset, (repositedRangeEnd.textOffset - repositedRangeBegin.textOffset)), repositedRangeBegin.swsaOffset);
		}
	}

	/** 指定範囲に対する代表Attributes取得
	 * TextRange の範囲に対して、その先頭文字の StringWithStrokes に含まれる Attributes を取得します。
	 * @param aRange Attributes を取得するためのTextRange範囲
	 * @retval Attributes 指定範囲の先頭文字の Attributes。描画ストロークならStrokeAttributes、それ以外はStringAttributes。
	 * */
	public Attributes getAttributes(TextRange aRange){
		// Null for an empty list.
		Attributes selectedTextAttrs = null;

		int sizeOfTextArray = textArray.size();
		if(sizeOfTextArray > 0){

			StringWithStrokes targetText;
			TextPosition targetTextPos = aRange.getStart();

			//　位置が配列の範囲を超えた場合は一つ前に補正
			if(targetTextPos.swsaOffset >= textArray.size()){
				// A start past the list is moved back one character with positionFromPosition,
				// which puts it inside the last element.
				targetTextPos = this.positionFromPosition(targetTextPos, -1);
			}


			targetText = textArray.get(targetTextPos.swsaOffset);
			// Only the first character at the start position is looked at, and the first entry
			// returned is used.
			Range targetRange = new Range(targetTextPos.textOffset, 1);

			if(targetText.isRenderStrokes()){
				List<StrokeAttributes> strokeAttrs = targetText.getStrokeAttributesWithRange(targetRange);
				if(strokeAttrs != null){
					selectedTextAttrs = strokeAttrs.get(0);
				}
			}else{
				List<StringAttributes> strAttrs = targetText.getStringAttributesWithRange(targetRange);
				if(strAttrs != null){
					selectedTextAttrs = strAttrs.get(0);
				}
			}
		}

		return selectedTextAttrs;
	}


	/** TextRange の範囲に対して、一致して設定されている属性を調べます。
	 *
	 * Rangeは正規化されている事が必須
	 *
	 * @param aRange TextRange
	 * @param aFlags 範囲内で値が一致したフラグが格納される
	 *
	 * @retval Attributes 範囲内の代表の Attributes。取得できなかった場合null
	 * */
	public Attributes getAttributes(TextRange aRange, EnumSet<Attributes.PropertyFlag> aFlags) {
		// aFlags starts with every flag and is then narrowed to the flags whose values match
		// across all attributes in the range; the range must already be normalized.
		aFlags.addAll(EnumSet.allOf(Attributes.PropertyFlag.class));

		Attributes atr = null;

		int sizeOfTextArray = textArray.size();
		if(sizeOfTextArray > 0){

			// An empty range uses the single-position overload, so aFlags keeps every flag.
			if(aRange.isEmpty()){
				atr = getAttributes(aRange);
			}
			else{
				// すべてを探索
				TextPosition repositedRangeBegin = aRange.getStart();
				TextPosition repositedRangeEnd = aRange.getEnd();

				// Every element from start to end is visited, with its part of the range worked
				// out as in the other range methods; elements past the list are skipped.
				for (int i = repositedRangeBegin.swsaOffset; (i <= repositedRangeEnd.swsaOffset) && (i < textArray.size()); i++) {

					StringWithStrokes targetText = textArray.get(i);

					Range targetRange;
					if(i == repositedRangeBegin.swsaOffset){

						if(i == repositedRangeEnd.swsaOffset){
							// 範囲が一つの要素内に収まるパターン
							targetRange = new Range(repositedRangeBegin.textOffset, repositedRangeEnd.textOffset - repositedRangeBegin.textOffset);
						}
						else{
							// 範囲を調べるための始点の文字列
							targetRange = new Range(repositedRangeBegin.textOffset, targetText.getLength() - repositedRangeBegin.textOffset);
						}
					}
					else if(i == repositedRangeEnd.swsaOffset){
						// 範囲を調べるための終点の文字列
						targetRange = new Range(0, repositedRangeEnd.textOffset);

					}
					else{
						targetRange = new Range(0, targetText.getLength());
					}

					// Elements without attributes in their part are skipped.
					List<Attributes> attrsArray = targetText.getAttributeArrayInRange(targetRange);
					if(null == attrsArray){
						continue;
					}

					for(Attributes attrs : attrsArray){


						// The first attributes found become the representative, and each later one
						// is compared with it.
						if(null == atr){
							atr = attrs;
							continue;
						}

						// 属性を比較
						EnumSet<Attributes.PropertyFlag> af = attrs.compare(atr);

						// When string and stroke attributes are mixed, FontWeight, FontName and
						// Italic are counted as matching, since compare may not find them equal
						// across the two kinds.
						boolean isStrokeAtr = atr instanceof StrokeAttributes;
						if(isStrokeAtr || attrs instanceof StrokeAttributes){
							//  StringAttributesとStrokeAttributesが混在の時は、以下を一致とみなす
							af.add(Attributes.PropertyFlag.FontWeight);
							af.add(Attributes.PropertyFlag.FontName);
							af.add(Attributes.PropertyFlag.Italic);
						}

						// The running mask keeps only flags matched in every comparison, e.g. two
						// attributes with different font sizes drop FontSize from aFlags.
						aFlags.retainAll(af);

						// StringAttributesを優先して代表とする
						if(isStrokeAtr && attrs instanceof StringAttributes){
							// Once string attributes appear after a stroke representative, they
							// replace it as the representative; stroke attributes never replace
							// string ones.
							atr = attrs;
						}

					}
				}
			}
		}

		return atr;
	}

	/**
	 * 指定TextPositionに対して付与された StringWithStrokes より Attributes (StringAttributes/StrokeAttributesのどちらか)を取得します。
	 * 描画ストロークの場合は StrokeAttributes が取得されます。
	 * それ以外の場合は StringAttributes が取得されます。
	 * @param intoAttributesPosition 位置
	 * @retval Attributes 属性。要素がない場合はnull
	 */
	public Attributes attributesAt(TextPosition intoAttributesPosition){
		// Null when the position lies outside the list; otherwise the attributes at the offset,
		// stroke or string, according to isRenderStrokes.
		Attributes atr = null;

		StringWithStrokes targetText = this.textsAtIndex(intoAttributesPosition.swsaOffset);

		if(null != targetText){
			if(targetText.isRenderStrokes()){
				atr = targetText.getStrokeAttributesAtIndex(intoAttributesPosition.textOffset);
			}else{
				atr = targetText.getStringAttributesAtIndex(intoAttributesPosition.textOffset);
			}
		}

		return atr;
	}

	/**
	 * 指定位置から前後に、指定の属性と同じ属性が連続する範囲を取得します。
	 * @param atr 比較する Attributes
	 * @param attrOwFlags 比較するフラグ
	 * @param startAimTextPosition 起点となる位置
	 * @retval TextRange 連続する範囲。起点の属性が一致しない場合はnull
	 */
	public TextRange rangeForSameAttributes(Attributes atr, EnumSet<Attributes.PropertyFlag> attrOwFlags, TextPosition startAimTextPosition){
		// Null unless the attributes at the start match atr on every flag in attrOwFlags.
		TextRange actualRange = null;

		EnumSet<Attributes.PropertyFlag> f = atr.compare(this.attributesAt(startAimTextPosition), attrOwFlags);
		// 対象の文字列が持っている属性がmaskFlagsの比較に準じているかどうか
		if (attrOwFlags.equals(f)) {
			TextPosition catchHeadPos = startAimTextPosition;

	        // Walks backward one character at a time until the attributes stop matching or
	        // positionFromPosition no longer moves, which happens at the document start.
	        while(true){
	        	TextPosition fromPositon = this.positionFromPosition(catchHeadPos, -1);
	        	f = atr.compare(this.attributesAt(fromPositon), attrOwFlags);
	        	if(!attrOwFlags.equals(f)){
	        		break;
	        	}


	        	if(fromPositon.equals(catchHeadPos)){
	        		break;
	        	}
	        	catchHeadPos = fromPositon;
	        }


	        // Walks forward the same way, stopping when the position no longer changes at the
	        // document end.
	        TextPosition catchEndPos = startAimTextPosition;
	        while(true){
	        	TextPosition toPosition = this.positionFromPosition(catchEndPos, 1);
	        	f = atr.compare(this.attributesAt(toPosition), attrOwFlags);
	        	if(!attrOwFlags.equals(f)){
	        		break;
	        	}

	        	if(toPosition.equals(catchEndPos)){
	        		break;
	        	}
	        	catchEndPos = toPosition;
	        }


			// The range runs from the first to the last matching position, e.g. matching
			// characters at offsets 3 to 6 around a start of 4 give head 3 and end 6.
			actualRange = new TextRange(catchHeadPos);
	        actualRange.setEnd(new TextPosition(catchEndPos));
		}
		return actualRange;
	}



	/**
	 * 指定Rangeに対して設定されている ストロークスタイルを取得
	 * ストロークのみで文字のない要素を対象に調べる。
	 * @param aRange 走査範囲
	 * @param mask 範囲内で一致したフラグが格納される
	 * @retval IStrokeStyle 代表スタイル。該当がない場合はnull
	 */
	public IStrokeStyle getStrokeStyle(TextRange aRange, EnumSet<StrokeStylePropertyFlag> mask){
		// mask is cleared first, so it stays empty when nothing is found.
		mask.clear();

		IStrokeStyle strstyle = null;

		Set<IStrokeStyle> strokeStyleSet = null;

		int sizeOfTextArray = textArray.size();
		if(sizeOfTextArray > 0){

			// An empty range checks only the character at the start, moved back into the list when
			// it lies past it, and only in an element with strokes but no text.
			if(aRange.isEmpty()){

				TextPosition targetTextPos = aRange.getStart();

				if(targetTextPos.swsaOffset >= textArray.size()){
					// 位置が配列の範囲を超えた場合は一つ前に補正
					targetTextPos = this.positionFromPosition(targetTextPos, -1);
				}


				StringWithStrokes targetText = textArray.get(targetTextPos.swsaOffset);
				Range targetRange = new Range(targetTextPos.textOffset, 1);
				if(targetText.hasStrokes() && !targetText.hasString()){

					strokeStyleSet = targetText.getStrokeStyleSetInRange(targetRange);
				}

			}else{
				// 当該Rangeにおいて、すべてのストロークスタイルを集める

				strokeStyleSet = new HashSet<IStrokeStyle>();
				// すべてを探索
				TextPosition repositedRangeBegin = aRange.getStart();
				TextPosition repositedRangeEnd = aRange.getEnd();

				// A non-empty range collects the styles of every element in it that has strokes
				// and no text, each over its part of the range.
				for (int i = repositedRangeBegin.swsaOffset; (i <= repositedRangeEnd.swsaOffset) && (i < textArray.size()); i++) {

					StringWithStrokes targetText = textArray.get(i);

					Range targetRange;
					if(i == repositedRangeBegin.swsaOffset){

						if(i == repositedRangeEnd.swsaOffset){
							// 範囲が一つの要素内に収まるパターン
							targetRange = new Range(repositedRangeBegin.textOffset, repositedRangeEnd.textOffset - repositedRangeBegin.textOffset);
						}
						else{
							// 範囲を調べるための始点の文字列
							targetRange = new Range(repositedRangeBegin.textOffset, targetText.getLength() - repositedRangeBegin.textOffset);
						}
					}
					else if(i == repositedRangeEnd.swsaOffset){
						// 範囲を調べるための終点の文字列
						targetRange = new Range(0, repositedRangeEnd.textOffset);

					}
					else{
						targetRange = new Range(0, targetText.getLength());
					}

					// ストロークのみの要素だけを対象にする
					if(targetText.hasStrokes() && !targetText.hasString()){
						HashSet<IStrokeStyle> tmpStrokeStyleSet = targetText.getStrokeStyleSetInRange(targetRange);
						if(null == tmpStrokeStyleSet) continue;

						strokeStyleSet.addAll(tmpStrokeStyleSet);
					}
				}
			}


			// Once a set exists, even an empty one, mask starts with every flag; an empty set then
			// returns null with a full mask.
			if(strokeStyleSet != null){
				mask.addAll(EnumSet.allOf(StrokeStylePropertyFlag.class));

				// One style is returned as it is; with several, the first style iterated becomes
				// the representative and mask keeps only flags equal between it and each other
				// style. HashSet order decides which style comes first.
				if(1 == strokeStyleSet.size()){
					strstyle = strokeStyleSet.iterator().next();
				}
				else{
					for(IStrokeStyle ss : strokeStyleSet){
						if(null == strstyle){
							strstyle = ss;
							continue;
						}
						mask.retainAll(strstyle.compare(ss));
					}
				}
			}

		}

		return strstyle;
	}

	/**
	 * 全文章中をチェックして、fontSizeが割り当てられている連続範囲をRangeにしてリストで返します。
	 * @retval List&lt;TextRange&gt; List of TextRange
	 * */
	public List<TextRange> rangesFontSizeDesignated(){

		// Each element is scanned on its own, so runs never cross elements; rendered-stroke
		// elements are read through their stroke attributes.
		int stringWsCount = this.getCount();
		List<TextRange> newRangeList = new ArrayList<TextRange>();

		for(int i = 0; i < stringWsCount; i++){
			StringWithStrokes stringws = this.textsAtIndex(i);

			List<? extends Attributes> attrs;
			if( stringws.isRenderStrokes()){
				attrs = stringws.getStrokeAttributes();
			}
			else{
				attrs = stringws.getStringAttributes();
			}

			if (null == attrs) {
				continue;
			}

			int asize = attrs.size();

			TextRange tRange = null;

			// The extra step j == size acts with a null atr to close a run that reaches the
			// element's end.
			for (int j = 0; j <= asize; j++) {

				Attributes atr = null;
				if (j < asize) {
					atr = attrs.get(j);
				}

				// A run opens at the first entry that uses a font size and closes at the next
				// entry that does not, e.g. [no, yes, yes, no] gives (i, 1)-(i, 3) and [yes, yes]
				// gives (i, 0)-(i, 2).
				if (null == tRange && null != atr && atr.isUseFontSize()) {

					tRange = new TextRange(new TextPosition(i, j));

				} else if (null != tRange) {

					if (null == atr || !atr.isUseFontSize()) {
						tRange.setEnd(new TextPosition(i, j));
						tRange.setEmpty(false);

						newRangeList.add(tRange);
						tRange = null;
					}
				}
			}
		}

		return newRangeList;
	}

	/**
	 * Range の範囲に対して、割り当てられているfontSizeの最大値と最小値を調べます。
	 * 各Rangeは一つの要素内に収まっていることが前提です。
	 * @param listRanges TextRangeList
	 * @retval float(2 size ex:{maxFontSize, minFontSize})
	 * */
	public float[] maxFontSize(List<TextRange> listRanges){

		// Returns {max, min}; an empty list or only empty ranges give {0, Float.MAX_VALUE}.
		float maxFontSize = 0;
		float minFontSize = Float.MAX_VALUE;

		for (TextRange tRange : listRanges) {

			StringWithStrokes stringws = this.textsAtIndex(tRange.getStart().swsaOffset);
			// Only the start element is read, up to the end's textOffset, so each range must lie
			// in one element, as those from rangesFontSizeDesignated do.
			int max = tRange.getEnd().textOffset;

			for (int i = tRange.getStart().textOffset; i < max; i++) {

				Attributes atr;
				if(stringws.isRenderStrokes()){
					atr = stringws.getStrokeAttributesAtIndex(i);
				}
				else{
					atr = stringws.getStringAttributesAtIndex(i);
				}

				if(maxFontSize < atr.getFontSize()) maxFontSize = atr.getFontSize();
				if(minFontSize > atr.getFontSize()) minFontSize = atr.getFontSize();
			}
		}
		return new float[]{ maxFontSize, minFontSize  };
	}

	/** 指定された位置のoffsetからの文字位置を取得 */
	public TextPosition positionFromPosition(TextPosition aPoint, int anOffset) {
		// Counts the offset in CP units.
		return positionFromPosition(aPoint, anOffset, true);
	}

	/** 指定された位置のoffsetからの文字位置を取得
	 * @param isUnitCP  文字オフセットがCPでのものであること
	 */

	public TextPosition positionFromPosition(TextPosition aPoint, int anOffset, boolean isUnitCP) {

		// Works on a copy, so aPoint is never changed.
		TextPosition retposition = new TextPosition(aPoint);

		StringWithStrokes targetText = this.textsAtIndex(aPoint.swsaOffset);

		if(null == targetText){
			this.endOfDocument();
		}

		// Backward: while the distance still exceeds what lies between the element start and the
		// current offset, the move enters the previous element at its maximum index. Crossing into
		// it consumes that count plus one for the boundary; at element 0 the offset is clamped to
		// 0.
		if(0 > anOffset) {
			// offset: 負の時
			while(-anOffset > ((targetText != null)
					? targetText.offsetFromIndexToIndex(0, retposition.textOffset, isUnitCP)
					: 0)){
				if(retposition.swsaOffset <= 0){
					// 先頭の要素に達した

					retposition.textOffset = 0;
					return retposition;
				}

				// 前の段落へ移動
				if(null != targetText){
					anOffset += targetText.offsetFromIndexToIndex(0, retposition.textOffset, isUnitCP);
				}

				targetText = this.textsAtIndex(--retposition.swsaOffset);

				// 前の要素の最大インデックス値から数える
				retposition.textOffset = targetText.getMaxIndex();
				anOffset ++;
			}

			retposition.textOffset = targetText.indexFrom(retposition.textOffset, anOffset, isUnitCP);
			return retposition;

		}else{
			// offset: 正の時

			if(null != targetText){
				while(true){

					// Forward: if the distance fits in the rest of the element, the move stays
					// inside it.
					int targetableStringRangeLength = targetText.offsetFromIndexToIndex(retposition.textOffset, targetText.getMaxIndex(isUnitCP), isUnitCP);

					if(targetableStringRangeLength >= anOffset){
						retposition.textOffset = targetText.indexFrom(retposition.textOffset, anOffset, isUnitCP);
						return retposition;
					}

					// 次の段落へ
					if(retposition.swsaOffset + 1 >= textArray.size()) {

						// 配列の末尾だった場合、文書の終端を返す
						if (targetText.stringEndWithNewLineChar()) {
							// At the last element the move stops at the document end: (last + 1,
							// 0) after a newline, otherwise (last, length).
							retposition.swsaOffset++;
							retposition.textOffset = 0;
							return retposition;
						}
						retposition.textOffset = targetText.getLength();
						return retposition;
					}

					// Crossing into the next element consumes the rest of this one plus one for
					// the boundary, and counting goes on from offset 0.
					anOffset -= (targetableStringRangeLength + 1);
					targetText = this.textsAtIndex(++retposition.swsaOffset);

					retposition.textOffset = 0;

				}
			}
		}

		// A position past the list has no element, so a forward move returns its copy unchanged.
		return retposition;
	}

	/** 2つの位置の間の文字数を取得 */
	public int offsetFromPosition(TextPosition from_, TextPosition to_) {
		// Counts in CP units.
		return offsetFromPosition(from_, to_, true);
	}
	/** 2つの位置の間の文字数を取得
	 * @param isUnitCP  文字オフセットがCPでのものであること
	 */
	public int offsetFromPosition(TextPosition from_, TextPosition to_, boolean isUnitCP) {

		// Within one element the offsets are measured by that element, or subtracted when the
		// element is past the list; an end past the document end, (size, n) with n > 0 or beyond,
		// gives 0.
		int offset = 0;

		if(to_.swsaOffset == from_.swsaOffset){
			// 同じ文体内

			StringWithStrokes targetText = this.textsAtIndex(to_.swsaOffset);


			if(null != targetText){
				offset = targetText.offsetFromIndexToIndex(from_.textOffset, to_.textOffset, isUnitCP);
			}
			else{
				// 要素がない場合は文字位置の差
				offset = to_.textOffset - from_.textOffset;
			}

		}
		else if (to_.swsaOffset > textArray.size()
				|| (to_.swsaOffset == textArray.size() && 0 != to_.textOffset)) {
			// 範囲外の位置
			offset = 0;
		}
		else{
			// 要素をまたいで数える

			int sign;

			// compareTo returning 1 means from lies after to; the two are swapped and the result
			// is negated, e.g. (2, 0) to (1, 3) gives minus the count from (1, 3) to (2, 0).
			if(1 == (from_.compareTo(to_))){
				sign = -1;
				TextPosition tmpPosition = to_;
				to_ = from_;
				from_ = tmpPosition;

			}else{
				sign = 1;
			}

			// The count is the rest of the first element, plus the full length of each middle
			// element, plus the start of the end element.
			StringWithStrokes targetText = this.textArray.get(from_.swsaOffset);

			// 始点の要素
			offset = targetText.offsetFromIndexToIndex(from_.textOffset, targetText.getLength(), isUnitCP);

			// loop for middle strings
			for (int i = from_.swsaOffset + 1; i < to_.swsaOffset; i++) {
				StringWithStrokes aText = this.textArray.get(i);
				offset += aText.getLength(isUnitCP);

			}

			// The end element is counted only when it lies inside the list, so an end of (size, 0)
			// adds nothing.
			if (to_.swsaOffset < textArray.size()) {
				StringWithStrokes aText = this.textArray.get(to_.swsaOffset);
				offset += aText.offsetFromIndexToIndex(0, to_.textOffset, isUnitCP);

			}

			// 逆方向の場合は符号を反転
			offset *= sign;
		}
		return offset;
	}

}
