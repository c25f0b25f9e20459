/*
 * Immutable broadcast pairing a Kind with an index: the newly chosen pen or eraser for the index
 * kinds, or the pen whose settings changed for PenSettings.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * Broadcast when the current pen or eraser, or the settings of a pen, change.
 */
public class NtToolChangedContext extends BroadcastContext {
	/** 変更の種類 */
	public enum Kind {
		/** 選択中のペンの番号 */
		PenIndex,
		/** 選択中の消しゴムの番号 */
		EraserIndex,
		/** ペンの設定 (index のペン) */
		PenSettings,
	}

	private final Kind _kind;
	private final int _index;

	public NtToolChangedContext(Kind kind, int index) {
		_kind = kind;
		_index = index;
	}

	public Kind getKind() {
		return _kind;
	}

	public int getIndex() {
		return _index;
	}
}
