/*
 * Holds a set of text display attributes: font size, font weight, underline, strikeout, text color
 * and background color. Each optional value has its own use flag, and the value is only compared
 * when that flag is set. PropertyFlag gives each property a bit so that sets of properties can be
 * stored as an int, passed to compare to choose what is checked, or passed to
 * overwriteOtherAttributes to choose what is copied. serialize writes or reads the core fields in
 * a fixed order, and serializeNewVerData carries the background color as a separate
 * length-prefixed block that subclasses append after their own fields. updateDrawState applies the
 * color, strikeout and underline to an Android Paint.
 */
package com.zenvitec.un.text.model.attr;

import android.graphics.Paint;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.TypeUtils;
import com.zenvitec.un.text.model.ColorComponent;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;

/**
 * 文字列属性のセット
 */
public class Attributes {
	//******************************************************************************************
	// Constants
	//******************************************************************************************

	public static final int FONTBOLD_LIGHTEST  = 100;
	public static final int FONTBOLD_LIGHT     = 200;
	public static final int FONTBOLD_NORMAL    = 400;
	public static final int FONTBOLD_BOLD      = 700;
	public static final int FONTBOLD_SEMIBOLD  = 600;
	/**
	 * The constants are not in ascending order: SEMIBOLD (600) is declared after BOLD (700).
	 * isBold treats any weight above 400 as bold.
	 */
	public static final int FONTBOLD_HEAVIEST  = 900;

	//******************************************************************************************
	// Enum Classes
	//******************************************************************************************

	/**
	 * 属性プロパティフラグ
	 */
	public enum PropertyFlag {
		/**
		 * The bits are 0 to 7 and 12 to 15, with the composing flags counting down from bit 15, so
		 * bits 8 to 11 are free. Each flag is a single bit, which lets enumSetToInt and
		 * enumSetFromInt convert a set in both directions.
		 */
		FontSize		 (1 << 0),
		FontWeight		 (1 << 1),
		Underline		 (1 << 2),
		Strikeout		 (1 << 3),
		Color			 (1 << 4),
		FontName		 (1 << 5),
		Italic			 (1 << 6),
		BackgroundColor	 (1 << 7),
		SpellErrorMark	 (1 << 15),
		ComposingColor   (1 << 14),
		ComposingBgColor (1 << 13),
		ComposingUnderline (1 << 12),
		;

		private int value;
		private PropertyFlag(int value) {
			this.value = value;
		}

		public int getIntValue() {
			return value;
		}
		/**
		 * This overloads the enum's built-in valueOf(String). It matches single bits only, so a
		 * combined value such as 3 (FontSize | FontWeight), or any unused bit, returns null.
		 */
		public static PropertyFlag valueOf(int v) {
			for (PropertyFlag pitem : PropertyFlag.values()) {
				if (pitem.getIntValue() == v) {
					return pitem;
				}
			}
			return null;
		}
		public static int enumSetToInt(EnumSet<PropertyFlag> propFlagSet) {
			// ORs the bits together. For example, {FontSize, Underline} gives 1 | 4 = 0x05, and an
			// empty set gives 0.
			int retVal = 0x00;
	        for (PropertyFlag pitem : propFlagSet) {
	        	retVal |= pitem.getIntValue();
	        }
			return retVal;
		}
		public static EnumSet<PropertyFlag> enumSetFromInt(int intVal) {
			// Any bit that matches no flag is ignored. For example, 0x0105 gives {FontSize,
			// Underline} and drops bit 8.
			EnumSet<PropertyFlag> retVal = EnumSet.noneOf(PropertyFlag.class);
			for (PropertyFlag pitem : PropertyFlag.values()) {
				if ((pitem.getIntValue() & intVal) != 0) {
					retVal.add(pitem);
				}
			}
			return retVal;
		}
	};

	//******************************************************************************************
	// Protected Members
	//******************************************************************************************

	/** フォントサイズを変更するかどうか。 */
	protected boolean useFontSize;
	/** フォントサイズ。 */
	protected float fontSize;
	/** フォントの太さを変更するかどうか。 */
	protected boolean useFontWeight;
	/** フォントの太さ。 */
	protected int fontWeight;
	/** 下線を表示するかどうか。 */
	protected boolean underline;
	/** 取り消し線を表示するかどうか。 */
	protected boolean strikeout;
	/** 文字色を変更するかどうか。 */
	protected boolean useColor;
	/** 文字色 */
	protected ColorComponent color;
	/** 背景色を変更するかどうか。 */
	protected boolean _useBackgroundColor;
	/** 背景色 */
	protected ColorComponent _backgroundColor;

	//******************************************************************************************
	// Public Properties
	//******************************************************************************************

	public boolean isUseFontSize() {
		return useFontSize;
	}
	public float getFontSize() {
		return fontSize;
	}

	public boolean isUseFontWeight() {
		return useFontWeight;
	}
	public int getFontWeight() {
		return fontWeight;
	}
	public boolean isUnderline() {
		return underline;
	}
	public boolean isStrikeout() {
		return strikeout;
	}
	public boolean isUseColor() {
		return useColor;
	}
	public ColorComponent getColor() {
		return color;
	}

	public boolean isUseBackgroundColor() {
		return _useBackgroundColor;
	}
	public ColorComponent getBackgroundColor() {
		return _backgroundColor;
	}

	public boolean isBold() {
		// Requires the use flag as well, so a stored weight of 700 is not bold while useFontWeight
		// is false. For example, SEMIBOLD (600) is bold and NORMAL (400) is not.
		return useFontWeight && (fontWeight > 400);
	}

	//******************************************************************************************
	// Constractor
	//******************************************************************************************

	/**
	 * コンストラクタ
	 */
	public Attributes() {
		// All use flags start off. Color and background each get their own ColorComponent
		// instance, because the load path of serialize and serializeNewVerData fills these objects
		// in place rather than replacing them.
		useFontSize = false;
		fontSize = 0.0f;
		useFontWeight = false;
		fontWeight = FONTBOLD_NORMAL;
		underline = false;
		strikeout = false;
		useColor = false;
		color = new ColorComponent(1.0f, 0f, 0f, 0f);
		_useBackgroundColor = false;
		_backgroundColor = new ColorComponent(0.0f, 0f, 0f, 0f);
	}

	/**
	 * コピーコンストラクタ
	 */
	public Attributes(Attributes src) {
		this.useFontSize = src.useFontSize;
		this.fontSize = src.fontSize;
		this.useFontWeight = src.useFontWeight;
		this.fontWeight = src.fontWeight;
		this.underline = src.underline;
		this.strikeout = src.strikeout;
		this.useColor = src.useColor;
		// Assigns the reference, so the copy and src share the same color and background
		// ColorComponent objects.
		this.color = src.color;
		this._useBackgroundColor = src._useBackgroundColor;
		this._backgroundColor = src._backgroundColor;
	}

	//******************************************************************************************
	// Public Methods(Override)
	//******************************************************************************************

	/** @inheritDoc */
	public int serialize(DataArchiver ar){
		// Store and load must visit the fields in exactly the same order and widths: int16 flag,
		// float32 size, int16 flag, int32 weight, three int16 flags, then the color. The
		// background is not part of this block; it goes through serializeNewVerData. Bytes are
		// counted only on the store path.
		int retBytes = 0;
		if(ar.isStoring()){
			retBytes += ar.writeInt16( TypeUtils.toInt16(useFontSize) );
			retBytes += ar.writeFloat32( fontSize );
			retBytes += ar.writeInt16( TypeUtils.toInt16(this.isUseFontWeight()) );
			retBytes += ar.writeInt32( fontWeight );
			retBytes += ar.writeInt16( TypeUtils.toInt16(underline) );
			retBytes += ar.writeInt16( TypeUtils.toInt16(strikeout) );
			retBytes += ar.writeInt16( TypeUtils.toInt16(useColor) );
			retBytes += color.serialize(ar);
		}else{
			useFontSize = TypeUtils.toBool(ar.readInt16());
			fontSize = ar.readFloat32();
			useFontWeight = TypeUtils.toBool(ar.readInt16());
			fontWeight = ar.readInt32();
			underline = TypeUtils.toBool(ar.readInt16());
			strikeout = TypeUtils.toBool(ar.readInt16());
			useColor = TypeUtils.toBool(ar.readInt16());
			// Reads into the existing color object, which the constructor created.
			color.serialize(ar);
		}
		return retBytes;
	}

	public int serializeNewVerData(DataArchiver ar){
		int retBytes = 0;
		if(ar.isStoring()){
			// The fields are written to a temporary buffer first, so their byte count is known
			// before the int32 size prefix is written to the main data.
			ar.switchDataToTemporary();
			{
				retBytes += ar.writeInt16( TypeUtils.toInt16(this._useBackgroundColor) );
				retBytes += this._backgroundColor.serialize(ar);
			}
			ByteArrayOutputStream bos = ar.switchDataBackToMain();

			// The stored size covers only the background fields, because retBytes holds just their
			// count when it is written. The returned total then also includes the 4 bytes of the
			// prefix.
			retBytes += ar.writeInt32(retBytes);
			ar.appendData(bos);
		}else{
			int dataSize = ar.readInt32();
			int rptr = ar.getReadPointer();
			{
				this._useBackgroundColor = TypeUtils.toBool(ar.readInt16());
				this._backgroundColor.serialize(ar);
			}
			// Jumps to the end of the block using the stored size, rather than stopping where the
			// reads ended. This skips any extra fields that a writer placed inside the block.
			ar.setReadPointer(rptr + dataSize);
		}
		return retBytes;
	}

	/**
	 * オブジェクトの等価性のチェックを行います.
	 *
	 * @param   obj  テスト対象などのオブジェクト
	 * @return  オブジェクトの等価性.等しい場合はtrueを、等しくない場合はfalseを返します
	 */
	@Override
	public boolean equals(Object obj) {
		// Values guarded by a use flag are compared only when the flag is set. For example, two
		// instances with useFontSize false and font sizes 10 and 12 are equal. Subclasses count as
		// Attributes here, so their own fields are ignored.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Attributes)) {
			return false;
		}
		final Attributes other = (Attributes)obj;

		// 各項目をチェック
		// 基底クラスのメンバを評価する
		if (this.useFontSize != other.useFontSize ||
		  ( this.useFontSize && this.fontSize != other.fontSize) ||
		  this.useFontWeight != other.useFontWeight||
		  ( this.useFontWeight  && this.fontWeight != other.fontWeight)||
		  this.underline != other.underline ||
		  this.strikeout != other.strikeout ||
		  this.useColor != other.useColor ||
		  ( this.useColor  && (this.color.equals(other.color) == false))  ||
		  this._useBackgroundColor != other._useBackgroundColor ||
		  ( this._useBackgroundColor  && (this._backgroundColor.equals(other._backgroundColor) == false))
		) {
			return false;
		}

		return true;
	}

	/**
	 * 自分自身とパラメータで指定されたAttributesを比較して、等しくなるプロパティを列挙して返します。
	 * @param other 比較対象のAttributes
	 * @return 等しくなるプロパティを列挙したEnumSet<PropertyFlag>
	 */
	public EnumSet<PropertyFlag> compare(Attributes other) {
		// Checks every flag. The base implementation can only ever return FontSize, FontWeight,
		// Underline, Strikeout, Color and BackgroundColor.
		return compare(other, EnumSet.allOf(PropertyFlag.class));
	}

	/**
	 * 自分自身とパラメータで指定されたAttributesを比較して、等しくなるプロパティを列挙して返します。
	 * プロパティの列挙を、パラメータで指定されたEnumSet<PropertyFlag>のなかから行います。
	 * @param other 比較対象のAttributes
	 * @param mask 参照対象となるプロパティ
	 * @return 等しくなるプロパティを列挙したEnumSet<PropertyFlag>
	 */
	public EnumSet<PropertyFlag> compare(Attributes other, EnumSet<PropertyFlag> mask) {
		// Returns the properties that match, not the ones that differ. A property whose flag is
		// absent from mask is never added, even if it is equal.
		EnumSet<PropertyFlag> result = EnumSet.noneOf(PropertyFlag.class);

		// 各項目をチェック
		// 基底クラスのメンバを評価する
		if (mask.contains(PropertyFlag.FontSize)) {
			// Equal when both use flags are off, or both are on with the same size. For example,
			// off/12 against off/20 matches, but on/12 against off/12 does not.
			if (this.useFontSize == other.useFontSize && (!this.useFontSize || (this.useFontSize && this.fontSize == other.fontSize))) {
				result.add(PropertyFlag.FontSize);
			}
		}
		if (mask.contains(PropertyFlag.FontWeight)) {
			if (this.useFontWeight == other.useFontWeight && (!this.useFontWeight || (this.useFontWeight && this.fontWeight == other.fontWeight))) {
				result.add(PropertyFlag.FontWeight);
			}
		}
		if (mask.contains(PropertyFlag.Underline)) {
			if (this.underline == other.underline) {
				result.add(PropertyFlag.Underline);
			}
		}
		if (mask.contains(PropertyFlag.Strikeout)) {
			if (this.strikeout == other.strikeout) {
				result.add(PropertyFlag.Strikeout);
			}
		}
		if (mask.contains(PropertyFlag.Color)) {
			if (this.useColor == other.useColor && (!this.useColor || (this.useColor && this.color.equals(other.color)))) {
				result.add(PropertyFlag.Color);
			}
		}
		if (mask.contains(PropertyFlag.BackgroundColor)) {
			if (this._useBackgroundColor == other._useBackgroundColor && (!this._useBackgroundColor || (this._useBackgroundColor && this._backgroundColor.equals(other._backgroundColor)))) {
				result.add(PropertyFlag.BackgroundColor);
			}
		}

		return result;
	}
	//******************************************************************************************
	// Public Methods
	//******************************************************************************************

	protected Attributes overwriteOtherAttributes(Attributes other, EnumSet<PropertyFlag> owFlag) {
		// Copies each property flagged in owFlag from other into this, with its use flag. Nothing
		// is copied when the two are already equal or owFlag is empty. Color objects are shared by
		// reference, not copied. Returns this so that calls can be chained.
		if (!equals(other) && !owFlag.isEmpty()) {
			//「上書きフラグ」がセットされているもののみ独自の属性を採用する

			//上書きフラグのチェック
			if (owFlag.contains(PropertyFlag.FontSize)) {
				this.useFontSize = other.useFontSize;
				this.fontSize = other.fontSize;
			}
			if (owFlag.contains(PropertyFlag.FontWeight)) {
				this.useFontWeight = other.useFontWeight;
				this.fontWeight = other.fontWeight;
			}
			if (owFlag.contains(PropertyFlag.Underline)) {
				this.underline = other.underline;
			}
			if (owFlag.contains(PropertyFlag.Strikeout)) {
				this.strikeout = other.strikeout;
			}
			if (owFlag.contains(PropertyFlag.Color)) {
				this.useColor = other.useColor;
				this.color = other.color;
			}
			if (owFlag.contains(PropertyFlag.BackgroundColor)) {
				this._useBackgroundColor = other._useBackgroundColor;
				this._backgroundColor = other._backgroundColor;
			}
		}
		return this;
	}


	public void updateDrawState (Paint paint, StringAttributes defStrAttr) {
		// Only switches effects on: a Paint that already has underline or strikeout set keeps it,
		// and the color is left alone unless useColor is set. Any reset must be done by the
		// caller.
		if (isUseColor()) {
			paint.setColor(getColor().getUIColor());
		}
		if (isStrikeout()) {
			paint.setStrikeThruText(true);
		}
		if (isUnderline()) {
			paint.setUnderlineText(true);
		}
	}
}
