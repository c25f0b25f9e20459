/*
 * Schedules an automatic sync check after the app goes idle. doSyncOnIdle gives up if sync is
 * stopped, a timer is already pending, a sync is running, or CabinetUtils says none is due;
 * otherwise it arms one 10-second UiTimer. When the timer fires, doSyncOnIdleTimer clears it and
 * calls MainActivity.simpleAutoChangeSync only if the editor window is open and no menu, dialog or
 * focused text unit is present. The timer field also serves as the pending flag shared by
 * doSyncOnIdle, reset, stopSync and the timer task.
 */
package com.zenvitec.nt.cabinet.sync;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.util.TimerTask;

public class CabinetSyncOnIdle {
	public static CabinetSyncOnIdle _instance = null;
	/**
	 * Lazily created on first call, with no locking, so every caller shares one stop flag and one
	 * timer.
	 */
	public static CabinetSyncOnIdle getInstance(){
		if(_instance == null){
			_instance = new CabinetSyncOnIdle();
		}
		return _instance;
	}

	// コンストラクタ
	private CabinetSyncOnIdle() {
	}

	// trueの間は、トリガーが引かれても無視するフラグ
	private boolean m_stopSync = false;
	/**
	 * Passing true cancels a pending timer so its check never runs; passing false starts a sync
	 * check at once instead of waiting for the next idle call.
	 */
	public void stopSync(boolean stopSync)
	{
		m_stopSync = stopSync;
		if( m_stopSync ){
			clearTimer();
		} else {
			MainActivity.simpleAutoChangeSync();
		}
	}


	// タイマーで実行する場合使用。タイマー起動から実際にSYNCが走るまで10秒の時間差がある
	private UiTimer m_syncCheckTimer = null;

	/**
	 * 	idle開始時に呼ばれ、同期が必要ならタイマーをセットする
	 */
	public void doSyncOnIdle()
	{
		CmLog.debug("====== CabinetSyncOnIdle#doSyncOnIdle =======");

		if( m_stopSync ){
			return;
		}

		// タイマーがセットされていればなにもしない
		if( m_syncCheckTimer != null ){
			return;
		}

		// 実体のSYNCが走っていなければ
		boolean ret = false;
		// A sync already in progress means no timer is set; a later idle call will try again.
		ret = DmDCSyncManager.getInstance().isProcessing();
		if(ret){
			return;
		}
		// 同期するかを判定する
		if( !CabinetUtils.toDoSync(true)){
			return;
		}

		// タイマーをセットする。タイマーがセットされている間に呼びだされた場合は
		// 何もしないので、１０秒間はシングル動作になる
		setTimer();

	}

	/**
	 * 	エディター状態かを返す
	 * 	@return boolean
	 */
	private boolean isEditting()
	{
		// The editor counts as open only while NtEditorWindowController has an instance.
		return (NtEditorWindowController.getInstance()!=null)?(true):(false);
	}

	/**
	 * 	メニューまたはダイアログ(UiDialog)が表示中かを返す
	 */
	private boolean isMenuOrDialogVisible()
	{
		// CustomMenuViewが有れば、表示中かそうでないか
		CustomMenuView customMenuView = (CustomMenuView)UiCurrentActivityManager.getInstance().getCurrentActivity().findViewById(R.id.CustomMenuView);
		// A missing menu view counts as not shown.
		if( customMenuView != null && customMenuView.isVisible() ){
			return true;
		}

		if( UiDialog.getCurrentDialog() != null ){
			return true;
		}
		return false;
	}

	// 編集中でも同期するか（現状は常にfalse）
	private boolean isSyncOnEdit()
	{
		return false;
	}

	/**
	 *	リセットする（タイマーをクリアする）
	 */
	public void reset()
	{
		clearTimer();
	}


	/**
	 * 	タイマーをクリア後、実際にSyncが実行されるEntry
	 *  本メソッド＝SYNC10sタイマー経過後
	 */
	private void doSyncOnIdleTimer()
	{
		CmLog.debug("====== CabinetSyncOnIdle#doSyncOnIdleTimer =======");

		// Clearing first lets the next doSyncOnIdle schedule a fresh timer, whichever branch runs
		// below.
		clearTimer();

		// ★エディターウィンドウが開いているか
		if( isEditting() && !isMenuOrDialogVisible() ){
			// テキストにFocusが無く、編集中の同期でない場合は同期化チェックを行う
			if (UnTextUnitStateManager.sharedInstance().focusTextUnit() == null && !isSyncOnEdit()) {
				// Because isSyncOnEdit is always false, a focused text unit always skips the sync.
				MainActivity.simpleAutoChangeSync();
				return;
			}
			// テキストエディターにFocusがある場合は、SYNCに飛ばさない
		}

		// Reached when the editor is closed, a menu or dialog is visible, or a text unit has
		// focus.
		CmLog.debug("-------------- Skip -----------------");

	}

	private void setTimer() {
		m_syncCheckTimer = new UiTimer();
		m_syncCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This re-check makes a timer cleared by reset or stopSync(true) just before it
				// fires do nothing.
				if (m_syncCheckTimer != null) {
					doSyncOnIdleTimer();
				}
			}
		}, 10*1000);
	}

	private void clearTimer(){
		if( m_syncCheckTimer != null ){
			m_syncCheckTimer.cancel();
			m_syncCheckTimer = null;
		}
	}

}
