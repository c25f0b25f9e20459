package com.zenvitec.nt;
import android.graphics.PointF;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.direction.note.NtCheckIfJoinClassNoteDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolGroupListChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolHiddenStudentNameChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolPageTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolPersonalModeTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtGroupListAppendUserDirectionData;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.sound.UnSoundUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {
    
    private Map<String, Object>  m_targetPersonalLayerInfo = null;
	private NtNoteController.TargetLayerType m_targetLayerType    = TargetLayerType.EDIT;

    // NtGroupListAppendUserDirection を処理する
    void handleGroupListAppendUserDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received NtGroupListAppendUserDirectionData bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtGroupListAppendUserDirectionData direction = new NtGroupListAppendUserDirectionData(recievedDirection.direction());
        CmLog.debug("NtGroupListAppendUserDirectionData: %s", direction);

        Map<String, Object> userDic = direction.userDic();
        // A direction with no user dictionary is ignored.
        if (userDic != null) {            
            appendUserToGroupListInner(userDic);
        }
    }

    // NtCheckIfJoinClassNoteDirection を処理する
    void handleCheckIfJoinClassNoteDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received NtCheckIfJoinClassNoteDirectionData bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtCheckIfJoinClassNoteDirectionData direction = new NtCheckIfJoinClassNoteDirectionData(recievedDirection.direction());
        CmLog.debug("NtCheckIfJoinClassNoteDirectionData: %s", direction);

        final String userId = direction.userId();
        if (userId != null) {
            // The alert is shown only on the device whose signed-in user id equals the id in the
            // direction; every other device ignores it.
            CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
            if (ui != null && userId.equals(ui.userId)) {
                // 自分が対象
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    public void run() {
                        showJoinClassNoteAlert(userId);
                    }
                });
            }
        }
    }

    // ForSchool ページの属性を変更する。
    public void handleForSchoolPageTypeChangeDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received ForSchoolPageTypeChangeDirectionDirection bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtForSchoolPageTypeChangeDirectionData direction = new NtForSchoolPageTypeChangeDirectionData(recievedDirection.direction());
        CmLog.debug("ForSchoolPageTypeChangeDirection: %s", direction);

        List<Object> pageIds = direction.pageIds();
        int schoolPageType = direction.schoolPageType();
        if (pageIds != null) {
            // The list holds page id strings; the double cast only changes the static type, and
            // each element is cast to String as it is read.
            for (String pageId : (List<String>)(List)pageIds) {
                int pageIdx = pageIndexFromPageId(pageId);
                // Page ids that are not in this note give a negative index and are skipped.
                if (pageIdx >= 0) {
                    NtPageController pageCtrl = getPage(pageIdx);
                    pageCtrl.setSchoolPageType(schoolPageType);
                }
            }
        }
    }

	// スクールページ属性の Undo / Redo
	public void performSchoolPageTypeUndoOrRedo(boolean isUndo, IModel undoDic) {
		List<Map<String, Object>> pList = undoDic.getPropertyAsList("fpil");
		int schoolPageType = undoDic.getPropertyAsInt("tspt", -1);
		if (pList == null || pList.size() == 0) {
			return;
		}

		// -1 is the default from getPropertyAsInt when "tspt" is missing. With no target type
		// there is nothing to redo, so undo is skipped as well, even though undo reads each page's
		// own "schoolPageType".
		if (schoolPageType == -1) {
			return;
		}

		for (Map<String, Object> editPInfoDic : pList) {
			String pageId = (String) NsCollaboUtils.GetValue(editPInfoDic, "pageId");

			// Undo restores each page's own saved type from its entry; redo applies the single
			// "tspt" value to every page. For undo, an entry with no saved type is skipped.
			if (isUndo) {
				Integer effectiveType = (Integer) NsCollaboUtils.GetValue(editPInfoDic, "schoolPageType");
				if (effectiveType == null) {
					continue;
				}
				schoolPageType = effectiveType.intValue();
			}

			// Unlike the direction handler, there is no check for a negative index here; a page id
			// that is not found relies on getPage returning null for it.
			int pageIdx = pageIndexFromPageId(pageId);
			NtPageController pageCtrl = getPage(pageIdx);
			if (pageCtrl != null) {
				pageCtrl.setSchoolPageType(schoolPageType);
			}
		}
	}
    
    // グループリスト (Map<String, Object)のListを取得する
    // 以下のフォーマットの dic
    // { 
    //     "group-id":   String,
    //     "group-name": String,
    //     "user-list":  List<Dic<String, String>>  // ユーザーの dic list  user-id
    // }
    // グループリストが無い場合は null が返る
    public List<Map<String, Object>> getGroupList() {
        IModel m = _model.getPropertyAsModel("forSchoolGroupList");
        if (m == null) {
            return null;
        }
        return m.getPropertyAsList("forSchoolGroupList");
    }

    // グループリスト (Map<String, Object>のList)をセットする
    // 以下のフォーマットの dic
    // { 
    //     "group-id":   String,
    //     "group-name": String,
    //     "user-list":  List<Dic<String, String>>  // ユーザーの dic list  user-id
    // }
    public void setGroupList(List<Map<String, Object>> groupList) {
        // Outside collaboration the list is stored at once. In collaboration it is only sent to
        // the room, and the local copy is written when the direction comes back through
        // handleForSchoolGroupListChangeDirection. If isDirectable() is false, or there is no
        // direction manager, the change is dropped.
        if (!isCollabo()) {
            // コラボ中ではない場合
            setGroupListInner(groupList);
        } else {
            // コラボ中
            if (isDirectable()) {
                NtForSchoolGroupListChangeDirectionData directionData = NtForSchoolGroupListChangeDirectionData.newDirectionDataWithModelManager(getModelManager());

                // directionData 組み立て
                directionData.setGroupList(groupList);
                
                // directionManager に渡して送信
                NsDirectionManager ndm = getDirectionManager();
                if (ndm != null) {
                    ndm.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                    CmLog.debug("sent ForSchoolGroupListChangeDirection %s", directionData);
                }
                // Destroyed whether or not a direction manager was found to send it.
                directionData.destroy();
            }
        }
    }
    
    // グループリストをセットする実装
    private void setGroupListInner(List<Map<String, Object>> groupList) {
        // The list is kept one level down, inside a "map" model that is itself stored under the
        // same key "forSchoolGroupList". getGroupList reads the same two levels.
        IModel m = _model.getPropertyAsModel("forSchoolGroupList");
        if (m == null) {
            m = _model.getModelManager().newModel("map");
            _model.setProperty("forSchoolGroupList", m);
        }
        m.setProperty("forSchoolGroupList", groupList);
        
        // boothView のリロード
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // 個人ブースのリロードフラグを Clear
                ScSchoolManager.sharedInstance().clearUpdatedPersonalBoothIdSet(null);
                // ページ情報アイコンのアップデート
                NsCollaboCommand.updatePageInfoIcon();
            }
        });

        
        // 属性スクールページ表示状態更新
        updatePageStatusForSchool();

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                  // Captures the outer controller so the Runnable can pass it to
                  // addNotifyBoothUpdated, which takes the note controller as its first argument.
                  final NtNoteController noteController = NtNoteController.this;
            public void run() {
                NtPageController pageCtrl = NtNoteController.this.getCurrentPage();
                String pageId = pageCtrl.getPageId();
                NsDirectionManager dm = NtNoteController.this.getDirectionManager();
                if (dm != null) {
                    // booth全更新
                    dm.addNotifyBoothUpdated(noteController, null, pageId, true);
                }
            }
        });
    }
    
    // ForSchoolGroupListChangeDirection を処理する
    private void handleForSchoolGroupListChangeDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received ForSchoolGroupListChangeDirectionDirection bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtForSchoolGroupListChangeDirectionData direction = new NtForSchoolGroupListChangeDirectionData(recievedDirection.direction());
        CmLog.debug("ForSchoolGroupListChangeDirection: %s", direction);

        // グループリストを保存
        if (direction.groupList() != null) {
            setGroupListInner(direction.groupList());
        }
    }
    
    // グループ ID からグループ名を取得する
    public String getGroupName(String groupId) {
        // "TEACHER" and the empty id stand for no student group, so no name is ever looked up for
        // them.
        if (groupId == null || "TEACHER".equals(groupId) || "".equals(groupId)) {
            return null;
        }
        
        List<Map<String, Object>> groupList = getGroupList();
        if (groupList != null) {
            for (Map<String, Object> group : groupList) {
                String v = (String)NsCollaboUtils.GetValue(group, "group-id");
                if (v != null && v.equals(groupId)) {
                    return (String)NsCollaboUtils.GetValue(group, "group-name");
                }
            }
        }
        return null;
    }
    
    /**
     * 指定したユーザが所属しているグループの Map を取得する
     * @param userId ユーザー ID
     * @return 所属グループの Map. 見つからない場合は null
     */
    public Map<String, Object> getBelongGroupDic(String userId) {
        List<Map<String, Object>> groupList = getGroupList();
        if (groupList != null) {
            for (Map<String, Object> group : groupList) {
                // The teacher group is skipped, so a user who is in it gets null here, the same as
                // a user in no group.
                if ("TEACHER".equals((String)NsCollaboUtils.GetValue(group, "group-id"))) {
                    continue;
                }
                List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(group, "user-list");
                if (userList != null) {
                    // Locks on the user list itself while iterating, so any code that changes the
                    // list concurrently must lock on that same list object.
                    synchronized(userList) {
                        for (Map<String, Object> user : userList) {
                            String v = (String)NsCollaboUtils.GetValue(user, "user-id");
                            if (v != null && v.equals(userId)) {
                                return group;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    public Map<String, Object>  getTargetPersonalLayerInfo() {
        return m_targetPersonalLayerInfo;
    }

    // スクールページ表示状態更新.
    public void updatePageStatusForSchool() {
        // Cleared before the posted UI work runs, so the changeTargetLayer call below gets null
        // unless something sets the field again before then.
        m_targetPersonalLayerInfo = null;
        
        // 現在ページのレイヤーを更新
        final NtPageController currentPage = getCurrentPage();
        // Layer rebuilding is skipped for a purged page, but the direction-manager steps below
        // still run.
        if (!currentPage.isPurged()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
        		public void run() {
        			currentPage.makeLayersForSchool();
        			NtEditorWindowController editor = NtEditorWindowController.getInstance();
        			if (editor != null && ! ScSchoolManager.sharedInstance().isPersonalMode() && ! ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
						// ユーザーリストも更新
						editor.getCollaboModeBar().resetSchoolUserList();
        			}

                    // 無効なレイヤーを選択している場合にはレイヤーを修正する。
                    NtNoteController.this.correctCurrentPageLayer();

                    // 個人モードの補正
                    ScSchoolManager.sharedInstance().correctPersonalMode();
                }
            });
        }

        NsDirectionManager dm = getDirectionManager();
        if (dm != null) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                public void run() {
                    // ユーザーモードの補正
                    NsCollaboManager.getInstance().updateSchoolUserMode();
                    // ターゲットレイヤーを補正
                    NtNoteController.this.changeTargetLayer(m_targetLayerType, m_targetPersonalLayerInfo);
                    // スクール用ブースを接続
                    dm.attachBoothForSchool(currentPage);
                    // モニターリストを更新
                    ScMonitorList.targetPageChanged(true);
                    // スコア情報表示の更新
                    ScSchoolManager.sharedInstance().updateScoreInfoViewStatus();
                }
            });
        }
    }

	// スクール用EDITレイヤーラベルの更新
	public void updateEditLayerInfo() {
		switch (m_targetLayerType) {
		case TEACHER_PERSONAL:
			// The featured student's name is shown only when hiddenStudentName() is off; otherwise
			// the label stays "***".
			if (ScSchoolManager.sharedInstance().isFeaturedPersonalMode() == true) {
				// 注目個人モード
				String label = "***";
				Map<String, Object> modeDic = ScSchoolManager.sharedInstance().featuredPersonalModeInfoDic();
				String name = (String)NsCollaboUtils.GetValue(modeDic, "personalName");
				if (hiddenStudentName() != true) {
                    label = name;
                }
                updateEditLayerInfo(label, R.color.school_layerinfo_color_personal);
			}
			else {
				// 注目個人モード以外
				CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				if (ui != null) {
					updateEditLayerInfo(ui.nickname, R.color.school_layerinfo_color_personal);
				}
			}
			break;
			
		case PERSONAL:
		case PERSONAL_OFFLINE_EDIT:
			String label = "***";
			ScSchoolManager scMgr = ScSchoolManager.sharedInstance();

            // In personal mode, or as presenter in featured personal mode, the label is hidden
            // instead.
            if (scMgr.isPersonalMode() || (scMgr.isFeaturedPersonalMode() && NsCollaboManager.getInstance().isPresenter())) {
				hideEditLayerInfo();
			}
			else {
				label = (String)NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerName");

                // 伏せるかどうか
                String userId = NtPageController.getUserOrGroupIdFromPersonalLayerId((String)NsCollaboUtils.GetValue(m_targetPersonalLayerInfo, "layerId"));

                CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                if (ui != null) {
                    Map<String, Object> groupDic = getBelongGroupDic(ui.userId);
                    // The name of the targeted personal layer is shown when that layer is the
                    // viewer's own, belongs to the viewer's group, or the current page has school
                    // page type 3. Otherwise, with hiding on, it is masked as "***".
                    boolean mine = ui.userId.equals(userId);
                    boolean belongGroup = false;
                    // A personal layer id can carry either a user id or a group id, so it is
                    // compared against both the viewer's id and the viewer's group id.
                    if (userId != null && groupDic != null && groupDic.containsKey("group-id")) {
                        if (userId.equals((String)NsCollaboUtils.GetValue(groupDic, "group-id"))) {
                            belongGroup = true;
                        }
                    }

                    boolean isPublicPage = (getCurrentPage().getSchoolPageType() == 3);

                    if (hiddenStudentName() == true && !mine && !belongGroup && !isPublicPage) {
                        // 名前隠す
                        label = "***";
                    }
                }

                updateEditLayerInfo(label, R.color.school_layerinfo_color_personal);
			}
			break;

        case EDIT:
            if (isCollabo()) {
                updateEditLayerInfo(CmUtils.loadString(R.string.MMJNT_LSTR_BASIC_LAYER), R.color.school_layerinfo_color_edit);
            }
            else {
                hideEditLayerInfo();
            }
            break;
			
		case PERSONAL_TEMPLATE:
			String personalLabel = ScSchoolUtils.getEditLayerPersonalLabel();

            updateEditLayerInfo(personalLabel, R.color.school_layerinfo_color_personal);
			break;
			
			default:
				hideEditLayerInfo();
				break;
		}
	}
	
	private void hideEditLayerInfo() {
		// A null title hides the label; the transparent colour is passed along only so the
		// argument is filled.
		int transparentColorId= com.zenvitec.video.R.color.transparent;
		updateEditLayerInfo(null, transparentColorId);
	}
	
	private void updateEditLayerInfo(String title, int colorId) {
		// レイヤー情報ラベルの表示 / 非表示
        NtEditorWindowController editorWindowCtrl =	NtEditorWindowController.getInstance();
        // With no editor delegate the label is left as it is, but the collabo mode bar is still
        // refreshed below.
        if (editorWindowCtrl.getEditorDelegate() != null) {
            if (title != null) {
                editorWindowCtrl.getEditorDelegate().showEditLayerInfo(title, colorId);
            } else {
                editorWindowCtrl.getEditorDelegate().hideEditLayerInfo();
            }
        }

		// ユーザリストも更新
        NsCollaboModeViewBase collaboModeBar = editorWindowCtrl.getCollaboModeBar();
		if (collaboModeBar != null) {
			collaboModeBar.updateSchoolBtn();
			// The user list is left alone in personal and featured personal modes, matching the
			// check in updatePageStatusForSchool.
			if (!ScSchoolManager.sharedInstance().isPersonalMode() && ! ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
				collaboModeBar.updateSchoolUserList();
			}
		}
	}
	
	// indexからbooth使用データ生成
	Map<String, Long> makeNotifyBoothIdDic(NtNoteController noteController, NtInsertPagesDirectionData insertPagesDd) {
        // Builds a set of booth ids for every page in the insertion. -1 is stored as the time for
        // each id, and when several pages share an id it appears only once.
        int pageCount = insertPagesDd.insertionCount();
        String currentUserId = ScSchoolUtils.getUserId();
        Map<String, Long> boothIdDic = new HashMap<String, Long>();
        for (int pidx = 0; pidx < pageCount; pidx++) {
            List<IModel> pageModels = insertPagesDd.pageModelsAtIndex(pidx);
            for (IModel pageModel : pageModels) {
                List<String> arry = boothIdArrayOnPage(noteController, pageModel, currentUserId);
                for (String itemBoothId : arry) {
                    // 時刻は-1とする.
                    boothIdDic.put(itemBoothId, -1L);
                }
            }
        }
        // boothIdDic完成
        return boothIdDic;
    }

	// pageModelで使うbooth id一覧を取得.
    List<String> boothIdArrayOnPage(NtNoteController noteController, IModel pageModel, String userId) {
    	List<String> itemBoothIdArray = new ArrayList<String>();
        
        String pageId	= pageModel.getPropertyAsString("pageId");
        itemBoothIdArray.add(pageId);
        
        // Each page gives its own page id and its common layer id, plus a personal layer id when
        // getPersonalLayerId returns one for this user.
        String commonBoothId = NtPageController.getCommonLayerId(pageId);
        itemBoothIdArray.add(commonBoothId);

        String personalBoothId = NtPageController.getPersonalLayerId(noteController,
        		pageId, pageModel.getPropertyAsInt("forSchoolPageType", NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1)), userId);
        if (personalBoothId != null) {
            itemBoothIdArray.add(personalBoothId);
        }

        return itemBoothIdArray;
    }

    private void onViewModeTapInnerForSchool(boolean dolinkJump, PointF globalSpritePt) {
		NtPageController pageCtrl = getCurrentPage();
        if (pageCtrl != null) {
			if (pageCtrl.isPurged() != true) {
                // 現在のレイヤーから共通・編集レイヤーへと順に処理対象を探す

                NtLayerController lyCtrl = pageCtrl.getCurrentLayer();
                if (lyCtrl != null) {
                    List<String> userLayerInfoList = new ArrayList<String>();
                    userLayerInfoList.add("system:common");
                    userLayerInfoList.add("system:edit");
                    
                    // Start index into userLayerInfoList. A personal layer falls back to common,
                    // then edit (start 0). Common falls back only to edit (start 1). Any other
                    // layer, edit included, has no fallback (start 2 equals the list size).
                    int nextIdx = 2;
                    if ("system:personal".equals(lyCtrl.getLayerType()) ||
                        "system:offline_personal".equals(lyCtrl.getLayerType()) ||
                        "system:teacher_personal".equals(lyCtrl.getLayerType())) {

                        // 個人レイヤーの場合は idx = 0 のエントリーから
                        nextIdx = 0;
                    } else if ("system:common".equals(lyCtrl.getLayerType())) {
                        // 共通描画の場合 idx = 1 のエントリーから
                        nextIdx = 1;
                    }

                    // Walks the fallback chain: each pass handles the first child unit of one
                    // layer, then moves to the next entry of userLayerInfoList only when nothing
                    // was handled. lyCtrl is cleared first, so the loop ends once an action is
                    // handled, the list is used up, the layer has no unit at child 0, or the next
                    // layer is hidden.
                    while (lyCtrl != null && lyCtrl.getVisible()) {
                        NtUnitController uCtrl = (NtUnitController)lyCtrl.getChild(0);
                        lyCtrl = null;
                        
                        if (uCtrl != null) {
                            boolean handled;
                            if (dolinkJump) {
                                handled = this.linkJump(uCtrl, globalSpritePt);
                            } else {
                                handled = this.playFromVoiceTag(uCtrl, globalSpritePt);
                            }

                            // リンクジャンプ・音声再生されなかった場合は次のレイヤーへ
                            if (! handled && nextIdx < userLayerInfoList.size()) {
                                // layerIndexForType may not find the type; whatever getLayer
                                // returns then becomes lyCtrl, and a null ends the loop.
                                lyCtrl = pageCtrl.getLayer(pageCtrl.layerIndexForType(userLayerInfoList.get(nextIdx)));
                                // idx++
                                nextIdx++;
                            }
                        }
                    }
                }
            }
        }
    }
    
    public int personalModeType() {
        // 0 is the default and means personal mode is off; receivers end a student's personal mode
        // when it is 0.
        return _model.getPropertyAsInt("forSchoolPersonalModeType", 0);
    }

    public void setPersonalModeType(final int personalModeType) {
        // Unlike the group list, this is written locally first and then sent to the room, so the
        // sender updates at once.
        _model.setProperty("forSchoolPersonalModeType", personalModeType);
        // Note の属性として自動保存される.
        getDocument().setSaveOnEnd(true);

        // collabo中の場合は送信
        if (getDocument().isCollabo()) {
            NsDirectionManager dm = getDirectionManager();
            if (dm != null) {
                NtForSchoolPersonalModeTypeChangeDirectionData directionData =
                    NtForSchoolPersonalModeTypeChangeDirectionData.newDirectionDataWithModelManager(getModelManager());

                // directionData 組み立て
                directionData.setPersonalModeType(personalModeType);
                
                // directionManager に渡して送信
                dm.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                CmLog.debug("sent ForSchoolPersonalModeTypeChangeDirection: %s", directionData);
                directionData.destroy();
            }
        }
        
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // ボタンの表示変更
                NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
                collaboModeBar.updateSchoolPersonalModeTypeBtn();

                NsDirectionManager dm = getDirectionManager();
                if (dm != null) {
                    dm.updateViewLocationRelatedCommandStatus();
                    dm.updateNoteModeRelatedCommandStatus();
                }
            }
        });
    }
    
    void handleForSchoolPersonalModeTypeChangeDirection(NsReceivedDirection recievedDirection, INsDirectionObserver observer) {
        CmLog.debug("received ForSchoolPersonalModeTypeChangeDirectionDirection bySendBack=%s", (recievedDirection.receiveInfo().bySendBack ? "YES" : "NO"));

        final NtForSchoolPersonalModeTypeChangeDirectionData direction = new NtForSchoolPersonalModeTypeChangeDirectionData(recievedDirection.direction());
        CmLog.debug("ForSchoolPersonalModeTypeChangeDirection: %s", direction);

        int personalModeType = direction.personalModeType();
        // Stored without setSaveOnEnd, so this received value is persisted only if some other
        // change marks the document for saving.
        _model.setProperty("forSchoolPersonalModeType", personalModeType);

        if (!ScSchoolManager.sharedInstance().isTeacher()) {
            // 学生の場合
            final ScSchoolManager scMgr = ScSchoolManager.sharedInstance();
            if (scMgr.personalModeInfoDic() != null) {
                // A student already in personal mode leaves it when the type becomes 0; any other
                // value only refreshes the user mode.
                if (personalModeType == 0) {
                    scMgr.endPersonalMode();
                } else {
                    NsCollaboManager.getInstance().updateSchoolUserMode();
                }
            } else {
                NsCollaboManager.getInstance().updateSchoolUserMode();
            }
        }

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // ボタンの表示変更
                NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
                collaboModeBar.updateSchoolPersonalModeTypeBtn();

                NsDirectionManager dm = getDirectionManager();
                if (dm != null) {
                    dm.updateViewLocationRelatedCommandStatus();
                    dm.updateNoteModeRelatedCommandStatus();
                }
                
                // 音声レコード中、または再生中は停止する.
                List<NtUnitController> unitList = NtUnitStateManager.sharedInstance().getUnitsInPage();
                for (NtUnitController unitController : unitList) {
                    if (! unitController.getType().equals("$soundunit")) {
                        continue;
                    }
                    UnSoundUnit soundUnit = (UnSoundUnit)unitController;
                    if (soundUnit.isRecording()) {
                        soundUnit.closeRecorder();
                        // Only the first sound unit found recording or playing is stopped; the
                        // loop breaks right after, so any later units are left running.
                        break;
                    }
                    if (soundUnit.isPlaying()) {
                        soundUnit.closePlayer();
                        break;
                    }
                }
            }
        });
    }
    
    public boolean hiddenStudentName() {
        return _model.getPropertyAsBool("forSchoolHiddenStudentName", false);
    }

    public void setHiddenStudentName(final boolean hiddenName) {
        // Written locally and marked to save, then sent to the room when in collaboration;
        // receivers update their own model through a separate handler.
        _model.setProperty("forSchoolHiddenStudentName", hiddenName);
        // Note の属性として自動保存される.
        getDocument().setSaveOnEnd(true);
        
        // collabo中の場合は送信
        if (getDocument().isCollabo()) {
            NsDirectionManager dm = getDirectionManager();
            if (dm != null) {
                NtForSchoolHiddenStudentNameChangeDirectionData directionData =
                    NtForSchoolHiddenStudentNameChangeDirectionData.newDirectionDataWithModelManager(getModelManager());

                // directionData 組み立て
                directionData.setHiddenStudentName(hiddenName);
                
                // directionManager に渡して送信
                dm.sendDirection(directionData.getDirection(), "TheNote", false, true, "ROOM");
                CmLog.debug("sent ForSchoolHiddenStudentNameChangeDirection: %s", directionData);
                directionData.destroy();
            }
        }
        
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                // ユーザーリストの表示変更
                NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
                collaboModeBar.updateSchoolUserList();
                
                NsDirectionManager dm = getDirectionManager();
                if (dm != null) {
                    dm.updateViewLocationRelatedCommandStatus();
                    dm.updateNoteModeRelatedCommandStatus();
                }

                // Refreshes the layer label so that names are masked or unmasked at once.
                updateEditLayerInfo();

                // Monitorのリロード
                ScSchoolManager scMgr = ScSchoolManager.sharedInstance();
                if (scMgr.isPersonalMode() || scMgr.isFeaturedPersonalMode()) {
                    // 個人モード情報表示の更新
                    scMgr.updatePersonalModeInfoView();
                }
            }
        });
    }    
}
