/*
 * Has the download task's constructor and execute signature, but both bodies are empty, so using
 * it downloads nothing and never calls the listener.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;

import java.util.LinkedHashMap;

public class NtDownloadBackgroundTaskForMazecDicKindle {
	public NtDownloadBackgroundTaskForMazecDicKindle(Context context, LinkedHashMap<String, String> downloadDic, boolean isUpdate, boolean isCompleteMsg, NtDownloadManagerForMazecDic.OnFinishedListener activity){
		
	}
	
	public void execute(){
		
	}
}
