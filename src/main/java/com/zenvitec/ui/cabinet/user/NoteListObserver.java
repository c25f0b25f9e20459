/*
 * Relays note-list refresh requests to one registered NoteListViewFragment through a process-wide
 * singleton, and holds a request back while that fragment is not resumed. The fragment is expected
 * to call onCreate, then onResume and onPause as it goes, and a pending request is delivered as
 * update(null, null) on the next resume.
 */
package com.zenvitec.ui.cabinet.user;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.ui.cabinet.NoteListViewFragment;

import java.util.Locale;

/**
 * ノートリスト更新通知
 */
public class NoteListObserver {
	
	NoteListObserver() {		
	}
	
	private static NoteListObserver sInstance = new NoteListObserver();
	public static NoteListObserver getInstance() {
		return sInstance;
	}
	
	private boolean mResumed = false;
	private NoteListViewFragment mObserver = null;
	private boolean mNeedUpdate = false;
	
	public void notifyRequest(final String driveId, final String docId) {
		CmTaskManager mgr = CmTaskManager.getInstance();
		// Calls from other threads post themselves to the UI thread and return, so the flags are
		// only changed there.
		if (!mgr.isUIThread()) {
			mgr.safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					notifyRequest(driveId, docId);
				}
			});
			return;
		}
		mNeedUpdate = true;
		if (mResumed && (mObserver != null)) {
			// 表示中の場合はこちらから更新をトリガー
			update(driveId, docId);
		}
	} 
	
	public void update(String driveId, String docId) {
		if(mObserver != null && mResumed) {
			mNeedUpdate = false;
			mObserver.update(driveId, docId);
		} else {
			//更新できない状態で呼ばれた場合は状態を添えて例外
			String strMsg = String.format(
					Locale.getDefault(),
					"NoteListObserver: observer=%s, resumed=%s, update=%s",
					mObserver != null, 
					mResumed, 
					mNeedUpdate);
			// Callers must make sure an observer is registered and resumed; otherwise this throws,
			// with all three flags in the message.
			throw new IllegalStateException(strMsg);
		}
	}
	
	public void onCreate(NoteListViewFragment o) {
		mObserver = o;
		// Marking an update as pending makes the first onResume refresh the newly registered
		// fragment.
		mNeedUpdate = true;
		mResumed = false;
	}
	
	public void onResume() {
		mResumed = true;
		if(mNeedUpdate) {
			if(mObserver != null) {
				update(null, null);
			}
		}
	}
	
	public void onPause() {
		mResumed = false;
	}
}
