/*
 * Finds the next or previous model to search by walking the model tree in document order and
 * wrapping around at the ends, then moves the note's page, focus and highlight to a hit. Both
 * public walks (getNextModel and getPrevModel) ask an optional handler to accept each candidate
 * and drop models outside the current collaboration layer mode. For each accepted model they ask
 * the shared NtTextSearchContext to temporarily restore its page and set its layer visibility. The
 * context holds the one restored page until it moves to another page or endSearchContext undoes
 * the changes, so callers should end it when the search finishes.
 * changeCurrentPageAndSetFocusWithNoteController shows a hit, jumping pages first when needed, and
 * always routes through processAfterSearchTextWithResult to refocus the search bar and report a
 * miss.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtTextSearchUtil {
	/**
	 * Searches the whole tree: the walk is bounded by the root model of startModel's model
	 * manager.
	 */
	public static IModel getNextModel(IModel startModel, INtTextSearchUtilHandler handler, final NtTextSearchContext context) {
		IModel model = startModel.getModelManager().getRootModel();
		return getNextModel(startModel, model, handler, context);
	}
	
	/**
	 * Each step is a pre-order move from getNextModel(model, searchTopModel), and the first
	 * candidate passing every filter is returned. For example, with root R over children A and B
	 * and start A, the walk visits B, then R (B has no sibling, so the ancestor climb ends at R),
	 * then A again. A is then returned if it passes the filters, because the loop condition is
	 * only checked after a rejection; otherwise the result is null. startModel is expected to lie
	 * under searchTopModel.
	 */
	public static IModel getNextModel(IModel startModel, IModel searchTopModel, INtTextSearchUtilHandler handler, final NtTextSearchContext context) {
		IModel model = startModel;
		
		do {
			model = getNextModel(model, searchTopModel);
			if ( model == null ) continue;
			
			TextSearchCheckResult result = null;
			if ( handler != null ) result = (TextSearchCheckResult)handler.textSearchCheckModel(model);
			// A handler result with hasSearchModel false rejects the model, while a null result
			// accepts it.
			if ( result != null && !result.hasSearchModel ) continue;
			
			if ( !belongCurrentEditState(model) ) continue;
			if ( belongInvisibleFrontCoverPage(model) ) continue;
			// The page is restored unless the handler already did so, which it signals with
			// checkRestorePage true. Without a context, no page is restored.
			if ( context != null && (result == null || !result.checkRestorePage) ) {
				context.checkPurgedAndRestorePage( getPageModelFromPageInnerModel(model) );
			}
			
			return model;
		} while ( model != startModel && !context.isSearchCancelled() );

		return null;
	}
	
	/**
	 * Walks in reverse pre-order from startModel with the same filters and page restoring as the
	 * forward walk. It is not bounded by a top model: stepping back from the root wraps to the
	 * deepest last descendant of the tree.
	 */
	public static IModel getPrevModel(IModel startModel, INtTextSearchUtilHandler handler, final NtTextSearchContext context) {
		IModel model = startModel;
		do {
			model = getPrevModel(model);
			if ( model == null ) continue;
			
			TextSearchCheckResult result = null;
			if ( handler != null ) result = (TextSearchCheckResult)handler.textSearchCheckModel(model);
			if ( result != null && !result.hasSearchModel ) continue;
			
			if ( !belongCurrentEditState(model) ) continue;
			if ( belongInvisibleFrontCoverPage(model) ) continue;
			if ( context != null && (result == null || !result.checkRestorePage) ) {
				context.checkPurgedAndRestorePage( getPageModelFromPageInnerModel(model) );
			}
			return model;
		} while ( model != startModel && !context.isSearchCancelled() );
		
		return null;
	}
	
	/**
	 * Descends through last children until a model has none. A model without children is returned
	 * unchanged.
	 */
	public static IModel getLastChildModel(IModel model) {
		IModel lastchild = null;
		do {
			lastchild = (IModel)model.getLastChild();
			if ( lastchild != null ) {
				model = lastchild;
			} else {
				break;
			}
		} while ( lastchild != null );
		
		return model;
	}
	
	/**
	 * Shows a search hit in model at range and clears the highlight left in fromModel. If model
	 * lies on another page, it jumps there with CMD_PAGE_JUMP and defers the focusing to the
	 * jump's completion block. Otherwise it focuses the unit, or only highlights it, on the
	 * current page. Nothing happens when model has no page ancestor.
	 */
	public static void changeCurrentPageAndSetFocusWithNoteController(final NtNoteController noteController, final IModel model, final NtTextSearchPosition range, final IModel fromModel, final NtTextSearchInUnitModelFactory textSearchFactory) {
		final IModel pageModel = getPageModelFromPageInnerModel(model);
		if ( pageModel == null ) return;
		
		// Before leaving the current page, NtSearchTextWordChangeEventContext is broadcast to its
		// descendants.
		if ( noteController.getCurrentPage().getModel().equalsToModel(pageModel) == false ) {
			noteController.getCurrentPage().broadcastEventToDescendent( new NtSearchTextWordChangeEventContext(), false );
			
			NtPageController pageController = null;
			DfController controller = noteController.getDocument().getControllerOf(pageModel);
			if ( controller != null && controller instanceof NtPageController ) pageController = (NtPageController)controller;
			// When the target page has no NtPageController, no jump is made and no post-processing
			// runs.
			if ( pageController != null ) {
				int pageIndex = pageController.getPageIndex();
				// The block runs when the page jump completes, and it schedules the focus work on
				// the UI thread after a delay of 500.
				Runnable completionBlock = new Runnable() {
					@Override
					public void run() {
						CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								// In view and laser modes nothing is focused or highlighted here,
								// but post-processing still runs. A missing unit controller also
								// skips focusing.
								if ( noteController.getEditMode() == NtDocument.EditMode.VIEWMODE ||
									 noteController.getEditMode() == NtDocument.EditMode.LASERMODE ) {
								}
								else {
									NtUnitController unitController = null;
						            DfController controller = noteController.getDocument().getControllerOf(model);
						            if ( controller != null && controller instanceof NtUnitController ) unitController = (NtUnitController)controller;
									
						            if ( unitController == null ) {
									}
									else {
										// Each check runs only while the previous ones passed.
										// Focus needs the unit to accept focus and not be marked
										// noFocusing, and needs an editable edit layer. A text
										// unit also needs CMD_CAN_NOTEMODE_TEXT to be surely
										// enabled. Finally, the unit must sit on the current
										// page's current layer.
										boolean canFocus = unitController.canFocus();
										
										if ( canFocus ) canFocus = !unitController.noFocusing();

										if ( canFocus ) canFocus = noteController.isEditLayerEditable();
										
										if ( canFocus ) {
											if ( unitController instanceof UnTextUnit ) {
												canFocus = noteController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT);
											}
										}
										if ( canFocus ) canFocus = unitController.layerController() == noteController.getCurrentPage().getCurrentLayer();

										// Clear the highlight left in the previous unit
										if ( fromModel != null && fromModel != model ) {
										    INtTextSearchInUnitModelProvider fromProvider = textSearchFactory.getProvider(fromModel);
										    if ( fromProvider != null ) {
										    	NtUnitController fromUnitController = null;
								            	DfController controller2 = noteController.getControllerOf(fromModel);
								            	if ( controller2 != null && controller2 instanceof NtUnitController ) fromUnitController = (NtUnitController)controller2;
												// The old highlight is cleared only when the
												// previous provider shows hits as highlight only, or
												// cannot focus its unit. Otherwise the old selection
												// is left as it is.
												if ( fromProvider.alwaysHightlightOnly() || 
													 (fromUnitController != null && fromProvider.highlightNotCanFocus(fromUnitController)) ) {
													fromProvider.setHighlightTextRange(fromModel, null);
												}
										    }
										}
										
										INtTextSearchInUnitModelProvider currentProvider = textSearchFactory.getProvider(model);
										if ( canFocus ) {
											// The provider can veto focusing for this unit, which
											// turns the result into a highlight only.
											if ( currentProvider != null && currentProvider.highlightNotCanFocus(unitController) ) {
												canFocus = false;
											}
										}

										if ( canFocus ) {
											NtEditorWindowController.getInstance().hideDetailWindow(false);
											noteController.requestSetFocus(unitController);
											
											// The selection is set in a later UI-thread task,
											// after requestSetFocus has been issued.
											if ( currentProvider != null ) {
												Runnable runnable = new Runnable() {
													@Override
													public void run() {
														currentProvider.setSelectedRange(model, range);
													}
												};
												CmTaskManager.getInstance().safeRunOnUIThread(runnable);
											}
										}
										else {
											// Without focus the hit is only highlighted, and the
											// soft keyboard of any focused text unit is hidden.
											if ( currentProvider != null ) currentProvider.setHighlightTextRange(model, range);
											UnTextUnit textUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
											if ( textUnit != null ) {
												NtEditorWindowController.getInstance().hideSoftInput(textUnit.getViewForSoftInput());
											}
										}
									}
								}
	
								// fromModel is passed as null here, so a miss after a page jump
								// does not clear the previous unit's selection in the
								// post-processing.
								processAfterSearchTextWithResult(model, range, null, textSearchFactory);
							}
						}, 500);
					}
				};
				
				// CMD_PAGE_JUMP reads the target page and its completion block from these
				// extended-data keys.
				CmContext context = new CmContext();
				context.setExtData("pageIndex" , pageIndex);
				context.setExtData("completionBlock", completionBlock);
				
				noteController.getCommandManager().execCommand(NtCommand.CMD_PAGE_JUMP, context);
			}
		}
		else {
			if ( noteController.getEditMode() == NtDocument.EditMode.VIEWMODE ||
				 noteController.getEditMode() == NtDocument.EditMode.LASERMODE ) {
			}
			else {
				// The unit focused before the search moves, compared below to decide whether focus
				// must be dropped first.
				NtUnitController prevFocusUnit = noteController.getFocusUnit();
				NtUnitController unitController = null;
	            DfController controller = noteController.getDocument().getControllerOf(model);
	            if ( controller != null && controller instanceof NtUnitController ) unitController = (NtUnitController)controller;
				
                boolean canFocus = unitController.canFocus();
				
				if ( canFocus ) canFocus = !unitController.noFocusing();
					
				if ( canFocus ) canFocus = noteController.isEditLayerEditable();
				
				if ( canFocus ) {
					if ( unitController instanceof UnTextUnit ) {
						canFocus = noteController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT);
					}
				}
				
				// The same checks as the page-jump path, applied here without delay.
				if ( canFocus ) canFocus = unitController.layerController() == noteController.getCurrentPage().getCurrentLayer();

			    INtTextSearchInUnitModelProvider currentProvider = textSearchFactory.getProvider(model);
				if ( canFocus ) {
					if ( currentProvider != null && currentProvider.highlightNotCanFocus(unitController) ) {
						canFocus = false;
					}
				}
				
				// Focus is killed through the app frame only when the hit is in a different unit
				// from the one focused now.
				if ( prevFocusUnit != unitController ) {
					noteController.getAppFrame().requestKillFocus();
				}
				
				// Clear the highlight left in the previous unit
				if ( fromModel != null && fromModel != model ) {
				    INtTextSearchInUnitModelProvider fromProvider = textSearchFactory.getProvider(fromModel);
				    if ( fromProvider != null ) {
				    	NtUnitController fromUnitController = null;
		            	DfController controller2 = noteController.getControllerOf(fromModel);
		            	if ( controller2 != null && controller2 instanceof NtUnitController ) fromUnitController = (NtUnitController)controller2;
						if ( fromProvider.alwaysHightlightOnly() || 
							 (fromUnitController != null && fromProvider.highlightNotCanFocus(fromUnitController)) ) {
							fromProvider.setHighlightTextRange(fromModel, null);
						}
				    }
				}
				
				// The search model and position are stored before the focus request, and the range
				// is selected after it, all in one UI-thread task.
				if ( canFocus ) {
					final NtUnitController fNextUnit = unitController;
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							NtEditorWindowController.getInstance().hideDetailWindow(false);
							
							noteController.setSearchCurrentModel(model);
							noteController.setSearchCurrentPosition(range);
							noteController.requestSetFocus(fNextUnit);
							
							if ( currentProvider != null ) {
								currentProvider.setSelectedRange(model, range);
							}
						}
					};
					CmTaskManager.getInstance().safeRunOnUIThread(runnable);
				}
				else {
					// Highlight-only path: if nothing is focused and the edit layer is editable,
					// focus goes to the root unit controller so that the page keeps a focused
					// unit.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if ( currentProvider != null ) {
						        currentProvider.setHighlightTextRange(model, range);
							}
							
							if ( noteController.getFocusUnit() == null ) {
								if ( noteController.isEditLayerEditable() ) {
									noteController.requestSetFocus(noteController.getCurrentRootUnitController());
								}
							}

							UnTextUnit textUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
							if ( textUnit != null ) {
								NtEditorWindowController.getInstance().hideSoftInput(textUnit.getViewForSoftInput());
							}
						}
					};
					CmTaskManager.getInstance().safeRunOnUIThread(runnable);
				}
			}
			
			// Unlike the page-jump path, this passes fromModel so that a miss can clear its
			// selection.
			processAfterSearchTextWithResult(model, range, fromModel, textSearchFactory);
		}
	}
	
	/**
	 * Shows the not-found message box on failure.
	 */
	public static void processAfterSearchTextWithResult(final IModel model, final NtTextSearchPosition range, final IModel fromModel, final NtTextSearchInUnitModelFactory textSearchFactory) {
		processAfterSearchTextWithResult(model, range, fromModel, true, textSearchFactory);
	}
	
	/**
	 * A hit counts as found only when both model and range are non-null. The work happens in three
	 * UI-thread tasks posted in order: refocus the search field, show a not-found dialog (when
	 * enabled), then adjust the text selection.
	 */
	public static void processAfterSearchTextWithResult(final IModel model, final NtTextSearchPosition range, final IModel fromModel, boolean displayMessageBox, final NtTextSearchInUnitModelFactory textSearchFactory) {
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		final NtNoteController noteController = windowController.getMainSheet();
		
		final INtEditor editorPage = ( noteController != null ) ? noteController.getEditorDelegate() : null;
		final NtSearchTextBar searchTextBar = ( editorPage != null ) ? editorPage.getSearchTextBar() : null;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if ( searchTextBar != null ) {
					searchTextBar.setSearchWordInputFocus();
				}
			}
		};
		// Posted before the null check below, so the search field regains focus even without a
		// main sheet.
		CmTaskManager.getInstance().safeRunOnUIThread(runnable);
		
		if ( noteController == null ) return;

		final boolean success = (model != null && range != null);

		// In view and laser modes the stored search position is left untouched and the page is
		// told about the change. Otherwise model and range are stored, so a miss stores nulls.
		if ( noteController.getEditMode() == NtDocument.EditMode.VIEWMODE ||
			 noteController.getEditMode() == NtDocument.EditMode.LASERMODE ) {
			noteController.getCurrentPage().broadcastEventToDescendent( new NtSearchTextWordChangeEventContext(), false );
		}
		else {
			noteController.setSearchCurrentModel(model);
			noteController.setSearchCurrentPosition(range);
		}
		// The dialog goes through the viewport's queue and needs an editor page for its activity.
		if ( displayMessageBox && !success ) {
			noteController.getViewport().post(new Runnable() {
				public void run() {
					if ( editorPage != null ) CmUtils.confirmDialog(editorPage.getActivity(), R.string.SearchText_Msg_NotFound, R.string.SEARCH_TEXT_MENU, null);
				}
			});
		}
		runnable = new Runnable() {
			@Override
			public void run() {
				// Runs after the search-bar focus request posted above, and changes the selection
				// only while the search bar keeps focus. Without a search bar nothing is changed.
				if ( searchTextBar == null || !searchTextBar.hasSearchWordInputFocus() ) return;
				if ( noteController.getEditMode() == NtDocument.EditMode.VIEWMODE ||
					 noteController.getEditMode() == NtDocument.EditMode.LASERMODE ) {
					// do nothing
				}
				// On a miss in text tool mode, clearing the focused text unit's selection is
				// enough. Otherwise the previous unit's selection and highlight are both cleared
				// through its provider.
				if ( !success ) {
					boolean processed = false;
					if ( noteController.getToolMode() == NtDocument.ToolMode.TEXT ) {
						NtUnitController unitController = (NtUnitController)noteController.getFocusUnit();
                        UnTextUnit textUnit = ( unitController != null && unitController instanceof UnTextUnit) ? (UnTextUnit)unitController : null;
                        if ( textUnit != null ) {
							textUnit.commandClearSelect();
							processed = true;
                        }
					}
					
					if ( !processed ) {
                        if ( fromModel != null && textSearchFactory!=null ) {
                            INtTextSearchInUnitModelProvider currentProvider = textSearchFactory.getProvider(fromModel);
                            if ( currentProvider != null ) {
                                currentProvider.setSelectedRange(fromModel, null);
                                currentProvider.setHighlightTextRange(fromModel, null);
                            }
                        }
					}
				}
				else {
					// On a hit, the soft keyboard is shown only if the focused text unit still
					// holds focus.
					if ( noteController.getToolMode() == NtDocument.ToolMode.TEXT ) {
						NtUnitController unitController = (NtUnitController)noteController.getFocusUnit();
	                    UnTextUnit textUnit = ( unitController != null && unitController instanceof UnTextUnit) ? (UnTextUnit)unitController : null;
	                    if ( textUnit != null && textUnit.hasFocus() ) {
	                        textUnit.focusToViewForSoftInputAndShowSoftInput();
						}
					}
				}
			}
		
		};
		CmTaskManager.getInstance().safeRunOnUIThread(runnable);
	}
	
	/**
	 * Finds the nearest ancestor, or model itself, whose !type is $layer. During collaboration,
	 * private layers match only PRIVATE mode and non-private layers match only COLLABO mode.
	 * Returns true when there is no window controller, no layer ancestor, or no collaboration.
	 * collaboMode() is called only when collaboManager is non-null.
	 */
	public static boolean belongCurrentEditState(IModel model) {
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		if ( windowController == null ) return true;
		boolean result = true;
			
		boolean isCollabo = false;
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        // isCollabo and collaboType are read once, before the ancestor walk.
        if ( collaboManager != null && collaboManager.isCollabo() ) isCollabo = true;
		
		NsCollaboManager.CollaboMode collaboType = ( collaboManager != null ) ? collaboManager.collaboMode() : null;
		
		IModel layerModel = model;
		while ( layerModel != null ) {
			String type = layerModel.getPropertyAsString("!type");
			// Models without a !type, or with a type other than $layer, are passed over by moving
			// to their parent.
			if ( type == null || !"$layer".equals(type) ) {
				layerModel = layerModel.getParent();
				continue;
			}
			
			if ( isCollabo ) {
				String layerType = layerModel.getPropertyAsString("layerType");
				boolean isPrivate = "system:private".equals(layerType);
				
				if ( NsCollaboManager.CollaboMode.PRIVATE == collaboType && !isPrivate ) {
					result = false; 
				}
				else if ( NsCollaboManager.CollaboMode.COLLABO == collaboType && isPrivate ) {
					result = false;
				}
			}
			
			// Only the nearest layer ancestor is judged; outer layers are never checked.
			break;
		}
		
		return result;
	}
	
	/**
	 * Climbs parents until a model of type $page is found. The climb also stops at a model whose
	 * type is null and returns that model, which is not a page. It returns null when no ancestor
	 * is a page.
	 */
	public static IModel getPageModelFromPageInnerModel(IModel innerModel) {
		IModel model = innerModel;
		while ( model != null && model.getModelType() != null && !"$page".equals(model.getModelType()) ) {
			model = model.getParent();
		}
		return model;
	}
	
	/**
	 * Searches the whole tree under the root of the model's model manager.
	 */
	public static IModel getNextSearchResultModel(IModel model, NtTextSearchInUnitModelFactory textSearchFactory, final NtTextSearchContext context) {
		IModel searchTopModel = model.getModelManager().getRootModel();
		return getNextSearchResultModel(model, searchTopModel, textSearchFactory, context);
	}
		
	/**
	 * Uses the same wrapping pre-order walk as getNextModel, but accepts only models whose
	 * provider reports a last highlight range. It applies no edit-state filter and restores no
	 * page. startModel itself can be returned after a full cycle.
	 */
	public static IModel getNextSearchResultModel(IModel startModel, IModel searchTopModel, NtTextSearchInUnitModelFactory textSearchFactory, final NtTextSearchContext context) {
		IModel model = startModel;
		do {
			model = getNextModel(model, searchTopModel);
			if ( model == null ) continue;
			
			INtTextSearchInUnitModelProvider checkProvider = textSearchFactory.getProvider(model);
			if ( checkProvider == null ) continue;
			if ( checkProvider.lastHighlightTextRange(model) == null ) continue;
			
			return model;
		} while ( model != startModel && !context.isSearchCancelled() );
		
		return null;
	}
	
	/**
	 * Depth-first: a leaf answers through its provider, and a leaf without a provider counts as
	 * false. A model with children is judged only by its descendants, never by its own provider.
	 * The walk stops at the first child subtree that reports highlighted text.
	 */
	public static boolean hasHighlightTextInChildModels(IModel model, NtTextSearchInUnitModelFactory textSearchFactory) {
		IModel child = model.getFirstChild();

		if ( child == null ) {
			// Leaf model: ask its provider
			INtTextSearchInUnitModelProvider provider = textSearchFactory.getProvider(model);
			if ( provider != null ) {
				return provider.hasHighlightText(model);
			}
		}
		else {
			while ( child != null ) {
				if ( hasHighlightTextInChildModels(child, textSearchFactory) ) return true;		
				child = child.getNextSibling();
			}
		}
		
		return false;
	}

	/**
	 * Optional per-model filter for the two public walks. Returning null accepts the model with
	 * default page restoring.
	 */
	public interface INtTextSearchUtilHandler
	{
		abstract public TextSearchCheckResult textSearchCheckModel(IModel model);
	}
	
	public static class TextSearchCheckResult {
		/**
		 * False makes the walk skip the model.
		 */
		public boolean hasSearchModel;
		/**
		 * True means the handler has restored the page itself, so the walk does not call
		 * checkPurgedAndRestorePage.
		 */
		public boolean checkRestorePage;
		public TextSearchCheckResult(boolean anysearch, boolean checkRestore) {
			hasSearchModel = anysearch;
			checkRestorePage = checkRestore;
		}
	}
	
	/**
	 * Holds the one page temporarily restored for the search and the layers whose visibility was
	 * changed. Each change is recorded so that endContextInner can set it back.
	 */
	public static class NtTextSearchContext {
		/**
		 * Set by the first endSearchContext call, so that later calls do not post another
		 * detail-window refresh.
		 */
		boolean _callEndContext = false;
		boolean _searchCancelled = false ;
		/**
		 * Page currently restored. A null value means no page is held, and the next
		 * checkPurgedAndRestorePage call will restore one.
		 */
		IModel _restorePageModel = null;
		ControllerContext _restoreContext = null;
		NtPageController _restorePageController = null;
		/**
		 * Set only when the common layer's visibility was flipped. Undoing then sets it to the
		 * opposite of _visibleCommonLayer.
		 */
		NtLayerController _commonLayerController = null;
		/**
		 * Layers hidden here that were visible before; undoing shows them again.
		 */
		List<NtLayerController> _wasVisiblePersonalLayerArray = null;
		/**
		 * Layers shown here that were hidden before; undoing hides them again.
		 */
		List<NtLayerController> _wasInvisiblePersonalLayerArray = null;

		boolean _visibleCommonLayer = false;
	
		public boolean isSearchCancelled() {
			return _searchCancelled;
		}
		
		public void setSearchCancelled(boolean cancelled) {
			_searchCancelled = cancelled;
		}
		
		/**
		 * Restores pageModel and sets each system layer's visibility to the school output target.
		 * It returns a map from layer id to the visibility it applied. Layers of other types are
		 * not changed and are not in the map.
		 */
		public Map<String, Boolean> checkPurgedAndRestorePage(IModel pageModel) {  
			
			Map<String, Boolean> layerVisibleDic = new HashMap<String, Boolean>();

			// Repeated calls for the page already held do nothing and return an empty map. A null
			// page while one is held does the same.
			if ( _restorePageModel != null ) {
				if ( pageModel == null || _restorePageModel.equalsToModel(pageModel) ) {
					return layerVisibleDic;
				}
			}
			
			// The page held before is given back, with its layer changes undone, before the new
			// page is restored.
			endContextInner();
			NtEditorWindowController windowController = NtEditorWindowController.getInstance();
			NtNoteController noteController = ( windowController != null ) ? windowController.getMainSheet() : null;
			NtDocument document = ( noteController != null ) ? (NtDocument)noteController.getDocument() : null;
			
			// Without a document, _restorePageModel stays null after the reset above, so a later
			// call tries again.
			if ( document == null ) return layerVisibleDic;
			
			Map<String, Object> targetLayerInfo = ScSchoolUtils.outputTargetSchoolLayerInfo();
			// The cast unboxes, so this value must be present in the target layer info.
			_visibleCommonLayer = (Boolean)NsCollaboUtils.GetValue(targetLayerInfo, "visibleCommonLayer");
			Map<String, Boolean> visiblePersonalLayerIdSuffixDic =  (Map<String, Boolean>)NsCollaboUtils.GetValue(targetLayerInfo, "visiblePersonalLayerIdSuffixDic");
			Map<String, Boolean> visibleTeacherPersonalLayerIdSuffixDic =  (Map<String, Boolean>)NsCollaboUtils.GetValue(targetLayerInfo, "visibleTeacherPersonalLayerIdSuffixDic");
			_restoreContext = document.createControllerContext(null);
			_restoreContext.mediaType = ControllerContext.MediaType.MEDIATYPE_NONE;
			
	        DfController controller = document.getControllerOf(pageModel);
			_restorePageController = null;
	        if ( controller != null && controller instanceof NtPageController ) _restorePageController = (NtPageController)controller;
			// The restore context is created even when pageModel has no page controller. In that
			// case no layers are visited and only _restorePageModel is set.
			if ( _restorePageController != null ) _restorePageController.restoreTemporary(_restoreContext);
			
			_wasVisiblePersonalLayerArray = new ArrayList<NtLayerController>();
			_wasInvisiblePersonalLayerArray = new ArrayList<NtLayerController>();
			
			// School page type 0 is the value used when there is no page controller. For personal
			// template layers it means hidden.
			int schoolPageType = ( _restorePageController == null ) ? 0 : _restorePageController.getSchoolPageType();
			
			int numberOfLayers = ( _restorePageController == null ) ? 0 : _restorePageController.getNumberOfLayers();
			for ( int i=0; i<numberOfLayers; i++ ) {
				NtLayerController layerController = _restorePageController.getLayer(i);
				
				if ( "system:common".equals(layerController.getLayerType()) ) {
					// The common layer is recorded only when its visibility actually changes, so
					// undoing never flips a layer that was already right.
					if ( _visibleCommonLayer != layerController.getVisible() ) {
						layerController.setVisible(_visibleCommonLayer);
						_commonLayerController = layerController;
					}
					
					layerVisibleDic.put(layerController.getLayerId(), _visibleCommonLayer);
				}
				else if ( "system:personal".equals(layerController.getLayerType()) ) {
					// Personal, teacher-personal and template layers share the two undo lists.
					// Only layers whose visibility really changed are listed.
					boolean personalLayerVisible = ScSchoolUtils.isOutputTargetPersonalLayerId(layerController.getLayerId(), schoolPageType, visiblePersonalLayerIdSuffixDic);
					if ( personalLayerVisible != layerController.getVisible() ) {
						layerController.setVisible(personalLayerVisible);
						
						if ( personalLayerVisible ) {
							_wasInvisiblePersonalLayerArray.add( layerController );
						}
						else {
							_wasVisiblePersonalLayerArray.add( layerController );
						}
					}
					
					layerVisibleDic.put(layerController.getLayerId(), personalLayerVisible);
				}
				else if ( "system:teacher_personal".equals(layerController.getLayerType()) ) {
					boolean personalLayerVisible = ScSchoolUtils.isOutputTargetTeacherPersonalLayerId(layerController.getLayerId(), visibleTeacherPersonalLayerIdSuffixDic);
					if ( personalLayerVisible != layerController.getVisible() ) {
						layerController.setVisible(personalLayerVisible);
						
						if ( personalLayerVisible ) {
							_wasInvisiblePersonalLayerArray.add( layerController );
						}
						else {
							_wasVisiblePersonalLayerArray.add( layerController );
						}
					}
					
					layerVisibleDic.put(layerController.getLayerId(), personalLayerVisible);
				}
				else if ( "system:personal_template".equals(layerController.getLayerType()) ) {
					// In collaboration, a template layer is shown only to a teacher on a page with
					// a non-zero school type, outside both personal modes. Outside collaboration,
					// a non-zero school page type is enough.
					boolean personalLayerVisible;
					boolean isCollabo = document.isCollabo();
					if ( isCollabo ) {
						ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
						personalLayerVisible = ( schoolManager.isTeacher() && schoolPageType != 0 && !schoolManager.isFeaturedPersonalMode() && !schoolManager.isPersonalMode() ) ?
							true : false;
					}
					else {
						personalLayerVisible = ( schoolPageType != 0 ) ? true : false;	
					}
					if ( personalLayerVisible != layerController.getVisible() ) {
						layerController.setVisible(personalLayerVisible);
						if ( personalLayerVisible ) {
							_wasInvisiblePersonalLayerArray.add( layerController );
						}
						else {
							_wasVisiblePersonalLayerArray.add( layerController );
						}
					}
					
					layerVisibleDic.put(layerController.getLayerId(), personalLayerVisible);
				}
			}
			
			// Recorded even when no page controller was found, so the same page is not processed
			// again.
			_restorePageModel = pageModel;
			
			return layerVisibleDic;
		}
			
		/**
		 * Undoes the recorded visibility changes, then calls turnInTemporary on the page with the
		 * same restore context. It clears all held state, so calling it twice in a row is
		 * harmless.
		 */
		void endContextInner() {
			if ( _restorePageController != null ) {
				if ( _commonLayerController != null ) {
					_commonLayerController.setVisible(!_visibleCommonLayer);
					_commonLayerController = null;
				}
				if ( _wasVisiblePersonalLayerArray != null ) {
					for ( NtLayerController layerController : _wasVisiblePersonalLayerArray ) {
						layerController.setVisible(true);
					}
					_wasVisiblePersonalLayerArray = null;
				}
				if ( _wasInvisiblePersonalLayerArray != null ) {
					for ( NtLayerController layerController : _wasInvisiblePersonalLayerArray ) {
						layerController.setVisible(false);
					}
					_wasInvisiblePersonalLayerArray = null;
				}
				
				_restorePageController.turnInTemporary(_restoreContext);
				_restorePageController = null;
			}
			
			_restoreContext = null;
			_restorePageModel = null;
		}
		
		/**
		 * Ends the search and undoes the restored page. The detail-window refresh is posted only
		 * when _callEndContext was still false, which within this class means only the first call.
		 */
		public void endSearchContext() {
			boolean callEndContext = _callEndContext;
			_callEndContext = true;
			endContextInner();
			if ( callEndContext == false ) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						refreshDetailWindow();
					}
				});
			}
		}
		
		void refreshDetailWindow() {
			NtEditorWindowController.getInstance().refreshDetailWindow();
		}
	}
	
	/**
	 * Always returns false, so the cover-page checks in both walks never skip a model.
	 */
	public static boolean belongInvisibleFrontCoverPage(IModel model) {
		return false;
	}
	
	/**
	 * One reverse pre-order step: to the previous sibling's deepest last descendant, or else to
	 * the parent. From a model without a parent it wraps to that model's deepest last descendant.
	 */
	private static IModel getPrevModel(IModel model) {
		IModel resultModel = null;
		IModel prevModel = model.getPrevSibling();
		if( prevModel != null ) 
			resultModel = getLastChildModel( prevModel );
		else {
			IModel parent = model.getParent();
			if( parent != null )
				resultModel = parent;
			else
				resultModel = getLastChildModel( model );
		}
		return resultModel;
	}
	
	/**
	 * One pre-order step: to the first child, else the next sibling, else the nearest ancestor's
	 * next sibling. A searchTopModel without children maps to itself, which ends the caller's loop
	 * when it started there.
	 */
	private static IModel getNextModel(IModel model, IModel searchTopModel) {
		IModel resultModel = null;
		IModel firstChild = model.getFirstChild();
		if( firstChild != null ) {
	            resultModel = firstChild;
        }
		else {
            if( model == searchTopModel ) {
                resultModel = searchTopModel;
            } 
            else { 
                IModel nextSib = model.getNextSibling();
                if( nextSib != null ) {
                	resultModel = nextSib;
                }
                else {
                	// When no ancestor below the top has a next sibling, this yields the top
                	// model, from which the next step restarts at its first child.
                	resultModel = getParentNextSibModel(model , searchTopModel);
                }
            }
		}
		
        return resultModel;
	}
	
	/**
	 * model must be a descendant of rootModel, since the climb stops only on reaching it.
	 */
	private static IModel getParentNextSibModel(IModel model,IModel rootModel){
		while ((model=model.getParent())!=rootModel) {
			IModel nextSib = model.getNextSibling();
			if(nextSib!=null){
				return nextSib;
			}
		}
		return rootModel;
	}
	
}
