package com.zenvitec.un.draw2.module.element;

/**
 * Kind of edit a DrEditContext describes.
 */
public enum DrEditType {
	/** 編集なし */
	NONE,
	/** 移動 */
	TRANSLATE,
	/** リサイズ */
	RESIZE,
	/** 拡大縮小 */
	SCALE,
	/** 回転 */
	ROTATE,
	/** 追加ハンドルの編集 */
	EDIT_EXTRA_HANDLE,
}
