/*
 * Tracks which collaboration users are editing which text units in a shared document, and reflects
 * that in on-page labels and a per-unit "other user editing" flag. When local focus moves between
 * units, the manager publishes an "editTextUnit" user property through the main sheet's direction
 * manager. Property-change events from other users add or remove entries in the edit-user list.
 * Entries only drive UnTextEditUserInfoView labels and unit flags for units registered as being on
 * the current page. onDocumentEditStart hooks the idle, user-info and property-change listeners
 * only for collaborative documents, and onDocumentEditEnd undoes them. A user-info change
 * schedules a delayed recheck that drops entries whose users have left.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.ns.INsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsUserPropertyChangedEvent;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnTextUnitStateManager implements INsCollaboUserInfo, CmTaskManager.IOnIdleProcess {
	/**
	 * An "editTextUnit" value that starts with this marker means the user left the unit named by
	 * the rest of the string; a value without it means the user started editing that unit.
	 */
	public static final String MMJUNTEXT_STATEMANAGER_LOSTFOCUSPREFIX		= "[!lostfocus]";
	
	/**
	 * Created on the first call to sharedInstance and kept for the life of the process.
	 */
	private static UnTextUnitStateManager s_sharedInstance;
	
	/**
	 * Kept so onDocumentEditEnd can unregister the same handler; being non-null also stops
	 * onDocumentEditStart from registering a second one.
	 */
	private ICmEventHandler<NsUserPropertyChangedEvent> _userPropertyChangedListener	= null;
	
	/**
	 * Raised through setCollaboModifiedFlagOnIdle and consumed by onIdle, which sends the focused
	 * unit's data once and lowers it again.
	 */
	boolean _collaboModifiedOnIdle;
	/**
	 * Weak, so this manager does not keep a unit alive; after collection get() yields null, which
	 * every caller treats as "no focus".
	 */
	private WeakReference<UnTextUnit> _focusTextUnit	= new WeakReference<UnTextUnit>(null);
	/**
	 * Pairs of unit id and edit user id, including the local user's own pair. Copy-on-write lets
	 * lookups iterate a snapshot while other paths remove entries. Compound add/remove steps also
	 * lock on the list.
	 */
	private List<UnTextUnitEditUserInfo> _editUserInfoArray	= new CopyOnWriteArrayList<UnTextUnitEditUserInfo>();
	/**
	 * Unit id to unit, filled only by addTextUnitInPage. Labels and flags are applied only to
	 * units found here.
	 */
	private HashMap<String, UnTextUnit> _textUnitsInCurrentPage		= new HashMap<String, UnTextUnit>();
	
	/**
	 * Set by the first onDocumentEditStart before the collaborative check, so later start calls
	 * return early even for a non-collaborative document.
	 */
	private boolean _docEditting	= false;
	private Timer _editUserCheckTimer	= null;
	
	public static UnTextUnitStateManager sharedInstance()
	{
		if (s_sharedInstance == null) {
			s_sharedInstance = new UnTextUnitStateManager();
		}
		
		return s_sharedInstance;
	}
	
	private UnTextUnitStateManager()
	{
	}
	
	// INsCollaboUserInfo implementation
	@Override
	public void updateCollaboUserInfo()
	{
		// Called when the collaboration user list changes; schedules the delayed stale-user check.
		checkEditUserEnabled();
	}	
	
	// CmTaskManager.IOnIdleProcess implementation
	public void onIdle()
	{
		// Sends at most once per raised flag, and only while a unit still has focus; otherwise the
		// flag stays raised for a later idle pass.
		UnTextUnit focusUnit	= focusTextUnit();
		if (focusUnit != null) {
			if (_collaboModifiedOnIdle) {
				_collaboModifiedOnIdle	= false;
				
				focusUnit.sendTextUnitData();
			}
		}
	}
	
	/**
	 * Handles three cases. An empty key removes every entry of the sending user. "editTextUnit"
	 * adds or removes one entry. "privateLayer" asks the label view to recheck its layer. Nothing
	 * happens without a direction manager, and a null key matches none of the branches.
	 */
	private void handleCollaboPropertyChanged(final NsUserPropertyChangedEvent event)
	{
		NtEditorWindowController wc	= NtEditorWindowController.getInstance();
		NtNoteController noteController	= (wc != null) ? wc.getMainSheet() : null;
		NsDirectionManager dirMan	= (noteController != null) ? noteController.getDirectionManager() : null;
		if (dirMan == null) {
			return;
		}
		
		if (event.getKey() != null && event.getKey().isEmpty()) {
			// 消す
			if (_editUserInfoArray != null && _editUserInfoArray.size() > 0) {
				String userId	= event.getUserInfo().userId;
				// Walks backwards because removeEditUserInfo deletes entries during the loop;
				// lower indices are unaffected by a removal.
				for (int index	= (_editUserInfoArray.size() - 1);index >= 0; index--) {
					UnTextUnitEditUserInfo userInfo	= _editUserInfoArray.get(index);
					if (userInfo != null) {
						String editUserId	= userInfo.getEditUserId();
						if (editUserId != null && editUserId.equals(userId)) {
							removeEditUserInfo(userInfo.getUnitId(), userId);
						}
					}
				}
			}
		} else if ("editTextUnit".equals(event.getKey())) {
			// The update is handed to the direction manager's receive invoker rather than applied
			// inline on the event's thread.
			dirMan.receiveInvoker().invoke(new Runnable() {
				@Override
				public void run()
				{
					String unitId	= event.getValue();
					boolean   isAdd	   = true;				
					// Worked example: "[!lostfocus]u12" has the prefix at index 0, so unitId
					// becomes "u12" and the entry is removed. Plain "u12" adds the entry (u12,
					// sender).
					String    prefix   = unitId.indexOf("[!lostfocus]") == 0 ? "[!lostfocus]" : "";
					if( !prefix.isEmpty() ) {
						unitId	= unitId.substring(prefix.length());
						isAdd	= false;
					}					
					String userId	= event.getUserInfo().userId;
				
					if (isAdd) {
						addEditUserInfo(unitId, userId);
					} else {
						removeEditUserInfo(unitId, userId);
					}	
				}
			});
		} else if ("privateLayer".equals(event.getKey()) ) {
			dirMan.receiveInvoker().invoke(new Runnable() {
				@Override
				public void run()
				{
					UnTextEditUserInfoView userInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
					if (userInfoView != null) {
						userInfoView.checkTargetLayer();
					}
				}
			});
		}
	}
	
	// public methods
	public UnTextUnit focusTextUnit()
	{
		return _focusTextUnit.get();
	}
	
	/**
	 * Publishes "end" for the old unit and "start" for the new one only when they differ. Setting
	 * the same unit again publishes nothing. Passing null only ends the old unit's editing.
	 */
	public void setFocusTextUnit( UnTextUnit focusTextUnit ) {
		UnTextUnit oldFocusUnit	= focusTextUnit();
		
		// 編集終了
		if( oldFocusUnit != null && (oldFocusUnit != focusTextUnit) ) {
			changeEditStateProperty( oldFocusUnit, false );
		}

		// 旧文字ユニットの参照を削除
		_focusTextUnit.clear();
		_focusTextUnit	= new WeakReference<UnTextUnit>(focusTextUnit);
		
		// 編集開始
		UnTextUnit newFocusUnit	= focusTextUnit();
		if( newFocusUnit != null && (oldFocusUnit != newFocusUnit) ) {
			changeEditStateProperty( newFocusUnit, true );
		}
	}
	
	public boolean isVerticalWriting()
	{
		// With no focused unit the answer is horizontal (false).
		UnTextUnit focusTextUnit	= focusTextUnit();
		if (focusTextUnit == null) {
			return false;
		}
		
		return focusTextUnit.getTextModel().getVerticalWriting();
	}
	
	public void setCollaboModifiedFlagOnIdle( boolean onIdle )
	{
		_collaboModifiedOnIdle	= onIdle;
	}
	
	/**
	 * 編集中フラグセット
	 * @param targetTextUnit
	 * @param stateEdit
	 */
	public void changeEditStateProperty( UnTextUnit targetTextUnit, boolean stateEdit ) {
		String unitId	= targetTextUnit.getUnitId();
		changeEditStatePropertyWidthUnitId( unitId, stateEdit );
	}
	/**
	 * Sets the local user's "editTextUnit" property: the plain id when editing starts, and the
	 * lost-focus prefix plus id when it ends. Other clients parse this in
	 * handleCollaboPropertyChanged. Does nothing when the main sheet has no direction manager.
	 */
	private void changeEditStatePropertyWidthUnitId( final String unitId, boolean stateEdit ) {
		NtEditorWindowController wc	= NtEditorWindowController.getInstance();
		NtNoteController noteController	= (wc != null) ? wc.getMainSheet() : null;

		NsDirectionManager dirMan	= (noteController != null) ? noteController.getDirectionManager() : null;
		if( dirMan == null ) {
			return;
		}
		
		String  newUnitId    =  new String(unitId);
		dirMan.changeUserProperty("editTextUnit", stateEdit ? newUnitId : UnTextUnitStateManager.MMJUNTEXT_STATEMANAGER_LOSTFOCUSPREFIX + newUnitId);
	}
	
	/**
	 * Registers a unit only in a collaborative document, when it has a unit id, and, if a page
	 * controller is given, only when that controller is the current page; a null controller skips
	 * the page check. If entries already exist for the unit, it shows their labels and raises the
	 * unit's flag.
	 */
	public void addTextUnitInPage(UnTextUnit unit, DfPageController checkPageController)
	{
		NtEditorWindowController wc	= NtEditorWindowController.getInstance();
		if (wc == null) {
			return;
		}
		
		NtNoteController mainSheet	= wc.getMainSheet();
		if (mainSheet == null) {
			return;
		}
		
		NtDocument document	= mainSheet.getDocument();
		if (document == null) {
			return;
		}
		
		if (!document.isCollabo()) {
			return;
		}
		
		if (unit == null) {
			return;
		}
		
		String unitId	= unit.getUnitId();
		if (unitId == null) {
			return;
		}
		
		if (checkPageController != null) {
			if (!isCurrentPageController(checkPageController)) {
				return;
			}
		}
		
		// A later unit with the same id replaces the earlier one in the map.
		_textUnitsInCurrentPage.put(unitId, unit);
		
		// Includes entries of every user, the local one too, since no user filter is applied here.
		List<UnTextUnitEditUserInfo> userInfoArray	= getEditUserInfos(unitId);
		if (userInfoArray.size() > 0) {
			UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
			if (editUserInfoView != null) {
				ArrayList<HashMap<String, String>> editUserIdArray	= new ArrayList<HashMap<String, String>>();
				for (UnTextUnitEditUserInfo userInfo: userInfoArray) {
					// label, userid
					HashMap<String, String> editInfo	= new HashMap<String, String>();
					editInfo.put("label", getCollaboEditUserName(userInfo.getEditUserId()));
					editInfo.put("userid", userInfo.getEditUserId());
					editUserIdArray.add(editInfo);
				}
				editUserInfoView.showLabelWithLabels(editUserIdArray, unit);			
				setCollaboUserToTextUnit(true, unit);
			}
		}
	}
	/**
	 * Only units registered by addTextUnitInPage are removed and have their labels hidden; the
	 * unit's other-editing flag is left as it is.
	 */
	public void removeTextUnitInPage(UnTextUnit unit)
	{
		if (unit == null) {
			return;
		}
		
		String unitId	= unit.getUnitId();
		if (unitId == null) {
			return;
		}
		
		if (!_textUnitsInCurrentPage.containsKey(unitId)) {
			return;
		}
		
		_textUnitsInCurrentPage.remove(unitId);
		
		UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
		if (editUserInfoView != null) {
			editUserInfoView.hideLabelWithTextUnit(unit);
		}
	}
	
	/**
	 * Linear search of the collaboration user list by id. Returns null when there is no match or
	 * no collaboration manager.
	 */
	private String getCollaboEditUserName( String userId )
	{
		NsCollaboManager collaboMan	= NsCollaboManager.getInstance();
		if (collaboMan != null) {
			List<NsCollaboUserInfo> userInfos	= collaboMan.userInfoArray();
			if (userInfos != null) {
				for (NsCollaboUserInfo collaboUserInfo: userInfos) {
					if (collaboUserInfo.userId.equals(userId)) {
						return new String(collaboUserInfo.nickName);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Re-shows labels and flags for every other user's entry whose unit is registered on the
	 * current page. The local user's own entries are skipped.
	 */
	public void checkRestoreEditUserInfo()
	{
		UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
		if (editUserInfoView == null) {
			return;
		}
		
		NsCollaboManager collaboMan	= NsCollaboManager.getInstance();
		if (collaboMan == null) {
			return;
		}
		
		for (UnTextUnitEditUserInfo userInfo: _editUserInfoArray) {
			if (!userInfo.getEditUserId().equals(collaboMan.userId())) {
				if (_textUnitsInCurrentPage.containsKey(userInfo.getUnitId())) {
					UnTextUnit textUnit	= _textUnitsInCurrentPage.get(userInfo.getUnitId());
					if (textUnit != null) {
						setCollaboUserToTextUnit(true, textUnit);
						editUserInfoView.showLabel(getCollaboEditUserName(userInfo.getEditUserId()), textUnit, userInfo.getEditUserId());
					}
				}
			}
		}
	}
	
	/**
	 * Keeps one unit per user: re-adding an existing pair returns at once with no UI change. Any
	 * entry of the same user on a different unit is removed first. Example: with (u1, B) present,
	 * adding (u2, B) removes (u1, B), hides B's label, clears u1's flag if no one else edits it,
	 * then adds (u2, B). The nested removeEditUserInfo takes the same lock again, which Java
	 * monitors allow.
	 */
	public void addEditUserInfo(String unitId, String userId)
	{
		synchronized (_editUserInfoArray) {
			if (getEditUserInfo(unitId, userId) != null) {
				return;
			}
		
			UnTextUnitEditUserInfo newEditUserInfo	= UnTextUnitEditUserInfo.createTextUnitEditUserInfo(unitId, userId);		
		
			// editting one text unit to one user
			//
			// delete editting same user -> all unit id
			// add new
			List<UnTextUnitEditUserInfo> editUserInfos	= getEditUserInfosWithExceptUnitId(unitId, userId);
			if (editUserInfos != null) {
				for (UnTextUnitEditUserInfo userInfo: editUserInfos) {
					removeEditUserInfo(userInfo.getUnitId(), userInfo.getEditUserId());
				}
			}
		
			// add draw
			_editUserInfoArray.add(newEditUserInfo);
		}
		
		// Defaults to the local user, so without a collaboration manager no label or flag is
		// shown.
		boolean isMine	= true;
		NsCollaboManager collabo	= NsCollaboManager.getInstance();
		if (collabo != null) {
			isMine = userId.equals(collabo.userId());
		}
		if (!isMine) {
			if (_textUnitsInCurrentPage.containsKey(unitId)) {
				UnTextUnit textUnit	= _textUnitsInCurrentPage.get(unitId);
				if (textUnit != null) {
					setCollaboUserToTextUnit(true, textUnit);
					
					UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
					if (editUserInfoView != null) {
						editUserInfoView.showLabel(getCollaboEditUserName(userId), textUnit, userId);
					}
				}
			}
		}
	}
	
	public void updateEditUserInfos()
	{
		UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
		if (editUserInfoView != null) {
			editUserInfoView.updateLabels();
		}
	}
	
	/**
	 * Does nothing when the pair is absent. The label view hides labels by user id, not by unit.
	 * The unit's flag is cleared only after the lock is released, and only when no non-local user
	 * still has an entry for that unit.
	 */
	public void removeEditUserInfo(String unitId, String userId)
	{		
		synchronized (_editUserInfoArray) {
			UnTextUnitEditUserInfo targetUserInfo	= getEditUserInfo(unitId, userId);
			if (targetUserInfo == null) {
				return;
			}
		
			// delete drawer
			UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
			if (editUserInfoView != null) {
				editUserInfoView.hideLabel(userId);
			}
		
			_editUserInfoArray.remove(targetUserInfo);
		}
		
		if (!isEdittingByOtherUsers(unitId)) {
			if (_textUnitsInCurrentPage.containsKey(unitId)) {
				UnTextUnit textUnit	= _textUnitsInCurrentPage.get(unitId);
				if (textUnit != null) {
					setCollaboUserToTextUnit(false, textUnit);
				}
			}
		}
	}
	
	/**
	 * Hides all labels first, then clears the flag of every registered unit that any entry points
	 * to, and finally empties the list under the lock.
	 */
	private void removeAllEditUserInfo()
	{
		UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
		if (editUserInfoView != null) {
			editUserInfoView.hideAllLabels();
		}
		synchronized (_editUserInfoArray) {
			for (UnTextUnitEditUserInfo userInfo: _editUserInfoArray) {
				if (_textUnitsInCurrentPage.containsKey(userInfo.getUnitId())) {
					UnTextUnit textUnit	= _textUnitsInCurrentPage.get(userInfo.getUnitId());
					if (textUnit != null) {
						setCollaboUserToTextUnit(false, textUnit);
					}
				}
			}

			_editUserInfoArray.clear();
		}
	}
	
	public boolean isEdittingByOtherUsers(String unitId)
	{
		String editUserId	= getOtherEdittingUserIdWithUnitId(unitId);
		return (editUserId != null);
	}
	
	/**
	 * Returns the first non-local user with an entry for the unit. Returns null when none exists
	 * or there is no collaboration manager, so isEdittingByOtherUsers then reports false.
	 */
	public String getOtherEdittingUserIdWithUnitId(String unitId)
	{
		NsCollaboManager collabo	= NsCollaboManager.getInstance();
		if (collabo == null) {
			return null;
		}
		
		String userId	= collabo.userId();
		for (UnTextUnitEditUserInfo editUserInfo: _editUserInfoArray) {
			if (unitId.equals(editUserInfo.getUnitId())) {
				if (!userId.equals(editUserInfo.getEditUserId())) {
					return editUserInfo.getEditUserId();
				}
			}
		}
		
		return null;
	}
	
	private void setCollaboUserToTextUnit(boolean stateEdit, UnTextUnit unit)
	{
		if (unit == null) {
			return;
		}
		
		if (stateEdit) {
			unit.setCollaboOtherEdittingFlag(true);
		} else {
			unit.setCollaboOtherEdittingFlag(false);
		}
	}
	
	/**
	 * Compares by identity with the main sheet's current page; any missing link in the chain
	 * yields false.
	 */
	private boolean isCurrentPageController(DfPageController checkPageController)
	{
		if (checkPageController == null) {
			return false;
		}
		
		NtEditorWindowController wc	= NtEditorWindowController.getInstance();
		if (wc == null) {
			return false;
		}
		
		NtNoteController mainSheet	= wc.getMainSheet();
		if (mainSheet == null) {
			return false;
		}
		
		NtPageController currentPageController	= mainSheet.getCurrentPage();
		if (currentPageController == null) {
			return false;
		}
		
		return (checkPageController == currentPageController);
	}
	
	/**
	 * Runs once per editing session. In a collaborative document it registers for idle callbacks,
	 * initializes the collaboration manager and adds itself as a user-info handler. It then hooks
	 * the property-change listener if the main sheet has a direction manager.
	 */
	public void onDocumentEditStart()
	{
		if (_docEditting) {
			return;
		}
		
		_docEditting	= true;
		
		NtEditorWindowController wc	= NtEditorWindowController.getInstance();
		if (wc == null) {
			return;
		}
		
		NtNoteController mainSheet	= wc.getMainSheet();
		if (mainSheet == null) {
			return;
		}
		
		NtDocument document	= mainSheet.getDocument();
		if (!document.isCollabo()) {
			return;
		}
		
		CmTaskManager.getInstance().addOnIdleListener(this);
		
		NsCollaboManager.initialize();
		NsCollaboManager collabo	= NsCollaboManager.getInstance();
		collabo.addUserInfoHandler(this);
        
        final NsDirectionManager directionManager = mainSheet.getDirectionManager();
        if( directionManager != null && _userPropertyChangedListener == null ) {
            _userPropertyChangedListener = new ICmEventHandler<NsUserPropertyChangedEvent>() {
                public void invoke(NsUserPropertyChangedEvent event) {
                    UnTextUnitStateManager.this.handleCollaboPropertyChanged(event);
                }
            };
            directionManager.addUserPropertyChangedEventListener(_userPropertyChangedListener);
        }
	}
	
	/**
	 * Stopping the timer and dropping all entries happen on every call. Clearing the page map and
	 * unregistering the listeners happen only once a session was started.
	 */
	public void onDocumentEditEnd()
	{
		stopUserCheckTimer();
		removeAllEditUserInfo();
		
		if (!_docEditting){
			return;
		}
		
		_docEditting	= false;
		
		_textUnitsInCurrentPage.clear();
		
		CmTaskManager.getInstance().removeOnIdleListener(this);
		
		NsCollaboManager collabo	= NsCollaboManager.getInstance();
		if (collabo != null) {
			collabo.removeUserInfoHandler(this);
		}
		
		if (_userPropertyChangedListener != null) {
			NtEditorWindowController wc		    = NtEditorWindowController.getInstance();
			NtNoteController         nc          = (wc != null) ? wc.getMainSheet() : null;
	        NsDirectionManager       dm          = (nc != null) ? nc.getDirectionManager() : null;
	        if( dm != null ) {
	            dm.removeUserPropertyChangedEventListener(_userPropertyChangedListener);
	        }

			_userPropertyChangedListener = null;
		}
	}
	
	/**
	 * With no entries there is nothing to recheck. Otherwise work moves to the UI thread, and any
	 * pending check is cancelled first, so calls in quick succession restart the 5000 ms wait and
	 * only the last one runs. An empty user list drops all entries immediately.
	 */
	private void checkEditUserEnabled( )
	{
		if( _editUserInfoArray.size() <= 0 ) {
			return;
		}
		
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
	        public void run()
	        {
	        	stopUserCheckTimer();
	        	
	    		NsCollaboManager collabo	= NsCollaboManager.getInstance();
	    		List<NsCollaboUserInfo> userInfos	= (collabo != null) ? collabo.userInfoArray() : null;
	    		if (userInfos == null || userInfos.size() <= 0) {
	    			removeAllEditUserInfo();
	    		} else {
	    			// 少し待ってから編集中ユーザーを確認する
	    			_editUserCheckTimer = new Timer();
	    			_editUserCheckTimer.schedule(new TimerTask() {
	    				@Override
						public void run()
	    				{
	    					// Runs on the Timer's own background thread, not on the UI thread.
	    					timerCheckEditUser();
	    				}
	    			}, 5000);
	    		}
	        }
		});
	}

	/**
	 * Walks entries backwards under the lock. An entry survives only if its user appears in the
	 * collaboration list without a private layer, so users on a private layer count as gone. Gone
	 * users lose their label, their entry and, if no one else edits the unit, its flag.
	 */
	private void timerCheckEditUser()
	{
		stopUserCheckTimer();
		
		NsCollaboManager collabo	= NsCollaboManager.getInstance();
		if (collabo == null) {
			return;
		}
		
		List<NsCollaboUserInfo> userInfos	= collabo.userInfoArray();
		if (userInfos == null || userInfos.size() <= 0) {
			removeAllEditUserInfo();
            return;
		}

		synchronized (_editUserInfoArray) {
			for (int index	= (_editUserInfoArray.size() - 1); index >= 0; index--) {
				UnTextUnitEditUserInfo editUserInfo	= _editUserInfoArray.get(index);
				boolean isContains	= false;
				for (NsCollaboUserInfo userInfo: userInfos) {
					if (userInfo.isPrivateLayer) {
						continue;
					}
					
					if (editUserInfo.getEditUserId().equals(userInfo.userId)) {
						isContains	= true;
						break;
					}
				}
				
				if (isContains) {
					// A surviving local entry whose unit is no longer focused is re-announced as
					// lost focus, so other clients drop it.
					if (editUserInfo.getEditUserId().equals(collabo.userId())) {
						if( focusTextUnit() == null || (!editUserInfo.getUnitId().equals( focusTextUnit().getUnitId()))) {
							changeEditStatePropertyWidthUnitId(editUserInfo.getUnitId(), false);
						}
					}
				} else {
					UnTextEditUserInfoView editUserInfoView	= UnTextEditUserInfoView.getUnTextEditUserInfoView();
					if (editUserInfoView != null) {
						editUserInfoView.hideLabel(editUserInfo.getEditUserId());
					}				
					
					// Removing by position only shifts entries not yet visited out of reach above
					// the index, so the backward walk stays correct.
					if (index < _editUserInfoArray.size()) {
						_editUserInfoArray.remove(index);
					}
					
					if (!isEdittingByOtherUsers(editUserInfo.getUnitId())) {
						if (_textUnitsInCurrentPage.containsKey(editUserInfo.getUnitId())) {
							UnTextUnit textUnit	= _textUnitsInCurrentPage.get(editUserInfo.getUnitId());
							if (textUnit != null) {
								setCollaboUserToTextUnit(false, textUnit);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cancelling discards any scheduled check and the Timer's thread. Nulling the field lets
	 * checkEditUserEnabled create a fresh Timer.
	 */
	private void stopUserCheckTimer()
	{
		if (_editUserCheckTimer != null) {
			_editUserCheckTimer.cancel();
			_editUserCheckTimer	= null;
		}
	}
	
	/**
	 * Returns the first entry matching both ids, or null.
	 */
	private UnTextUnitEditUserInfo getEditUserInfo(String unitId, String userId)
	{
		for (UnTextUnitEditUserInfo editUserInfo: _editUserInfoArray) {
			if (editUserInfo.getUnitId().equals(unitId) && editUserInfo.getEditUserId().equals(userId)) {
				return editUserInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * Collects the given user's entries on every unit except exceptUnitId; addEditUserInfo removes
	 * these to keep one unit per user.
	 */
	private List<UnTextUnitEditUserInfo> getEditUserInfosWithExceptUnitId(String exceptUnitId, String userId)
	{
		ArrayList<UnTextUnitEditUserInfo> editUserInfos	= new ArrayList<UnTextUnitEditUserInfo>();
		for (UnTextUnitEditUserInfo editUserInfo: _editUserInfoArray) {
			if (!editUserInfo.getUnitId().equals(exceptUnitId) && editUserInfo.getEditUserId().equals(userId)) {
				editUserInfos.add(editUserInfo);
			}
		}
		
		return editUserInfos;
	}
	
	/**
	 * Collects the entries of all users for one unit, in list order.
	 */
	private List<UnTextUnitEditUserInfo> getEditUserInfos(String unitId)
	{
		ArrayList<UnTextUnitEditUserInfo> editUserInfos	= new ArrayList<UnTextUnitEditUserInfo>();
		for (UnTextUnitEditUserInfo editUserInfo: _editUserInfoArray) {
			if (editUserInfo.getUnitId().equals(unitId)) {
				editUserInfos.add(editUserInfo);
			}
		}
		
		return editUserInfos;
	}
	
	/**
	 * ユーザーメニューを開く前に、フォーカスの文字ユニットの編集状態を停止
	 */
	public void requestKillTextUnitFocus()
	{
		// フォーカスの文字ユニットの編集を終了
		UnTextUnit focusTextUnit	= focusTextUnit();
		// The main sheet is asked to drop focus only when a text unit holds it.
		if (focusTextUnit != null) {
			NtEditorWindowController wc	= NtEditorWindowController.getInstance();
			if (wc != null) {
	            NtNoteController mainSheet	= wc.getMainSheet();
	            if (mainSheet != null) {
	                mainSheet.requestKillFocus();
	            }
			}
		}
	}
	
	/**
	 * 中断前の事前処理
	 * ユニット移動ビューがオンであれば、フォーカスの解除、処理はそれで終わり
	 */
	public void requestSuspendProcess()
	{
		NtEditorWindowController wc	= NtEditorWindowController.getInstance();
		if (wc == null) {
			return;
		}
		
		NtNoteController mainSheet	= wc.getMainSheet();
		if (mainSheet == null) {
			return;
		}
		
		INtEditor editor	= mainSheet.getEditorDelegate();
		if (editor == null) {
			return;
		}
		
		// When the text unit location view is shown, focus is cleared outright. Otherwise focus is
		// killed only if the main sheet's focused unit is a text unit.
		if (editor.isShowTextUnitLocationView()) {
			// フォーカスを無しに
			mainSheet.requestSetFocus(null, null);
		} else {
			NtUnitController focusUnit	= mainSheet.getFocusUnit();
			UnTextUnit textUnit	= null;
			if (focusUnit != null && focusUnit instanceof UnTextUnit) {
				textUnit	= (UnTextUnit)focusUnit;
			}
			
			if (textUnit != null) {
				mainSheet.requestKillFocus();
			}
		}
	}	
}
