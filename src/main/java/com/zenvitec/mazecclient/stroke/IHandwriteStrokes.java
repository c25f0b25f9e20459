package com.zenvitec.mazecclient.stroke;

import android.graphics.RectF;

import com.zenvitec.cm.ISerializable;

import java.util.EnumSet;

/**
 * 一連の筆跡（文字・単語）をまとめて扱うインターフェース
 */
public interface IHandwriteStrokes extends Iterable<HandwriteStroke>, ISerializable {

	/** 外郭矩形 */
	RectF getBounds();

	/** 基準線上端のy座標 */
	float getTopLine();

	/** 基準線下端のy座標 */
	float getBaseLine();

	/** 基準線の高さ */
	float getBaseHeight();

	int getCountOfStroke();

	IHandwriteStroke getStrokeAt( int index );

	/** 線のスタイルを overwriteMask の部分だけ一括で上書きする */
	void applyStyle( IStrokeStyle newStrokeStyle, EnumSet<StrokeStyleOverwriteFlag> overwriteMask );
}
