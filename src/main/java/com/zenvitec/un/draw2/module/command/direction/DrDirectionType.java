/*
 * Direction kinds with fixed codes from -1 to 15, one below each ordinal; for example, SELECT has
 * ordinal 15 and code 14, and DESELECT has ordinal 16 and code 15. The real kinds fill 0 to 15
 * without gaps.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

/**
 * Kind of a direction (model property of direction models). NONE is -1 so that
 * DrCommandManager.generateDistinctTargetTypeFromDirectionType gives every type its own
 * non-negative range.
 */
public enum DrDirectionType implements EnumUtil.UnordinalEnum {

	/** 方向なし */
	NONE(-1),

	/** 要素の追加・削除 */
	ADD_REMOVE(0),

	/** 重なり順の変更 */
	CHANGE_ORDER(1),

	/** 消しゴム */
	ERASE(2),

	/** 移動 */
	TRANSLATE(3),

	/** 回転 */
	ROTATE(4),

	/** リサイズ */
	RESIZE(5),

	/** 拡大縮小 */
	SCALE(6),

	/** スタイル変更 */
	CHANGE_STYLE(7),

	/** 変形の適用 */
	APPLY_VARIATION(8),

	/** 変形の設定 */
	SET_VARIATION(9),

	/** 追加ハンドル変形の設定 */
	SET_EXTRA_HANDLE_VARIATION(10),

	/** グループ化・解除 */
	GROUP(11),

	/** コンテンツプロパティの設定 */
	SET_CONTENT_PROPERTIES(12),

	/** 追加ハンドルの編集 */
	EDIT_EXTRA_HANDLE(13),

	/** 選択 */
	SELECT(14),

	/** 選択解除 */
	DESELECT(15);

	private final int _value;

	private DrDirectionType(int value) {
		_value = value;
	}

	@Override
	public int intValue() {
		// Returns the fixed code rather than ordinal(), so the stored value does not follow
		// declaration order.
		return _value;
	}
}
