/*
 * Single shared factory that builds tag styles, either directly from parameters or by reading back
 * a saved model whose "type" entry picks the concrete class. The concrete style classes are
 * package-private, so code in other packages reaches them only through this factory and the
 * CtTagStyle interface.
 */
package com.zenvitec.ctold.style;

import com.zenvitec.df.model.IModel;

/*------------------------------------------------------------------------------------------*/
/*		Tag Style を生成するファクトリクラス
/*------------------------------------------------------------------------------------------*/
public final class CtTagStyleFactory {
	/*------------------------------------------------------------------------------------------*/
	/*		Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	private CtTagStyleFactory() {
		super();
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Singleton
	/*------------------------------------------------------------------------------------------*/
	private static final CtTagStyleFactory SINGLETON = new CtTagStyleFactory();

	public static CtTagStyleFactory instance() {
		return SINGLETON;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		タグスタイルを作成
	/*------------------------------------------------------------------------------------------*/
	public CtTagStyle createColorIndexStyle(int colorIndex) {
		return new CtColorIndexTagStyle(colorIndex);
	}

	public CtTagStyle createVoiceTagStyle() {
		return new CtVoiceTagStyle();
	}

	/** データ復旧用 */
	public CtTagStyle createStyle(IModel propertyList) {

		// A missing "type" entry reads as CT_STYLE_UNKNOWN and lands in the default branch. An
		// unmapped code throws IllegalArgumentException here, before the switch is reached.
		CtTagStyleType type = CtTagStyleType.enumOf(propertyList.getPropertyAsInt("type", CtTagStyleType.CT_STYLE_UNKNOWN.getValue()));

		switch (type) {
			case CT_STYLE_COLORINDEX:
				return new CtColorIndexTagStyle(propertyList);

			case CT_STYLE_VOICE:
				return new CtVoiceTagStyle(propertyList);

			// CT_STYLE_UNKNOWN yields null instead of a style, so callers restoring from a model
			// can receive null.
			default:
				return null;
		}
	}
}
