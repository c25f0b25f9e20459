package com.zenvitec.noteanytime;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.flexible.FxManager;

public final class EditorActivity
        extends AppCompatActivity
        implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener {

    // リストの表示状態 (0: 一覧を開いている, 4: タブのみ表示, 8: 非表示)
    int _pageListShown = 4;
    int _jumpListShown = 8;
    int _jumpListPosition = 0;
    boolean _stopUpdateListLabel = false;

    HistoryBarDriver _historyBarDriver;

    NtPageList<?> _pageList;
    NtJumpList<?> _jumpList;

    EditorActivityModeBarController _modeBarController;
    FxManager _fxmanager;
    ScrollButtonManager _scrollButtonManager;
    ScDeadlineInfoView _deadlineInfoView;

    CustomMenuView _menu = null;
    CustomHoverSelectorView _hover = null;

    DetailWindow _detailWindow;                      //< 詳細メニューウインドウ

    NtEditorWindowController _editorWindow; //< 本クラスが表示しているウインドウ
    VcPlayerBar _playerBar;


    @Override
    public void notifyEnableCommand(final NtCommand aCommandId, final boolean aIsEnabled) {
        // コマンドを有効/無効化する

        final NtCommand tCommandId = aCommandId;
        // Only some commands are mapped to specific widgets here. Every command is still forwarded
        // below to the mode bar, effects, hover, menu, player bar and scroll buttons.
        switch (tCommandId) {
            // Undo/Redoボタンの状態を更新する
            case CMD_UNDO:
            case CMD_REDO:
                enableUndoRedo(tCommandId, aIsEnabled);
                break;
            case CMD_SEND:
                enableButtonOnUIThread(R.id.editor_commandbar_btn_share, aIsEnabled);
                break;
            case CMD_PAGE_JUMP:
                // Unlike the other cases, this call is made directly on the caller's thread
                // without posting, and _pageList must already be set.
                _pageList.enableView(aIsEnabled);
                break;
            case CMD_PAGE_FORW:
            case CMD_PAGE_BACKW:
                updatePageNavigationButtons();
                break;
            case CMD_NEW_PAGE:
                pageAddButtonSetting(aIsEnabled);
                break;
            case CMD_JUMP_FORW:
            case CMD_JUMP_BACKW:
                updateJumpNavigationButtons();
                break;
            case CMD_DETAIL_WINDOW:
                // The detail-window button is shown or hidden only when the user default enables
                // it; otherwise this notification is ignored for that button.
                if (NtUserDefaults.getInstance().getBoolValue("MMJDetailWindowButtonVisible", false)) {
                    showHideButtonOnUIThread(R.id.editor_bottombar_dwindow, aIsEnabled);
                }
                break;
            case CMD_SET_NOTEMODE:
                NtJumpList<?> jumpList = _jumpList;
                if (jumpList != null) {
                    jumpList.setAddButtonEnabled(aIsEnabled);
                }
                break;
            default:
                break;
        }

        final EditorActivityModeBarController modeBarController = _modeBarController;
        if (modeBarController != null) {
            modeBarController.notifyEnableCommand(tCommandId, aIsEnabled);
        }

        // Effects and hover views are updated on the UI thread, while the menu, player bar and
        // scroll buttons below are notified on the caller's thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                FxManager fxmanager = _fxmanager;
                if (fxmanager != null) {
                    fxmanager.notifyEnableCommand(tCommandId, aIsEnabled);
                }
                CustomHoverSelectorView hover = _hover;
                if (hover != null) {
                    hover.notifyEnableCommand(tCommandId, aIsEnabled);
                }
            }
        });
        CustomMenuView menu = _menu;
        if (menu != null) {
            menu.notifyEnableCommand(aCommandId, aIsEnabled);
        }
        VcPlayerBar playerBar = _playerBar;
        if (playerBar != null) {
            playerBar.processEnableCommand(aCommandId, aIsEnabled);
        }
        ScrollButtonManager scrollButtonManager = _scrollButtonManager;
        if (scrollButtonManager != null) {
            scrollButtonManager.notifyEnableCommand(tCommandId, aIsEnabled);
        }
    }

    /**
     * Returns quietly when the view is not in the current layout. aByAlpha additionally dims
     * disabled views to 50% opacity.
     */
    void enableButton(int aId, boolean aEnabled, boolean aByAlpha) {
        View v = findViewById(aId);
        if (v == null) {
            return;
        }
        v.setEnabled(aEnabled);
        if (aByAlpha) {
            // 無効時は半透明にする
            v.setAlpha(aEnabled ? 1.0f : 0.5f);
        }
    }

    void enableButtonOnUIThread(final int aId, final boolean aEnabled) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                enableButton(aId, aEnabled, true);
            }
        });
    }

    void showHideButton(int aId, boolean aShow) {
        View v = findViewById(aId);
        if (v == null) {
            return;
        }
        v.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
    }

    void showHideButtonOnUIThread(final int aId, final boolean aShow) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                showHideButton(aId, aShow);
            }
        });
    }

    void enableUndoRedo(final NtCommand aCommandId, final boolean aIsEnabled) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                switch (aCommandId) {
                    case CMD_UNDO:
                        enableButton(R.id.floater_undo, aIsEnabled, false);
                        break;
                    case CMD_REDO:
                        enableButton(R.id.floater_redo, aIsEnabled, false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void notifyEditModeChanged(final NtDocument.EditMode aModeId) {
        // 編集モード変更通知で画面の更新などを行う
        final NtDocument.EditMode tEditModeId = aModeId;

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateDetailAndViewModeButton();
                // Scroll-button condition 1 is set in view and laser modes only.
                setScrollButtonsCondition(1, tEditModeId == NtDocument.EditMode.VIEWMODE || tEditModeId == NtDocument.EditMode.LASERMODE);
                pageAddButtonSetting(tEditModeId);
            }
        });
    }

    @Override
    public void notifyTitleUpdated(final String aTitle) {
        // ドキュメントのタイトル更新通知で画面の更新などを行う
        final String tTitle = aTitle;

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                TextView tTitleView = (TextView)findViewById(R.id.editor_title_text);
                if (tTitleView != null) {
                    tTitleView.setText(tTitle);
                }
                // _historyBarDriver must be set before title updates arrive, because it is used
                // here without a null check.
                _historyBarDriver.notifyTitleChanged();
            }
        });
    }

    private void initItemList() {
        _pageListShown = 4;
        _jumpListShown = 8;
        // Resets to -1 (no selection), unlike the field default of 0.
        _jumpListPosition = -1;

        // Each list is closed only if it is currently visible; scroll-button condition 4 matches
        // the page list and 8 the jump list, the same pairing used in the setters.
        if (_pageList.isVisible()) {
            hideFragment(_pageList);
            setScrollButtonsCondition(4, false);
        }
        if (_jumpList.isVisible()) {
            goneFragment(_jumpList);
            setScrollButtonsCondition(8, false);
        }
        if (isShowPlayerBar()) { hidePlayerBar(); }
        if (isShowPlaylist()) { hidePlaylist(); }
    }

    @Override
    public boolean isPageMode() {
        View view = findViewById(R.id.editor_bottombar_pagelist);
        return (view.getVisibility() == View.VISIBLE);
    }

    // リストボタンのラベル更新
    @Override
    public void updatePageLabel() {
        // Lets a batch of status changes suppress label refreshes while it runs.
        if (_stopUpdateListLabel) {
            return;
        }

        // ページリストボタンラベル更新処理
        if (findViewById(R.id.editor_bottombar_pagelist) == null) {
            // ボタンがまだ無い場合は何もしない
            return;
        }

        final NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            final TextView label = (TextView) findViewById(R.id.editor_bottombar_pagelist_tab_label);
            // Posted asynchronously, so the sheet and label are captured now; the label may be
            // null if the tab layout is absent.
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

                @Override
                public void run() {
                    _pageList.updateTabLabel(sheet, label);
                    updatePageNavigationButtons();
                }
            });
        }
    }

    // ページ追加ボタンの表示をコマンドの状態にあわせる
    public void pageAddButtonSetting(NtDocument.EditMode editMode) {
        NtCommandManager manager = _editorWindow.getCommandManager();
        boolean enable = manager.isCommandSurelyEnabled(NtCommand.CMD_NEW_PAGE);
        pageAddButtonSetting(enable);
    }

    public void pageAddButtonSetting(final boolean enable) {
        CmTaskManager instance = CmTaskManager.getInstance();
        // Touches views, so calls from other threads are re-posted to the UI thread and this call
        // returns at once; the posted call then takes the UI-thread branch.
        if (!instance.isUIThread()) {
            instance.safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    pageAddButtonSetting(enable);
                }
            });
            return;
        }
        NtDocument tDocument = getDocument();
        int visibility = View.GONE;
        if (tDocument != null &&
                !tDocument.isReadOnly() && NtFeatureManager.getInstance().isAvailable(NtFeature.NewPageToLast) &&
                (_pageListShown != 4 && _pageListShown != 8)) {
            visibility = enable ? View.VISIBLE : View.INVISIBLE;
        }
        findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(visibility);
    }

    @Override
    public void updatePageNavigationButtons() {
        CmTaskManager instance = CmTaskManager.getInstance();
        if (!instance.isUIThread()) {
            instance.safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    updatePageNavigationButtons();
                }
            });
            return;
        }
        // Branches on _pageListShown: 0 = list open, 8 = hidden, 4 = tab only. Any other value
        // changes no view here, but the add button is still re-evaluated below.
        switch (_pageListShown) {
            case 0:
                    // 表示
                    findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
                    findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.VISIBLE);
                    // タブ表示
                    findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.VISIBLE);
                break;
            case 8:
                // 非表示
                findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.GONE);
                // タブ表示
                findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.VISIBLE);
                break;
            case 4:
                // When the editor bars are hidden, this returns before the add-button update at
                // the end, so tab mode leaves the bar untouched.
                if (!isShowEditorBars()) {
                    return;
                }
                // 表示
                findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
                if (getMainSheet() != null) {
                    // Commandの有効化判定を行う
                    NtCommandManager commandManager = _editorWindow.getCommandManager();
                    boolean havePrev = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
                    boolean haveNext = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_FORW);
                    // Viewの有効無効の判定
                    findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(havePrev ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(haveNext ? View.VISIBLE : View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.GONE);
                    // タブ表示
                    findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        // Runs after the switch for every status except the early return in case 4, so the add
        // button always follows the current edit mode and command state.
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet != null) {
            pageAddButtonSetting(mainSheet.getEditMode());
        }
    }

    private void hidePageNavigationButtons()
    {
        findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.INVISIBLE);

        // タブ表示
        findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.INVISIBLE);
    }

    private void togglePageList() {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        // Ignored while the task manager reports busy. Toggling only moves between 0 and 4; status
        // 8 (hidden) is not reopened here and only refreshes the buttons.
        switch (_pageListShown) {
            case 4:
                // 表示
                setPageListViewStatus(0);

                closeDetailWindow();
                break;
            case 0:
                // 非表示
                setPageListViewStatus(4);

                closeDetailWindow();
                break;
            case 8:
                updatePageNavigationButtons();

                updateDetailAndViewModeButton();
                break;
            default:
                break;
        }
    }

    /**
     * ページ一覧へ切り替え
     */
    @Override
    public void changeToPageList() {
        // The jump list is hidden first, so the two lists are never both open. If the page-list
        // command is disabled, setPageListViewStatus(0) returns early and the jump list stays
        // hidden.
        setJumpListViewStatus(8);
        setPageListViewStatus(0);

        closeDetailWindow();
    }

    @Override
    public int getPageListViewStatus() {
        return _pageListShown;
    }

    @Override
    public void setPageListViewStatus(int aStatus) {
        // Opening (status 0) is refused without a command manager or when CMD_OPEN_PAGELIST is not
        // surely enabled; in that case the status and views are left as they were. Statuses 4 and
        // 8 are always applied.
        if (aStatus == 0) {
            NtCommandManager manager = getCommandManager();
            if (manager == null) {
                return;
            }
            boolean enable = manager.isCommandSurelyEnabled(NtCommand.CMD_OPEN_PAGELIST);
            if (!enable) {
                return;
            }
        }
        // The status must be stored before the updates below, because they read _pageListShown to
        // decide visibility.
        _pageListShown = aStatus;
        setFragmentState(_pageList, aStatus);
        setScrollButtonsCondition(4, aStatus == 0);
        // リストボタンのラベル更新
        updatePageLabel();
        // ページ移動ボタンを状態を更新する
        updatePageNavigationButtons();

        updateDetailAndViewModeButton();

        updatePageButtonInfoIcon();
        updatePageListSchoolPageTypeIcon();
        ScDeadlineInfoView deadlineInfoView = _deadlineInfoView;
        if (deadlineInfoView != null) {
            deadlineInfoView.updatePosition(this);
        }
    }

    /**
     * True whenever the jump list button is not VISIBLE, including while both lists are hidden.
     */
    public boolean isPageListActive() {
        return !isJumpListActive();
    }

    /** タブに提出・配布ドキュメントでの変更があることを示すアイコン表示の制御
     */
    @Override
    public void updatePageButtonInfoIcon() {
        NtDocument ntDocument = getDocument();
        // Only collaboration documents show the info icon. For any other document this returns
        // without touching the icon, so it keeps its previous visibility.
        if (ntDocument == null || !ntDocument.isCollabo()) {
            return;
        }

        int visibility = View.INVISIBLE;
        // While the page list is open (status 0) the icon is hidden, since the tab content is
        // already on screen.
        if (_pageListShown != 0) {
            NsCollaboSettings nsCollaboSettings = (NsCollaboSettings)ntDocument.getDocumentSettingsForType("MMJNsShareSettings");
            if (nsCollaboSettings != null) {
                visibility = ScSchoolManager.sharedInstance().existUpdatedBooth(nsCollaboSettings) ?
                        View.VISIBLE : View.INVISIBLE;
            }
        }
        updatePageButtonInfoIcon(visibility);
    }

    // このメンバーの表示制御のみ個別にやりたい場合
    @Override
    public void updatePageButtonInfoIcon(int visibility) {
        View v = findViewById(R.id.editor_bottombar_pagelist_infoIcon);
        if (v == null) {
            return;
        }
        v.setVisibility(visibility);
    }

    /** ページリストのインフォアイコン表示の制御
     */
    public void updatePageListInfoIcon() {
        // A null page id is passed straight on to the list, which receives null for the full
        // refresh.
        updatePageListInfoIcon(null);
    }

    @Override
    public void updatePageListInfoIcon(String pageId) {
        NtPageList<?> pageList = _pageList;
        if (pageList != null) {
            pageList.updateInfoIcon(pageId);
        }
    }

    public void updatePresenterViewingPageIcon() {
        updatePresenterViewingPageIcon(null);
    }

    @Override
    public void updatePresenterViewingPageIcon(String pageId) {
        NtPageList<?> pageList = _pageList;
        if (pageList != null) {
            pageList.updatePresenterViewingPageIcon(pageId);
        }
    }

    public void updatePageListTagIcon() {
        updatePageListTagIcon(null);
    }

    /** ページリストのタグアイコン表示を更新 **/
    public void updatePageListTagIcon(String pageId) {
        NtPageList<?> pageList = _pageList;
        if (pageList != null) {
            pageList.updateTagIcon(pageId);
        }
    }

    // ページ表示非表示の制御
    public void setVisiblePageListTab(boolean visible) {
        // Hiding uses INVISIBLE for all tab views so layout space is kept; showing rebuilds
        // visibility from the stored statuses.
        if (visible) {
            updatePageNavigationButtons();
            updateJumpNavigationButtons();
        } else {
            hidePageNavigationButtons();
            hideJumpNavigationButtons();
        }
    }

    @Override
    public void updateJumpLabel() {
        if (_stopUpdateListLabel) {
            return;
        }

        // ジャンプリストボタンラベル更新処理
        if (findViewById(R.id.editor_bottombar_jumplist) == null) {
            // ボタンがまだ無い場合は何もしない
            return;
        }

        if (getMainSheet() != null) {
            final TextView label = (TextView) findViewById(R.id.editor_bottombar_jumplist_tab_label);
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                        // getMainSheet() is called again inside the posted task, so it may differ
                        // from the sheet checked above, or even be null by then.
                        _jumpList.updateTabLabel(getMainSheet(), label);
                        updateJumpNavigationButtons();
                }
            });

        }
    }

    private void updateJumpNavigationButtons() {
        CmTaskManager instance = CmTaskManager.getInstance();
        if (!instance.isUIThread()) {
            // Unlike the page-list version, this re-posts with the blocking safeRunOnUIThread. It
            // then returns, and the posted call redraws on the UI thread.
            instance.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateJumpNavigationButtons();
                }
            });
            return;
        }
        switch (_jumpListShown) {
            case 0:
                // 表示
                findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
                findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(View.INVISIBLE);
                findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(View.GONE);
                // タブ表示
                findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.VISIBLE);
                break;
            case 8:
                // 非表示
                findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.GONE);
                // タブ非表示
                findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.GONE);
                break;
            case 4:
                if (!isShowEditorBars()) {
                    return;
                }
                // 表示
                findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
                if (getMainSheet() != null) {
                    // Commandの有効化判定を行う
                    NtCommandManager commandManager = _editorWindow.getCommandManager();
                    // Both the command state and the list's own history must allow a step for the
                    // arrow to show.
                    boolean havePrev = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_BACKW) && _jumpList.havePrev();
                    boolean haveNext = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_FORW) && _jumpList.haveNext();
                    // Viewの有効無効の判定
                    findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(havePrev ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(haveNext ? View.VISIBLE : View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private void hideJumpNavigationButtons()
    {
        findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(View.INVISIBLE);

        // タブ表示
        findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.INVISIBLE);
    }

    private void toggleJumpList() {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        // Same 0/4 toggle as the page list, but the detail and view-mode buttons are refreshed
        // after every branch, including the busy-free status 8 case.
        switch (_jumpListShown) {
            case 4:
                // 表示
                setJumpListViewStatus(0);

                closeDetailWindow();
                break;
            case 0:
                // 非表示
                setJumpListViewStatus(4);

                closeDetailWindow();
                break;
            case 8:
                updateJumpNavigationButtons();
                break;
            default:
                break;
        }

        updateDetailAndViewModeButton();
    }

    /**
     * ジャンプリストへ切り替え
     */
    @Override
    public void changeToJumpList() {
        // The page list is hidden before the jump list opens. If CMD_OPEN_JUMPLIST is not surely
        // enabled, both end up closed.
        setPageListViewStatus(8);
        setJumpListViewStatus(0);
        closeDetailWindow();
    }

    @Override
    public int getJumpListViewStatus() {
        return _jumpListShown;
    }

    @Override
    public void setJumpListViewStatus(int aStatus) {
        // Opening is gated on CMD_OPEN_JUMPLIST in the same way as the page list. Closing is
        // always allowed.
        if (aStatus == 0) {
            NtCommandManager manager = getCommandManager();
            if (manager == null) {
                return;
            }
            boolean enable = manager.isCommandSurelyEnabled(NtCommand.CMD_OPEN_JUMPLIST);
            if (!enable) {
                return;
            }
        }
        _jumpListShown = aStatus;
        setFragmentState(_jumpList, aStatus);
        setScrollButtonsCondition(8, aStatus == 0);

        // ジャンプリストボタンのラベル更新
        updateJumpLabel();
        // ジャンプ移動ボタンの状態を更新する
        updateJumpNavigationButtons();
        updateDetailAndViewModeButton();

        ScDeadlineInfoView deadlineInfoView = _deadlineInfoView;
        if (deadlineInfoView != null) {
            deadlineInfoView.updatePosition(this);
        }
    }

    private int getNextLinkJump() {
        return _jumpList.getNextLinkJump();
    }

    public boolean canPerformLinkJumpForward() {
        // A negative index from the jump list means there is no linked jump in that direction.
        return (getNextLinkJump() >= 0);
    }

    @Override
    public void performLinkJumpForward() {
        int index = getNextLinkJump();
        if (index >= 0) {
            // Selects the linked item; the meaning of the two flags is defined by
            // NtJumpList.selectItem.
            _jumpList.selectItem(index, true, false);
        }
    }

    private int getPrevLinkJump() {
        return _jumpList.getPrevLinkJump();
    }

    public boolean canPerformLinkJumpBackward() {
        return (getPrevLinkJump() >= 0);
    }

    @Override
    public void performLinkJumpBackward() {
        int index = getPrevLinkJump();
        if (index >= 0) {
            _jumpList.selectItem(index, true, false);
        }
    }

    public boolean isJumpListActive() {
        // Will throw if the jumplist button is not yet inflated.
        return (findViewById(R.id.editor_bottombar_jumplist).getVisibility() == View.VISIBLE);
    }

    @Override
    public DetailWindow getDetailWindow() {
        // Looked up lazily by the "DetailWindow" fragment tag and cached. The cache stays null
        // until the fragment exists, so the lookup is retried on every call until then.
        if (_detailWindow == null) {
            _detailWindow = (DetailWindow)getSupportFragmentManager().findFragmentByTag("DetailWindow");
        }
        return _detailWindow;
    }

}
