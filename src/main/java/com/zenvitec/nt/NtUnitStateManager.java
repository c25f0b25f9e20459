/*
 * Process-wide singleton that records which collaborating user is editing which unit of a shared
 * document and drives the edit-user label view. onDocumentEditStart registers it with the
 * collaboration manager and with a user-property listener; property events then add or remove
 * entries, clear a user's entries, or trigger a layer recheck. addUnitInPage and removeUnitInPage
 * keep a map of the current page's units, and labels are shown only for units in that map. When
 * collaboration user info changes, a 5-second timer removes entries whose user is no longer in the
 * public user list. onDocumentEditEnd cancels the timer, clears the entries and unregisters.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.ns.INsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsUserPropertyChangedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class NtUnitStateManager implements INsCollaboUserInfo, CmTaskManager.IOnIdleProcess {
    /**
     * Created on the first sharedInstance call and never reset.
     */
    private static NtUnitStateManager     s_sharedInstance = null;

    /**
     * Set only inside onDocumentEditStart and cleared in onDocumentEditEnd after it is removed
     * from the direction manager.
     */
    private ICmEventHandler<NsUserPropertyChangedEvent> _userPropertyChangedListener = null;
    /**
     * Copy-on-write, so unlocked readers walk a snapshot; writers still lock on this list so that
     * check-then-add and check-then-remove sequences do not interleave with each other.
     */
    private List<NtUnitEditUserInfo>      _editUserInfoArray = new CopyOnWriteArrayList<NtUnitEditUserInfo>();
    /**
     * Keyed by unit id; holds only units accepted by addUnitInPage, and is emptied when an edit
     * session ends.
     */
    private HashMap<String, NtUnitController> _unitsInCurrentPage = new HashMap<String, NtUnitController>();

    /**
     * Guards onDocumentEditStart and onDocumentEditEnd so registration and teardown each run once
     * per session.
     */
    private boolean                       _docEditting = false;
    /**
     * Holds the pending 5-second check; checkEditUserEnabled and timerCheckEditUser cancel it
     * before doing anything else.
     */
    private Timer _editUserCheckTimer = null;

    /** constructor */
    private NtUnitStateManager() {
    }
    public static NtUnitStateManager sharedInstance() {
        if (s_sharedInstance == null) {
            s_sharedInstance = new NtUnitStateManager();
        }

        return s_sharedInstance;
    }

    /** INsCollaboUserInfo */
    @Override
    public void updateCollaboUserInfo() {
        // The collaboration user list changed, so schedule a recheck of which edit entries still
        // belong to present users.
        checkEditUserEnabled();
    }

    /**
     * Handles user-property events from the direction manager. The empty-key branch runs on the
     * caller's thread, while the other two branches are posted through the direction manager's
     * receive invoker.
     */
    private void handleCollaboPropertyChanged(final NsUserPropertyChangedEvent event) {
        NsDirectionManager directionManager = null;
        final NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
        if (editorCtrl != null) {
            NtNoteController noteCtrl = editorCtrl.getMainSheet();
            if (noteCtrl != null) {
                directionManager = noteCtrl.getDirectionManager();
            }
        }

        /** イベントがが発生できない */
        if (directionManager == null) {
            return;
        }

        // A null key matches none of the branches, so such an event is ignored.
        if (event.getKey() != null && event.getKey().isEmpty()) {
            // 全Properties削除イベント。編集ユーザーリストから削除
            if (_editUserInfoArray != null && _editUserInfoArray.size() > 0) {
                String userId = event.getUserInfo().userId;
                // Walking backwards keeps the lower indices valid while removeEditUserInfo shrinks
                // the list.
                for (int i = _editUserInfoArray.size()-1; i >= 0; i--) {
                    NtUnitEditUserInfo info = _editUserInfoArray.get(i);
                    if (info == null) {
                        continue;
                    }
                    String uid = info.getEditUserId();
                    if (uid != null && uid.equals(userId)) {
                        removeEditUserInfo(info.getUnitId(), userId);
                    }
                }
            }
        }
        else if ("privateLayer".equals(event.getKey())) {
            directionManager.receiveInvoker().invoke(new Runnable() {
                @Override
                public void run() {
                    NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
                    if (uiView != null) {
                        uiView.checkTargetLayer();
                    }
                }
            });
        }
        else if ("recordingSoundUnit".equals(event.getKey())) {
            directionManager.receiveInvoker().invoke(new Runnable() {
                @Override
                public void run() {
                    String jsonValue = null;
                    try {
                        // A decode failure is only logged and leaves jsonValue null, which ends
                        // the handler.
                        jsonValue = CmUtils.safeURLDecode(event.getValue());
                    } catch (Exception e) {
                        CmLog.debug(e.toString());
                    }

                    if (jsonValue == null) {
                        // 新しい プロパティ値 JSON のフォーマットが不正もしくは JSON ではない場合
                        return;
                    }

                    try {
                        // Expects an array of an add flag and a unit id: [true,"u1"] adds the
                        // sender's entry for u1, and [false,"u1"] removes it. Any other shape
                        // throws and is only logged.
                        JSONArray json = new JSONArray(jsonValue);
                        boolean bAdd = json.getBoolean(0);
                        String unitId = json.getString(1);
                        String userId = event.getUserInfo().userId;

                        if (bAdd) {
                            addEditUserInfo(unitId, userId);
                        }
                        else {
                            removeEditUserInfo(unitId, userId);
                        }
                    } catch (Exception e) {
                        CmLog.debug(e.toString());
                    }
                }
            });
        }
    }

    /**
     * Runs only for collaboration documents. A null page skips the current-page check, which is
     * how loading registers units. Once the unit is registered, any entries already held for it
     * are shown as maps with "label" and "userid" keys.
     */
    public void addUnitInPage(NtUnitController unitController, DfPageController checkPageContoller) {
        final NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
        if (editorCtrl == null) {
            return;
        }

        NtNoteController noteCtrl = editorCtrl.getMainSheet();
        if (noteCtrl == null) {
            return;
        }

        NtDocument document = noteCtrl.getDocument();
        if (document == null) {
            return;
        }

        if (!document.isCollabo()) {
            return;
        }

        if (unitController == null) {
            return;
        }

        String unitId = unitController.getUnitId();
        if (unitId == null) {
            return;
        }

        // 読み込み時はチェックを行わない
        if (checkPageContoller != null) {
            if (!isCurrentPageController(checkPageContoller)) {
                return;
            }
        }

        _unitsInCurrentPage.put(unitId, unitController);

        List<NtUnitEditUserInfo> editUserInfoList = getEditUserInfos(unitId);
        if (editUserInfoList.size() > 0) {
            NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
            if (uiView != null) {
                ArrayList<HashMap<String, String>> labels = new ArrayList<HashMap<String, String>>();
                for (NtUnitEditUserInfo userInfo : editUserInfoList) {
                    HashMap<String, String> label = new HashMap<String, String>();
                    // The name is null when the user id is not in the collaboration user list.
                    label.put("label", getCollaboEditUserName(userInfo.getEditUserId()));
                    label.put("userid", userInfo.getEditUserId());

                    labels.add(label);
                }
                uiView.showLabelWithLabels(labels, unitController);
            }
        }
    }

    /**
     * Labels are hidden only for units that were actually registered, so removing an unknown unit
     * does nothing.
     */
    public void removeUnitInPage(NtUnitController unitController) {
        if (unitController == null) {
            return;
        }

        String unitId = unitController.getUnitId();
        if (unitId == null) {
            return;
        }

        if (_unitsInCurrentPage.containsKey(unitId)) {
            _unitsInCurrentPage.remove(unitId);

            NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
            if (uiView != null) {
                uiView.hideLabelWithUnit(unitController);
            }
        }
    }

    /**
     * Returns a copy of the nickname of the first user whose id matches, or null when there is no
     * manager, no user list or no match.
     */
    private String getCollaboEditUserName(String userId) {
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager != null) {
            List<NsCollaboUserInfo> userInfoArray = collaboManager.userInfoArray();
            if (userInfoArray != null) {
                for (NsCollaboUserInfo userInfo : userInfoArray) {
                    if (userInfo.userId.equals(userId)) {
                        return new String(userInfo.nickName);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Re-shows labels for other users' entries on units registered for the current page; the local
     * user's own entries are skipped.
     */
    public void checkRestoreEditUserInfo() {
        NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
        if (uiView != null) {
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            if (collaboManager != null) {
                for (NtUnitEditUserInfo editInfo : _editUserInfoArray) {
                    if (!editInfo.getEditUserId().equals(collaboManager.userId())) {
                        // 自分の編集状態は即時通知される
                        // 編集状態復元は拡張要求が来ている分
                        if (_unitsInCurrentPage.containsKey(editInfo.getUnitId())) {
                            NtUnitController unitController = _unitsInCurrentPage.get(editInfo.getUnitId());
                            if (unitController != null) {
                                uiView.showLabel(getCollaboEditUserName(editInfo.getEditUserId()), unitController, editInfo.getEditUserId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores a unit/user pair that is already recorded, and in that case shows no label either.
     * Otherwise, entries for the same user on other units are removed first, so a user added only
     * through this path holds one entry at a time. For example, B on u1 then B on u2 hides B's
     * label and leaves only u2.
     */
    public void addEditUserInfo(String unitId, String editUserId) {
        synchronized (_editUserInfoArray) {
            // 重複チェック
            NtUnitEditUserInfo sameEditInfo = getEditUserInfo(unitId, editUserId);
            if (sameEditInfo != null) {
                return;
            }

            NtUnitEditUserInfo editInfo = NtUnitEditUserInfo.createUnitEditUserInfo(unitId, editUserId);

            // 既に他のブロックに同じユーザーの編集情報がある場合は、それを削除する
            List<NtUnitEditUserInfo> sameUserIdList = getEditUserInfosWithExceptUnitId(unitId, editUserId);
            if (sameUserIdList != null) {
                for (NtUnitEditUserInfo info : sameUserIdList) {
                    // removeEditUserInfo locks the same list again; Java monitors are reentrant,
                    // so this does not block.
                    removeEditUserInfo(info.getUnitId(), info.getEditUserId());
                }
            }

            _editUserInfoArray.add(editInfo);
        }

        // The label is shown outside the lock, and only when the unit is registered for the
        // current page.
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager != null) {
            if (!editUserId.equals(collaboManager.userId())) {
                // 自分の編集状態は即時通知される
                // 編集状態復元は拡張要求が来ている分
                if (_unitsInCurrentPage.containsKey(unitId)) {
                    NtUnitController unitController = _unitsInCurrentPage.get(unitId);
                    if (unitController != null) {
                        NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
                        if (uiView != null) {
                            uiView.showLabel(getCollaboEditUserName(editUserId), unitController, editUserId);
                        }
                    }
                }
            }
        }
    }

    public void updateEditUserInfos() {
        NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
        if (uiView != null) {
            uiView.updateLabels();
        }
    }

    /**
     * Does nothing when the pair is not recorded. Otherwise it hides the label by user id rather
     * than by unit, then drops the entry.
     */
    public void removeEditUserInfo(String unitId, String editUserId) {
        synchronized (_editUserInfoArray) {
            NtUnitEditUserInfo editInfo = getEditUserInfo(unitId, editUserId);
            if (editInfo == null) {
                return;
            }

            NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
            if (uiView != null) {
                uiView.hideLabel(editUserId);
            }

            _editUserInfoArray.remove(editInfo);
        }
    }

    /**
     * The view is cleared before the lock is taken, and then every entry is dropped.
     */
    private void removeAllEditUserInfo() {
        NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
        if (uiView != null) {
            uiView.hideAllLabels();
        }

        synchronized(_editUserInfoArray) {
            _editUserInfoArray.clear();
        }
    }

    /**
     * Reads a copy-on-write list, so concurrent adds and removes cannot break the walk.
     */
    public boolean isEdittingByOtherUsers(String unitId) {
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager == null) {
            return false;
        }

        // unitId must be non-null. The method returns true as soon as an entry for the unit
        // belongs to a user other than the local one.
        String myUserId = collaboManager.userId();

        for (NtUnitEditUserInfo editInfo : _editUserInfoArray) {
            if (unitId.equals(editInfo.getUnitId())) {
                if (!myUserId.equals(editInfo.getEditUserId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares by identity against the main note's current page, and returns false if any
     * controller along the way is missing.
     */
    private boolean isCurrentPageController(DfPageController pageController) {
        if (pageController != null) {
            final NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
            if (editorCtrl != null) {
                NtNoteController noteCtrl = editorCtrl.getMainSheet();
                if (noteCtrl != null) {
                    NtPageController currentPageController = noteCtrl.getCurrentPage();
                    if (currentPageController != null) {
                        return (pageController == currentPageController);
                    }
                }
            }
        }
        return false;
    }

    public void onDocumentEditStart() {
        if (_docEditting) {
            return;
        }

        // The flag is set before the collaboration check, so a non-collaboration document still
        // counts as a started session.
        _docEditting = true;

        final NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
        if (editorCtrl != null) {
            NtNoteController noteCtrl = editorCtrl.getMainSheet();
            if (noteCtrl != null) {
                NtDocument document = noteCtrl.getDocument();
                if (document.isCollabo()) {
                    CmTaskManager.getInstance().addOnIdleListener(this);

                    // The manager is initialized before getInstance is used to attach this object
                    // as a user-info handler.
                    NsCollaboManager.initialize();
                    NsCollaboManager.getInstance().addUserInfoHandler(this);

                    NsDirectionManager directionManager = noteCtrl.getDirectionManager();
                    if (directionManager != null) {
                        // The listener is created only if none exists, which avoids registering
                        // twice with the direction manager.
                        if (_userPropertyChangedListener == null) {
                            _userPropertyChangedListener = new ICmEventHandler<NsUserPropertyChangedEvent>() {
                                @Override
                                public void invoke(NsUserPropertyChangedEvent event) {
                                    handleCollaboPropertyChanged(event);
                                }
                            };

                            directionManager.addUserPropertyChangedEventListener(_userPropertyChangedListener);
                        }
                    }
                }
            }
        }
    }

    public void onDocumentEditEnd() {
        // The timer stop and entry clear run even when no session was started; the rest runs only
        // after a start.
        stopUserCheckTimer();
        removeAllEditUserInfo();

        if (!_docEditting) {
            return;
        }

        _docEditting = false;

        _unitsInCurrentPage.clear();

        CmTaskManager.getInstance().removeOnIdleListener(this);

        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager != null) {
            collaboManager.removeUserInfoHandler(this);
        }

        if (_userPropertyChangedListener != null) {
            final NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
            if (editorCtrl != null) {
                NtNoteController noteCtrl = editorCtrl.getMainSheet();
                if (noteCtrl != null) {
                    NsDirectionManager directionManager = noteCtrl.getDirectionManager();
                    if (directionManager != null) {
                        directionManager.removeUserPropertyChangedEventListener(_userPropertyChangedListener);
                    }
                }
            }

            _userPropertyChangedListener = null;
        }
    }

    public Collection<NtUnitController> getUnitsInPage() {
        // Returns the map's live values view rather than a copy, so it changes as units are added
        // or removed.
        return _unitsInCurrentPage.values();
    }

    /**
     * Schedules nothing when there are no entries. If updates keep arriving, each one cancels the
     * previous timer, so three updates within 5 seconds leave one check, 5 seconds after the last.
     */
    private void checkEditUserEnabled() {
        if (_editUserInfoArray.size() <= 0) {
            return;
        }

        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                // 一度停止してからやり直し
                stopUserCheckTimer();

                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                List<NsCollaboUserInfo> userInfoList = (collaboManager == null) ? null : collaboManager.userInfoArray();
                if (userInfoList == null || userInfoList.size() <= 0) {
                    // With no user list, or an empty one, every entry is dropped at once instead
                    // of waiting.
                    removeAllEditUserInfo();
                }
                else {
                    // 5秒後に問い合わせ
                    _editUserCheckTimer = new Timer();
                    _editUserCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's background thread, not the UI thread.
                            timerCheckEditUser();
                        }
                    }, 5 * 1000);
                }
            }
        });

    }

    @Override
    public void onIdle() {
    }

    /**
     * Removes every entry whose user is missing from the public part of the user list, hiding that
     * user's label.
     */
    private void timerCheckEditUser() {
        // リセット
        stopUserCheckTimer();

        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager == null) {
            return;
        }

        List<NsCollaboUserInfo> userInfoList = collaboManager.userInfoArray();
        if (userInfoList == null || userInfoList.size() <= 0) {
            removeAllEditUserInfo();
            return;
        }

        synchronized (_editUserInfoArray) {
            for (int i = _editUserInfoArray.size()-1; i >= 0; i--) {
                NtUnitEditUserInfo editInfo = _editUserInfoArray.get(i);

                // Users listed only with isPrivateLayer set count as absent: if B is present but
                // on a private layer, B's entries are removed.
                boolean findInPublicGroup = false;
                for (NsCollaboUserInfo userInfo : userInfoList) {
                    // プライベートレイヤのユーザーは対象外
                    if (userInfo.isPrivateLayer) {
                        continue;
                    }

                    if (editInfo.getEditUserId().equals(userInfo.userId)) {
                        findInPublicGroup = true;
                        break;
                    }
                }

                if (!findInPublicGroup) {
                    NtUnitEditUserInfoView uiView = NtUnitEditUserInfoView.getUnitEditUserInfoView();
                    if (uiView != null) {
                        uiView.hideLabel(editInfo.getEditUserId());
                    }

                    // Checks the index against the current size before removing it.
                    if (i < _editUserInfoArray.size()) {
                        _editUserInfoArray.remove(i);
                    }
                }
            }
        }
    }

    private void stopUserCheckTimer() {
        if (_editUserCheckTimer != null) {
            _editUserCheckTimer.cancel();
            _editUserCheckTimer = null;
        }
    }

    /**
     * Linear scan that returns the first entry matching both the unit id and the user id, or null.
     */
    private NtUnitEditUserInfo getEditUserInfo(String unitId, String editUserId) {
        for (NtUnitEditUserInfo editInfo : _editUserInfoArray) {
            if (editInfo.getUnitId().equals(unitId) &&
                    editInfo.getEditUserId().equals(editUserId)) {
                return editInfo;
            }
        }

        return null;
    }

    /**
     * Collects the user's entries on every unit other than unitId. addEditUserInfo uses them to
     * move a user to a new unit.
     */
    private List<NtUnitEditUserInfo> getEditUserInfosWithExceptUnitId(String unitId, String editUserId) {
        List<NtUnitEditUserInfo> ret = new ArrayList<NtUnitEditUserInfo>();
        for (NtUnitEditUserInfo editInfo : _editUserInfoArray) {
            if (!editInfo.getUnitId().equals(unitId) &&
                    editInfo.getEditUserId().equals(editUserId)) {
                ret.add(editInfo);
            }
        }

        return ret;
    }

    /**
     * Returns every entry for the unit, which may belong to several users, or an empty list.
     */
    private List<NtUnitEditUserInfo> getEditUserInfos(String unitId) {
        List<NtUnitEditUserInfo> ret = new ArrayList<NtUnitEditUserInfo>();
        for (NtUnitEditUserInfo editInfo : _editUserInfoArray) {
            if (editInfo.getUnitId().equals(unitId)) {
                ret.add(editInfo);
            }
        }

        return ret;
    }
}
