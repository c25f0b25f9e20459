/*
 * Represents one tile of the monitor grid for a single layer: a student or, when a member list is
 * given, a group. Each tile holds a scaled snapshot of its layer taken through the page
 * controller, a background colour and alpha chosen by status, count texts for each status, and a
 * receiving-data flag. Changes reach the screen by re-running the grid adapter's getView for this
 * tile's position on the UI thread. Two Timers run alongside: one delays a redraw and allows only
 * one pending at a time, and the other clears the receiving flag three seconds after
 * endReceiveData. Redraw target bits build up through setRevalidateTarget and are cleared after
 * each revalidate.
 */
package com.zenvitec.forSchool.ui;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.forSchool.ScSchoolConstants;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ScMonitorView {
	
	// 監視画面イメージ更新デフォルト間隔 (msec)
	private static final int REVALIDATE_DELAY = 1000;		
	
	/**
	 * Time in msec after endReceiveData before isReceivingData is cleared and a redraw is queued.
	 */
	private static final int RECEIVING_INDICATOR_DELAY = 3000;
	
	// 再描画ターゲット (ビットフラグ)
	private static final int REVALIDATETARGET_NONE = 0;
	/**
	 * These are bit values OR'ed into m_revalidateTarget, so several can be pending at once;
	 * revalidate treats any nonzero combination as a forced redraw.
	 */
	private static final int REVALIDATETARGET_BACK = 1;
	private static final int REVALIDATETARGET_MIDDLE = 2;
	private static final int REVALIDATETARGET_FRONT = 4;
	
	//////////////////
	//
	// メンバ変数
	//
	//////////////////
	private ScMonitorList 		m_monitorList;
	private NtPageController	m_pageController;
	
	private String 				m_layerId 			= null;
	private String 				m_layerName 		= null;
	private List<Map<String, Object>> 	m_memberList 	= null;
	
	/**
	 * Built up by setRevalidateTarget and reset to NONE at the end of every revalidate(boolean)
	 * call.
	 */
	private int m_revalidateTarget = REVALIDATETARGET_NONE;

	
	private List<String>  		m_helpUserList		= null;
	private List<String>  		m_doItUserList 		= null;
	private List<String>  		m_notYetUserList	= null;
	private List<String>  		m_offlineUserList	= null;
	private String 				m_classNumber 		= null;
	private String  			m_status 			= "offline";
	
	public  boolean 			isDragging			= false;
	public  boolean 			isSelected			= false;
	public	boolean				isReceivingData		= false;
	public  int 				baseViewBgColor 	= R.color.transparent;
	public  float 				baseViewAlpha 		= 1;
	public  String 				doItBtnText			= "";
	public  String 				notYetBtnText		= "";
	public  String 				helpBtnText			= "";
	/**
	 * Replaced or nulled only inside synchronized(this), and the previous bitmap is recycled
	 * there.
	 */
	public 	Bitmap				thumbnail			= null;
	public 	RectF 				rect				= null;
	/**
	 * Multiplies the snapshot scale, so 2 gives a bitmap twice the thumbnail's pixel size.
	 */
	public 	float 				resolution 			= 1;
	/**
	 * Set by setThumbnailSize. While these are still 0 the computed scale is 0, and
	 * revalidateInner skips drawing.
	 */
	private double 				m_thumbWidth 		= 0;
	private double 				m_thumbHeight 		= 0;
	
	private ScMonitorInfoDialog	m_monitorInfoDialog				= null;
	
	/**
	 * A non-null value means a delayed redraw is pending, and revalidateDelay ignores new requests
	 * until it fires or is reset.
	 */
	private Timer 				m_revalidateTimer 	= null;
	/**
	 * A non-null value means the indicator timeout is pending; handleReceivingTimer does nothing
	 * once this has been cleared.
	 */
	private Timer 				m_receivingTimer 	= null;

	private boolean 			m_visibleNameLabel 	= true; // 名前ラベルの表示

	
	public ScMonitorView(
			ScMonitorList monitorList, 
			NtPageController pageController, 
			String layerId, 
			String layerName, 
			List<Map<String, Object>> memberList, 
			String classNumber) 
	{
		m_visibleNameLabel	= true;
		m_monitorList 		= monitorList; 		
		m_pageController 	= pageController;
		m_layerId 			= layerId;
		m_layerName 		= layerName;
		m_memberList 		= memberList;
		m_classNumber		= classNumber;
		
		// Members start out counted as offline only, so the doit, notyet and help button counts
		// all begin at 0.
		if (memberList != null && memberList.size() > 0) {
			List<String> userNameList = new ArrayList<String>();
			
			for (Map<String, Object> info : memberList) {
				// A member entry without a "user-name" value is left out of the lists.
				String userName = (String) NsCollaboUtils.GetValue(info, "user-name");
				if (userName != null) {
					userNameList.add(userName);
				}
			}
			setGroupStatus(null, null,null, userNameList);
		}

		// Buttonの文言をセットする
		updateStatusBtnNum();
	}

	/////////////////////////////
	//
	// Publicメソッド
	//
	/////////////////////////////
	
	
	public void notifyDataSetChanged() 
	{
		final GridView gridView = m_monitorList.getGridView();
		final ScMonitorList.ScMonitorViewAdapter adapter = (ScMonitorList.ScMonitorViewAdapter)gridView.getAdapter();
		if (adapter == null) {
			return;
		}
		
		final int firstVisibleIdx = gridView.getFirstVisiblePosition();
		final int idx = adapter.getPosition(this);
		
		// The child index is relative to the first visible cell: position 7 with first visible 5
		// gives child 2. For a tile scrolled off screen getChildAt returns null, so getView
		// receives no view to reuse.
		final View view = gridView.getChildAt(idx - firstVisibleIdx);
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				adapter.getView(idx, view, gridView);
			}
		});

	}
	
	public void setThumbnailSize(Size size)
	{
		m_thumbWidth  = size.width;
		m_thumbHeight = size.height;
	}
	
	private void clearReceivingTimer()
	{
		if (m_receivingTimer != null) {
			m_receivingTimer.cancel();
		}
		m_receivingTimer = null;
	}
	
	public void startReceiveData(boolean receiveReq)
	{
		isReceivingData = true;
		// A new burst of data cancels the pending timeout, so the flag stays on until the next
		// endReceiveData plus 3000 ms.
		clearReceivingTimer();
	}
	
	public void endReceiveData(final boolean receiveReq)
	{
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				handleReceivingTimer(receiveReq);
			}
		};

		m_receivingTimer = new Timer();
		m_receivingTimer.schedule(task, RECEIVING_INDICATOR_DELAY);	
	}
	
	private void handleReceivingTimer(final boolean receiveReq)
	{
		// Stops here when startReceiveData has already cleared the timer.
		if (m_receivingTimer == null) {
			return;
		}
		clearReceivingTimer();
		isReceivingData = false;
		NtEditorWindowController ctrl = NtEditorWindowController.getInstance();
		if (ctrl == null) {
			return;
		}
		NsDirectionManager directionManager = ctrl.getMainSheet().getDirectionManager();
		if (directionManager == null) {
			return;
		}
		// The redraw goes through the direction manager's receive invoker and then onto the UI
		// thread. Both targets that receiveReq can choose force the redraw even when a thumbnail
		// exists.
		directionManager.receiveInvoker().invoke(new Runnable() 
		{
			@Override
			public void run() 
			{
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() 
				{
					@Override
					public void run() 
					{
						setRevalidateTarget(receiveReq);
						revalidate();
					}
				});
			}
		});
	}

	// モニター画面再描画のターゲットスライドの設定
	public void setRevalidateTarget(boolean receiveReq){
		// true sets FRONT (4) and false sets MIDDLE (2). A call with true and then one with false
		// leaves 6 until the next revalidate.
		int target = receiveReq ? REVALIDATETARGET_FRONT : REVALIDATETARGET_MIDDLE;
		
		m_revalidateTarget |= target;
	}
	
	// モニター画面再描画をディレイさせる
	public void revalidateDelay()
	{
		revalidateDelay(false, 	REVALIDATE_DELAY);
	}
	
	// モニター画面再描画をディレイさせる
	public void revalidateDelay(
			final boolean doForce, 
			int delay) 
	{
		// While a redraw is pending, later calls are dropped together with their doForce and delay
		// values. A revalidateDelay(true, 500) made during a pending non-forced one therefore has
		// no effect.
		if (m_revalidateTimer != null) {
			return;
		}
		m_revalidateTimer = new Timer();
		
		TimerTask task = new TimerTask() 
		{
			@Override
			public void run()
			{
				// The TimerTask runs on the timer thread, so the redraw is moved to the UI thread
				// because it refreshes grid views.
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						revalidate(doForce);
					}
				});
			}
		};
		m_revalidateTimer.schedule(task, delay);
	}
	
	public void revalidateTimerReset()
	{
		if (m_revalidateTimer != null) {
			m_revalidateTimer.cancel();
			m_revalidateTimer = null;
		}
	}
	
	public void revalidate()
	{
		revalidate(false);
	}
	
	public void revalidate(boolean doForce) 
	{
		// A redraw is happening now, so any delayed one is cancelled.
		revalidateTimerReset();
		
		// ターゲットの中に前面、中間、背面があった場合は即描画を行う
		if(!doForce) {
			doForce = ((m_revalidateTarget & REVALIDATETARGET_FRONT) != 0)
					|| ((m_revalidateTarget & REVALIDATETARGET_MIDDLE) != 0)
					|| ((m_revalidateTarget & REVALIDATETARGET_BACK) != 0);
		}
		
		revalidateInner(doForce);
		
		// Cleared even when revalidateInner returned early, for example because the tile is not
		// visible, so those target bits are lost.
		m_revalidateTarget = REVALIDATETARGET_NONE;
	}
	
	// モニター画面再描画
	private void revalidateInner(boolean force)
	{
		if (m_monitorList == null) {
			return;
		}
		// Without force, a tile that already has a thumbnail keeps it; only a missing image leads
		// to a new snapshot.
		if (!force && thumbnail != null) {
			return;
		}
		// 実際に見えている時にだけ再描画する
		if (!m_monitorList.checkVisibleActually(this)) {
			return;
		}
		
		float paperWidth  = m_pageController.getPaperWidth();
		float paperHeight = m_pageController.getPaperHeight();
		float thumbWidth	 = (float) m_thumbWidth;
		float thumbHeight = (float) m_thumbHeight;
		
		float widthScale  = thumbWidth / paperWidth;
		float heightScale = thumbHeight / paperHeight;
		
		// Taking the larger scale covers the thumbnail in both directions. Paper 1000x800 and
		// thumbnail 200x100 give 0.2 and 0.125, so 0.2 is used and then multiplied by resolution.
		float resizeScale = Math.max(widthScale, heightScale);	

		resizeScale = resizeScale * resolution;
		
		// 用紙サイズや倍率が不正な場合は描画しない
		if (paperHeight <= 0 || paperWidth <= 0 || !(resizeScale > 0)) {
			return;
		}
		
		// The whole page is captured from the origin at full paper size, limited to this tile's
		// layer.
		PointF 	normScreenLeftTop  	= new PointF(0, 0);
		SizeF 	normScreenSize 		= new SizeF(paperWidth, paperHeight);
		
		// Holds the same lock as releaseImage, so a new snapshot and a release cannot both recycle
		// the same old bitmap.
		synchronized (this) {
			Bitmap old = thumbnail;
			// ここで takeSnapshotForSchool される
			thumbnail = m_pageController.takeSnapshotForSchool(resizeScale, 
					normScreenLeftTop, 
					normScreenSize, 
					null, 
					false, 
					m_layerId);
			notifyDataSetChanged();
			// old は release するため
			if (old != null && !(old.isRecycled())) {
				old.recycle();
			}
		}
	}
	
	/**
	 * After this the thumbnail is null, so the next revalidate takes a new snapshot even without
	 * force.
	 */
	public void releaseImage(){
		synchronized (this) {
			Bitmap old = thumbnail;
			thumbnail = null;
			notifyDataSetChanged();
			// old は release するため
			if (old != null && !(old.isRecycled())) {
				old.recycle();
			}
		}
	}
	
	public void closeMonitorInfoDialog(){
		if(m_monitorInfoDialog != null){
			m_monitorInfoDialog.dismiss();
		}
	}
	
	public void updateBgColor(boolean doRevalidate) {

		if (m_monitorList == null) {
			return;
		}
		
		// 背景色を決定する
		int   bgColor;
		float alpha = 1;
		
		// Any status other than "help" or "doit" gets a transparent background. Every status
		// except "notyet" is drawn at alpha 0.3 while the list is in gray mode.
		if (m_status.equals("help")) {
			bgColor = com.zenvitec.noteanytime.R.color.school_status_color_help;
		} else if (m_status.equals("doit")) {
			bgColor = ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT;
		} else{// notyet or offline
			
			// notyet 以外はグレー表示の場合に薄くする
			if(!m_status.equals("notyet") && m_monitorList.isGray()){
				alpha = 0.3f;
			}
			bgColor = R.color.transparent;
		}
		baseViewBgColor = bgColor;
		baseViewAlpha 	= alpha;
		
		if (doRevalidate) {
			this.notifyDataSetChanged();
		}
	}
	
	public void selectStatusChanged(){

		if (m_monitorList == null) {
			return;
		}
		
		isSelected = m_monitorList.isSelected(this);
		notifyDataSetChanged();
	}
	
	public String getLayerId()
	{
		return m_layerId;
	}
	
	public String getLayerName()
	{
		return m_layerName;
	}
	
	public List<Map<String, Object>> getMemberList()
	{
		return m_memberList;
	}
	
	public String getClassNumber()
	{
		return m_classNumber;
	}

	public boolean isGroup()
	{
		return (m_memberList != null);
	}
	
	public void setStatus(String status)
	{
		// The grid is refreshed only when the new status differs from the current one; updateBgColor
		// always stores the new colour and alpha.
		boolean doRevalidate = !m_status.equals(status);

		m_status = status;
		updateBgColor(doRevalidate);
	}

	
	public String getStatus()
	{
		return m_status;
	}

	/**
	 * Any list may be null, and it then counts as 0. Button texts are recomputed only for groups,
	 * and an open info dialog gets the new lists at once.
	 */
	public void setGroupStatus(
			List<String> helpName, 
			List<String> doItName, 
			List<String> notyetName, 
			List<String> offlineName)
	{
		m_helpUserList 		= helpName;
		m_doItUserList 		= doItName;
		m_notYetUserList 	= notyetName;
		m_offlineUserList 	= offlineName;
		
		if (isGroup()) {
			updateStatusBtnNum();
		}
		if (m_monitorInfoDialog != null) {
			m_monitorInfoDialog.setHelpUserList(m_helpUserList, m_doItUserList, m_notYetUserList, m_offlineUserList);
		}
	}
	
	public List<String> getDoItUserList()
	{
		return m_doItUserList;
	}

	public List<String> getHelpUserList()
	{
		return m_helpUserList;
	}
	
	public List<String> getNotYetUserList()
	{
		return m_notYetUserList;
	}
	
	public List<String> getOfflineUserList()
	{
		return m_offlineUserList;
	}

	private void updateStatusBtnNum()
	{
		String baseString = CmUtils.loadString(com.zenvitec.noteanytime.R.string.School_MonitorInfoDlg_UserNum);
		// The resource text uses the C-style %ld, which Java's String.format would reject at the
		// 'l'. It becomes %d before formatting.
		baseString = baseString.replace("%ld", "%d");
		
		// The offline list is not counted, so no text exists for it.
		int num = m_doItUserList != null ? m_doItUserList.size() : 0;
		doItBtnText = String.format(baseString, num);
		
		num = m_notYetUserList != null ? m_notYetUserList.size() : 0;
		notYetBtnText =String.format(baseString, num);
		
		num = m_helpUserList != null ? m_helpUserList.size() : 0;
		helpBtnText = String.format(baseString, num);
	}
	
	public void handleStatusBtnTapped(FragmentActivity activity, int status)
	{
		if (m_monitorList == null) {
			return;
		}
		
		// A new dialog is built on every tap. While it is open, setGroupStatus keeps it up to
		// date, and closing it clears the reference through the listener.
		m_monitorInfoDialog = new ScMonitorInfoDialog(activity, m_layerName);
		m_monitorInfoDialog.setHelpUserList(m_helpUserList, m_doItUserList, m_notYetUserList, m_offlineUserList);
		m_monitorInfoDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String dialogTag, Bundle result, boolean doSave) {
				clearMonitorInfoViewControoler();
			}
		
		});
		m_monitorInfoDialog.show(activity.getSupportFragmentManager(), "ScMonitorInfoDialog");	
	}
	
	private void clearMonitorInfoViewControoler()
	{
		m_monitorInfoDialog = null;
	}
	
	// 名前ラベルを表示するか
	public boolean isVisibleNameLabel() {
		return m_visibleNameLabel;
	}

	// 名前ラベルの表示を設定する
	public void setVisibleNameLabel(boolean visible) {
		// The grid is refreshed only when visibility actually changes, so calling this again with
		// the same value costs nothing.
		boolean shouldReload = m_visibleNameLabel != visible;
		m_visibleNameLabel = visible;
		
		// 表示が変わった時だけ再描画する
		if (shouldReload) {
			this.notifyDataSetChanged();
		}
	}

}
