package com.zenvitec.un.draw2.library.utility.application;

import com.zenvitec.cm.CmTaskManager;

public class DrUtApplicationUtility {
	
	/************************************************************************/
	/*	実行																*/
	/************************************************************************/
	
	/**
	 * メインスレッドでの処理実行
	 * 
	 * @param Runnable action	実行処理
	 * @return なし
	 */
	public static void performActionOnMainThread(final Runnable action) {
		/*
		 * 例外が発生した場合は、ログ出力のみ行う
		 */
		try{
			CmTaskManager.getInstance().runOnUIThread(action);
		}
		catch(Exception e){
			DrUtLogger.error(0,null,e);
		}
	}
	
	/**
	 * バックグランドスレッドでの処理実行
	 * 
	 * @param Runnable action	実行処理
	 * @return なし
	 */
	public static void performActionOnBackgroundThread(final Runnable action) {
		CmTaskManager.getInstance().runOnBackground(action);
	}
}
