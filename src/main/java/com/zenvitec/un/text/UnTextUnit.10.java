package com.zenvitec.un.text;
import android.os.Bundle;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.SelectBulletedListChar;
import com.zenvitec.ui.dialog.SelectBulletedListNumberedKind;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class UnTextUnit extends NtUnitController 
	implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener,
				 UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {

	private boolean _isSupportReedit;
	private ViewForSoftInput _viewForSI;
	private List<Object> _undoDatasForReconvert = null;
	private boolean _duringCancelReconvertTask = false;

	// ユニット結合アンドゥ／リドゥ
	public static void performPageTextUnitCombineUndoOrRedo(boolean isUndo, IModel editor) {

		// If the editor has no "m" model there is nothing to undo or redo, so the method returns
		// without calling the undo performer at all.
		IModel textUnit = editor.getPropertyAsModel("m");

		if(textUnit == null) {
			return;
		}

		boolean isDone = false;
		// The object listener is told about units and paragraphs before and after the model
		// change, so the current root controller must be looked up first; without it only the
		// plain undo/redo runs.
		NtUnitController rootController = NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();

		if(rootController!= null) {

			CtObjectListener objectListener = rootController.getObjectListener();

			if(objectListener != null) {

				// Redo of a combine: each source unit in "f" is merged into the destination unit
				// "t".
				if( isUndo == false ){
					List<UnTextUnit> aUnTextUnits = new ArrayList<UnTextUnit>();
					List aTextModels = editor.getPropertyAsList("f");
					IModel textModelDestination = editor.getPropertyAsModel("t");
					UnTextUnit aUnDestination = null;

					// Elements that are not models, or whose controller is not a UnTextUnit, are
					// skipped, so the list may be shorter than "f".
					for ( Object anElement : aTextModels ) {
						DfController controller	= null;
						if(anElement instanceof IModel) {
							controller	= rootController.getControllerOf((IModel)anElement);
							if(controller instanceof UnTextUnit) {
								aUnTextUnits.add((UnTextUnit)controller);
							}
						}
					}

					List<CtTaggableObject> aListOfObjects_Original = new ArrayList<CtTaggableObject>();
					List<CtTaggableObject> aListOfObjects_Previous = new ArrayList<CtTaggableObject>();
					String subId;
					// Each source unit is handed to a placeholder object with a fresh "unit" sub
					// id, and each of its paragraphs to a mock with the same type and id parented
					// to that placeholder. This must happen before the model change, while the old
					// controllers and paragraphs still exist.
					for( UnTextUnit anUnit : aUnTextUnits ) {
						subId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject anOldUnitObject = UnTaggableSaveObject.createObject( anUnit.getObjectType(), subId, null, null );
						aListOfObjects_Original.add(anOldUnitObject);
						objectListener.notifyObjectTransferred( anUnit, anOldUnitObject );
						
						List<CtTaggableObject> aParagraphs = new ArrayList<CtTaggableObject>();
						anUnit.collectAllParagraphInfos(aParagraphs,true);
						for(CtTaggableObject aParagraph : aParagraphs) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject( aParagraph.getObjectType(), aParagraph.getObjectId(), anOldUnitObject, anOldUnitObject );
							aListOfObjects_Previous.add(aParagraphMockObject);
							objectListener.notifyObjectTransferred( aParagraph, aParagraphMockObject );
						}
					}
					// The model change runs only after every old object has been transferred to
					// its placeholder.
					textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);

					List<CtTaggableObject> aCorrespondingDestinationParagraphArray = new ArrayList<CtTaggableObject>();
					DfController controller  = rootController.getControllerOf(textModelDestination);
					aUnDestination = null;
					if(controller instanceof UnTextUnit) {
						aUnDestination = (UnTextUnit)controller;
					}

					if( aUnDestination != null ) {
						aUnDestination.collectAllParagraphInfos(aCorrespondingDestinationParagraphArray,true);
						objectListener.notifyObjectUnificated( aListOfObjects_Original, aUnDestination );
						// Mocks are paired with destination paragraphs by position only. With 5
						// mocks and 4 destination paragraphs, the first 4 are transferred and the
						// fifth is reported as removed. Extra destination paragraphs get no
						// transfer.
						for(CtTaggableObject aMappingToDestination : aCorrespondingDestinationParagraphArray) {
							if( 0 < aListOfObjects_Previous.size() ) {
								objectListener.notifyObjectTransferred(aListOfObjects_Previous.get(0), aMappingToDestination );
								aListOfObjects_Previous.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aListOfObjects_Previous.size() ) {
							objectListener.notifyObjectsRemoving(aListOfObjects_Previous);
						}
					}

					isDone = true;
				}
				else {
					// Undo of a combine reverses the redo. The destination unit "t" is split back
					// into the units in "f".
					List<CtTaggableObject> aPreviousParagraphArray = new ArrayList<CtTaggableObject>();
					IModel textModelDestination = editor.getPropertyAsModel("t");
					List<?> aTextModels = editor.getPropertyAsList("f");
					DfController controller = rootController.getControllerOf(textModelDestination);
					UnTextUnit aUnUnit = null;
					if(controller instanceof UnTextUnit) {
						aUnUnit = (UnTextUnit)controller;
					}

					if(aUnUnit != null) {
						// The destination's paragraphs and their mocks are collected before the
						// undo, while the combined unit still holds them.
						aUnUnit.collectAllParagraphInfos(aPreviousParagraphArray,true);

						String subId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject aNewUnitObject = UnTaggableSaveObject.createObject( aUnUnit.getObjectType(), subId, null, null );
						List<CtTaggableObject> aParagraphMockArray = new ArrayList<CtTaggableObject>();
						for( CtTaggableObject anExistingParagraph : aPreviousParagraphArray ) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject(anExistingParagraph.getObjectType(), anExistingParagraph.getObjectId(), aNewUnitObject, aNewUnitObject);
							aParagraphMockArray.add(aParagraphMockObject);
						}

						objectListener.notifyObjectTransferred( aUnUnit, aNewUnitObject );
						for( CtTaggableObject aMappingToNewUnit : aParagraphMockArray ) {
							if( 0 < aPreviousParagraphArray.size() ) {
								objectListener.notifyObjectTransferred( aPreviousParagraphArray.get(0), aMappingToNewUnit );
								aPreviousParagraphArray.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aPreviousParagraphArray.size() ) {
							objectListener.notifyObjectsRemoving( aPreviousParagraphArray );
						}

						// The model change runs only after the combined unit and its paragraphs
						// have been moved onto the placeholders.
						textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);

						List<CtTaggableObject> aParagraphArray = new ArrayList<CtTaggableObject>();
						List<UnTextUnit> aDestinations = new ArrayList<UnTextUnit>();
						for ( Object anElement : aTextModels ) {
							DfController controller2 = null;
							UnTextUnit unUnit = null;
							// This branch tests for TextModel, while the other branches accept any
							// IModel.
							if(anElement instanceof TextModel) {
								controller2 = rootController.getControllerOf( (TextModel)anElement );
								if(controller2 instanceof UnTextUnit) {
									unUnit = (UnTextUnit)controller2;
									aDestinations.add(unUnit);
									unUnit.collectAllParagraphInfos(aParagraphArray,true);
								}
							}
						}

						objectListener.notifyObjectDivided( aNewUnitObject, aDestinations );

						// The split units' paragraphs are gathered in "f" order, then paired with
						// the mocks by position. Mocks left over are reported as removed.
						for( CtTaggableObject aSourceParagraph : aParagraphArray ) {
							if( 0 < aParagraphMockArray.size() ) {
								objectListener.notifyObjectTransferred( aParagraphMockArray.get(0), aSourceParagraph );
								aParagraphMockArray.remove(0);
							}
							else {
								break;
							}
						}

						if( 0 < aParagraphMockArray.size() ) {
							objectListener.notifyObjectsRemoving( aParagraphMockArray );
						}

						isDone = true;
					}
				}
			}
		}


		// 通知できなかった場合はアンドゥ／リドゥのみ実行
		if( isDone == false ){
			textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);
		}
	}

	// ユニット分割アンドゥ／リドゥ
	public static void performPageTextUnitSeparateUndoOrRedo( boolean isUndo, IModel editor ){
		IModel textUnit = editor.getPropertyAsModel("m");

		if(textUnit == null) {
			return;
		}

		boolean isDone = false;
		NtUnitController rootController = NtEditorWindowController.getInstance().getMainSheet().getCurrentRootUnitController();

		if(rootController!= null) {

			CtObjectListener objectListener = rootController.getObjectListener();

			if(objectListener != null) {

				// Undo of a split mirrors the combine redo. The units in "t" are merged back into
				// "f", and "i" is the split index, or -1 when absent.
				if( isUndo == true ){
					List<UnTextUnit> aUnTextUnits = new ArrayList<UnTextUnit>();
					List aTextModels = editor.getPropertyAsList("t");
					IModel textModelDestination = editor.getPropertyAsModel("f");
					int targetIndex = editor.getPropertyAsInt("i",-1);
					UnTextUnit aUnDestination = null;

					for ( Object anElement : aTextModels ) {
						DfController controller	= null;
						if(anElement instanceof IModel) {
							controller	= rootController.getControllerOf((IModel)anElement);
							if(controller instanceof UnTextUnit) {
								aUnTextUnits.add((UnTextUnit)controller);
							}
						}
					}

					List<CtTaggableObject> aListOfObjects_Original = new ArrayList<CtTaggableObject>();
					List<CtTaggableObject> aListOfObjects_Previous = new ArrayList<CtTaggableObject>();
					String subId;
					for( UnTextUnit anUnit : aUnTextUnits ) {
						subId = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject anOldUnitObject = UnTaggableSaveObject.createObject( anUnit.getObjectType(), subId, null, null );
						aListOfObjects_Original.add(anOldUnitObject);
						objectListener.notifyObjectTransferred( anUnit, anOldUnitObject );

						List<CtTaggableObject> aParagraphs = new ArrayList<CtTaggableObject>();
						anUnit.collectAllParagraphInfos(aParagraphs,true);
						for(CtTaggableObject aParagraph : aParagraphs) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject( aParagraph.getObjectType(), aParagraph.getObjectId(), anOldUnitObject, anOldUnitObject );
							aListOfObjects_Previous.add(aParagraphMockObject);
							objectListener.notifyObjectTransferred( aParagraph, aParagraphMockObject );
						}
					}

					// The mock at index i+1 is dropped and reported removed, so the remaining
					// mocks line up by position with the merged unit's paragraphs. For i = 2, the
					// fourth mock is removed. An index past the end leaves the list as it is.
					if( -1 != targetIndex ) {
						int actualIndex = targetIndex + 1;
						if( actualIndex < aListOfObjects_Previous.size() ) {
							CtTaggableObject toDelete = aListOfObjects_Previous.get(actualIndex);
							aListOfObjects_Previous.remove(actualIndex);
							objectListener.notifyObjectRemoving( toDelete );
						}
					}

					textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);


					List<CtTaggableObject> aCorrespondingDestinationParagraphArray = new ArrayList<CtTaggableObject>();
					DfController controller  = rootController.getControllerOf(textModelDestination);
					aUnDestination = null;
					if(controller instanceof UnTextUnit) {
						aUnDestination = (UnTextUnit)controller;
					}

					if( aUnDestination != null ) {
						aUnDestination.collectAllParagraphInfos(aCorrespondingDestinationParagraphArray,true);
						objectListener.notifyObjectUnificated( aListOfObjects_Original, aUnDestination );
						for(CtTaggableObject aMappingToDestination : aCorrespondingDestinationParagraphArray) {
							if( 0 < aListOfObjects_Previous.size() ) {
								objectListener.notifyObjectTransferred(aListOfObjects_Previous.get(0), aMappingToDestination );
								aListOfObjects_Previous.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aListOfObjects_Previous.size() ) {
							objectListener.notifyObjectsRemoving(aListOfObjects_Previous);
						}
					}

					isDone = true;
				}
				else {
					List<CtTaggableObject> aPreviousParagraphArray = new ArrayList<CtTaggableObject>();
					IModel textModelDestination = editor.getPropertyAsModel("f");
					List<?> aTextModels = editor.getPropertyAsList("t");
					int targetIndex  = editor.getPropertyAsInt("i",-1);
					DfController controller = rootController.getControllerOf(textModelDestination);
					UnTextUnit aUnUnit = null;
					if(controller instanceof UnTextUnit) {
						aUnUnit = (UnTextUnit)controller;
					}

					if(aUnUnit != null) {
						aUnUnit.collectAllParagraphInfos(aPreviousParagraphArray,true);

						// 分割位置にダミーの要素を挿入する
						if( -1 != targetIndex ) {
							int actualIndex = targetIndex + 1;
							if( actualIndex <= aPreviousParagraphArray.size() ) {
								String subId  = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
								UnTaggableSaveObject phantomObject = UnTaggableSaveObject.createObject( CtObjectType.CT_OBJTYPE_ELEM, subId, null, null );
								aPreviousParagraphArray.add(actualIndex,phantomObject);
							}
						}

						String subId  = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
						UnTaggableSaveObject aNewUnitObject = UnTaggableSaveObject.createObject( aUnUnit.getObjectType(), subId, null, null );
						List<CtTaggableObject> aParagraphMockArray = new ArrayList<CtTaggableObject>();
						for( CtTaggableObject anExistingParagraph : aPreviousParagraphArray ) {
							UnTaggableSaveObject aParagraphMockObject = UnTaggableSaveObject.createObject(anExistingParagraph.getObjectType(), anExistingParagraph.getObjectId(), aNewUnitObject, aNewUnitObject);
							aParagraphMockArray.add(aParagraphMockObject);
						}

						// The unit and its paragraphs, now including the inserted element, are
						// transferred to the placeholders before the model is changed.
						objectListener.notifyObjectTransferred( aUnUnit, aNewUnitObject );
						for( CtTaggableObject aMappingToNewUnit : aParagraphMockArray ) {
							if( 0 < aPreviousParagraphArray.size() ) {
								objectListener.notifyObjectTransferred( aPreviousParagraphArray.get(0), aMappingToNewUnit );
								aPreviousParagraphArray.remove(0);
							}
							else {
								break;
							}
						}
						if( 0 < aPreviousParagraphArray.size() ) {
							objectListener.notifyObjectsRemoving( aPreviousParagraphArray );
						}

						textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);

						List<CtTaggableObject> aParagraphArray = new ArrayList<CtTaggableObject>();
						List<UnTextUnit> aDestinations = new ArrayList<UnTextUnit>();
						for ( Object anElement : aTextModels ) {
							DfController controller2 = null;
							UnTextUnit unUnit = null;
							if(anElement instanceof IModel) {
								controller2 = rootController.getControllerOf( (IModel)anElement );
								if(controller2 instanceof UnTextUnit) {
									unUnit = (UnTextUnit)controller2;
									aDestinations.add(unUnit);
									unUnit.collectAllParagraphInfos(aParagraphArray,true);
								}
							}
						}

						objectListener.notifyObjectDivided( aNewUnitObject, aDestinations );
						for( CtTaggableObject aSourceParagraph : aParagraphArray ) {
							if( 0 < aParagraphMockArray.size() ) {
								objectListener.notifyObjectTransferred( aParagraphMockArray.get(0), aSourceParagraph );
								aParagraphMockArray.remove(0);
							}
							else {
								break;
							}
						}

						if( 0 < aParagraphMockArray.size() ) {
							objectListener.notifyObjectsRemoving( aParagraphMockArray );
						}

						isDone = true;
					}
				}
			}
		}
		// 通知できなかった場合はアンドゥ／リドゥのみ実行
		if( isDone == false ){
			textUnit.getModelManager().callUndoPerformer(textUnit, isUndo);
		}

	}


	/**
	 * Paragraphs are appended to aRetParagraphs; the list is never cleared. Passing true always
	 * rebuilds the line table first. Nothing is added when there is no paragraph table or the
	 * content is empty.
	 */
	public void collectAllParagraphInfos(List<CtTaggableObject> aRetParagraphs,boolean isUpdateQueue) {

		if(isUpdateQueue || getTextModel().getLineTable().needsReconstruct) {
			getTextModel().reconstructLineTable();
		}
		if(getTextModel().getParagraphTable() == null) {
			return;
		}
		if(getTextModel().isContentEmpty() == true) {
			return;
		}
		// The range is marked non-empty and select-all so every paragraph of the document is
		// returned, not just the current selection.
		TextRange aWholeRange = new TextRange(getTextModel().beginningOfDocument(),getTextModel().endOfDocument());
		aWholeRange.setEmpty(false);
		aWholeRange.setSelectedAll(true);
		aRetParagraphs.addAll(getTextModel().selectedParagraphInfos(aWholeRange));
	}

	public void commandInsertBulletedList() {

		// 記号リストダイアログボックス表示
		final SelectBulletedListChar dlg = new SelectBulletedListChar();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean clickButtonIsDone) {
				if (clickButtonIsDone) {
					MutableParagraphStyle mutStyle = new MutableParagraphStyle();
					mutStyle.setBulletedChar(dlg.getBulletedChar());
					// Only the list kind and bullet character are overwritten; other paragraph
					// attributes are kept.
					getTextModel().putParagraphStyle(mutStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind, ParagraphStyle.OverwriteFlag.BulletedListChar), null);
				}		
			}
		});
		dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(), "SelectBulletedListChar");
	}
	
	public void commandInsertBulletedListNumbered() {

		// 番号リストダイアログボックス表示
		final SelectBulletedListNumberedKind dlg = new SelectBulletedListNumberedKind();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean clickButtonIsDone) {
				if (clickButtonIsDone) {
					MutableParagraphStyle mutStyle = new MutableParagraphStyle();
					mutStyle.setListKind(ParagraphStyle.ListKind.NumberedList);
					mutStyle.setNumberedListKind(dlg.getNumberedListKind());
					// Only the list kind and numeral kind are overwritten.
					getTextModel().putParagraphStyle(mutStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind, ParagraphStyle.OverwriteFlag.NumeralListKind), null);
				}		
			}
		});
		dlg.show(getEditorDelegate().getActivity().getSupportFragmentManager(), "SelectBulletedListNumberedKind");
	}
	
	public void commandBulletedListLevelDemote() {
		getTextModel().demoteParagraphListLevel();
	}

	public void commandBulletedListLevelPromote() {
		getTextModel().promoteParagraphListLevel();
	}

	public void commandBulletedListRemove() {
		// A fresh default style written with the list kind and bullet flags resets those fields,
		// which removes the list formatting.
		MutableParagraphStyle mutStyle = new MutableParagraphStyle();
		getTextModel().putParagraphStyle(mutStyle, EnumSet.of(ParagraphStyle.OverwriteFlag.ListKind, ParagraphStyle.OverwriteFlag.BulletedListChar), null);
	}

	/** 以下は各種モードのキャンセルを行うヘルパメソッドです */
	enum CancelModeType {
		Menu,
		MenuAndStrokeReedit,
	};

	/**
	 * The context menu is cleared for both types. Only MenuAndStrokeReedit also leaves stroke
	 * reedit mode.
	 */
	private void cancelMode(CancelModeType cancelModeType) {
		boolean isEnableStrokeReedit = false;
		boolean isEnableContextMenu = true;

		switch (cancelModeType) {
		case Menu: isEnableContextMenu = true; break;
		case MenuAndStrokeReedit: isEnableStrokeReedit = true; isEnableContextMenu = true; break;
		}
		
		if (isEnableStrokeReedit == true) {
			leaveStrokeReeditModeLaterIfNeeded();
		}
		if (isEnableContextMenu == true) {
			clearContextMenu();
		}
	}

	private MazecAction mazecAction = null;
	private boolean isStrokeReditMode = false;

	@Override
	public MazecAction getMazecAction() {

		// This is created lazily and stays null until _viewForSI is set.
		if(mazecAction == null) {
			if(_viewForSI != null) {
				mazecAction = new MazecAction(_viewForSI);
			}
		}

		return mazecAction;
	}

	private boolean isSupportReedit() {
		return _isSupportReedit;
	}

	@Override	
	public void setSupportReedit(boolean isSupport) {
		_isSupportReedit = isSupport;
	}

	/**
	 * Pending modes use the negative value of their active mode, so a sign flip switches between
	 * them. ReNone is 0 and never counts as pending.
	 */
	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		RePendingReedit(-1),
		RePendingReconvert(-2);

		private int _value;
		private ReeditMode(int anIntValue) { _value = anIntValue; }

		public int toIntValue() { return _value; } 
		/**
		 * This returns null for a value with no matching mode.
		 */
		public static ReeditMode fromIntValue(int anIntValue) {
			ReeditMode[] typeValues = ReeditMode.values();
			for (ReeditMode typeValue : typeValues) {
				if (typeValue.toIntValue() == anIntValue) {
					return typeValue;
				}
			}
			return null;
		}
	};

	ReeditMode _reeditMode;
	TextPosition _fromPosOnSearchNextReeditRange;
	TextRange _lastCandidateRangeForConvert;

	/**
	 * The mode is set before searching, and it is reset to ReNone when no stroke range is found.
	 */
	private void enterStrokeReeditMode(final ReeditMode reeditMode) {

		NtEditorWindowController.getInstance().showSoftInput(_viewForSI);
		_reeditMode = reeditMode;

		// 選択範囲を取得
		TextRange selectedTxtRange = this.getTextModel().getSelectedTextRange();

		// 選択範囲内の連続したストロークを検索
		TextRange txtRange = searchFirstContinualStrokesInRange(selectedTxtRange);
		// 範囲内に無い場合は選択開始位置以降から検索
		if (txtRange == null) {
			// When the selection contains no strokes, the search continues forward from the
			// selection start.
			txtRange = searchNextStrokesFromPosition(selectedTxtRange.getStart(), false);
		}
		if (txtRange != null) {

			// 再変換モードなら同時に再変換を開始する。
			if (ReeditMode.Reconvert == reeditMode) {
				// Reconvert starts here, before the range is recorded and the strokes are sent.
				this.startReconvertTask(txtRange);
			}

			_lastCandidateRangeForConvert = txtRange;
			this.getMazecAction().setStrokeReedit(true);
			isStrokeReditMode = true;
			sendStrokesInRange(txtRange);
		} else {
			_reeditMode = ReeditMode.ReNone;
		}
	}

	private boolean leaveStrokeReeditMode() {

		// This returns false without changing anything while a reconvert cancel is in progress,
		// which prevents re-entry from that cancel.
		if(_duringCancelReconvertTask) {
			return false;
		}

		// Pending reconvert work is cancelled only when undo data for it was saved.
		if (isStrokeReconvertMode() && _undoDatasForReconvert != null) {
			this.cancelReconvertTask();
		}

		// A pending mode survives leaving, so it can be switched back to active later. Active
		// modes reset to ReNone.
		if(!reeditModeIsPending(_reeditMode)) {
			_reeditMode = ReeditMode.ReNone;
		}
		_fromPosOnSearchNextReeditRange = null;
		_lastCandidateRangeForConvert = null;

		// The return value is true only if reedit mode was actually active and has now been left.
		if (isStrokeReeditMode()) {
			this.getMazecAction().setStrokes(null);
			this.getMazecAction().setStrokeReedit(false);
			isStrokeReditMode = false;
			return true;
		} else {
			return false;
		}
	}

	private static boolean reeditModeIsPending(ReeditMode reeditMode) {
		int intVal = reeditMode.toIntValue();
		return intVal < 0;
	}

	/**
	 * Reedit and RePendingReedit map to each other (1 and -1), and so do Reconvert and
	 * RePendingReconvert (2 and -2). ReNone maps to itself.
	 */
	private static ReeditMode switchReeditPendingMode(ReeditMode reeditMode) {
		int intVal = reeditMode.toIntValue();
		return ReeditMode.fromIntValue(-intVal);
	}

	/**
	 * Both the active and the pending reconvert modes count as reconvert.
	 */
	private static boolean isReconvertMode(ReeditMode reeditMode) {
		return (ReeditMode.Reconvert == reeditMode || ReeditMode.RePendingReconvert == reeditMode);
	}

	public boolean isStrokeReconvertMode() {
		return isStrokeReeditMode() && isReconvertMode(_reeditMode);
	}

	public boolean isStrokeReeditMode() {
		return isStrokeReditMode;
	}

	/**
	 * This does nothing outside reedit mode. When no further candidate is found, reedit mode is
	 * left.
	 */
	private void reeditNextStrokes() {
		if (!isStrokeReeditMode()) {
			return;
		}

		// 次に編集する候補を取得
		TextRange nextTxtRange = searchNextStrokesFromPosition(_fromPosOnSearchNextReeditRange, true);

		// reconvertモード時、現在の候補範囲と次の候補範囲が同位置の場合は次の候補が無いとみなす。
		if (nextTxtRange != null && isStrokeReconvertMode() && _lastCandidateRangeForConvert.getStart().compareTo(nextTxtRange.getStart()) == 0 && _lastCandidateRangeForConvert.getEnd().compareTo(nextTxtRange.getEnd()) == 0) {
			nextTxtRange = null;
		}

		if (nextTxtRange != null) {
			// 再変換モードなら再変換を開始する
			if (isStrokeReconvertMode()) {
				this.startReconvertTask(nextTxtRange);
			}

			// 再編集に入る。
			sendStrokesInRange(nextTxtRange);
			// The candidate is recorded after sending, so the next comparison sees this range.
			_lastCandidateRangeForConvert = nextTxtRange;
		} else {
			leaveStrokeReeditMode();
		}
	}

}
