/*
 * Singleton that holds school-mode state for an open collaboration document: the teacher licence
 * flag, per-user school status, lock-screen flags, the personal and featured-personal mode maps,
 * this user's updated personal layer ids, and deadline and score data parsed from server parameter
 * maps. initializeOnOpenningCollaboDocument registers three listeners on the document's direction
 * manager. Their user-mode and user-property events then flow into the status maps, the monitor
 * list and the lock overlay. Personal and featured modes are started and ended by callers, and
 * each transition runs correctTargetLayer, updatePersonalModeInfoView and a flip-unit refresh.
 * parseMode2Info and parseScoreList fill the deadline and score fields that deadlineMode,
 * canShowEditAreaView and scoreStatusInfoDic read. UI work is posted through CmTaskManager.
 */
package com.zenvitec.forSchool;

import android.graphics.PointF;
import android.util.Base64;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.forSchool.ui.ScLockScreenView;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.forSchool.ui.ScScoreListDialog;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsUserModeChangedEvent;
import com.zenvitec.ns.direction.NsUserPropertyChangedEvent;
import com.zenvitec.ns.direction.NsUserPropertyInitializedEvent;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * ミテネ学校モードのためのビジネスロジックだけ（メタ情報とかも含む）を扱うクラス
 */
public class ScSchoolManager {
    /**
     * Created lazily by sharedInstance and never reset inside this class, so all mode, status and
     * score state below lives as long as the class stays loaded.
     */
    private static ScSchoolManager _sharedInstance = null;
    /**
     * True when the signed-in user holds a valid TEACHER license, as set by
     * updateSchoolUserLicense; it stays false until that is called, and most editability,
     * lock-screen and personal-mode branches below read it.
     */
    private boolean	_isTeacher = false;

    private ScSchoolManager() {}
    /**
     * On the first call the instance is built and initMode2Info runs, so the deadline status
     * starts as NONE and the valid flag, every mode2 field, the dates and the score list start at
     * zero or null.
     */
    public static ScSchoolManager sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new ScSchoolManager();
            _sharedInstance.initMode2Info();
        }
        return _sharedInstance;
    }

    public  String deliverDriveId	     = null;
    public  List<String> deliverTags	 = null;

    /**
     * Kept as a field rather than created inline so that terminateOnCloseCollaboDocument can hand
     * the very same listener object to the remove call; the same holds for the two listeners
     * below.
     */
    private ICmEventHandler<NsUserModeChangedEvent> _userModeChangedEventListener = new ICmEventHandler<NsUserModeChangedEvent>() {
        @Override
        public void invoke(NsUserModeChangedEvent e) {
            onCollaboUserModeChanged(e);
        }
    };

    /**
     * Forwards property-change events, which feed both the personal status map and the lock-screen
     * handling.
     */
    private ICmEventHandler<NsUserPropertyChangedEvent> _userPropertyChangedEventListener = new ICmEventHandler<NsUserPropertyChangedEvent>() {
        @Override
        public void invoke(NsUserPropertyChangedEvent e) {
            onCollaboUserPropertyChanged(e);
        }
    };

    /**
     * Forwards property-initialized events; a null user info inside such an event is treated below
     * as a reset of all users.
     */
    private ICmEventHandler<NsUserPropertyInitializedEvent> _userPropertyInitializedEventListener = new ICmEventHandler<NsUserPropertyInitializedEvent>() {
        @Override
        public void invoke(NsUserPropertyInitializedEvent e) {
            onCollaboUserPropertyInitialized(e);
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Public, Class/InstanceMethods
    // ---------------------------------------------------------------------------------------------

    /// コラボドキュメントを開いたときに初期化処理を行う.
    public void initializeOnOpenningCollaboDocument() {
        // Without a window controller nothing is registered, and no school event reaches this
        // instance for that document.
        NtEditorWindowController windowController = NtEditorWindowController.getInstance();
        if (windowController == null) {
            return;
        }
        NtDocument doc = windowController.getDocument();
        // Listeners attach to the document's direction manager; when it is null the document gets
        // no school event handling.
        NsDirectionManager dirMan = doc.getDirectionManager();
        if (dirMan != null) {
            dirMan.addUserModeChangedEventListener(_userModeChangedEventListener);
            dirMan.addUserPropertyChangedEventListener(_userPropertyChangedEventListener);
            dirMan.addUserPropertyInitializedEventListener(_userPropertyInitializedEventListener);
        }	
    }

    /// コラボドキュメントを閉じるときの処理を行う
    public void terminateOnCloseCollaboDocument() {
        NtEditorWindowController windowController = NtEditorWindowController.getInstance();
        if (windowController == null) {
            return;
        }

        // These early returns also skip the monitor-list reset at the end, so that reset runs only
        // when both the controller and the main sheet exist.
        INtAppFrame mainSheet = windowController.getMainSheet();
        if (mainSheet == null) {
            return;
        }

        // Removal goes through the main sheet's direction manager, whereas
        // initializeOnOpenningCollaboDocument registered on the document's direction manager.
        NsDirectionManager dirMan = mainSheet.getDirectionManager();
        if (dirMan != null) {
            dirMan.removeUserModeChangedEventListener(_userModeChangedEventListener);
            dirMan.removeUserPropertyChangedEventListener(_userPropertyChangedEventListener);
            dirMan.removeUserPropertyInitializedEventListener(_userPropertyInitializedEventListener);
        }

        ScMonitorList.resetMonitoringState();
    }
    
    public void updateSchoolUserLicense() {
        // Reads the current user info from the system settings and recomputes the teacher flag
        // from it.
        updateSchoolUserLicense(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo());
    }
    
    public void updateSchoolUserLicense(CsDCUserInfo userInfo) {
        // Only the TEACHER license is checked; without it the user is treated as a student
        // everywhere in this class.
        this._isTeacher = userInfo.isLicenseValid("TEACHER");
    }

    public boolean isTeacher() {
        return this._isTeacher;
    }

    // ---------------------------------------------------------------------------------------------
    // Private, Hidden

    private void onCollaboUserModeChanged(NsUserModeChangedEvent e) {
        // Only the user mode and the presenter-exists flag are passed on; within this class,
        // lock-screen logic is the one consumer of mode changes.
        onCollaboUserModeChangedForLockScreen(e.getUserMode(), e.getExistPresneter());
    }

    private void onCollaboUserPropertyChanged(NsUserPropertyChangedEvent e) {
        // Personal status is updated before the lock screen; both receive the same user, key and
        // value, and each filters the keys it cares about.
        onCollaboUserPropertyChangedForPersonalStatus(e.getUserInfo(), e.getKey(), e.getValue());
        onCollaboUserPropertyChangedForLockScreen(e.getUserInfo(), e.getKey(), e.getValue());
    }
    
    private void onCollaboUserPropertyInitialized(NsUserPropertyInitializedEvent e) {
        // A null user info is passed to both handlers, which each treat it as a reset covering
        // every user.
        onCollaboUserPropertyInitializedForPersonalStatus(e.getUserInfo());
        onCollaboUserPropertyInitializedForLockScreen(e.getUserInfo());
    }	
    
    // 現在の個人レイヤが編集可能かを返す.
    public boolean isEditablePersonalLayerMode() {
        // Returns false for every teacher. For a student it returns true only if the current
        // page's personal layer passes three filters in turn: presenter layer, featured layer and
        // personal-mode layer. Each filter is skipped when its layer info is null, and all three
        // are skipped when personalModeType() is 1.
        if (this.isTeacher()) {	
            // ミテネ先生 isTeacher
            return false;
        }
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return false;
        }
        NtNoteController mainSheet = winCon.getMainSheet();
        if (mainSheet == null) {
            return false;
        }
        NtPageController pageCon 	= mainSheet.getCurrentPage();
        // A missing or purged current page refuses editing outright.
        if (pageCon == null || pageCon.isPurged()) {
            return false;
        }
        
        // The personal layer currently shown on this page; its "layerId" is compared with each
        // mode's layer below.
        Map<String, Object> personalLayerInfo = pageCon.getPersonalLayerInfo();
        if (personalLayerInfo == null) {
            return false;
        }
        
        // プレゼンターがいる時点で編集していいのは共通レイヤとプレゼンター個人レイヤだけ.
        Map<String, Object> presenterPersonalLayerInfo = this.presenterPersonalLayerInfo();
        // Example: a presenter exists and the student is on their own layer while
        // personalModeType() is 2; the ids differ, so false is returned. With type 1 the mismatch
        // is tolerated and the checks continue.
        if(presenterPersonalLayerInfo != null) {
            String currentLayerId = (String)NsCollaboUtils.GetValue(personalLayerInfo, "layerId");
            String presenterLayerId = (String)NsCollaboUtils.GetValue(presenterPersonalLayerInfo, "layerId");
            if(currentLayerId.equals(presenterLayerId) == false) {
                // 共通レイヤ/プレゼンター個人レイヤ以外を編集している.
                if(mainSheet.personalModeType() != 1) {
                    return false;
                }
            }
        }
        
        // featuredPersonalMode中はfeaturedPersonalModeの個人レイヤ以外は編集不可.
        if (this.isFeaturedPersonalMode() && mainSheet.personalModeType() != 1) {
            Map<String, Object> featuredPersonalModePersonalLayerInfo = this.featuredPersonalModePersonalLayerInfo();
            if(featuredPersonalModePersonalLayerInfo != null) {
                String currentLayerId = (String)NsCollaboUtils.GetValue(personalLayerInfo, "layerId");
                String featuredLayerId = (String)NsCollaboUtils.GetValue(featuredPersonalModePersonalLayerInfo, "layerId");
                if(currentLayerId.equals(featuredLayerId) == false) {
                    // featureされているとき、featuredPersonalModePersonalLayerInfo以外のpersonalLayerを編集中
                    return false;
                }
            }
        } 
        
        // 共通レイヤ/自個人レイヤ/プレゼンター個人レイヤ/featuredPersonalModeの個人レイヤ以外は編集不可
        if (mainSheet.personalModeType() != 1) {
            Map<String, Object> personalModePersonalLayerInfo = this.personalModePersonalLayerInfo();
            if(personalModePersonalLayerInfo != null) {
                String currentLayerId = (String)NsCollaboUtils.GetValue(personalLayerInfo, "layerId");
                String directionLayerId = (String)NsCollaboUtils.GetValue(personalModePersonalLayerInfo, "layerId");
                // personalModeされているとき、personalModePersonalLayerInfo以外のpersonalLayerを編集中
                if(currentLayerId.equals(directionLayerId) == false) {
                    if (this._isTeacher == false && mainSheet.getNoteMode() != NtNoteController.NoteMode.VIEW) {
                        mainSheet.changeToViewMode();					
                    }
                    return false;
                }
            }
        }

        // Reached when no filter rejected the layer, including when the presenter, featured and
        // personal-mode infos are all null.
        return true;
    }

    /**
     * Editability check for the teacher side. It returns false only when featured mode is on,
     * another user is presenter, and either the current layer is a teacher personal layer whose
     * owner id differs from this user's id, or no current page or layer can be read.
     */
    public boolean isEditablePersonalLayerForTeacher() {
        // 自分(ミテネ先生)はfeaturedPersonalModeではないのでそのまま返す。
        if (this.isFeaturedPersonalMode() == false) {
            return true;
        }
        
        // Past this point featured mode is on; with no presenter, or with this user as presenter,
        // editing stays allowed.
        NsCollaboManager collaboMan = NsCollaboManager.getInstance();
        
        if (collaboMan.existPresenter() == false || collaboMan.isPresenter() == true) {
            return true;
        }

        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = (winCon != null)? winCon.getMainSheet() : null;
        NtPageController pageCon = (mainSheet != null)? mainSheet.getCurrentPage() : null;
        
        if (pageCon != null && pageCon.isPurged() == false) {
            NtLayerController layerCon = pageCon.getCurrentLayer();
            if (layerCon != null) {
                String currentPersonalLayerId = layerCon.getLayerId();
                // Ordinary layers stay editable; only teacher personal layers are restricted by
                // owner.
                if (ScSchoolUtils.isTeacherPersonalLayerId(currentPersonalLayerId) == false) {
                    return true;
                }
                
                String layerOwnerId = NtPageController.getUserIdFromTeacherPersonalLayerId(currentPersonalLayerId);
                String myId = ScSchoolUtils.getUserId();
                // If either id cannot be resolved, the layer is left editable rather than locked.
                if (layerOwnerId == null || myId == null) {
                    return true;
                }

                // 自分(ミテネ先生)が作成している自個人レイヤだけ編集可能に。
                if (layerOwnerId.equals(myId)) {
                    return true;
                }
            }
        }
        
        // Every refusal path lands here, so whenever false is returned and a main sheet exists
        // that is not already in VIEW mode, the note drops to view mode.
        if (mainSheet != null && mainSheet.getNoteMode() != NtNoteController.NoteMode.VIEW) {
            mainSheet.changeToViewMode();
        }
        return false;
    }

    ////////////////////////
    
    public Map<String, Object> presenterPersonalLayerInfo() {
        // Looks up the presenter's personal layer on the current page by the presenter's dcUserId;
        // returns null when there is no presenter, no main sheet or no current page.
        NsCollaboManager cMan = NsCollaboManager.getInstance();
        NsCollaboUserInfo presenterUserInfo = cMan.presenterUserInfo();
        if (presenterUserInfo == null) {
            return null;
        }
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = (winCon != null)? winCon.getMainSheet() : null;
        if (mainSheet != null && mainSheet.getCurrentPage() != null) {
            return mainSheet.getCurrentPage().getPersonalLayerInfo(presenterUserInfo.dcUserId);
        }
        return null;
    }
    
    /**
     * Maps each dcUserId to that user's latest school status string, or to "notyet" for users seen
     * without a status; monitor users are kept out. The event handlers lock on this map, and
     * schoolPersonalStatusDic returns the map itself rather than a copy.
     */
    private Map<String, Object> _schoolPersonalStatusDic = new HashMap<String, Object>();
    /**
     * Maps collaboration userId to dcUserId. The first dcUserId seen for a userId is kept, and
     * entries leave only on initialize events. Guarded by the lock on _schoolPersonalStatusDic.
     */
    private Map<String, Object> _collaboUserIdToDcUserIdDic = new HashMap<String, Object>();

    public Map<String, Object> schoolPersonalStatusDic() {
        return _schoolPersonalStatusDic;
    }
    
    public String userIdFromDcUserId(String dcUserId_) {
        // Reverse lookup: the containsValue test exits early for unknown ids, then a scan of the
        // keys returns the first userId mapped to dcUserId_. If several userIds map to it, HashMap
        // iteration order decides which one is returned.
        if (_collaboUserIdToDcUserIdDic.containsValue(dcUserId_) == false) {
            return null;
        }
        for (String userId : _collaboUserIdToDcUserIdDic.keySet()) {
            String dcUserId = (String)_collaboUserIdToDcUserIdDic.get(userId);
            if (dcUserId_.equals(dcUserId)) {
                return userId;
            }
        }
        return null;
    }

    /**
     * Publishes this user's status as the "schoolPersonalStatus" user property; nothing is sent
     * when no main sheet or direction manager is reachable.
     */
    public void changeUserPropertyForSchoolPersonalStatus(String status) {
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = (winCon != null)? winCon.getMainSheet() : null;
        NsDirectionManager dirMan = (mainSheet != null)? mainSheet.getDirectionManager() : null;
        if (dirMan != null) {
            dirMan.changeUserProperty("schoolPersonalStatus", status);
        }
    }
    
    private void onCollaboUserPropertyChangedForPersonalStatus(final NsCollaboUserInfo userInfo, String key, String value) {
        // Users without a dcUserId cannot be keyed in the status map, so their events are dropped
        // before any lock is taken.
        if (userInfo.dcUserId == null || userInfo.dcUserId.length() == 0) {
            return;
        }

        synchronized (_schoolPersonalStatusDic) {
            // Key rules: an empty key records "notyet"; any other key records "notyet" for a user
            // seen for the first time and is ignored for a known one; "schoolPersonalStatus"
            // records its value. Example: a first event for u1/dc1 with key "foo" stores dc1 →
            // "notyet", a second "foo" event is ignored, and "schoolPersonalStatus" with "done"
            // then stores dc1 → "done".
            if (key == null || key.length() <= 0) {
                value = "notyet";
            } else {
                if (key.equals("schoolPersonalStatus") == false) {
                    if (_collaboUserIdToDcUserIdDic.containsKey(userInfo.userId)) {
                        return;
                    } else {
                        value = "notyet";
                    }
                }
            }
            // 0x40: モニター用ユーザー
            boolean isSchoolMonitor = (userInfo.userMode & 0x40) != 0;
            if (_collaboUserIdToDcUserIdDic.containsKey(userInfo.userId) == false) {
                _collaboUserIdToDcUserIdDic.put(userInfo.userId, userInfo.dcUserId);
            }
            if (_schoolPersonalStatusDic.containsKey(userInfo.dcUserId)) {
                _schoolPersonalStatusDic.remove(userInfo.dcUserId);
            }
            if (isSchoolMonitor == false) {
                _schoolPersonalStatusDic.put(userInfo.dcUserId, value);
            }
        }
        
        // Only this user's own events update the status button in the collaboration mode bar.
        if (userInfo.isMyself) {
            NtEditorWindowController winCon = NtEditorWindowController.getInstance();
            NsCollaboModeViewBase collaboModeBar = (winCon != null)? winCon.getCollaboModeBar() : null;
            if(collaboModeBar != null) { 
                collaboModeBar.updateSchoolStatusBtn(value);
            }
        }
        
        // value is reassigned above, so a final copy is needed for the anonymous Runnable to
        // capture it.
        final String finalValue = value;
        // The monitor list receives the same value for every tracked user, monitor users included.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                ScMonitorList.updatePersonalUserStatus(userInfo.dcUserId, finalValue);
            }
        });
        
        return;
    }
    
    private void onCollaboUserPropertyInitializedForPersonalStatus(NsCollaboUserInfo userInfo) {
        // Handles user removal. A null user info clears both maps and marks every previously known
        // dcUserId offline; otherwise only that user's entries go, and only if their userId was
        // mapped. Ids are gathered into this local list inside the lock, so the UI runnable does
        // not touch the shared maps.
        final List<String> delKeyList = new ArrayList<String>();
        
        // 削除したユーザーはScMonitorListで"offline"にする
        synchronized (_schoolPersonalStatusDic) {
            if (userInfo == null) {
                for (String dcUserId : _schoolPersonalStatusDic.keySet()) {
                    delKeyList.add(dcUserId);
                }
                _schoolPersonalStatusDic.clear();
                _collaboUserIdToDcUserIdDic.clear();
            } else {
                // The userId is resolved to a dcUserId through the id map; a user never seen by
                // the property handler has no entry, and nothing is marked offline.
                String key = (String)NsCollaboUtils.GetValue(_collaboUserIdToDcUserIdDic, userInfo.userId);
                if (key != null) {
                    _schoolPersonalStatusDic.remove(key);
                    _collaboUserIdToDcUserIdDic.remove(userInfo.userId);
                    delKeyList.add(key);
                }
            }
        }
        // No UI work is posted when nobody was removed.
        if (delKeyList.size() > 0) {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    for (String userId : delKeyList) {
                        ScMonitorList.updatePersonalUserStatus(userId, "offline");
                    }
                }
            });
        }
    }
    
    /// ******************** //
    /// 画面ロックの開始終了 
    /// ******************** //
    
    // ロック開始中か？
    boolean _isScreenLocking = false;
    
    // ロック解除中か？
    boolean _isScreenUnlocking = false;
    
    // ロック中か？
    boolean _isScreenLocked = false;
    
    // 開始処理の成功
    public boolean screenLocked() {
        // Set true by the runnable in showLockScreenView and false by the one in
        // hideLockScreenView; lockScreen itself does not change it.
        return _isScreenLocked;
    }
    
    // ロック中もしくはロック開始中（＝開始処理に入っていて成功はまだ）も true
    public boolean isScreenLock() {
        // True from a lockScreen(true) call, through an established lock, until
        // hideLockScreenView's runnable clears both flags.
        return _isScreenLocking || _isScreenLocked;
    }
    
    // ロック開始/終了ボタンを押したときの処理
    public void lockScreen(boolean lock) {
        // Marks the request as pending and broadcasts "schoolLockScreen" as "true" or "false". The
        // overlay changes only when a property-change event with that key, from a user whose mode
        // has bit 0x04, is handled. With no direction manager nothing is sent, and the pending
        // flag stays set until a show or hide runs.
        if (lock) {
            _isScreenLocking = true;
        } else {
            _isScreenUnlocking = true;
        }
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = (winCon != null)? winCon.getMainSheet() : null;
        NsDirectionManager dirMan = (mainSheet != null)? mainSheet.getDirectionManager() : null;
        if (dirMan != null) {
            dirMan.changeUserProperty("schoolLockScreen",  lock? "true" : "false");
        }
    }
    
    // --------------------------------------------------------------------------------
    // Show/Hide LockScreen
    
    class ScLockScreenInfo {
        /**
         * Page id, zoom and viewport offset saved when the overlay is shown, so that
         * hideLockScreenView can jump back to the same view.
         */
        public String		pageId;
        public float		zoom;
        public PointF		viewportOffset;
    };
    
    /**
     * Filled by showLockScreenView while no overlay exists; consumed and cleared by
     * hideLockScreenView for the page jump.
     */
    ScLockScreenInfo _saveLockScreenInfo = null;
    /**
     * Non-null only while an overlay created by showLockScreenView has not yet been hidden.
     */
    ScLockScreenView _lockScreen = null;
    
    public boolean isScreenLocking() {
        return _isScreenLocking;
    }

    public boolean isScreenUnlocking() {
        return _isScreenUnlocking;
    }
    
    private void showLockScreenView() {
        // Runs on the UI thread. A presenter or teacher gets hideLockScreenView instead of an
        // overlay. The three flags below are set on every path of this runnable.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                NtEditorWindowController winCon = NtEditorWindowController.getInstance();
                if (NsCollaboManager.getInstance().isPresenter() || _isTeacher) {
                    hideLockScreenView();
                } else {
                    // The view position is captured only when no overlay exists, so repeated
                    // "true" events keep the first saved position; it is saved even when no
                    // activity is available and no view gets created.
                    if (_lockScreen == null) {
                        NtPageController page = winCon.getMainSheet().getCurrentPage();
                        _saveLockScreenInfo = new ScLockScreenInfo();
                        _saveLockScreenInfo.pageId = page.getPageId();
                        _saveLockScreenInfo.zoom = page.getZoom();
                        _saveLockScreenInfo.viewportOffset = page.getViewportOffset();
                        if (NtEditorWindowController.getCurrentActivity() != null) {
                            _lockScreen = new ScLockScreenView();
                            _lockScreen.show();
                        }
                    }
                }
                _isScreenLocked = true;
                _isScreenLocking = false;
                _isScreenUnlocking = false;
                winCon.getCollaboModeBar().updateSchoolTeacherModeBtn();
            }
        });
    }
    
    private void hideLockScreenView() {
        // Hides any overlay and resets all three lock flags on the UI thread. If a position was
        // saved, it then issues CMD_PAGE_JUMP with the saved page, zoom and offset, and clears the
        // saved info so that a second hide does not jump again.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (_lockScreen != null) {
                    _lockScreen.hide();
                }
                _lockScreen = null;
                _isScreenLocked = false;
                _isScreenLocking = false;
                _isScreenUnlocking = false;
                NtEditorWindowController winCon = NtEditorWindowController.getInstance();
                NsCollaboModeViewBase collaboModeBar = (winCon != null)? winCon.getCollaboModeBar() : null;
                if(collaboModeBar != null) { 
                    collaboModeBar.updateSchoolTeacherModeBtn();
                }
                if (_saveLockScreenInfo != null) {
                    NtNoteController mainSheet = winCon.getMainSheet();
                    // The saved page id is turned into that page's current index, which the jump
                    // command reads as "pageIndex".
                    int pageIndex = mainSheet.pageIndexFromPageId(_saveLockScreenInfo.pageId);
                    CmContext context = new CmContext();
                    context.setExtData("pageIndex", pageIndex);
                    context.setExtData("zoom", _saveLockScreenInfo.zoom);
                    context.setExtData("offset", _saveLockScreenInfo.viewportOffset);
                    winCon.getCommandManager().execCommand(NtCommand.CMD_PAGE_JUMP, context);
                    _saveLockScreenInfo = null;
                }
            }
        });
    }

    /**
     * With a presenter, personal mode is kept only when the new user mode has bit 0x04 and a lock
     * is active or pending; every other presenter case ends personal mode. Without a presenter the
     * overlay is hidden. Example: userMode 0x04 while isScreenLock() is true does nothing;
     * userMode 0x00 with a presenter ends personal mode.
     */
    private void onCollaboUserModeChangedForLockScreen(int userMode, boolean existPresneter) {
        if (existPresneter) {
            // プレゼンター(0x04)による画面ロック中でなければ個人モードを終了する
            if (((userMode & 0x04) != 0) && isScreenLock()) {
            } else {
                endPersonalMode();
            }
        } else {
            hideLockScreenView();	
        }
        
    }
    
    private void onCollaboUserPropertyChangedForLockScreen(NsCollaboUserInfo userInfo, String key, String value) {
        // Other keys are left to the personal-status handler. Only "schoolLockScreen" from a user
        // whose mode has bit 0x04 affects the overlay: "true" shows it and any other value hides
        // it.
        if ("schoolLockScreen".equals(key) == false) {
            return;
        }	
        // 0x04: プレゼンター
        if ((userInfo.userMode & 0x04) != 0) {
            if (value.equals("true")) {
                // 開始ボタンを押したときの処理
                showLockScreenView();
            } else {
                // 終了ボタンを押したときの処理
                hideLockScreenView();	
            }
        }
    }
    
    private void onCollaboUserPropertyInitializedForLockScreen(NsCollaboUserInfo userInfo) {
        // A null user info marks a full reset, which also removes any lock overlay.
        if (userInfo == null) {
            hideLockScreenView();	
        }
    }
    
    // --------------------------------------------------------------------------------
    
    /// ******************** //
    /// 個人モード（教材レイヤ）
    /// ******************** //

    // 更新された自分の個人レイヤIDを持っている.
    // 個人レイヤ以外の更新はNsCollaboSettings側で保持する.
    Set<String> _updatedPersonalBoothIdSet = new HashSet<String>();
    
    /**
     * With a null page id the whole set is cleared and true is returned, even if it was empty.
     * Otherwise every id starting with targetPageId is removed; the ids are collected first
     * because removing from a HashSet while iterating it throws ConcurrentModificationException.
     * Example: ids "P1-a" and "P2-b" with target "P1" removes "P1-a" and returns true.
     */
    public boolean clearUpdatedPersonalBoothIdSet(String targetPageId) {
        synchronized (_updatedPersonalBoothIdSet) {
            if (targetPageId == null) {
                _updatedPersonalBoothIdSet.clear();
                return true;
            }
            boolean result = false;
            List<String> removeArray = new ArrayList<String>();
            for (String userLayerId : _updatedPersonalBoothIdSet) {
                if (userLayerId.startsWith(targetPageId) == true) {
                    removeArray.add(userLayerId);
                }
            }
            for(String userLayerId : removeArray) {
                _updatedPersonalBoothIdSet.remove(userLayerId);
            }
            if (removeArray.size() > 0) {
                result = true;
            }
            return result;
        }
    }
    
    // 個人レイヤでなければcollaboSettingsで保持. 個人レイヤは自分の個人レイヤのみここで保持
    public void addUpdatedBoothId(String updatedBoothId, NsCollaboSettings collaboSettings) {
        // Ids that yield no page id are not personal layers and go to collaboSettings. A personal
        // layer id is kept only if it equals this user's own personal layer id on that page;
        // another user's layer id, or one whose page or user cannot be resolved, is dropped.
        synchronized (_updatedPersonalBoothIdSet) {
            String pageId = NtPageController.getPageIdFromPersonalLayerId(updatedBoothId);
            if(pageId == null) {
                collaboSettings.addUpdatedBoothId(updatedBoothId);
            } else {
                String userId = ScSchoolUtils.getUserId();
                NtPageController pageCon = ScSchoolUtils.getPageController(pageId);
                if (pageId != null && userId != null && pageCon != null) {
                    String personalBoothId = pageCon.getPersonalLayerId(userId);
                    if (updatedBoothId.equals(personalBoothId)) {
                        _updatedPersonalBoothIdSet.add(updatedBoothId);
                    }
                }
            }
        }
    }
    // 削除したときにtrueを返す
    public boolean removeUpdatedBoothId(String updatedBoothId, NsCollaboSettings collaboSettings) {
        // Routes like addUpdatedBoothId: non-personal ids are removed from collaboSettings, whose
        // result is returned, and personal ids return true only if they were in this set.
        synchronized (_updatedPersonalBoothIdSet) {
            boolean result = false;
            String pageId = NtPageController.getPageIdFromPersonalLayerId(updatedBoothId);
            if(pageId == null) {
                result = collaboSettings.removeUpdatedBoothId(updatedBoothId);
            } else {
                if (_updatedPersonalBoothIdSet.contains(updatedBoothId) == false) {
                    return result;
                }
                _updatedPersonalBoothIdSet.remove(updatedBoothId);
                result = true;
            }
            return result;
        }
    }
    
    // 削除したときにtrueを返す
    public boolean removeUpdatedBoothIdFromPageId(String pageId, NsCollaboSettings collaboSettings) {
        synchronized (_updatedPersonalBoothIdSet) {
            // Clears everything recorded for one page: the page id and its common layer id in
            // collaboSettings, and this user's personal ids for that page in this set. Returns
            // true if any of the three removals removed something.
            boolean result = false;

            String commonLayerId = NtPageController.getCommonLayerId(pageId);
            result = collaboSettings.removeUpdatedBoothId(pageId);
            
            if(collaboSettings.removeUpdatedBoothId(commonLayerId)==true) {
                result = true;
            }
            
            // clearUpdatedPersonalBoothIdSet locks the same set; Java monitors are reentrant, so
            // the nested lock does not block.
            if(clearUpdatedPersonalBoothIdSet(pageId)==true) {
                result = true;
            }
            return result;
        }
    }
    
    public boolean containsUpdatedBoothIdArrayFromPageId(String pageId, NsCollaboSettings collaboSettings) {
        // Checks, in order, the page id and the page's common layer id in collaboSettings, then
        // this user's personal ids by page-id prefix; a null page id skips the prefix scan.
        synchronized (_updatedPersonalBoothIdSet) {
            if(collaboSettings.containsUpdatedBoothIdArray(pageId)==true) {
                return true;
            }
            if(collaboSettings.containsUpdatedBoothIdArray(NtPageController.getCommonLayerId(pageId))==true) {
                return true;
            }
            if(pageId != null) {
                for (String userLayerId : _updatedPersonalBoothIdSet) {
                    if (userLayerId.startsWith(pageId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    
    // 更新されたブースの存在チェック
    public boolean existUpdatedBooth(NsCollaboSettings collaboSettings) {
        synchronized (_updatedPersonalBoothIdSet) {
            // True if either collaboSettings or this set holds any updated id.
            if (collaboSettings.existUpdatedBooth() == true) {
                return true;
            }
            if (_updatedPersonalBoothIdSet.size() > 0) {
                return true;
            }
            return false;
        }
    }
    
    // pageIdArrayにないページの個人レイヤIDを取り除く
    public boolean validateUpdatedBoothIdArray(List<Object> pageIdArray, NsCollaboSettings collaboSettings) {
        // collaboSettings prunes its own ids first, outside this set's lock. Then each personal id
        // whose page is not in pageIdArray is removed; looping over a toArray snapshot allows
        // removal during the loop, and ids with no derivable page id are kept. Returns true if
        // either side removed anything.
        boolean removeFlag = collaboSettings.validateUpdatedBoothIdArray(pageIdArray);
        
        synchronized (_updatedPersonalBoothIdSet) {
            boolean result = false;
            if(removeFlag==true) {
                result = true;
            }
            Object[] updatedBoothIdArray = _updatedPersonalBoothIdSet.toArray();
            for(Object objectUpdatedBoothId : updatedBoothIdArray) {
                String updatedBoothId = (String)objectUpdatedBoothId;
                // -- 個人・個人グループレイヤIDからpageIdにして比較する
                String pageId = NtPageController.getPageIdFromPersonalLayerId(updatedBoothId);
                if(pageId != null && pageIdArray.contains(pageId) == false) {
                    _updatedPersonalBoothIdSet.remove(objectUpdatedBoothId);
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Non-null while personal mode is on; holds "isGroup" (Boolean), "personalId" and
     * "personalName". startPersonalMode and correctPersonalMode install a new map instead of
     * editing this one in place.
     */
    Map<String, Object>	_personalModeInfoDic    = null;

    ///
    /// ***************************************************************
    /// public instance variable: personal name / id getter
    /// ***************************************************************
    public String personalNameForPersonalModeInfoView() {
        // Personal mode takes precedence over featured mode. With neither active the name is null,
        // which makes updatePersonalModeInfoView hide the banner.
        Map<String, Object> personalModeInfoDic = _personalModeInfoDic;
        if (personalModeInfoDic == null) {
            personalModeInfoDic = _featuredPersonalModeInfoDic;
            if (personalModeInfoDic == null) {
                personalModeInfoDic = null;
            }
        }
        return personalModeInfoDic != null? (String)NsCollaboUtils.GetValue(personalModeInfoDic, "personalName") : null;
    }

    public String personalIdForPersonalModeInfoView() {
        // Same precedence as the name lookup, returning "personalId".
        Map<String, Object> personalModeInfoDic = _personalModeInfoDic;
        if (personalModeInfoDic == null) {
            personalModeInfoDic = _featuredPersonalModeInfoDic;
            if (personalModeInfoDic == null) {
                personalModeInfoDic = null;
            }
        }
        return personalModeInfoDic != null? (String)NsCollaboUtils.GetValue(personalModeInfoDic, "personalId") : null;
    }

    ///
    /// ******************** //
    /// featured個人モード
    /// ******************** //
    Map<String, Object>	_featuredPersonalModeInfoDic = null;
    
    /**
     * Returns the live map, which is non-null while featured mode is on and holds the
     * personal-mode keys plus "isTeacherPersonalLayer".
     */
    public Map<String, Object> featuredPersonalModeInfoDic() {
        return _featuredPersonalModeInfoDic;
    }
    
    public boolean isFeaturedPersonalMode() {
        return _featuredPersonalModeInfoDic != null;
    }

    /**
     * Starting with values identical to the active featured mode is a no-op. Different values end
     * the current mode without direction update or refresh, so the finally block refreshes once.
     * That block also runs when the null-argument check returns, which leaves featured mode off
     * but still refreshes the target layer, banner, user mode, flip units and laser pointer.
     */
    public void startFeaturedPersonalMode(boolean isGroup, String personalId, String personalName, boolean isTeacherPersonalLayer) {
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return;
        }
        NtNoteController mainSheet = winCon.getMainSheet();
        if(_featuredPersonalModeInfoDic != null) {
            // 既にあるfeaturedPersonalModeと同じであれば何もしない。
            if(_featuredPersonalModeInfoDic.get("isGroup").equals(isGroup)
                    && _featuredPersonalModeInfoDic.get("personalId").equals(personalId)
                    && _featuredPersonalModeInfoDic.get("personalName").equals(personalName)
                    && _featuredPersonalModeInfoDic.get("isTeacherPersonalLayer").equals(isTeacherPersonalLayer)) {
                return;
            } else {
                // 既にあるfeaturedPersonalModeを終了させてから次に飛ぶ。
                endFeaturedPersonalMode(false, false);
            }
        }
        
        try {
            if (personalId == null || personalName == null) {
                return;	// 引数異常
            }
            
            // start
            _featuredPersonalModeInfoDic = new HashMap<String, Object>();
            _featuredPersonalModeInfoDic.put("isGroup", isGroup);
            _featuredPersonalModeInfoDic.put("personalId", personalId);
            _featuredPersonalModeInfoDic.put("personalName", personalName);
            _featuredPersonalModeInfoDic.put("isTeacherPersonalLayer", isTeacherPersonalLayer);
            
            // view mode
            if (mainSheet.personalModeType() == 2) {
                if (_isTeacher == false) {
                    mainSheet.changeToViewMode();
                }
            }
        } finally {
            correctTargetLayer();

            updatePersonalModeInfoView();
            if (_isTeacher == false) {
                // Only students recompute their collaboration user mode here.
                NsCollaboManager.getInstance().updateSchoolUserMode();
            }
            // RTCFlipUnitのレイヤー変更に際して.
            mainSheet.getFlipUnitManager().updateAllFlipUnit();
            // レーザーポインタを消す。
            mainSheet.clearLaserPointer();
        }
    }
    
    public void endFeaturedPersonalMode(boolean updateDirection) {
        endFeaturedPersonalMode(updateDirection, true);
    }

    public void endFeaturedPersonalMode(boolean updateDirection, boolean refresh) {
        // Nothing to end when featured mode is off.
        if (_featuredPersonalModeInfoDic == null) {
            return;
        }
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = winCon.getMainSheet();
        
        // テキスト入力中ならフォーカスを外す。
        if(UnTextUnitStateManager.sharedInstance().focusTextUnit() != null) {
            // An active text unit loses focus before the layer and mode switch below.
            mainSheet.requestKillFocus();
        }
        
        // personalLayerInfoDicだけ回収
        String personalId = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalId");
        // The featured layer's id must be read before the map is cleared below, because
        // featuredPersonalModePersonalLayerInfo reads that map. It is skipped when the featured
        // person is this user, whose own layer is not detached.
        Map<String, Object> personalLayerInfoDic = null;
        if(ScSchoolUtils.getUserId().equals(personalId)== false){
            personalLayerInfoDic = featuredPersonalModePersonalLayerInfo();
        }
        String removeBoothId = null;
        if (personalLayerInfoDic != null) {
            removeBoothId = (String)NsCollaboUtils.GetValue(personalLayerInfoDic, "layerId");
        }
        
        // From here on isFeaturedPersonalMode() is false, which the refresh calls below depend on.
        _featuredPersonalModeInfoDic = null;
        
        // Resets the viewing layer of the current page through the document's direction manager.
        if (updateDirection) {
            NsDirectionManager dirMan = winCon.getDocument().getDirectionManager();
            if (dirMan != null) {
                NtPageController pageCon = mainSheet.getCurrentPage();
                dirMan.resetViewingLayer(pageCon);
            }
        }
        
        // Skipped when startFeaturedPersonalMode switches between featured targets, since its own
        // finally block refreshes.
        if (refresh) {
            
            correctTargetLayer();
            updatePersonalModeInfoView();

            if(_isTeacher==false) {
                // Students return to the note mode given by the school settings and recompute
                // their user mode.
                mainSheet.changeToNoteMode(mainSheet.getNoteModeForSchool());
                NsCollaboManager.getInstance().updateSchoolUserMode();
            }
            // RTCFlipUnitのレイヤー変更に際して.
            mainSheet.getFlipUnitManager().updateAllFlipUnit();
            
            updateScoreInfoViewStatus();
        }
        // After the refresh, a student detaches the booth of the featured layer captured earlier;
        // teachers keep it attached.
        if (_isTeacher == false && removeBoothId != null) {
            NsDirectionManager dirMan = mainSheet.getDirectionManager();
            if (dirMan != null) {
                dirMan.detachBoothGracefully(removeBoothId, null);
            }
        }
    }

    /**
     * Resolves the featured layer on the current page. For a person: the teacher personal layer by
     * id and name when "isTeacherPersonalLayer" is set, else that person's personal layer. For a
     * group: on school page type 2 the teacher personal layer or the group layer, on type 3 the
     * page's layer for a null id, and null on other types. Also null without a current page.
     */
    public Map<String, Object> featuredPersonalModePersonalLayerInfo() {
        // nilでOK
        if (_featuredPersonalModeInfoDic == null) {
            return null;
        }
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalId");
        String personalName = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalName");
        boolean isTeacherPersonalLayer = (Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isTeacherPersonalLayer");
        
        if (personalId == null || personalName == null) {
            return null;	// 自分のMutable Dicから（おそらく想定外なので）取得失敗
        }

        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon != null) {
            NtNoteController mainSheet = winCon.getMainSheet();
            if (mainSheet != null && mainSheet.getCurrentPage() != null) {
                NtPageController pageController = mainSheet.getCurrentPage();
                if (isGroup == false) {
                    // 個人個人
                    if (sharedInstance().isFeaturedPersonalMode() == true
                            && isTeacherPersonalLayer) {
                        return pageController.getTeacherPersonalLayerInfo(personalId, personalName);
                    } else {
                        return pageController.getPersonalLayerInfo(personalId);
                    }
                } else {
                    // 個人個人グループ
                    if (pageController.getSchoolPageType() == 2) {
                        if (sharedInstance().isFeaturedPersonalMode() == true
                                && isTeacherPersonalLayer) {
                            return pageController.getTeacherPersonalLayerInfo(personalId, personalName);
                        } else {
                            return pageController.getPersonalGroupLayerInfo(personalId, personalName);
                        }
                    // クラス個人
                    } else if (pageController.getSchoolPageType() == 3) {
                        return pageController.getPersonalLayerInfo(null);
                    }
                }	
            }
        }
        return null;
    }

    /**
     * Moves featured mode to the previous group layer with members, or to the previous user in the
     * collaboration mode bar's list, and restarts it with isTeacherPersonalLayer false. Featured
     * mode must be on, since its map is read without a null check; without a neighbour nothing
     * changes.
     */
    public void prevPersonForFeaturedPersonalMode() {
        // 現在の情報を回収
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalId");
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = winCon.getMainSheet();
        NtPageController pageCon = mainSheet.getCurrentPage();
        //
        String moveNextPersonalId = null;
        String moveNextPersonalName = null;
        
        if (isGroup) {
            Map<String, Object> prevLayerDic = this.prevPersonalLayerInfoDic(personalId, pageCon);
            if (prevLayerDic != null) {
                // For groups the new id is taken from the neighbour's layer id and the name from
                // its "layerName".
                moveNextPersonalId = NtPageController.getUserOrGroupIdFromPersonalLayerId((String)NsCollaboUtils.GetValue(prevLayerDic, "layerId"));
                moveNextPersonalName = (String)NsCollaboUtils.GetValue(prevLayerDic, "layerName");
            }
            
        } else {
            ScUserListItemData prevUserDic = this.prevUserDic(personalId);
            if (prevUserDic != null) {
                moveNextPersonalName = prevUserDic.userName;
                moveNextPersonalId = prevUserDic.dcUserId;
            }
        }

        if (moveNextPersonalId != null && moveNextPersonalName != null) {
            startFeaturedPersonalMode(isGroup, moveNextPersonalId, moveNextPersonalName, false);
        }
    }

    /**
     * Forward counterpart of prevPersonForFeaturedPersonalMode, using nextPersonalLayerInfoDic or
     * nextUserDic.
     */
    public void nextPersonForFeaturedPersonalMode() {
        // 現在の情報を回収
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalId");
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = winCon.getMainSheet();
        NtPageController pageCon = mainSheet.getCurrentPage();
        
        //
        String moveNextPersonalId = null;
        String moveNextPersonalName = null;

        if (isGroup) {
            Map<String, Object> nextLayerDic = this.nextPersonalLayerInfoDic(personalId, pageCon);
            if (nextLayerDic != null) {
                moveNextPersonalId = NtPageController.getUserOrGroupIdFromPersonalLayerId((String)NsCollaboUtils.GetValue(nextLayerDic, "layerId"));
                moveNextPersonalName = (String)NsCollaboUtils.GetValue(nextLayerDic, "layerName");
            }
            
        } else {
            ScUserListItemData nextUserDic = this.nextUserDic(personalId);
            if (nextUserDic != null) {
                moveNextPersonalName = nextUserDic.userName;
                moveNextPersonalId = nextUserDic.dcUserId;
            }
        }

        if (moveNextPersonalId != null && moveNextPersonalName != null) {
            startFeaturedPersonalMode(isGroup, moveNextPersonalId, moveNextPersonalName, false);
        }
    }
    
    ///
    /// ******************** //
    /// 個人モード（教材レイヤ）
    /// ******************** //
    public Map<String, Object> personalModeInfoDic() {
        // Returns the live personal-mode map, or null when personal mode is off.
        return _personalModeInfoDic;
    }

    public boolean isPersonalMode() {
        return _personalModeInfoDic != null;
    }

    /**
     * Any current personal mode is ended without refresh first, so leaving and entering share the
     * single refresh in the finally block. With a null id or name the mode stays off, but the
     * finally block still refreshes the target layer, banner, flip units and score view.
     */
    public void startPersonalMode(boolean isGroup, String personalId, String personalName) {
        this.endPersonalMode(false);
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return;
        }
        NtNoteController mainSheet = winCon.getMainSheet();
        
        try {
            if (personalId == null || personalName == null) {
                return;	// 引数異常
            }
            
            // start
            _personalModeInfoDic = new HashMap<String, Object>();
            _personalModeInfoDic.put("isGroup", isGroup);
            _personalModeInfoDic.put("personalId", personalId);
            _personalModeInfoDic.put("personalName", personalName);
            
            // view mode
            if (mainSheet.personalModeType() == 2) {
                // In personalModeType 2 a student is put into view mode while personal mode lasts.
                if (_isTeacher == false) {
                    mainSheet.changeToViewMode();
                }
            }
        } finally {
            correctTargetLayer();

            updatePersonalModeInfoView();
            // RTCFlipUnitのレイヤー変更に際して.
            mainSheet.getFlipUnitManager().updateAllFlipUnit();
            
            updateScoreInfoViewStatus();
        }
    }

    public void endPersonalMode() {
        // Refreshing variant used by mode-change and correction paths.
        endPersonalMode(true);
    }
    /**
     * Mirrors endFeaturedPersonalMode without a direction reset. It captures the personal layer id
     * unless the target is this user, clears the map, optionally refreshes, and lastly has
     * students detach the captured booth.
     */
    private void endPersonalMode(boolean refresh) {
        if (_personalModeInfoDic == null) {
            return;
        }
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = winCon.getMainSheet();
        
        // テキスト入力中ならフォーカスを外す。
        if(UnTextUnitStateManager.sharedInstance().focusTextUnit() != null) {
            mainSheet.requestKillFocus();
        }
        
        // personalLayerInfoDicだけ回収
        String personalId = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalId");
        Map<String, Object> personalLayerInfoDic = null;
        if(ScSchoolUtils.getUserId().equals(personalId)== false){
            personalLayerInfoDic = personalModePersonalLayerInfo();
        }
        String removeBoothId = null;
        if (personalLayerInfoDic != null) {
            removeBoothId = (String)NsCollaboUtils.GetValue(personalLayerInfoDic, "layerId");
        }

        _personalModeInfoDic = null;
        
        if (refresh) {
            
            correctTargetLayer();
            updatePersonalModeInfoView();

            // startPersonalMode puts students into view mode only for personalModeType 2, so only
            // that type restores the school note mode here.
            if (mainSheet.personalModeType() == 2) {
                if (_isTeacher == false) {
                    mainSheet.changeToNoteMode(mainSheet.getNoteModeForSchool());
                }
            }
            // Any non-zero personalModeType makes a student recompute the collaboration user mode.
            if (mainSheet.personalModeType() != 0) {
                if (_isTeacher == false) {
                    NsCollaboManager.getInstance().updateSchoolUserMode();
                }
            }

            // RTCFlipUnitのレイヤー変更に際して.
            mainSheet.getFlipUnitManager().updateAllFlipUnit();
            
            updateScoreInfoViewStatus();
        }
        if (_isTeacher == false && removeBoothId != null) {
            NsDirectionManager dirMan = mainSheet.getDirectionManager();
            if (dirMan != null) {
                dirMan.detachBoothGracefully(removeBoothId, null);
            }
        }
    }

    /**
     * Resets the main sheet's target layer to COMMON, except for a teacher who is the presenter
     * and targets TEACHER_PERSONAL. Then, if a personal or featured layer resolves on the current
     * page, the page status is refreshed for school mode; for personal mode this applies to
     * students when personalModeType() is not 0.
     */
    public void correctTargetLayer() {
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon != null) {
            NtNoteController mainSheet = winCon.getMainSheet();
            if (mainSheet != null) {
                NsCollaboUserInfo presentUserInfo =  NsCollaboManager.getInstance().presenterUserInfo();
                if(	   (ScSchoolManager.sharedInstance().isTeacher() == true) && (presentUserInfo != null)
                        && presentUserInfo.isMyself
                        && (NtNoteController.TargetLayerType.TEACHER_PERSONAL == mainSheet.getTargetLayerType())) {
                } else {
                    // プレゼンターのミテネ先生が先生個人レイヤを対象にしている場合以外は共通レイヤに戻す
                    mainSheet.changeTargetLayer(NtNoteController.TargetLayerType.COMMON, null, false);
                }
            }
            if(_personalModeInfoDic != null){
                if (mainSheet.personalModeType() != 0) {
                    if (_isTeacher == false) {
                        if (personalModePersonalLayerInfo() != null) {
                            mainSheet.updatePageStatusForSchool();
                        }
                    }
                }
            }
            if(_featuredPersonalModeInfoDic != null){
                if (featuredPersonalModePersonalLayerInfo() != null) {
                    mainSheet.updatePageStatusForSchool();
                }
            }
        }
    }

    /**
     * Refreshes the personal-mode banner on the UI thread; the steps below decide when it is left
     * as is, which name it shows and how the prev/next buttons are set.
     */
    public void updatePersonalModeInfoView() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                String personalName = personalNameForPersonalModeInfoView();
                
                NtEditorWindowController winCon = NtEditorWindowController.getInstance();
                
                INtEditor delegate = (winCon != null)? winCon.getEditorDelegate() : null;
                if (delegate != null) {
                    // A null name means neither personal nor featured mode is on, so the banner is
                    // hidden.
                    if (personalName == null) {
                        delegate.hidePersonalModeInfo();
                    } else {
                        NsCollaboUserInfo presentUserInfo = null;
                        NsCollaboManager cMan = NsCollaboManager.getInstance();
                        if (cMan.existPresenter()){
                            presentUserInfo = cMan.presenterUserInfo();
                        }
                        // While featured mode is on, a student's banner is left unchanged, and a
                        // teacher's changes only when there is no presenter or the teacher is the
                        // presenter.
                        if (_featuredPersonalModeInfoDic == null) {
                            ; //ok
                            
                        } else if (_isTeacher == false) {
                            // featured中は生徒側では表示を変更しない
                            return;
                            
                        } else if (ScSchoolManager.sharedInstance().isTeacher() == true) {
                            if (presentUserInfo == null || presentUserInfo.isMyself) {
                            } else {
                                // 他のプレゼンターが立っているならばPersonalModeInfoViewの表示をそのまま維持する。
                                return;
                            }
                        } else {
                            // ok
                        }
				
                            
                        NtNoteController mainSheet = winCon.getMainSheet();
                        NsCollaboModeViewBase collaboModeBar = winCon.getCollaboModeBar();
                        String personalId = personalIdForPersonalModeInfoView();
                        CsDCUserInfo dcUser = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                        // Name choice: on a class page (school type 3) the localized class-layer
                        // label; with hidden names, "***" unless the target is this user or this
                        // user's group; a stored "***" is replaced by this user's nickname or the
                        // group's "group-name". Example: hidden names on a type 1 page with
                        // another student as target gives "***"; this user as target with a stored
                        // "***" gives the nickname.
                        if(dcUser != null){
                            Map<String, Object> belongGroupDic = mainSheet.getBelongGroupDic(dcUser.userId);
                            boolean isMySelf = dcUser.userId.equals(personalId);
                            boolean isBelongGroup = ((personalId != null) 
                                    && (belongGroupDic != null)
                                    && belongGroupDic.containsKey("group-id")
                                    && personalId.equals((String)NsCollaboUtils.GetValue(belongGroupDic, "group-id")));
                            boolean isClassLayer = (mainSheet.getCurrentPage().getSchoolPageType() == 3) ;

                            if(isClassLayer) {
                                personalName = CmUtils.loadString(R.string.MMJNT_LSTR_CLASS_LAYER); //"クラスレイヤー";
                            } else {
                                // 自分の名前は無条件で出す。
                                if(mainSheet.hiddenStudentName() && (isMySelf==false) && (isBelongGroup==false) && isClassLayer==false) {
                                    personalName = "***";
                                } else {
                                    if (personalName.equals("***")) {
                                        // userId、自分の所属グループグループ名であれば出す。
                                        if(isMySelf) {
                                            personalName = dcUser.nickname;
                                        } else if(isBelongGroup){
                                            String groupName = (String)NsCollaboUtils.GetValue(belongGroupDic, "group-name");
                                            if(groupName != null){
                                                personalName = groupName;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With hidden names and a non-teacher target the banner is shown and the
                        // prev/next buttons are left alone. Otherwise, in featured mode, the
                        // buttons are disabled for a teacher personal layer and enabled for others
                        // before showing.
                        if(mainSheet != null && mainSheet.hiddenStudentName() && (collaboModeBar.isTeacherForDcUserId(personalId)==false)) {
                            delegate.showPersonalModeInfo(personalName);
                        } else {
                            if(isFeaturedPersonalMode()) {
                                boolean isTeacherPersonalLayer = ((Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isTeacherPersonalLayer")).booleanValue();
                                if(isTeacherPersonalLayer) {
                                    delegate.prevNextButtonEnabled(false);
                                } else {
                                    delegate.prevNextButtonEnabled(true);
                                }
                            }
                            delegate.showPersonalModeInfo(personalName);
                        }
                    }
                }

            }
        });
    }

    /**
     * Like featuredPersonalModePersonalLayerInfo but with no teacher personal layer case: a
     * person's personal layer, a group layer on page type 2, the page's null-id layer on type 3,
     * and null otherwise.
     */
    public Map<String, Object> personalModePersonalLayerInfo() {
        // nilでOK
        if (_personalModeInfoDic == null) {
            return null;
        }
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_personalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalId");
        String personalName = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalName");
        
        if (personalId == null || personalName == null) {
            return null;	// 自分のMutable Dicから（おそらく想定外なので）取得失敗
        }

        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon != null) {
            NtNoteController mainSheet = winCon.getMainSheet();
            if (mainSheet != null && mainSheet.getCurrentPage() != null) {
                NtPageController pageController = mainSheet.getCurrentPage();
                if (isGroup == false) {
                    // 個人個人
                    return pageController.getPersonalLayerInfo(personalId);
                } else {
                    // 個人個人グループ
                    if (pageController.getSchoolPageType() == 2) {
                        return pageController.getPersonalGroupLayerInfo(personalId, personalName);
                    // クラス個人
                    } else if (pageController.getSchoolPageType() == 3) {
                        return pageController.getPersonalLayerInfo(null);
                    }
                }
            }
        }
        return null;
    }

    // 個人レイヤ名が消されたり、グループ名が変わったりしていたら行う。
    public void correctPersonalMode() {
        // Keeps personal mode consistent with the current page. A group needs page type 2 and a
        // group that still exists; a rename replaces the map with the new name. A person needs
        // page type 1 and a belong-group entry. Any other case ends personal mode with a refresh.
        // Example: group g1 stored as "A" and now named "B" keeps the mode, under "B".
        if (_personalModeInfoDic == null) {
            return;
        }
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return;
        }
        NtNoteController mainSheet = winCon.getMainSheet();
        if (mainSheet == null) {
            return;
        }
        
        boolean invalidMode = false;
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_personalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalId");
        if (isGroup) {
            if (mainSheet.getCurrentPage().getSchoolPageType() == 2) {
                String groupName = mainSheet.getGroupName(personalId);
                if (groupName != null) {
                    String personalName = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalName");
                    if (groupName.equals(personalName) == false) {
                        _personalModeInfoDic = new HashMap<String, Object>();
                        _personalModeInfoDic.put("isGroup", isGroup);
                        _personalModeInfoDic.put("personalId", personalId);
                        _personalModeInfoDic.put("personalName", groupName);
                        updatePersonalModeInfoView();
                    }
                } else {
                    invalidMode = true;
                }
            } else {
                invalidMode = true;
            }
        } else {
            if (mainSheet.getCurrentPage().getSchoolPageType() == 1) {
                if (mainSheet.getBelongGroupDic(personalId) != null) {
                    updatePersonalModeInfoView();
                } else {
                    invalidMode = true;
                }
            } else {
                invalidMode = true;
            }
        }
        
        if (invalidMode) {
            endPersonalMode();
        }
    }
    
    // featuredモードがページ構成と合わなくなっていたら更新または終了する。
    public void correctFeaturedPersonalMode() {
        // Featured variant, where being offline makes the mode invalid. A group follows the
        // personal-mode group rule, and a rename also resets "isTeacherPersonalLayer" to false. A
        // person is invalid on page type 2 unless the layer is a teacher personal layer. A teacher
        // layer refreshes the banner only when its id is this user's and is otherwise left alone;
        // any other person needs a belong-group entry.
        if (_featuredPersonalModeInfoDic == null) {
            return;
        }
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return;
        }
        NtNoteController mainSheet = winCon.getMainSheet();
        if (mainSheet == null) {
            return;
        }
        
        boolean invalidMode = false;
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalId");
        boolean isTeacherPersonalLayer = (Boolean)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "isTeacherPersonalLayer");
        
        NsCollaboManager collaboMan = NsCollaboManager.getInstance();
        if (collaboMan.connectStatus() != NsCollaboManager.ConnectStatus.OFFLINE) {
            if (isGroup) {
                if (mainSheet.getCurrentPage().getSchoolPageType() != 2) {
                    invalidMode = true;
                } else {
                    String groupName = mainSheet.getGroupName(personalId);
                    if (groupName == null) {
                        invalidMode = true;
                    } else {
                        String personalName = (String)NsCollaboUtils.GetValue(_featuredPersonalModeInfoDic, "personalName");
                        if (groupName.equals(personalName) == false) {
                            // グループ名が変わっていたら置き換える。
                            _featuredPersonalModeInfoDic = new HashMap<String, Object>();
                            _featuredPersonalModeInfoDic.put("isGroup", isGroup);
                            _featuredPersonalModeInfoDic.put("personalId", personalId);
                            _featuredPersonalModeInfoDic.put("personalName", groupName);
                            _featuredPersonalModeInfoDic.put("isTeacherPersonalLayer", false);
                            updatePersonalModeInfoView();
                        }
                    }
                }
            } else {
                NtPageController pageCon = mainSheet.getCurrentPage();
                
                if (pageCon.getSchoolPageType() == 2 && isTeacherPersonalLayer == false) {
                    invalidMode = true;
                } else if (isTeacherPersonalLayer == true) {
                    if (ScSchoolUtils.getUserId().equals(personalId)) {
                        updatePersonalModeInfoView();
                    }
                } else if (mainSheet.getBelongGroupDic(personalId) != null) {
                    updatePersonalModeInfoView();
                } else {
                    invalidMode = true;
                }
            }
        } else { // オフラインの時
            invalidMode = true;
        }
        // An invalid mode ends without a direction update when there is no presenter. When this
        // user is presenter, teacher mode is released first and the direction is reset. When
        // someone else presents, featured mode stays on.
        if (invalidMode) {
            NsCollaboUserInfo presentUserInfo = collaboMan.presenterUserInfo();
            if (presentUserInfo == null) {
                this.endFeaturedPersonalMode(false);
            } else if (presentUserInfo.isMyself){
                ScSchoolCommand.handleSchoolTeacherModeFree();
                this.endFeaturedPersonalMode(true);
            }
        }
    }

    /**
     * Personal-mode counterpart of prevPersonForFeaturedPersonalMode; personal mode must be on,
     * since its map is read without a null check, and the move goes through startPersonalMode.
     */
    public void prevPersonForPersonalMode() {
        // 現在の情報を回収
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_personalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalId");
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = winCon.getMainSheet();
        NtPageController pageCon = mainSheet.getCurrentPage();
        
        // @note only get next infoDic
        String moveNextPersonalId   = null;
        String moveNextPersonalName = null;
        
        if (isGroup) {
            Map<String, Object> prevLayerDic = this.prevPersonalLayerInfoDic(personalId, pageCon);
            if (prevLayerDic != null) {
                moveNextPersonalId = NtPageController.getUserOrGroupIdFromPersonalLayerId((String)NsCollaboUtils.GetValue(prevLayerDic, "layerId"));
                moveNextPersonalName = (String)NsCollaboUtils.GetValue(prevLayerDic, "layerName");
            }
        } else {
            ScUserListItemData prevUserDic = this.prevUserDic(personalId);
            if (prevUserDic != null) {
                moveNextPersonalName = prevUserDic.userName;
                moveNextPersonalId = prevUserDic.dcUserId;
            }
        }
        
        if( moveNextPersonalId != null && moveNextPersonalName != null ) {
            this.startPersonalMode(isGroup, moveNextPersonalId, moveNextPersonalName);
        }
    }

    /**
     * Forward counterpart of prevPersonForPersonalMode, using nextPersonalLayerInfoDic or
     * nextUserDic.
     */
    public void nextPersonForPersonalMode() {
        // 現在の情報を回収
        boolean isGroup = (Boolean)NsCollaboUtils.GetValue(_personalModeInfoDic, "isGroup");
        String personalId = (String)NsCollaboUtils.GetValue(_personalModeInfoDic, "personalId");
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        NtNoteController mainSheet = winCon.getMainSheet();
        NtPageController pageCon = mainSheet.getCurrentPage();
        
        // @note only get next infoDic
        String moveNextPersonalId   = null;
        String moveNextPersonalName = null;

        if (isGroup) {
            Map<String, Object> nextLayerDic = this.nextPersonalLayerInfoDic(personalId, pageCon);
            if (nextLayerDic != null) {
                moveNextPersonalId = NtPageController.getUserOrGroupIdFromPersonalLayerId((String)NsCollaboUtils.GetValue(nextLayerDic, "layerId"));
                moveNextPersonalName = (String)NsCollaboUtils.GetValue(nextLayerDic, "layerName");
            }
        } else {
            ScUserListItemData nextUserDic = this.nextUserDic(personalId);
            if (nextUserDic != null) {
                moveNextPersonalName = nextUserDic.userName;
                moveNextPersonalId = nextUserDic.dcUserId;
            }
        }
        
        if( moveNextPersonalId != null && moveNextPersonalName != null ) {
            this.startPersonalMode(isGroup, moveNextPersonalId, moveNextPersonalName);
        }
    }

    /**
     * Neighbour users come from the collaboration mode bar's user list; null when no window
     * controller exists.
     */
    public ScUserListItemData prevUserDic(String personalId) {
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return null;
        }
        NsCollaboModeViewBase collaboModeBar = winCon.getCollaboModeBar();
        return collaboModeBar.prevUserDic(personalId);
    }

    /**
     * Next-user lookup through the collaboration mode bar; null when no window controller exists.
     */
    public ScUserListItemData nextUserDic(String personalId) {
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon == null) {
            return null;
        }
        NsCollaboModeViewBase collaboModeBar = winCon.getCollaboModeBar();
        return collaboModeBar.nextUserDic(personalId);
    }

    /**
     * From an entry at index i whose "layerId" contains personalId, searches backward from i-1 to
     * 0, then wraps from the last index down to i, returning the first entry with a non-empty
     * "memberList". Example: five layers with the match at 3 checks 2, 1, 0, then 4, 3; a match at
     * 0 checks every index in the first loop. With no member-holding entry the last examined entry
     * is returned; with no match or no list, null.
     */
    public Map<String, Object> prevPersonalLayerInfoDic(String personalId, NtPageController pageCon) {

        List<Map<String, Object>> prevPersonallayerInfoList = pageCon.getPersonalLayerInfoList();
        Map<String, Object> rtLayerInfoDic = null;
        
        if (prevPersonallayerInfoList != null) {
            for (int i=0; i<prevPersonallayerInfoList.size(); i++) {
                Map<String, Object> laytierInfoDic = prevPersonallayerInfoList.get(i);
                String layerId = (String)NsCollaboUtils.GetValue(laytierInfoDic, "layerId");
                if (layerId != null && layerId.contains(personalId)) {
                    int prevMax = 0;
                    int prevMin = 0;
                    if (i == 0) {
                        // last layer
                        int maxIndex = prevPersonallayerInfoList.size() - 1;
                        prevMax  = maxIndex;        // ex. 4
                    } else {
                        // other layer
                        prevMax  = i - 1;           // ex. 2
                    }
                    for (int j=prevMax; j>=prevMin; j--) {      // ex. j: 2 - 0
                        rtLayerInfoDic = prevPersonallayerInfoList.get(j);
                        List<String> memberList = (List<String>)NsCollaboUtils.GetValue(rtLayerInfoDic, "memberList");
                        if (memberList.size() > 0) {
                            return rtLayerInfoDic;
                        }
                    }
                    for (int k=prevPersonallayerInfoList.size()-1; k>prevMax; k--) {    // ex. tail 4 - 3
                        rtLayerInfoDic = prevPersonallayerInfoList.get(k);
                        List<String> memberList = (List<String>)NsCollaboUtils.GetValue(rtLayerInfoDic, "memberList");
                        if (memberList.size() > 0) {
                            return rtLayerInfoDic;
                        }
                    }
                }
            }
        }
        return rtLayerInfoDic;
    }

    /**
     * Forward version: from the matching index i it checks i+1 to the end, then wraps from 0 up to
     * i, returning the first entry with a non-empty "memberList". Example: five layers with the
     * match at 1 checks 2, 3, 4, 0, 1; a match at the last index checks 0 to 4. With no
     * member-holding entry the last examined entry is returned; without a match, null.
     */
    public Map<String, Object> nextPersonalLayerInfoDic(String personalId, NtPageController pageCon) {

        List<Map<String, Object>> nextPersonallayerInfoList = pageCon.getPersonalLayerInfoList();
        Map<String, Object> rtLayerInfoDic = null;

        for (int i=0; i<nextPersonallayerInfoList.size(); i++) {
            Map<String, Object> laytierInfoDic = nextPersonallayerInfoList.get(i);
            String layerId = (String)NsCollaboUtils.GetValue(laytierInfoDic, "layerId");
            if (layerId != null && layerId.contains(personalId)) {
                int nextMin = 0;
                if (i < nextPersonallayerInfoList.size()-1) {
                    // not last layer
                    nextMin = i+1;
                } else {
                    // last layer
                    nextMin = 0;
                }
                for (int j=nextMin; j<nextPersonallayerInfoList.size(); j++) {
                    rtLayerInfoDic = nextPersonallayerInfoList.get(j);
                    List<String> memberList = (List<String>)NsCollaboUtils.GetValue(rtLayerInfoDic, "memberList");
                    if (memberList.size() > 0) {
                        return rtLayerInfoDic;
                    }
                }
                
                for (int k=0; k<nextMin; k++) {    // ex. head 0 - 2
                    rtLayerInfoDic = nextPersonallayerInfoList.get(k);
                    List<String> memberList = (List<String>)NsCollaboUtils.GetValue(rtLayerInfoDic, "memberList");
                    if (memberList.size() > 0) {
                        return rtLayerInfoDic;
                    }
                }
            }
        }
        return rtLayerInfoDic;
    }

    /// ******************** //
    /// 授業の開始終了
    /// ******************** //

    ScDeadlineInfoView getDeadlineInfoView() {
        // Reaches the deadline view through the editor delegate cast to EditorActivity; null when
        // no window controller or delegate exists.
        ScDeadlineInfoView rtView = null;
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon != null) {
            EditorActivity delegate = (EditorActivity)winCon.getEditorDelegate();
            if (delegate != null) {
                rtView = delegate.getDeadlineInfoView();
            }
        }
        return rtView;
    }

    ///
    /// ******************** //
    /// 提出・成績
    /// ******************** //
    
    ScScoreInfoView getScoreInfoView() {
        // Same lookup as getDeadlineInfoView, for the score info view.
        ScScoreInfoView rtView = null;
        
        NtEditorWindowController winCon = NtEditorWindowController.getInstance();
        if (winCon != null) {
            EditorActivity delegate = (EditorActivity)winCon.getEditorDelegate();
            if (delegate != null) {
                rtView = delegate.getScoreInfoView();
            }
        }
        return rtView;
    }

    public static final int SCHOOL_MEMBER_MAXIMUM =	300;
    
    // authority
    int	 m_validFlag = 0;
    
    /**
     * deadlineStatus() reports any non-NONE value as OFFLINE while the connection is not ONLINE.
     */
    public enum DeadlineStatus {
        NONE,		// deadline未設定
        OFFLINE,	// インターネット接続なしで校舎にも入ってない
        PREVSTART,	// 校舎はあるけどまだ開始前
        RUNNING,	// 校舎も有効/開始中
        END			// 有効期限切れ
    };

    /**
     * Derived from mode bits by deadlineModeWithModeValue, where bit 0x02 gives FREE and bit 0x01
     * gives READONLY.
     */
    public enum DeadlineMode {
        FREE,		// 自由
        DONTSEE,	// 編集領域非表示
        READONLY,	// 閲覧のみ
    };
        
    /**
     * Parsed from "startTime" and "endTime" by parseMode2Info; null after
     * initMode2InfoOnDisconnect.
     */
    Date 	m_deadlineStartTime;
    Date 	m_deadlineEndTime;

    /**
     * NONE marks a document without a deadline. initMode2Info(document) decides NONE versus
     * OFFLINE, initMode2InfoOnDisconnect keeps that split, and parseMode2Info moves a deadline
     * document only among non-NONE values.
     */
    DeadlineStatus	m_deadlineStatus;
    

    /**
     * Raw mode bits from "mode2"; userModeDependOnMode2 checks bit 0x02. The per-phase fields
     * below are read by deadlineMode and the enable checks.
     */
    int m_mode2;
    int m_beforeMode2;		// 開始前のモード
    int m_testingMode2;		// 授業中のモード
    int m_afterMode2;		// 終了後のモード
    int m_reportMode2;		// 提出前のモード
    int m_endReportMode2;	// 提出後のモード
    int m_remandMode2;		// 差し戻し中のモード
    int m_lockMode2;		// 編集ロック中のモード

    /**
     * Room entries decoded by parseScoreList; null until a parse succeeds, and again after a
     * disconnect.
     */
    List<Object>	m_scoreList;

    /**
     * Keys of the map returned by scoreStatusInfoDic.
     */
    public static final String SCORESTATUSDIC_KEY_STATUS			= "status";
    public static final String SCORESTATUSDIC_KEY_REPORTEDDATE_FIRST= "reportedDateFirst";
    public static final String SCORESTATUSDIC_KEY_REPORTEDDATE_LAST	= "reportedDateLast";
    public static final String SCORESTATUSDIC_KEY_SCORE				= "score";
    public static final String SCORESTATUSDIC_KEY_ISREPORTED		= "isReported";

    /**
     * Value stored under SCORESTATUSDIC_KEY_STATUS by scoreStatusInfoDic.
     */
    public enum ScoreStatus {
        NONE,		// 成績情報なし
        NOTREPORT,	// 未提出
        REPORTED,	// 提出済み
        SCORED,		// 成績有り
    };
    
    /**
     * Constructor-time reset: status NONE followed by the disconnect reset, which keeps NONE.
     */
    private void initMode2Info() {
        m_deadlineStatus		= DeadlineStatus.NONE;
        this.initMode2InfoOnDisconnect();
    }
    

    // 期限付き共有のドキュメントならdeadlineステータスをOFFLINEで初期化する
    public void initMode2Info(NtDocument document) {
        // Documents without a deadline stay NONE and skip the field reset. Only a collaboration
        // document whose share settings have type "forSchoolWithDeadline" becomes OFFLINE and has
        // every mode field zeroed. Both info views are refreshed on the UI thread in either case.
        m_deadlineStatus		= DeadlineStatus.NONE;
        if((document != null) && document.isCollabo()) {
            NsCollaboSettings collaboSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
            if((collaboSettings != null) && ("forSchoolWithDeadline".equals(collaboSettings.getShareType())==true)) {
                m_deadlineStatus = DeadlineStatus.OFFLINE;
                this.initMode2InfoOnDisconnect();
            }
        }
            
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                
                ScDeadlineInfoView deadlineInfoView = getDeadlineInfoView();
                if (deadlineInfoView != null) {
                    deadlineInfoView.updateStatus();
                }
                ScScoreInfoView scoreInfoView = getScoreInfoView();
                if (scoreInfoView != null) {
                    scoreInfoView.updateStatus();
                }
            }
        });
    }
    
    /**
     * Resets the fields without recomputing the edit-area visibility.
     */
    public void initMode2InfoOnDisconnect() {
        this.initMode2InfoOnDisconnect(false);
    }

    public void initMode2InfoOnDisconnect(boolean needUpdateEditAreaView) {
        // Edit-area visibility is captured before the reset so updateEditAreaView can tell whether
        // it changed; the capture is skipped when no update is requested.
        boolean prevShowEditAreaView = needUpdateEditAreaView? canShowEditAreaView() : false;
        // 以降はauthority管理把握系
        synchronized (this) {
            m_validFlag				= 0;
            
            m_lockMode2				= 0;
            m_remandMode2			= 0;
            m_endReportMode2		= 0;
            m_reportMode2			= 0;
            m_afterMode2			= 0;
            m_testingMode2			= 0;
            m_beforeMode2			= 0;
            m_mode2					= 0;
    
            // A deadline document drops to OFFLINE rather than NONE, so canShowEditAreaView still
            // applies deadline rules after a disconnect.
            m_deadlineStatus		= (m_deadlineStatus==DeadlineStatus.NONE? DeadlineStatus.NONE : DeadlineStatus.OFFLINE);
            m_deadlineStartTime	    = null;
            m_deadlineEndTime	    = null;
            m_scoreList				= null;
        }

        if (needUpdateEditAreaView) {
            updateEditAreaView(prevShowEditAreaView);
        }
    }

    /**
     * Fills every mode field from the server map under the instance lock, with a missing key
     * counting as 0. It does not refresh any view itself.
     */
    public void parseMode2Info(Map<String, Object> paramDic) {
        // 以降はauthority管理把握系
        synchronized (this) {								// mutex lock挟んどく
            m_validFlag				= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "validFlag"), 0);
            m_mode2					= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "mode2"),		0);
            m_beforeMode2			= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "beforeMode2"), 0);
            m_testingMode2			= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "testingMode2"), 0);
            m_afterMode2			= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "afterMode2"), 0);
            m_reportMode2			= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "reportMode2"), 0);
            m_endReportMode2		= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "endReportMode2"), 0);
            m_remandMode2			= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "remandMode2"), 0);
            m_lockMode2				= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "lockMode2"), 0);
            
            // Whether the document has a deadline was fixed earlier; the step below only picks the
            // phase.
            boolean hasDeadline		= (m_deadlineStatus != DeadlineStatus.NONE);
            
            // startEnd 0, 1 and 2 map to PREVSTART, RUNNING and END, and any other value gives
            // OFFLINE. Example: startEnd 1 on a deadline document gives RUNNING, while a document
            // without a deadline stays NONE whatever startEnd says.
            int startEnd		= CmUtils.toInt(NsCollaboManager.GetValue(paramDic, "startEnd"), 0);	// 0:未開始 1:開始中 2:終了
            if (!hasDeadline) {
                // デッドラインなし
                m_deadlineStatus = DeadlineStatus.NONE;
            } else if ( startEnd == 0 ) {
                // まだ開始前
                m_deadlineStatus = DeadlineStatus.PREVSTART;
            } else if ( startEnd == 1 ) {
                // 有効期間内(≒開始中)
                m_deadlineStatus = DeadlineStatus.RUNNING;
            } else if( startEnd == 2 ) {
                // 有効期限切れ
                m_deadlineStatus = DeadlineStatus.END;
            } else {
                m_deadlineStatus = DeadlineStatus.OFFLINE;
            }

            m_deadlineStartTime	 	= NsShareViewCommand.convertDate(NsCollaboManager.GetValue(paramDic, "startTime"));
            m_deadlineEndTime	 	= NsShareViewCommand.convertDate(NsCollaboManager.GetValue(paramDic, "endTime"));
        }
    }
    
    // ------------------------------------------------------------------
    
    public void updateEditAreaView(final boolean prevShowEditAreaView) {
        // When visibility changed, the edit area is shown or hidden and both info views refresh;
        // if the area is now hidden and the editor bars are not showing, the bars are shown.
        // Without a change only the info views refresh. Both paths post asynchronously to the UI
        // thread.
        final boolean showEditAreaView = this.canShowEditAreaView();
        if (prevShowEditAreaView != showEditAreaView) {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    NtEditorWindowController winCon = NtEditorWindowController.getInstance();
                    if (winCon != null) {
                        EditorActivity delegate = (EditorActivity)winCon.getEditorDelegate();
                        if (delegate != null) {
                            delegate.setEditAreaVisibility(showEditAreaView);
                                
                            ScDeadlineInfoView deadlineInfoView = getDeadlineInfoView();
                            if (deadlineInfoView != null) {
                                deadlineInfoView.updateStatus();
                            }
                            ScScoreInfoView scoreInfoView = getScoreInfoView();
                            if (scoreInfoView != null) {
                                scoreInfoView.updateStatus();
                            }

                            if (!showEditAreaView) {
                                if (delegate.isShowEditorBars() == false) {
                                    NtEditorWindowController.showEditorBars();

                                }
                            }
                        }
                    }
                }
            });
        } else {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    ScDeadlineInfoView deadlineInfoView = getDeadlineInfoView();
                    if (deadlineInfoView != null) {
                        deadlineInfoView.updateStatus();
                    }
                    ScScoreInfoView scoreInfoView = getScoreInfoView();
                    if (scoreInfoView != null) {
                        scoreInfoView.updateStatus();
                    }
                }
            });
        }
    }

    public void updateDeadlineInfoViewStatus() {
        // Refreshes only the deadline view, posted with safeRunOnUIThread rather than the async
        // variant.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                ScDeadlineInfoView deadlineInfoView = getDeadlineInfoView();
                if (deadlineInfoView != null) {
                    deadlineInfoView.updateStatus();
                }
            }
        });
    }

    /**
     * Clears bit 0x08 of userMode when validFlag has bit 0x8000 and mode2 lacks bit 0x02;
     * otherwise userMode passes through unchanged. Example: userMode 0x0C, validFlag 0x8000 and
     * mode2 0x01 give 0x04.
     */
    public int userModeDependOnMode2(int userMode) {
        if(((m_validFlag & 0x8000)!=0) && ((m_mode2 & 0x02)==0)) {
            userMode = userMode & (~0x08);
        }
        return userMode;
    }

    // ------------------------------------------------------------------

    public int validFlag() {
        return m_validFlag;
    }
    public int mode2() {
        return m_mode2;
    }

    /**
     * False only when bits 0x01 and 0x02 of the before-start mode are both set: 0x03 gives false,
     * 0x02 gives true.
     */
    public boolean enableBeforeMode() {
        return ((m_beforeMode2 & 0x03) != 0x03);
    }
    /**
     * False only when bits 0x01, 0x02 and 0x10 of the after-end mode are all set: 0x13 gives
     * false, 0x03 gives true.
     */
    public boolean enableAfterMode() {
        return ((m_afterMode2 & 0x13) != 0x13);
    }
    
    // ------------------------------------------------------------------
    
    public DeadlineStatus deadlineStatus() {
        // A deadline document reports OFFLINE whenever the connection is not ONLINE; NONE is
        // returned as is.
        if(m_deadlineStatus != DeadlineStatus.NONE) {
            if(NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return DeadlineStatus.OFFLINE;
            }
        }
        return  m_deadlineStatus;
    }

    public DeadlineMode deadlineMode() {
        // OFFLINE yields DONTSEE and NONE yields FREE directly. The other phases pick the before,
        // testing or after mode bits, so the initial value is overwritten on every path that
        // reaches the end.
        int mode = m_testingMode2;
        switch (this.deadlineStatus()) {
            case OFFLINE:
                return DeadlineMode.DONTSEE;
            case PREVSTART:
                mode = m_beforeMode2;
                break;
            case RUNNING:
                mode = m_testingMode2;
                break;
            case END:
                mode = m_afterMode2;
                break;
            default:
                return DeadlineMode.FREE;
        }
    
        return deadlineModeWithModeValue(mode);
    }
    
    private DeadlineMode deadlineModeWithModeValue(int mode) {
        // Bit 0x02 wins over 0x01: 0x03 gives FREE, 0x01 gives READONLY, and 0x00 or 0x10 give
        // DONTSEE.
        if ((mode & 0x02) != 0) {			// 編集可
            return DeadlineMode.FREE;
        } else if ((mode & 0x01) != 0) {	// 閲覧
            return DeadlineMode.READONLY;
        }
        // それ以外 編集領域非表示
            return DeadlineMode.DONTSEE;
    }
    
    /**
     * Mode for the before-start phase, whatever the current status.
     */
    public DeadlineMode deadlinePrevStartMode() {
        return deadlineModeWithModeValue(m_beforeMode2);
    }
    
    /**
     * Mode for the after-end phase, whatever the current status.
     */
    public DeadlineMode deadlineEndMode() {
        return deadlineModeWithModeValue(m_afterMode2);
    }

    // ------------------------------------------------------------------
    
    public Date deadlineStartTime() { return m_deadlineStartTime; }
    public Date deadlineEndTime()   { return m_deadlineEndTime; }

    
    // ------------------------------------------------------------------

    // DeadlineStatusによるEditArea制御
    public boolean canShowEditAreaView() {
        // ミテネ先生は授業前終了後も無視
        if(this.isTeacher()==false) {
            // Teachers always see the edit area. For students the stored status decides NONE and
            // RUNNING directly, while the other phases defer to deadlineMode(), which uses the
            // connection-adjusted status. Example: a stored PREVSTART while disconnected makes
            // deadlineMode() DONTSEE and hides the area; a stored RUNNING shows it even when
            // disconnected.
            switch (m_deadlineStatus) {
                case NONE:
                case RUNNING:
                    return true;
                case OFFLINE:
                case PREVSTART: {
                    if (deadlineMode() == DeadlineMode.DONTSEE) {
                    
                        return false;
                    }
                    break;
                }
                case END:
                    if (deadlineMode() == DeadlineMode.DONTSEE) {
                        return false;
                    }
                    break;
            }
        }
        
        return true;
    }

    /**
     * Replaces the score list from the base64 "scoreList" value. The list is cleared first, so a
     * missing value or a failed parse leaves it null.
     */
    public void parseScoreList(Map<String, Object> paramDic) {
        synchronized (this) {
            m_scoreList = null;										// mutex lock挟んどく
            String scoreList_base64 = (String)NsCollaboManager.GetValue(paramDic, "scoreList");
            String scoreListStr = null;
            if (scoreList_base64 != null) {
                byte[] scoreData = Base64.decode(scoreList_base64, Base64.DEFAULT);
                try {
                    scoreListStr = new String(scoreData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    CmLog.error(e, "ScSchoolManager.parseScoreList");
                }
            }
            // A missing key or an undecodable string returns here without asking the dialog to
            // reload.
            if (scoreListStr == null) {
                return;
            }
            
            try {
                // The decoded text is wrapped as {"temp": ...} so a top-level JSON array can pass
                // through JSONObject and CmJson, and the "temp" entry then becomes the list.
                JSONObject jsonObj = new JSONObject("{\"temp\":" + scoreListStr + "}");
                Map<String, Object> tmpObj = CmJson.createMapFromJson(jsonObj);
                if (tmpObj != null) {
                    m_scoreList = (List<Object>)NsCollaboUtils.GetValue(tmpObj, "temp");
                    CmLog.debug("[MMJScSchoolManager]parseScoreList JSON=%s", scoreListStr);
                }
            } catch (Exception e) {
                CmLog.error(e, "[MMJScSchoolManager]parseScoreList Failed!");
            }
            // A reload is posted even when the JSON parse failed, so the dialog sees the cleared
            // list.
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    ScScoreListDialog.reloadData();
                }
            });		
        }
    }

    public boolean scoreEnabled() {
        synchronized (this) {							// mutex lock挟んどく
            // Requires bits 0x8000, 0x08 and 0x04 together: 0x800C gives true, 0x8004 gives false.
            return (m_validFlag & 0x800c) == 0x800c;
        }
    }

    public List<Object> scoreList() {
        // Returns the list without taking the instance lock.
        return m_scoreList;
    }

    /**
     * Finds the first room entry whose "roomId" matches the current room; the search stops there,
     * and the entry is used only if its "status" is 0. Within it, the user entry whose "userId"
     * equals userId is returned; null when any step finds nothing.
     */
    private Map<String, Object> getScoreUserInfoDic(String userId) {
        synchronized (this) {							// mutex lock挟んどく
            Map<String, Object> scoreInfo = null;
            if (m_scoreList != null) {
                String roomId = NsCollaboManager.getInstance().roomId();
                if(roomId != null) {
                    Iterator<Object> i = m_scoreList.iterator();
                    while (i.hasNext()) {
                        Map<String, Object> iInfo = (Map<String, Object>)i.next();
                        if (roomId.equals(NsCollaboManager.GetValue(iInfo, "roomId"))) {
                            int status = CmUtils.toInt(NsCollaboManager.GetValue(iInfo, "status"), 0);
                            if (status == 0) {
                                scoreInfo = iInfo;
                            }
                            break;
                        }
                    }
                }
            }
            
            Map<String, Object> userInfo = null;
            if (scoreInfo != null) {
                List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboManager.GetValue(scoreInfo, "userList");
                if (userId != null && userList != null && userList.size() > 0) {
                    Iterator<Map<String, Object>> i = userList.iterator();
                    while (i.hasNext()) {
                        Map<String, Object> iInfo = i.next();
                        if (userId.equals(NsCollaboManager.GetValue(iInfo, "userId"))) {
                            userInfo = iInfo;
                            break;
                        }
                    }
                }
            }
            return userInfo;
        }
    }

    public Map<String, Object> scoreStatusInfoDic() {
        return this.scoreStatusInfoDic(null);
    }
    /**
     * Builds a fresh map on each call. Disabled scoring or a user outside the class gives NONE. A
     * report with opCode 1 gives REPORTED; a score with an update time gives SCORED and overrides
     * REPORTED; a known user with neither gives NOTREPORT. Report dates are stored whenever a
     * report entry exists.
     */
    public Map<String, Object> scoreStatusInfoDic(String userId) {
        synchronized (this) {							// mutex lock挟んどく
            Map<String, Object> statusDic = new HashMap<String, Object>();
            if (this.scoreEnabled() == false) {
                statusDic.put(SCORESTATUSDIC_KEY_STATUS, ScoreStatus.NONE);
                return statusDic;
            }
            
            // userIdの指定がないときは、先生は個人モードの対象、生徒は個人モードでなければ自分
            if (userId == null) {
                // With no userId, a teacher uses the personal-mode target, and a student uses
                // their own id only outside personal and featured mode; a null result ends in NONE
                // below.
                if (this.isTeacher()) {
                    userId = personalIdForPersonalModeInfoView();
                } else {
                    if (personalIdForPersonalModeInfoView() == null) {
                        userId = ScSchoolUtils.getUserId();
                    }
                }
            }
            
            if (userId != null  && ScSchoolUtils.isBelongClassStudentWithUserId(userId)) {
                ;
            } else {
                statusDic.put(SCORESTATUSDIC_KEY_STATUS, ScoreStatus.NONE);
                return statusDic;
            }
            
            Map<String, Object> scoreUserInfoDic = getScoreUserInfoDic(userId);
            if (scoreUserInfoDic != null) {
                Map<String, Object> reportDic = (Map<String, Object>)NsCollaboManager.GetValue(scoreUserInfoDic, "report");
                if (reportDic != null) {
                    Date reportedFirstDate = NsShareViewCommand.convertDate(NsCollaboManager.GetValue(reportDic, "firstReportTime"));
                    statusDic.put(SCORESTATUSDIC_KEY_REPORTEDDATE_FIRST, reportedFirstDate);
                    Date reportedLastDate = NsShareViewCommand.convertDate(NsCollaboManager.GetValue(reportDic, "latestReportTime"));
                    statusDic.put(SCORESTATUSDIC_KEY_REPORTEDDATE_LAST, reportedLastDate);
                    
                    int opCode = CmUtils.toInt(NsCollaboManager.GetValue(reportDic, "opCode"), 0);
                    if (opCode == 1) {		// 提出済み
                        statusDic.put(SCORESTATUSDIC_KEY_STATUS, ScoreStatus.REPORTED);
                        statusDic.put(SCORESTATUSDIC_KEY_ISREPORTED, true);
                    }
                }
                
                Map<String, Object> scoreDic = (Map<String, Object>)NsCollaboManager.GetValue(scoreUserInfoDic, "score");
                if (scoreDic != null) {
                    Date scoredDate = NsShareViewCommand.convertDate(NsCollaboManager.GetValue(scoreDic, "updateTime"));
                    if (scoredDate != null) {
                        statusDic.put(SCORESTATUSDIC_KEY_STATUS, ScoreStatus.SCORED);
                        
                        double scoreValue = CmUtils.toDouble(NsCollaboManager.GetValue(scoreDic, "score"), 0.0);
                        // The score is stored as an Integer converted by CmUtils.toInt from the
                        // double value, and a missing score reads as 0.0.
                        statusDic.put(SCORESTATUSDIC_KEY_SCORE, Integer.valueOf(CmUtils.toInt(Double.valueOf(scoreValue))));
                    }
                }
                // A user entry with neither a report of opCode 1 nor a dated score falls through
                // to NOTREPORT.
                if (statusDic.containsKey(SCORESTATUSDIC_KEY_STATUS)) {
                    return statusDic;
                }
            }
            
            statusDic.put(SCORESTATUSDIC_KEY_STATUS, ScoreStatus.NOTREPORT);
            return statusDic;
        }
    }

    public void updateScoreInfoViewStatus() {
        // Refreshes the score view on the UI thread; the personal-mode methods call it because
        // scoreStatusInfoDic takes its default user from the personal-mode target.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                ScScoreInfoView scoreInfoView = getScoreInfoView();
                if (scoreInfoView != null) {
                    scoreInfoView.updateStatus();
                }
            }
        });
    }

};
