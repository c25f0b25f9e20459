package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.List;

/**
 * Delete media tasks
 */
public class MediaBgTaskForDelete extends MediaBgTask {
    private List<String> _targetIds;
    private boolean _isMediaId;
    private MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction _completeAction;
    private boolean _result = false;
    
    /** List of ID to delete 
     */
    public List<String> getTargetIds() {return _targetIds;}
    /** setup delete ID
     * @param targetIds Delete ID
     */
    public void setTargetIds(List<String> targetIds) {_targetIds = targetIds;}
    
    /*
     * Whether ID is media
     *
     * @return Whether ID is media
     */
    public boolean getIsMediaId() {return _isMediaId;}
    /**
     * Setting ID is media
     *
     * @param isMediaId Whether ID is media
     */
    public void setIsMediaId(boolean isMediaId) {_isMediaId = isMediaId;}
    
    /**
	 * setup delete tasks
	 *
     * @param afterAction Processing that will executed after this object
     * @param completeAction Processing that will executed when this task has been completed.
     */
	public MediaBgTaskForDelete(MediaBgTask.IMediaAction afterAction, MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction completeAction) {
		super(afterAction);
		_completeAction = completeAction;
	}
    
	/**
	 * Delete Main
	 */
	@Override
	protected void taskExec() {
		if (_targetIds == null || _targetIds.size() == 0) {
			return;
		}
		
		if (_displayWaitView) {
			NsCollaboWaitView waitView = getWaitView();
			waitView.setMessage(R.string.PostGallery_Requesting);
			waitView.cancelable(true);
		}
		CsDCUserInfo cabinetUserInfo = getCabinetUserInfo();
		if (cabinetUserInfo == null) {
			return;
		}
		
		MediaDelete request = new MediaDelete(this);
		request.setTargetIds(_targetIds);
		request.setIsMediaId(_isMediaId);
		request.setUserInfo(cabinetUserInfo);
		
		// サーバーにリクエスト
		String response = null;
		try {
			response = request.responseStringFromRequest();
		}
		catch (Exception e) {
			// Network failure or null response cancels the task, so the base reports failure while
			// the completion action still runs, with false.
			cancel();
			String msg = MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed);
			CmLog.debug(msg);
			return;
		}
		
		if (response == null) {
			cancel();
			return;
		}
		
		// 受信データチェック
		CmLog.debug("[MMJMediaBgTaskForDelete] response\n%s", response);
		String[] lines = response.split("\r\n|\r|\n");
		int status = -1;
		boolean flag = false;
		// The status is read from the first line after the line starting with "finish"; without it
		// status stays -1.
		for (String line : lines) {
			if (flag) {
				status = Integer.parseInt(line.substring(0, line.indexOf(',')));
				break;
			}
			else if (line.startsWith("finish")) {
				flag = true;
			}
		}
		// 899 is treated as success just like 0.
		if (status == 0 || status == 899) { // 899 もエラーにしない
			_result = true;
		}
		else {
			CmLog.debug("Delete media failed\n(%s)", response);
		}
	}
	
	/**
	 * Completed processing of task
	 *
	 */
    @Override
	protected void onCompleted(boolean isSuccess, Throwable exception) {
    	super.onCompleted(isSuccess, exception);
    	// Unlike upload, the completion action runs even on failure or cancellation and receives
    	// _result.
    	if (_completeAction != null) {
    		_completeAction.action(_result);
    	}
    }
    
    /* Interface */

	/** 
	 * Delete completed action
	 * 
	 */
	public static interface IMediaBgTaskForDeleteCompleteAction {
		/** 
		 * completion action
		 * @param succeeded whether succeeded
		 */
		void action(boolean succeeded);
	}
}
