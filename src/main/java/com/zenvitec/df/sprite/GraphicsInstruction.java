package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

/** Graphics に積まれる一つの描画命令 **/
public interface GraphicsInstruction {

	/** 命令を実行 **/
	public void paint(Context context);

	/** 命令が描画する領域 **/
	public RectF getBounds();

	/** 点を含むか判定 **/
	public boolean containsPoint(PointF point);

	/** 複製 **/
	public GraphicsInstruction clone();
}
