/*
 * Fetches the share-view room list from the collaboration service on a background thread and hands
 * the room array or an error message to a completion action. taskExec first checks a static login
 * cache against the stored user. It starts the account-check subtask only when the cache lacks an
 * email or lacks both password and qwd, starts the share-collect subtask unless one already
 * exists, and polls until both report completion. getShareViewListExec then sends the request with
 * the current search and sort conditions. setCondition may replace those conditions and abort an
 * in-flight request, which makes the request run again, until a result is accepted. A status 801
 * failure clears the cache and runs taskExec once more as a retry.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetShareViewList;

import java.util.List;
import java.util.Map;

//______________________________________________________________________________
/**
 * NsCollaboBgTaskForGetShareViewList
 * 
 */
public class NsCollaboBgTaskForGetShareViewList extends NsCollaboBgTaskBase {

    // ---------------------------------------------------
    // member

    boolean m_canChangeCondition            = true;
    /**
     * Pending conditions written by setCondition and taken, then reset to null, by
     * getShareViewListExec, so a non-null value after a request means they changed during it;
     * m_canChangeCondition above turns false once a result is accepted or the task is cancelled.
     */
    Map<String, Object> m_searchCondDic     = null;     // 　searchList連携時の絞り込み条件
    List<String> m_sortCondList             = null;     // 　searchList連携時のソート条件（リスト）
    /**
     * Set only through setCondition and invoked only from onCompleted, so a task whose conditions
     * were never set reports to no one.
     */
    INsGetShareViewListCompletionAction m_completionAction = null;
    /**
     * The account-check subtask stays null when the cached login is usable; the wait loop and the
     * credential copy both test for that.
     */
    NsCollaboBgTaskForGetShareViewListSubTaskAccountCheck m_subTaskForAccountCheck = null;
    NsCollaboBgTaskForGetShareViewListSubTaskShareCollect  m_subTaskForShareCollect = null;

    public String roomId;
    /**
     * Holds the roomList of a successful response and is passed to the completion action; it is
     * left null on failure.
     */
    List<Object> m_roomArray;
    String m_errorMsg;

    // ログイン情報キャッシュ
    static String s_email;
    /**
     * Static cache shared by every instance, filled from a finished account-check subtask and
     * cleared on retry or when it no longer matches the stored user's email and company id.
     */
    static String s_password;
    static String s_qwd;
    static String s_companyId;


    // ---------------------------------------------------
    // constructor

    //______________________________________________________________________________
    /**
     * Constructor
     */
    public NsCollaboBgTaskForGetShareViewList(INsCollaboAction afterAction) {
    	super(afterAction);
    }


    // ---------------------------------------------------
    // public methods

    //______________________________________________________________________________
    @Override
    public void doInBackground() {
        // The task id must be registered before the job is queued.
        m_taskId = registerTask(this);

        // Job実行
        NsCollaboManager.runOnBackground(new NsCollaboManager.SafeRunnable() {
            @Override public void doit() {
                boolean isSuccess = true;
                Throwable err = null;

                try {
                    taskExec();

                } catch (Throwable exc) {
                    CmLog.error(exc, "NsCollaboBgTaskBase:doInBackground");
                    err = exc;

                } finally {
                    // Runs even if taskExec throws, so onCompleted fires once per run; success
                    // means not cancelled and no throwable.
                    isSuccess = (isCancelled() || err != null) ? false : true;
                    onCompleted(isSuccess, err);
                }
            }
        });
    }


    //______________________________________________________________________________
    /**
     * 通信処理の条件を変更する
     */
    public boolean setCondition(final Map<String, Object> searchCondDic, final List<String> sortCondList, final INsGetShareViewListCompletionAction completionAction) {

        // Returns true only while the task is not cancelled and still accepts changes. Any
        // in-flight connection is aborted so the re-request check in getShareViewListExec finds
        // the new non-null conditions. A null searchCondDic does not count as a change for that
        // check.
        boolean result = false;

        synchronized(this) {
        	if (isCancelled()) {
        		CmLog.info("[GetShareViewList] --- change Condition Failed... (already task cancelled.)");
        		return result;
        	}

            if ( m_canChangeCondition == false ) {
                CmLog.info("[GetShareViewList] --- change Condition Failed...");
                return result;
            }

        	if (cancellableConnection != null) {
        		CmLog.info("[GetShareViewList] --- connection Cancel!");
        		cancellableConnection.connectionCancel();
        		cancellableConnection = null;
        	}

        	m_searchCondDic   = searchCondDic;
        	m_sortCondList    = sortCondList;
        	m_completionAction = completionAction;

            CmLog.info("[GetShareViewList] --- change Condition Success!!");
            result = true;
        }

        return result;
    }


    //______________________________________________________________________________
    /**
     * 最後に成功したログイン情報をクリアする
     */
    void clearLoginInfoCache(){

        // With the email cleared, the next taskExec must run the account-check subtask again.
        s_email     = null;
        s_password  = null;
        s_qwd       = null;
        s_companyId = null;
    }


    //______________________________________________________________________________
    @Override
	protected void taskExec() {
        // The first pass is not a retry, so an 801 status may still trigger one retry.
        taskExec(false);
    }

    private void taskExec(boolean isRetry) {

    	CmLog.info("[GetShareViewList] --- task Start! ---");

        //何かがおかしい場合は、ログイン情報を使わない
        if(isRetry) {
        	// On retry the cached login is dropped so fresh credentials are fetched.
        	clearLoginInfoCache();
        }

        if(isCancelled()) { return; }

        //キャッシュされたログイン情報が、DB情報と異なる場合はキャッシュをクリア
        if ( s_email != null) {
            CsDCUserInfo dcUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

            // The cache is dropped when there is no stored user or its email or company id
            // differs.
            if (dcUserInfo == null || !(s_email.equals(dcUserInfo.email)) || !(s_companyId.equals(dcUserInfo.companyId))) {
                //ログイン情報をクリア
                clearLoginInfoCache();
            }
        }

    	// ■ ① SubTask:AccountCheck を実行 （キャッシュにか、DBの情報がない場合）
    	if ( s_email == null || (s_password == null && s_qwd == null) ) {
    		// A null afterAction is passed; the parent learns of completion only by polling
    		// isCompleted.
    		m_subTaskForAccountCheck = new NsCollaboBgTaskForGetShareViewListSubTaskAccountCheck(null);
    		m_subTaskForAccountCheck.doInBackground();
    	}

    	// ■ ② SubTask:ShareCollect 実行
    	if ( m_subTaskForShareCollect == null ) {
    		// On an 801 retry the earlier share-collect subtask is reused, so its JSON is not
    		// collected again and the wait ends at once for it.
    		m_subTaskForShareCollect = new NsCollaboBgTaskForGetShareViewListSubTaskShareCollect(null);
    		m_subTaskForShareCollect.doInBackground();
    	}

    	// ■ ①＆② を待つ
    	while ( ( m_subTaskForAccountCheck != null && m_subTaskForAccountCheck.isCompleted == false )
    			||
    				(m_subTaskForShareCollect.isCompleted == false)
    	) {
    		// Polls every 10 ms and ignores interrupts; the loop ends only when each subtask's
    		// onCompleted sets isCompleted, which also happens when a subtask is cancelled or
    		// throws.
    		try {
				Thread.sleep(10);

			} catch (InterruptedException e) {
				// 待機を続ける
			}
    	}

        CmLog.info("[GetShareViewList] --- ①＆② Completed!");

		// アカウント取得失敗時
    	if ( m_subTaskForAccountCheck != null ) {
			// A null email means the account check failed; cancelling makes onCompleted report
			// failure.
			if ( m_subTaskForAccountCheck.email == null ) {
				cancel();
				return;
			}

		    // Only a fresh account check refills the static cache; a reused cache is left
		    // unchanged.
		    s_email     = m_subTaskForAccountCheck.email;
	    	s_password  = m_subTaskForAccountCheck.password;
	    	s_qwd       = m_subTaskForAccountCheck.qwd;
	        s_companyId = m_subTaskForAccountCheck.companyId;
		}

    	getShareViewListExec( isRetry );
    }



    /**
     * 取得実行
     */
    void getShareViewListExec( boolean isRetry ) {

    	CmLog.info("[GetShareViewList] --- getShareViewListExec Start!");

        if(isCancelled()) { return; }

    	NsCollaboURLConnectionForGetShareViewList connection = null;

    	Map<String, Object> searchCondDic = null;
    	List<String> sortCondList        = null;

    	synchronized(this) {
	    	// Taking the conditions and nulling the fields lets a later non-null value signal that
	    	// setCondition ran during the request.
	    	searchCondDic   = m_searchCondDic;
	    	sortCondList    = m_sortCondList;

            //条件変更を無効にする
	    	m_searchCondDic   = null;
	    	m_sortCondList    = null;

    	}

    	// A null collected JSON is sent as the empty array "[]".
    	connection = new NsCollaboURLConnectionForGetShareViewList(this);
    	connection.email        = s_email;
    	connection.password     = s_password;
    	connection.qwd          = s_qwd;
    	connection.companyId    = s_companyId;

    	connection.searchCondDic = searchCondDic;
    	connection.sortCondList  = sortCondList;
    	connection.shareDocListJson = (m_subTaskForShareCollect.shareDocListJson != null) ?
    			                        m_subTaskForShareCollect.shareDocListJson : "[]";


        Map<String, Object> result = null;
        Exception exc = null;

        try {
	    	// Published so setCondition can abort it; every path clears it again.
	    	cancellableConnection  = connection;
            result = connection.responseJsonFromRequest();
            cancellableConnection  = null;

        } catch (final Exception e) {
	    	cancellableConnection  = null;
            result = null;
            exc = e;

        } finally {
	    	cancellableConnection  = null;
		}

        // 通信中に条件が変更されていれば再実行
        boolean retry = false;
        // If the conditions changed, the request is reissued; otherwise condition changes are
        // locked out so the result stays final.
        synchronized(this) {
			if (m_searchCondDic != null) {
				retry = true;
			} else {
	        	m_canChangeCondition = false;
			}
        }

        if ( retry ) {
            CmLog.info("[GetShareViewList] --- getShareViewListExec RETRY!!!");
            // Recurses with the same isRetry flag, one level for each condition change made during
            // a request.
            getShareViewListExec( isRetry );
            return;
        }

        CmLog.info("[GetShareViewList] --- getShareViewListExec END!");

    	if ( exc != null ) {

    	    String statusCode = NsCollaboServiceException.errorCodeFromException(exc);

    	    // 801 の場合はログイン情報を取り直して再試行
    	    if ( statusCode != null && !isRetry ) {
    	    	// A non-numeric or empty code throws NumberFormatException and falls through to
    	    	// the failure message.
    	    	int iStatusCode = -1;
    	    	// "" 等も考慮
    	    	try {
    	    		iStatusCode = Integer.parseInt(statusCode);
    	    		if ( iStatusCode == 801 ) {
                        synchronized(this) {
                            // Puts back the conditions this request consumed so the retried
                            // request uses them.
                            if (m_searchCondDic == null) {
                                //後続タスクの再試行時に条件が引き継がれるようにする
                                m_searchCondDic   = searchCondDic;
                                m_sortCondList    = sortCondList;
                            }
                        }
    	    			// Passing true clears the login cache and stops a second 801 retry,
    	    			// because the check above requires isRetry to be false.
    	    			taskExec(/*リトライ*/ true);
    	    			return;
    	    		}

    	    	} catch ( NumberFormatException nfe ) {
    	    	}
    	    }

    		// エラーメッセージ
			m_errorMsg = NsCollaboServiceUtil.messageWithException(exc, R.string.ShareView_Msg_GetList_Failed);

            // Cancelling makes onCompleted report failure along with m_errorMsg.
            this.cancel();
            CmLog.error(exc,"NsCollaboBgTaskForGetShareViewList.taskExec");


    	} else if( result == null) {

    		// No response and no exception: the task fails without setting a message here.
    		this.cancel();

    	} else {
    		// 応答あり

		    String statusCode = (String)NsCollaboUtils.GetValue( result, "statusCode" );
	        // 0 以外は失敗
	        boolean isError = true;
	        // "" 等も考慮
	        try {
	            // Only a status code that parses to 0 counts as success; a null code also throws
	            // NumberFormatException.
	            if ( Integer.parseInt(statusCode) == 0 ) {
	            	isError = false;
	            }

	        } catch ( NumberFormatException nfe ) {
	        	isError = true;
	        }

	        if ( isError == false ) {
	            // A success status still fails unless "result" is a Map; its roomList is stored as
	            // is through an unchecked cast.
	            final Object resultMap = NsCollaboUtils.GetValue( result, "result" );
	            if ( !(resultMap instanceof Map) ) {
	            	isError = true;
	            }

	            if ( isError == false ) {

		            @SuppressWarnings("unchecked")
		            List<Object> roomList = (List<Object>)NsCollaboUtils.GetValue( (Map<String, Object>)resultMap, "roomList" );

		            m_roomArray = roomList;

		    		return;
	            }
	        }

	        // エラーメッセージ
	        m_errorMsg = CmUtils.loadString(R.string.ShareView_Msg_GetList_Failed);
	        this.cancel();
    	}
    }


    //______________________________________________________________________________
	@Override
	public boolean cancel () {

		// Condition changes are disabled even if super.cancel returns false; the subtasks are
		// cancelled only when it returns true.
		boolean result = false;

		synchronized(this) {
            CmLog.info("[GetShareViewList] --- task Cancel.");

            // Cancel後、条件変更無効とする
        	m_canChangeCondition = false;

    		result = super.cancel();

    		if (result == true) {
    			if ( m_subTaskForAccountCheck != null ) { m_subTaskForAccountCheck.cancel(); }
    			if ( m_subTaskForShareCollect != null ) { m_subTaskForShareCollect.cancel(); }
    		}
		}

		return result;
	}

    //______________________________________________________________________________
    @Override
	protected void onCompleted( boolean logStart, Throwable error ) {
    	// Success is judged only by isCancelled, so any path that called cancel reports failure to
    	// the completion action.
    	super.onCompleted( logStart, error );

        // 結果通知
        boolean isSuccess = (isCancelled()) ? false : true;
        CmLog.info("[GetShareViewList] --- task Completed! isSuccess : " + isSuccess);
    	if ( m_completionAction != null ) { m_completionAction.onCompleted(isSuccess, m_roomArray, m_errorMsg); }
    }
}
