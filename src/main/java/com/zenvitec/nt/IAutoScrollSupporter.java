package com.zenvitec.nt;

import android.graphics.PointF;
import android.view.View;

/**
 * ドラッグ中に画面端でコンテンツを自動スクロールさせる。
 */
public interface IAutoScrollSupporter {
	/** ドラッグ開始。pt は view 座標 */
	public void autoScrollingBegan(PointF pt, View view);

	/** ドラッグ移動。pt は view 座標 */
	public void autoScrollingMoved(PointF pt, View view);

	/** ドラッグ終了。スクロールを止める */
	public void autoScrollingEnded();

	/** スクロール前後の通知先 (null で解除) */
	public void setListener(NtAutoScroller.Listener listener);
}
