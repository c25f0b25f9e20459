/*
 * A reorderable list view for school class and group lists that lets its owner start a row drag
 * directly by a call instead of a long press.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.zenvitec.ui.cabinet.user.OrganizationListView;

/**
 * 学校用の並び替え可能な ListView（クラス一覧、グループ一覧）．
 * ダイアログが自分の長押しリスナーを付けるので、長押しからは startDrag を呼んでドラッグを始める。
 */
public class ScListView extends OrganizationListView {

	public ScListView(Context context) {
		super(context);
	}

	public ScListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 直前に押された位置の行のドラッグを始めます．
	 * @param ev 不使用（押された位置はリストが覚えている）
	 * @return ドラッグを始めたら true
	 */
	public boolean startDrag(MotionEvent ev) {
		// The event is ignored; the parent's long-click handler is reused with no view, an invalid
		// position and id 0, and its result is returned as is.
		return onItemLongClick(this, null, AdapterView.INVALID_POSITION, 0);
	}
}
