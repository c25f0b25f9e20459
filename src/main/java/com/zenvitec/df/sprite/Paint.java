package com.zenvitec.df.sprite;

// --------------------------------------------------------------------------------
// Paint
// --------------------------------------------------------------------------------

// 塗りの指定です。描画時に android.graphics.Paint に解決されます。
public interface Paint {

	// Resolves the paint.
	//
	// result が null の場合は新しい android.graphics.Paint を作成し、そうでなければ result に設定して返します。
	public android.graphics.Paint resolve(android.graphics.Paint result);

}
