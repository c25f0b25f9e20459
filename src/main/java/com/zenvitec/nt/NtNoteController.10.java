package com.zenvitec.nt;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.forSchool.qrcode.ScQRCodeUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.direction.note.NtInsertPagesDirectionData;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.web.UnWebUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NtNoteController extends DfNoteController implements ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController{
	private NtFocusManager _focusManager;
	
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
		UNKNOWN
		;
		public int intValue() {
			return ordinal();
		}
		
		private static final NoteMode[] MAP = NoteMode.values();
		public static NoteMode valueOf(int index) {
			// Out-of-range indices, including negatives, map to UNKNOWN instead of throwing, so
			// intValue() and valueOf(int) round-trip only while the constant order stays
			// unchanged.
			if (index < 0 || MAP.length <= index) return UNKNOWN;
			return MAP[index];
		}
	}
	private boolean _prepareTextMode = false;
	private NoteMode _currentNoteMode = NoteMode.NONE;
	
	public CmEventListener<CmContext> onViewportScrollStartEventListener;
	public CmEventListener<Void> onViewportScrollChangingEventListener;
	public CmEventListener<CmContext> onViewportScrollEndEventListener;
	public CmEventListener<CmContext> onViewportScrollChangedEventListener;
	public CmEventListener<CmContext> onViewportZoomStartEventListener;
	public CmEventListener<Void> onViewportZoomChangingEventListener;
	public CmEventListener<CmContext> onViewportZoomEndEventListener;
	public CmEventListener<CmContext> onViewportZoomChangedEventListener;
	public CmEventListener<CmContext> onViewportSizeChangedEventListener;
	public CmEventListener<CmContext> onOrientationChangeEventListener;
	public CmEventListener<DfPageController> onPaperSizeChangedEventListener;
	public CmEventListener<DfPageController> onWorkareaChangedEventListener;
	
	private static class NoteUndoPerformer extends NtControllerUndoPerformer {
		@Override
		public boolean checkUndoModelVersion(IModel model){
			String modelType = model.getModelType();
			int version = model.getVersion();
			// Only these undo model types are accepted, and only at version 1; any other type or
			// version is logged and rejected.
			if(modelType.equals("pageundo")
					|| modelType.equals("addpagesundo")
					|| modelType.equals("removepagesundo")
					|| modelType.equals("movepageundo")
					|| modelType.equals("applytemplateundo")
					|| modelType.equals("schoolpagetypeundo")){
				return version == 1;
			}
			CmLog.info("[" + modelType + "] unsupported version : " + version);
			return false;
		}
	}
	
	public boolean applyFormTemplate(IModelManager srcModelManager, LibrarySheetViewDialog.SheetChangeType sheetChangeType){
		// undo is recorded unless a page is added in a collaboration
		final boolean unnecessaryCurrentPageUndo = sheetChangeType==LibrarySheetViewDialog.SheetChangeType.AddPage ? !(isCollabo()) : true;
		// When no undo is recorded, ec stays null and is passed through to the page controllers as
		// null.
		EditContext ec = unnecessaryCurrentPageUndo ? beginEdit(new NoNeedCurrentPageUndo()) : null;
		try{
			HashMap<String, Object> pageUndoDic = new HashMap(1);
			IModel addTemplateUndoModel = null;
			if(unnecessaryCurrentPageUndo)
			{
				addTemplateUndoModel = NoteUndoPerformer.makeNewUndoModelForController(this, "applytemplateundo");
				addTemplateUndoModel.setVersion(1);
			}
			IModel tplNtRootPageModel = srcModelManager.getRootModel().getFirstChild();
			switch(sheetChangeType){
				case ChangeCover:
					applyFormTemplateFrom(tplNtRootPageModel, 0, ec, pageUndoDic);
					break;
				case AddCover:
				case AddPage:
					int insertAt = 0;
					{
						readyCanonicalPageList();
						int current = getCurrentPageIndex();
						
						// The school page type defaults to 1 when no user default is stored;
						// AddPage overrides it with the current page's own type so the new page
						// matches its neighbour.
						int defaultSchoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
						int schoolPageTypeForAddPage = defaultSchoolPageType;
						if (sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddPage)
						{
							// Read before insertion, while getCurrentPage() still refers to the
							// page the user was on.
							schoolPageTypeForAddPage = getCurrentPage().getModel().getPropertyAsInt("forSchoolPageType", defaultSchoolPageType);
						}

						if(sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddCover)
						{
							NtDocument document = NtEditorWindowController.getInstance().getDocument();
							ISettings documentSettings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
							if(documentSettings!=null && documentSettings instanceof NtDocumentSettings){
								NtDocumentSettings ntDoc = (NtDocumentSettings)documentSettings;
								boolean ofc = ntDoc.hasFrontCover();
								if(unnecessaryCurrentPageUndo)addTemplateUndoModel.setProperty("ofc", ofc);
								ntDoc.setFrontCover(true);
								if(unnecessaryCurrentPageUndo)addTemplateUndoModel.setProperty("nfc", true);
							}
							// With a front cover the new page goes in at index 0, so the page that
							// was current moves one index later; current is bumped so the undo
							// model records where it now sits.
							current++;
						}
						else insertAt = current + 1;
						
						IModel ntPageModelInserted = NtDocumentTemplate.newPage(getModelManager());
						if (sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddPage)
						{
							ntPageModelInserted.setProperty("forSchoolPageType", schoolPageTypeForAddPage);
						}
						
						insertPageAt(insertAt, ntPageModelInserted);
						
						applyFormTemplateFrom(tplNtRootPageModel, insertAt, ec, pageUndoDic);
						
						setCurrentPageIndex(insertAt);
						scrollWhenPageChange("leftTop");

						List<IModel> ntPageModelInsertedList = new ArrayList();
						ntPageModelInsertedList.add(ntPageModelInserted);
						
						if(unnecessaryCurrentPageUndo){
												
							addTemplateUndoModel.setProperty("a", ntPageModelInsertedList);
							// "i" holds insertAt - 1, so for AddCover this is -1, meaning "before
							// the first page".
							addTemplateUndoModel.setProperty("i", insertAt-1);
							addTemplateUndoModel.setProperty("p", current);
							
						}
						if(isDirectable()){
							NtInsertPagesDirectionData iData = NtInsertPagesDirectionData.newDirectionDataWithModelManager(this.getModelManager());
							// For AddPage the direction names the page the new one follows (index
							// insertAt - 1); for AddCover no anchor page is given because the page
							// goes first.
							iData.insertPageModels(ntPageModelInsertedList, (sheetChangeType == LibrarySheetViewDialog.SheetChangeType.AddPage) ? this.getPage(insertAt-1).getPageId() : null );
							sendInsertPagesDirection(iData);
						}
					};	
					break;
				case AllPages:
					{
						int totalPages = getNumberOfPages();
						for(int i = 0, n = totalPages;i < n; i++){
							applyFormTemplateFrom(tplNtRootPageModel, i, ec, pageUndoDic);
						}
					};
					break;
				case CurrentPage:
					{
						int i = getCurrentPageIndex();
						applyFormTemplateFrom(tplNtRootPageModel, i, ec, pageUndoDic);
					};
					break;
				case CurrentPageAndAfter:
					{
						int totalPages = getNumberOfPages();
						for(int i = getCurrentPageIndex(), n = totalPages;i < n; i++){
							applyFormTemplateFrom(tplNtRootPageModel, i, ec, pageUndoDic);
						}
					};
					break;
			}
			if (unnecessaryCurrentPageUndo) {
				addTemplateUndoModel.setProperty("pd", pageUndoDic);
				ec.addUndo(addTemplateUndoModel, true);
			}
		}finally{
			
			// Without an edit context the document is only marked to be saved when editing ends,
			// so the change is still persisted.
			if (unnecessaryCurrentPageUndo) endEdit(ec);
			else ((NtDocument)_document).setSaveOnEnd(true); 
		}
		return true;
	}
	private void applyFormTemplateFrom(IModel tplNtRootPageModel, int pageIndex, EditContext ec, Map<String, Object> pageUndoDic){
		IModel pageUndoModelToPut =  getModelManager().newModel("pu");
		NtPageController pageController = (NtPageController)getChild(pageIndex);
		pageController.applyFormTemplateFrom(tplNtRootPageModel, ec , pageUndoModelToPut);
		// Entries are keyed by the page index as a decimal string; performApplyTemplateUndoOrRedo
		// parses these keys back with Integer.parseInt, so the indices must still be valid when
		// undo runs.
		pageUndoDic.put(Integer.toString(pageIndex), pageUndoModelToPut);
	}
	
	private class NoNeedCurrentPageUndo implements INoNeedUpdatePageThumbnailUndo {
	}

	public void performApplyTemplateUndoOrRedo(boolean isUndo, IModel applytemplateundoModel){
		// Only the half of the undo model that matters for this direction is consulted: "ofc"
		// holds the front-cover flag before the change (restored on undo), "nfc" the flag after it
		// (reapplied on redo).
		if((applytemplateundoModel.hasProperty("ofc") && isUndo) || (applytemplateundoModel.hasProperty("nfc") && !isUndo))
		{
			boolean toChangeFC = applytemplateundoModel.getPropertyAsBool(isUndo?"ofc":"nfc", false);
			NtDocument document = NtEditorWindowController.getInstance().getDocument();
			ISettings documentSettings = document.getDocumentSettingsForType("MMJNtDocumentSettings");
			if(documentSettings!=null && documentSettings instanceof NtDocumentSettings){
				((NtDocumentSettings)documentSettings).setFrontCover(toChangeFC);
			}
		}
		List pagesToPerformUndo = applytemplateundoModel.getPropertyAsList("a");
		// On redo the inserted pages must exist again before the per-page template undo entries,
		// which are keyed by page index, are replayed against them.
		if(pagesToPerformUndo!=null && isUndo==false){
			performAddPagesUndoOrRedo(isUndo, applytemplateundoModel);
		}
		Map pageUndoModelDic = applytemplateundoModel.getPropertyAsDictionary("pd");
		if(pageUndoModelDic!=null){
			Set<Map.Entry<String, IModel>> set = pageUndoModelDic.entrySet();
			for( Map.Entry<String, IModel> entry : set){
				IModel oneUndoModel = entry.getValue();
				int pageIndex = Integer.parseInt(entry.getKey());
				NtPageController pageController = (NtPageController)getPage(pageIndex);
				pageController.performPageApplyTemplateUndoOrRedo(isUndo, oneUndoModel);
			}
		}
		// On undo the per-page template changes are reverted first, while the inserted pages are
		// still present at the recorded indices, and only then are the pages removed.
		if(pagesToPerformUndo!=null && isUndo==true){
			performAddPagesUndoOrRedo(isUndo, applytemplateundoModel);
		}
	};
	
	
	/**
	 * Without a front cover the UI numbering starts one higher, e.g. internal index 0 is shown as
	 * 1.
	 */
	public int getCurrentPageIndexForUI(){
		int current = this.getCurrentPageIndex();
		ISettings documentSettings = this.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		if(documentSettings!=null && documentSettings instanceof NtDocumentSettings ){
			NtDocumentSettings ntDoc = (NtDocumentSettings)documentSettings;
			if(ntDoc.hasFrontCover()==false) current++;
		}
		return current;
	}
	/**
	 * A front cover is not counted as a page in the UI, so the shown total is one less than the
	 * internal page count.
	 */
	public int getNumberOfPagesForUI(){
		int current = this.getNumberOfPages();
		ISettings documentSettings = this.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
		if(documentSettings!=null && documentSettings instanceof NtDocumentSettings ){
			NtDocumentSettings ntDoc = (NtDocumentSettings)documentSettings;
			if(ntDoc.hasFrontCover()) current--;
		}
		return current;
	}
	
	
	/**
	 * Start events notify listeners before the base class handles them, while end and changed
	 * events notify after, so listeners see the start state and the final state.
	 */
	@Override
	public void onViewportScrollStart(CmContext ev){
		this.onViewportScrollStartEventListener.fire(ev);
		super.onViewportScrollStart(ev);
	}
	private void onViewportScrollChanging(){
		this.onViewportScrollChangingEventListener.fire(null);
	}
	
	@Override
	public void onViewportScrollEnd(CmContext ev){
		super.onViewportScrollEnd(ev);
		this.onViewportScrollEndEventListener.fire(ev);
	};
	
	@Override
	public void onViewportScrollChanged(CmContext ev){
		super.onViewportScrollChanged(ev);
		this.onViewportScrollChangedEventListener.fire(ev);
	}
	
	@Override
	public void onViewportZoomStart(CmContext ev){
		this.onViewportZoomStartEventListener.fire(ev);
		super.onViewportZoomStart(ev);
	}
	
	public void onViewportZoomChanging(){
		this.onViewportZoomChangingEventListener.fire(null);
	}
	
	@Override
	public void onViewportZoomEnd(CmContext ev){
		super.onViewportZoomEnd(ev);
		this.onViewportZoomEndEventListener.fire(ev);
	};
	
	@Override
	public void onViewportZoomChanged(CmContext ev){
		super.onViewportZoomChanged(ev);
		this.onViewportZoomChangedEventListener.fire(ev);
	}

	@Override
	public void onViewportSizeChanged(CmContext ev){
		super.onViewportSizeChanged(ev);
		this.onViewportSizeChangedEventListener.fire(ev);
	}

	@Override
	public void onOrientationChange(CmContext ev){
		super.onOrientationChange(ev);
		this.onOrientationChangeEventListener.fire(ev);
	}

	@Override
	public void paperSizeChanged(DfPageController pageController) {
		super.paperSizeChanged(pageController);
		this.onPaperSizeChangedEventListener.fire(pageController);
	}
	
	@Override
	public void workareaChanged(DfPageController pageController) {
		super.workareaChanged(pageController);
		this.onWorkareaChangedEventListener.fire(pageController);
	}
	
	public boolean canGoBackPage()
	{
		return this.getCurrentPageIndex() > 0;
	}

	public boolean canGoForwardPage()
	{
		// Checked as index + 1 < count so the last page, index count - 1, cannot move forward.
		return this.getCurrentPageIndex() + 1 < this.getNumberOfPages();
	}
	
	
	
	@Override
	public void bindToWindow(){
		super.bindToWindow();
	}
	
	
	/**
	 * Any focused unit loses focus before the page changes, so no unit keeps focus on a page that
	 * is going away.
	 */
	private void handlePageChanging(CmContext ev){
		if(_focusManager.getFocusUnit() != null){
			_focusManager.requestSetFocus(null, null);
		}
	}
	
	private void handlePageChanged(CmContext ev){

		_focusManager.changeFocus( this);

		// In view mode focus goes back to the root unit after a page change, so taps reach
		// view-mode handling rather than an edit target.
		if (NtDocument.EditMode.VIEWMODE.equals(this.getEditMode())){
			_focusManager.setFocusToRootUnit();
		}
		
		this.broadcastToolModeChanged(this.getEditMode(), this.getToolMode());
	}
	
	private void handleChangePagecount(CmContext ev) {
		
		_focusManager.changeFocus( this);
		
	}

	private void handleEndEditMode(){
		if(!_focusManager.isFocusUnitRoot()){
			_focusManager.requestKillFocus();
		}
	}
	
	private void handleSelectTool(){
		if(this.getToolMode() != NtDocument.ToolMode.SELECT){
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null );
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.SELECT,null);
	}
	private void handlePenEraserTool(){
		if(	this.getEditMode() == NtDocument.EditMode.VIEWMODE ||
				(this.getToolMode() != NtDocument.ToolMode.PEN && this.getToolMode() != NtDocument.ToolMode.ERASER) ){
			this.handlePenTool(null);
		}
	}
	
	private void chgPenToolIfViewmode(){
		if(this.getEditMode() == NtDocument.EditMode.VIEWMODE){
			this.handlePenTool(null);
		}
	}
	
	private void handlePenTool(CmContext options){
		if(this.getToolMode() != NtDocument.ToolMode.PEN ){
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.PEN,options);	
	}
	
	private void handleEraserTool(CmContext options){
		if(this.getToolMode() != NtDocument.ToolMode.ERASER ){
			this.getCommandManager().execCommand(NtCommand.CMD_END_EDIT, null);
		}
		this._changeUnitbarAndToolMode(NtDocument.ToolMode.ERASER,options);	
	}

	
	private void _selectToolModeCommand(NtDocument.ToolMode toolMode){
		NtCommandManager commandManager =  this.getCommandManager();
		commandManager.selectCommand(NtCommand.CMD_NAV_SELECTTOOL , toolMode == NtDocument.ToolMode.SELECT);
		commandManager.selectCommand(NtCommand.CMD_NAV_PENTOOL , toolMode == NtDocument.ToolMode.PEN);
		commandManager.selectCommand(NtCommand.CMD_NAV_ERASERTOOL , toolMode == NtDocument.ToolMode.ERASER);	
	}

	
	/**
	 * Logged as an error, but the gesture touch count is still set.
	 */
	private void setNumberOfTouchesPanGesture(int touchCount){
		if( _focusManager.isFocusUnitRoot() ){
			CmLog.error("setNumberOfTouchesPanGesture called when rootUnit has been focused");
		}
		this.getViewport().setNumberOfTouchesPanGesture( touchCount );
	}

	public void setSaveOnEnd(){
		NtDocument.setSaveOnEnd(this.getModelManager(), true);
	}
	
	void onViewModeTap(PointF pos){
		if(this.getEditMode() != NtDocument.EditMode.VIEWMODE) return;
		if(this.getCurrentRootUnitController() == null) return;
		
		PointF stagePt = this.getViewport().viewportToStage(pos);
		PointF globalSpritePt = this.getStage().stageToSprite(stagePt);
		
		
		// Both variants are called with the same point, the true one first.
		onViewModeTapInnerForSchool(true, globalSpritePt);
		onViewModeTapInnerForSchool(false, globalSpritePt);
	}
	
	private boolean linkJump(NtUnitController rootUnitController, PointF globalSpritePt) {
		if(rootUnitController != null) {
			PointF baseSpritePt = rootUnitController.getBaseSprite().globalToLocal(globalSpritePt);
			NtUnitController unitCon = rootUnitController.unitHitTest(baseSpritePt);
			String link = null;
			if(unitCon != null) {
				link =  unitCon.linkHitTest( unitCon.getBaseSprite().parentToLocal(baseSpritePt));					
			}	
			
			// With the web unit disabled the link opens in an external activity and returns true
			// only if an activity was available; otherwise the page is shown internally, and an
			// editable $web unit is passed by id so it can be edited.
			if(link != null){
				if (ScQRCodeUtils.isWebUnitEnabled() == false) {
					Uri uri = Uri.parse(link);
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					FragmentActivity currentActivity  = UiCurrentActivityManager.getInstance().getCurrentActivity();
					if(currentActivity != null) {
						currentActivity.startActivity(it);
						return true;
					}
				} else {
					UnWebUnit unWebUnit = null;
					boolean canEdit = false;
					boolean readOnly = true;
					
					if (unitCon != null && "$web".equals(unitCon.getModel().getModelType())) {
						NtPageController pageController = this.getCurrentPage();
						unWebUnit = (UnWebUnit)unitCon;
						if (UnWebUnit.isEditableUnit(unWebUnit,this,pageController)) {
							canEdit = true;
							readOnly = false;
						} else {
							// A $web unit that may not be edited is dropped, so the page opens
							// read-only without a unit id.
							unWebUnit = null;
						}
					}
					
					String unitId = null;
					if (unWebUnit != null) {
						unitId = unWebUnit.getUnitId();
					}
					
					NtDocument doc = (NtDocument) this.getDocument();
					doc.getEditorDelegate().prepareWebPage(unitId, link, canEdit, readOnly);
				}
			}
		}
		return false;
	}
	
	private boolean playFromVoiceTag(NtUnitController rootUnitController, PointF globalSpritePt){
		CtTaggableObject taggingTagObject = null;
		PointF sprtePt = rootUnitController.getBaseSprite().globalToLocal(globalSpritePt);
		taggingTagObject = rootUnitController.tagHitTest(sprtePt);
		// A tag hit under the point takes precedence; a taggable unit under the point is used only
		// when no tag is hit.
		if(taggingTagObject == null){
			NtUnitController unitCon = rootUnitController.unitHitTest(sprtePt);
			if(unitCon != null && unitCon instanceof CtTaggableObject){
				taggingTagObject = (CtTaggableObject)unitCon;
			}
		}
		if(taggingTagObject != null){
			CtDocTagManager docTagManager = rootUnitController.getDocTagManager();
			if(docTagManager != null){
				List<CtTagInstance> taggingTagInstances = docTagManager.getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE, Collections.singletonList(taggingTagObject),false);
				// Returns true only when at least one voice tag instance was found and playback
				// was started.
				if(taggingTagInstances != null && taggingTagInstances.size()>0){
					VcUtil.playFromVoiceTagInstances(taggingTagInstances);
					return true;
				}				
			}
		}
		return false;
	}
	
	private void onTextSelectModeTap(PointF pos) {
		// The pending flag is cleared on every tap, so a tap that arrives while a text mode is
		// being prepared is consumed once without creating a text unit.
		boolean prepareTextMode = _prepareTextMode;
		_prepareTextMode = false;
		// A new text unit is created only in edit mode, text note mode, and with nothing focused.
		if (getEditMode() == NtDocument.EditMode.EDITMODE && _currentNoteMode == NoteMode.TEXT && _focusManager.getFocusUnit() == null) {
			if (prepareTextMode == false) {
				createTextUnitWithTapPoint(pos);
			}
		}
	}
	
	
	
}
