/*
 * Extends the base attribute set with font name, italic, a spell-error flag, and composing-text
 * underline, text color and background color. serialize wraps the base fields, the name, italic
 * and the background block in one length-prefixed block, so that readers can skip data they do not
 * know. When loading, it reads the background block only if bytes remain. updateMeasureState
 * derives an Android Typeface and text size from the attributes, faking any style the font cannot
 * supply. updateDrawState layers color and underline on top of that.
 */
package com.zenvitec.un.text.model.attr;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.un.text.FontUtils;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/**
 * 文字列属性のセット
 */
public class StringAttributes extends Attributes implements ISerializable {
	//******************************************************************************************
	// Protected Members
	//******************************************************************************************

	/** フォント名 */
	protected String  fontName;
	/** イタリック（筆記体、斜め）で表示するかどうか。 */
	protected boolean italic;
	/** スペルエラーの赤波線を表示するかどうか。 */
	protected boolean _spellErrorMark;
	/** 表示要素を下線にするか否か */
	protected boolean _composingUnderline;
	/** 色を変更するかどうか */
	protected boolean _useComposingColor;
	/** 色 */
	protected int _composingColor;
	/** 背景要素の色を変更するかどうか*/
	protected boolean _useComposingBgColor;
	/** 色 */
	protected int _composingBgColor;
	//******************************************************************************************
	// Public Properties（StringAttributes）
	//******************************************************************************************

	public String getFontName() {
		return fontName;
	}
	public boolean isItalic() {
		return italic;
	}
	public boolean isSpellErrorMark() {
		return _spellErrorMark;
	}
	public boolean isUseComposingColor() {
		return _useComposingColor;
	}
	public int getComposingColor() {
		return _composingColor;
	}
	public boolean isUseComposingBgColor() {
		return _useComposingBgColor;
	}
	public int getComposingBgColor() {
		return _composingBgColor;
	}
	public boolean isComposingUnderline() {
		return _composingUnderline;
	}

	//******************************************************************************************
	// Constractor
	//******************************************************************************************

	/**
	 * コンストラクタ
	 */
	public StringAttributes() {
		// The composing color fields are not set here, so they keep the Java defaults of false and
		// 0.
		super();
		fontName = null;
		italic = false;
		_spellErrorMark = false;
		_composingUnderline = false;
	}

	/**
	 * コピーコンストラクタ
	 * @param src Attributes
	 */
	public StringAttributes(Attributes src) {
		super(src);
		// Keeps the base properties of src and resets the string-only ones to their defaults, even
		// when src is a StringAttributes passed through this overload.
		fontName = null;
		italic = false;
		_spellErrorMark = false;
		_composingUnderline = false;
	}

	/**
	 * コピーコンストラクタ
	 * @param src StringAttributes
	 */
	public StringAttributes(StringAttributes src) {
		super(src);
		this.fontName = (src.getFontName() != null)? src.getFontName(): null;
		this.italic = src.isItalic();
		this._spellErrorMark = src._spellErrorMark;
		this._useComposingColor = src._useComposingColor;
		this._composingColor = src._composingColor;
		this._useComposingBgColor = src._useComposingBgColor;
		this._composingBgColor = src._composingBgColor;
		this._composingUnderline = src._composingUnderline;
	}

	//******************************************************************************************
	// Public Methods(Override)
	//******************************************************************************************

	/** @inheritDoc */
	public int serialize(DataArchiver ar){
		int retBytes = 0;
		if(ar.isStoring()){
			//switch to temporary data
			ar.switchDataToTemporary();
			{
				retBytes += super.serialize(ar);
				retBytes += ar.writeString( fontName );
				retBytes += ar.writeInt16( TypeUtils.toInt16(italic) );
				// 新規追加部分の書き込み
				retBytes += super.serializeNewVerData(ar);
			}
			//switch back to main data
			ByteArrayOutputStream bos = ar.switchDataBackToMain();

			//append temporary data size and data
			retBytes += ar.writeInt32(retBytes);
			ar.appendData(bos);
		}else{
			int dataSize = ar.readInt32();
			int rptr = ar.getReadPointer();
			{
				super.serialize(ar);
				this.fontName = ar.readString();
				this.italic = TypeUtils.toBool(ar.readInt16());
				// 新規追加部分の読み取り
				int currentReadBytes = ar.getReadPointer() - rptr;
				if (dataSize - currentReadBytes > 0) {
					super.serializeNewVerData(ar);
				}
			}
			// Always ends at the end of the outer block, so unknown trailing data is skipped.
			ar.setReadPointer(rptr + dataSize);
		}
		return retBytes;
	}

	/**
	 * デフォルト値と一致するかチェックする
	 */
	public boolean sameAsDefaultValue() {
		// Builds a fresh default instance for each call and compares it by equals, so use-guarded
		// values that differ from the defaults are still treated as default while their flags are
		// off.
		return this.equals(new StringAttributes());
	}

	/**
	 * オブジェクトの等価性のチェックを行います.
	 *
	 * @param   obj  テスト対象などのオブジェクト
	 * @return  オブジェクトの等価性.等しい場合はtrueを、等しくない場合はfalseを返します
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof StringAttributes)) {
			return false;
		}
		final StringAttributes other = (StringAttributes)obj;
		// The base check covers the shared properties first. The string-only checks compare the
		// font name in a null-safe way, compare the composing colors only when their use flags are
		// set, and compare the remaining flags directly.
		if (super.equals(other)) {
			// StringAttributes 独自のメンバを評価する
			if (!((null != fontName) ? (fontName.equals(other.fontName)) : (this.fontName == other.fontName)) ||
					   this.italic != other.italic ||
					   this._spellErrorMark != other._spellErrorMark	||
					   this._useComposingColor != other._useComposingColor ||
					   (this._useComposingColor && (this._composingColor != other._composingColor)) ||
					   this._useComposingBgColor != other._useComposingBgColor ||
					   (this._useComposingBgColor && (this._composingBgColor != other._composingBgColor)) ||
					   this._composingUnderline != other._composingUnderline ) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	//******************************************************************************************
	// Public Methods
	//******************************************************************************************

	public EnumSet<PropertyFlag> compare(Attributes other) {
		return compare(other, EnumSet.allOf(PropertyFlag.class));
	}

	@Override
	public EnumSet<PropertyFlag> compare(Attributes other, EnumSet<PropertyFlag> mask) {
		// The string-only flags FontName, Italic and SpellErrorMark are added only when other is a
		// StringAttributes. The composing flags are never added to the result.
		EnumSet<PropertyFlag> result = super.compare(other, mask);

		if (other instanceof StringAttributes) {
			// StringAttributes のプロパティ独自の項目をチェック
			final StringAttributes tother = (StringAttributes)other;
			if (mask.contains(PropertyFlag.FontName) && ((this.fontName == tother.fontName) || (this.fontName != null && this.fontName.equals(tother.fontName)))) {
				result.add(PropertyFlag.FontName);
			}
			if (mask.contains(PropertyFlag.Italic) && (this.italic == tother.italic)) {
				result.add(PropertyFlag.Italic);
			}
			if (mask.contains(PropertyFlag.SpellErrorMark) && (this._spellErrorMark == tother._spellErrorMark)) {
				result.add(PropertyFlag.SpellErrorMark);
			}
		}

		return result;
	}
	//******************************************************************************************
	// Public Methods（StringAttributes）
	//******************************************************************************************

	/***
	 * StringAttributeに基づいてPaintを更新します。
	 */
	public void updateMeasureState(final Paint paint, StringAttributes defStrAttr) {

		int preferredWeight = 0;	// weight は正規化する
		// The weight becomes a yes/no bold choice using the same 400 threshold as isBold. For
		// example, a weight of 700 together with italic gives BOLD_ITALIC.
		if (isUseFontWeight() && getFontWeight() > 400) {
			preferredWeight = 1;
		}

		int preferredItalic = 0;
		if (isItalic()) {
			preferredItalic = 1;
		}

		int preferredStyle = Typeface.NORMAL;
		if (preferredWeight == 1 && preferredItalic == 1) {
			preferredStyle = Typeface.BOLD_ITALIC;
		} else if (preferredWeight == 1) {
			preferredStyle = Typeface.BOLD;
		} else if (preferredItalic == 1) {
			preferredStyle = Typeface.ITALIC;
		}

		Typeface destTypeface = null;
		if (fontName != null) {
			destTypeface = FontUtils.createTypeface(FontUtils.getRenderingFontInfo(fontName), preferredStyle);
		}

		// Falls back to the Paint's current typeface when there is no font name, or when no
		// typeface was created for the name.
		if (destTypeface == null) {
			destTypeface = paint.getTypeface();
		}

		// ORs in the style of the base typeface, so a typeface that is already bold stays bold
		// even if these attributes do not ask for bold.
		int newTypefaceStyle = preferredStyle | (destTypeface != null ? destTypeface.getStyle() : Typeface.NORMAL);
		Typeface tempTypeface = null;
		if (destTypeface == null) {
			tempTypeface = Typeface.defaultFromStyle(newTypefaceStyle);
		} else {
			tempTypeface = Typeface.create(destTypeface, newTypefaceStyle);
		}

		// Paintに設定しておくやつ
		paint.setTypeface(tempTypeface);

		// Typeface が対応していないスタイルは疑似的に適用する
		int fakeStyle = newTypefaceStyle & (~tempTypeface.getStyle());
		if ((fakeStyle & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fakeStyle & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		// サイズも適用
		if (isUseFontSize()) {
			paint.setTextSize(getFontSize());
		}
	}

	/***
	 * StringAttributeに基づいてPaintを更新します。
	 */
	public void updateDrawState (Paint paint, StringAttributes defStrAttr) {
		// Runs the base first so that the composing color set below wins over the normal text
		// color.
		super.updateDrawState(paint, defStrAttr);

		if (isUseComposingColor()) {
			paint.setColor(getComposingColor());
		}

		if (isComposingUnderline()) {
			//下線を表示
			paint.setUnderlineText(true);
		}

		// Typeface の更新
		updateMeasureState(paint, defStrAttr);
	}

	public boolean isComposingText() {
		return false;
	}
}
