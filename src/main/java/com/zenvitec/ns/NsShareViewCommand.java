/*
 * Gathers the static operations behind the share-view room list: starting the background fetch of
 * rooms, opening dialogs or background tasks for room edits, pinning, write access and note paths,
 * and reading fields out of room dictionaries. Rooms arrive as Map<String, Object> objects keyed
 * by the NSSV_ROOMDIC constants, with a documentList of maps keyed by the NSSV_SHARENOTEDIC
 * constants; the getters accept null or non-Map input and then return null, false or 0. Titles and
 * owner names are stored Base64-encoded and pass through base64Decode and base64Encode, while
 * times arrive as millisecond values read by convertDate. The network handlers report an offline
 * state and stop; otherwise they start a background task, some only after
 * NsCollaboCommand.checkCollaboInfoWithAfterAction or a yes/no dialog. At most one list fetch task
 * is referenced at a time, through s_bgTaskForGetShareViewList.
 */
package com.zenvitec.ns;

import android.content.DialogInterface;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomMode.RoomMode;
import com.zenvitec.ns.task.INsGetShareViewListCompletionAction;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetRoomTitleDate;
import com.zenvitec.ns.task.NsCollaboBgTaskForGetShareViewList;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdatePrivateFlag;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomMode;
import com.zenvitec.ns.ui.NsCollaboRoomEditDialog;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.DocumentPathListDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class NsShareViewCommand {
    /**
     * Keys of a room dictionary as returned by the share-view list; the getters below read them
     * through NsCollaboUtils.GetValue.
     */
    public static final String NSSV_ROOMDIC_KEY_ROOMID                        = "roomId";
    public static final String NSSV_ROOMDIC_KEY_TITLE                         = "title";
    public static final String NSSV_ROOMDIC_KEY_OPENDATE                      = "openDate";
    public static final String NSSV_ROOMDIC_KEY_OWNERNAME                     = "ownerName";
    public static final String NSSV_ROOMDIC_KEY_LASTMODIFYTIME                = "lastModifyTime";
    public static final String NSSV_ROOMDIC_KEY_ROOMTYPE                      = "roomType";
    public static final String NSSV_ROOMDIC_KEY_ROOMMODE                      = "roomMode";
    public static final String NSSV_ROOMDIC_KEY_CREATEDATE                    = "createDate";
    public static final String NSSV_ROOMDIC_KEY_LASTSEQUENCE                  = "lastSequence";
    public static final String NSSV_ROOMDIC_KEY_PRIVATEFLAG                   = "privateFlag";
    public static final String NSSV_ROOMDIC_KEY_SAVESIZE                      = "saveSize";
    public static final String NSSV_ROOMDIC_KEY_TRAFFIC                       = "traffic";
    public static final String NSSV_ROOMDIC_KEY_ACTIVELOGIN                   = "activeLogin";

    public static final String NSSV_ROOMDIC_KEY_DOCUMENTLIST                  = "documentList";
    /**
     * Keys of each document map inside a room's documentList; the roomId and lastSequence values
     * repeat the room-level key strings.
     */
    public static final String NSSV_SHARENOTEDIC_KEY_ROOMID                   = "roomId";
    public static final String NSSV_SHARENOTEDIC_KEY_DRIVEID                  = "driveId";
    public static final String NSSV_SHARENOTEDIC_KEY_DOCUMENTID               = "documentId";
    public static final String NSSV_SHARENOTEDIC_KEY_LASTSEQUENCE             = "lastSequence";
    public static final String NSSV_SHARENOTEDIC_KEY_CONTENTSATTRIBUTE        = "contentsAttribute";
    
    public static final String NSSV_ROOMDIC_KEY_ISOWNER                       = "isOwner";
    
    /**
     * Not a server key: handleCollaboSetPinned puts the new pinned value under this key in the map
     * it passes to its completion action.
     */
    public static final String NSSV_ROOMDIC_KEY_PINNED                        = "UpdateDicKey_Pinned"; // completionActionに渡すDictionary用のKey

	// getShareViewListのコンディション
	public static final String NSSV_SEARCHCOND_KEY_OPENDATE_START             = "startOpenDate";
	public static final String NSSV_SEARCHCOND_KEY_OPENDATE_END               = "endOpenDate";
	public static final String NSSV_SEARCHCOND_KEY_NOTUSEOPENDATE             = "includeNotUseOpenDate";
	
	// getShareViewListのソート方法
	public static final String NSSV_SORTCOND_KEY_PINNED                       = "Pinned";

    // valueForKey:kNSSV_ROOMDIC_KEY_PRIVATEFLAGのbit値チェック用
    // GetPinnedでも利用
    public static class PRIVATEFLAG {
        /**
         * Bit tested against the privateFlag value by getPinned, and the same bit used as mask and
         * flag by handleCollaboSetPinned.
         */
        public static final int PINNED                        = 0x01;
    };

	/**
	 * The running list fetch task, or null; it is set when a new task is created and cleared only
	 * by that task's own completion action, so a non-null value means a fetch is still in
	 * progress.
	 */
	static NsCollaboBgTaskForGetShareViewList s_bgTaskForGetShareViewList;
    
    // バックグランドで実行中の getShareViewListがあれば Terminate, その後、呼び出す
    public static void getShareViewList(
			final Map<String, Object> searchCond,
            final List<String> sortOrder,
    		final INsGetShareViewListCompletionAction completionAction)
    {

    	// Offline: the completion action gets failure with the offline message and no list, and no
    	// task is touched.
    	if(LbInAppPurchaseUtils.isNetworkAvailable() == false) {
    		completionAction.onCompleted(false, null, CmUtils.loadString(R.string.AnytimeNotify_Dialog_Msg_Offline)) ;
    		return;
    	}
        
    	NsCollaboCommand.checkCollaboInfoWithAfterAction(new INsCollaboAction() {
			
			@Override
			public void action(boolean checkCollaboCanceled) {
				if(checkCollaboCanceled) {
					// A cancelled collaboration check ends with failure, no list and no message.
					completionAction.onCompleted(false, null, null);
				} else {
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
						@Override
						public void run() {
							if(s_bgTaskForGetShareViewList != null) {
								// If the running task accepts the new conditions, it is left to
								// deliver them and no new task is created.
								if( s_bgTaskForGetShareViewList.setCondition(searchCond, sortOrder, completionAction) ) {
									CmLog.info("[ShareViewCommand] --- task Condition changed!");
									return;
								} else {
									CmLog.info("[ShareViewCommand] --- task cancel waiting...");
									// Otherwise the running task is cancelled and this thread
									// blocks until its completion action has cleared the static
									// field, so that two fetch tasks never overlap.
									s_bgTaskForGetShareViewList.cancel();
									
									// 実行中のTaskが完了するまでWaitする
									CmTaskManager.getInstance().suppressWaitScreen(true);
						        	
						        	// The latch and the jobCompleted list let this thread wait on
						        	// the polling job; the list covers the case where the
						        	// completion callback already ran before the await is reached.
						        	final CountDownLatch latch = new CountDownLatch(1);
						        	final List<Object> jobCompleted = new ArrayList<Object>();

						        	try {
							        	CmTaskManager.getInstance().runOnBackground(new Runnable() {
							        		
							        		@Override
							        		public void run() {
							        				// TaskをClearするまでループ(上記でCancelしているので、ここでClearされる)
							        			while(s_bgTaskForGetShareViewList != null) {
							        				try {
							        					Thread.sleep(100);
							        				} catch (InterruptedException e) {
							        					// nop
							        				}
							        			}
							        		}
							        	}, new CmTaskManager.IOnCompleted() {
											@Override
											public void onCompleted(Throwable e) {
												jobCompleted.add(new Object());
												latch.countDown();
											}
							        	});
							        	
							        	if(jobCompleted.size() == 0) {
							        		try {
							        			latch.await();
							        		} catch (InterruptedException e) {
							        			// ignore
							        		}
							        	}
						        	} finally {
						        		// The wait screen is re-enabled even if waiting throws.
						        		CmTaskManager.getInstance().suppressWaitScreen(false);
						        	}
								}
							}
                            CmLog.info("[ShareViewCommand] --- new Task Start!");
                            // The completion action only clears the static field; results reach
                            // the caller through the completionAction passed to setCondition.
                            s_bgTaskForGetShareViewList = new NsCollaboBgTaskForGetShareViewList(new INsCollaboAction() {
                                @Override
                                public void action(boolean checkCollaboCanceled) {
                                    CmLog.info("[ShareViewCommand] --- task clear.");
                                    s_bgTaskForGetShareViewList = null;
                                }
                            });
                            
                            // The task runs only when it accepts the conditions; otherwise it
                            // stays referenced without running.
                            if( s_bgTaskForGetShareViewList.setCondition(searchCond, sortOrder, completionAction) ) {
                            	s_bgTaskForGetShareViewList.doInBackground();
                            }
						}
					},null,null);
				}
			}
		});
    }

    // sortOrder作成
    public static String createSortParam(String orderBy, boolean isDesc) {

        // Builds a JSON object string for one sort key, for example createSortParam("Pinned",
        // true) gives { "orderBy":"Pinned", "direction":"DESC" }; orderBy is inserted as given,
        // without escaping.
        String DIR_DESC = "DESC";
        String DIR_ASC = "ASC";
        
        return String.format("{ \"orderBy\":\"%s\", \"direction\":\"%s\" }", 
                orderBy, isDesc ? DIR_DESC : DIR_ASC);
    }
    
	//--------------------------------------------------------
	// Room Edit Event Handler ( Callback )
	//--------------------------------------------------------

    public static void handleCollaboRoomEdit(String roomId, String preTitle, Date preDate, final INsShareViewCommandCompletionAction completionAction) {
    	// Opens the room edit dialog with the given values; with no preDate the dialog starts at
    	// today's midnight and m_hasDate is false, so it can tell "no date" from a chosen date.
    	final NsCollaboRoomEditDialog dlg = new NsCollaboRoomEditDialog();
    	dlg.m_roomId = roomId;
    	dlg.m_title = preTitle;
    	dlg.m_hasDate = preDate != null;
    	dlg.m_date = (preDate != null) ? preDate : NsShareViewCommand.clearHoursDate(new Date());
    	dlg.m_completionAction = completionAction;
        
    	// Needs a current activity from UiCurrentActivityManager; no network check is made here.
    	dlg.show(UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "NsCollaboRoomEditDialog");
	}
	
	/**
	 * Online path: after the collaboration check passes, a background task fetches the room title
	 * and date for roomId; the task is given no completion action, and a cancelled check ends
	 * silently.
	 */
	public static void handleCollaboRoomEdit(final String roomId) {
		if(LbInAppPurchaseUtils.isNetworkAvailable() == false) {
	   		CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), 
	   				R.string.AnytimeNotify_Dialog_Msg_Offline, R.string.ShareView_Menu_RoomInfo, null);
			return;
		}
	   	
	    NsCollaboCommand.checkCollaboInfoWithAfterAction(new INsCollaboAction() {
	    	public void action(boolean checkCollaboCanceled) {
	    		
	    		if(checkCollaboCanceled) {
	    			return;
	    		}
	    		
	    		NsCollaboBgTaskForGetRoomTitleDate bgTaskForGetRoomTitleDate = new NsCollaboBgTaskForGetRoomTitleDate(null);	    		
	    		bgTaskForGetRoomTitleDate.roomId = roomId;
	    		bgTaskForGetRoomTitleDate.doInBackground();
	    	}
	    });
	}
    
    public static void handleCollaboRoomEdit() {
    	// Edits the room the collaboration manager currently holds.
    	handleCollaboRoomEdit(NsCollaboManager.getInstance().roomId());    	
	}
    
	/**
	 * Sets or clears only the pinned bit of the room's private flag on the server; offline, a
	 * dialog is shown and completionAction, if given, gets failure.
	 */
	public static void handleCollaboSetPinned(String roomId, final boolean value, final INsShareViewCommandCompletionAction completionAction) {
		if(LbInAppPurchaseUtils.isNetworkAvailable() == false) {
	   		CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), 
	   				R.string.AnytimeNotify_Dialog_Msg_Offline, value ? R.string.ShareView_Menu_PrivateFlag_On : R.string.ShareView_Menu_PrivateFlag_Off, null);
            if(completionAction != null) {
                completionAction.onCompleted(false, null);
            }
			return;
		}
        
		final NsCollaboBgTaskForUpdatePrivateFlag bgTaskForUpdatePrivateFlag = new NsCollaboBgTaskForUpdatePrivateFlag(new INsCollaboAction() {
			
			@Override
			public void action(boolean checkCollaboCanceled) {
				if(completionAction != null) {
                    // On success the completion action gets true and a map holding the new pinned
                    // value under NSSV_ROOMDIC_KEY_PINNED; on cancellation it gets false and null.
                    Map<String, Object> pdlgParam = null;
                    if(checkCollaboCanceled == false) {
                        pdlgParam = new HashMap<String, Object>();
                        pdlgParam.put(NSSV_ROOMDIC_KEY_PINNED, value);
                    }
                    completionAction.onCompleted(checkCollaboCanceled == false, pdlgParam);
				}
			}
		});
		
		bgTaskForUpdatePrivateFlag.roomId = roomId;
		// With mask 1 only the PRIVATEFLAG.PINNED bit is changed: value true sends flag 1, false
		// sends flag 0.
		bgTaskForUpdatePrivateFlag.flag = value ? 1 : 0;
		bgTaskForUpdatePrivateFlag.mask = 1;	// mask値 PIN

		bgTaskForUpdatePrivateFlag.doInBackground();
	}
	
    public static void handleCollaboDisableWriteAccess(final String roomId, final INsShareViewCommandCompletionAction completionAction) {
        // Switches the room to read-only after the user confirms msgId.
        changeRoomMode(roomId, RoomMode.READONLY, R.string.ShareMenu_Disable_WriteAccess, R.string.UpdateRoomMode_Msg_For_ReadOnly, completionAction);
    }

    public static void handleCollaboEnableWriteAccess(final String roomId, final INsShareViewCommandCompletionAction completionAction) {
        // Switches the room back to free writing after the user confirms msgId.
        changeRoomMode(roomId, RoomMode.FREE, R.string.ShareMenu_Enable_WriteAccess, R.string.UpdateRoomMode_Msg_For_Free, completionAction);
    }

    /**
     * Shared by the two write-access handlers: titleId heads the offline dialog, msgId is the
     * confirmation text, and the update task is only created inside the dialog's click listener.
     */
    public static void changeRoomMode(final String roomId, final RoomMode roomMode, int titleId, int msgId, final INsShareViewCommandCompletionAction completionAction) {
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();

		if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
			CmUtils.confirmDialog(activity,
					R.string.AnytimeNotify_Dialog_Msg_Offline, titleId, null);
			if (completionAction != null) {
				// Offline reports failure at once; no dialog asking for confirmation is shown.
				completionAction.onCompleted(false, null);
			}
			return;
		}

		CmUtils.yesNoDialog(activity, msgId, 0 , new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				NsCollaboBgTaskForUpdateRoomMode bgTaskForUpdateRoomMode = new NsCollaboBgTaskForUpdateRoomMode(
						new INsCollaboAction() {

							@Override
							public void action(boolean checkCollaboCanceled) {
								if (completionAction != null) {
									// Success is reported only when the task's action was not
									// cancelled; no result map is passed.
									completionAction.onCompleted(
											checkCollaboCanceled == false, null);
								}
							}
						});

				bgTaskForUpdateRoomMode.roomId = roomId;
				bgTaskForUpdateRoomMode.roomMode = roomMode;
				bgTaskForUpdateRoomMode.doInBackground();
			}

		}, false);
	}
	
    /**
     * Shows a dialog listing the path of each document map in infos; entries that are not maps are
     * skipped.
     */
    public static void handleCollaboShareNotePath(List<Object> infos) {
    	DocumentPathListDialog dlg = new DocumentPathListDialog();
		dlg.setDlgTitleResourceId(R.string.ShareView_Menu_ShareNote_Path);
		
		for (Object el : infos) {
			if(el instanceof Map) {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Map<String, Object> elm = (Map) el;
				String driveId = null;
				Object obj = NsCollaboUtils.GetValue(elm, NSSV_SHARENOTEDIC_KEY_DRIVEID);
				if(obj != null) {
					// A drive id whose CmUtils.toInt value is 0 is passed as null, so "0" adds no
					// drive while "5" passes "5".
					driveId = (CmUtils.toInt(obj) != 0) ? CmUtils.toString(obj) : null;
				}

				// The document id is cast to String, so a non-String value there throws
				// ClassCastException.
				String docId = (String) NsCollaboUtils.GetValue(elm, NSSV_SHARENOTEDIC_KEY_DOCUMENTID);
				dlg.addPathInfoWithDriveId(driveId, docId);
			}
		}
		dlg.show( UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "NsDocumentPathListDialog");
	}

	//--------------------------------------------------------
	// Values access
	//--------------------------------------------------------
	/**
	 *  引数で渡した日時のDate型のオブジェクトを返す(秒・ミリ秒は0).
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 */
	public static Date createLocalDateTime(int year, int month, int day,int hour, int minute) {
		// Uses the default time zone; month is Calendar's zero-based month, so (2020, 0, 15, 9,
		// 30) means 15 January 09:30:00.000.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, 0);
		// Calendar.set leaves milliseconds from getInstance's current time, so they are cleared
		// separately.
		cal.clear(Calendar.MILLISECOND);
		return cal.getTime();
	}

	/**
	 * Date型のオブジェクトから時刻情報を投げ捨てて
	 * 0時0分0秒0ミリ秒にセットしたオブジェクトを返す.
	 * @param localDate
	 */
	public static Date clearHoursDate(Date localDate) {
		// Example: 14:35:20.123 on a day becomes 00:00:00.000 of the same day in the default time
		// zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(localDate);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.clear(Calendar.MILLISECOND);
		return cal.getTime();

	}

	/**
	 * Date型のオブジェクトから秒情報を投げ捨てて0秒にセットしたオブジェクトを返す.
	 * @param localDate
	 */
	public static Date clearSecondsDate(Date localDate) {
		// Example: 14:35:20.123 becomes 14:35:00.000; hour and minute are kept.
		Calendar cal = Calendar.getInstance();
		cal.setTime(localDate);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
		cal.clear(Calendar.MILLISECOND);
		return cal.getTime();
	}

	/**
	 * Date型のオブジェクトの分を繰り上げて、次の正時(0分0秒)にセットしたオブジェクトを返す.
	 * nullの場合はnullを返す.
	 * @param date
	 */
	public static Date roundMinutesDate(Date date) {

		// A null date is returned unchanged.
		if (date == null)
			return date;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The hour is added before truncating, so 10:20 becomes 11:00 and an exact 10:00:00 also
		// moves on to 11:00; 23:40 rolls over to 00:00 of the next day.
		cal.add(Calendar.HOUR, 1);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), 0, 0);
		cal.clear(Calendar.MILLISECOND);
		return cal.getTime();
	}

	/**
	 * Date型のオブジェクトからミリ秒値に変換
	 * @param date    Date型日付オブジェクト
	 * @return    ミリ秒値(nullの場合は-1)
	 */
	public static long convertDateFromDate(Date date) {
		// Null maps to -1, the value convertDate treats as no date.
		if (date == null)
			return -1;

		return date.getTime();
	}

	/**
	 * Unixtime(ミリ秒)からDate型のオブジェクトに変換
	 * @param seconds    Unixtime(ミリ秒)値
	 * @return    Date型日付オブジェクト
	 */
    public static Date convertDate(Object seconds) {
		if(seconds != null) {
			// The value's text must be a whole number; Long.parseLong throws NumberFormatException
			// otherwise, and that is not caught here.
			long conv = Long.parseLong(seconds.toString());
			if(conv >= 0) {
				// Negative values give null; the millisecond value is divided by 1000 before the
				// conversion, so 1500 becomes 1 second and the milliseconds are dropped.
				return TimeUtils.unixtime2datetime(conv / 1000);
			}
		}
		return null;
	}
	
    //--------------------------------------------------------
	// Utility Methods
	//--------------------------------------------------------
	/**
	 * BOS(Base64)からデコードしてStringを返す.
	 * @param target    対象のString(BOS)
	 * @return    String
	 */
	public static String base64Decode(String target) {

		// Null or empty input returns an empty string rather than null.
		String ret = "";

		if (target != null && target.length() > 0) {

			// BASE64でデコード
			byte[] data = Base64.decode(target, Base64.DEFAULT);

			// byte配列からStringに変換
			try {
				// The decoded bytes are read as UTF-8.
				ret = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsShareViewCommand.Base64decode");
			}
		}
		return ret;
	}

	/**
	 * Stringを入力とし、BASE64でエンコードしてStringを返す.
	 * @param param    エンコード対象のString
	 * @return    String
	 */
	public static String base64Encode(String param) {
		// Null or empty input returns an empty string; setTitle therefore stores "" for a null
		// title.
		String res = "";
		if (param != null && param.length() > 0) {

			try {
				// Base64.DEFAULT does not set NO_WRAP, so the encoded text contains line breaks,
				// including a trailing newline.
				byte[] applied = Base64.encode(param.getBytes("UTF-8"), Base64.DEFAULT);
				res = new String(applied, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsShareViewCommand.Base64encode");
			}
		}
		return res;
	}

	/**
	 * Roomからドキュメントリストを取得する
	 * @param roomDic    NsShareViewCommandクラスのシェア情報Object
	 * @return    NsShareViewCommandClassのドキュメントリストObject
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getDocumentList(Object roomDic) {

		// Returns null for null or non-Map rooms and also when the room has no documentList.
		if (roomDic == null || roomDic instanceof Map == false)
			return null;

		return (List<Object>) NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_DOCUMENTLIST);
	}

	/**
	 * Roomに含まれる以下情報をDictionaryにセットして返す
	 *   kNSSV_SHARENOTEDIC_KEY_DOCUMENTID;
	 *   kNSSV_SHARENOTEDIC_KEY_DRIVEID;
	 * 
	 * @param documentList    NsShareViewCommandのドキュメントList
	 * @param targetShareDriveOnly    パラメータ
	 * @return    上記key値を持ったDictionary
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDocInfo(List<Object> documentList, boolean targetShareDriveOnly) {

		// Picks the document with the highest lastSequence and returns its id, plus its drive id
		// when that is non-zero; an empty list or no eligible document gives null, never an empty
		// map.
		if (documentList == null)
			return null;

		Map<String, Object> ret = new HashMap<String, Object>();

		String tempDocumentId = null;
		String tempDriveId = null;
		Long tempSeq = null;

	    Iterator<Object> keys = documentList.iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			if (key instanceof Map == false)
				continue;

			Map<String, Object> document = (Map<String, Object>)key;

			Object obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_DRIVEID);

			// targetShareDriveOnly = TRUE の場合は、obj=null , 0のものはスキップ
			if (targetShareDriveOnly) {
				// Only applies when targetShareDriveOnly is true: documents with no drive id or a
				// drive id of 0 are not candidates.
				if (obj == null || (CmUtils.toInt(obj) == 0)) {
					continue;
				}
			}

			obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_LASTSEQUENCE);
			if (obj != null) {
				// A lastSequence that cannot be read falls back to -1, so it still counts as a
				// candidate but loses to any readable value.
				Long seq = CmUtils.toLong(obj, -1L);
				// Strict greater-than keeps the first document on ties. Example: sequences 3 (doc
				// A, drive 0) then 7 (doc B, drive 5) give documentId B and driveId "5".
				if ((tempSeq == null) || seq > tempSeq) {
					obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_DOCUMENTID);
					// A document without an id cannot win, and it leaves tempSeq unchanged, so a
					// lower later document can still be picked.
					if (obj != null) {
						tempDocumentId = CmUtils.toString(obj);
						obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_DRIVEID);
						// A winner with no drive id resets tempDriveId, so an earlier
						// winner's drive id does not remain.
						tempDriveId = null;
						if (obj != null && (CmUtils.toInt(obj) != 0)) {
							tempDriveId = CmUtils.toString(obj);
						}
						tempSeq = seq;
					}
				}
			}

		}

		// tempDocumentId が設定された場合はサーチ成功
		if (tempDocumentId != null) {
			ret.put(NSSV_SHARENOTEDIC_KEY_DOCUMENTID, tempDocumentId);
			// The drive id key is omitted when the winner had no non-zero drive id.
			if (tempDriveId != null) {
				ret.put(NSSV_SHARENOTEDIC_KEY_DRIVEID,tempDriveId);
			}
			return ret;
		}
		return null;
	}

	/**
	 * 対象のRoomが引数の内容を含むかどうかをBOOL値で返す
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @param docId    対象のドキュメントID
	 * @return    BOOL値
	 */
    @SuppressWarnings("unchecked")
	public static boolean isEqualDocId (Object roomDic, String docId) {
        // True only if some document map with a lastSequence has a documentId equal to docId; null
        // room or docId gives false.
        if (roomDic != null && docId != null && roomDic instanceof Map) {
        	Object obj = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_DOCUMENTLIST);
        	if(obj != null) {
        		List<?> documentList = (List<?>)obj;
		        Iterator<?> keys = documentList.iterator();
        		while(keys.hasNext()) {
        			Object key = (Object)keys.next();
        			if (key instanceof Map == false) {
	        			continue;
        			}
		
        			Map<String, Object> document = (Map<String, Object>)key;
        			obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_LASTSEQUENCE);	
        			// Documents without a lastSequence are never matched, even if their id equals
        			// docId.
        			if(obj != null) {
						String roomDocId = (String) NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_DOCUMENTID);
						if(roomDocId != null && docId.equals(CmUtils.toString(roomDocId))) {
							return true;
        				}
        			}
        		}
        	}
        }
        return false;
    }
	
	//--------------------------------------------------------
	// Getter / Setter
	//--------------------------------------------------------
    
    /**
     *  対象のRoomの編集日時を返す
     * @param roomDic    対象のRoomObject(Dictionary)
     * @return    Date型日付オブジェクト
     */
    public static Date getUpdate(Object roomDic) {
        // Reads lastModifyTime as milliseconds through convertDate; missing or negative values
        // give null.
        if (roomDic != null && roomDic instanceof Map) {        
        	Object obj = NsCollaboUtils.GetValue((Map<String,Object>) roomDic, NSSV_ROOMDIC_KEY_LASTMODIFYTIME);
        	if(obj != null) {
		        return NsShareViewCommand.convertDate(obj);
        	}
        }
        return null;
	}
	
	/**
	 *  対象のRoomのオープン日を返す
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @return 　Date型日付オブジェクト
	 */
	public static Date getOpenDate (Object roomDic) {
        // Reads openDate as milliseconds through convertDate; missing or negative values give
        // null.
        if (roomDic != null && roomDic instanceof Map) {
        	Object ret = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_OPENDATE);
			if(ret != null) {
				return NsShareViewCommand.convertDate(ret);
			}
		}
		return null;
	}

	/**
	 *  対象のRoomのオーナー名を返す
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @return    String型のオーナー名
	 */
	public static String getOwnerName(Object roomDic) {
        // The owner name is stored Base64-encoded; a present but empty value decodes to "".
        if (roomDic != null && roomDic instanceof Map) {
        	Object ret = NsCollaboUtils.GetValue((Map<String,Object>) roomDic, NSSV_ROOMDIC_KEY_OWNERNAME);
			if(ret != null) {
				return base64Decode(CmUtils.toString(ret));
			}
		}
		return null;
	}

	/**
	 * 対象のRoomの参加人数を返す
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @return    int型の参加人数
	 */
	public static int getEntry(Object roomDic) {
	    // Returns the activeLogin count as an int, 0 when absent.
	    if (roomDic != null && roomDic instanceof Map) {
	        Object entry = NsCollaboUtils.GetValue((Map<String,Object>) roomDic, NSSV_ROOMDIC_KEY_ACTIVELOGIN);
	        if(entry != null) {
	            return CmUtils.toInt(entry);
	        }
	    }
	    return 0;
	}
    
    /**
     *  対象のRoomのタイトルを返す
     * @param roomDic    対象のRoomObject(Dictionary)
     * @return    String型のタイトル
     */
    public static String getTitle(Object roomDic) {
        // The title is stored Base64-encoded; a present but empty value decodes to "" while a
        // missing one gives null.
        if (roomDic != null && roomDic instanceof Map) {
            Object title = NsCollaboUtils.GetValue((Map<String,Object>) roomDic, NSSV_ROOMDIC_KEY_TITLE);
        	if(title != null) {
                return base64Decode(CmUtils.toString(title));
        	}
        }
        return null;
	}

	/**
	 *  対象のRoomのタイトルを設定する
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @param title    タイトル
	 */
	@SuppressWarnings("unchecked")
	public static void setTitle (Object roomDic, String title ) {
        // Writes the title back Base64-encoded into the same map, so getTitle reads it decoded;
        // non-Map rooms are ignored.
        if (roomDic != null && roomDic instanceof Map) {
            ((Map<String,Object>) roomDic).put(NSSV_ROOMDIC_KEY_TITLE, base64Encode(title));
        }
	}

	/**
	 *  対象のRoomのルームIDを返す
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @return    String型のルームID
	 */
	public static String getRoomId(Object roomDic) {
        // The room id is returned as text through CmUtils.toString, null when absent.
        if (roomDic != null && roomDic instanceof Map) {
			Object roomId = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_ROOMID);
        	if(roomId != null) {
                return CmUtils.toString(roomId);
			}
		}
		return null;
	}

	/**
	 *  対象のRoomのPinnedフラグを返す
	 * @param roomDic    対象のRoomObject(Dictionary)
	 * @return    BOOL型のPin
	 */
	public static boolean getPinned(Object roomDic) {
        // Tests the PINNED bit of privateFlag: a flag of 3 gives true, 2 gives false, and a
        // missing flag gives false.
        if (roomDic != null && roomDic instanceof Map) {
        	Object ret = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_PRIVATEFLAG);
			if(ret != null) {
				return CmUtils.toBool(CmUtils.toInt(ret) & PRIVATEFLAG.PINNED);
        	}
        }
        return false;
	}

	/**
	 * 対象のRoomのisOwnerを返す
	 * 
     * @param roomDic    対象のRoomObject(Dictionary)
     * @return    BOOL型のisOwner
     */
	public static boolean getIsOwner(Object roomDic) {
        // A missing isOwner value gives false.
        if (roomDic != null && roomDic instanceof Map) {
        	Object ret = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_ISOWNER);
        	if( ret != null) {
        		return CmUtils.toBool(ret);
    		}
        }
    	return false;
	}
	
    /**
     * 対象のRoomのRoomModeからReadOnlyかどうかを返す.
     * @param roomDic    対象のRoomObject(Dictionary)
     * @return 書き込み禁止モードならtrue
     */
    public static boolean getIsReadOnly(Object roomDic) {
        boolean isReadOnly = false;
        
        if (roomDic != null && roomDic instanceof Map) {
            Object roomMode = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_ROOMMODE);
            if(roomMode != null) {
                // Compares with the ordinal of RoomMode.READONLY, so the stored number must follow
                // the enum's declaration order; any other or missing mode counts as writable.
                if(CmUtils.toInt(roomMode) == RoomMode.READONLY.ordinal()) {
                    isReadOnly = true;
                }
            }
        }
        return isReadOnly;
    }
    
	//--------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------
	/**
	 * 対象のRoomの記事が変更された場合に真 に、されていない場合に偽 を返す
	 * @param    roomDic 対象のRoomObject(Dictionary)
	 * @return    BOOL値
	 */
	@SuppressWarnings("unchecked")
	public static boolean hasChange(Object roomDic) {
        // Returns false for null or non-Map rooms; otherwise compares the room's lastSequence with
        // the highest lastSequence among its documents.
        if (roomDic != null && roomDic instanceof Map){
        	Map<String, Object> room = (Map<String, Object>) roomDic;

        	Object obj = NsCollaboUtils.GetValue(room, NSSV_ROOMDIC_KEY_DOCUMENTLIST);
	        int seqByDoc = 0;
	        Long updateSeq = null;
	        
        	if(obj != null) {
		        Iterator<Object> keys = ((List<Object>)obj).iterator();
        		while(keys.hasNext()) {
        			Object key = keys.next();
			        if(key instanceof Map == false) {
			        	continue;
			        }
		        
			        Map<String, Object> document = (Map<String, Object>)key;
			        obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_LASTSEQUENCE);
			        if(obj != null) {
                        // updateSeq ends as the highest document sequence, and seqByDoc counts how
                        // often that maximum rose; only whether it is zero is used.
                        if(updateSeq != null) {
                            if(CmUtils.toLong(obj, -1L) <= updateSeq)
                                continue;
                        }
                        updateSeq = CmUtils.toLong(obj, -1L);
                        seqByDoc++;
	        		}
	        	}
        	}
	        
        	// When no document carries a lastSequence, the room is treated as changed.
        	if (seqByDoc == 0) {
        		// ドキュメント一覧を保持しない
        		return true;
        	}

        	obj = NsCollaboUtils.GetValue(room, NSSV_ROOMDIC_KEY_LASTSEQUENCE);
        	// Example: document sequences 4, 9 and 6 give 9; a room lastSequence of 10 returns
        	// true, 9 returns false, and a missing room sequence returns false.
        	if (obj != null && CmUtils.toLong(obj, -1L) > updateSeq) {
	        	return true;
	        }
        }

        return false;
    }

	/**
	 * 対象のドキュメントが保護されているかどうかを返す
	 * @param roomDic    Room (Dictionary)
	 * @param docId    ドキュメントID
	 * @return    BOOL型の保護されていれば真、されていない場合は偽
	 */
    @SuppressWarnings("unchecked")
	public static boolean isProtected(Object roomDic, String docId) {
        // Looks for the document map with lastSequence whose documentId equals docId and returns
        // bit 1 of its contentsAttribute; null inputs or no match give false.
        if (roomDic != null && docId != null && roomDic instanceof Map) {
            Object obj = NsCollaboUtils.GetValue((Map<String, Object>) roomDic, NSSV_ROOMDIC_KEY_DOCUMENTLIST);
            if(obj != null) {
                List<?> documentList = (List<?>) obj;
                Iterator<?> keys = documentList.iterator();
                while(keys.hasNext()) {
                    Object key = (Object) keys.next();
                    if(key instanceof Map == false)
                        continue;
                    
                    Map<String, Object> document = (Map<String, Object>) key;
                    obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_LASTSEQUENCE);
                    if(obj != null) {
						String roomDocId = (String) NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_DOCUMENTID);
						if(roomDocId != null && docId.equals(CmUtils.toString(roomDocId))) {
							obj = NsCollaboUtils.GetValue(document, NSSV_SHARENOTEDIC_KEY_CONTENTSATTRIBUTE);
							// A match without contentsAttribute does not end the search, so a
							// later document with the same id can still decide the result.
							if(obj != null) {
								return CmUtils.toBool((CmUtils.toInt(obj) & 1));
                    }
                }
                    }
                }
            }
        }
        return false;
    }
}
