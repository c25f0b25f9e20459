/*
 * Keeps a synchronized handler list with a cached snapshot that callers iterate themselves.
 * Changes drop the snapshot, so a handler added or removed during a loop does not disturb the copy
 * being iterated.
 */
package com.zenvitec.ui;

import java.util.ArrayList;
import java.util.List;

public class UiEventListeners <T> {

	// TODO: 二重実行の確認

	private ArrayList<T> mHandlers = new ArrayList<T>();
	/**
	 * Snapshot shared by beginInvoke callers until the next change; null means rebuild it.
	 */
	private ArrayList<T> mExpose = null;

	// ハンドラーを登録する。
	public void add(T handler) {

		// Null is ignored; duplicates are kept, so a handler added twice runs twice and needs two
		// removes.
		if (handler == null)
			return;

		synchronized( this ) {
			mHandlers.add(handler);
			mExpose = null;
		}
	}

	// 登録されたハンドラーを削除する。
	public void remove(T handler) {

		synchronized( this ) {
			// The snapshot is dropped only when something was actually removed.
			if ( mHandlers.remove(handler) == true ) {
				mExpose = null;
			}
		}
	}

	// 登録されたすべてのハンドラーを削除する。
	public void removeAll() {

		synchronized( this ) {
			mHandlers.clear();
			mExpose = null;
		}
	}

	// 登録された全てのハンドラーを実行するための準備を行う。
	// 各ハンドラーは更新型のパラメータを持ち、処理の種類によって異なるため、
	// 本メソッドで各ハンドラーへの処理のブロードキャストは行わず、
	// 以下の流れで処理を行う。
	// 1. 本メソッドを実行して、登録されたハンドラーの List を取得する。
	// 2. for ループを構成して、各ハンドラーを実行する。
	// 	 この時、各ハンドラーに渡すパラメータは処理に則したものを設定する。
 	// 戻り値が null の場合は登録されたハンドラーは存在していない。
	// 本メソッドは必ずメインスレッドから呼び出すものとする。
	public List<T> beginInvoke() {

		synchronized(this) {
			if ( mHandlers.size() == 0 ) {
				return null;
			}
			// Every caller gets the same list object, so changing it would affect later callers
			// until the next add or remove.
			if ( mExpose == null ) {
				mExpose = new ArrayList<T>(mHandlers);
			}
			return mExpose;
		}
	}

	// ハンドラーが登録されているか判定する
	public boolean hasListener() {

		synchronized( this ) {
			return mHandlers.size() > 0;
		}
	}
}
