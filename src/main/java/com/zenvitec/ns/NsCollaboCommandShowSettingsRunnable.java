/*
 * Shows the collaboration settings screen and then checks the device ID, using four values fixed
 * at construction. When the screen closes, a cancel goes straight to afterAction with true.
 * Otherwise NsCollaboCommand.checkDeviceId runs with the stored device info, afterAction and
 * rollback action, and the flow continues from there.
 */
package com.zenvitec.ns;

/**
 * NsCollaboCommand用 設定画面起動Runnable
 */
class NsCollaboCommandShowSettingsRunnable implements Runnable {

	// メンバ
	final boolean inputNickName;
	final INsCollaboAction afterAction;
	final NsCollaboDeviceInfo deviceInfo;
	final INsCollaboAction startupMsgRollbackAction;
	
	/**
	 * コンストラクタ
	 */
	NsCollaboCommandShowSettingsRunnable(final boolean inputNickName, final INsCollaboAction afterAction, final NsCollaboDeviceInfo deviceInfo, final INsCollaboAction startupMsgRollbackAction) {
		this.inputNickName = inputNickName;
		this.afterAction = afterAction;
		this.deviceInfo = deviceInfo;
		this.startupMsgRollbackAction = startupMsgRollbackAction;
	}
	
	@Override
	public void run() {
		// 設定画面を表示し、キャンセルされなければデバイスIDを確認する
		NsCollaboCommand.showCollaboSettings(true, this.inputNickName, new INsCollaboAction() {
			@Override
			public void action(boolean cancelled) {
				// A cancel skips the device ID check, so afterAction is the only callback that
				// runs on this path.
				if (cancelled) {
					NsCollaboCommandShowSettingsRunnable.this.afterAction.action(true);
				} else {
					NsCollaboCommand.checkDeviceId(NsCollaboCommandShowSettingsRunnable.this.deviceInfo, NsCollaboCommandShowSettingsRunnable.this.afterAction, NsCollaboCommandShowSettingsRunnable.this.startupMsgRollbackAction);
				}
			}
		});
	}
}
