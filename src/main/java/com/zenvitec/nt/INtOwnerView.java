package com.zenvitec.nt;

import com.zenvitec.df.controller.IOwnerView;

/**
 * ノートを表示するビューの持ち主。エディタを返す。
 */
public interface INtOwnerView extends IOwnerView {
	/** 表示しているエディタ (無いときは null) */
	public INtEditor getEditor();
}
