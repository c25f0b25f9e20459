package com.zenvitec.noteanytime;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUnitEditUserInfoView;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class EditorActivity extends AppCompatActivity implements MenuEventListener,
        ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener
{
    DetailWindow                        _detailWindow;
    NtEditorWindowController            _editorWindow;
    FxManager                           _fxmanager;
    HistoryBarDriver                    _historyBarDriver;
    EditorActivityModeBarController     _modeBarController;
    VcPlayerBar                         _playerBar;
    VcPlaylist                          _playlist;
    ScrollButtonManager                 _scrollButtonManager;
    NtSetTextLocation                   _textUnitLocation;
    CustomMenuView                      _menu = null;
    CustomHoverSelectorView             _hover = null;

    boolean	     _fragmentSaved = false;

    public interface Completion {
        void action(Object param);
    }


    // Pending fragment visibility requests, keyed by tag or by id (value: requested visibility)
    HashMap<String, Integer>    _fragmentStateRequestByTag = new HashMap<String, Integer>();
    HashMap<Integer, Integer>   _fragmentStateRequestById = new HashMap<Integer, Integer>();

    
    /**
     * Applies every queued visibility request and then empties both queues. It also clears
     * _fragmentSaved, even when nothing is queued.
     */
    private void processFragmentStateRequests()
    {
        // This is reset before the empty check, so the flag is cleared on every call, not only
        // when requests exist.
        _fragmentSaved = false;
        if (_fragmentStateRequestByTag.isEmpty() && _fragmentStateRequestById.isEmpty())
            return;
        
        FragmentManager fm = getSupportFragmentManager();
        
        for (Map.Entry<String, Integer> entry: _fragmentStateRequestByTag.entrySet())
        {
            // A tag that no longer finds a fragment is skipped here. Because the maps are cleared
            // afterwards, that request is dropped, not retried.
            Fragment f = fm.findFragmentByTag(entry.getKey());
            if (f != null)
                setFragmentState(f, entry.getValue());
        }
        for (Map.Entry<Integer, Integer> entry: _fragmentStateRequestById.entrySet())
        {
            Fragment f = fm.findFragmentById(entry.getKey());
            if (f != null)
                setFragmentState(f, entry.getValue());
        }
        // Clearing happens only after both loops. Clearing inside a loop would modify the map
        // while it is being iterated.
        _fragmentStateRequestByTag.clear();
        _fragmentStateRequestById.clear();
    }
    

    public void showActionMenu(ArrayList<UiMenuItem> menus, View button)
    {
        hideSoftImput();

		CustomMenuView menu = this._menu;

		// Measures the button's own bounds, starting at 0,0 with its width and height, and passes
		// them through CmUtils.transformRect with null as the target view.
		Rect rect = CmUtils.transformRect(new Rect(0, 0, button.getWidth(), button.getHeight()), button, null);
		
		//ButtonのMarginを適用させてくれないのでMarginを計算して補正
		ViewGroup.MarginLayoutParams lpa = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
		// Grows the rectangle outward by the button's margins. For example, a left edge of 100
		// with a leftMargin of 8 becomes 92, and a right edge of 140 with a rightMargin of 8
		// becomes 148.
		rect.left   -= lpa.leftMargin;
		rect.top    -= lpa.topMargin;
		rect.right  += lpa.rightMargin;
		rect.bottom += lpa.bottomMargin;
		
		menu.ShowActionMenu(menus, this, rect);
    }

    public void showActionMenu(ArrayList<UiMenuItem> menus, final View button, final CustomMenuView.MenuDirection dir, final boolean hideSoftInput,  final Completion completion)
    {
        final CustomMenuView menu = this._menu;
        
        Rect rect = CmUtils.transformRect(new Rect(0, 0, button.getWidth(), button.getHeight()), button, null);
        
        //ButtonのMarginを適用させてくれないのでMarginを計算して補正
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(0, 0);
        ViewGroup.LayoutParams plp = button.getLayoutParams();
        if (plp instanceof ViewGroup.MarginLayoutParams) {
            lp = (ViewGroup.MarginLayoutParams) plp;
        }
        
        rect.left   -= lp.leftMargin;
        rect.top    -= lp.topMargin;
        rect.right  += lp.rightMargin;
        rect.bottom += lp.bottomMargin;
        
        // The menu selection is forwarded to the caller's completion with only the first
        // parameter. This overload never uses the dir-less listener path.
        menu.ShowActionMenu(menus, new MenuEventListener() {
            @Override
            public void onSelect(View sender, Object param, Object param2) {
            
                completion.action(param);
            
            }
        }, new MenuCloseEventListener() {
            @Override
            public void onClose() {
                // Closing cancels every open menu on this view, including nested submenus, not
                // just the one that was shown.
                menu.cancelAllMenus();
            }
        }, button, rect, dir);
    }

    public void hideSoftImput() {
        
        // The keyboard is hidden only on non-tablet sizes. On tablets the soft input stays up
        // while a menu opens.
        if (!CmUtils.isTabletSize(this)) {
            NtEditorWindowController ewc   = _editorWindow;
            // Each link in the chain may be null. The keyboard is hidden only when the focused
            // unit of the main sheet is a text unit.
            NtDocument               doc   = (ewc != null) ? ewc.getDocument()              : null;
            NtNoteController         note  = (doc != null) ? doc.getMainSheet()             : null;
            NtUnitController         unit  = (note != null) ? note.getFocusUnit()           : null;
            
            if (unit instanceof UnTextUnit) {
                View ecv = ((UnTextUnit)unit).getViewForSoftInput();
                _editorWindow.hideSoftInput(ecv);
            }
        }
    }
    
    public void setMainMenu(ArrayList<UiMenuItem> uiitems)
    {
        // Returns without adding anything when no editor window instance exists.
        NtCommandManager mgr = getCommandManager();
        
        if (mgr == null)
            return;
        
        // In trial mode the document and template setting items are left out entirely.
        if (!NtTrialManager.getInstance().isTrialMode())
        {
            if (mgr.isCommandSurelyEnabled(NtCommand.CMD_DOCUMENT_SETTING2)) {
                UiMenuItem item = new UiMenuItem();
                item.set_command(PopupCommand.DOCUMENT_SETTING2);
                item.set_captionid(R.string.DocumentSetting_Note_Setting);
                item.set_NormalIcon_resid(R.drawable.menuicon_doc_setting_n);
                item.set_PushIcon_resid(R.drawable.menuicon_doc_setting_n);
                uiitems.add(item);
                
            }
            if (mgr.isCommandSurelyEnabled(NtCommand.CMD_NOTETEMPLATE_SETTING)) {
                
                UiMenuItem item = new UiMenuItem();
                item.set_command(PopupCommand.NOTETEMPLATE_SETTING);
                item.set_captionid(R.string.Editor_NoteTemplate_Setting);
                item.set_NormalIcon_resid(R.drawable.menuicon_doc_setting_n);
                item.set_PushIcon_resid(R.drawable.menuicon_doc_setting_n);
                uiitems.add(item);
            }
        }
        
        // The current page of the main sheet decides which paper and background items apply.
        NtPageController page = _editorWindow.getDocument().getMainSheet().getCurrentPage();
        boolean canChangeBg = page.canSetBackgroundImage();

        { // paperメニュー
            ArrayList<UiMenuItem> items =  new ArrayList<UiMenuItem>();
            
            {       // paper
                if (canChangeBg && _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_SELECT)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.PAPER_SELECT);
                    item.set_captionid(R.string.Menu_Paper_Prop);
                    item.set_NormalIcon_resid(R.drawable.menuicon_paper_change_n);
                    items.add(item);
                }
                
            }
            
            {	// papersize
                
                if (_editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_SIZE_SETTING)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.PAPER_SIZE_SETTING);
                    item.set_captionid(R.string.Menu_Paper_Size_Prop);
                    item.set_NormalIcon_resid(R.drawable.menuicon_paper_size_n);
                    items.add(item);
                    
                }
                
            }
            {       // background
                if (canChangeBg && _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_BACK_SETTING)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.PAPER_BACK_SETTING);
                    item.set_captionid(R.string.Menu_Background_Prop);
                    item.set_NormalIcon_resid(R.drawable.menuicon_paper_bg_n);
                    items.add(item);
                }
                
            }
            
            { 		// 表紙合成メニュー
                
                if (_editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COVER_SELECT_AND_INSERT)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.COVER_SELECT_AND_INSERT);
                    item.set_captionid(R.string.SelectCoverAndInsertMenu);
                    item.set_NormalIcon_resid(R.drawable.menuicon_front_cover);
                    items.add(item);
                }
                
            }
            // The paper submenu is added only when at least one of its entries passed its command
            // check. This keeps an empty submenu out of the main menu.
            if (!items.isEmpty()) {
                
                UiMenuItem item = new UiMenuItem(items, R.string.Menu_PaperOrBackground_Prop, R.drawable.menuicon_paper_setting_n, R.drawable.menuicon_paper_setting_n);
                uiitems.add(item);
            }
        }
        
        // The PDF location item appears only when the current page's background is a PDF.
        if (page.isBackgroundPDF() && _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PDF_LOCATION)) {
            
            UiMenuItem item = new UiMenuItem();
            item.set_command(PopupCommand.PDF_LOCATION);
            item.set_captionid(R.string.Menu_Pdf_Location);
            item.set_NormalIcon_resid(R.drawable.mnu_icon_pdf_location_n);
            item.set_PushIcon_resid(R.drawable.mnu_icon_pdf_location_n);
            uiitems.add(item);
        }

        {
            ArrayList<UiMenuItem> items =  new ArrayList<UiMenuItem>();
            
            setShareMenu(items);
            
            {

                // The send submenu is always added, because setShareMenu always puts in at least
                // the application, file and album entries.
                UiMenuItem item = new UiMenuItem(items, R.string.Menu_Send, R.drawable.menuicon_send_appli_n, R.drawable.menuicon_send_appli_n);
                uiitems.add(item);
            }
        }
        
        // The log-stop item is shown only while file logging is on. Its caption is a literal, not
        // a resource.
        if (CmLog.isFileLogEnabled()) {
            UiMenuItem item = new UiMenuItem();
            item.set_command(PopupCommand.STOP_FILELOG);
            item.set_caption("Stop Log");
            uiitems.add(item);
        }
        
    }
    
    
    public void openMainMenu(View button) {

        // Menu requests are ignored while the task manager reports busy.
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        View anchorview = button;

        // With no button given, the menu anchors to the main menu view itself.
        if (anchorview == null) {
            anchorview = _fxmanager.getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);
        }

		_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_MAIN_MENU, anchorview, null, FxManager.FxAnchorState.TOP);
    }

    public void openShareMenu(View button) {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        // The list stays empty here, so the action menu is shown with no items.
        ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
        showActionMenu(items, button);
    }
    
    private void setShareMenu(ArrayList<UiMenuItem> items) {
        boolean canCreatePdf = getDocument().canCreatePdf();
        boolean isPrinter = NtPrintPDF.canPrint();
        UiMenuItem item = null;

        item = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_APPLICATION, null, R.string.SendWindow_Application, R.drawable.menuicon_send_appli_n, R.drawable.menuicon_send_appli_n);
        items.add(item);
        item = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_FILE, null, R.string.Share_SaveToFile, R.drawable.menuicon_send_file_n, R.drawable.menuicon_send_file_n);
        items.add(item);
        item = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_ALBUM, null, R.string.Save_To_Album, R.drawable.menuicon_send_file_n, R.drawable.menuicon_send_file_n);
        items.add(item);

        // Printing is offered only when a printer is available and the document can produce a PDF.
        if (isPrinter && canCreatePdf) {
            item = new UiMenuItem();
            item.set_command(PopupCommand.SENDWINDOW_PRINT);
            item.set_captionid(R.string.SendWindow_Print);
            item.set_NormalIcon_resid(R.drawable.menuicon_send_printer_n);
            items.add(item);
        }
    }
    
    
    /**
     * Reads through the editor window singleton rather than _editorWindow. Returns null when no
     * instance exists.
     */
    private static NtCommandManager getCommandManager() {
        
        NtEditorWindowController    ewc = NtEditorWindowController.getInstance();
        if (ewc == null) {
            return null;
        }
        
        return ewc.getCommandManager();
    }
    
    
    
    /*************************************************************/
    // dialog
    /*************************************************************/

    @Override
    public void showDebugMenu() {
        
        View ecv = _fxmanager.getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);

        ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
        
        appendDebugMenu(items);
        showActionMenu(items, ecv);
        
    }


    /*************************************************************/
    // event handler
    /*************************************************************/

    
    @Override
    public void onSelect(View v, Object param, Object param2)
    {
        // A command object is run through the editor's command manager, with param2 cast to
        // CmContext. A popup command goes to doCommand. Any other type is ignored.
        if (param instanceof NtCommand) {
            if (_editorWindow != null) {
                NtCommandManager mgr = _editorWindow.getCommandManager();
                mgr.execCommand((NtCommand)param, (CmContext)param2);
            }
        }
        else if (param instanceof PopupCommand) {
            doCommand((PopupCommand)param);
        }
    }
    
    /*************************************************************/
    // UI event
    /*************************************************************/
    

    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus handling is skipped while a dialog exists, so the text unit does not take the
        // keyboard away from it.
        if (UiDialog.Exists() == false) {
            
            if (hasFocus) {
                
                View focusView = getCurrentFocus();
                
                // The keyword box keeps focus here, so that the keyboard stays visible.
                if(focusView != null && focusView.getId() == R.id.stb_keyword) {
                    //何もしない　キーボードが消えるのを防ぐ
                } else {
                    //フォーカスが移動
                    UnTextUnit focusUnit = UnTextUnit.getFocusedTextUnit();
                    if (focusUnit != null) {
                        focusUnit.focusToViewForSoftInputAndShowSoftInput();
                    }
                }
            }
        }
        // The superclass is called in every branch, after the local handling.
        super.onWindowFocusChanged(hasFocus);
    }
    
    /*************************************************************/
    // ScrollButtonManager
    /*************************************************************/

    
    
    private void setScrollButtonsCondition(int cond, boolean hide)
    {
        if(_scrollButtonManager != null) {
            _scrollButtonManager.setHideCondition(cond, hide);
        }
    }
    
    
    /*********************
     * INtEditor method
     */

    @Override
    public boolean notifySelectCommand(NtCommand command, int mode_or_type)
    {
        // Becomes true if either the hover view or the detail window reports that the command
        // affects undo or redo. The mode bar, FX manager and player bar results do not count.
        boolean canUndoRedo = false;

        
        if (_modeBarController != null) {
            _modeBarController.notifySelectCommand(command, mode_or_type);
        }
        if (_hover != null) {
            canUndoRedo = _hover.notifySelectCommand(command, mode_or_type);
            UiTinyPalletViewGroup tpg = _hover.getTinyPallet();
            if (tpg != null) tpg.notifySelectCommand(command, mode_or_type);
        }
        // getDetailWindow is called first, and its result is only checked for null before
        // _detailWindow is used.
        if ((getDetailWindow() != null) && (_detailWindow.notifySelectCommand(command, mode_or_type))) {
            canUndoRedo = true;
        }

        if (command == NtCommand.CMD_SET_NOTEMODE)
        {
            // the scroll buttons are hidden while in text mode
            setScrollButtonsCondition(32, NtNoteController.NoteMode.valueOf(mode_or_type) == NtNoteController.NoteMode.TEXT);
        }
        

        // Every listener is notified regardless of earlier results. The order here is the order of
        // notification.
        if (_fxmanager != null) {
            _fxmanager.notifySelectCommand(command, mode_or_type);
        }

        if(_playerBar != null) {
            _playerBar.processSelectCommand(command, mode_or_type);
        }
 
        
        return canUndoRedo;
    }
    
    
    /*************************************************************/
    // 文字トレイ位置指定ビュー関連
    /*************************************************************/

    @Override
    public boolean isShowTextUnitLocationView()
    {
        boolean retFlg = false;
        // Reports false when no location view exists.
        if (_textUnitLocation != null) {
            retFlg = _textUnitLocation.isVisible();
        }
        return retFlg;
    }
    @Override
    public void cancelSetTextUnitLocationView()
    {
        if (_textUnitLocation != null) {
            _textUnitLocation.cancel();
        }
    }
    public void showSetTextUnitLocationView(final NtNoteController note)
    {
        showSetTextUnitLocationView(note, null);
    }

    @Override
    public void showSetTextUnitLocationView(final NtNoteController note, NtSetTextLocation.NtSetTextLocationListener listener)
    {
        // Without a listener given, a tap just closes the view. Create and in-unit taps do
        // nothing.
        if(listener == null) {
            listener = new NtSetTextLocation.NtSetTextLocationListener() {
                @Override
                public void tapped(boolean tappedBack) {
                    closeSetTextUnitLocationView();
                }
                @Override
                public void createTextUnit(PointF posOnCanvas) {
                }
                @Override
                public void tappedInTextUnit(NtUnitController textUnitCon, NtFocusOption option) {
                }
            };
        }

        // The note's settings are applied and the listener is attached before the view is made
        // visible, so the first tap finds both in place.
        note.setSetTextLocationViewSettings(_textUnitLocation);
        _textUnitLocation.setTextLocationListener(listener);
        setFragmentState(_textUnitLocation, View.VISIBLE);
    }

    @Override
    public void closeSetTextUnitLocationView()
    {
        // The listener is detached before hiding, so a late tap is not delivered to it.
        _textUnitLocation.setTextLocationListener(null);
        setFragmentState(_textUnitLocation, View.GONE);
    }

    
    /*************************************************************/
    // INtEditor realization
    /*************************************************************/

    @Override
    public View getInputViewForTLE() {
        
        View inputViewForTLE = findViewById(R.id.inputViewForTLE);
        
        return inputViewForTLE;
    }
    
    
    /*************************************************************/
    // INtEditor realization
    /*************************************************************/


    @Override
    public void collaboModeChanged(boolean isCollaboMode) {
        
        
        this._modeBarController.collaboModeChanged();
        
        this._hover.updateSharePallet(false);
        
        this._historyBarDriver.onCollaboModeChanged(isCollaboMode);
        
        this._fxmanager.updateNaviBarRightBtns(isCollaboMode);
        
    }

    @Override
    public void updateButtonStatus() {
        this._hover.getTinyPallet().updateDetailView();
        
        this._hover.updateBandButtonImage();
    }

    @Override
    public void updateSharePallet(boolean isRightAlign) {
        
        this._hover.updateSharePallet(isRightAlign);
    }
    
    /*************************************************************/
    // 文字トレイ・ユニット編集認証関係
    /*************************************************************/

    @Override
    public final UnTextEditUserInfoView getUnTextEditUserInfoView()
    {
        UnTextEditUserInfoView eiv = (UnTextEditUserInfoView) findViewById(R.id.unTextEditUserInfoView);
        return eiv;
    }
    @Override
    public void setTextEditUserInfoViewVisibility(int visible)
    {
        UnTextEditUserInfoView eiv = getUnTextEditUserInfoView();
        if (eiv != null) {
            eiv.setVisibility(visible);
        }
    }
    @Override
    public final NtUnitEditUserInfoView getUnitEditUserInfoView()
    {
        NtUnitEditUserInfoView eiv = (NtUnitEditUserInfoView) findViewById(R.id.unitEditUserInfoView);
        return eiv;
    }
    @Override
    public void setUnitEditUserInfoViewVisibility(int visible)
    {
        NtUnitEditUserInfoView eiv = getUnitEditUserInfoView();
        if (eiv != null) {
            eiv.setVisibility(visible);
        }
    }
	

    /*************************************************************/
    // プレイヤーバー関連
    /*************************************************************/

    @Override
    public VcPlayerBar getPlayerBar() {
        return getPlayerBar(true);
    }

    /**
     * With create false this only looks up an existing fragment and may return null.
     */
    public VcPlayerBar getPlayerBar(boolean create) {
        if(_playerBar == null) {
            FragmentManager fm = getSupportFragmentManager();
            // Looking up by tag reuses a player bar fragment already held by the fragment manager
            // before making a new one.
            _playerBar = (VcPlayerBar) fm.findFragmentByTag("PlayerBar");
            if(_playerBar == null && create) {
                _playerBar = new VcPlayerBar();
                // A new player bar is added hidden. It becomes visible only through showPlayerBar.
                fm.beginTransaction().add(R.id.playerbar_layer, _playerBar, "PlayerBar").hide(_playerBar).commit();
            }
        }
        return _playerBar;
    }

    @Override
    public VcPlaylist getPlaylist() {
        if(_playlist == null) {
            FragmentManager fm = getSupportFragmentManager();
            // The playlist is never created here, only looked up by tag. It stays null until a
            // fragment with that tag exists.
            _playlist = (VcPlaylist) fm.findFragmentByTag("Playlist");
        }
        return _playlist;
    }

    @Override
    public Boolean isShowPlayerBar() {
        // Passes false so that checking visibility never creates the fragment.
        if(getPlayerBar(false) == null) {
            return false;
        }
        return _playerBar.isHidden() ? false : true;
    }

    @Override
    public Boolean isShowPlaylist() {
        if (getPlaylist() == null) {
            return false;
        }
        return _playlist.isHidden() ? false : true;
    }

    @Override
    public void showPlayerBar(boolean showPlaylist) {
        // Already visible: the playlist request is ignored as well.
        if(isShowPlayerBar()) {
            return;
        }
        // This call creates the player bar if it is missing, unlike the visibility check above.
        if(getPlayerBar() == null) {
            return;
        }
        showFragment(_playerBar);
        if(showPlaylist) {
            showPlaylist();
        }
    }
}
