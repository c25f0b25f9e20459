/*
 * Records, per element, a replacement variation for one rubber-band handle, and applies it forward
 * or backward as a command step. setExtraHandleVariation fills m_internalMap before execution.
 * executeAndCreateReverseDirection_ then picks the next or the previous variation by execution
 * type. When the mode requires it, that method first captures the element's current variation into
 * the opposite slot, then applies the chosen value and refreshes the selections that hold changed
 * elements. restoreFromModel_ and saveToModel_ map each entry to one child model. beforeSendModel
 * and afterSendModel reshape the outgoing children around a send and hold the removed values in
 * m_variationMap between the two calls.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DrSetExtraHandleVariationDirection extends DrDirection {

	/**
	 * Property keys of each child model written by the inner class; the element id key is also
	 * read directly by getElementIdFromModel while sending.
	 */
	private static final String MODEL_PROPERTY_ELEMENT_ID			= "i";
	private static final String MODEL_PROPERTY_HANDLE_INDEX			= "h";
	private static final String MODEL_PROPERTY_NEXT_VARIATION		= "n";
	private static final String MODEL_PROPERTY_PREV_VARIATION		= "p";

	/**
	 * Type given to every child model that saveToModel_ creates.
	 */
	private static final String MODEL_TYPE_INTERNAL = "i";

	/**
	 * Model this direction was restored from; while it is non-null, UNDO and REDO write captured
	 * values back into the entries' child models.
	 */
	private IModel										m_model;
	/**
	 * One entry per element id, so only one handle per element is tracked; a later entry for the
	 * same id replaces the earlier one.
	 */
	private HashMap<DrUtId, DrSetExtraHandleVariationInternal>	m_internalMap;
	/**
	 * Supplied by the caller and may be null, in which case no ids are collected; ids of elements
	 * whose handle actually changed are added during execution.
	 */
	private HashSet<DrUtId>								m_updatedElementIds;

	// 協調モードで使用
	private HashMap<DrUtId, Map<String, ?>> m_variationMap;

	/**
	 * Queues one handle change and is allowed only before execution. The owner must be an active
	 * DrElement and the index must be below getHandleCount(); any failed check logs and queues
	 * nothing. Only the next variation is stored here; the previous one is captured from the
	 * element later, in a recording run such as REGISTER.
	 */
	public void setExtraHandleVariation(Map<String, Number> variation, DrOvRubberBandHandleOwner extraHandleOwner, int extraHandleIndex) {
		if (this.wasExecuted() == true) {
			DrUtLogger.error(0, null);
			return;
		}

		if (variation == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if (extraHandleOwner == null) {
			DrUtLogger.error(2, null);
			return;
		}
		if ((extraHandleOwner instanceof DrElement) == false) {
			DrUtLogger.error(3, null);
			return;
		}
		if (extraHandleIndex >= extraHandleOwner.getHandleCount()) {
			DrUtLogger.error(4, null);
			return;
		}
		DrElement elementTmp = (DrElement) extraHandleOwner;
		if (elementTmp.isActive() == false) {
			DrUtLogger.error(5, null);
			return;
		}

		DrSetExtraHandleVariationInternal internalTmp = new DrSetExtraHandleVariationInternal();

		internalTmp.setElementId(elementTmp.uid());
		internalTmp.setHandleIndex(extraHandleIndex);
		internalTmp.setNextVariation(variation);

		// Keyed by element uid, so calling again for the same element discards the earlier handle
		// index and variation.
		m_internalMap.put(internalTmp.elementId(), internalTmp);
	}

	//
	// ------------------
	//  Public accessors
	// ------------------
	//
	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}

	/**
	 * The caller's set is stored by reference, so the caller sees the ids added during execution.
	 */
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		m_updatedElementIds = value;
	}

	//
	// -------------------
	//  Overrided methods
	// -------------------
	//
	@Override
	boolean init_() {
		// Create map
		m_internalMap = new HashMap<>();

		// Return result
		return true;
	}

	@Override
	DrDirectionType type_() {
		return DrDirectionType.SET_EXTRA_HANDLE_VARIATION;
	}

	/**
	 * Runs the queued entries under three flags derived from executionType(): applyNext chooses
	 * next over prev, keepForReverse captures the current value into the opposite slot, and
	 * collectInactive also writes captured values back to child models and prunes entries whose
	 * element is gone. Whatever the mode, it returns this when a reverse is requested, so the same
	 * object serves as its own reverse.
	 */
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean createReverseFlag) {
		// Check active count
		if(m_internalMap.size() == 0) {
			// Nothing queued: no element is touched and no modified flag is set.
			return createReverseFlag ? this : null;
		}

		// Execution process
		boolean applyNext;
		boolean keepForReverse;
		boolean collectInactive;

		// NORMAL applies next only; REGISTER applies next and records prev; UNDO with a model
		// applies prev and writes next back; REVERSE applies prev only; REDO applies next and,
		// with a model, writes prev back.
		switch(this.executionType()) {
			case NORMAL:
				keepForReverse = false;
				collectInactive = false;
				applyNext = true;
				break;

			case REGISTER:
				keepForReverse = true;
				collectInactive = false;
				applyNext = true;
				break;

			case UNDO:
				// Without a model, UNDO has no break and falls through into REVERSE, so it only
				// applies the previous variation.
				if(m_model != null) {
					// TODO : もうちょっと考慮しよう。Modelが装着されていなくてもpreviousが設定されている場合に、modelにsetarするとか
					collectInactive = true; // Undo時はここにフラグを立てる。不要になったElementIdsはここで更新する
					keepForReverse = false;
					applyNext = false;
					break;
				}

			case REVERSE:
				keepForReverse = false;
				collectInactive = false;
				applyNext = false;
				break;

			case REDO:
				keepForReverse = false;
				collectInactive = (m_model != null);		// 通常のRedo時は、Reverse用の情報を保持する
				applyNext = true;
				break;

			default:
				// Unknown execution types change nothing and still return the same value as an
				// empty run.
				DrUtLogger.error(0, null);
				return createReverseFlag ? this : null;
		}

		//====
		// 初期化
		//====
		ArrayList<DrSetExtraHandleVariationInternal> collectInactiveArray;
		// The list exists only in recording modes; in NORMAL and REVERSE, entries whose element is
		// gone are simply skipped and stay in the map.
		if((keepForReverse == true) || (collectInactive == true)) {
			collectInactiveArray = new ArrayList<>();
		} else {
			collectInactiveArray = null;
		}

		// Keyed by selection uid so a selection holding several changed elements is refreshed
		// once.
		Map<DrUtId, DrSelection> updatedSelectionSet = new HashMap<>();

		DrCommandManager commandManager = this.context().commandManager();
		DrElementManager elementManager = this.context().elementManager();

		//====
		// 第1ループ Variation更新
		//====
		DrUtId collaborationId = this.collaborationId();
		// Removal of dead entries is deferred to the second loop so the map is not modified while
		// it is being iterated.
		for (DrSetExtraHandleVariationInternal internalTmp : m_internalMap.values()) {

			//============================================================
			// 協調OPによる更新判定
			//============================================================
			if ( collaborationId != null ) {
				// Local時の実行判定
				if ( this.bySelf() == true && commandManager.checkCurrentCollaborationId(collaborationId) == true ) {
					// 直近のOPか否か判定
					// CollaborationId Checker
					DrUtId latestId = commandManager.getLatestCollaborationIdOfTarget(internalTmp.elementId(), this.type_());
					// A local run of the current collaboration compares its count with the latest
					// one recorded for this element and type. Equal counts mean this is the newest
					// operation, so it runs and the record is cleared. A smaller count means a
					// later operation exists, so the entry is skipped. For example, own count 3
					// against latest 5 skips, and 5 against 5 runs.
					if ( latestId != null ) {
						if ( collaborationId.count() == latestId.count() ) {
							// 直近のOPなのでそのまま実行、管理情報をクリア
							commandManager.setLatestCollaborationIdOfTarget(
									internalTmp.elementId(), this.type_(), null );
						} else if ( collaborationId.count() < latestId.count() ) {
							// 競合によるSkip - 自分より後に実行されたOPが存在する、実行しない、管理情報の更新も行わない
							continue;
						} else {
							// Own count above the recorded one is logged, yet the entry still
							// executes.
							DrUtLogger.error( 1, DrUtIdGenerator.stringFromId(collaborationId));
						}
					} else {
						// No recorded id is logged, yet the entry still executes.
						DrUtLogger.error( 2, DrUtIdGenerator.stringFromId(collaborationId) );
					}
				} else {
					// Remote時の自OPによる実行 - 同様にAddRemove,Eraseによる更新はキャンセル
					commandManager.setLatestCollaborationIdOfTarget(
							internalTmp.elementId(), DrDirectionType.ADD_REMOVE, null );
					// Together with the call above, clears the recorded ADD_REMOVE and ERASE ids
					// for this element for remote runs or a non-current collaboration.
					commandManager.setLatestCollaborationIdOfTarget(
			    			internalTmp.elementId(), DrDirectionType.ERASE, null );
				}
			}

		    //
			// Obtain target element
			//
			DrElement elementTmp = elementManager.getElementById(internalTmp.elementId());

			// A missing element is queued for removal only in recording modes; otherwise the entry
			// is kept for later runs.
			if (elementTmp == null) {
				if(collectInactiveArray != null) {
					collectInactiveArray.add(internalTmp);
				}
				continue;
			}
			if ((elementTmp instanceof DrOvRubberBandHandleOwner) == false) {
				DrUtLogger.error(3,
						DrUtIdGenerator.stringFromId(internalTmp.elementId()));
				continue;
			}
			DrOvRubberBandHandleOwner objectTmp = (DrOvRubberBandHandleOwner) elementTmp;
			// Forward modes apply next and backward modes apply prev.
			Map<String, Number> variationTmp = applyNext ? internalTmp.nextVariation() : internalTmp.prevVariation();
			// prev stays null until a recording forward run or a restored model fills it, so such
			// an entry is logged and skipped.
			if (variationTmp == null) {
				DrUtLogger.error(4,
						DrUtIdGenerator.stringFromId(internalTmp.elementId()));
				continue;
			}

			// Apply variation
			boolean modifiedFlag;

			DrOvRubberBandHandle handleTmp = objectTmp.getHandleAtIndex(internalTmp.handleIndex());
			// If the index no longer yields a handle, the owner's applyUnknownVariation decides
			// whether anything changed, and no current value is captured.
			if (handleTmp != null) {

				// Extract Variation
				boolean variationChanged = false;
				Map<String, Number> currentVariation = objectTmp.getVariationOfHandle(handleTmp);

				// 複数フラグ設定のため、先頭で一括引き受け
				if((keepForReverse == true) || (collectInactive == true)) {
					// Stores the present value in the slot not being applied unless it already
					// equals it; variationChanged marks a real update. For example, REGISTER with
					// a null prev stores the current value as prev, and UNDO stores it as next so
					// a later REDO restores it.
					if(currentVariation != null) {
						if(applyNext) {
							if( internalTmp.prevVariation() == null ||
								objectTmp.checkVariationsEqualityOfHandle(handleTmp, internalTmp.prevVariation(), currentVariation) == false ) {
								internalTmp.setPrevVariation(currentVariation);
								variationChanged = true;
							}

						} else {
							if( internalTmp.nextVariation() == null ||
								objectTmp.checkVariationsEqualityOfHandle(handleTmp, internalTmp.nextVariation(), currentVariation) == false ) {
								internalTmp.setNextVariation(currentVariation);
								variationChanged = true;
							}
						}
					} else {
						DrUtLogger.error(5,
								DrUtIdGenerator.stringFromId(internalTmp.elementId()));
					}

					// Only model-backed UNDO and REDO write the updated slot into the entry's own
					// child model, keeping the stored model in step with the entry.
					if(collectInactive == true) {
						if ( (variationChanged == true) && (internalTmp.model() != null) ) {
							if(applyNext) {
								internalTmp.savePrevVariationToModel(internalTmp.model());
							} else {
								internalTmp.saveNextVariationToModel(internalTmp.model());
							}
						}
					}
				}

				// Select appropriate variation
				if(objectTmp.checkVariationsEqualityOfHandle(handleTmp, variationTmp, currentVariation) == false) {
					// Written only when different, so an unchanged handle sets no modified flags
					// and triggers no selection refresh.
					objectTmp.setVariationOfHandle(handleTmp, variationTmp);
					modifiedFlag = true;
				} else {
					modifiedFlag = false;
				}

			} else {
				// 登録されているReferenceHandleが無効な状態のため、ApplyUnknownVariationを試行
				modifiedFlag = objectTmp.applyUnknownVariation(variationTmp);
			}

			// Each changed element marks both model and canvas as modified and is reported through
			// m_updatedElementIds.
			if(modifiedFlag) {
				// Register selection
				DrSelection selectionTmp = this.context().selectionManager().getSelectionContainsElement(elementTmp);
				if (selectionTmp != null) {
					updatedSelectionSet.put(selectionTmp.uid(), selectionTmp);
				}

				// Send all modified elements
				if (m_updatedElementIds != null) {
					m_updatedElementIds.add(elementTmp.uid());
				}

				// Update flags
				this.setModifiedModel(true);
				this.setModifiedCanvas(true);
			}
		}

		//====
		// 第2ループ - Model消去,ElementId消去
		//====
		if(collectInactiveArray != null) {
			int arraySize = collectInactiveArray.size();

			if(arraySize > 0) {
				// Drops entries whose element was missing; in model-backed UNDO and REDO their
				// child models are also detached so the stored model no longer lists them.
				for(DrSetExtraHandleVariationInternal collectInactiveInternal : collectInactiveArray) {
					m_internalMap.remove( collectInactiveInternal.elementId() );
					if( (collectInactive == true) && (collectInactiveInternal.model() != null) ) {
						DrAcModel.removeChild(collectInactiveInternal.model());
					}
				}
			}
		}

		//====
		// 第3ループ - Selectionの更新
		//====
		if (updatedSelectionSet.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();

			for (DrSelection selectionTmp : updatedSelectionSet.values()) {
				// Update rubber band
				if (selectionTmp.isEditing() == false) {
					// Selections still being edited are left alone.
					selectionManager.updateSelection(selectionTmp);
				}
			}
			updatedSelectionSet.clear();
		}

		// Return result
		return createReverseFlag ? this /* TODO : fix?createReverseDirection() */ : null;
	}

	/**
	 * Rebuilds m_internalMap from the children of model, and each entry keeps its child for later
	 * write-back. Children without an element id are logged and dropped, and for duplicate ids the
	 * last child wins. Keeping the model here enables the write-back paths in execution.
	 */
	@Override
	boolean restoreFromModel_(IModel model) {
		// Retain model
		m_model = model;

		//
		// Restore information
		//
		IModel modelTmp = DrAcModel.firstChild(model);

		while (modelTmp != null) {
			DrSetExtraHandleVariationInternal internalTmp = new DrSetExtraHandleVariationInternal();

			internalTmp.restoreFromModel(modelTmp);

			// Register using DrUtId as hash key
			if (internalTmp.elementId() != null) {
				m_internalMap.put(internalTmp.elementId(), internalTmp);

			} else {
				DrUtLogger.error(0, null);
			}

			modelTmp = DrAcModel.nextSibling(modelTmp);
		}

		// Return result
		return true;
	}

	@Override
	boolean saveToModel_(IModel model) {
		// Writes one typed child per entry in HashMap iteration order, so child order is not tied
		// to the order entries were added.
		for (DrSetExtraHandleVariationInternal internalTmp : m_internalMap.values())
		{
			// Create new model
			IModel modelTmp = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);

			// Write to model
			internalTmp.saveToModel(modelTmp);

			// Add to array
			DrAcModel.addChild(modelTmp, model);
		}

		// Return result
		return true;
	}

	/**
	 * The updated-id set belongs to the caller, so only the reference is dropped and the set
	 * itself is not cleared.
	 */
	@Override
	void destroy_() {
		// Release variation set
		m_model = null;

		if(m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}

		if(m_variationMap != null) {
			m_variationMap.clear();
			m_variationMap = null;
		}

		// Release processed-id set
		m_updatedElementIds = null;
	}

	//
	// ------------
	// 協調局面用
	// ------------
	//
	@Override
	public void beforeSendModel( IModel modelForSend ) {
		// Reshapes each outgoing child so it carries only the value to apply remotely, under the
		// next key, and stashes what it removed in m_variationMap by element id for
		// afterSendModel. In forward modes prev is removed and stashed. In backward modes the
		// original next is stashed, then prev moves into next, or next is removed when there is no
		// prev.
		super.beforeSendModel(modelForSend);

		boolean isForward;
		switch(this.executionType()) {
			// Nextを送信
			case NORMAL:
			case REGISTER:
			case REDO:
				isForward = true;
				break;
			// Prevを送信
			case REVERSE:
			case UNDO:
				isForward = false;
				break;
			default:
				DrUtLogger.error(0, null);
				return;
		}

		// afterSendModel reads this map without a null check, so beforeSendModel must run before
		// it.
		if( m_variationMap == null ) {
			m_variationMap = new HashMap<>();
		}

		IModel modelTmp = DrAcModel.firstChild(modelForSend);
		while( modelTmp != null ) {
			DrUtId idTmp = DrSetExtraHandleVariationInternal.getElementIdFromModel(modelTmp);

			if ( isForward == true ) {
				// Prev以外のProperty
				Map<String, Number> prevVariation = DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, modelTmp);
				if( prevVariation != null ) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, modelTmp);
					m_variationMap.put(idTmp, prevVariation);
				}
			} else {
				// Nextとして設定、Nextが無い場合はnullとする
				Map<String, Number> nextVariation = DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, modelTmp);
				if( nextVariation != null ) {
					m_variationMap.put(idTmp, nextVariation);
				}
				// Next=Prevとして設定、Prevが無い場合はnullとして、コピー
				Map<String, Number> prevVariation = DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, modelTmp);
				if( prevVariation != null ) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, modelTmp);
					DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, prevVariation, modelTmp);
				} else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, modelTmp);
				}
			}

			modelTmp = DrAcModel.nextSibling(modelTmp);
		}
	}

	@Override
	public void afterSendModel( IModel sentModel ) {
		// Reverses the reshaping done by beforeSendModel on the sent children. Forward modes put
		// the stashed prev back. Backward modes turn the sent next back into prev and restore the
		// stashed next, or remove next when none was stashed. Each child's id is then recorded as
		// the latest collaboration id for this type, which the local check in execution compares
		// against.
		super.afterSendModel(sentModel);

		// 分割できないケースの場合
		if ( m_variationMap.size() == 0 ) {
			// An empty map means nothing was stashed, so children stay as sent and no latest ids
			// are recorded.
			return;
		}

		boolean isForward;
		switch(this.executionType()) {
		// Nextを送信
		case NORMAL:
		case REGISTER:
		case REDO:
			isForward = true;
			break;
		// Prevを送信
		case REVERSE:
		case UNDO:
			isForward = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		IModel modelTmp = DrAcModel.firstChild(sentModel);
		while( modelTmp != null ) {
			DrUtId idTmp = DrSetExtraHandleVariationInternal.getElementIdFromModel(modelTmp);

			// 送信したProperty
			Map<String, Number> sentVariation = (Map<String, Number>) m_variationMap.get(idTmp);
			if ( isForward == true ) {
				// Prev以外のProperty
				if( sentVariation != null ) {
					DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, sentVariation, modelTmp);
				}
			} else {
				Map<String, Number> nextVariation = DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, modelTmp);
				if( nextVariation != null ) {
					DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, nextVariation, modelTmp);
				}
				if( sentVariation != null ) {
					DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, sentVariation, modelTmp);
				} else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, modelTmp);
				}
			}

			this.context().commandManager().setLatestCollaborationIdOfTarget(
					idTmp, this.type_(), this.collaborationId() );
			modelTmp = DrAcModel.nextSibling(modelTmp);
		}

		// Cleared so stashed values do not carry over into the next send.
		m_variationMap.clear();
	}

	@Override
	boolean canSave_() {
		return true;
	}

	@Override
	boolean hasReverse_()
	{
		return true;
	}

	//
	// --------------------
	//  Actual handle info
	// --------------------
	//
	private static class DrSetExtraHandleVariationInternal {
		// ---------
		//  Members
		// ---------
		private IModel					m_model;
		/**
		 * Element whose handle is changed; also the key of this entry in m_internalMap.
		 */
		private DrUtId				m_elementId;
		/**
		 * -1 means unset: saveHandleIndexToModel then removes the property, and restoreFromModel
		 * passes -1 as the default when the property is absent.
		 */
		private int						m_handleIndex		= -1;
		/**
		 * Value applied by forward runs; captured from the element by model-backed UNDO.
		 */
		private Map<String, Number>	m_nextVariation;
		/**
		 * Value applied by backward runs; captured from the element by recording forward runs.
		 */
		private Map<String, Number>	m_prevVariation;

		//
		// ------------------
		//  Public accessors
		// ------------------
		//
		private IModel model() {
			return m_model;
		}
		private void setModel(IModel value) {
			m_model = value;
		}

		private DrUtId elementId() {
			return m_elementId;
		}
		private void setElementId(DrUtId value) {
			m_elementId = value;
		}
		private int handleIndex() {
			return m_handleIndex;
		}
		private void setHandleIndex(int value) {
			m_handleIndex = value;
		}
		private Map<String, Number> nextVariation() {
			return m_nextVariation;
		}
		private void setNextVariation(Map<String, Number> value) {
			m_nextVariation = value;
		}
		private Map<String, Number> prevVariation() {
			return m_prevVariation;
		}
		private void setPrevVariation(Map<String, Number> value) {
			m_prevVariation = value;
		}

		/**
		 * The child model is kept so execution can write captured slots back into it.
		 */
		public void restoreFromModel(IModel model) {
			//
			// Keep model for reverse
			//
			m_model = model;

			//
			// Restore all elements
			//
			m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			m_handleIndex = DrAcModel.intPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			m_nextVariation = DrAcModel.variationPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
			m_prevVariation = DrAcModel.variationPropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
		}

		/**
		 * Null or unset members remove their property instead of leaving stale values in a reused
		 * model.
		 */
		public void saveToModel(IModel model) {
			//
			// Activate model
			//
			saveElementIdToModel(model);
			saveHandleIndexToModel(model);
			saveNextVariationToModel(model);
			savePrevVariationToModel(model);
		}

		public void saveElementIdToModel(IModel model) {
			if (m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}

		public void saveHandleIndexToModel(IModel model) {
			if (m_handleIndex != -1) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_HANDLE_INDEX, model);
			}
		}

		public void saveNextVariationToModel(IModel model) {
			if (m_nextVariation != null) {
				DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, m_nextVariation, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
			}
		}

		public void savePrevVariationToModel(IModel model) {
			if (m_prevVariation != null) {
				DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, m_prevVariation, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
			}
		}

		/**
		 * Reads the id straight from a child model; used while sending, where no entry object is
		 * built.
		 */
		public static DrUtId getElementIdFromModel( IModel model ) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}
    }
}
