/*
 * Drives the library dialog for sheet templates: page data, bookmarks, renames, deletes and
 * downloads all go through the sheet template manager singleton, and views are built as note page
 * views. Choosing a sheet or a note template records it as most recently used, fills the shared
 * m_context and runs the create-document-from-template command. That command goes to the open
 * editor when a document is loaded, otherwise to the cabinet fragment. Entries 2 and 3 of the page
 * data array share display page 2, so every page count and index conversion shifts by one past
 * that point. A command set through setCommand is added to the context, while the CMD_INVALID
 * default adds none.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibrarySheetTemplateMetaData;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.CabinetNodeViewFragment;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibraryNoteViewDialog extends LibraryViewDialog
{

    //---------------------------------------------//
    // public
    //---------------------------------------------//
    @Override
    public void selectPart(Map<String, Object> partDic)
    {
        //--互換機能判定--//
        // 互換性が無い場合は処理中断
        if( NtCompatibilityUtil.isCompatibilityForLibraryDLG(partDic, NtCompatibilityUtil.CompatibleType.Sheet) == false ) { return; }

        // 共通処理
        String partId = selectPartInner(partDic, true);
        // エントリの最終使用日テーブル更新
        LbLibrarySheetTemplateManager libMgr = LbLibrarySheetTemplateManager.getInstance();
        // partId comes from the shared selectPartInner, so the use date is recorded for the entry
        // actually selected before the command context is built.
        libMgr.updateSheetTemplateUseDate( partId );

        //--Sheet選択を保存--//
        NtUserDefaults uDef = NtUserDefaults.getInstance();
        // Storing the sheet id while removing the note template id leaves only one most-recent key
        // set; processSelectedNoteTemplate does the reverse.
        uDef.setValue("MostRecentUsedSheetId", partId);
        // Noteテンプレートの選択を保存していたUserDefaultをクリア
        uDef.removeValue("MostRecentUsedNoteTemplateId");

        //============================================================================
        // コンテキスト作成
        // 必須項目
        m_context.setExtData("entityId", partId);
        // The template file is resolved from the id by the manager and handed to the command as
        // "storageFile" alongside "entityId".
        File sheetFile = libMgr.getLibrarySheetTemplateFile(partId);
        m_context.setExtData("storageFile", sheetFile);

        // オプション
        // 呼出し側によってはCMD_INVALIDのままでよい場合あり。
        if (m_command != NtCommand.CMD_INVALID) {
            // Only a command set through setCommand reaches the context; with the CMD_INVALID
            // default no "command" entry is added.
            m_context.setExtData("command", m_command);
        }

        //============================================================================
        // コマンド実行

        NtEditorWindowController editor = NtEditorWindowController.getInstance();

        // 現在ノート編集中の場合はそのエディタで処理
        if (editor != null && editor.getDocument() != null) {
            // A loaded document means the command runs in that editor; the editor's command
            // manager is not null-checked here.
            NtCommandManager commandManager = editor.getCommandManager();
            commandManager.execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
        }
        // 現在ノート編集中で無い場合はキャビネットのコマンドマネージャで処理
        else {
            // With no open document the cabinet fragment's command manager is used; if the
            // fragment or its manager is missing, nothing runs and no message is shown.
            CabinetNodeViewFragment cabinetNodeViewFragment = (CabinetNodeViewFragment)getFragmentManager().findFragmentById(R.id.cabinet_node_view);
            if (cabinetNodeViewFragment != null) {
                NtCommandManager nodeCommandManager = cabinetNodeViewFragment.getCommandManager();
                if (nodeCommandManager != null) {
                    nodeCommandManager.execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
                }
            }
        }
    }


    @Override
    public void partInfo(Map<String, Object> partDic)
    {
        String partId = (String)partDic.get("entityId");
        String partName = (String)partDic.get("title");

        Resources res = getResources();
        // A title equal to the localized no-title string is shown as an empty name, the inverse of
        // updateItemName, which stores that string for an empty name.
        if(partName != null && partName.equals(res.getString(R.string.Cabinet_NoTitle)))
        {
            // NoTitleの場合はゼロ文字列として扱う
            partName = "";
        }

        partInfoInner(partId, partDic, partName);
    }


    @Override
    protected String systemOptionKeyCurrentPage() {
        // Key under which the current page of the sheet library is kept.
        return "LibrarySheetCurrentPage";
    }


    @Override
    protected int systemOptionKeyCurrentPageDefault() {
        // Default page is 2, the display page on which data entries 2 and 3 are merged.
        return 2;
    }


    @Override
    protected String systemOptionKeyLastAccessId() {
        return "LibrarySheetLastaccessId";
    }


    @Override
    protected int dialogTitleId(boolean is_main) {
        // The main dialog gets the library title; any other use gets the part-info title.
        if (is_main) {
            return R.string.Library_Note_Title;
        }
        return R.string.Library_Note_ContextMenu_PartInfo;
    }


    @Override
    protected int tabButtonStringId() {
        return R.string.Library_Tab_Style;
    }


    @Override
    protected boolean useFooter() {
        // フッタは、タブレット向けでのみ表示
        return CmUtils.isTabletSize( getActivity() );
    }


    @Override
    protected List<Map<String, Object>> loadPageData() {
        return LbLibrarySheetTemplateManager.getInstance().loadPageDataArray();
    }


    @Override
    protected LibraryPageView createViewClass(Context context, boolean is_store, Map<String, Object> page_dic) {
        LibraryPageView view;
        if (is_store) {
            // Store pages and ordinary pages use different view classes, but both are sized to the
            // scroll view's current width and height.
            view = new LibraryNoteStorePageView(context);
        }
        else {
            view = new LibraryNotePageView(context);
        }
        view.createContents(context, this, page_dic, m_scrollView.getWidth(), m_scrollView.getHeight());
        return view;
    }


    @Override
    protected LibraryPageViewEx createViewExClass(Context context, List<Map<String,Object>> pageDicArray) {
        LibraryPageViewEx view;
        view = new LibraryNotePageViewEx(context);
        // The extended view receives the whole list of page dictionaries, as built by
        // pageDataArrayArrayForPageViewEx.
        view.createContents(context, this, pageDicArray, m_scrollView.getWidth(), m_scrollView.getHeight());
        return view;
    }


    @Override
    protected int getTabButtonStringId() {
        return R.string.Library_Tab_Style;
    }


    @Override
    protected int getPageCount() {
        // One page fewer than data entries because entries 2 and 3 form a single page; for example
        // 5 entries give 4 pages.
        return m_libraryPageDataArray.size() - 1;
    }


    @Override
    protected int pageIndexFromPageDataArrayIndex(int index) {
        // Data index to page index: 0→0, 1→1, 2→2, 3→2, 4→3, 5→4.
        if (index < 2) {
            return index;
        }
        else if (index < 4) {
            // データ配列の2、3は同じページインデックス2で表示する
            return 2;
        }
        return index - 1;
    }


    @Override
    protected int pageDataArrayIndexFromPageIndex(int index) {
        int data_index = index;
        // Page index to data index: 0, 1 and 2 stay, 3→4, 4→5; page 2 maps back to entry 2 only,
        // never to entry 3.
        if (index > 2) {
            // データ配列の2、3が同じページインデックス2にまとまるため1つずらす
            data_index = index + 1;
        }
        return data_index;
    }


    @Override
    protected List<Map<String,Object>> pageDataArrayArrayForPageViewEx() {
        List<Map<String, Object>> array = new ArrayList<>();
        // Without downloads only entry 2 is passed; otherwise entries 2 and 3, so the array must
        // hold at least three or four entries respectively.
        if (!hasDownload()) {
            //Downloadにデータがない場合、商品情報のみ表示
            Map<String, Object> page_data_download = m_libraryPageDataArray.get(2);
            array.add(page_data_download);
        }
        else {
            // 商品情報タイトル、商品一覧を表示
            array.add(m_libraryPageDataArray.get(2));
            array.add(m_libraryPageDataArray.get(3));
        }
        return array;
    }


    @Override
    protected LibraryStoreViewDialog createLibraryStoreViewDialog() {
        return new LibraryNoteStoreViewDialog();
    }


    @Override
    protected void updateTextLabel() {
        // Nothing to update until both the title label and the icon view exist.
        if ((m_titleLabel == null) || (m_imgView == null)) {
            return;
        }

        // The type comes from the current display index; any page type not listed leaves label and
        // icon unchanged.
        LbConstants.LbPageType page_type = pageTypeOfIndex(getCurrentIndex());
        int icon_id;
        int title_id;
        switch (page_type) {
            case LbPageType_HISTORY:
                icon_id = R.drawable.library_icon_history;
                title_id = R.string.Library_Note_Title_History;
                break;
            case LbPageType_BOOKMARK:
                icon_id = R.drawable.library_icon_bookmark;
                title_id = R.string.Library_Note_Title_Bookmark;
                break;
            case LbPageType_EXTENSION:
                icon_id = R.drawable.library_icon_system;
                // The extension page reuses the tab button's string as its title.
                title_id = tabButtonStringId();
                break;
            case LbPageType_STORE:
                icon_id = R.drawable.library_icon_store;
                title_id = R.string.Library_Note_Title_Store;
                break;
            default:
                return;
        }

        Resources res = getResources();
        m_titleLabel.setText(res.getString(title_id));
        m_imgView.setImageResource(icon_id);
    }



    @Override
    protected void savePageDataArray() {
        // Saves the whole in-memory page data array back through the manager.
        LbLibrarySheetTemplateManager.getInstance().savePageDataArray(m_libraryPageDataArray);
    }


    @Override
    public void processSelectedNoteTemplate(String docId, String driveId) {
        //--Noteテンプレート選択を保存--//
        if (driveId == null) {
            // Only a template without a drive id becomes the most recent one and clears the sheet
            // key; with a drive id neither key changes.
            NtUserDefaults uDef = NtUserDefaults.getInstance();
            uDef.setValue("MostRecentUsedNoteTemplateId", docId);
            uDef.removeValue("MostRecentUsedSheetId");
        }

        // Both ids are put into the context even when driveId is null.
        m_context.setExtData("noteTemplateDriveId", driveId);
        m_context.setExtData("noteTemplateDocId", docId);
        if (m_command != NtCommand.CMD_INVALID) {
            m_context.setExtData("command", m_command);
        }

        //--コマンド実行--//
        NtEditorWindowController editor = NtEditorWindowController.getInstance();
        NtCommandManager commandManager = null;
        // Same dispatch as in selectPart: open editor first, otherwise the cabinet fragment if it
        // and its manager exist.
        if( editor != null && editor.getDocument() != null ) {
            commandManager = editor.getCommandManager();
            commandManager.execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
        }
        else {
            CabinetNodeViewFragment cabinetNodeViewFragment = (CabinetNodeViewFragment)getFragmentManager().findFragmentById(R.id.cabinet_node_view);
            if(cabinetNodeViewFragment != null) {
                commandManager = cabinetNodeViewFragment.getCommandManager();
                if( commandManager != null ) {
                    commandManager.execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, m_context);
                }
            }
        }
    }


    @Override
    protected boolean checkSelectedNoteTemplate(String docId, String driveId) {
        // ここではチェックしない
        return true;
    }


    @Override
    protected void addBookmarkAfterExec(String partId, boolean is_bookmark, boolean need_save) {
        // エントリ情報に適用
        LbLibrarySheetTemplateManager sheetTemplateManager = LbLibrarySheetTemplateManager.getInstance();
        // The bookmark flag is always applied to the entry; the page data is saved, for the
        // bookmark page type only, when need_save is set.
        sheetTemplateManager.updateSheetTemplateBookmarked(partId, is_bookmark);
        if(need_save) {
            sheetTemplateManager.savePageDataArray(m_libraryPageDataArray, LbConstants.LbPageType.LbPageType_BOOKMARK);
        }
    }


    @Override
    protected void deleteItem(String partId) {
        // Removal is delegated entirely to the manager; the in-memory page data is not touched
        // here.
        LbLibrarySheetTemplateManager.getInstance().deleteSheetTemplate(partId);
    }


    @Override
    protected void updateItemName(String partId, String newName) {
        try {
            // A null or empty name is replaced by the localized no-title string, and that string
            // is both stored and displayed.
            if (newName == null || newName.length() == 0) {
                Resources res = getResources();
                newName = res.getString(R.string.Cabinet_NoTitle);
            }

            if (partId != null) {
                // A null partId skips the manager update but still goes on to the view refresh.
                LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateName(partId, newName);
            }

            updateAllPagePartViewTitle( partId, newName );
        }
        catch (Exception e) {
            // Any exception from the rename is logged and turned into the shared error dialog
            // instead of propagating.
            CmLog.error(e, "[LibraryNoteViewDialog] updateItemName ERROR!");

            // メッセージ表示
            alertErrorMessage();
        }
    }


    @Override
    protected Map<String, Object> downloadProductDic(String productId, String retrieveURL) {
        // Passes this dialog as the third argument along with the product id and retrieve URL.
        return LbLibrarySheetTemplateManager.getInstance().downloadProduct(productId, retrieveURL, this);
    }


    @Override
    protected boolean isNeedUpdate(String entityId, Map<String, Object> partDic, boolean is_trial)
    {
        // The trial flag is passed through so the manager can judge trial and full content apart.
        return LbLibrarySheetTemplateManager.getInstance().needUpdate(entityId, partDic, is_trial);
    }


    @Override
    protected Map<String,Object> registerDounloadContent(File workDir,
                                                         Map<String, Object> partDicMeta,
                                                         Map<String, Object> productDic,
                                                         String entityId,
                                                         boolean is_exist,
                                                         LbConstants.DownloadMode download_mode,
                                                         String sessionLocaleIdentifier)
    {
        //マイソース登録
        LbLibrarySheetTemplateManager libSheetTemplateMgr = LbLibrarySheetTemplateManager.getInstance();
        // 登録用ファイル
        File registerFile = new File(workDir, (String)partDicMeta.get("partFile"));
        // メタデータ作成
        DmLibrarySheetTemplateMetaData metaData = libSheetTemplateMgr.createLibraryDownloadSheetTemplateMetaData(partDicMeta, productDic, (download_mode == LbConstants.DownloadMode.Trial), sessionLocaleIdentifier);
        // ファイル登録
        if( libSheetTemplateMgr.registerLibrarySheetTemplateFromFile(registerFile, metaData, entityId, is_exist) ) {
            // 同期情報登録
            DmLibraryContentsSyncDataManager libContentsSyncDataMgr = DmLibraryContentsSyncDataManager.getInstance();
            // Sync data is registered only after the file registration succeeds; the returned part
            // dictionary is built from the same metadata.
            libContentsSyncDataMgr.putContentsSyncDataForUpdate(entityId, DmLibraryType.LibraryTypeSheetTemplate);
            return libSheetTemplateMgr.createPartDic(metaData);
        }
        // 登録失敗
        CmLog.debug( "[NtLibraryNoteViewDialog] documentTemplate regist FAILED! entityId=" + entityId);
        // A failed registration returns null after a debug log.
        return null;
    }


    @Override
    protected int maxDisplayCount() {
        // No display limit for this library.
        return Integer.MAX_VALUE;
    }


    @Override
    protected boolean useNoteTemplate() {
        // Noteテンプレートを使用
        return true;
    }


    @Override
    protected String completedAlertMessageFormat(boolean purchased) {
        Resources res = getResources();
        // Purchased items get the purchased message; otherwise the download format string is used.
        return res.getString( (purchased)? R.string.Library_Store_Msg_Purchased_Style_Product : R.string.Library_Store_Msg_Download_Style_WithNum );
    }


    //---------------------------------------------//
    // protected
    //---------------------------------------------//

    /**
     * 名前変更時に使用。
     * 該当パート情報のタイトルのみ変更し、ページviewのタイトル表示を更新する
     */
    protected void updateAllPagePartViewTitle(final String partId, final String newName)
    {
        // idx tracks the data array index alongside the for-each loop and is advanced on both
        // paths, so entries without parts still count toward the mapping.
        int idx = 0;
        for( Map<String, Object> dicItem : m_libraryPageDataArray ){

            List<Map<String,Object>> partsArrayDic = (List<Map<String,Object>>)dicItem.get("partsArray");
            if( partsArrayDic == null ){
                idx++;
                continue;
            }

            Map<String, Object> partDic;
            int partsIndex = 0;
            while( partsIndex < partsArrayDic.size() )
            {
                partDic = partsArrayDic.get(partsIndex);

                // idが同一か
                String partIdCompare = (String)partDic.get("entityId");

                // Only the first matching part in each page is renamed (break), but scanning
                // continues on the other pages, so a part listed in several pages is renamed in
                // all of them.
                if( partIdCompare != null && partId.equals(partIdCompare))
                {
                    partDic.remove("title");
                    partDic.put("title", newName);

                    // ページview更新
                    int pageIndex = pageIndexFromPageDataArrayIndex(idx);
                    LibraryPageView pageView = pageViewOfIndex(pageIndex);
                    if( pageView != null )
                    {
                        LbConstants.LbPageType pageType = (LbConstants.LbPageType)dicItem.get("type");
                        // The view refreshes the title at the same position the part has in its
                        // parts array.
                        pageView.updatePartViewTitle(pageType, partsIndex);
                    }
                    break;
                }
                partsIndex++;
            }
            idx++;
        }
    }


    protected void alertErrorMessage()
    {
        FragmentManager fm = getFragmentManager();
        String tag = "LibraryNoteViewDialog#alertErrorMessage";

        // The tag guard keeps repeated failures from stacking several identical dialogs.
        if( fm.findFragmentByTag(tag) != null ) {
            // すでに作られてる場合は何もせずに終了
            return ;
        }

        // ダイアログを作成・表示
        Resources res = getResources();
        AlertDialog.Builder builder = CmUtils.createAlertDialog( getActivity() );
        builder.setTitle(res.getString(R.string.Library_Note_Title));
        builder.setMessage(res.getString(R.string.Library_Note_Msg_Delete_Error));
        // The OK button has no listener, so it only closes the dialog.
        builder.setPositiveButton(res.getString(R.string.Msg_OK), null);
        UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show( fm, tag );
    }


    //---------------------------------------------//
    // use for Command
    //---------------------------------------------//

    public void setCommand(NtCommand command) {
        // Set before a selection so the command is added to the context; until then m_command
        // stays CMD_INVALID.
        m_command = command;
    }


    //---------------------------------------------//
    // member
    //---------------------------------------------//
    NtCommand               m_command = NtCommand.CMD_INVALID;
}
