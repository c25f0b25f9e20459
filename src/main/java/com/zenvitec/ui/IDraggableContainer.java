package com.zenvitec.ui;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

/**
 * 子Viewをドラッグ&amp;ドロップで並べ替えられるコンテナ。
 */
public interface IDraggableContainer {

	/**
	 * コンテナに入れられて、自分でドラッグを始める子View。
	 */
	public interface IDraggableItem {
		/** 入れられたコンテナを知らせる */
		public void setDraggableContainer(IDraggableContainer container);
	}

	/**
	 * ドロップで項目の位置が変わったことを受け取る。
	 */
	public interface OnItemDropListener {
		/**
		 * @param v 移動した項目
		 * @param oldPosition 移動前の位置
		 * @param newPosition 移動後の位置
		 */
		public void onItemMoved(View v, int oldPosition, int newPosition);
	}

	/** ドラッグ中か */
	public boolean isDragging();

	/** ドラッグ開始。startPos はグローバル座標。始められなければ false */
	public boolean dragBegin(View target, PointF startPos);

	/** ドラッグ移動 */
	public void drag(View target, PointF newPos);

	/** ドラッグ終了 (ドロップ) */
	public void dragEnd(View target, PointF endPos);

	/** ドラッグ取り消し */
	public void dragCancel(View target);

	/** コンテナのView */
	public ViewGroup asView();

	/** ドロップの通知先 (null で解除) */
	public void setOnItemDropListener(OnItemDropListener listener);
}
