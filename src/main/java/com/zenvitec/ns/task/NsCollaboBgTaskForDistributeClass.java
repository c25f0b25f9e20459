/*
 * Sends a classroom distribution request to the cloud service, then polls the distribution status
 * until every target drive reports completion or the poll limit runs out. Callers fill the public
 * fields before the task runs, and taskExec builds DvmDistributeClassParams from them and from
 * paramDic. On each failure path a dialog is shown on the UI thread, taskExec blocks on a
 * CountDownLatch until it is dismissed, and the task cancels. The shared state is a set of pending
 * drive IDs. It starts with every driveId in distributeSharedDrives and shrinks through
 * removeDriveId after each successful status reply. An empty set ends in a completion message; a
 * non-empty one ends in a failure message naming the drives still pending.
 */
package com.zenvitec.ns.task;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.cs.DvmCloudService;
import com.zenvitec.dvm.cs.DvmCsUtil;
import com.zenvitec.dvm.cs.DvmDistributeClassParams;
import com.zenvitec.dvm.cs.DvmDistributeClassResult;
import com.zenvitec.dvm.cs.DvmGetDistributeStatusParams;
import com.zenvitec.dvm.cs.DvmGetDistributeStatusResult;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

// distribute class
public class NsCollaboBgTaskForDistributeClass extends NsCollaboBgTaskBase
{
	public String title;				// classroom name
	public String currentDocId;
	public String currentDriveId;
	public List<Object> roomSettingList; // setting list
	/**
	 * Each map is read for a "driveId" string, and those IDs seed the pending set.
	 */
	public List<Map<String, Object>> distributeSharedDrives; // 共有された各DriveIDとサイズ
	public String secureRoomPassword = null;
	/**
	 * Must be non-null when the task runs, since taskExec reads validFlag, startTime, endTime and
	 * the mode values straight from it.
	 */
	public Map<String, Object> paramDic = null;
	
	public NsCollaboBgTaskForDistributeClass(INsCollaboAction afterAction_)
	{
		super(afterAction_);
	}
	@Override
	protected void taskExec()
	{
		// Missing required input cancels quietly, with no dialog shown.
		if(title == null || currentDocId == null || roomSettingList == null 
				|| distributeSharedDrives == null){
			cancel();
			return;
		}

		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage( R.string.MMJNT_LSTR_DISTRIBUTING );
		waitView.cancelable(false);	
		
		// Pending drive IDs; a duplicate driveId in distributeSharedDrives becomes a single entry.
		Set<String> distribuhandSuccessWithDriveIDs = new HashSet<String>();
		
		for (Map<String, Object> info : distributeSharedDrives) {
			distribuhandSuccessWithDriveIDs.add((String) info.get("driveId"));
		}

		DvmDistributeClassParams params = new DvmDistributeClassParams();
		params.driveId = currentDriveId;
		params.docId = currentDocId;
		params.title = title;
		params.settingList = roomSettingList;
		params.driveInfoList = distributeSharedDrives;
		// secureRoom is "1" only when a password was supplied, otherwise "0".
		params.secureRoom = "0";
		if (this.secureRoomPassword != null) {
			params.secureRoomPassword = this.secureRoomPassword;
			params.secureRoom = "1";
		}
		params.validFlag = CmUtils.toInt(paramDic.get("validFlag"));
		params.startTime = NsShareViewCommand.convertDate(paramDic.get("startTime"));
		params.endTime = NsShareViewCommand.convertDate(paramDic.get("endTime"));
		params.beforeMode2 = CmUtils.toInt(paramDic.get("beforeMode2"));
		params.testingMode2 = CmUtils.toInt(paramDic.get("testingMode2"));
		params.afterMode2 = CmUtils.toInt(paramDic.get("afterMode2"));
		params.reportMode2 = CmUtils.toInt(paramDic.get("reportMode2"));
		params.endReportMode2 = CmUtils.toInt(paramDic.get("endReportMode2"));
		params.remandMode2 = CmUtils.toInt(paramDic.get("remandMode2"));
		params.lockMode2 = CmUtils.toInt(paramDic.get("lockMode2"));

		DvmCloudService service = new DvmCloudService();
		DvmDistributeClassResult result = service.executeDistributeClassWithParams(params);
		
		if (result == null ||  result.errorCode != 0) {
			// When the result is null no dialog can be built, so the UI runnable counts down at
			// once and the task still cancels.
			CountDownLatch latch = new CountDownLatch(1);
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if(activity != null && result != null) {
						DvmCsUtil.showDvmCsAlertDialog(activity, result, new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	latch.countDown();
						    }});
					} else {
						latch.countDown(); // no dialog is shown for a null result: nothing to wait for
					}
		        }});

		    // Wait UI thread
		    try { latch.await(); } catch (InterruptedException e) {}
			cancel();
			return;
		}
			
       /**
     	* DistributeClassの状態を取得する
        */
		try {
			// One-second pause between the distribute request and the first status query.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Cancelling is enabled only from the status phase on; the distribute request itself ran
		// with cancelling off.
		waitView.cancelable(true);
		
		DvmGetDistributeStatusParams getParams = new DvmGetDistributeStatusParams();
		getParams.offset = 0;
		// The same params, offset 0 and limit 1, are reused for the first check and for every
		// poll.
		getParams.limit = 1;

		DvmGetDistributeStatusResult finalResult = null;

		// First status check: a successful reply prunes finished drives, while an error or null
		// reply shows a dialog and cancels.
		finalResult = service.executeGetDistributeStatusWithParams(getParams);

		// 完了か、処理途中か
		if (finalResult != null && finalResult.errorCode == 0) {
			// アップロードが終わったフォルダのstatusをremove
			removeDriveId(finalResult.statusList, distribuhandSuccessWithDriveIDs);
		} else {
			// 失敗
			final DvmGetDistributeStatusResult innerFinalResult = finalResult;

			CountDownLatch latch = new CountDownLatch(1);
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if(activity != null && innerFinalResult != null) {
						DvmCsUtil.showDvmCsAlertDialog(activity, innerFinalResult, new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	latch.countDown();
						    }});
					} else {
						latch.countDown(); // no dialog is shown for a null result: nothing to wait for
					}
		        }});

		    // Wait UI thread
		    try { latch.await(); } catch (InterruptedException e) {}
			cancel();
			return;
		}
		
		// ステータス確認ループ
		if (distribuhandSuccessWithDriveIDs.size() > 0) {
			// Up to 20 polls 3 seconds apart, so roughly a minute of waiting at most. A failed
			// poll is skipped rather than ending the loop, and a cancel is noticed after each
			// sleep.
			for (int i = 0; i < 20; ++i) {
				DvmGetDistributeStatusResult distributeResult = service.executeGetDistributeStatusWithParams(getParams);
				
				if (distributeResult != null && distributeResult.errorCode == 0) {
					// アップロードが終わったフォルダのstatusをremove
					removeDriveId(distributeResult.statusList, distribuhandSuccessWithDriveIDs);
					if (distribuhandSuccessWithDriveIDs.size() == 0) {
						break;
					}
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isCancelled()) {
					break;
				}
			}
		}
		
		// An empty set means every drive reported done, either in the first check or during
		// polling.
		if (distribuhandSuccessWithDriveIDs.size() == 0) {
			
			CountDownLatch latch = new CountDownLatch(1);
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					String msg = CmUtils.getApplicationContext().getResources().getString(R.string.MMJNT_LSTR_DISTRIBUTTION_IS_COMPLETED);
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if(activity != null) {
						CmUtils.confirmDialog(activity, msg, null, new DialogInterface.OnClickListener() { 
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	latch.countDown();
					        }});
					} else {
						latch.countDown(); // no activity to show the dialog: nothing to wait for
					}
		        }});

		    // Wait UI thread
		    try { latch.await(); } catch (InterruptedException e) {}
		} else {

			CountDownLatch latch = new CountDownLatch(1);
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					StringBuilder builder = new StringBuilder();
					for (String driveId : distribuhandSuccessWithDriveIDs) {
						// Each name is followed by ", ", and the last two characters are cut
						// below; for example, "A, B, " becomes "A, B".
						builder.append(String.format("%s, ", DvmDriveManager.getInstance().getDriveById(driveId).getName()));
					}
					String msg = CmUtils.getApplicationContext().getResources().getString(R.string.MMJNT_LSTR_DISTRIBUTTION_IS_FAILED);
					// The resource text uses "%@" placeholders, which are turned into "%s" so
					// String.format can fill in the drive names.
					msg = msg.replace("%@", "%s");
					msg = String.format(msg, builder.substring(0, builder.length() - 2));
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if(activity != null) {
						CmUtils.confirmDialog(activity, msg, null, new DialogInterface.OnClickListener() { 
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	latch.countDown();
					        }});
					} else {
						latch.countDown(); // no activity to show the dialog: nothing to wait for
					}
		        }});

		    // Wait UI thread
		    try { latch.await(); } catch (InterruptedException e) {}
			// Only the partial-failure path cancels; the completion path returns normally.
			cancel();
			return;
		}
		
	}
	
	/**
	 * Walks each status entry's driveInfoList and removes from the pending set every driveId whose
	 * status string is "4". IDs not in the set leave it unchanged.
	 */
	void removeDriveId(List<Object> statusList, Set<String> distribuhandSuccessWithDriveIDs){
		for (Object value : statusList) {
			@SuppressWarnings("unchecked")
			final Map<String,Object> status = (Map<String,Object>)value;
			@SuppressWarnings("unchecked")
			final List<Map<String,Object>> driveInfoList = (List<Map<String,Object>>)status.get("driveInfoList");

			for (Map<String, Object> driveInfo : driveInfoList) {
				final String driveId = (String)driveInfo.get("driveId");
				final String value2 = (String)driveInfo.get("status");
				if (value2.equals("4")) {
					// アップロードが終了したフォルダ
					distribuhandSuccessWithDriveIDs.remove(driveId);
				}
			}

		}
	}
}
