/*
 * Carries a created unit's style settings in boxed fields, any of which can be null. They are
 * copied by shallow clone or flattened through an Android Parcel. writeToParcel and the private
 * Parcel constructor must use the same value order, and the ruled-line and border enums travel as
 * strings converted by DataUtil.
 */
package com.zenvitec.un.text.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.DataUtil;

/**
 * 作成済みUnitのスタイルクラス
 *
 */
public class UnitStyles implements Cloneable, Parcelable {

	/** フォント名 */
	public String fontFamilyName;
	/** フォントサイズ */
	public Float fontSize;
	/** 背景色 */
	public Integer bgColor;
	/** 表示矩形に対しての文字表示エリア移動量 */
	public EdgeInsets paddingRect;
	/** 文字の行高 */
	public Float lineHeight;
	/** 文字色 */
	public Integer charColor;
	/** 罫線種別 */
	public RuledLineStyle ruledLineStyle;
	/** 枠線スタイル */
	public UnitBorderStyle unitBorderStyle;
	/** 縦書き */
	public Boolean verticalWriting;


	/**
	 * コンストラクタ
	 */
	public UnitStyles() {
		super();
	}

	/**
	 * Cloneableをimplements
	 */
	@Override
	public Object clone() {
		Object obj = null;

		try {
			// Object.clone copies field references, so the clone shares the same paddingRect
			// object; on CloneNotSupportedException the trace is printed and null returned.
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Parcelableをimplements
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// This order, with charColor after the border style, must match the Parcel constructor
		// exactly.
		dst.writeValue(this.fontFamilyName);
		dst.writeValue(this.fontSize);
		dst.writeValue(this.bgColor);
		dst.writeValue(this.paddingRect);
		dst.writeValue(this.lineHeight);
		dst.writeValue(DataUtil.createRuledLineStyleString(this.ruledLineStyle));
		dst.writeValue(DataUtil.createTextUnitBorderStyleString(this.unitBorderStyle));
		dst.writeValue(this.charColor);
		// The vertical-writing value is appended only under this global flag, so writer and reader
		// must see the same flag value or the later reads misalign.
		if (ModelInfo.isTextVerticalWritingEnabled) {
			dst.writeValue(this.verticalWriting);
		}
	}

	public static final Parcelable.Creator<UnitStyles> CREATOR = new Parcelable.Creator<UnitStyles>() {
		@Override
		public UnitStyles createFromParcel(Parcel src) {
			return new UnitStyles(src);
		}

		@Override
		public UnitStyles[] newArray(int size) {
			return new UnitStyles[size];
		}
	};

	private UnitStyles(Parcel src) {
		this.fontFamilyName = (String) src.readValue(null);
		this.fontSize = (Float) src.readValue(null);
		this.bgColor = (Integer) src.readValue(null);
		// EdgeInsets is read with its own class loader so readValue can resolve that class; the
		// boxed types pass null.
		this.paddingRect = (EdgeInsets) src.readValue(EdgeInsets.class.getClassLoader());
		this.lineHeight = (Float) src.readValue(null);
		this.ruledLineStyle = DataUtil.createRuledLineStyleFromString((String) src.readValue(null));
		this.unitBorderStyle = DataUtil.createBorderStyleFromString((String) src.readValue(null));
		this.charColor = (Integer) src.readValue(null);
		if (ModelInfo.isTextVerticalWritingEnabled) {
			this.verticalWriting = (Boolean) src.readValue(null);
		}
	}

}
