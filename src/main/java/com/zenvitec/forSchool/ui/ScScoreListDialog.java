/*
 * Shows a modal table of students against scored documents, called rooms here. For each room it
 * lists the score, the submission time, who scored it and when. The table can be sorted by any
 * column or exported as CSV, and tapping a cell opens set-score or, in editor mode, a student's
 * personal view. parseScoreList builds the parallel structures m_columnArray, m_coupledColumnArray
 * and m_originalDataArray, which onCreateDialog passes to the UiHeaderListView, so they must be
 * filled by a parse or by the saved bundle before the dialog is created. Each refresh runs
 * sortOriginalDataArray and then getStringRowDataArray, and a reload re-parses ScSchoolManager's
 * score list, then restores the sort and the selected user.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.ce.io.CeCsvComposer;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Each row of m_originalDataArray holds the user map at index 0 followed by four cells per room,
 * so a row for two rooms has 1 + 2 × 4 = 9 entries, matching the 9 entries of m_columnArray; cell
 * index and column index are therefore interchangeable everywhere below.
 */
public class ScScoreListDialog extends UiDialog {
    /**
     * Set by each onCreateDialog and cleared by finalizeDialog; reloadData reaches the live dialog
     * only through it.
     */
    private static ScScoreListDialog s_instance;
	/**
	 * When true, reloading is allowed, the reload controls are shown and a student's cell can
	 * offer the personal view; it must be set before onCreateDialog for the reload layout to
	 * become visible.
	 */
	public boolean EditorMode = false;

	// 含まれる列のタイプです。
	private enum ColumnType {
		DCUSERNAME,
		SCORE,
		SUBMITTEDDATE,
		SCOREDDCUSERNAME,
		SCOREDDATE
	};
	/**
	 * Per-type widths passed to the list view; one room group adds 70 + 120 + 100 + 120 = 410 in
	 * the same units.
	 */
	static final float COLUMN_WIDTH_DCUSERNAME = 120;
	static final float COLUMN_WIDTH_SCORE = 70;
	static final float COLUMN_WIDTH_SUBMITTEDDATE = 120;
	static final float COLUMN_WIDTH_SCOREDDCUSERNAME = 100;
	static final float COLUMN_WIDTH_SCOREDDATE = 120;
	
	/**
	 * Keys shared by the column maps, the coupled column maps and the user map in cell 0;
	 * COLUMN_TITLE_CLASS_NO must equal the "classNo" key that createRecord writes, because the
	 * name sort reads it.
	 */
	static final String COLUMN_TYPE = "type";
	static final String COUPLEDCOLUMN_ROOMID = "roomId";
	public static final String COLUMN_TITLE_CLASS_NO = "classNo";
	
	/**
	 * Does nothing when no dialog is showing; otherwise the table refreshes only if the
	 * auto-reload switch is on and EditorMode is true.
	 */
	public static void reloadData() {
		if (null != s_instance) {
			s_instance.autoReload();
		}
	}
	
	UiHeaderListView m_listView;
	/**
	 * Null for the user column, then one map per room with title, span (3, the room's columns
	 * beyond its first) and roomId; entry i covers 1 + span columns.
	 */
	List<Map<String, Object>> m_coupledColumnArray;	// 連結されたヘッダー列
	List<Map<String, Object>> m_columnArray;		// ヘッダー列
	/**
	 * Its order is the displayed order after sorting, so row indexes from the list view address it
	 * directly.
	 */
	List<List<Object>> m_originalDataArray;			// 元データ
	/**
	 * A value of -1 disables sorting; a fresh parse sets 0, the user column.
	 */
	int m_sortColumnIndex;	// ソートするカラムのindex
	boolean m_sortIsDesending;	// ソートが降順か
	
	/**
	 * Mirrors the auto-reload switch; it is read from and written to NtUserDefaults under
	 * forSchoolScoreListAutoReload.
	 */
	boolean m_isAutoReload;
	/**
	 * Blocks overlapping CSV exports until the one-second timer in handleCSVButtonTap clears it.
	 */
	boolean m_csvExporting = false;
	/**
	 *	@brief スコアリストからデータ生成します。
	 *	@param scoreList 取得したスコアリスト
	 *	@param userList クラス全員ユーザーリスト
	 *	@return 成功した場合はtrue、失敗した場合はfalse
	 */
	public boolean parseScoreList(List<Object> scoreList, List<Object> userList) {
		
		// A null score list leaves the previous data untouched, while every later false return
		// happens after the three arrays have been replaced.
		if (null == scoreList) {
			return false;
		}
		
		// Sort resets to the user column ascending; handleReloadButtonTap saves and restores its
		// own sort around this call.
		m_sortColumnIndex = 0;	// ソートするカラムのindex
		m_sortIsDesending = false;	// ソートが降順か
		m_columnArray = new ArrayList<Map<String, Object>>();
		m_coupledColumnArray = new ArrayList<Map<String, Object>>();
		m_originalDataArray = new ArrayList<List<Object>>();
		
		// Column descriptors are maps read by UiHeaderListView, and the align numbers are passed
		// through unchanged. The same four room maps are added again for every room, so all rooms
		// share identical header entries.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Map<String, Object> userColumn = new HashMap() {{
			put(COLUMN_TYPE, ColumnType.DCUSERNAME);
			put("title", CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_COLUMN_USERNAME));
			put("align", 3);
			put("width", COLUMN_WIDTH_DCUSERNAME);
			put("sortable", true);
		}};
		
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Map<String, Object> scoreColumn = new HashMap() {{
			put(COLUMN_TYPE, ColumnType.SCORE);
			put("title", CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_COLUMN_SCORE));
			put("align", 5);
			put("width", COLUMN_WIDTH_SCORE);
			put("sortable", true);
		}};

		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Map<String, Object> submittedDateColumn = new HashMap() {{
			put(COLUMN_TYPE, ColumnType.SUBMITTEDDATE);
			put("title", CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_COLUMN_REPORTTIME));
			put("align", 3);
			put("width", COLUMN_WIDTH_SUBMITTEDDATE);
			put("sortable", true);
		}};

		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Map<String, Object> scoredUserNameColumn = new HashMap() {{
			put(COLUMN_TYPE, ColumnType.SCOREDDCUSERNAME);
			put("title", CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_COLUMN_SCORED_USERNAME));
			put("align", 3);
			put("width", COLUMN_WIDTH_SCOREDDCUSERNAME);
			put("sortable", true);
		}};

		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Map <String, Object> scoredDateColumn = new HashMap() {{
			put(COLUMN_TYPE, ColumnType.SCOREDDATE);
			put("title", CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_COLUMN_SCORED_TIME));
			put("align", 3);
			put("width", COLUMN_WIDTH_SCOREDDATE);
			put("sortable", true);
		}};

		// This order fixes the order of the four cells that setupRecord and updateScore write for
		// each room: score, submitted date, scorer, scored date.
		final List<Map<String, Object>> colDicSetArray = new ArrayList<Map<String, Object>>();
		colDicSetArray.add(scoreColumn);
		colDicSetArray.add(submittedDateColumn);
		colDicSetArray.add(scoredUserNameColumn);
		colDicSetArray.add(scoredDateColumn);
		
		// データ行列を作成

		// クラスユーザー一覧から作成
		final boolean isJustUserList =  (null != userList && userList.size() > 0);
		// Index of the last accepted room; it stays -1 when no room passes the filters, which
		// leads to the no-data alert.
		int columnIndex = -1;
		if (isJustUserList) {
			m_columnArray.add(userColumn);
			m_coupledColumnArray.add(null);
			// Roster entries without userId or userName are dropped; createRecord(-1, …) adds a
			// row holding only the user cell, which findRecord or the final correction pads later.
			for (Object userObj : userList) {
				@SuppressWarnings("unchecked")
                Map <String, Object> userDic = (Map <String, Object>)userObj;                
				String userId = (String)NsCollaboManager.GetValue(userDic, "userId"); 
				String userName = (String)NsCollaboManager.GetValue(userDic, "userName"); 
                String classNo = (String)NsCollaboManager.GetValue(userDic, "classNo");
				if (null == userId || userId.length() == 0 ||
					null == userName || userName.length() == 0) {
					continue;
				}
				createRecord(-1, userId, userName,classNo);
			}
		}
		
		// スコアリストからまず作成
		for (int i = 0; i < scoreList.size(); i++) {
			Map<?, ?> scoreInfoDic = (Map<?, ?>)scoreList.get(i);
			// 存在しないドキュメントは無視する。破綻データが入ってる時がある。
			if (null == scoreInfoDic) {
				continue;
			}
			// A room is listed only when its status is 0 (a missing status defaults to 0) and its
			// validFlag has every bit of 0x800c set; for example 0x8004 masks to 0x8004 and is
			// skipped.
			if (CmUtils.toInt(NsCollaboManager.GetValue(scoreInfoDic,"status"),0) != 0) {
				continue;
			}
			if ((CmUtils.toInt(NsCollaboManager.GetValue(scoreInfoDic,"validFlag"), 0) & 0x800c) != 0x800c) {
			    continue;
			}

			// Rooms without an id or a title are skipped before columnIndex advances, so they take
			// no columns.
			String roomId = (String)scoreInfoDic.get("roomId");
			final String roomTitle = (String)scoreInfoDic.get("title");			
			if (null == roomId || roomId.length() == 0 ||
					null == roomTitle || roomTitle.length() == 0) {
				continue;
			}
			
			// Each accepted room appends its four columns and one coupled header; span is size - 1
			// = 3 because the header's own cell counts as the first column.
			++ columnIndex;
			// スコアリストだけの時に最初だけ設定します。
			if (!isJustUserList && columnIndex == 0) {
				m_columnArray.add(userColumn);
				m_coupledColumnArray.add(null);
			}
			m_columnArray.addAll(colDicSetArray);
			m_coupledColumnArray.add(new HashMap<String, Object>() {{
				put("title", roomTitle);
				put("span", colDicSetArray.size() - 1);
				put(COUPLEDCOLUMN_ROOMID, roomId);
			}});

			// A room with no userList still gets its columns, and every row lacks its cells until
			// the correction pass pads them.
			List scoredScoreList = (List)scoreInfoDic.get("userList");
			if (null == scoredScoreList) {
				continue;
			}
			for (Object scoredInfoObj : scoredScoreList) {
				@SuppressWarnings("unchecked")
				Map<String, Object> scoredInfoDic = (Map<String, Object>)scoredInfoObj;
				
				String userId = (String)scoredInfoDic.get("userId");
				String userName = (String)scoredInfoDic.get("userName");
				String classNo = (String)NsCollaboManager.GetValue(scoredInfoDic,"classNo");
				// Scored entries lacking userId or userName add nothing to any row.
				if (null == userId || userId.length() == 0 ||
					null == userName || userName.length() == 0) {
					continue;
				}

				// クラスユーザーリストがない場合は都度レコードを作成します。
				List<Object> row = null; 
				if (!isJustUserList && columnIndex == 0) {
					row = createRecord(columnIndex, userId, userName,classNo);
				}else {
					row = findRecord(columnIndex, userId, userName,classNo);
				}
				// Must come after the padding so the cells land at 1 + columnIndex × 4.
				setupRecord(row, scoredInfoDic);
			}
		}

		// データがない場合
		if (columnIndex < 0) {
			// On the UI thread the alert is shown without waiting. From another thread the call
			// blocks on the latch until the alert's action runs, so the caller sees false only
			// after the user closes it; an interrupt ends the wait early.
			if (CmTaskManager.getInstance().isUIThread()) {
				NsCollaboUtils.showAlertMessage(CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_MSG_NO_TARGETDOCUMENT));
			} else {
				final CountDownLatch latch = new CountDownLatch(1);
				NsCollaboUtils.showAlertMessage(CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_MSG_NO_TARGETDOCUMENT), 
												new INsCollaboAction() {

													public void action(boolean isCancelled) {
														latch.countDown();
													}
													
												});
				try {
					latch.await();
				} catch (InterruptedException e) {
				}
			}
			return false;
		}
				
		// クラスユーザーがゼロの場合も0番目の元データが配列の最大になっていないため空データで補正する必要あり
		final int columnCount_ = columnIndex + 1;
		final boolean shouldCorrectOriginalDataArray = (columnCount_ > (isJustUserList?0:1));
		if (shouldCorrectOriginalDataArray) {
			for (List<Object> rowObjs : m_originalDataArray) {
				int rowColumnCount_ = (rowObjs.size() - 1) / colDicSetArray.size();
				for (int j = rowColumnCount_; j < columnCount_; j++) {
					setupRecord(rowObjs, null);
				}
			}
		}
		
		return true;
	}
	
	/**
	 *	@brief 行データ作成します。
	 *	@param columnCount 作成時点で対象ルームの列数です。何番目のルームかと同じです。
	 *	@param userId 対象生徒のユーザーID
	 *	@param userName 対象生徒のユーザー名
     *  @param classNo 対象生徒の出席番号
	 *	@return 行データ
	 */
	private List<Object> createRecord(int columnCount, final String userId, final String userName, final String classNo) {
		// 行データを作成します。
		List<Object> row = new ArrayList<Object>();
		// The row is registered before it is filled; columnCount empty groups are added so that a
		// later setupRecord lands on the right room, and a negative count adds none.
		m_originalDataArray.add(row);
		// 1列目は共通なのでユーザー情報にします。	
		row.add(new HashMap<String, Object>() {{
			put("userId", userId);
			put("userName", userName);
			put("classNo", classNo==null?"":classNo);
		}});

		// ルームが既に何個あるかに応じて足りないデータを事前に用意します。
		for (int i = 0; i < columnCount; i++) {
			setupRecord(row, null);
		}
		
		return row;
	}
	
	/**
	 *	@brief 行データを検索します。
	 *	@param columnCount 作成時点で対象ルームの列数です。何番目のルームかと同じです。
	 *	@param userId 対象生徒のユーザーID
	 *	@param userName 対象生徒のユーザー名
     *  @param classNo 対象生徒の出席番号
     *	@return 行データ
	 */
	private List<Object> findRecord(int columnCount, String userId, final String userName, final String classNo) {
		// Matching is by userId only, and callers ensure it is non-null. userName and classNo are
		// used only when a new row must be created, so an existing row keeps the name it was first
		// given.
		for (List<Object> row : m_originalDataArray) {
			Map<?, ?> userInfo = (Map<?, ?>)row.get(0);
			if (userId.equals(userInfo.get("userId"))) {
				// 不足データがあったら補完して返します。
				int rowColumnCount_ = (row.size() - 1) / (ColumnType.values().length - 1);
				for (int j = rowColumnCount_; j < columnCount; j++) {
					setupRecord(row, null);
				}
				return row;
			}
		}

		// 見つからない場合は新しく作成して返します。
		return createRecord(columnCount, userId, userName, classNo);
	}
	
	/**
	 *	@brief 行データの不足情報を補完します。
	 *	@param record 行データ
	 *	@param userInfoDic ユーザーの情報（NSUserSchoolScoreとNSUserSchoolReportの組み合わせのデータ）
	 *	@return なし
	 */
	private void setupRecord(List<Object> record, Map<String, Object> userInfoDic) {
		// Always appends exactly four cells in colDicSetArray order. A null info map yields null,
		// null, a scorer map with empty strings, and null, which is the padding used for rooms a
		// student is missing from.
		Map<?,?> scoreDic = null;
		Map<?,?> reportDic = null;
		if (null != userInfoDic) {
			@SuppressWarnings("unchecked")
			Map<String,Object> scoreDic_ = (Map<String,Object>) userInfoDic.get("score");
			scoreDic = scoreDic_;
			@SuppressWarnings("unchecked")
            Map<String,Object> reportDic_ = (Map<String,Object>) userInfoDic.get("report");
			reportDic = reportDic_;
		}

		Date date = null; 
		if (null != scoreDic){
			date = NsShareViewCommand.convertDate(scoreDic.get("updateTime"));
		}
		
		// ScoreData
		if (null == date || null == scoreDic) {
			record.add(null);
		} else {
		    Object scoreValue = NsCollaboManager.GetValue(scoreDic,"score");
		    Double scoreDouble = CmUtils.toDouble(scoreValue, 0);
		    Integer score = Integer.valueOf(CmUtils.toInt(scoreDouble));
			record.add(score);
		}
		
		// SubmittedDate
		if (null == reportDic || CmUtils.toInt(NsCollaboManager.GetValue(reportDic,"opCode"),0) != 1) {
			record.add(null);
		} else {
			record.add(NsShareViewCommand.convertDate(reportDic.get("latestReportTime")));
		}
		
		// Scored user
		final String u = (null != scoreDic ? (String)scoreDic.get("updator") : null);
		final String n = (null != scoreDic ? (String)scoreDic.get("updatorName") : null);
		record.add(new HashMap<String, Object>() {{
			put("updator", (null == u ? "" : u));
			put("updatorName", (null == n ? "" : n));
		}});

		
		// Scored time
		record.add(date);
	}
	
	/**
	 * スコアデータの修正
	 * @param rowIndex 該当のレコードのindex
	 * @param coupledcolumnIndex 対象ルームの連結列のindex
	 * @param scoreDic 変更されたスコア情報
	 * @return 更新後の行の表示文字列。列が範囲外の場合はnull
	 */
	List<String> updateScore(int rowIndex, int coupledcolumnIndex, Map<String, Object> scoreDic){

		// Finds the room's first column by adding 1 for each null entry before it and 1 + span for
		// each room entry before it. For coupledcolumnIndex 2 this gives 1 + (1 + 3) = 5, the
		// score cell of the second room.
		int columnIndex = 0;
		for (int j = 0; j < coupledcolumnIndex; j++) {
			Map<String, Object> coupledColumnInfo = m_coupledColumnArray.get(j);
			if (coupledColumnInfo == null) {
				++columnIndex;
				continue;
			}
			++columnIndex;
			try {
				int span = (Integer)coupledColumnInfo.get("span");
				columnIndex += span;
			} catch (Exception e) {
			}
		}
			
		// Returns null when the row is shorter than the computed start column, and the caller then
		// leaves the display alone.
		List<Object> tmpList = m_originalDataArray.get(rowIndex);
		if (columnIndex < tmpList.size() == false){
			return null;
		}
		
		// The argument is the completion result holding report and score maps. It is unpacked into
		// the shapes setupRecord reads, and a null argument blanks the room's cells.
		Map<?,?> reportDic = null;
		@SuppressWarnings("unchecked")
        Map<String,Object> reportDic_ = null != scoreDic ? (Map<String,Object>) scoreDic.get("report") : null;
        reportDic = reportDic_;
		@SuppressWarnings("unchecked")
        Map<String,Object> scoreDic_ = null != scoreDic ? (Map<String,Object>) scoreDic.get("score") : null;
		scoreDic = scoreDic_;

        // Overwrites the room's four cells in place with set instead of appending, using the same
        // rules as setupRecord; columnIndex advances by one per cell.
        Date date = null; 
        if (null != scoreDic){
            date = NsShareViewCommand.convertDate(scoreDic.get("updateTime"));
        }
        
        // ScoreData
        if (null == date || null == scoreDic) {
            tmpList.set(columnIndex++, null);
        } else {
            Object scoreValue = NsCollaboManager.GetValue(scoreDic,"score");
            Double scoreDouble = CmUtils.toDouble(scoreValue, 0);
            Integer score = Integer.valueOf(CmUtils.toInt(scoreDouble));
            tmpList.set(columnIndex++, score);
        }
        
        // SubmittedDate
        if (null == reportDic || CmUtils.toInt(NsCollaboManager.GetValue(reportDic,"opCode"),0) != 1) {
            tmpList.set(columnIndex++, null);
        } else {
            tmpList.set(columnIndex++, NsShareViewCommand.convertDate(reportDic.get("latestReportTime")));
        }
        
        // Scored user
        final String u = (null != scoreDic ? (String)scoreDic.get("updator") : null);
        final String n = (null != scoreDic ? (String)scoreDic.get("updatorName") : null);
        tmpList.set(columnIndex++, new HashMap<String, Object>() {{
            put("updator", (null == u ? "" : u));
            put("updatorName", (null == n ? "" : n));
        }});
        
        // Scored time
        tmpList.set(columnIndex++, date);
		
		// The caller puts these strings in place of the list view's row.
		return getStringRecord(tmpList);
	}
	
	/**
	 * Builds the dialog, wires the CSV button, auto-reload switch, reload button and the sort and
	 * cell-tap callbacks, then pushes the column and row data into the list view. On re-creation,
	 * for example after rotation, the sort state and the three arrays come from the bundle written
	 * by onSaveInstanceState instead of a fresh parse.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 同時に一つ
		s_instance = this;
		
		// These base-class fields must be set before super.onCreateDialog, which builds the dialog
		// from them.
		setModal(true);
		mViewId = R.layout.dialog_school_score_list;
		mTitleId = R.string.MMJNT_LSTR_SCORELISTDLG_TITLE;
		mClose = true;
		mDone = false;
		mCancel = false;
		mBack = false;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// UI の初期化を、このタイミングで行う。
		m_listView = (UiHeaderListView)dlg.findViewById(R.id.list_view);
		// Auto-reload defaults to on, and the value is saved only in finalizeDialog.
		m_isAutoReload = NtUserDefaults.getInstance().getBoolValue("forSchoolScoreListAutoReload", true);
		
		// The listener passes btn_csv on so the export can disable the button and later enable it
		// again.
		UiButton btn_csv = (UiButton)dlg.findViewById(R.id.csv_btn);
		
		if(btn_csv != null) {
			View csv_btn = (View)btn_csv;
			csv_btn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					handleCSVButtonTap(btn_csv);
				}
			});
		}
		UiSwitch aSwitch = null;
		aSwitch = (UiSwitch)dlg.findViewById(R.id.autoReloadSwitch);
		if (null != aSwitch) {
			aSwitch.setChecked(m_isAutoReload);
			final UiSwitch aSwitch_ = aSwitch;
			aSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the field changes on tap; nothing reloads until reloadData is next
					// called.
					m_isAutoReload = aSwitch_.isChecked();
				}
			});
		}
		// 先生用ボタンの場合、再読み込みボタンを有効化する
		UiButton ctrl = null;
		ctrl = (UiButton)dlg.findViewById(R.id.reload_btn);
		if (null != ctrl) {
			ctrl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleReloadButtonTap();
				}
			});
		}
		// The reload controls stay hidden unless EditorMode is already true at this point.
		if (this.EditorMode) {
			View view = dlg.findViewById(R.id.reload_layout);
			if (null != view) {
				view.setVisibility(View.VISIBLE);
			}
		}

		// 回転等の再生成時には保持データを読み出します。
		if (null != savedInstanceState) {
			// Defaults differ from a fresh parse: a missing index gives -1, meaning no sort, and a
			// missing direction gives descending. Each list was saved wrapped in a one-element
			// Object array, so element 0 is the list.
			m_sortColumnIndex = savedInstanceState.getInt("sortColumnIndex", -1);
			m_sortIsDesending = savedInstanceState.getBoolean("sortIsDesending", true);
			Object[] array = (Object[])savedInstanceState.getSerializable("coupledColumnArray");
			if (null != array && array.length > 0) {
				m_coupledColumnArray = (List<Map<String,Object>>)array[0];
			}
			array = (Object[])savedInstanceState.getSerializable("columnArray");
			if (null != array && array.length > 0) {
				m_columnArray = (List<Map<String,Object>>)array[0];
			}
			array = (Object[])savedInstanceState.getSerializable("dataArray");
			if (null != array && array.length > 0) {
				m_originalDataArray = (List<List<Object>>)array[0];
			}
		}
		
		// Tapping the sorted column again flips the direction, while tapping another column keeps
		// the current direction. The sort marker is set first, then the rows are reordered and
		// rendered again.
		UiHeaderListView.IHeaderListViewSortAction sortAction = new UiHeaderListView.IHeaderListViewSortAction() {
			
			public void sort(int columnIndex) {
				if (m_sortColumnIndex == columnIndex) {
					m_sortIsDesending = !m_sortIsDesending;
				} else {
					m_sortColumnIndex = columnIndex;
				}
				m_listView.setSortColumnIndex(m_sortColumnIndex, m_sortIsDesending);
				sortOriginalDataArray();
				m_listView.setDataArray(getStringRowDataArray());
			}
		};
		UiHeaderListView.IHeaderListViewCellTapAction cellTapAction = new UiHeaderListView.IHeaderListViewCellTapAction() {

			public void cellTap(int rowIndex, int columnIndex, Rect rect, boolean isThumb) {
				// Only taps flagged isThumb react.
				if (!isThumb) {
					return;
				}
				
				// タップされた列が属するルームを探します。
				int coupledcolumnIndex = 0;
				int columnEnd = 0;
				int scoreColumnIndex = 0;
                String roomId = null;
				for (Map<String, Object> coupledColumnInfo : m_coupledColumnArray) {
					// A non-null entry without a span key adds no columns.
					if (coupledColumnInfo == null) {
						++columnEnd;
					} else if (coupledColumnInfo.containsKey("span")) {
						++columnEnd;
						try {
							int span = (Integer)coupledColumnInfo.get("span");
							columnEnd += span;
						} catch (Exception e) {
						}
					}
					
					if (columnIndex >= columnEnd) {
						++coupledcolumnIndex;
						scoreColumnIndex = columnEnd;
						continue;
					}
					// A tap on the user column belongs to no room. With exactly one room, that is
					// two coupled entries, it maps to that room's score column 1; otherwise roomId
					// stays null and the tap is ignored.
					if (coupledColumnInfo == null) {
						// ユーザー名の列の場合、ルームが一つだけならそのルームを対象にします。
						if (m_coupledColumnArray.size() == 2) {
							Map<String, Object> roomColumnInfo = m_coupledColumnArray.get(1);
							if (roomColumnInfo.containsKey("title")) {
								try {
									roomId = (String)roomColumnInfo.get(COUPLEDCOLUMN_ROOMID);
									coupledcolumnIndex = 1;
									scoreColumnIndex = 1;
								} catch (Exception e) {
									// 型エラー時は無視
								}
							}
						}
					} else if (coupledColumnInfo.containsKey("title")) {
						try {
							roomId = (String)coupledColumnInfo.get(COUPLEDCOLUMN_ROOMID);
						} catch (Exception e) {
							// 型エラー時は無視
						}
					}
					break;
				}

				if (null == roomId || roomId.length() == 0) {
					return;
				}
				
				// Taps past the last row are ignored.
				if (rowIndex >= m_originalDataArray.size()) {
					return;	// 範囲エラー時は無視
				}
				
				final int targetScoreColumnIndex = scoreColumnIndex;
				final int finalcoupledColumnPos  = coupledcolumnIndex;
				final String finalRoomId = roomId;
				final int finalRowIndex = rowIndex;
				
				List<Object> record = m_originalDataArray.get(rowIndex);
				if (record.size() == 0) {
					return;	// データがおかしい場合は無視
				}
				Map<?, ?> userDic = (Map<?, ?>)record.get(0);
				final String targetUserId = (String)userDic.get("userId");
				final String targetUserName = (String)userDic.get("userName");
				ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
				boolean displayPersonal = false;
				// 提出済みの場合は採点メニューを追加します。
				Object scoreObj = record.get(targetScoreColumnIndex + 1);
				if(null != scoreObj) {
					menuItems.add(new UiMenuItem(0, null, R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORE));
				}
				// The personal-view item, tag 1, requires EditorMode, a student of the class, no
				// presenter, no screen lock and a current page whose school page type is 1.
				// handleContextMenuStartPersonalMode repeats the same checks.
				if (EditorMode && ScSchoolUtils.isBelongClassStudentWithUserId(targetUserId)) {
					if(!NsCollaboManager.getInstance().existPresenter() && !(ScSchoolManager.sharedInstance()).isScreenLock()){
						NtEditorWindowController controller = NtEditorWindowController.getInstance();
			        	if (null != controller) {
			        		NtNoteController mainSheet = controller.getMainSheet();
			        		if (null != mainSheet) {
			        			NtPageController mainPage = mainSheet.getCurrentPage();
				        		if (null != mainPage && mainPage.getSchoolPageType() == 1) {
				        			displayPersonal = true;
				        			menuItems.add(new UiMenuItem(1, null, R.string.SCHOOL_DISPLAY_ANSWER));
				        		}
			        		}
			        	}
			        }
				}
				
				// With the personal item available, a context menu opens at the tapped cell.
				// Otherwise the only item can be scoring, so it runs directly without a menu.
				if (menuItems.size() > 0){
	                if (displayPersonal) {
	    				CustomMenuView customMenuView = (CustomMenuView)dlg.findViewById(R.id.CustomMenuView);
	    				customMenuView.ShowContextMenu(menuItems, new MenuEventListener() {
	                		public void onSelect(View view, Object tag, Object sender) {
	                			switch ((Integer)tag) {
	                			case 0:
	                				handleContextMenuSetScore(finalRowIndex, targetScoreColumnIndex, finalcoupledColumnPos, finalRoomId, targetUserId, record);
	                				break;
	                			case 1:
	                				handleContextMenuStartPersonalMode(targetUserId, targetUserName);
	                				break;
	                			}
	    					}
	    				}, rect);
	                }else{
	                    handleContextMenuSetScore(finalRowIndex, targetScoreColumnIndex, finalcoupledColumnPos, finalRoomId, targetUserId, record);
	    			}
				}
			}
		};
		m_listView.setSortAction(sortAction);
		m_listView.setCellTapAction(cellTapAction);
		// Columns and the sort marker are set before the rows, and the rows are sorted first so
		// they appear in the current order.
		m_listView.setColumnInfoDicArray(m_columnArray, m_coupledColumnArray);
		m_listView.setSortColumnIndex(m_sortColumnIndex, m_sortIsDesending);
		
		sortOriginalDataArray();
		m_listView.setDataArray(getStringRowDataArray());

		return dlg;
	}
	
	/**
	 * All three dismiss paths call finalizeDialog; its s_instance check makes later calls return
	 * early.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finalizeDialog();
		super.onDismiss(dialog);
	}

	@Override
	public void dismissAllowingStateLoss() {
		finalizeDialog();
		super.dismissAllowingStateLoss();
	}

	@Override
	public void dismiss() {
		finalizeDialog();
		super.dismiss();
	}

	/**
	 * Clears the static instance so reloadData no longer reaches this dialog, then persists the
	 * auto-reload switch.
	 */
	private void finalizeDialog() {
		if (null == s_instance) {
			return;
		}
		
		s_instance = null;
		
		NtUserDefaults uDef = NtUserDefaults.getInstance();
		uDef.setValue("forSchoolScoreListAutoReload", m_isAutoReload);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null == outState) {
			return;
		}
		// Each list is wrapped in a one-element Object array for putSerializable, and
		// onCreateDialog unwraps element 0; Key_ReconstructDialogFlag comes from the base class.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
		outState.putInt("sortColumnIndex", m_sortColumnIndex);
		outState.putBoolean("sortIsDesending", m_sortIsDesending);
		outState.putSerializable("coupledColumnArray", new Object[]{m_coupledColumnArray});
		outState.putSerializable("columnArray", new Object[]{m_columnArray});
		outState.putSerializable("dataArray", new Object[]{m_originalDataArray});
	}
	
	/**
	 * Renders each row in current order, so result indexes match m_originalDataArray.
	 */
	List<List<String>> getStringRowDataArray() {
		List<List<String>> stringRowDataArray = new ArrayList<List<String>>();
		for (List<Object> recordInfo : m_originalDataArray){
			stringRowDataArray.add(getStringRecord(recordInfo));
		}
		return stringRowDataArray;
	}
	
	/**
	 * Produces one string per column and stops at the shorter of the column list and the row, so a
	 * short row yields fewer strings. A column map whose type cannot be read ends the row early
	 * with the strings gathered so far.
	 */
	List<String> getStringRecord(List<Object> recordInfo) {
		List<String> record = new ArrayList<String>();
		for (int i = 0; i < m_columnArray.size() && recordInfo.size() > i; i++) {
			ColumnType columnType;
			try {
				columnType = (ColumnType) m_columnArray.get(i).get(COLUMN_TYPE);
			} catch (Exception e) {
				return record;	// 異常データは無視
			}
			Object dataObj = null;
			switch (columnType) {
				case DCUSERNAME:
					dataObj = (String)((Map<?, ?>)recordInfo.get(i)).get("userName");
					break;
				case SCORE:
					dataObj = recordInfo.get(i);
					break;
				case SUBMITTEDDATE:
					dataObj = recordInfo.get(i);
					break;
				case SCOREDDCUSERNAME:
					dataObj = ((Map<?, ?>)recordInfo.get(i)).get("updatorName");
					break;
				case SCOREDDATE:
					dataObj = recordInfo.get(i);
					break;
				default:
					break;
			}
			
			// Dates go through NsCollaboUtils.dateTimeStringWithoutWeek and scores through
			// toString. Null or any other type becomes an empty string, which is how padded cells
			// show blank.
			if (dataObj instanceof String) {
				record.add((String)dataObj);
			} else if (dataObj instanceof Date) {
				record.add(NsCollaboUtils.dateTimeStringWithoutWeek((Date) dataObj));
			} else if (dataObj instanceof Integer) {
                record.add(dataObj.toString());
            } else {
				record.add("");
			}
		}
		return record;
	}
	
	/**
	 * Sorts m_originalDataArray in place by m_sortColumnIndex, and a negative index leaves the
	 * order alone. Descending order swaps the two rows before comparing, so every rule below is
	 * reversed, including where blanks go.
	 */
	void sortOriginalDataArray() {
		if (m_sortColumnIndex < 0) {
			return;
		}

		Collections.sort(m_originalDataArray, new Comparator<List<Object>>() {

			public int compare(List<Object> arg0, List<Object> arg1) {
				int result = 0;
				List<Object> lhs = null;
				List<Object> rhs = null;
				if (m_sortIsDesending) {
					lhs = arg1;
					rhs = arg0;
				} else {
					lhs = arg0;
					rhs = arg1;
				}
				
				ColumnType columnType;
				try {
					// The column type is looked up on every comparison; a missing or unreadable
					// column makes the pair compare equal.
					columnType = (ColumnType) m_columnArray.get(m_sortColumnIndex)
							.get(COLUMN_TYPE);
				} catch (Exception e) {
					return result;	// 異常データは無視
				}
				switch (columnType) {
				case DCUSERNAME: {
					/* 
					 * クラス全員を取得した場合は出席番号に対応してソートする。
					 * 出席番号がない場合は現在の挙動。
					 * 出席番号がある人のほうがない人よりも上に並ぶ。
					 */
					Map<?,?> lhsUser = (Map<?,?>)lhs.get(m_sortColumnIndex);
					Map<?,?> rhsUser = (Map<?,?>)rhs.get(m_sortColumnIndex);
                    Object lhsClassNo = lhsUser.get(COLUMN_TITLE_CLASS_NO);
                    Object rhsClassNo = rhsUser.get(COLUMN_TITLE_CLASS_NO);
                    boolean lhsIsDecimal = lhsClassNo instanceof String && ScSchoolUtils.isDecimal((String)lhsClassNo);
                    boolean rhsIsDecimal = lhsClassNo instanceof String && ScSchoolUtils.isDecimal((String)rhsClassNo);
                    if (lhsIsDecimal) {
                    	if (rhsIsDecimal) {
                            int lhsInt = CmUtils.toInt(lhsClassNo, 0);
                            int rhsInt = CmUtils.toInt(rhsClassNo, 0);
                            result = sortNumber(lhsInt, rhsInt);
                    	} else {
                            result = -1;
                    	}
                    } else {
                    	if (rhsIsDecimal) {
                            result = 1;
                    	} else {
                    		Object lhsValue = lhsUser.get("userName");
                    		Object rhsValue = rhsUser.get("userName");
                    		result = sortString(lhsValue, rhsValue);
                    	}
                    }
					break;
				}
				// Blank scores compare below any score, so they come first ascending and last
				// descending.
				case SCORE: {
					Object lhsValue = lhs.get(m_sortColumnIndex);
					Object rhsValue = rhs.get(m_sortColumnIndex);
					result = sortNumber(lhsValue, rhsValue);
					break;
				}
				case SUBMITTEDDATE: {
					Object lhsValue = lhs.get(m_sortColumnIndex);
					Object rhsValue = rhs.get(m_sortColumnIndex);
					result = sortDate(lhsValue, rhsValue);
					break;
				}
				case SCOREDDCUSERNAME: {
					Map<?,?> lhsUser = (Map<?,?>)lhs.get(m_sortColumnIndex);
					Map<?,?> rhsUser = (Map<?,?>)rhs.get(m_sortColumnIndex);
					Object lhsValue = lhsUser.get("updatorName");
					Object rhsValue = rhsUser.get("updatorName");
					result = sortString(lhsValue, rhsValue);
					break;
				}
				case SCOREDDATE:{
					Object lhsValue = lhs.get(m_sortColumnIndex);
					Object rhsValue = rhs.get(m_sortColumnIndex);
					result = sortDate(lhsValue, rhsValue);
					break;
				}
				default:
					break;
				}
				
				return result;
			}

		});
	}	

	/**
	 * Non-string values sort after every string, and two non-strings compare equal; strings
	 * compare ignoring case.
	 */
	int sortString(Object lhsValue, Object rhsValue) {
		int result = 0;
		// 値が文字列じゃないものは後ろにする
		if (lhsValue instanceof String) {
			if (rhsValue instanceof String) {
				result = ((String) lhsValue).compareToIgnoreCase((String) rhsValue);
			} else {
				result = -1;
			}
		} else if(rhsValue instanceof String) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}	

	/**
	 * Non-Date values, such as the nulls in padded or unsubmitted cells, rank below every date,
	 * and two non-dates compare equal.
	 */
	int sortDate(Object lhsValue, Object rhsValue) {
		int result = 0;
		// 記録のないもの(値がdateじゃないもの)は日付より小さいものとして扱う
		if (lhsValue instanceof Date) {
			if (rhsValue instanceof Date) {
				result = ((Date) lhsValue).compareTo((Date) rhsValue);
			} else {
				result = 1;
			}
		} else if(rhsValue instanceof Date) {
			result = -1;
		} else {
			result = 0;
		}
		return result;
	}	

	/**
	 * Only Integer values compare by value; anything else ranks below them, as in sortDate, so
	 * blanks gather at the start when ascending.
	 */
	int sortNumber(Object lhsValue, Object rhsValue) {
		int result = 0;
		// 記録のないもの(値がintegerじゃないもの)は数値より小さいものとして扱う
		if (lhsValue instanceof Integer) {
			if (rhsValue instanceof Integer) {
				result = ((Integer) lhsValue).compareTo((Integer) rhsValue);
			} else {
				result = 1;
			}
		} else if(rhsValue instanceof Integer) {
			result = -1;
		} else {
			result = 0;
		}
		return result;
	}	
	
	private void autoReload(){
		if(m_isAutoReload){
			handleReloadButtonTap();
		}
	}
	
	/**
	 * Outside EditorMode it does nothing, and offline it only shows the offline message. Otherwise
	 * it re-parses the current score list with the score-target users and rebuilds the columns. It
	 * then restores the previous sort and re-selects the previously selected user by userId, since
	 * rows can move after the re-sort.
	 */
	void handleReloadButtonTap() {
		if (! EditorMode) {
			return;
		}
		if(!LbInAppPurchaseUtils.isNetworkAvailable()) {
			CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.AnytimeNotify_Dialog_Msg_Offline, 0, null);
			
			return;
		}
		// parseScoreList resets the sort to column 0 ascending, so the current sort is kept here
		// and put back afterwards.
		int sortColumnIndex = m_sortColumnIndex;
		boolean sortIsDesending = m_sortIsDesending;
		
		// 行位置を維持するためユーザーIDを絞り込む
		String selectedRowUserId = null;
		int selectedRowIndex = m_listView.selectedRowIndex();
		if(selectedRowIndex >= 0) {
			List<Object> selectedRow = m_originalDataArray.get(selectedRowIndex);
			if(selectedRow != null && selectedRow.size() > 0) {
				@SuppressWarnings("unchecked")	// 作りから分かっているのでチェック不要
				Map<String,?> dcUserDic = (Map<String,?>) selectedRow.get(0);
				if(dcUserDic != null) {
					selectedRowUserId = (String) dcUserDic.get("userId");
				}
			}
		}
		
		// 採点対象ユーザー一覧の取得
		List<Object> scoreTargetUserList = ScSchoolCommand.getScoreTargetUserList();
		
		// 再集計
		parseScoreList(ScSchoolManager.sharedInstance().scoreList(), scoreTargetUserList);
		m_listView.setColumnInfoDicArray(m_columnArray, m_coupledColumnArray);
		
		// ソートの復旧
		m_sortColumnIndex = sortColumnIndex;
		m_sortIsDesending = sortIsDesending;
		m_listView.setSortColumnIndex(m_sortColumnIndex, m_sortIsDesending);

		sortOriginalDataArray();
		
		// データを取り出してセット
		final int rowCount = m_originalDataArray.size();
		// Stays -1 when nothing was selected or that user is gone, and the list view then receives
		// -1 as the selection.
		int selectedRowIndexNew = -1;
		if(selectedRowUserId != null) {
			for(int i = 0; i < rowCount; i++) {
				List<Object> row = m_originalDataArray.get(i);
				if(row != null && row.size() > 0) {
					@SuppressWarnings("unchecked")	// 作りから分かっているのでチェック不要
					Map<String,?> dcUserDic = (Map<String,?>) row.get(0);
					if(dcUserDic != null) {
						String dcUserID = (String) dcUserDic.get("userId");
						if(selectedRowUserId.equals(dcUserID)) {
							selectedRowIndexNew = i;
							break;
						}
					}
				}
			}
		}
		m_listView.setDataArray(getStringRowDataArray(), selectedRowIndexNew);
	}
	
	/**
	 * Each tap disables the button and sets m_csvExporting for one second, even when no CSV is
	 * produced, so repeated taps in that window are ignored.
	 */
	void handleCSVButtonTap(final UiButton btn) {
		if (m_csvExporting) {
			return;
		}
		btn.setEnabled(false);
		m_csvExporting = true;

		// CSV lines end with CRLF.
		String text = extractCSVTextWithLineSeparator("\r\n");
		if (null != text) {
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

			// The resource's %@ placeholder becomes two %s slots, filled with the day as yyyyMMdd
			// and the .csv extension.
			String subject = CmUtils.loadString(R.string.MMJNT_LSTR_SCORELISTDLG_CSV_FILENAME_FORMAT);
			subject = subject.replace("%@", "%s%s");
			subject = String.format(subject, df.format(date.getTime()),".csv");
			
			NtShare.saveAsCSVFile(text, subject, "UTF-8", true);
		}
		
		// A new Timer is created for each export, and its single task runs after 1000 ms.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			public void run() {
				// This runs on the Timer thread, so the button and the flag are reset on the UI thread.
				CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
					public void run() {
						btn.setEnabled(true);
						m_csvExporting = false;
					}
				});
			}
		};
		timer.schedule(task, 1000);
	}
	
	/**
	 * Reads the columns and strings back from the list view, not the typed arrays, so the CSV
	 * holds the displayed text in the displayed order. The output is an optional group row, a
	 * title row and one line per data row, and it returns null when there are no columns.
	 */
	String extractCSVTextWithLineSeparator(String lineSeparator){
		List<Map<String, Object>> coupledColumnInfoDicArray = m_listView.getCoupledColumnInfoDicArray();
		List<Map<String,Object>> columnInfoDicArray = m_listView.getColumnInfoDicArray();
		List<List<String>> dataArray = m_listView.getDataArray();
		
		int columnCount = (null != columnInfoDicArray ? columnInfoDicArray.size() : 0);
		if (0 == columnCount) {
			return null;
		}
		
		final StringBuffer buf = new StringBuffer();
		
		CeCsvComposer.CeCsvComposerHandler handler = new CeCsvComposer.CeCsvComposerHandler() {
			
			public void write(String chunk) {
				buf.append(chunk);
			}
		};
		
		CeCsvComposer comp = new CeCsvComposer();
		comp.setHandler(handler);
		comp.setColumnSeparator(',');
		comp.setLineSeparator(lineSeparator);
		
		// A user-column entry writes one empty cell, and each room writes its title then span
		// empty cells, capped at columnCount. Two rooms give 9 cells: "", title, "", "", "",
		// title, "", "", "".
		if (null != coupledColumnInfoDicArray && coupledColumnInfoDicArray.size() > 0) {
			comp.startRow();
			int comp_index = 0;
			for (Map<String, Object> coupledColumnInfo : coupledColumnInfoDicArray){

				String title = "";
				if (null == coupledColumnInfo) {
					comp.cell(title);
					++comp_index;
				} else {
					if (coupledColumnInfo.containsKey("title")) {
						try {
							title = (String)coupledColumnInfo.get("title");
						} catch (Exception e) {
						}
					}
					comp.cell(title);
					++comp_index;
					
					int span = 0;
					if (coupledColumnInfo.containsKey("span")) {
						try {
							span = (Integer)coupledColumnInfo.get("span");
						} catch (Exception e) {
						}
					}
					for (int i = 0; i<span && comp_index < columnCount; i++, comp_index++) {
						comp.cell("");
					}
				}
				
				// Stops once the group row reaches the column count, so it is never wider than the
				// title row.
				if (comp_index >= columnCount) {
					break;
				}
			}
			comp.endRow();
		}
		
		// ヘッダーの書き込み
		comp.startRow();
		for (Map<String,Object> columnInfoDic : columnInfoDicArray){
			String title = "";
			if (columnInfoDic.containsKey("title")) {
				try {
					title = (String)columnInfoDic.get("title");
				} catch (Exception e) {
				}
			}
			comp.cell(title);
		}
		comp.endRow();
		
		// データ行の書き込み
		if (null != dataArray) {
			for (List<String> dataRow : dataArray){
				// Each data row is cut to columnCount cells; a shorter row writes only what it
				// has, so 5 strings under 9 columns give 5 cells.
				int maxColumnIndex = Math.min(columnCount - 1, dataRow.size() - 1);
				comp.startRow();
				for (int i = 0; i <= maxColumnIndex; i++){
					comp.cell(dataRow.get(i));
				}
				comp.endRow();
			}
		}

		return buf.toString();
	}
	
	/**
	 * Runs ScSchoolCommand.executeSetScore for one student and room, seeding it with the row's
	 * current score, which may be null. targetScoreColumnIndex is the room's score cell, and the
	 * next cell, the submitted date, must be non-null or nothing happens.
	 */
	private void handleContextMenuSetScore(int rowIndex, int targetScoreColumnIndex, int finalcoupledColumnPos, String roomId, String targetUserId, List<Object> record) {
		// 未提出の場合は無視
		if (null == record.get(targetScoreColumnIndex + 1)) {
			return;
		}
		
		Integer score = (Integer)record.get(targetScoreColumnIndex);
		
		ScSchoolCommand.IScSetScoreCompletionAction completionAction = new ScSchoolCommand.IScSetScoreCompletionAction() {

			public void onComplete(boolean success, Map<String, Object> scoreInfoDic) {
					if (success) {
						// The row is patched locally only when EditorMode or auto-reload is off;
						// otherwise it is not touched here. rowIndex is the index at tap time and
						// addresses both m_originalDataArray and the list view's data.
						if (!EditorMode || !m_isAutoReload) {
							List<String> tmpList = updateScore(rowIndex, finalcoupledColumnPos, scoreInfoDic);
							
							if (tmpList != null) {
								List<List<String>> currentDataList = m_listView.getDataArray();
								currentDataList.set(rowIndex, tmpList);
								// The same list object goes back with rowIndex as the selection,
								// so the edited row stays selected.
								m_listView.setDataArray(currentDataList, rowIndex);
							}
						}
					}
			}
		};
		
		ScSchoolCommand.executeSetScore(score , roomId, targetUserId, EditorMode, completionAction, false);
	}
	
	/**
	 * The eligibility checks run again when the item is chosen, so the presenter, screen lock and
	 * page state are judged then, not when the menu opened. If any check fails nothing happens;
	 * otherwise the dialog is dismissed before personal mode starts.
	 */
	private void handleContextMenuStartPersonalMode(String targetUserId, String targetUserName) {
		boolean displayPersonal = false;
		if (ScSchoolUtils.isBelongClassStudentWithUserId(targetUserId)) {
			if(!NsCollaboManager.getInstance().existPresenter() && !(ScSchoolManager.sharedInstance()).isScreenLock()){
				NtEditorWindowController controller = NtEditorWindowController.getInstance();
	        	if (null != controller) {
	        		NtNoteController mainSheet = controller.getMainSheet();
	        		if (null != mainSheet) {
	        			NtPageController mainPage = mainSheet.getCurrentPage();
		        		if (null != mainPage && mainPage.getSchoolPageType() == 1) {
		        			displayPersonal = true;
		        		}
	        		}
	        	}
	        }
	    }
	    
		if (!displayPersonal) {
			return;
		}
		
		dismiss();
		
		ScSchoolManager.sharedInstance().startPersonalMode(false, targetUserId, targetUserName);
	}

}
