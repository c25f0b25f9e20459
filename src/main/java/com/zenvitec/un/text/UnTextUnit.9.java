package com.zenvitec.un.text;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.Range;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnTextUnit extends NtUnitController implements

IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager,

IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
UiDialog.OnGlobalShowDismissListener,
NtMazecImsManager.ToggleListener,
INsDirectionHandler, IStringWithStrokesArrayDelegate {
	
	/**
	 * Separate the text unit into 2 text units
	 */
	private void commandSeparateUnit() {
		if (canPerformSeparateUnit() == false) {
			return;
		}
		
		// Get the instances to use
		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
		NtUnitController rootController = mainSheet.getCurrentRootUnitController();
		if ((rootController instanceof DrUnUnitController) == false) {
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
			return;
		}
		DrUnUnitController unRootController = (DrUnUnitController) rootController;
		NtPageController pageController = rootController.getPageController();
		EditContext editContext = pageController.beginEdit(null);
		
		List<TextModel> newTextModels = null;
		IModel undoModel = null;
		TextModel toTextModel;
		
		// オブジェクトの分割
		//   SWSを分割位置で以下の2つに分ける。
		//     テキスト先頭から分割位置まで
		//     分割位置からテキスト末尾まで
		TextModel textModel = getTextModel();
		int endLineIndex = -1;
		List<StringWithStrokes> swsArrayBegin, swsArrayEnd;
		RectF rectDivPoint;
		// The model stays locked while positions, ranges and the caret rect are read, so that all
		// of them describe the same text state. Unlocking in finally keeps an exception from
		// leaving the model locked.
		textModel.getModelManager().lock();
		try {
			TextPosition endPosition = textModel.getSelectedTextRange().getEnd();
			TextPosition cutPosition = textModel.getSelectedTextRange().getEnd();
			// 分割位置の文字が改行ならスキップ
			boolean flagSkipNewLine = false;
			StringWithStrokes currentSws = textModel.getStringWsArrayObject().textsAtIndex(this.getSelectedTextRange().getEnd().swsaOffset);
			if (currentSws.isRenderStrokes() == false && currentSws.hasString()) {
				String string = currentSws.substringWithRange(new Range(this.getSelectedTextRange().getEnd().textOffset, 1));
				char chSource = string.charAt(0);
				CharacterSet characterSet = CharacterSet.newlineCharacterSet();
				if (characterSet.characterIsMember(chSource)) {
					flagSkipNewLine = true;
					// A newline at the split point belongs to neither half. The second half starts
					// after it, and endLineIndex stays -1 so no placeholder paragraph is added
					// later.
					cutPosition = textModel.positionFromPosition(endPosition, 1);
				}
			}
			// 分割位置の行番号を取得する
			if (flagSkipNewLine == false) {
				// This is the line that gets cut in two. It is also stored in the undo record as
				// "i".
				endLineIndex = getTextModel().getLineTable().getLineIndex(cutPosition);
			}
			// The first half runs from the document start to the original selection end. The
			// second half starts at cutPosition, which may be one character later.
			TextRange selectedTextRange = new TextRange(textModel.beginningOfDocument(), endPosition);
			swsArrayBegin = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(selectedTextRange, true);
			selectedTextRange = new TextRange(cutPosition, textModel.endOfDocument());
			swsArrayEnd = textModel.getStringWsArrayObject().getAsStringWsArrayWithRange(selectedTextRange, true);
			rectDivPoint = textModel.caretRectInWholeViewForPosition(cutPosition);
		} finally {
			textModel.getModelManager().unlock();
		}
		
		// 分割後のモデルを生成
		TextModel srcModel = createNewTextModelBySeparateUnit(swsArrayBegin, 0.0);
		double horizontalOffset;
		// The offset is the distance from the unit's leading edge to the split line. In vertical
		// writing, lines advance right to left, so it is measured from the right edge: for
		// example, width 300 with the caret left at 220 gives 80. In horizontal writing it is the
		// caret rect's bottom.
		if (textModel.getVerticalWriting() == true) {
			horizontalOffset = getWidth() - rectDivPoint.left;
		}
		else {
			horizontalOffset = rectDivPoint.bottom;
		}
		// The second unit is placed 20 units past the split line, so it does not overlap the
		// first.
		TextModel destModel = createNewTextModelBySeparateUnit(swsArrayEnd, horizontalOffset + 20.0F);
		newTextModels = Arrays.asList(srcModel, destModel);
		
		// Stroke to text 生成
		unRootController.convertStrokeToTextWithModels(newTextModels, new ArrayList<String>(), 0, Arrays.asList(0));
		
		// CTオブジェクトの分割を通知
		CtObjectListener objectListener = this.getObjectListener();
		if (objectListener != null) {
			DfController controllerSrc  = rootController.getControllerOf(srcModel);
			DfController controllerDest = rootController.getControllerOf(destModel);
			UnTextUnit unSrc  = (controllerSrc  instanceof UnTextUnit) ? (UnTextUnit) controllerSrc  : null;
			UnTextUnit unDest = (controllerDest instanceof UnTextUnit) ? (UnTextUnit) controllerDest : null;
			if (unSrc != null && unDest != null) {
				// 分割通知(divides)
				List<CtTaggableObject> createdObjects = new ArrayList<CtTaggableObject>();
				createdObjects.add(unSrc);
				createdObjects.add(unDest);
				objectListener.notifyObjectDivided(this, createdObjects);
				
				// 分割通知(transfer separated)
				
				List<CtTaggableObject> transferSourcs = new ArrayList<CtTaggableObject>();
				this.collectAllParagraphInfos(transferSourcs, false);
				
				// Phantom elements are added to the list of transfer source if they are needed
				if (endLineIndex != -1) {
					
					// When the split falls inside a line, that line becomes two paragraphs: one
					// ending the first unit and one starting the second. The placeholder element
					// fills the extra slot so that old and new paragraph infos still pair up
					// one-to-one, in order, in the transfer loop below.
					int phantomInsersionIndex = endLineIndex + 1;
					
					if (phantomInsersionIndex <= transferSourcs.size()) {
						String phantomSourceLineInfoElementBlockNo = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						CtTaggableObject phantomElement = UnTaggableSaveObject.createObject(CtObjectType.CT_OBJTYPE_ELEM, phantomSourceLineInfoElementBlockNo, null, null);
						
						transferSourcs.add(phantomInsersionIndex, phantomElement);
					}
				}
				
				List<CtTaggableObject> transferDests = new ArrayList<CtTaggableObject>();
				unSrc .collectAllParagraphInfos(transferDests, false);
				unDest.collectAllParagraphInfos(transferDests, false);
				
				// Sources and destinations are paired strictly by position: the n-th old paragraph
				// info is transferred to the n-th new one. Any sources left over when the
				// destinations run out are reported as removed.
				for (CtTaggableObject objDest : transferDests) {
					if (transferSourcs.size() <= 0) {
						break;
					}
					
					CtTaggableObject objSrc = transferSourcs.get(0);
					objectListener.notifyObjectTransferred(objSrc, objDest);
					transferSourcs.remove(0);
				}
				
				// 残りの分割前要素を消す
				if (transferSourcs.size() > 0) {
					objectListener.notifyObjectsRemoving(transferSourcs);
				}
			}
		}
		
		// 変更前のモデルを保存
		toTextModel = getTextModel();
		
		// テキストユニット(分割前)を削除
		CmContext context = new CmContext();
		// The original unit is removed only after the notifications above, because they still read
		// its paragraph infos.
		unRootController.removeUnit(this, context);
		// The undo steps recorded during this edit are wrapped in one "separate" undo entry. The
		// entry also keeps the original model ("f"), the two new models ("t") and the split line
		// index ("i").
		undoModel = editContext.detachUndo();
		List<TextModel> fromTextModel = new ArrayList<TextModel>();
		fromTextModel.add(srcModel);
		fromTextModel.add(destModel);
		if(undoModel != null){
			IModel undoModelTmp = NtControllerUndoPerformer.makeNewUndoModelForController(
					pageController,
					"page.textunit.separate.undo",
					1);
			undoModelTmp.setProperty("m", undoModel);
			undoModelTmp.setProperty("f", toTextModel);
			undoModelTmp.setProperty("t", fromTextModel);
			undoModelTmp.setProperty("i", endLineIndex);
			
			editContext.addUndo(undoModelTmp, true);
		}
		pageController.endEdit(editContext);
	}
	
	/**
	 * Create a new textModel by specifying an array of StringWithStrokes objects.
	 * 
	 * @param swsArray a target array of StringWithStrokes objects
	 * @param horizontalOffset an offset of the new unit in the line-advance direction
	 * @return TextModel a created textModel
	 */
	private TextModel createNewTextModelBySeparateUnit(List<StringWithStrokes> swsArray, double horizontalOffset) {
		// Get the document
		NtEditorWindowController docWindowController = NtEditorWindowController.getInstance();
		NtNoteController mainSheet = docWindowController.getMainSheet();
		
		// Instantiate a TextModel
		TextModel destTextModel = (TextModel) createNewTextModel(docWindowController.getDocument().getModelManager(), mainSheet.getTextUnitSettings());
		// The new unit copies the source unit's styles and its width self-adjustment. A fixed size
		// is copied only along the line length, meaning height in vertical writing and width in
		// horizontal writing.
		destTextModel.setUnitStyles(getTextModel().getUnitStyles(), true);
		destTextModel.unitWidthSelfAdjustment = getTextModel().unitWidthSelfAdjustment;
		destTextModel.setStringWsArrayObject(swsArray);
		
		// Set values to the TextModel
		boolean vertical = getTextModel().getVerticalWriting();
		if (getTextModel().unitWidthSelfAdjustment == false) {
			if(vertical){
				destTextModel.setProperty("height", getHeight());
			}else{
				destTextModel.setProperty("width", getWidth());
			}
		}
		destTextModel.setProperty("rotation", getRotation());
		if(vertical){
			double rotation = getRotation();
			if (0 == rotation) {
				// Because rotation is 0, it is not necessary to use curRotatedTR
				double xPos = getX() + getWidth() - horizontalOffset;
				double yPos = getY();
				// The unit's right edge moves left by the offset, and x is then its right edge
				// minus its own width. For example, x=100, width=300 and offset 80 put the right
				// edge at 320.
				destTextModel.setProperty("x", xPos - destTextModel.getUnitWidth());
				destTextModel.setProperty("y", yPos);
			} else {
				// Because rotation is NOT 0, get position of the top-right corner (regarding rotation)
				PointF curRotatedTR = getTextModel().getRotatedTR();
				// Calculate a new Top-Right position
				if (0 != horizontalOffset) {
					double cos = Math.cos(rotation);
					double sin = Math.sin(rotation);
					// This steps the top-right corner back along the rotated x axis. With rotation
					// 0 it would reduce to x - offset, which matches the unrotated branch.
					curRotatedTR.x = (float) (curRotatedTR.x - cos * horizontalOffset);
					curRotatedTR.y = (float) (curRotatedTR.y - sin * horizontalOffset);
				}
				destTextModel.setRotatedTR(curRotatedTR);
			}
		} else {
			if (0 == getRotation()) {
				// Because rotation is 0, it is not necessary to use curRotatedTL
				destTextModel.setProperty("x", getX());
				destTextModel.setProperty("y", getY() + horizontalOffset);
			} else {
				// Because rotation is NOT 0, get position of the top-left corner (regarding rotation)
				PointF curRotatedTL = getTextModel().getRotatedTL();
				// Calculate a new Top-Left position
				if (0 != horizontalOffset) {
					double cos = Math.cos(getRotation());
					double sin = Math.sin(getRotation());
					// This steps the top-left corner along the rotated y axis by (-sin, cos) times
					// the offset. With rotation 0 it becomes y + offset, which matches the
					// unrotated branch.
					curRotatedTL.x = (float) (curRotatedTL.x - sin * horizontalOffset);
					curRotatedTL.y = (float) (curRotatedTL.y + cos * horizontalOffset);
				}
				destTextModel.setRotatedTL(curRotatedTL);
			}
		}
		
		return destTextModel;
	}
	
	
	public static  boolean canPerformTextUnitCombine() {
		return (getTextUnitCombineUnits() != null);
	}
	
	
	/**
	 * Returns the selected units only when all of them can be merged: the feature is available,
	 * two or more units are selected, no stroke or shape is selected, every unit is an editable
	 * text unit, and all share one writing direction. Otherwise it returns null.
	 */
	private static  List<NtUnitController> getTextUnitCombineUnits() {
		NtFeatureManager featureManager = NtFeatureManager.getInstance();
		if (featureManager.isAvailable(NtFeature.CombineTextUnit) == false) {
			return null;
		}
		// Get the target unit
		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
		NtUnitController rootController = mainSheet.getCurrentRootUnitController();
		DrUnUnitController unRootController = (rootController instanceof DrUnUnitController) ? (DrUnUnitController) rootController : null;
		List<NtUnitController> selectedList = (unRootController != null) ? unRootController.getSelectedUnitControllers() : null;
		
		if(selectedList == null || selectedList.size() < 2){
			return null;
		}
		
		// check if selecting stroke/shape.
		if (unRootController != null) {
			if(unRootController.isSelectingStroke() == true		// 描画ストロークが選択された
					|| unRootController.isSelectingShape() == true){	// 図形が選択された
				return null;
			}
		}
		// check selection
		boolean vertical = false;
		boolean horizontal = false;
		
		
		for(NtUnitController controller: selectedList){
			
			if((controller instanceof UnTextUnit) == false){
				return null;
			}
			
			TextModel textModel = ((UnTextUnit) controller).getTextModel();
			if(textModel.getVerticalWriting()){
				vertical = true;
			}else{
				horizontal = true;
			}
			
			
			// A mix of vertical and horizontal units cannot be merged, because the merged text has
			// only one writing direction.
			if(vertical && horizontal){
				return null;
			}
			
			
			if(!((UnTextUnit) controller).isEditableTextUnit()){
				return null;
			}
		}
		
		
		return selectedList;
	}
	
	
	public static boolean commandTextUnitCombine() {
		
		List<NtUnitController> selectedList = getTextUnitCombineUnits();
		if(selectedList == null){
			return false;
		}
		
		
		// 実処理
		
		NtEditorWindowController docWindowController = NtEditorWindowController.getInstance();
		
		// Get the document
		NtNoteController mainSheet = docWindowController.getMainSheet();
		// Get the target unit
		NtUnitController rootController = mainSheet.getCurrentRootUnitController();
		
		if (rootController instanceof DrUnUnitController) {
			DrUnUnitController unRootController = (DrUnUnitController) rootController;
			
			
			NtPageController pageController = rootController.getPageController();
			EditContext editContext = pageController.beginEdit(null);
			
			boolean vertical = ((UnTextUnit)selectedList.get(0)).getTextModel().getVerticalWriting();
			
			// Bound rects are cached by model ID, so each unit's rect is computed once rather than
			// on every comparison during the sort.
			final SparseArray<RectF> minBoundRectList = new SparseArray<RectF>();
			// sort
			Collections.sort(selectedList, new Comparator<NtUnitController>() {
				
				@Override
				public int compare(NtUnitController lhs, NtUnitController rhs) {
					
					
					RectF lRect = minBoundRectList.get(lhs.getModelID());
					if(lRect == null){
						lRect =  ((UnTextUnit) lhs).getMinBoundRect();
						minBoundRectList.put(lhs.getModelID(), lRect);
					}
					
					RectF rRect = minBoundRectList.get(rhs.getModelID());
					if(rRect == null){
						rRect =  ((UnTextUnit) rhs).getMinBoundRect();
						minBoundRectList.put(rhs.getModelID(), rRect);
					}
					
					
					// Vertical units are ordered right to left, the order in which vertical lines
					// are read. Ties fall back to narrower width, then to top and height.
					if(vertical){
						if(lRect.right > rRect.right){
							return -1;
						}else if(rRect.right > lRect.right){
							return 1;
						}else if(lRect.width() < rRect.width()){
							return -1;
						}else if(rRect.width() < lRect.width()){
							return 1;
						}else if(lRect.top < rRect.top){
							return -1;
						}else if(rRect.top < lRect.top){
							return 1;
						}else if(lRect.height() < rRect.height()){
							return -1;
						}else if(rRect.height() < lRect.height()){
							return 1;
						}
						return 0;
						
					}else{
						// Horizontal units are ordered top to bottom, then left to right. Ties at
						// the same top go to the shorter unit first.
						if(lRect.top < rRect.top){
							return -1;
						}else if(rRect.top < lRect.top){
							return 1;
						}else if(lRect.height() < rRect.height()){
							return -1;
						}else if(rRect.height() < lRect.height()){
							return 1;
						}else if(lRect.left < rRect.left){
							return -1;
						}else if(rRect.left < lRect.left){
							return 1;
						}else if(lRect.width() < rRect.width()){
							return -1;
						}else if(rRect.width() < lRect.width()){
							return 1;
						}
						return 0;
						
					}
					
				}
			});
			
			// The first unit in reading order supplies the styles, the rotation and the anchor
			// corner of the merged unit.
			UnTextUnit baseUnit = (UnTextUnit) selectedList.get(0);
			TextModel baseTextModel = baseUnit.getTextModel();
			
			
			// 選択解除
			unRootController.deselect();
			
			// 新規テキストを投入
			
			// UnitStyle
			TextModel textModel = (TextModel) createNewTextModel(docWindowController.getDocument().getModelManager(), mainSheet.getTextUnitSettings());
			if(vertical){
				// The merged model starts at size 1 across the line. Its size along the line is
				// set later, and only if some source unit has a fixed size.
				textModel.setProperty("width", 1);
			}else{
				textModel.setProperty("height", 1);
			}
			textModel.setUnitStyles(baseTextModel.getUnitStyles());
			
			//StringWithStroke
			StringWithStrokesArray swsArray = textModel.getStringWsArrayObject();
			
			List<CtTaggableObject> selectSrcList = new ArrayList<CtTaggableObject>();
			List<CtTaggableObject> destSrcList = new ArrayList<CtTaggableObject>();
			
			List<TextModel> fromModels = new ArrayList<TextModel>();
			
			
			
			double length = 0;
			
			MutableParagraphStyle appendedParagraphStyle = null;
			for(int i = 0 ; i < selectedList.size(); i++){
				NtUnitController unit = selectedList.get(i);
				if(unit instanceof UnTextUnit){
					
					
					TextModel srcTextModel = (TextModel) unit.getModel();
					
					if (!srcTextModel.unitWidthSelfAdjustment) {
						if (vertical) {
							length = Math.max(length, unit.getHeight());
						}
						else {
							length = Math.max(length, unit.getWidth());
						}
					}
					
					StringWithStrokesArray srcSwsArray = srcTextModel.getStringWsArrayObject();
					int count = srcSwsArray.getCount();
					for (int sIndex = 0; sIndex < count; sIndex++) {
						StringWithStrokes sws = srcSwsArray.textsAtIndex(sIndex);
						if (sws != null) {
							StringWithStrokes copy = new StringWithStrokes(sws);
							// Each copied paragraph gets a copy of its style with personal info
							// left out, so it does not share a style object with the source unit.
							copy.setParagraphStyle(sws.getParagraphStyle().cloneMutableExceptPersonalInfo());
							swsArray.addStringWs(copy);
							appendedParagraphStyle = sws.getParagraphStyle();
						}
					}
					
					
					
					// Units are joined with a newline after every unit except the last. The
					// newline takes the style of the last paragraph appended before it.
					if(i != selectedList.size() - 1){
						//最後以外なら改行付与
						StringWithStrokes newLine = new StringWithStrokes("\n");
						//改行の属性はモデル結合の境界上部の属性
						if(appendedParagraphStyle != null){
							newLine.setParagraphStyle(appendedParagraphStyle.cloneMutableExceptPersonalInfo());
						}
						swsArray.addStringWs(newLine);
					}
					
					selectSrcList.add((UnTextUnit)unit);
					fromModels.add(srcTextModel);
					
					UnTextUnit srcUnit = (UnTextUnit) unit;
					srcUnit.collectAllParagraphInfos(destSrcList, false);
					
				}
			}
			
			
			// A length of 0 means every source unit adjusts its own width, so the merged unit
			// keeps self-adjustment. Otherwise it takes the largest fixed size among the sources.
			if (0 < length) {
				textModel.unitWidthSelfAdjustment = false;
				if(vertical){
					textModel.setProperty("height", length);
				}else{
					textModel.setProperty("width", length);
				}
			}
			
			
			// set position
			textModel.setProperty("rotation", baseUnit.getRotation());
			// The merged unit is pinned to the base unit's leading corner: top-right for vertical
			// writing, top-left for horizontal.
			if(vertical) {
				// set Rotated TR corner point
				textModel.setRotatedTR(baseTextModel.getRotatedTR());
				
			}
			else {
				// set Rotated TL corner point
				textModel.setRotatedTL(baseTextModel.getRotatedTL());
			}
			
			
			List<String> virtualIds = new ArrayList<String>();
			int textAppendIndex = -1;
			
			// Stroke to text 生成
			unRootController.convertStrokeToTextWithModels(Arrays.asList(textModel), virtualIds, textAppendIndex, Arrays.asList(0));
			
			DfController createdController = unRootController.getControllerOf(textModel);
			UnTextUnit createdUnit = (createdController instanceof UnTextUnit) ? (UnTextUnit) createdController : null;
			
			// CTオブジェクトの結合を通知
			CtObjectListener objectListener = rootController.getObjectListener();
			if ((createdUnit != null) && (objectListener != null)) {
				
				objectListener.notifyObjectUnificated(selectSrcList, createdUnit);
				
				List<CtTaggableObject> objectsIn = new ArrayList<CtTaggableObject>();
				createdUnit.collectAllParagraphInfos(objectsIn, false);
				// As with separation, old paragraph infos are transferred to the merged unit's
				// paragraphs in order, and any left over are reported as removed.
				for (CtTaggableObject obj : objectsIn) {
					if (destSrcList.size() <= 0) {
						break;
					}
					
					CtTaggableObject objOut = destSrcList.get(0);
					objectListener.notifyObjectTransferred(objOut, obj);
					destSrcList.remove(0);
				}
				// 残りの要素があった場合は削除を通知
				if (destSrcList.size() > 0) {
					objectListener.notifyObjectsRemoving(destSrcList);
				}
			}
			
			
			
			
			// 削除
			for(NtUnitController unit: selectedList){
				
				// 結合前を削除
				CmContext context = new CmContext();
				unRootController.removeUnit(unit, context);
			}
			
			// The undo steps recorded during the merge become one "combine" undo entry, which also
			// holds the source models ("f") and the merged model ("t").
			IModel undoModel = editContext.detachUndo();
			
			
			if(undoModel != null){
				IModel undoModelTmp = NtControllerUndoPerformer.makeNewUndoModelForController(
						pageController,
						"page.textunit.combine.undo",
						1);
				undoModelTmp.setProperty("m", undoModel);
				undoModelTmp.setProperty("f", fromModels);
				undoModelTmp.setProperty("t", createdUnit.getTextModel());
				
				editContext.addUndo(undoModelTmp, true);
			}
			pageController.endEdit(editContext);
		}
		else {
			CmLog.error("UnTextUnit.commandSeparateUnit: unknown UnitController");
			return false;
		}
		
		return true;
	}
	
	/**
	 * The focused text unit comes first. Without one, this falls back to a text unit only when it
	 * is the sole selection and no stroke or shape is selected.
	 */
	public static UnTextUnit getSingleSelectionTextUnit() {
		UnTextUnit unTextUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
		if (unTextUnit == null) {
			// Get the document
			NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
			NtUnitController rootUnit = mainSheet.getCurrentRootUnitController();
			DrUnUnitController unRootUnit = (rootUnit instanceof DrUnUnitController) ? (DrUnUnitController) rootUnit : null;
			
			if (unRootUnit != null) {
				List<NtUnitController> selectedList = unRootUnit.getSelectedUnitControllers();
				if (selectedList != null && selectedList.size() == 1) {
					if (unRootUnit.isSelectingStroke() == false && unRootUnit.isSelectingShape() == false) {
						NtUnitController selectedUnit = selectedList.get(0);
						if (selectedUnit instanceof UnTextUnit) {
							unTextUnit = (UnTextUnit) selectedUnit;
						}
					}
				}
			}
		}
		return unTextUnit;
	}
	
	
	/**
	 *  Text extract functions
	 */

	public static String extractTextInTextUnits(List<UnTextUnit> unTextUnitList) {
		String ret = null;
		
		if (unTextUnitList != null) {
			// The input is sorted as a copy, so the caller's list keeps its order. Units are read
			// top to bottom, then left to right.
			ArrayList<UnTextUnit> sortedList = new ArrayList<UnTextUnit >(unTextUnitList);
			Collections.sort(sortedList, new Comparator<UnTextUnit>() {
				
				@Override
				public int compare(UnTextUnit _lhs, UnTextUnit _rhs) {
					RectF lRect = _lhs.getMinBoundRect();
					RectF rRect = _rhs.getMinBoundRect();
					
					if(lRect.top < rRect.top){
						return -1;
					}else if(rRect.top < lRect.top){
						return 1;
					}else if(lRect.height() < rRect.height()){
						return -1;
					}else if(rRect.height() < lRect.height()){
						return 1;
					}else if(lRect.left < rRect.left){
						return -1;
					}else if(rRect.left < lRect.left){
						return 1;
					}else if(lRect.width() < rRect.width()){
						return -1;
					}else if(rRect.width() < lRect.width()){
						return 1;
					}
					return 0;
				}
				
				
			});
			
			
			for (UnTextUnit unTextUnit : sortedList) {
				String txt = unTextUnit.extractText();
				// An empty string counts as no text, so it adds no blank line. The texts are
				// joined with single newlines. The result is null when the list is null, empty, or
				// gives no text.
				txt = ((txt != null) && (txt.length() == 0)) ? null : txt;
				if (txt != null) {
					if ((ret != null) && (ret.length() > 0)) {
						ret += "\n";
					}
					if (ret == null) {
						ret = txt;
					} else {
						ret += txt;
					}
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * Returns the axis-aligned box that encloses the unit after rotation about its center. For
	 * example, a 100x20 unit turned 90° gives a 20x100 box with the same center.
	 */
	private RectF getMinBoundRect() {
		
		
		// ローテーションなし
		float w = this.getWidth();
		float h = this.getHeight();
		float l = (float) this.getX();
		float r = (float) (this.getX() + w);
		float t = (float) (this.getY());
		float b = (float) (this.getY() + h);
		
		
		if (0 == this.getRotation()) {
			
			return new RectF(l, t, r, b);
		} else {
			
			// ローテーションあり
			
			float _cos = (float) Math.cos(this.getRotation());
			float _sin = (float) Math.sin(this.getRotation());
			
			
			PointF _center = new PointF(l + (w / 2.0f) , t + (h / 2.0f) );
			
			// get position of the corners rotated around the center (in view coordinate)
			//_ltView	は左、上を頂点にする
			//_rtView	は右、上を頂点にする			
			//_lbView	は左、下を頂点にする
			//_rbView	は右、下を頂点にする
			
			PointF _ltView = new PointF(_center.x + _cos * (l - _center.x) - _sin * (t - _center.y), _center.y + _sin * (l - _center.x) + _cos * (t - _center.y));
			PointF _rtView = new PointF(_center.x + _cos * (r - _center.x) - _sin * (t - _center.y), _center.y + _sin * (r - _center.x) +  _cos * (t - _center.y));
			PointF _lbView = new PointF(_center.x + _cos * (l - _center.x) - _sin * (b - _center.y), _center.y + _sin * (l - _center.x) + _cos * (b - _center.y));
			PointF _rbView = new PointF(_center.x + _cos * (r - _center.x) - _sin * (b - _center.y), _center.y + _sin * (r - _center.x) + _cos * (b - _center.y));
			
			// 回転後の4頂点のx,yの最小値・最大値から外接矩形を求める。
			float minX = Math.min(_ltView.x, Math.min(_rtView.x, Math.min(_lbView.x, _rbView.x)));
			float minY = Math.min(_ltView.y, Math.min(_rtView.y, Math.min(_lbView.y, _rbView.y)));
			
			float maxX = Math.max(_ltView.x, Math.max(_rtView.x, Math.max(_lbView.x, _rbView.x)));
			float maxY = Math.max(_ltView.y, Math.max(_rtView.y, Math.max(_lbView.y, _rbView.y)));
			
			
			return new RectF(minX, minY, maxX, maxY);
		}
		
	}
	
	
}
