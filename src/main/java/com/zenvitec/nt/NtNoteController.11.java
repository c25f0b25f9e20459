package com.zenvitec.nt;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.direction.note.NtCheckIfJoinClassNoteDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolGroupListChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolHiddenStudentNameChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolPageTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtForSchoolPersonalModeTypeChangeDirectionData;
import com.zenvitec.nt.direction.note.NtGroupListAppendUserDirectionData;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.nt.direction.note.NtLaserPointerDirectionData;
import com.zenvitec.nt.direction.note.NtMovePagesDirectionData;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.List;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

    VcRecordingsController _recordingsController;
    private boolean _ignoreTextUnitFocus = false;
    private NoteMode _preModeOfText = NoteMode.NONE;
    private NtFocusManager _focusManager;
    private NtLinkJumpManager _linkJumpManager;

    public enum NoteMode {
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

        private static final NoteMode[] MAP = NoteMode.values();
        public int intValue() {
            return ordinal();
        }
        /**
         * Returns UNKNOWN for values outside the ordinal range, so an int read from elsewhere
         * never throws.
         */
        public static NoteMode valueOf(int value) {
            if (0<=value && value<MAP.length) {
                return MAP[value];
            }
            return UNKNOWN;
        }

    }

    private void createTextUnitWithTapPoint(final PointF pos) {

        final NtUnitController rootUnitController = getCurrentRootUnitController();
        if (rootUnitController == null) return;

        final INtEditor editor = getEditorDelegate();
        // A list view with status 0 is switched to status 4 before text input begins.
        if (editor.getPageListViewStatus() == 0) {
            editor.setPageListViewStatus(4);
        }
        if (editor.getJumpListViewStatus() == 0) {
            editor.setJumpListViewStatus(4);
        }

        // The tap is converted from viewport to stage to global sprite coordinates, then into the
        // root unit's local space for hit testing.
        final PointF globalSpritePt = getStage().stageToSprite(getViewport().viewportToStage(pos));
        final PointF localPos = rootUnitController.getBaseSprite().globalToLocal(globalSpritePt);

        final NtUnitController tapPointUnitController = rootUnitController.unitHitTest(localPos);
        UnTextUnit textUnit = null;
        if (tapPointUnitController != null && tapPointUnitController instanceof UnTextUnit) {
            UnTextUnit candidate = (UnTextUnit) tapPointUnitController;
            if (candidate == null || (candidate.isEditableTextUnit() && candidate.isSelectableTextUnit())) {
                textUnit = candidate;
            }
        }

        // Tapping an existing editable, selectable text unit focuses it instead of creating a new
        // one. The work is posted to the UI thread.
        if (textUnit != null) {
            final UnTextUnit tempTextUnit = textUnit;
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    /* dispatch on UIThread */
                    NoteMode restoreToType = _preModeOfText;
                    if (_focusManager.getFocusUnit() == null) {
                        _focusManager.setFocusToRootUnit();
                    }
                    changeToolMode(NtDocument.ToolMode.TEXT);
                    _preModeOfText = restoreToType;
                    endTextSelectMode();
                    PointF localPos = tempTextUnit.getBaseSprite().globalToLocal(globalSpritePt);
                    NtFocusOption option = new NtFocusOption();
                    option.setTapPos(localPos);
                    requestSetFocus(tempTextUnit, option);
                    NtEditorWindowController.getInstance().showSoftInput(tempTextUnit.getViewForSoftInput());
                    editor.setTextUnitInputStyleBarVisible(true);
                    if (!NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(editor.getActivity())) {
                        NtEditorWindowController.getInstance().hover_refresh();
                    }
                }
            });
            return;
        }

        // Focus handling is suppressed while the new unit is added, and the previous flag is
        // restored even if creation throws, so nested calls keep their state.
        boolean push = _ignoreTextUnitFocus;
        IModel model;
        try {
            _ignoreTextUnitFocus = true;
            changeToolMode(NtDocument.ToolMode.TEXT);
            endTextSelectMode();
            model = UnTextUnit.createNewTextModel(getModelManager(), getTextUnitSettings());
            CmContext aContext = new CmContext();
            // The tap location is the new unit's left-top corner, and the unit is focused but not
            // selected.
            aContext.setExtData("tapPos", NtUnitController.AddUnitPosition.LEFTTOP);
            aContext.setExtData("location", localPos);
            aContext.setExtData("toFocus", true);
            aContext.setExtData("toSelect", false);
            rootUnitController.addUnit(model, aContext);
        } finally {
            _ignoreTextUnitFocus = push;
        }
        // The controller is looked up after adding. If none exists, the soft keyboard is not
        // shown, but the style bar still is.
        UnTextUnit unit = (UnTextUnit) getDocument().getControllerOf(model);
        if (unit != null) {
            NtEditorWindowController.getInstance().showSoftInput(unit.getViewForSoftInput());
        }
        editor.setTextUnitInputStyleBarVisible(true);
        if (!NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(editor.getActivity())) {
            NtEditorWindowController.getInstance().hover_refresh();
        }
    }

    private void startTextSelectMode() {
        // One finger pans in text-select mode. Leaving the mode restores two-finger panning.
        setNumberOfTouchesPanGesture(1);
    }

    private void endTextSelectMode() {
        // The location view is cancelled on the UI thread, while the pan gesture count is reset at
        // once on the calling thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                INtEditor vi = getEditorDelegate();
                if (vi != null && vi.isShowTextUnitLocationView()) {
                    vi.cancelSetTextUnitLocationView();
                }
            }
        });

        setNumberOfTouchesPanGesture(2);
    }

    /**
     * Ends text selection only in TEXT mode with nothing focused.
     */
    public void endTextSelectModeIfNeeded() {
        NtDocument.ToolMode mode = getToolMode();
        if ((NtDocument.ToolMode.TEXT == mode) && (getFocusUnit() == null)) {
            endTextSelectMode();
        }
    }

    @Override
    public void onDialogClosed(int viewTag, String tag, Bundle args, boolean isOk) {
        if (isOk) {
            Toast.makeText(((FragmentActivity) getViewport().getContext()).getApplication(), "Done tag = " + tag, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(((FragmentActivity) getViewport().getContext()).getApplication(), "Cancel tag = " + tag, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Size type 2 gives 60, 3 gives 80, 4 gives 45, and any other value gives 80. For example, an
     * 80-wide thumbnail of a 400-wide rect uses zoom 0.2. A zero-width rect gives an infinite zoom
     * and ratio.
     */
    public NtJumpLocation getLocation(int insertIndex, int thumbnailSizeType, RectF locationInfo, NtLinkJump.Type linkJumpType) {
        NtPageController pc = getCurrentPage();
        if (pc == null) return null;
        float maxThumbnailSize = 80;
        switch (thumbnailSizeType) {
            default:
                break;
            case 2:
                maxThumbnailSize = 60;
                break;
            case 3:
                maxThumbnailSize = 80;
                break;
            case 4:
                maxThumbnailSize = 45;
                break;
        }
        float x = locationInfo.left;
        float y = locationInfo.top;
        float width = locationInfo.width();
        float height = locationInfo.height();
        float zoom = maxThumbnailSize / locationInfo.width();
        NtJumpLocation link = new NtJumpLocation(null, pc.getPageId(), linkJumpType
                ,pc.getViewport().getWidth() / width,x, y,width, height);
        PointF bo = new PointF(x, y);
        SizeF rectSize = new SizeF(width, height);

        int color = getStageBackgroundColor();
        Bitmap snapshot = pc.takeSnapshotForSchool(zoom, bo, rectSize, new PaintSolid(color), getDocument().isPrivate());
        if (snapshot != null) {
            link.setThumbnail(ImageUtils.createBlobFromBitmap(snapshot));
            snapshot.recycle();
        }

        // An index at or past the end appends the link, so out-of-range indices never fail here.
        if (insertIndex < _linkJumpManager.getLinks().size()) {
            _linkJumpManager.insertBackLink(link, insertIndex);
        } else {
            _linkJumpManager.addLink(link);
        }
        return link;
    }

    public Blob makeThumbnail(String pageId, float offsetX, float offsetY, float sizeX, float sizeY, float thumbscale) {
        int pageIndex = pageIndexFromPageId(pageId);

        // An unknown page id yields null, and so does a missing snapshot.
        if (pageIndex < 0) return null;
        NtPageController pc = getPage(pageIndex);
        int color = getStageBackgroundColor();
        Bitmap snapshot = pc.takeSnapshotForSchool(thumbscale, new PointF(offsetX, offsetY), new SizeF(sizeX, sizeY), new PaintSolid(color), getDocument().isPrivate());
        if (snapshot != null) {
            Blob thumbnail = ImageUtils.createBlobFromBitmap(snapshot);
            snapshot.recycle();
            return thumbnail;
        }
        return null;
    }

    void handleLinkJumpAdd(CmContext aContext) {
        NtPageController cc = getCurrentPage();
        if (null == cc) {
            CmLog.warn("Failed to create PageLinkJump");
            return;
        }
        NtLinkJump pageLinkJump = new NtPageLinkJump(cc);
        SizeF viewportSize = new SizeF(cc.getViewportWidth(), cc.getViewportHeight());
        // A square of the viewport's shorter edge is captured at the current offset, scaled so it
        // becomes 120 pixels. For example, a 600-pixel edge uses scale 0.2.
        float smallEdge = Math.min(viewportSize.width, viewportSize.height);
        PointF boundsOffset = cc.getViewportOffset();
        SizeF rectSize = new SizeF(smallEdge, smallEdge);
        int color = getStageBackgroundColor();
        Bitmap snapshot = cc.takeSnapshot(120f/smallEdge, boundsOffset, rectSize, new PaintSolid(color), getDocument().isPrivate());
        if (snapshot != null) {
            pageLinkJump.setThumbnail(ImageUtils.createBlobFromBitmap(snapshot));
            snapshot.recycle();
        }
        // A missing insertIndex defaults to 0, which puts the new link at the front.
        int insertIndex = (Integer) aContext.getExtData("insertIndex", Integer.valueOf(0));
        if (insertIndex < _linkJumpManager.getLinks().size()) {
            _linkJumpManager.insertBackLink((NtJumpLocation) pageLinkJump, insertIndex);
        } else {
            _linkJumpManager.addLink((NtJumpLocation) pageLinkJump);
        }
        // The inserted link is passed back to the caller through the context.
        aContext.setExtData("insertedLinkJumpObj", pageLinkJump);
    }

    void handleLinkJumpDelete(CmContext aContext) {
        List<NtJumpLocation> linkjumps = (List<NtJumpLocation>) aContext.getExtData("linkjumps", null);
        _linkJumpManager.removeLinks(linkjumps);
    }

    void handleLinkJumpMove(CmContext aContext) {
        // Despite the key names, these values are cast to link objects, not indices.
        NtJumpLocation fromObj = (NtJumpLocation) aContext.getExtData("fromLinkJumpIndex", null);
        NtJumpLocation toObj = (NtJumpLocation) aContext.getExtData("toLinkJumpIndex", null);
        _linkJumpManager.moveTo(toObj, fromObj);
    }

    void handleLinkJumpJump(CmContext aContext) {
        handlePageJump(aContext);
    }

    void handleLinkJumpBack(CmContext aContext) {
        String backLink = getJumpBackLink();
        if (backLink != null) {
            NtLinkJump link = NtLinkJump.linkJumpWithURLString(backLink);
            if (link != null) {
                link.performJump(this, getCommandManager());
            }
        }
    }

    private IModel _tempLinkJumpsModel = null;

    /**
     * The link list is written into the "linkjumps" model only when it has changed. The model is
     * created if it is missing, and the model is kept so onStateDataSaved can purge it afterwards.
     */
    public void onStateDataSaving() {
        if (_linkJumpManager.isModified()) {
            _tempLinkJumpsModel = getModel().getPropertyAsModel("linkjumps");
            if (_tempLinkJumpsModel == null) {
                _tempLinkJumpsModel = getModelManager().newModel("linkjumps");
                getModel().setProperty("linkjumps", _tempLinkJumpsModel);
            }
            _linkJumpManager.saveToModel(_tempLinkJumpsModel);
            _linkJumpManager.setModified(false);
        }
    }

    /**
     * Runs only after a save that actually wrote link data, and clears the kept model so it is
     * purged once.
     */
    public void onStateDataSaved() {

        if (_tempLinkJumpsModel != null) {
            getLinkJumpManager().purgeModel(_tempLinkJumpsModel);
            _tempLinkJumpsModel = null;
        }
    }

    public NtUnitController findUnitById(String unitId) {
        return findUnitById(this, unitId);
    }

    /**
     * Depth-first search in child order that returns the first unit whose id matches. Null
     * children are skipped.
     */
    private static NtUnitController findUnitById(DfController parent, String unitId) {
        List<DfController> children = parent.getChildren();
        int childrenSize = children.size();
        for (int i = 0; i < childrenSize; ++i) {
            DfController c = children.get(i);
            if (c == null) {
                continue;
            }

            if (c instanceof NtUnitController) {
                NtUnitController uc = (NtUnitController) c;
                if (uc.getUnitId().equals(unitId)) {
                    return uc;
                }
            }
            NtUnitController result = findUnitById(c, unitId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public NtPageController getPage(int index){
        return (NtPageController) getChild(index);
    }

    /*
     * $param	pageID
     * $param	boundsInPixels	bounds in pixel coordinates
     */
    public boolean followPresenterWithPage(String pageID, RectF boundsInPixels, double zoom) {
        // Any pending delayed jump is dropped, because following the presenter takes over.
        NsCollaboManager.getInstance().setDelayJumpPageId(null);

        // Switching pages goes through the page-jump command with the target rect. On the same
        // page, only the view is refitted.
        if (!getCurrentPage().getPageId().equals(pageID)) {
            int pageIndex = pageIndexFromPageId(pageID);
            if (-1 == pageIndex) {
                return false;
            }
            CmContext ctx = new CmContext();
            ctx.setExtData("pageIndex", pageIndex);
            ctx.setExtData("rect", boundsInPixels);
            performCommand(NtCommand.CMD_PAGE_JUMP, ctx);

            if (_recordingsController != null) {
                _recordingsController.handlePagesStatusDidChange();
            }
        } else {
            getCurrentPage().fitToRect(boundsInPixels);
        }

        return true;
    }

    /**
     * Records the current page order as the canonical list, but only for a directable note, and
     * never over an existing list. Calling it twice leaves the first snapshot in place.
     */
    void readyCanonicalPageList() {
        if (!isDirectable()) {
            return;
        }

        List<?> canonicalPageList = _model.getPropertyAsList("canonicalPageList");
        if (canonicalPageList != null) {
            // ALREADY INITIALIZED
            return;
        }
        int len = getNumberOfPages();
        List<Object> rawList = new ArrayList<Object>(len);
        for (int i=0; i<len; ++i) {
            rawList.add(getPage(i).getPageId());
        }
        _model.setProperty("canonicalPageList", rawList);
    }

    /**
     * Walks the canonical page-id list (ci) and the live pages (ai) side by side, pulling each
     * canonical page into position ai. Returns true only if at least one page was moved.
     */
    boolean reflectCanonicalPageList() {
        List<?> canonicalPageList = _model.getPropertyAsList("canonicalPageList");
        if (canonicalPageList == null) {
            return false;
        }
        int clen = canonicalPageList.size();
        int len = getNumberOfPages();
        int ci = 0;
        int ai = 0;
        boolean didAdjustPageArrangement = false;
        boolean completelyReflected = true;
        // Each pass either advances both cursors after a match or move, or advances only ci for an
        // id no page has, so the loop always ends.
        while (ci < clen && ai < len) {
            String pageId = (String) canonicalPageList.get(ci);
            if (pageId.equals(getPage(ai).getPageId())) {
                ++ci;
                ++ai;
                continue;
            }
            int nextCandidatePageIndex = pageIndexFromPageId(pageId);
            if (-1 == nextCandidatePageIndex) {
                // unknown page id: skip it and compare the same page again
                ++ci;
                completelyReflected = false;
                continue;
            }
            // Pages before ai already match the canonical order, and the found page cannot be one
            // of them, so it lies at or after ai and moving it to ai keeps the settled prefix
            // intact.
            movePage(nextCandidatePageIndex, ai);
            didAdjustPageArrangement = true;
            ++ci;
            ++ai;
        }
        // Leftover canonical ids name pages that no longer exist. They are only logged, and the
        // list is kept for a later pass.
        if (ci < clen) {
            while (ci < clen) {
                CmLog.debug("reflectCanonicalPageList skipped %s [B]", (String) canonicalPageList.get(ci));
                ++ci;
            }
            completelyReflected = false;
        }
        // Leftover live pages are not in the canonical list. Their order is left as it is, and the
        // list is likewise kept.
        if (ai < len) {
            while (ai < len) {
                CmLog.debug("reflectCanonicalPageList skipped %s [C]", getPage(ai).getPageId());
                ++ai;
            }
            completelyReflected = false;
        }
        CmLog.debug("reflectCanonicalPageList completelyReflected : %b", completelyReflected);
        // The list is deleted only when every entry matched and nothing was left over on either
        // side. Otherwise it stays in the model for the next attempt.
        if (completelyReflected) {
            _model.deleteProperty("canonicalPageList");
        }
        return didAdjustPageArrangement;
    }

    /**
     * Returns a fresh copy, so callers can edit it without touching the model. Returns null when
     * no canonical list exists.
     */
    List<Object> getMutableCanonicalPageList() {
        List<?> canonicalPageList = _model.getPropertyAsList("canonicalPageList");
        if (canonicalPageList == null) {
            return null;
        }
        return new ArrayList<Object>(canonicalPageList);
    }

    void sendInsertPagesDirection(NtInsertPagesDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        // Private layers are hidden while the pages are shared and sent. The finally block
        // restores them and destroys the data even if sending throws.
        data.hidePrivateLayers();
        try {
            List<IModel> rawAttachments = new ArrayList<IModel>();
            for (int i=0,len = data.insertionCount(); i<len; ++i) {
                List<IModel> tmodels = data.pageModelsAtIndex(i);
                rawAttachments.addAll(tmodels);
            }
            // Page attachments are shared with the room before the direction that refers to them
            // is sent.
            shareAttachmentsOnCollabo(rawAttachments, "ROOM");
            Object direction = data.getDirection();
            dmgr.sendDirection(direction, "TheNote", false, true, "ROOM");
        } finally {
            data.restoreHiddenPrivateLayers();
            CmLog.debug("sent InsertPagesDirection %s", data.toString());
            data.destroy();
        }
    }

    void sendRemovePagesDirection(NtRemovePagesDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        Object direction = data.getDirection();
        dmgr.sendDirection(direction, "TheNote", false, true, "ROOM");
        data.destroy();
    }

    void sendMovePagesDirection(NtMovePagesDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        Object direction = data.getDirection();
        dmgr.sendDirection(direction, "TheNote", false, true, "ROOM");
        data.destroy();
    }

    public void sendLaserPointerDirection(NtLaserPointerDirectionData data) {
        NsDirectionManager dmgr = getDirectionManager();
        if (dmgr == null) {
            return;
        }
        Object direction = data.getDirection();
        // Unlike the page directions, this goes out without a room argument and with the two flags
        // reversed.
        dmgr.sendDirection(direction, "TheNoteLaserP", true, false);
        data.destroy();
    }

    @Override
    public void handleDirections(final List<NsReceivedDirection> directions, final INsDirectionObserver observer, final Runnable onComplete) {
        // Used only as a flag that an insert-pages direction was seen. Elements are added on the
        // background thread and read in the completion callback.
        final List<Object> bInsertPagesDirectionData = new ArrayList<Object>();
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // run on background thread
                for (NsReceivedDirection dd : directions) {
                    // Once the observer has met an unknown direction, the rest of the batch is not
                    // processed.
                    if (observer.isUnknownDataFound()) break;
                    Object direction = dd.direction();
                    if (NtInsertPagesDirectionData.isTargetDirection(direction)) {
                        bInsertPagesDirectionData.add(new Object());
                        handleInsertPagesDirection(dd, observer);
                    } else if (NtRemovePagesDirectionData.isTargetDirection(direction)) {
                        handleRemovePagesDirection(dd, observer);
                    } else if (NtMovePagesDirectionData.isTargetDirection(direction)) {
                        handleMovePagesDirection(dd, observer);
                    } else if (NtForSchoolGroupListChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolGroupListChangeDirection(dd, observer);
                    } else if (NtForSchoolPageTypeChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolPageTypeChangeDirection(dd, observer);
                    } else if (NtForSchoolPersonalModeTypeChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolPersonalModeTypeChangeDirection(dd, observer);
                    } else if (NtForSchoolHiddenStudentNameChangeDirectionData.isTargetDirection(direction)) {
                        handleForSchoolHiddenStudentNameChangeDirection(dd, observer);
                    } else if (NtGroupListAppendUserDirectionData.isTargetDirection(direction)) {
                        handleGroupListAppendUserDirection(dd, observer);
                    } else if (NtCheckIfJoinClassNoteDirectionData.isTargetDirection(direction)) {
                        handleCheckIfJoinClassNoteDirection(dd, observer);
                    } else {
                        CmLog.warn("received unknown direction");
                        observer.unknownDataFound(dd);
                    }
                }
            }
        }, null, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable error) {
                // The caller's completion runs before the delayed page jump. The jump does not
                // depend on whether the background run threw.
                onComplete.run();

                // The delayed page can only appear after an insertion. Without any insert
                // direction, the pending id is left for later.
                if(bInsertPagesDirectionData.size()>0){

                    String targetPageId = NsCollaboManager.getInstance().getDelayJumpPageId();
                    if(targetPageId != null){
                        int pageIndex = pageIndexFromPageId(targetPageId);
                        // jump to the delayed page once it has been inserted
                        if(pageIndex != -1){
                            NsCollaboManager.getInstance().setDelayJumpPageId(null);
                            final CmContext context = new CmContext();
                            context.setExtData("pageIndex", pageIndex);
                            NtCommandManager cmgr = getCommandManager();
                            if (cmgr != null) {
                                cmgr.execCommand(NtCommand.CMD_PAGE_JUMP, context);
                            }
                        }
                    }

                }
            }
        });
    }
}
