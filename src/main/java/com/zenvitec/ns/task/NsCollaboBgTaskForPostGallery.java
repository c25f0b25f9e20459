/*
 * Posts a shared file with its thumbnail, title and text to a room's gallery and hands the
 * resulting URL to a completion callback. The reply is plain text. A reply starting with "0" means
 * success, "-1" gets its own message, and anything else is shown as is. On success the second
 * line, if there is one, becomes url. onCompleted calls the callback only when the task completed.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForPostGallery;
import com.zenvitec.ns.ui.NsCollaboWaitView;

/////////////////////////////////////////////////////////////////////////////

public class NsCollaboBgTaskForPostGallery extends NsCollaboBgTaskBase {

	public String roomId;
	public String shareFile;
	public byte[] thumbnailData;
	public String title;
	public String text;
	public String url;
	/**
	 * Receives url after the base completion has run.
	 */
	INsCollaboBgTaskForPostGalleryCompleteAction m_completeAction;
	
	/////////////////////////////////////////////////////////////////////////
	
	public NsCollaboBgTaskForPostGallery(INsCollaboAction afterAction, INsCollaboBgTaskForPostGalleryCompleteAction completeAction) {
		super(afterAction);
		m_completeAction = completeAction;
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		// Missing inputs return without calling cancel, unlike the failure paths below.
		if (roomId == null || roomId.length() == 0) {
			return;
		}
		if (shareFile == null || shareFile.length() == 0 || thumbnailData == null) {
			return;
		}

		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.PostGallery_Requesting);
		// Once started, the upload cannot be cancelled from the wait view.
		waitView.cancelable(false);

		NsCollaboURLConnectionForPostGallery conn = new NsCollaboURLConnectionForPostGallery(this);
		conn.roomId = roomId;
		conn.shareFile = shareFile;
		conn.thumbnailData = thumbnailData;
		conn.title = title;
		conn.text = text;

		String response = null;
		try {
			response = conn.responseStringFromRequest();
		}
		catch (Exception e) {
			this.cancel();
			CmLog.error(e, "NsCollaboBgTaskForPostGallery.taskExec");
			NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
			return;
		}
		
		if (response == null) {
			this.cancel();
			return;
		}

		CmLog.debug("[MMJNsCollaboBgTaskForPostGallery] response\n%s", response);

		if(!response.startsWith("0")) {
			this.cancel();
			if (response.startsWith("-1"))
				NsCollaboUtils.showAlertMessage(R.string.PostGallery_Error_1);
			else {
				NsCollaboUtils.showAlertMessage(String.format("%s\n%s",
					CmUtils.getApplicationContext().getResources().getString(R.string.PostGallery_Msg_Failed),
					response
					));
			}
			return;
		}
		// Splits on any line ending. For example, "0\nX" gives url "X", while a single-line "0"
		// leaves url null.
		String[] ss = response.split("\r\n|\r|\n", 0);
		url = null;
		if (ss != null && ss.length >= 2) {
			 url = ss[1];
		}
	}
	
	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCompleted(boolean completed, Throwable error) {
		super.onCompleted(completed, error);
		
		if (!completed)return;
		
		// url may be null here when the reply had a single line.
		m_completeAction.action(url);
	}
	
	/////////////////////////////////////////////////////////////////////////
}
