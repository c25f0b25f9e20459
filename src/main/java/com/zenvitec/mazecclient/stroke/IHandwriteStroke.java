package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.ISerializable;

import java.util.List;

/**
 * 手書きストローク
 */
public interface IHandwriteStroke extends ISerializable {

	/** 筆跡シリアル番号 */
	long getSerialNumber();

	/** 筆跡ポイントの外接矩形 */
	RectF getBounds();

	/** 線幅を含めた外接矩形 */
	RectF getBoundsForBaseHeight( float baseHeight );

	/** LineReducer のサンプリング精度 */
	double getDelta();

	int getCountOfPoints();

	List<PointF> getPoints();

	List<Byte> getSegmentAttr();

	List<Byte> getPenAttr();

	IStrokeStyle getStyle();

	void setStyle( IStrokeStyle style );

	IStrokePenInfo getPenInfo();

	void setPenInfo( IStrokePenInfo value );

	void clearPenInfo();
}
