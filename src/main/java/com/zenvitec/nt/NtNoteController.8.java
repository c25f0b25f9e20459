package com.zenvitec.nt;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.nt.itemlist.NtJumpLocationSettingSupport;
import com.zenvitec.ui.LaserPointerCanvas;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DfNoteControllerのサブクラス
 */
public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame,
                                                            UiDialog.Callback,
                                                            INsDirectionHandler, INtController {

    /**
     * ノートモード名列挙
     */
    public static enum NoteMode {
        NONE,
        PEN,
        ERASER,
        SELECT,
        TEXT,
        VIEW,
        LIVE,
        LASER,
        JUMP_SETTING,
        ARRANGE,
        UNKNOWN;

        /**
         * values() returns a fresh array on every call, so it is cached once. valueOf(int) looks
         * up ordinals through this array.
         */
        private static final NoteMode[] MAP = values();

        public int intValue() {
            return this.ordinal();
        }

        /**
         * Any index outside 0..MAP.length-1 maps to UNKNOWN instead of throwing, so stored or
         * received ints can never fail the lookup.
         */
        public static NoteMode valueOf(int index) {
            if (index < 0 || MAP.length <= index) {
                return NoteMode.UNKNOWN;
            }
            return MAP[index];
        }
    };

    private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {
        ;
    };

    // レーザーポインタをレイヤーで表現するキャンバス
    private LaserPointerCanvas _laserLayer;

    // 現在のノートモード
    private NoteMode _currentNoteMode = NoteMode.NONE;

    // 直前のノートモード
    private NoteMode _saveNoteMode;

    // ジャンプ設定用の領域選択support
    private NtJumpLocationSettingSupport _rubberBand;

    // 切替中はtrueが入る
    private boolean whileNoteModeChang = false;


    // modelのバージョンをチェックするサポートクラス
    private static class NoteUndoPerformer extends NtControllerUndoPerformer {

        // [サポートバージョン]
        // pageundo 1
        // addpagesundo 1
        // removepagesundo 1
        // movepageundo 1
        // applytemplateundo 1
        // schoolpagetypeundo 1
        @Override
        public boolean checkUndoModelVersion(IModel model) {
            // Each undo type supports only version 1. Any other type or version is logged and
            // rejected.
            String type = model.getModelType();
            int version = model.getVersion();
            if (type.equals("pageundo")) {
                return (1 == version);
            }
            if (type.equals("addpagesundo")) {
                return (1 == version);
            }
            if (type.equals("removepagesundo")) {
                return (1 == version);
            }
            if (type.equals("movepageundo")) {
                return (1 == version);
            }
            if (type.equals("applytemplateundo")) {
                return (1 == version);
            }
            if (type.equals("schoolpagetypeundo")) {
                return (1 == version);
            }
            CmLog.info("[" + type + "] unsupported version : " + version);
            return false;
        }
    }

    void applyPasteboardExtras(Map<String, Object> dict, int pageIndex) {
        getRecordingsController().applyPasteboardExtras(dict, this, pageIndex);
    }

    /**
     * ページ追加の元に戻すまたはやり直しを行うメソッド
     * @param isUndo true:アンドゥ, false:リドゥ
     * @param model undoModel
     */
    void performAddPagesUndoOrRedo(boolean isUndo, IModel model) {
        // "i" defaults to "p" when absent. Added pages occupy insert+1 onward.
        int page = model.getPropertyAsInt("p", 0);
        int insert = model.getPropertyAsInt("i", page);
        List<IModel> a_models = (List<IModel>)model.getPropertyAsList("a");
        int saveCurrentIndex = getCurrentPageIndex();

        readyCanonicalPageList();

        boolean currentModified = false;
        if (isUndo) {
            List<String> ids = null;
            // Page ids are collected before removal, because the controllers can no longer be
            // looked up once their pages are gone.
            if (isDirectable()) {
                ids = new ArrayList<String>(a_models.size());
                for(IModel model2 : a_models) {
                    NtPageController pageController = CmUtils.as(getControllerOf(CmUtils.as(model2, IModel.class)), NtPageController.class);
                    if (pageController != null) {
                        ids.add(pageController.getPageId());
                    }
                }
            }
            // 元に戻す
            for(IModel model2 : a_models) {
                NtPageController controller = (NtPageController) getControllerOf(model2);
                if (controller != null) {
                    CtObjectListener oiListener = controller.getObjectListener();
                    if (oiListener != null) {
                        oiListener.notifyObjectRemoving(controller);
                    }
                }
            }

            // The current page is moved to "p" before removing, so the current page is not one of
            // the pages being deleted.
            if (saveCurrentIndex != page) {
                super.setCurrentPageIndex(page);

                currentModified = true;
            }
            // This rebuilds the indices the pages were added at. For example, insert=3 with two
            // models removes pages 4 and 5.
            int count = a_models.size();
            List<Integer> arr = new ArrayList<Integer>(count);
            for (int i = 0; i < count; ++i) {
                arr.add(Integer.valueOf(insert + 1 + i));
            }

            removePages(arr);


            if (isDirectable()) {
                NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setRemovePageIDs(ids);
                sendRemovePagesDirection(directionData);
            }
        } else {
            // やりなおし
            int index = insert;
            // Pre-increment puts the first model at insert+1, and the last inserted page becomes
            // current. For example, insert=3 with two models gives indices 4 and 5, with current
            // 5.
            for (IModel m : a_models) {
                ++index;
                insertPageAt(index, m);
            }
            super.setCurrentPageIndex(index);
            currentModified = true;

            // ディレクション
            if (isDirectable()) {
                NtInsertPagesDirectionData data = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                // Receivers anchor the inserted pages after the page at "insert", which must
                // exist.
                NtPageController pageAfter = getPage(insert);

                data.insertPageModels(a_models, pageAfter.getPageId());
                sendInsertPagesDirection(data);
            }
        }
        if (currentModified) {
            processAfterCurrentPageChanged(true);
        }
    }

    private void handleCopyPage(CmContext option) {
        final List<Integer> pages;
        if (option != null){
            pages = option.getExtData("pages", null);
        } else {
            pages = new ArrayList<Integer>();
            pages.add(getCurrentPageIndex());
        }

        if (pages == null || pages.size() == 0) {
            return;
        }
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
                @Override public void run() {
                    // Pages are sorted so the clipboard holds them in note order, whatever order
                    // they were selected in.
                    if (pages.size() > 1) {
                        Collections.sort(pages);
                    }
                    copyPagesCore(pages);
                }
        });
    }

    private void handleCutPage(CmContext option) {
        // In shared-note mode a cut is deliberately ignored. Delete goes through
        // handleDeletePageOnCollabo instead.
        if (isCollabo()) {
            // 共有ノートモードの場合の cut は故意に無視する
            return;
        }

        // 普通の実装
        handleCutOrDeletePage(option, true);
    }

    private void handleDeletePage(CmContext option) {
        handleCutOrDeletePage(option, false);
    }

    /*package*/ void handleDeletePageOnCollabo(final CmContext option) {
        // In shared-note mode this only sends a remove direction after the user confirms. No local
        // removal happens here.
        if( ! isCollabo() ) {
            // 共有ノートモードの場合のみ考慮する
            return;
        }

        final List<Integer> pages = option.getExtData("pages", null);
        if (pages == null || pages.size() == 0) {
            return;
        }

        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override public void run() {
                // Ids are read before the modal confirmation, while the indices still refer to the
                // pages the user picked.
                Collections.sort(pages);
                List<String> ids = new ArrayList<String>(pages.size());
                for( int pageIdx : pages ) {
                    ids.add(getPage(pageIdx).getPageId());
                }

                // 削除前にユーザーへ確認する
                if( ! confirmBeforeDeletePage(R.string.Title_DeletePage) ) {
                    return;
                }

                if( isDirectable() ) {
                    NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                    directionData.setRemovePageIDs(ids);
                    sendRemovePagesDirection(directionData);
                }
            }
        });
    }

    private boolean confirmBeforeDeletePage(int titleid) {
        // Any failure showing the dialog counts as "No", so no deletion is sent.
        boolean result = false;
        try {
            result = CmUtils.modalYesNoDialog(getEditorDelegate().getActivity(), R.string.Msg_ConfirmDeletePageInShareNote, titleid);
        } catch (Exception e) {
            CmLog.error(e);
        }
        return result;
    }

    private void handleCutOrDeletePage(CmContext option, final boolean copy) {
        if (option == null) {
            return;
        }

        // A note always keeps at least one page. With a single page, cut and delete do nothing.
        if (getNumberOfPages() <= 1) {
            return;
        }

        final List<Integer> pages = option.getExtData("pages", null);
        if (pages == null || pages.size() == 0) {
            return;
        }

        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override public void run() {
                Collections.sort(pages);
                // The current page is compared by model, not by index, because removal shifts
                // indices.
                IModel savePageModel = getCurrentPage().getModel();
                if (copy) {
                    copyPagesCore(pages);
                }
                removePagesCore(pages);

                if (! savePageModel.equalsToModel(getCurrentPage().getModel())) {
                    // セットカレントページ必須の処理
                    processAfterCurrentPageChanged(true);
                }
            }
        });
    }


    void makeCopyingData(List<Integer> pages, List<IModel> a_outModels, Map<String, Object> a_outExtMap) {
        NtPageController currentPage = getCurrentPage();
        for (Integer index : pages) {
            NtPageController page = getPage(index);

            if (page == currentPage) {
                currentPage.updateThumbnail(false);

            }

            a_outModels.add(page.getModel());
            Map<String, Object> extras1 = page.makePasteboardExtras();

            // ext1 の extra key name に page id を付加して、複数ページ分のをつなげてもキーがかぶらないようにする。
            Map<String, Object> ext1converted = NtPasteboardExtrasUtil.convertKey(extras1,
                                                                                  NtPasteboardExtrasUtil.trueSelector(),
                                                                                  NtPasteboardExtrasUtil.extraKeyConverterAppendSuffix(page.getPageId()));
            a_outExtMap.putAll(ext1converted);
        }
    }

    private void copyPagesCore(List<Integer> pages) {
        Map<String, Object> extMap = new HashMap<String, Object>();

        getCurrentPage();

        List<IModel> models = new ArrayList<IModel>(pages.size());
        makeCopyingData(pages, models, extMap);

        Object rv = NtPasteDataUtil.exportModelsAsFile(models, getDocument(),
                                                                 new NtPasteDataUtil.IRootModelCreator() {
                                                                     @Override
                                                                     public IModel create(IModelManager modelManager) {
                                                                         IModel model = modelManager.newModel("pbpage");
                                                                         model.setVersion(1);
                                                                         return model;
                                                                     }
                                                                 }, extMap);

        if (rv == null) {
            CmLog.error("copyPageCore: exportModels returns null.");
            return;
        }

        // The clipboard is only updated after the export succeeded. A null export leaves it
        // unchanged.
        NtNoteDataProvider.putClipboard(CmUtils.getApplicationContext(), 1);
    }

    private void removePagesCore(List<Integer> pages) {
        // Shared notes get no undo record for page removal, so earlier history is cleared rather
        // than left pointing at pages that no longer match.
        boolean toMakeUndo = !isCollabo();
        if (!toMakeUndo) {
            // 共有ノートモードではページ削除の undo を作らないので Undo 履歴をクリアしておく
            getDocument().clearUndo();
        }

        IModel undoModel = null;
        EditContext editContext = null;
        if (toMakeUndo) {
            editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
        }
        try {
            readyCanonicalPageList();

            List<String> removingPageIds = null;
            if (isDirectable()) {
                removingPageIds = new ArrayList<String>(pages.size());
            }

            // Models and ids are gathered in a separate pass before any removal, while the indices
            // still match the pages.
            List<IModel> removing_models = new ArrayList<IModel>( pages.size() );
            for (Integer i : pages) {
                NtPageController page = getPage(i);
                removing_models.add(page.getModel());
                if (removingPageIds != null) {
                    removingPageIds.add(page.getPageId());
                }
            }

            for (Integer i : pages) {
                NtPageController page = getPage(i);
                if (page != null) {
                    CtObjectListener oiListener = page.getObjectListener();
                    if (oiListener != null) {
                        oiListener.notifyObjectRemoving(page);
                    }
                }
            }


            // The undo records "r" as the removed models and "i" as their sorted indices, plus "p"
            // as the current page before the removal and "n" as the current page after it.
            if (toMakeUndo) {
                // Undo.前
                undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "removepagesundo", 1);
                undoModel.setProperty("r", removing_models);
                undoModel.setProperty("i", pages);
                NtPageController page = getCurrentPage();
                undoModel.setProperty("p", page.getModel());
            }

            // Remove
            removePages(pages);


            if (toMakeUndo) {
                // Undo.後
                undoModel.setProperty("n", getCurrentPage().getModel());

                // 登録
                editContext.addUndo(undoModel, true);
            }

            // ディレクション
            if (isDirectable()) {
                NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setRemovePageIDs(removingPageIds);
                sendRemovePagesDirection(directionData);
            }

        } finally {
            // Without an edit context (shared-note mode), the document is still flagged to save
            // when the edit ends.
            if (editContext != null) {
                this.endEdit(editContext);
            } else {
                ((NtDocument)_document).setSaveOnEnd(true);
            }
        }

    }

    /**
     * ページ削除の元に戻すまたはやり直しを行うメソッド
     * @param isUndo true:アンドゥ, false:リドゥ
     * @param model undoModel
     */
    void performRemovePagesUndoOrRedo(boolean isUndo, IModel model) {
        boolean currentModified = false;
        IModel savePageModel = getCurrentPage().getModel();

        readyCanonicalPageList();

        if (isUndo) {
            NtInsertPagesDirectionData dirData = null;
            String pageAfterIdImg = null;
            List<IModel> imgBuff = null;

            boolean toSend = isDirectable();
            if (toSend) {
                dirData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                imgBuff = new ArrayList<IModel>();
            }

            // 削除を元に戻す
            List<Integer> a_index = model.getPropertyAsList("i");
            List<IModel> a_models = model.getPropertyAsList("r");
            int lastPage = -1;
            // Indices are ascending, so re-inserting in this order puts each page back at its
            // original index.
            for ( int i = 0; i < a_index.size(); ++i ) {
                int page = a_index.get(i);
                IModel removedPageModel = a_models.get(i);
                insertPageAt(page, removedPageModel);

                if (isDirectable()) {
                    // Consecutive indices are batched into one insert direction. For example,
                    // 2,3,7 sends [2,3] after page 1 and [7] after page 6.
                    if (page != lastPage + 1) {
                        // 非連続指定 --> 直前(page-1)のページidを直前ページとする(PageAfterIdImgとする)
                        if (toSend) {
                            if (imgBuff.size() > 0) {
                                dirData.insertPageModels(imgBuff, pageAfterIdImg);
                                imgBuff.clear();
                            }
                        }
                        NtPageController pageAfter2 = getPage(page - 1);
                        pageAfterIdImg = pageAfter2.getPageId();
                    }

                    // ディレクションModelImgバッファに追加
                    if (toSend) {
                        imgBuff.add(removedPageModel);
                    }
                }
                lastPage = page;
            }

            // ディレクション
            if (toSend) {
                if (imgBuff.size() > 0) {
                    dirData.insertPageModels(imgBuff, pageAfterIdImg);
                    imgBuff.clear();
                }
            }

            // "p" holds the page that was current before the removal, and it is restored as
            // current.
            IModel savePageModel_undo = model.getPropertyAsModel("p");
            if (! savePageModel.equalsToModel(savePageModel_undo)) {
                DfPageController controller = (DfPageController)getControllerOf(savePageModel_undo);
                setCurrentPageIndex(getPageIndex(controller));
                currentModified = true;
            }


            // ディレクション
            if (isDirectable()) {
                sendInsertPagesDirection(dirData);
            }
        } else {
            // やりなおし
            List<Integer> pageIndicies = model.getPropertyAsList("i");

            List<String> removIds = null;
            if (isDirectable()) {
                removIds = new ArrayList<String>(pageIndicies.size());
                for (int page : pageIndicies) {
                    NtPageController pageController = getPage(page);
                    if (pageController != null) {
                        removIds.add(pageController.getPageId());
                    }
                }
            }

            for (int page : pageIndicies) {
                NtPageController pageController = getPage(page);
                if (pageController != null) {
                    CtObjectListener objectListener = pageController.getObjectListener();
                    if (objectListener != null) {
                        objectListener.notifyObjectRemoving(pageController);
                    }
                }
            }

            // Redo makes "n" current before removing, since the old current page may be among the
            // removed ones.
            IModel savePageModel_redo = model.getPropertyAsModel("n");
            if (! savePageModel.equalsToModel(savePageModel_redo)) {
                DfPageController controller = (DfPageController)getControllerOf(savePageModel_redo);
                setCurrentPageIndex(getPageIndex(controller));
                currentModified = true;
            }

            removePages(pageIndicies);


            // ディレクション
            if (isDirectable()) {
                NtRemovePagesDirectionData directionData = NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
                directionData.setRemovePageIDs(removIds);
                sendRemovePagesDirection(directionData);
            }
        }
        if (currentModified) {
            processAfterCurrentPageChanged(true);
        }
    }


    /**
     * ページを移動するメソッド
     * @param option fromPageIndex:移動元 toPageIndex:移動先
     */
    private void handleMovePage(CmContext option) {
        int fromPage = (Integer) option.getExtData("fromPageIndex");
        int toPage = (Integer) option.getExtData("toPageIndex");

        if (toPage == fromPage) {
            return;
        }

        // Callers pass "insert before toPage". When moving forward, removing the source shifts
        // later pages down, so the target is bumped by one. For example, from 1 to 4 becomes 5.
        if (fromPage < toPage) {
            // 「toPageの前に移動」を「toPageの後ろに移動」に変換
            toPage++;
        }

        if (toPage < 0 || fromPage < 0) {
            return;
        }

        NtMovePagesDirectionData directionData = null;
        String pageAfterId = null;

        EditContext editContext = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo());
        try {
            DfPageController fromPageController = getPage(fromPage);
            // The page after the source is captured before the move. After the move, its new index
            // is the slot the moved page must return to.
            DfPageController nextMove = getPage(fromPage + 1);
            readyCanonicalPageList();


            // ディレクション
            if (isDirectable()) {
                directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());

                // pageAfterId stays null when the target is the front of the note, which tells
                // receivers "insert first".
                if (toPage > 0) {
                    NtPageController pageAfter = getPage(toPage - 1);
                    pageAfterId = pageAfter.getPageId();
                }

                // 移動前にディレクションデータへ保持しておく
                directionData.movePage(((NtPageController) fromPageController).getPageId(), pageAfterId);
            }

            // from→to へ移動
            movePage(fromPage, toPage);

            // Undo
            int toundo_fromPage = fromPageController.getPageIndex();
            // The undo records f as the moved page's new index and t as the index of its former
            // successor. If the moved page was last, t is the page count, meaning "append at the
            // end". For example, moving page 0 of 5 to after page 3 stores f=3 and t=0.
            int toundo_toPage = nextMove != null ? nextMove.getPageIndex() : getNumberOfPages();
            IModel undoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "movepageundo", 1);
            undoModel.setProperty("f", toundo_fromPage);
            undoModel.setProperty("t", toundo_toPage);
            editContext.addUndo(undoModel, true);

            // ディレクション
            if (directionData != null) {
                sendMovePagesDirection(directionData);
            }
        } finally {
            endEdit(editContext);
        }
    }

    /**
     * ページ移動の元に戻すまたはやり直しを行うメソッド
     * @param isUndo true:アンドゥ, false:リドゥ
     * @param model undoModel
     */
    private void performMovePageUndoOrRedo(boolean isUndo, IModel model) {

        // Undoのpropertyからページを取得
        int fromPage = model.getPropertyAsInt("f", -1);
        int toPage = model.getPropertyAsInt("t", -1);

        DfPageController from = getPage(fromPage);
        DfPageController to = getPage(fromPage + 1);
        readyCanonicalPageList();

        NtMovePagesDirectionData directionData = null;
        String pageAfterId = null;

        // ディレクション
        if (isDirectable()) {
            directionData = NtMovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());

            if (toPage > 0) {
                NtPageController pageAfter = getPage(toPage - 1);
                pageAfterId = pageAfter.getPageId();
            }

            // 移動前にディレクションデータへ保持しておく
            directionData.movePage(((NtPageController) from).getPageId(), pageAfterId);
        }

        // from→to へ移動
        movePage(fromPage, toPage);

        // 逆操作用に移動後の状態を保存
        int toundo_fromPage = from.getPageIndex();
        int toundo_toPage = to != null ? to.getPageIndex() : getNumberOfPages();

        // The same undo model is rewritten in place with the post-move positions, so applying it
        // again reverses this move. Undo and redo alternate on one model.
        model.setProperty("f", toundo_fromPage);
        model.setProperty("t", toundo_toPage);

        // ディレクション
        if (directionData != null) {
            sendMovePagesDirection(directionData);
        }
    }


    /**
     * viewモードに遷移する.
     */
    public void changeToViewMode() {
        // The change is posted to the UI thread with a 1 ms delay instead of running inline, so
        // callers on any thread can use it.
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                CmContext context = new CmContext();
                context.setExtData("index", NoteMode.VIEW);
                handleSetNoteMode(context);
            }
        }, 1L);
    }

    /**
     * ノートモードに遷移する.
     */
    public void changeToNoteMode(final NoteMode noteMode) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                CmContext context = new CmContext();
                context.setExtData("index", noteMode);
                handleSetNoteMode(context);
            }
        }, 1L);
    }

//--------------------------------------------------------------------------------
// #ノートモード制御

    /*package*/void handleExitJumpSettingMode() {
        NoteMode newNoteMode = _saveNoteMode;
        // Leaving jump-setting must never re-enter jump-setting. If that was the previous mode,
        // fall back to VIEW.
        if( newNoteMode == NoteMode.JUMP_SETTING ) { newNoteMode = NoteMode.VIEW; }
        CmContext c = new CmContext();
        c.setExtData("index", newNoteMode);
        handleSetNoteMode(c);
    }

    /**
     * ノートモードをセットする.
     */
    private void handleSetNoteMode(CmContext option) {

        // Re-entrancy guard: a mode change that triggers another mode change while running is
        // dropped. The early returns below happen before the flag is set, so they never leave it
        // stuck at true.
        if (whileNoteModeChang) { return; }

        // 現在の編集モードを取得
        NtDocument.EditMode editMode = getEditMode();
        // 引数からノートモードを取得
        NoteMode noteMode = (NoteMode) option.getExtData("index");
        if (noteMode == null) return;
        if( noteMode == NoteMode.VIEW       && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_VIEW)) return;
        if( noteMode == NoteMode.LASER      && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER)) return;
        if( noteMode == NoteMode.ARRANGE    && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_ARRANGE)) return;
        if( noteMode == NoteMode.PEN        && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_PEN)) return;
        if( noteMode == NoteMode.ERASER     && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_ERASER)) return;
        if( noteMode == NoteMode.SELECT     && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_SELECT)) return;
        if( noteMode == NoteMode.TEXT       && !getCommandManager().isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT)) return;

        // Everything from here to the end runs with the guard set. An exception thrown below would
        // leave the flag true and block later mode changes.
        whileNoteModeChang = true;

        // savePageMode
        NoteMode saveNoteMode = _currentNoteMode;
        // The outgoing mode is kept so handleExitJumpSettingMode can return to it and so the
        // JUMP_SETTING and LASER teardown below can tell what is being left.
        _saveNoteMode = saveNoteMode;
        boolean bChage = false;
        if( saveNoteMode != noteMode ) bChage = true;

        // schoolPageType 取得
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        ScSchoolManager.sharedInstance();
        NtPageController currentPage = getCurrentPage();
        int schoolPageType = currentPage.getSchoolPageType();

        // School handling applies only for a presenter or for a page whose school type is
        // non-zero. Type 0 pages skip it.
        if (collaboManager.isPresenter() || schoolPageType != 0) {
            setNoteModeForSchool(noteMode);
        }
        // The new mode is committed before the teardown of the old one, so code called below sees
        // the new mode.
        _currentNoteMode = noteMode;

        if( _saveNoteMode == NoteMode.JUMP_SETTING )
        {
            if( _rubberBand != null ) {
                _rubberBand.end();
            }

            NtEditorWindowController.getInstance();
            updateCommandStateForJumpSettingMode();
        }

        // _laserLayer is dereferenced without a null check. It must have been created before a
        // LASER mode could have been entered.
        if( _saveNoteMode == NoteMode.LASER )
        {
            // レーザーレイヤーを無効にする
            _laserLayer.disable();
        }

        // ツールモードの設定
        NtDocument.ToolMode toolMode = NtDocument.ToolMode.NONE;

        // VIEW, LIVE, LASER and JUMP_SETTING have no case here, so they keep ToolMode.NONE. Only
        // the five drawing modes map to a tool.
        switch (noteMode)
        {
        case PEN: toolMode = NtDocument.ToolMode.PEN; break;
        case ERASER: toolMode = NtDocument.ToolMode.ERASER; break;
        case SELECT: toolMode = NtDocument.ToolMode.SELECT; break;
        case TEXT: toolMode = NtDocument.ToolMode.TEXT; break;
        case ARRANGE: toolMode = NtDocument.ToolMode.ARRANGE; break;
        }

        switch (noteMode)
        {
        case PEN:
        case ERASER:
        case SELECT:
        case TEXT:
        case ARRANGE:

            // ボタン指定がある場合はテキストユニットの選択を遅延させる
            {
                // -1 is both the default and the "no button" marker, so any supplied button value,
                // even 0, turns on the delay.
                int button = option.getExtData("button", Integer.valueOf(-1));
                if (-1 != button) {
                    setDelaySelectTextUnit(true);
                }
                // The finally block always clears the delay flag, even when changing the tool
                // throws, so later selections are not delayed.
                try {
                    changeToolModeInConsiderationOfTextMode(toolMode);
                } finally {
                    setDelaySelectTextUnit(false);
                }
            }
            break;

        case VIEW:
        case LIVE:
        case JUMP_SETTING:

            // テキストツールモードの場合は抜けておく
            if (getToolMode() == NtDocument.ToolMode.TEXT) {
                leaveTextToolModeOnTransitingToViewMode();
            }

            // View mode is re-applied when the document is not already in view mode, or when the
            // note mode changed. For example, switching from VIEW to JUMP_SETTING still re-applies
            // it.
            if( editMode != NtDocument.EditMode.VIEWMODE || bChage ) {
                changeToViewMode(false);
            }

            if( noteMode == NoteMode.JUMP_SETTING )
                jumpSettingModeStart();
            break;

        case LASER:

            // テキストツールモードの場合は抜けておく
            if (getToolMode() == NtDocument.ToolMode.TEXT) {
                leaveTextToolModeOnTransitingToViewMode();
            }

            changeToLaserMode(false);
        }

        whileNoteModeChang = false;
    }



//--------------------------------------------------------------------------------
}
