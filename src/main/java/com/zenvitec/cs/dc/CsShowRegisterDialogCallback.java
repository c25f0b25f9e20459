/*
 * Passes the registration dialog's input and its dismissal to the singleton
 * CsShowRegisterDialogExecutor. A local onDone flag decides whether a dismissal counts as a
 * cancel.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.EntryUserTaskCallBack;

import java.io.Serializable;
import java.util.Map;

/**
 * ユーザ登録ダイアログコールバッククラス。
 */
public class CsShowRegisterDialogCallback implements EntryUserTaskCallBack, Serializable {
	
	private static final long serialVersionUID = 6829061843900729332L;
	
	/** 終了状態を保持する */
	private boolean onDone = false;

	/**
	 * <strong>登録</strong>ボタンがクリックされたときに呼び出される処理
	 * 
	 * @param param
	 *        登録ダイアログから渡されるデータ。キー "nickname"、"mailaddress"、
	 *        "password" の値はいずれも{@link String}で、ユーザの入力値が設定されている。
	 */
	@Override
	public void OnClickEntryButton_EntryUserTaskCallBack(Map<String, Object> param) {
		// A missing key yields null, which is passed on unchanged.
		String nickName = (String) param.get("nickname");
		String email = (String) param.get("mailaddress");
		String password = (String) param.get("password");
		
		
		CsShowRegisterDialogExecutor.getInstance().onHandleRegister(
				nickName, email,
				password);
	}

	/**
	 * <strong>キャンセル</strong>ボタンがクリックされたときに呼び出される処理
	 */
	@Override
	public void OnClickCancelButton_EntryUserTaskCallBack() {
		CsShowRegisterDialogExecutor.getInstance().onHandleCancelRegister();
	}
	
	/**
	 * 登録ダイアログがクローズされたときに呼び出される処理。
	 * 完了していない場合は登録キャンセルとして扱う。
	 */
	@Override
	public void OnDismiss_EntryUserTaskCallBack() {
		// The cancel (-206) is stored before onDismiss releases the executor's wait, so the
		// waiting thread reads it.
		if (!onDone) {
			CsShowRegisterDialogExecutor.getInstance().onHandleCancelRegister();
		}
		CsShowRegisterDialogExecutor.getInstance().onDismiss();
	}
	
	/**
	 * 登録処理が完了したときに呼び出される処理。
	 */
	@Override
	public void OnDone_EntryUserTaskCallBack() {
		// Never cleared, but the executor creates a new callback for each dialog it shows.
		onDone = true;
	}

}
