package com.zenvitec.noteanytime;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.video.AmvFullscreenActivity;
import java.util.ArrayList;
import java.util.List;

public final class EditorActivity extends AppCompatActivity
implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor,
        HistoryBarDriver.OnHistoryBarHeightChangeListener
{
    /**
     * Menu item IDs are used directly as indexes into this array, so an item's ID must equal its
     * PopupCommand ordinal.
     */
    static final PopupCommand[] MENU_ID_MAP = PopupCommand.values();

    // Fields
    String					_documentID = null;
    String					_driveID = null;
    boolean					_isReadOnly = false;
    NtEditorWindowController	_editorWindow;
    MainViewport 			_rootView;

    // UI
    NtPageList<?>			_pageList;
    NtJumpList<?>			_jumpList;

    FxManager               _fxmanager;

    /**
     * Holds View visibility constants: 4 is INVISIBLE and 8 is GONE, so the page list starts
     * hidden but keeps its layout space.
     */
    int						_pageListShown = 4;		// View.INVISIBLE
    int						_jumpListShown = 8;		// View.GONE

    int						_jumpListPosition = 0;

    NtSearchTextBar _searchTextBar;
    private boolean								mClosing			= false;


    boolean         _stopUpdateListLabel = false;   // ページリスト/ジャンプリストのラベルを更新させない

    boolean                             _actionBarShown         = true;
    int                                 _showError              = 0;
    boolean                             _fullScreen             = true;
    boolean                             _fragmentSaved          = false;
    NtSetTextLocation                   _textUnitLocation;
    ScEditLayerInfoView                 _editLayerInfoView;
    ScPersonalModeInfoView              _personalModeInfoView;
    ScOfflineEditModeInfoView           _offlineEditModeInfoView;



    private LinkJumpChangeListener _linkJumpChangeListener = null;
    /**
     * Holds a strong reference to the owner until dispose clears it; after dispose, a pending
     * sizeChanged callback would dereference null.
     */
    static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
        EditorActivity mOwner;
        LinkJumpChangeListener(EditorActivity owner) {
            mOwner = owner;
        }
        @Override
        public void sizeChanged() {
            // Size changes may arrive off the UI thread, so the label update is posted to the UI
            // thread.
            CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
                @Override
                public void run() {
                    mOwner.updateJumpLabel();
                }
            });
        }

        public void dispose() {
            mOwner = null;
        }

    }


    /**
     * 同期的にキャビネットに戻ります。
     */
    private void returnToCabinetInternal(final boolean bLogout) {
        // The flag is checked and set under the lock so that concurrent or repeated close requests
        // run the return sequence only once; later calls return at once.
        synchronized (this) {
            if (this.mClosing) {
                return;
            }
            this.mClosing = true;
        }

        // 全画面動画表示を閉じる
        AmvFullscreenActivity.Companion.close();

        // ダイアログを閉じる
        UiDialog.dismissAllDialogs();

        // Drive, document and tags are read before saving so the values refer to the note being
        // closed; each is null when no document is open.
        NtDocument document = getDocument();
        final String drive = (document == null) ? null : document.getDriveID();
        final String doc = (document == null) ? null : document.getDocumentID();
        final List<Object> tags = (document == null) ? null : document.getDocumentTags();

        Intent intet;

        Activity activity = null;
        // Save failures are logged and swallowed so that closing still proceeds to the cabinet
        // even when saving throws.
        try {
            saveOnClose(bLogout);
        } catch (Throwable t) {
            CmLog.error(t);
        }

        // カレントAcitivityが本インスタンス以外の場合、本インスタンスはすでに死んでるので、終了するだけとする
        activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // The current activity differs when this instance is already superseded, so it only
        // finishes and starts no new screen or transition.
        if (activity != this) {
            finish();
            return;
        }

        // ドキュメントリストに戻る
        final NtUserDefaults viewSettings = NtUserDefaults.getInstance();
        // The stored int is used as an ordinal of CabinetViewMode, so it must stay within the
        // enum's range or the array lookup throws.
        final MainActivity.CabinetViewMode viewMode = MainActivity.CabinetViewMode.values()[viewSettings.getIntValue(
                "MMJNtCabinetViewMode",
                MainActivity.CabinetViewMode.Normal.ordinal())];
        // The share view is used only without logout; a logout always returns to MainActivity.
        if (viewMode == MainActivity.CabinetViewMode.ShareView && !bLogout) {
            intet = new Intent(this, ShareViewActivity.class);
        } else {
            intet = new Intent(this, MainActivity.class);
        }

        intet.putExtra("Logout", bLogout);
        intet.putExtra("fromEditorActivity", doc);

        // 最後に選択されたノートを表示対象として渡す
        NtMRUDocList.ItemBase item = NtMRUDocList.getInstance().getLastSelectedItem();
        if (item != null) {
            intet.putExtra("driveId", item.driveId());
            intet.putExtra("docId", item.docId());

            // Tags are passed only when the last selected note is the one being closed; otherwise
            // the extra is set to null so stale tags are not shown for another note.
            if (CmUtils.equalsString(drive, item.driveId()) &&
                    CmUtils.equalsString(doc, item.docId())) {
                intet.putStringArrayListExtra("docTags", (ArrayList)tags);
            } else {
                intet.putStringArrayListExtra("docTags", null);
            }
        } else {
            intet.putExtra("driveId", (String)null);
            intet.putExtra("docId", (String)null);
        }

        // CLEAR_TOP reuses an existing cabinet activity in the task and removes activities above
        // it instead of stacking a new one.
        intet.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intet);
        this.finish();

        // The transition must follow startActivity and finish to apply to this switch.
        this.overridePendingTransition( R.anim.slide_in_notelist_from_left, R.anim.slide_out_editor);
    }

    // Activity life cycle overridden methods
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.processFragmentStateRequests();
    }

    /**
     * Activity stateを保存する.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CmLog.debug("EditorActivity.onSaveInstanceState");

        // Marks the bundle as coming from a saved state so a recreated activity can tell
        // restoration from a fresh start.
        outState.putBoolean("IWillBeBack", true);
        outState.putInt("ShowError", this._showError);
        outState.putInt("PageListShown", this._pageListShown);
        outState.putInt("JumpListShown", this._jumpListShown);
        // -1 is stored when the jump list has not been created yet.
        outState.putInt("JumpListPosition", this._jumpList!=null ? this._jumpList.getSelectedIndex() : -1);

        // Multi-selection is saved only for the visible list; the page list takes precedence. An
        // empty list and false are stored otherwise so the restore side always finds both keys.
        if (_pageListShown==View.VISIBLE && this._pageList.isMultiSelectMode()) {
            ArrayList<Integer> listMultiSelections = this._pageList.getSelectedItemIndexes();
            outState.putBoolean("ListMultiSelectionMode", true);
            outState.putIntegerArrayList("ListMultiSelections", listMultiSelections);
        }
        else if (_jumpListShown==View.VISIBLE && this._jumpList.isMultiSelectMode()) {
            ArrayList<Integer> listMultiSelections = this._jumpList.getSelectedItemIndexes();
            outState.putBoolean("ListMultiSelectionMode", true);
            outState.putIntegerArrayList("ListMultiSelections", listMultiSelections);
        }
        else {
            outState.putBoolean("ListMultiSelectionMode", false);
            outState.putIntegerArrayList("ListMultiSelections", new ArrayList<Integer>());
        }

        outState.putBoolean("SetTextUnitLocationShown", _textUnitLocation != null ? _textUnitLocation.isVisible() : false);
        UnTextEditUserInfoView userInfo = getUnTextEditUserInfoView();
        outState.putBoolean("UnTextEditUserInfoViewShown", userInfo != null && userInfo.getVisibility() == View.VISIBLE);
        outState.putBoolean("FullScreen", _fullScreen);
        outState.putString("docid", this._documentID);
        outState.putString("driveid", this._driveID);
        outState.putBoolean("IsReadOnly", this._isReadOnly);

        CustomHoverSelectorView vapen = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
        if (vapen != null) {
            outState.putIntArray( "HoverData", vapen.get_restorData() );
        }

        // SearchTextBar, TextUnitInputStyleBar, VoicePallet
        if (_searchTextBar != null) {
            outState.putBoolean("SearchTextBarShown", _searchTextBar.getVisibility() == View.VISIBLE);
        }
        outState.putBoolean("TextUnitInputStyleBarShown", this.getTextUnitInputStyleBarVisible());

        UiTinyPalletViewGroup voicePallet = UiTinyPalletViewGroup.getPallet();
        if (voicePallet != null) {
            outState.putBoolean( "VoicePalletShown", voicePallet.getVoicePalletShown() );
        }

        // Set before the fragment states are read so later fragment operations can tell that state
        // has already been saved.
        this._fragmentSaved = true;

        storeFragmentState(outState, R.id.actionbar, "ActionBarShown");
        storeFragmentState(outState, R.id.bottombar, "BottomBarShown");

        NtMRUDocList mru = NtMRUDocList.getInstance();
        NtMRUDocList.Item selection = mru.getCurrentSelection();
        if (selection != null) {
            outState.putString("HistoryBarSelection", selection.docId());
        }
        // These views and the fragment manager are dereferenced without null checks, so they must
        // exist whenever state is saved.
        outState.putIntArray( "HitHelpVisibleList", _fxmanager.getHintHelpVisibleList() );

        // Show layer info
        {
            outState.putBoolean( //
                    "EditLayerInfo", //
                    _editLayerInfoView.getVisibility() == View.VISIBLE //
            );
        }

        // Show PersonalMode info
        {
            outState.putBoolean( //
                    "PersonalModeInfo", //
                    _personalModeInfoView.getVisibility() == View.VISIBLE //
            );
        }

        // Show OfflineEditMode info
        {
            outState.putBoolean( //
                    "OfflineEditModeInfo", //
                    _offlineEditModeInfoView.getVisibility() == View.VISIBLE //
            );
        }

        // direction velocity view
        {
            View dirVelFrame = findViewById( R.id.direction_velocity_view );
            outState.putBoolean( "DirectionVelocityViewShown", dirVelFrame.getVisibility() == View.VISIBLE );
        }

    }

    // Fragment のVisible状態を state bundle に保存する.
    private void storeFragmentState(Bundle state, int frId, String key) {
        // A missing fragment is stored as not visible.
        Fragment fr = getSupportFragmentManager().findFragmentById(frId);
        boolean isVisible = (fr!=null) && fr.isVisible();
        state.putBoolean(key, isVisible);
    }

    // ドキュメントを開き、対応したUIを追加します
    private void addMainView(final DfNoteController rootController) {
        // The item lists are set up before binding so bindUIToDocument can use them.
        this.initItemList();
        CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
            @Override
            public void run() {
                bindUIToDocument((NtNoteController) rootController, null);
            }
        });
    }

    @Override
    public void setStopUpdateListLabel(boolean stopUpdateListLabel) {
        this._stopUpdateListLabel = stopUpdateListLabel;
    }

    @Override
    public NtSearchTextBar getSearchTextBar() {
        return _searchTextBar;
    }

    @Override
    public void updateSearchTextBarPosition() {
        if (_searchTextBar != null) {
            _searchTextBar.updatePosition(_actionBarShown, 0);
        }
    }

    @Override
    public NtTextUnitInputStyleBar getTextUnitInputStyleBar() {
        return (NtTextUnitInputStyleBar)findViewById(R.id.textunit_input_style_bar);
    }

    @Override
    public boolean getTextUnitInputStyleBarVisible() {
        NtTextUnitInputStyleBar styleBar = this.getTextUnitInputStyleBar();
        return styleBar != null && styleBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setTextUnitInputStyleBarVisible(boolean value) {
        if (_editorWindow == null) {
            return;
        }
        // 表示はスタイルバーを出せる場合のみ、非表示は常に行う
        if (NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(getActivity()) && value || !value) {
            this.getTextUnitInputStyleBar().setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    private void initPageList(final NtNoteController sheet, final Bundle savedInstanceState) {
        // Page changes may be reported off the UI thread, so the label update is posted to it.
        sheet.onPageChangedEventListener.add( this, new ICmEventHandler<PageEventContext>() {
            @Override
            public void invoke(final PageEventContext arg) {
                CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
                    @Override
                    public void run() {
                        updatePageLabel();
                    }
                });
            }
        });

        this.updatePageNavigationButtons();

        this._pageList.initializeList(sheet, sheet.getCurrentPageIndex());
        this.updatePageLabel();

        // Selections are restored only when the page list was visible; savedInstanceState must not
        // be null on this path.
        if (this._pageListShown==View.VISIBLE && savedInstanceState.getBoolean("ListMultiSelectionMode")) {
            ArrayList<Integer> listMultiSelections = savedInstanceState.getIntegerArrayList("ListMultiSelections");
            this._pageList.setMultiselections(listMultiSelections);
        }
        this._pageList.updateListMargin();
        this.updatePageListInfoIcon();
        this.updatePageButtonInfoIcon();

        // SCHOOL DOCUMENT
        this.updatePageListTagIcon();
        this.updatePageListSchoolPageTypeIcon();
        // SCHOOL DOCUMENT

    }

    private void initJumpList( final NtNoteController sheet, final Bundle savedInstanceState) {
        // The listener is registered once per activity so repeated initialisation does not add
        // duplicate listeners.
        if (this._linkJumpChangeListener == null ) {
            this._linkJumpChangeListener = new LinkJumpChangeListener(this);
            sheet.getLinkJumpManager().addListener(this._linkJumpChangeListener);
        }

        this.updateJumpNavigationButtons();

        // The list opens at the saved jump position, which starts at 0.
        this._jumpList.initializeList(sheet, this._jumpListPosition);
        this.updateJumpLabel();

        // As with the page list, selections are restored only when the jump list was visible.
        if (this._jumpListShown==View.VISIBLE && savedInstanceState.getBoolean("ListMultiSelectionMode")) {
            ArrayList<Integer> listMultiSelections = savedInstanceState.getIntegerArrayList("ListMultiSelections");
            this._jumpList.setMultiselections(listMultiSelections);
        }
        this._jumpList.updateListMargin();
    }


    /********************************************************************************************/
    // INtEditor

    @Override
    public Viewport getViewport() {
        return _rootView;
    }

    public boolean isTopAppBarVisible() {
        return _actionBarShown;
    }

    @Override
    public int getTopAppBarHeight() {
        // Returns 0 when the bar is hidden, its fragment is missing or its view is not created
        // yet.
        if (_actionBarShown) {
            ActionBar main = this.getTopAppBar();
            if (main != null) {
                View view = main.getView();
                if (view != null) {
                    return view.getHeight();
                }
            }
        }
        return 0;
    }

    public ActionBar getTopAppBar() {
        FragmentManager mgr = this.getSupportFragmentManager();
        return (ActionBar)mgr.findFragmentById(R.id.actionbar);
    }

    @Override
    public void setActionBarButtonPressed(View btn, PointF pos, boolean pressed) {
        // In share mode the pressed look uses the share variant of the background.
        boolean schoolMode = NsCollaboManager.isShare();

        if (pressed) {
            if (schoolMode) {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push_share);
            } else {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push);
            }
        }
        else if (btn.isSelected()) {
            if (schoolMode) {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push_share);
            } else {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push);
            }
        }
        else {
            // Clears the background when neither pressed nor selected.
            btn.setBackgroundDrawable(null);    // 変なメソッド名だが setBackground だと API16 以降
        }
    }

    @Override
    public ViewGroup getActionBarButtonsLayer() {
        return (ViewGroup)findViewById(R.id.actionbar_button_layer);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // An item ID outside the PopupCommand range throws here instead of falling back to the
        // superclass.
        PopupCommand cmd = EditorActivity.MENU_ID_MAP[item.getItemId()];
        if (this.doCommand(cmd)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/********************************************************************************************/
}
