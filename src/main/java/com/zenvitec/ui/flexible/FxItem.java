/*
 * Plain holder for one registered UI part's id, view and balloon anchor; the fields are public and
 * set directly, and fxid starts as FXUIID_NON.
 */
package com.zenvitec.ui.flexible;

import android.graphics.Rect;
import android.view.View;

/**
 * One UI part registered with FxManager: its id, its view and where help balloons anchor on it.
 */
public class FxItem {
	/** 機能ID */
	public FxManagerDef.FxId fxid = FxManagerDef.FxId.FXUIID_NON;
	/** UI部品のビュー */
	public View uiPartView;
	/** アンカーの矩形 (ビュー基準。空なら、ビュー全体) */
	public Rect anchorRect;
	/** アンカーの向き */
	public FxManager.FxAnchorState anchorState;

	public FxItem() {
	}
}
