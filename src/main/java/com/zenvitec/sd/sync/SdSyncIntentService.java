/*
 * Serves as the base intent service for drive sync, and a subclass supplies the work through
 * createSyncProcess. processOne creates a fresh process, runs its steps in a loop between
 * beforeProcesses and afterProcesses, and always reports Success. The before and after hooks do
 * nothing but return Success. fireEvent hands events to the broadcast helpers, and notifyMessage
 * posts a one-off notification.
 */
package com.zenvitec.sd.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmIntentServiceRunManager;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.video.R;

import java.io.Serializable;
import java.util.HashMap;

public abstract class SdSyncIntentService extends DmDigitalCabinetSyncIntentService {

	abstract public String getName();
	abstract public void setName(String name);
	
	abstract protected SdSyncProcess createSyncProcess();
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return null;
	}

	@Override
	public DmIntentService.StatusCode beforeProcess() {
		return DmIntentService.StatusCode.Success;
	}

	@Override
	public DmIntentService.StatusCode processOne() {

		DmIntentServiceRunManager runMgr = DmIntentServiceRunManager.getInstance();
		
		// Builds a new process on every call, so no sync state carries over between runs.
		SdSyncProcess syncProcess = createSyncProcess();
		
		// Called outside the try, so if it throws, afterProcesses is not run.
		syncProcess.beforeProcesses();
		
		try{
			// The loop stops when the process has no more steps, when the run manager is no longer
			// in service, or when a step returns 3.
			while (syncProcess.hasMoreNext() && runMgr.inService() ) {
				int num = syncProcess.processOne();
				// 3 stops the sync loop
				if( num == 3 ){
					break;
				}
			}
		}
		finally{
			// Runs even if a step throws; the exception still propagates after it.
			syncProcess.afterProcesses();
		}

		// Success is returned however the loop ended, including on an early break.
		return DmIntentService.StatusCode.Success;
	}
	
	@Override
	public DmIntentService.StatusCode afterProcess() {
		return DmIntentService.StatusCode.Success;
	}
	
	public void fireEvent(String action, String driveId){
		this.sendBroadcast(action, driveId);
	}

    public void fireEvent(String action, String driveId, HashMap<String, Serializable> exParamDic) {
        sendBroadcast(action, driveId, exParamDic);
    }

	public void notifyMessage(String message) {
		NotificationManager notificationManager = (NotificationManager) CmUtils.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent();
		PendingIntent pallingItent = PendingIntent.getActivity(this.getBaseContext(), 0, intent, 0);
		
		Notification notifications = new Notification.Builder(this.getBaseContext())
			.setSmallIcon(com.zenvitec.noteanytime.R.drawable.ic_launcher)
			.setTicker(message)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(CmUtils.loadString(R.string.app_name))
			.setContentText(message)
			.setContentIntent(pallingItent)
			.setAutoCancel(true)
			.getNotification();
		
		// Putting the current time in the tag makes each tag and id pair distinct, so each message
		// posts a separate notification instead of replacing the last one.
		String neoNotificationId = "sdnm_" + System.currentTimeMillis();
		notificationManager.notify( neoNotificationId, /* int, id */ 0, notifications);
	}
}
