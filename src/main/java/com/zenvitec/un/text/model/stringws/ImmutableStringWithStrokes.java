/*
 * Holds a text string and/or a list of handwritten stroke groups, each with its own per-element
 * attribute list, plus a paragraph style, and measures and draws single TextLine objects of that
 * content on an Android Canvas. Whether index and length queries count UTF-16 units, code points
 * or stroke groups depends on isRenderStrokes, which is true when strokes exist and either there
 * is no string or the renderStrokes flag is set. The measuring methods and both draw methods walk
 * textLine.runs, style each run from the attributes of its first character over a copy of the
 * default TextPaint, and send surrogate-pair runs that isEmojiAt accepts through a StaticLayout.
 * The measuring paths move tab characters to the next TAB_STOP_INTERVAL multiple through
 * nextTabStop. serialize writes a length-prefixed block and reads it back, turning empty lists
 * into null.
 */
package com.zenvitec.un.text.model.stringws;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.cm.mutable.MutableFloat;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.un.text.VertCharInfo;
import com.zenvitec.un.text.model.TextLine;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.ColumnInfo;
import com.zenvitec.un.text.model.linetable.ColumnTable;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;

import java.io.ByteArrayOutputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The fields are protected and the getters return the live lists, not copies, so changes made by a
 * caller or subclass show up in every later query.
 */
public class ImmutableStringWithStrokes implements ISerializable {

	/**
	 * A null builder means there is no text, which is different from an empty builder:
	 * isRenderStrokes and getString treat the two cases differently.
	 */
	protected StringBuilder string = null;						// 文字列本体
	/**
	 * When built by fillAttributesForString this list has one entry per UTF-16 unit of string.
	 * Indexes past its end read as null through getStringAttributesAtIndex.
	 */
	protected List<StringAttributes> stringAttributes = null;	// 文字毎の属性
	/**
	 * Each element is one stroke group. In stroke mode one group counts as one index in getLength,
	 * getMaxIndex and the attribute lookups.
	 */
	protected List<IHandwriteStrokes> strokes;					// 手書きストローク (nullの場合は使用しない)
	/**
	 * Kept parallel to strokes by index; it is filled with a shared default entry when the
	 * constructor gets strokes but no attribute list.
	 */
	protected List<StrokeAttributes> strokeAttributes;

	/// パラグラフスタイル
	protected MutableParagraphStyle paragraphStyle;
	/**
	 * Returns the object itself, so a caller editing it changes this instance's style, including
	 * what serialize writes.
	 */
	public MutableParagraphStyle getParagraphStyle() {
		return this.paragraphStyle;
	}
	
	
	/**
	 * Created empty by the constructors and only read here by index, so getLineRef throws for any
	 * index until other code fills the list.
	 */
	protected List<TextLine> lineRefArray;

	/**
	 * Read by index through getLineRefTextPosition. Like lineRefArray, it is never filled in this
	 * class and is left untouched by deserialization.
	 */
	protected List<TextPosition> _lineRefTextPositionArray;

	
	/// ストロークレンダリングフラグ（初期値は"テキストを表示する"）
	protected boolean renderStrokes;

	
	/// ホットスポットレンジ リスト
	protected List<Range> hotSpotRanges;


	/// タブ位置の間隔
	private final static float TAB_STOP_INTERVAL = 28.0f;

	
	/// コンストラクタ

	public ImmutableStringWithStrokes() {
		// With both text and strokes null, isRenderStrokes is false and every length query returns
		// 0.
		this.string = null;
		this.stringAttributes = null;
		this.lineRefArray = new ArrayList<TextLine>();
		this._lineRefTextPositionArray = new ArrayList<TextPosition>();
		this.strokes = null;
		this.strokeAttributes = null;
		this.paragraphStyle = new MutableParagraphStyle();
		this.renderStrokes = false;
	}
	
	/**
	 * コンストラクタ
	 * @param aString		文字属性は既定値で埋められる
	 */
	public ImmutableStringWithStrokes(final CharSequence aString) {
		// Passing a null attribute list makes the full constructor give every character one shared
		// default StringAttributes.
		this(aString, null, null, null);
	}
	public ImmutableStringWithStrokes(final CharSequence aString, final List<StringAttributes> attrArray) {
		this(aString, attrArray, null, null);
	}

	/**
	 * コンストラクタ
	 * @param strokes		ストローク属性は既定値で埋められる
	 */
	public ImmutableStringWithStrokes(final List<IHandwriteStrokes> strokes) {
		// With no string, isRenderStrokes becomes true as soon as the list is non-empty, so all
		// indexes then count stroke groups.
		this(null, null, strokes, null);
	}
	public ImmutableStringWithStrokes(final List<IHandwriteStrokes> strokes, final List<StrokeAttributes> attrArray) {
		this(null, null, strokes, attrArray);
	}


	/**
	 * コンストラクタ
	 * @param aString
	 * @param strAttrArray		nullの場合は既定値の属性で埋められる
	 * @param strokes
	 * @param strokeAttrArray	nullの場合は既定値の属性で埋められる
	 */
	public ImmutableStringWithStrokes(final CharSequence aString, final List<StringAttributes> strAttrArray, final List<IHandwriteStrokes> strokes, final List<StrokeAttributes> strokeAttrArray) {
		// The incoming lists are copied into new ArrayLists, so adding or removing elements on the
		// caller's lists later has no effect here; the elements themselves stay shared.
		if(aString != null) {
			this.string = new StringBuilder(aString);
			if(strAttrArray != null) {
				// The list length is not checked against the string length; indexes beyond the
				// list give null attributes, and callers such as draw then dereference that null.
				this.stringAttributes = new ArrayList<StringAttributes>(strAttrArray);
			}
			else {
				// fillAttributesForString reads this.string.length(), so string must be assigned
				// before this call.
				this.fillAttributesForString(null);
			}
		}
		else {
			this.string = null;
			this.stringAttributes = null;
		}
		this.lineRefArray = new ArrayList<TextLine>();
		this._lineRefTextPositionArray = new ArrayList<TextPosition>();
		if(strokes != null) {
			this.strokes = new ArrayList<IHandwriteStrokes>(strokes);
			if(strokeAttrArray != null) {
				this.strokeAttributes = new ArrayList<StrokeAttributes>(strokeAttrArray);
			}
			else {
				// Resetting to null makes fillAttributesForStroke allocate a fresh list sized to
				// the stroke count.
				this.strokeAttributes = null;
				this.fillAttributesForStroke(null);
			}
		}
		else {
			this.strokes = null;
			this.strokeAttributes = null;
		}
		// Every construction path starts with a fresh default paragraph style, and the copy
		// constructor replaces it afterwards.
		this.paragraphStyle = new MutableParagraphStyle();
	}


	/**
	 * When storing, the return value is the number of bytes written. When loading, it returns 0,
	 * and the method overwrites string, both attribute lists and strokes, and reads into the
	 * existing paragraphStyle.
	 */
	@Override
	public int serialize(final DataArchiver ar) {
		int size = 0;
		if (ar.isStoring()) {
			// 一時領域に書き出してからデータ長を先頭に付ける
			ar.switchDataToTemporary();
			int dataSize = ar.writeString(this.getString());
			// A null list is written as a single int32 zero, which the reader sees as an empty
			// list and turns back into null, so null and empty lists both load as null.
			dataSize += this.stringAttributes != null ? ListUtils.serialize(this.stringAttributes, ar, StringAttributes.class) : ar.writeInt32(0);
			dataSize += this.strokes != null ? ListUtils.serialize(this.strokes, ar, IHandwriteStrokes.class) : ar.writeInt32(0);
			dataSize += this.strokeAttributes != null ? ListUtils.serialize(this.strokeAttributes, ar, StrokeAttributes.class) : ar.writeInt32(0);
			dataSize += this.paragraphStyle != null ? this.paragraphStyle.serialize(ar) : ar.writeInt32(0);
			final ByteArrayOutputStream stream = ar.switchDataBackToMain();
			// The body is buffered first so its size is known before the int32 prefix goes in
			// front of it. The returned size is the body bytes plus whatever writeInt32 reports
			// for the prefix.
			size = dataSize + ar.writeInt32(dataSize);
			ar.appendData(stream);
		}
		else {
			// The pointer saved after the prefix lets the method jump to exactly prefix end plus
			// dataSize when it finishes, skipping any body bytes this code does not parse.
			final int dataSize = ar.readInt32();
			final int readPointer = ar.getReadPointer();
			final String s = ar.readString();
			if (s != null) {
				this.string = new StringBuilder(s);
			}
			else {
				this.string = null;
			}
			this.stringAttributes = new ArrayList<StringAttributes>();
			ListUtils.serialize(this.stringAttributes, ar, StringAttributes.class);
			// Restoring null keeps hasStrokes, isRenderStrokes and the attribute getters working
			// the same way they do after construction with null lists.
			if (this.stringAttributes.size() == 0) {
				this.stringAttributes = null;
			}
			this.strokes = new ArrayList<IHandwriteStrokes>();
			ListUtils.serialize(this.strokes, ar, IHandwriteStrokes.class);
			if (this.strokes.size() == 0) {
				this.strokes = null;
			}
			this.strokeAttributes = new ArrayList<StrokeAttributes>();
			ListUtils.serialize(this.strokeAttributes, ar, StrokeAttributes.class);
			if (this.strokeAttributes.size() == 0) {
				this.strokeAttributes = null;
			}
			// This reads into the existing object, so paragraphStyle must be non-null; every
			// constructor guarantees that. renderStrokes, hotSpotRanges and the line reference
			// lists are not part of the stored data.
			this.paragraphStyle.serialize(ar);
			ar.setReadPointer(readPointer + dataSize);
		}
		return size;
	}


	/**
	 * The new instance gets shallow copies of the lists, so attribute and stroke objects are
	 * shared with src. The paragraph style is deep-copied. renderStrokes starts false and
	 * hotSpotRanges starts null, whatever src holds.
	 */
	public ImmutableStringWithStrokes(final ImmutableStringWithStrokes src) {
		// string
		this(src.string, src.stringAttributes, src.strokes, src.strokeAttributes);
		// Paragraph Style
		this.paragraphStyle = new MutableParagraphStyle(src.paragraphStyle);
	}


	/**
	 * The attribute is copied once and that one copy is put in every slot, so the caller's object
	 * is never aliased. Changing one slot in place changes all characters, so to style a single
	 * character, replace its list element instead.
	 */
	protected void fillAttributesForString(final StringAttributes attr) {
		// Clear
		final int empLen = this.string.length();
		if(this.stringAttributes == null) {
			this.stringAttributes = new ArrayList<StringAttributes>(empLen);
		}
		else {
			this.stringAttributes.clear();
		}

		final StringAttributes org = attr == null ? new StringAttributes() : new StringAttributes(attr);
		for (int i = 0; i < empLen; i++) {
			this.stringAttributes.add(org);						// 全要素で同一インスタンスを共有する
		}
	}

	/**
	 * Mirrors fillAttributesForString for stroke groups and requires strokes to be non-null. A
	 * null attr means a default StrokeAttributes.
	 */
	protected void fillAttributesForStroke(final StrokeAttributes attr) {
		// Clear
		final int handWritingLen = this.strokes.size();
		if(this.strokeAttributes == null) {
			this.strokeAttributes = new ArrayList<StrokeAttributes>(handWritingLen);
		}
		else {
			this.strokeAttributes.clear();
		}

		final StrokeAttributes org = attr == null ? new StrokeAttributes() : new StrokeAttributes(attr);
		for (int i = 0; i < handWritingLen; i++) {
			this.strokeAttributes.add(org);						// 全要素で同一インスタンスを共有する
		}
	}


	
	/**
	 * Out-of-range requests are clamped instead of throwing. For "abcde", start 7 with length 3
	 * becomes start 4 with length 1 and returns "e"; start 3 with length 10 returns "de"; an empty
	 * string gives "". A negative start is not clamped and reaches StringBuilder.substring.
	 */
	public String substringWithRange(final int startIndex, final int length) {
		String ret = null;
		if (this.string != null) {
			int idx = startIndex;
			int len = length;
			if (idx >= this.string.length()) {
				if (this.string.length() > 0) {
					len = 1;
					idx = this.string.length() - 1;
				}
				else {
					len = 0;
					idx = 0;
				}
			}
			
			if (idx + len > this.string.length()) {
				len = this.string.length() - idx;
			}
			ret = this.string.substring(idx, idx + len);
		}
		return ret;
	}
	
	/**
	 * @param startIndex
	 * @param length
	 * @param replaceStrokeToSpace [IN] ストローク表示時に文字列をスペースに置き換えるかどうか
	 * @return
	 */
	public CharSequence subSequenceWithRange(final int startIndex, final int length, final boolean replaceStrokeToSpace) {
		CharSequence ret = null;

		if(replaceStrokeToSpace && this.isRenderStrokes()) {
			final StringBuilder sb = new StringBuilder(length);
			for(int i = 0; i < length; i++) {
				sb.append(" ");
			}
			ret = sb;
		}
		else {
			if (this.string != null) {
				ret = this.string.substring(startIndex, startIndex + length);
			}
		}

		return ret;
	}
	
	public CharSequence	subSequenceWithRange(final Range range, final boolean replaceStrokeToSpace) {
		return this.subSequenceWithRange(range.location, range.length, replaceStrokeToSpace);
	}
	
	public String substringWithRange(final Range range) {
		return this.substringWithRange(range.location, range.length);
	}

	/**
	 * Each call builds a new String snapshot, so later changes to the builder do not affect a
	 * returned value.
	 */
	public String getString() {
		String ret = null;
		if (this.string != null) {
			ret = this.string.toString();
		}
		return ret;
	}
	
	
	/**
	 * 格納文字列を返す。ストローク表示時に置き換えを指定した場合はストローク数分のスペースを返す
	 */
	public CharSequence getCharSequence(final boolean replaceStrokeToSpace) {
		CharSequence ret = null;

		if(replaceStrokeToSpace && this.isRenderStrokes()) {
			final int sLen = this.strokes.size();
			final StringBuilder sb = new StringBuilder(sLen);
			for (int i = 0; i < sLen; i++) {
				sb.append(" ");
			}
			ret = sb;

		}
		else {
			if(this.string == null) {
				ret = null;
			}
			else {
				ret = this.string;	// StringBuilderはCharSequenceの実装クラスなのでそのまま返す
			}
		}

		return ret;
	}
	/**
	 * Ignores stroke mode and always returns the backing builder or null.
	 */
	public CharSequence getCharSequence() {
		return this.string;
	}

	/**
	 * Returns char 0 for a null string or an out-of-range index instead of throwing.
	 */
	public char characterAtIndex(final int index) {
		char ret = 0;
		if(this.string != null && index >= 0 && this.string.length() > index) {
			ret = this.string.charAt(index);
		}
		return ret;
	}
	
	public int getStringLength() {
		return this.string != null ? this.string.length() : 0;
	}

	/**
	 * Unlike getStringLength, which counts UTF-16 units, this counts through
	 * StringUtils.lengthUCS4.
	 */
	public int getStringLengthUCS4() {
		return this.string != null ? StringUtils.lengthUCS4(this.string) : 0;
	}

	
	public int indexFrom(final int index, final int offset) {
		return this.indexFrom(index, offset, true);
	}

	/**
	 * In stroke mode, or when counting plain units, the offset is simply added. A result above
	 * getLength becomes getLength minus 1, so with length 5, index 3 and offset 4 the result is 4,
	 * while a result of exactly 5 is kept. In code point mode StringUtils.indexFrom does the
	 * stepping, and a null string gives 0.
	 */
	public int indexFrom(final int index, final int offset, final boolean isUnitCodePoint) {
		int ret = 0;

		if(this.isRenderStrokes() || !isUnitCodePoint) {
			ret = index + offset;
			if(ret > this.getLength()) ret = this.getLength() - 1;
		}
		else if(this.string != null) {
			ret = StringUtils.indexFrom(this.string, index, offset);
		}

		return ret;
	}
	public int offsetFromIndexToIndex(final int from, final int to) {
		return this.offsetFromIndexToIndex(from, to, true);
	}

	/**
	 * Plain subtraction in stroke or unit mode, so from 2 to 7 gives 5. Otherwise StringUtils
	 * counts across the text, and with a null string it returns 0.
	 */
	public int offsetFromIndexToIndex(final int from, final int to, final boolean isUnitCodePoint) {
		int ret = 0;
		if(this.isRenderStrokes() || !isUnitCodePoint) {
			ret = to - from;
		}
		else if(this.string != null) {
			ret = StringUtils.offsetFromIndexToIndex(this.string, from, to);
		}

		return ret;
	}

	/**
	 * Stroke mode implies at least one group, so the result there is never negative. A null string
	 * in text mode gives 0.
	 */
	public int getMaxIndex() {
		int ret = 0;
		if(this.isRenderStrokes()) {
			ret = this.strokes.size() - 1;
		}
		else if(this.string != null)
		{
			ret = StringUtils.maxIndex(this.string);
		}

		return ret;
	}
	
	/**
	 * In unit mode an empty or null string gives -1, while the code point path gives 0 for a null
	 * string.
	 */
	public int getMaxIndex(final boolean isUnitCodePoint) {
		if(isUnitCodePoint) {
			return this.getMaxIndex();
		}
		else {
			return this.getLength() - 1;
		}
	}

	/**
	 * getStringLength is taken first, but the result switches to the stroke group count whenever
	 * stroke mode is on.
	 */
	public int getLength() {
		final int strLen = this.getStringLength();
		return this.isRenderStrokes() ? this.strokes.size() : strLen;
	}

	public int getLengthUCS4() {
		return this.isRenderStrokes() ? this.strokes.size() : this.getStringLengthUCS4();
	}

	/**
	 * getLength(true) counts code points and getLength(false) counts UTF-16 units, while the
	 * no-argument getLength also counts UTF-16 units.
	 */
	public int getLength(final boolean isUnitCodePoint) {
		if(isUnitCodePoint) {
			return this.getLengthUCS4();
		}
		else {
			return this.getLength();
		}
	}


	/**
	 * Indexes at or past the end give false without calling StringUtils; negative indexes are
	 * passed through unchanged.
	 */
	public boolean isFollowigCodeAtIndex(final int index) {
		boolean ifco  = false;
		if(this.string != null && this.string.length() > index) {
			ifco = StringUtils.isFollowigCodeAtIndex(this.string, index);
		}

		 return ifco;
	}

	public boolean stringEndWithNewLineChar() {
		boolean sewn = false;
		if(this.string != null && this.string.length() > 0) {
			final CharacterSet nlcs = CharacterSet.newlineCharacterSet();
			sewn = nlcs.characterIsMember(this.string.charAt(this.string.length() - 1));
		}
		return sewn;
	}

	// 行区切り文字以外の改行をパラグラフ改行とする
	public boolean stringEndWithEndOfParagraphChar() {
		boolean sewn = false;
		if(this.string != null && this.string.length() > 0) {
			final char c = this.string.charAt(this.string.length() - 1);
			final CharacterSet nlcs = CharacterSet.newlineCharacterSet();
			// A line separator character ends a line but not a paragraph, so only newline
			// characters outside TextModel.lineSeparatorCharSet count here.
			sewn = (nlcs.characterIsMember(c) && !TextModel.lineSeparatorCharSet.characterIsMember(c));
		}
		return sewn;
	}


	// 同じ属性が続いたら１つの文字列としての返却
	public List<StringAndAttribute> getStringAndAttributeRunArray() {
		// Consecutive characters whose attributes equal the first attribute of the current run are
		// merged, so "abcd" with attributes A,A,B,B gives ("ab",A) and ("cd",B). A null or empty
		// string returns null instead of an empty list.
		final int strLen = this.getStringLength();
		if (strLen == 0) {
			return null;
		}
		final List<StringAndAttribute> retStrAttrList = new ArrayList<StringAndAttribute>(1);
		StringAttributes baseAttr = null;
		int beginIndex = 0;
		for (int i = 0; i < strLen; i++) {
			final StringAttributes strAttr = this.getStringAttributesAtIndex(i);
			if(baseAttr == null) {
				baseAttr = strAttr;
			}
			else if (baseAttr.equals(strAttr)) {
				continue;
			}
			else {
				retStrAttrList.add(new StringAndAttribute(this.string.substring(beginIndex, i), baseAttr));
				beginIndex = i;
				baseAttr = strAttr;
			}
		}

		retStrAttrList.add(new StringAndAttribute(this.string.substring(beginIndex, strLen), baseAttr));

		return retStrAttrList;
	}


	/// ストロークレンダリングフラグ（初期値は"テキストを表示する"）
	public boolean isRenderStrokes() {
		// No strokes always gives text mode. Strokes with a null string always gives stroke mode.
		// Strokes with a string, even an empty one, follow the renderStrokes flag.
		return (this.hasStrokes() && this.string != null ? this.renderStrokes : (this.hasStrokes() && this.string == null));
	}
	
	public boolean hasString() {
		return this.string != null && this.string.length() > 0;
	}
	public boolean hasStrokes() {
		return this.strokes != null && this.strokes.size() > 0;
	}

	/**
	 * Returns the live list or null; callers that change it change this object.
	 */
	public List<IHandwriteStrokes> getStrokes() {
		return this.strokes;
	}


	public List<IHandwriteStrokes> getStrokesWithRange(final Range range) {
		return ListUtils.getRange(this.strokes, range);
	}
	
	public List<StrokeAttributes> getStrokeAttributes() {
		return this.strokeAttributes;
	}

	/**
	 * Returns null when the list is null or the index is past its end; a negative index still
	 * reaches List.get.
	 */
	public StrokeAttributes getStrokeAttributesAtIndex(final int index) {
		if (this.strokeAttributes != null && index < this.strokeAttributes.size()) {
			return this.strokeAttributes.get(index);
		}
		else {
			return null;
		}
	}

	public List<StrokeAttributes> getStrokeAttributesWithRange(final Range range) {
		// Checks that the last index in the range exists. strokeAttributes must be non-null here,
		// unlike getStringAttributesWithRange, which tests for null.
		if(range.location + range.length - 1 < this.strokeAttributes.size()) {
			return ListUtils.getRange(this.strokeAttributes, range);
		}
		else {
			return null;
		}
	}
	

	public StringAttributes getStringAttributesAtIndex(final int index) {
		if (this.stringAttributes != null && index < this.stringAttributes.size()) {
			return this.stringAttributes.get(index);
		}
		else {
			return null;
		}
	}
	public List<StringAttributes> getStringAttributes() {
		return this.stringAttributes;
	}

	public List<StringAttributes> getStringAttributesWithRange(final Range range) {
		// Returns a slice only when the range end, location plus length, fits in the list;
		// otherwise it returns null.
		if(this.stringAttributes != null && this.stringAttributes.size() >= range.location + range.length) {
			return ListUtils.getRange(this.stringAttributes, range);
		}
		else {
			return null;
		}
	}


	public List<Attributes> getAttributeArrayInRange(final Range range) {
		// The caller's Range is changed in place: with 5 elements, range (3,4) has end 7, which is
		// past 5, so its length becomes 2. Empty content returns null before the range is touched.
		final int aryLen = this.getLength();
		if (aryLen == 0) {
			return null;
		}
		
		if(range.location + range.length <= aryLen) {
			range.length = (aryLen >= range.location + range.length) ? range.length : aryLen - range.location;
		}
		else {
			range.length = aryLen - range.location;
		}
		final List<Attributes> attrs = new ArrayList<Attributes>(range.length);
		
		// The slice comes from stroke or string attributes following the same mode switch as
		// getLength, so range indexes are in that mode's units.
		if (this.isRenderStrokes()) {
			final List<StrokeAttributes> attrSlice = this.getStrokeAttributesWithRange(range);
			for(Attributes attr : attrSlice) {
				attrs.add(attr);
			}
		}
		else {
			final List<StringAttributes> attrSlice = this.getStringAttributesWithRange(range);
			for(Attributes attr : attrSlice) {
				attrs.add(attr);
			}
		}

		return attrs;
	}

	// rangeが未定義場合にはずっこけるので注意
	public HashSet<IStrokeStyle> getStrokeStyleSetInRange(final Range range) {
		// Collects the distinct style of every stroke in each group in the range, with the end
		// clamped to the group count. With 4 groups and range (2,5), groups 2 and 3 are scanned.
		// strokes must be non-null.
		final int aryLen = this.strokes.size();
		if (aryLen == 0) {
			return null;
		}
		
		final int end = range.location + range.length;

		final int lastIdx = (aryLen >= range.location + range.length) ? end : aryLen;
		final HashSet<IStrokeStyle> styleSet = new HashSet<IStrokeStyle>();
		for(int idx = range.location; idx < lastIdx; idx++) {
			final IHandwriteStrokes sa = this.strokes.get(idx);
			for(IHandwriteStroke s : sa) {
				styleSet.add(s.getStyle());
			}
		}
		return styleSet;
	}
	
	public int getLineRefCount() {
		return this.lineRefArray.size();
	}

	public TextLine getLineRef(final int idx) {
		return this.lineRefArray.get(idx);
	}

	public TextPosition getLineRefTextPosition(final int idx) {
		return this._lineRefTextPositionArray.get(idx);
	}


	public List<Range> getHotSpotRanges() {
		return this.hotSpotRanges;
	}

	
	/**
	 * 指定された文字インデックスがURLに該当するかどうかを返す。<br>
	 * 入力中の文字の場合はfalseを返す。
	 * 
	 * @param index [IN] 当該文字インデックス
	 * @return boolean [OUT] URLならtrue
	 */
	public boolean isUrl(final int index) {
		// A hotspot length of -1 marks an open-ended range that covers every index from its
		// location on; range (10,5) covers indexes 10 to 14. The attributes at index must exist,
		// because isComposingText is called on them.
		boolean ret = false;
		
		if(!this.getStringAttributesAtIndex(index).isComposingText()) {
			if(this.hotSpotRanges != null) {
				for(Range r : this.hotSpotRanges) {
					if(r.location <= index && (r.length == -1 || index <= r.location + r.length - 1)) {
						ret = true;
						break;
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * 指定された文字インデックスが絵文字を表す文字かを返す
	 * @param index
	 * @return boolean 絵文字ならtrue
	 */
	public boolean isEmojiAt(final int index) {

		// Non-surrogates return false at once. At a low surrogate, codePointAt returns that unit
		// alone, which is outside the range checked below, so only an index on a high surrogate
		// can return true.
		boolean isEmoji = false;
		
		final char c = this.string.charAt(index);
		
		if(!Character.isHighSurrogate(c) && !Character.isLowSurrogate(c)) {
			return false;
		}
		
		final int codePointAt = this.string.codePointAt(index);
		
		//	0xF3000-0xFEBA1	－	Plane 15 Private Use
		if (codePointAt >= 995328 && codePointAt <= 1043361) {
			isEmoji = true;
		}
		return isEmoji;
		
	}
	
	/**
	 * 行の描画サイズを計算して返す
	 */
	public SizeF getImageSize(final TextLine textLine, final TextPaint defaultTextPaint, final StringAttributes defaultAttr) {
		
		// In vertical writing, width holds the extent along the line, taken from getImageWidth,
		// and height holds the largest run font size. In horizontal writing, width sums the run
		// advances and height is the largest ascent-to-descent span.
		final SizeF borderSize = new SizeF();
	
		if (textLine.isVerticalWriting()) {
			borderSize.width = this.getImageWidth(textLine, defaultTextPaint, defaultAttr);
			
			for (final Range range: textLine.runs) {
				final StringAttributes attr = this.getStringAttributesAtIndex(range.location);
				final TextPaint paint = new TextPaint(defaultTextPaint);
				attr.updateMeasureState(paint, defaultAttr);
				final float fontSize = paint.getTextSize();

				if (fontSize > borderSize.height) {
					borderSize.height = fontSize;
				}
			}
			
		} else {
			
			final String stringAttribute = this.getString();
			
			for (final Range range : textLine.runs) {
				final StringAttributes attr = this.getStringAttributesAtIndex(range.location);
				final TextPaint paint = new TextPaint(defaultTextPaint);
				attr.updateMeasureState(paint, defaultAttr);
				
				if (this.isEmojiAt(range.location)) {
					final String substring = stringAttribute.substring(range.location, range.location + range.length);
					final StaticLayout layout = new StaticLayout(substring, paint, Integer.MAX_VALUE, android.text.Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					borderSize.width += layout.getLineWidth(0);
				} else {
					
					// The -1 limit keeps trailing empty pieces, so "ab\t" splits into "ab" and ""
					// and the trailing tab still moves to a tab stop.
					final String[] stringArray = stringAttribute.substring(range.location, range.location + range.length).split("\t", -1);
					if (stringArray.length > 1) {
						
						borderSize.width += paint.getRunAdvance(stringArray[0], 0, stringArray[0].length(), 0, stringArray[0].length(), false, stringArray[0].length());
						
						for (int i = 1; i < stringArray.length; i++) {
							// borderSize.width builds up over every run, so tab stops are measured
							// from the start of the line, not from the start of the run.
							borderSize.width = nextTabStop(borderSize.width);
							if (stringArray[i].length() > 0) {
								borderSize.width += paint.getRunAdvance(stringArray[i], 0, stringArray[i].length(), 0, stringArray[i].length(), false, stringArray[i].length());
							}
						}
						
					} else {
						
						// Passing the whole string with the run as the context keeps shaping
						// limited to this run's characters.
						borderSize.width += paint.getRunAdvance(stringAttribute, range.location, range.location + range.length, range.location, range.location + range.length, false, range.location + range.length);
						
					}
					
				}
				
				final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
				final float fontSize = -fontMetrics.ascent + fontMetrics.descent;

				if (fontSize > borderSize.height) {
					borderSize.height = fontSize;
				}
				
			}
			
		}
		
		return borderSize;
	}

	public float getImageWidth(final TextLine textLine, final TextPaint defaultTextPaint, final StringAttributes defaultAttr) {
		
		// Whether a vertical run is rotated is decided only by its first character. Rotated runs
		// are measured like horizontal text, while upright runs are counted by grapheme cluster at
		// one text size each.
		float borderWidth = 0;
		final String stringAttribute = this.getString();

		
		for (final Range range : textLine.runs) {
			
			final StringAttributes attr = this.getStringAttributesAtIndex(range.location);
			final TextPaint paint = new TextPaint(defaultTextPaint);
			attr.updateMeasureState(paint, defaultAttr);
			
			final String substring = (stringAttribute.substring(range.location, range.location + range.length));
			float textWidth = 0f;
			
			if (textLine.isVerticalWriting()) {

				final VertCharInfo vertCharInfo = VertCharInfo.getVertCharInfo(this.string.charAt(range.location));
				if (vertCharInfo != null && vertCharInfo.isRotateChar()) {

					final String[] stringArray = substring.split("\t", -1);
					if (stringArray.length > 1) {
						
						// タブ位置は行頭からの累積幅で決める
						borderWidth += paint.getRunAdvance(stringArray[0], 0, stringArray[0].length(), 0, stringArray[0].length(), false, stringArray[0].length());
						
						for (int i = 1; i < stringArray.length; i++) {
							borderWidth = nextTabStop(borderWidth);
							if (stringArray[i].length() > 0) {
								borderWidth += paint.getRunAdvance(stringArray[i], 0, stringArray[i].length(), 0, stringArray[i].length(), false, stringArray[i].length());
							}
						}
						
					} else {
						
						textWidth = paint.getRunAdvance(stringAttribute, range.location, range.location + range.length, range.location, range.location + range.length, false, range.location + range.length);
						
					}
					
				} else {

					int textCount = 0;
					final BreakIterator breakIterator = BreakIterator.getCharacterInstance();
					breakIterator.setText(substring);
					
					while (breakIterator.next() != BreakIterator.DONE) {
						textCount++;
						
					}
					
					// Each upright cluster takes one text-size cell, so 3 clusters at text size 20
					// give 60, even when a cluster is made of several chars.
					textWidth = textCount * paint.getTextSize();
					
				}

				
			} else {
				
				if (this.isEmojiAt(range.location)) {
					
					final StaticLayout layout = new StaticLayout(substring, paint, Integer.MAX_VALUE, android.text.Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					textWidth = layout.getLineWidth(0);
					
				} else {

					final String[] stringArray = substring.split("\t", -1);
					if (stringArray.length > 1) {
						
						// タブ位置は行頭からの累積幅で決める
						borderWidth += paint.getRunAdvance(stringArray[0], 0, stringArray[0].length(), 0, stringArray[0].length(), false, stringArray[0].length());

						for (int i = 1; i < stringArray.length; i++) {
							borderWidth = nextTabStop(borderWidth);
							if (stringArray[i].length() > 0) {
								borderWidth += paint.getRunAdvance(stringArray[i], 0, stringArray[i].length(), 0, stringArray[i].length(), false, stringArray[i].length());
							}
						}
						
					} else {
						
						textWidth = paint.getRunAdvance(stringAttribute, range.location, range.location + range.length, range.location, range.location + range.length, false, range.location + range.length);
						
					}
					
				}
				
			}

			// The tab branches add straight into borderWidth and leave textWidth at 0, so nothing
			// is counted twice.
			borderWidth += textWidth;
			
		}
		
		return borderWidth;
		
	}

	
	
	
	/**
	 * 行内の各文字の位置・アドバンス幅・行頭からのインデックスをラン毎に取得する
		 * @param textLine
		 * @param defTextPaint_textModel
		 * @param defStrAttr_textModel
		 * @param posLists
		 * @param advLists
		 * @param idxLists
		 */
	public void getGlyphPosAdvIdx(final TextLine textLine,
			final TextPaint defTextPaint_textModel, final StringAttributes defStrAttr_textModel,
			final List<List<Float>> posLists, final List<List<Float>> advLists, final List<List<Integer>> idxLists) {

		// For each run, one list is appended to each output: character positions that build up
		// across runs from 0, advances, and indexes counted from the line's first character.
		// Characters with zero advance that are not newlines are skipped, so a run's lists can be
		// shorter than the run.
		final CharSequence cseq = this.getCharSequence();
		// textLine.runs must hold at least one run, or get(0) throws.
		final int top = textLine.runs.get(0).location;			// 行頭の文字インデックス
		float xpos = 0.0f;
		for(Range runRange : textLine.runs) {
			final List<Float> ps = new ArrayList<Float>();
			final List<Float> advs = new ArrayList<Float>();
			final List<Integer> idxs = new ArrayList<Integer>();
			
			// 属性
			final StringAttributes attr = this.getStringAttributesAtIndex(runRange.location);
			final TextPaint paint = new TextPaint(defTextPaint_textModel);
			attr.updateMeasureState(paint, defStrAttr_textModel);

			// 文字アドバンス取得
			final float[] advances = new float[runRange.length];
			
			// An emoji run is treated as a sequence of surrogate pairs. The first unit of each
			// pair gets the whole glyph advance (layout height when vertical), the second gets 0,
			// and that zero entry is later dropped.
			if(this.isEmojiAt(runRange.location)) {
				for(int i = 0; i < runRange.length; i = i + 2) {
					final CharSequence substring = cseq.subSequence(runRange.location + i, runRange.location + i + 2);

					final StaticLayout layout = new StaticLayout(substring, paint, Integer.MAX_VALUE, android.text.Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					if (textLine.isVerticalWriting()) {
						advances[i] = layout.getHeight();
					} else {
						advances[i] = layout.getLineWidth(0);
					}

					advances[i+1] = 0.0f;
				}
			} else {
				if(textLine.isVerticalWriting()) {
					
					final VertCharInfo vertCharInfo = VertCharInfo.getVertCharInfo(this.string.charAt(runRange.location));
					
					if (vertCharInfo != null && vertCharInfo.isRotateChar()) {
						
						// glyph 幅の取得
						paint.getTextWidths(cseq, runRange.location, runRange.location + runRange.length, advances);	// cs[end]の幅は入らない
						
					} else {
						
						// Upright vertical characters are moved by one text-size cell each.
						// Zero-width characters and newlines keep their measured advance, so they
						// still behave as they do horizontally.
						paint.getTextWidths(cseq, runRange.location, runRange.location + runRange.length, advances);	// cs[end]の幅は入らない

						final float txtSize = paint.getTextSize();
						for(int i = 0; i < runRange.length; i++) {
							if(advances[i] != 0.0f) {
								if(!CharacterSet.newlineCharacterSet().characterIsMember(cseq.charAt(runRange.location + i))) {
									advances[i] = txtSize;
								}
							}
						}
						
					}
					
				}
				else {
					// glyph 幅の取得
					paint.getTextWidths(cseq, runRange.location, runRange.location + runRange.length, advances);	// cs[end]の幅は入らない
				}
			}

			for(int i = runRange.location; i < runRange.location + runRange.length; i++) {
				// 選択範囲幅の補正
				float adv = advances[i - runRange.location];
				// The tab's own measured width is replaced by the distance to the next stop: at
				// xpos 30 the next stop is 56, so the advance is 26.
				if(cseq.charAt(i) == '\t') {
					// タブ位置を展開前に補正
					adv = nextTabStop(xpos) - xpos;
				}

				// 表示されている文字、または改行だけ選択範囲とする
				if(0.0f < adv || CharacterSet.newlineCharacterSet().characterIsMember(cseq.charAt(i))) {
					ps.add(xpos);
					advs.add(adv);
					idxs.add(i - top);

					xpos += adv;
				}
			}
			

			posLists.add(ps);
			advLists.add(advs);
			idxLists.add(idxs);
		}
	}
	
	
	
	
	////////////////////////////////////////////////////////////////////////
	//  描画
	////////////////////////////////////////////////////////////////////////
	public float draw(final Canvas canvas, final TextLine textLine, final float base, final ColumnTable colTbl, final MutableInt col, final LineInfo lineInfo, final MutableFloat dashPhase, final boolean isRenderSpellErrorMark,
			final TextPaint defaultTextPaint, final StringAttributes defaultAttr) {
		
		// Draws each run into cells of colTbl starting at column col and moves col past the
		// columns used. The return value is the distance from the start column's origin to the far
		// edge of the last column drawn. dashPhase carries the spell-mark dash pattern from run to
		// run and across calls.
		final int startCol = col.getValue();

		for(Range range : textLine.runs) {

			final String dispStr = this.substringWithRange(range);
			final StringAttributes attr = this.getStringAttributesAtIndex(range.location);		// ランの先頭文字の属性を使用する

			final boolean isLinkText = this.isUrl(range.location);

			final TextPaint paint = new TextPaint();
			paint.set(defaultTextPaint);
			attr.updateDrawState(paint, defaultAttr);

			// The link style overrides the color and underline set by the attributes.
			if(isLinkText) {
				paint.setColor(Color.BLUE);
				paint.setUnderlineText(true);
			}
			
			// The paint's underline and strike-through follow the horizontal baseline, so in
			// vertical writing they are turned off and drawn as separate lines after the text.
			if (textLine.isVerticalWriting()) {
				paint.setUnderlineText(false);
				paint.setStrikeThruText(false);
			}

			final ColumnInfo colInfo = colTbl.getColumnInfo(col.getValue());
			final PointF colOrg = colInfo.origin;

			if (this.isEmojiAt(range.location)) {
				if (textLine.isVerticalWriting()) {
					final float left = base - colInfo.size.width;
					final float top = colOrg.y;
					drawEmoji(canvas, dispStr, left, top + paint.getTextSize(), paint);
					
				} else {
					drawEmoji(canvas, dispStr, colOrg.x, base, paint);
				}
				// Each surrogate pair takes one column, so a run of 3 emoji, which is 6 units,
				// moves col by 3.
				col.setValue(col.getValue() + range.length / 2);

			} else {

				// 描画範囲の最終columnを求める
				int index = col.getValue();
				ColumnInfo lastCol = null;
				// Columns are walked, adding their unitNum, until the run's characters are
				// covered. For 4 characters over columns with unitNum 1, 2 and 1, the last of
				// those three columns sets the far edge.
				for (int i = 0; i < dispStr.length(); ) {
					lastCol = colTbl.getColumnInfo(index);
					index++;
					i += lastCol.unitNum;
				}

				// 描画範囲の始端と終端
				final float top = textLine.isVerticalWriting() ? colOrg.y : colOrg.x;
				final float bottom = textLine.isVerticalWriting() ? lastCol.origin.y + lastCol.size.height : lastCol.origin.x + lastCol.size.width;

				final Paint.FontMetrics fm = paint.getFontMetrics();

				// The composing background covers the full thickness of the line from the first to
				// the last column of the run.
				if(attr.isUseComposingBgColor()) {
					final int oldColor = paint.getColor();
					final Paint.Style oldStyle = paint.getStyle();
					paint.setColor(attr.getComposingBgColor());
					paint.setStyle(Paint.Style.FILL);
					if (textLine.isVerticalWriting()) {
						canvas.drawRect(lineInfo.origin.x, top, lineInfo.origin.x + lineInfo.size.width, bottom, paint);
					}
					else {
						canvas.drawRect(top, lineInfo.origin.y, bottom, lineInfo.origin.y + lineInfo.size.height, paint);
					}
					paint.setColor(oldColor);
					paint.setStyle(oldStyle);
				}

				int cnt = col.getValue();	// 文字cellの割り当てcolumn

				int offset = 0;	// 描画対象文字string中のoffset
				// Each pass draws unitNum characters into a group of combineColumnInfoNum columns.
				// With a group of two columns holding one unit each, 2 characters are drawn at the
				// first column's origin and cnt moves by 2.
				while (offset < dispStr.length()) {
					final ColumnInfo colI = colTbl.getColumnInfo(cnt);

					final int cSize = colI.combineColumnInfoNum;
					int unitNum = colI.unitNum;
					for (int i = 1; i < cSize; i++) {
						final ColumnInfo colN = colTbl.getColumnInfo(cnt + i);
						unitNum += colN.unitNum;	// 描画対象文字数
					}

					// columnが複数にまたがる場合の原点は先頭columnのcolumn.originとする
					final PointF org = colI.origin;
					
					if (textLine.isVerticalWriting()) { 
						VertCharInfo vertCharInfo = null;
						final boolean isVert = textLine.isVerticalWriting();
						if (isVert) {
							vertCharInfo = VertCharInfo.getVertCharInfo(dispStr.charAt(offset));
						}
						
						final boolean isRotate = isVert && vertCharInfo != null && vertCharInfo.isRotateChar();
						
						if (isRotate) {
							
							// 90度回転して描画
							final float drH = (fm.ascent + fm.descent) / 2;
							// Half of ascent plus descent is the offset from the baseline to the
							// glyph's middle, so adding it to base centres the rotated glyph on
							// the line's middle axis.
							float xxx = base + drH;
							final float yyy = colI.origin.y;

							if(vertCharInfo.getVertCharKind() == VertCharInfo.VertCharKind.rotateZen) {
								xxx -= fm.descent / 2.0f;
							}

							canvas.save();
							canvas.translate(xxx, yyy);
							canvas.rotate(90);
							canvas.drawText(dispStr, offset, offset + unitNum, 0, 0, paint);
							canvas.restore();
						}
						else {
							final float textHeight = colI.size.height;
							float colHeight = textHeight;

							if (colI.combineColumnInfoNum > 1) {
								for(int i = 1; i < colI.combineColumnInfoNum; i++) {
									final ColumnInfo colN = colTbl.getColumnInfo(cnt + i);
									colHeight += colN.size.height;
								}
							}
							final float xxx = base - colI.size.width / 2 ;
							// The middle of the combined column height, minus half of ascent plus
							// descent, places the glyph's visual middle at the middle of the cell.
							final float add = ((colI.origin.y + colHeight / 2) - ((fm.ascent + fm.descent) / 2));

							float yyy = add;
							float sizeX = xxx;
							if (vertCharInfo != null) { 
								// These kinds are shifted right and up by fractions of the column
								// width: with width 20, yousokuOn moves 2 right and 1 up, and
								// kutouTen moves 10 right and 10 up.
								if(vertCharInfo.getVertCharKind() == VertCharInfo.VertCharKind.yousokuOn) {
									sizeX += colI.size.width / 10.0f;
									yyy -= colI.size.width / 20.0f;
								}

								else if(vertCharInfo.getVertCharKind() == VertCharInfo.VertCharKind.kutouTen) {
									sizeX += colI.size.width / 2.0f;
									yyy -= colI.size.width / 2.0f;
								}

							}

							canvas.drawText(dispStr, offset, offset + unitNum, sizeX, yyy, paint);
						}
					} else {
						canvas.drawText(dispStr, offset, offset + unitNum, org.x, base, paint);
					}

					offset += unitNum;
					cnt += colI.combineColumnInfoNum;
				}

				
				if (textLine.isVerticalWriting()) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1);

					if(isLinkText || attr.isUnderline() || attr.isComposingUnderline()) {
						// In vertical writing the underline runs along the right edge of the line
						// box, and the strikeout runs along base.
						final float x = lineInfo.origin.x + lineInfo.size.width - 1;
						float ulX = x + 0.5f;
						canvas.drawLine(ulX, top, ulX, bottom, paint);
					}
					if(attr.isStrikeout()) {
						float linX = base;
						canvas.drawLine(linX, top, linX, bottom, paint);
					}
					
				}
				
				// The dash phase is set to this run's far edge so the next marked run's dashes
				// carry on, and it is reset to 0 when a run has no mark.
				if(attr.isSpellErrorMark() && isRenderSpellErrorMark) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1);

					final int dashSize = 3;
					final float[] interval = new float[] {dashSize, dashSize};

					paint.setPathEffect(new DashPathEffect(interval, dashPhase.getValue()));
					paint.setColor(Color.argb(255, 255, 0, 0));

					if (textLine.isVerticalWriting()) {
						final float x = lineInfo.origin.x + lineInfo.size.width - 1;
						float ulX = x + 0.5f;
						canvas.drawLine(ulX, top, ulX, bottom, paint);
					} else {
						canvas.drawLine(top, base, bottom, base, paint);
					}
					
					dashPhase.setValue(bottom);
					
				} else {
					dashPhase.setValue(0.0f);
				}
				
				col.setValue(cnt);
				
			}
			
		}

		// 開始columnから最終columnの末尾までの長さを返す
		final ColumnInfo tailCol = colTbl.getColumnInfo(col.getValue() - 1);
		// col must have moved past at least one column, since the column at col minus 1 is read.
		// With the start column's x at 10 and the last column's x at 50 with width 12, the result
		// is 52.
		float result = textLine.isVerticalWriting() ? tailCol.origin.y + tailCol.size.height - colTbl.getColumnInfo(startCol).origin.y :	
				tailCol.origin.x + tailCol.size.width - colTbl.getColumnInfo(startCol).origin.x;
		return result;
	}

	
	/**
	 * Draws runs one after another from (xx, yy) without a column table. offset builds up along
	 * the line direction, using measured advances, text-size cells or emoji layout sizes.
	 */
	public void draw(final Canvas canvas, final TextLine textLine, final float xx, final float yy, final LineInfo lineInfo,
			final TextPaint defaultTextPaint, final StringAttributes defaultAttr) {

		float offset = 0;

		for(Range range : textLine.runs) {
			final String dispStr = this.substringWithRange(range);
			final StringAttributes attr = this.getStringAttributesAtIndex(range.location);		// ランの先頭文字の属性を使用する

			final boolean isLinkText = this.isUrl(range.location);

			final TextPaint paint = new TextPaint();
			paint.set(defaultTextPaint);
			attr.updateDrawState(paint, defaultAttr);

			if(isLinkText) {
				paint.setColor(Color.BLUE);
				paint.setUnderlineText(true);
			}

			if (this.isEmojiAt(range.location)) {
				final float left = xx + offset;
				final float top = yy;
				if (textLine.isVerticalWriting()) {
					final SizeF drawEmoji = drawEmoji(canvas, dispStr, left, top, paint);
					// In vertical writing an emoji moves the offset by its layout height; in
					// horizontal writing it moves by its width.
					offset += drawEmoji.height;
				} else {
					final SizeF drawEmoji = drawEmoji(canvas, dispStr, left, top, paint);
					offset += drawEmoji.width;
				}
				continue;
			}

			// This advance is always measured horizontally; it sets the background length in both
			// directions and the step only in horizontal writing.
			final float runAdvance = paint.getRunAdvance(dispStr, 0, dispStr.length(), 0, dispStr.length(), false, dispStr.length());

			if(attr.isUseBackgroundColor()) {
				final int oldColor = paint.getColor();
				final Paint.Style oldStyle = paint.getStyle();
				paint.setColor(attr.getBackgroundColor().getUIColor());
				paint.setStyle(Paint.Style.FILL);
				if (textLine.isVerticalWriting()) {
					// The background spans this run only, starting at offset.
					canvas.drawRect(lineInfo.origin.x, yy + offset, lineInfo.origin.x + lineInfo.size.width, yy + offset + runAdvance, paint);
				}
				else {
					canvas.drawRect(xx + offset, lineInfo.origin.y, xx + offset + runAdvance, lineInfo.origin.y + lineInfo.size.height, paint);
				}
				paint.setColor(oldColor);
				paint.setStyle(oldStyle);
			}

			if (textLine.isVerticalWriting()) {
				final Paint.FontMetrics fm = paint.getFontMetrics();
				
				// Upright glyphs are centred on this x value; rotated glyphs are placed from it
				// using the font's middle offset.
				final float drawCX = lineInfo.origin.x + (lineInfo.size.width / 2);
				
				final BreakIterator breakIterator = BreakIterator.getCharacterInstance();
				breakIterator.setText(dispStr);
				
				int start = breakIterator.first();
				// Each grapheme cluster is placed on its own. Upright clusters are centred on the
				// line's middle and step down by text size. Rotated clusters step down by their
				// advance.
				while (breakIterator.next() != BreakIterator.DONE) {
					final String targetStr = dispStr.substring(start, breakIterator.current());
					
					boolean isRotate = false;
					VertCharInfo vertCharInfo = null;

					vertCharInfo = VertCharInfo.getVertCharInfo(targetStr.charAt(0));
					
					if (vertCharInfo != null) {
						isRotate = vertCharInfo.isRotateChar();
					}
					
					if (isRotate) {
						
						// 90度回転して描画
						final float drH = (fm.ascent + fm.descent) / 2;
						float xxx = drawCX + drH;
						float yyy = yy + offset;

						if(vertCharInfo.getVertCharKind() == VertCharInfo.VertCharKind.rotateZen) {
							xxx -= fm.descent / 2.0f;
						}

						canvas.save();
						canvas.translate(xxx, yyy);
						canvas.rotate(90);
						canvas.drawText(targetStr, 0, targetStr.length(), 0, 0, paint);
						canvas.restore();
						offset += paint.getRunAdvance(targetStr, 0, targetStr.length(), 0, targetStr.length(), false, targetStr.length());
						
					} else {
						// Each upright cluster sits in a cell one text size tall, with its
						// measured width centred on drawCX and its glyph middle at the cell's
						// middle.
						float yyy = yy + offset + (paint.getTextSize() / 2);
						final float sXXXX = paint.getRunAdvance(targetStr, 0, targetStr.length(), 0, targetStr.length(), false, targetStr.length());
						final float sXXX = sXXXX / 2;
						float xxx = drawCX - sXXX;
						
						final float add = yyy - ((fm.ascent + fm.descent) / 2);
						yyy = add;
						float sizeX = xxx;
						float sizeY = yyy;
						if(vertCharInfo != null) {
							if(vertCharInfo.getVertCharKind() == VertCharInfo.VertCharKind.yousokuOn) {
								sizeX += sXXXX / 10.0f;
								sizeY -= sXXXX / 20.0f;
							} else if(vertCharInfo.getVertCharKind() == VertCharInfo.VertCharKind.kutouTen) {
								sizeX += sXXX;
								sizeY -= sXXX;
							}
						}
						
						canvas.drawText(targetStr, 0, targetStr.length(), sizeX, sizeY, paint);
						// The step is always one text size, whatever the cluster's width, matching
						// the cell count that getImageWidth uses.
						offset += paint.getTextSize();
					}
					start = breakIterator.current();
				}
			} else {
				// Horizontal runs are drawn in one call at baseline yy, with no tab expansion.
				canvas.drawText(dispStr, xx + offset, yy, paint);
				offset += runAdvance;
			}
		}
	}
	
	
	
	
	/**
	 * yy is taken as the baseline. The layout width of Integer.MAX_VALUE stops wrapping, so the
	 * returned width and height are those of one line.
	 */
	private SizeF drawEmoji(final Canvas canvas, final String text, final float xx, final float yy, final TextPaint paint) {
		final StaticLayout layout = new StaticLayout(text, paint, Integer.MAX_VALUE, android.text.Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		final SizeF drawSize = new SizeF();
		drawSize.width = layout.getLineWidth(0);
		drawSize.height = layout.getHeight();

		canvas.save();
		final float basePoint = layout.getLineBaseline(0);		// lineは一行だけのlayoutなので0固定でよい
		final float ty = yy - basePoint;	// yyはベースライン位置なのでlayoutの上端位置に補正
		canvas.translate(xx, ty);
		layout.draw(canvas);
		canvas.restore();
		
		return drawSize;
	}
	
	/**
	 * Returns the smallest multiple of TAB_STOP_INTERVAL that is strictly greater than offset: 0
	 * gives 28, 28 gives 56 and 30 gives 56. A negative offset gives 28.
	 */
	private float nextTabStop(float offset) {
	     float result = TAB_STOP_INTERVAL;     // 最初のタブ位置
	     while (offset >= result) {
	    	 result += TAB_STOP_INTERVAL;
	     }
	     return result;
	}
	



}
