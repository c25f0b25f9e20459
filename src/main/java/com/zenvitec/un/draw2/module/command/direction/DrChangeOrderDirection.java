/*
 * Reorders drawing elements in the element manager's stacking order as an undoable direction: it
 * brings chosen elements to the front, sends them to the back, or replays recorded orders. Callers
 * add elements with changeOrderOfElement before execution; the per-element records, keyed by
 * element id, hold the order each element left and the order it reached, and are saved as child
 * models of the direction's model. Without collaboration the records are replayed in the sequence
 * they were made, backwards on undo. With collaboration the records are unordered and replayed by
 * sorting on the stored orders, with vanished strokes swapped for strokes found through the
 * interval manager; beforeSendModel and afterSendModel rewrite the saved model around a send and
 * then put it back.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.util.SparseArray;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The same instance is returned as its own reverse direction; executionType decides at run time
 * whether the recorded orders are applied forwards or backwards.
 */
public class DrChangeOrderDirection extends DrDirection {
	// Constants - Model
	private static final String MODEL_PROPERTY_RESTORE_TYPE   = "r";	// int(DrRestoreType)
	private static final String MODEL_PROPERTY_CHANGE_TYPE    = "t";	// int(DrChangeType) (save to the top level model only)
	private static final String MODEL_PROPERTY_ELEMENT_ID     = "i"; 	// DrUtId
	private static final String MODEL_PROPERTY_NEXT_ORDER     = "n"; 	// int
	private static final String MODEL_PROPERTY_PREV_ORDER     = "p"; 	// int
	private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s"; // double
	private static final String MODEL_PROPERTY_STROKE_END_INDEX   = "e"; // double
	private static final String MODEL_PROPERTY_BASE_STROKE_ID  = "b"; 	// DrUtId

	private static final String MODEL_TYPE_INTERNAL     = "i"; 	// for elementId, nextOrder, prevOrder

	public enum DrChangeType {
		RESTORE,
		BRING_TO_FRONT,
		SEND_TO_BACK
	}

	/**
	 * Written under MODEL_PROPERTY_RESTORE_TYPE only while a reverse or undo is being sent;
	 * REVERSE makes restoreFromModel_ read the child records from last to first.
	 */
	private enum DrRestoreType {
		NORMAL,
		REVERSE,
	}

	/**
	 * One per element: its id, the order it reached (next) and the order it left (prev), plus, for
	 * strokes in collaboration, the stroke's start and end index and base stroke id. A value of -1
	 * or null means unset, and each save method then removes the property, so the child model
	 * mirrors this record exactly.
	 */
	private static class DrChangeOrderInternal {
		/**
		 * The child model this record was read from or written to; sortWithUpdateModel uses it to
		 * update orders in place and to remove the child when the element has gone.
		 */
		private IModel m_model;
		private DrUtId m_elementId;
		private int m_nextOrder = -1;
		private int m_prevOrder = -1;
		private double m_strokeStartIndex = -1;
		private double m_strokeEndIndex   = -1;
		private DrUtId m_baseStrokeId;

		private IModel model() { return m_model; }
		private void setModel(IModel model) { m_model = model; }

		private DrUtId elementId() { return m_elementId; }
		private void setElementId(DrUtId elementId) { m_elementId = elementId; }

		private int nextOrder() { return m_nextOrder; }
		private void setNextOrder(int nextOrder) { m_nextOrder = nextOrder; }

		private int prevOrder() { return m_prevOrder; }
		private void setPrevOrder(int prevOrder) { m_prevOrder = prevOrder; }

		private double strokeStartIndex() { return m_strokeStartIndex; }
		private void setStrokeStartIndex(double strokeStartIndex) { m_strokeStartIndex = strokeStartIndex; }

		private double strokeEndIndex() { return m_strokeEndIndex; }
		private void setStrokeEndIndex(double strokeEndIndex) { m_strokeEndIndex = strokeEndIndex; }

		private DrUtId baseStrokeId() { return m_baseStrokeId; }
		private void setBaseStrokeId(DrUtId baseStrokeId) { m_baseStrokeId = baseStrokeId; }

		/**
		 * Missing order and index properties fall back to the current field values, so on a fresh
		 * record they stay -1 and the save methods will leave them out again.
		 */
		private void restoreFromModel(IModel model) {
			m_model = model;
			m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			m_nextOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_NEXT_ORDER, m_nextOrder, model);
			m_prevOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_PREV_ORDER, m_prevOrder, model);
			m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
		}

		private void saveToModel(IModel model) {
			saveElementIdToModel(model);
			saveNextOrderToModel(model);
			savePrevOrderToModel(model);
			saveStrokeStartIndexToModel(model);
			saveStrokeEndIndexToModel(model);
			saveBaseStrokeIdToModel(model);
		}


		private void saveElementIdToModel(IModel model) {
			if(m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}

		private void saveNextOrderToModel(IModel model) {
			if(m_nextOrder >= 0) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_NEXT_ORDER, m_nextOrder, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_ORDER, model);
			}
		}

		private void savePrevOrderToModel(IModel model) {
			if(m_prevOrder >= 0) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_PREV_ORDER, m_prevOrder, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_ORDER, model);
			}
		}

		private void saveStrokeStartIndexToModel(IModel model) {
			if(m_strokeStartIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
			}
		}

		private void saveStrokeEndIndexToModel(IModel model) {
			if(m_strokeEndIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
			}
		}

		private void saveBaseStrokeIdToModel(IModel model) {
			if(m_baseStrokeId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
			}
		}

		/**
		 * Reads only the id, so beforeSendModel and afterSendModel can key m_orderMap on a child
		 * without building a full record.
		 */
		private static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}
	}

	/**
	 * The model this direction was restored from; when set, UNDO and REDO also rewrite its child
	 * records, and sortWithUpdateModel adds new child records under it.
	 */
	private IModel m_model;
	private DrChangeType m_changeType;
	/**
	 * Element id to its record; in collaboration, ids of vanished elements can be removed and
	 * replacement stroke ids added while executing.
	 */
	private HashMap<DrUtId, DrChangeOrderInternal> m_internalMap;
	private HashSet<DrUtId> m_elementIdSet; // for performance. this has same elementIds with m_internalMap.
	private ArrayList<DrUtId> m_elementIdList; // for revert order.
	private HashMap<DrUtId, Number> m_orderMap; // temporary. should be used only in beforeSendModel() and afterSendModel().

	/**
	 * Set once in init_ from the context; it chooses between the ordered list replay and the
	 * sorted replay, and whether stroke interval data is recorded.
	 */
	private boolean m_collaborating;
	/**
	 * Key under which the command manager keeps the latest collaboration id of a change-order
	 * direction; afterSendModel sets it and executeAndCreateReverseDirection_ compares against it.
	 */
	private DrUtId m_commonTargetId;

	public DrChangeType changeType() {
		return m_changeType;
	}

	public void setChangeType(DrChangeType changeType) {
		m_changeType = changeType;
	}

	/**
	 * Takes elements only before execution and only active ones; each failure logs and returns.
	 * The id goes into both the set and the map, so adding the same element twice keeps one entry
	 * and replaces its record. m_elementIdList is not touched here; it is filled when a REGISTER
	 * run records the orders.
	 */
	public void changeOrderOfElement(DrElement element) {
		if(wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}
		if(element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if(!element.isActive()) {
			DrUtLogger.error(2, null);
			return;
		}
		m_elementIdSet.add(element.uid());
		DrChangeOrderInternal internal = new DrChangeOrderInternal();
		internal.setElementId(element.uid());
		// Stroke interval data is recorded only in collaboration, where a stroke may be gone by
		// replay time and must be matched to other strokes via the interval manager.
		if(m_collaborating && element.type() == DrElementType.STROKE) {
			DrStrokeElement stroke = (DrStrokeElement)element;
			internal.setStrokeStartIndex(stroke.startIndex());
			internal.setStrokeEndIndex(stroke.endIndex());
			internal.setBaseStrokeId(stroke.baseStrokeId());
		}
		m_internalMap.put(element.uid(), internal);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// instance methods (DrDirection)
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean init_() {
		// The collections are created here, so init_ must run before changeOrderOfElement,
		// restoreFromModel_ or execution, which all use them without null checks.
		m_internalMap = new HashMap<DrUtId, DrChangeOrderInternal>();
		m_elementIdSet = new HashSet<DrUtId>();
		m_elementIdList = new ArrayList<DrUtId>();
		m_changeType = DrChangeType.RESTORE;
		if(context().isCollaborating()) {
			m_collaborating = true;
			m_commonTargetId = new DrUtId();
		}
		return true;
	}

	@Override
	protected DrDirectionType type_() {
		return DrDirectionType.CHANGE_ORDER;
	}

	@Override
	protected boolean canSave_() {
		return true;
	}

	@Override
	protected boolean hasReverse_() {
		return true;
	}

	@Override
	protected DrDirection executeAndCreateReverseDirection_(boolean createReverse) {
		// With no records there is nothing to move; the usual result is still returned so the
		// caller's reverse handling is unchanged.
		if(m_internalMap.size() == 0) {
			return (createReverse ? this : null);
		}

		boolean doNormal = false;
		boolean doReverse = false;
		boolean updateModel = false;
		boolean updateInternal = false;

		/* Before execution for collaboration */
		if(m_collaborating) {
			DrCommandManager commandManager = this.context().commandManager();
			DrUtId collaborationId = this.collaborationId();
			// The check runs only when the direction has a collaboration id, bySelf() holds and
			// the command manager accepts the id as current.
			if(collaborationId != null && this.bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
				DrUtId latestTaregtCollaborationId = commandManager.getLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.CHANGE_ORDER);
				if(latestTaregtCollaborationId != null) {
					// Equal counts clear the marker and execution goes on; a smaller count means a
					// later change-order direction has been recorded for the target since, so this
					// one returns without reordering. A larger count is logged and execution still
					// proceeds.
					if(collaborationId.count() == latestTaregtCollaborationId.count()) {
						commandManager.setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.CHANGE_ORDER, null);
					} else if(collaborationId.count() < latestTaregtCollaborationId.count()) {
						return (createReverse ? this : null);
					} else {
						DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
					}
				} else {
					DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
				}
			}
		}
		/* Check execution type */
		switch(this.executionType()) {
		case NORMAL:
			doNormal = true;
			break;
		// UNDO with a restored model also rewrites the model's records; without a model it falls
		// through to REVERSE and only applies the reverse orders.
		case UNDO:
			if(m_model != null) {
				doReverse = true;
				updateModel = true;
				break;
			}
		case REVERSE:
			doReverse = true;
			break;
		// REGISTER is the first run: it applies the change and records each element's prev and
		// next order, which later runs replay.
		case REGISTER:
			doNormal = true;
			updateInternal = true;
			break;
		case REDO:
			doNormal = true;
			// REDO rewrites the model only when one was restored, and never re-records the
			// internal orders.
			updateModel = (m_model != null);
			updateInternal = false;
			break;
		default:
			DrUtLogger.error(2, null);
			return (createReverse ? this : null);
		}

		// Only RESTORE replays stored orders; the front and back types recompute the order from
		// the current stacking each time they run.
		switch(m_changeType) {
		case RESTORE:
			if(m_collaborating) {
				// In collaboration the records are unordered, so the orders are rebuilt by sorting
				// on the stored positions; otherwise the sequence in m_elementIdList is replayed.
				sortWithUpdateModel(updateModel, doNormal);
			} else {
				restoreOrderInReverse(doReverse);
			}
			break;
		case BRING_TO_FRONT:
		case SEND_TO_BACK:
			changeOrderWithUpdateInternal(updateInternal);
			break;
		default:
			DrUtLogger.error(3, null);
			break;
		}
		return (createReverse ? this : null);
	}


	@Override
	protected boolean restoreFromModel_(IModel model) {
		// Kept so that later UNDO and REDO runs can update the child records of this model.
		m_model = model;
		// The restore type is written only by beforeSendModel for reverse or undo sends; a model
		// without it reads its children first to last.
		DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);
		boolean doDirect;
		switch(restoreType) {
		case NORMAL:
			doDirect = true;
			break;
		case REVERSE:
			doDirect = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return false;
		}

		// A locally saved model has no change type, because afterSendModel removes it, so it
		// restores as RESTORE; only a model captured between beforeSendModel and afterSendModel
		// carries BRING_TO_FRONT or SEND_TO_BACK.
		DrChangeType changeType = DrAcModel.intPropertyForName(MODEL_PROPERTY_CHANGE_TYPE, DrChangeType.RESTORE, model);
		switch(changeType) {
		case RESTORE:
		case SEND_TO_BACK:
		case BRING_TO_FRONT:
			m_changeType = changeType;
			break;
		default:
			DrUtLogger.error(1, null);
			return false;
		}
		IModel child = (doDirect ? DrAcModel.firstChild(model) : DrAcModel.lastChild(model));
		while(child != null) {
			DrChangeOrderInternal internal = new DrChangeOrderInternal();
			internal.restoreFromModel(child);
			// Children without an element id are logged and dropped. Without collaboration the ids
			// are listed in read order, which restoreOrderInReverse replays; in collaboration only
			// membership matters, so they go into the set.
			if(internal.elementId() != null) {
				m_internalMap.put(internal.elementId(), internal);
				if(m_collaborating) {
					m_elementIdSet.add(internal.elementId());
				} else {
					m_elementIdList.add(internal.elementId());
				}
			} else {
				DrUtLogger.error(2, null);
			}
			child = (doDirect ? DrAcModel.nextSibling(child) : DrAcModel.prevSibling(child));
		}
		return true;
	}

	@Override
	protected boolean saveToModel_(IModel model) {
		// Collaboration records follow HashMap order, which sortWithUpdateModel does not depend on
		// since it sorts by stored orders; otherwise children follow m_elementIdList so the replay
		// sequence survives a save and restore.
		if(m_collaborating) {
			Iterator<DrChangeOrderInternal> it = m_internalMap.values().iterator();
			while(it.hasNext()) {
				DrChangeOrderInternal internal = it.next();
				IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
				internal.saveToModel(internalModel);
				DrAcModel.addChild(internalModel, model);
			}
		} else {
			Iterator<DrUtId> it = m_elementIdList.iterator();
			while(it.hasNext()) {
		        DrUtId elementId = it.next();
		        DrChangeOrderInternal internal = m_internalMap.get(elementId);
		        if(internal != null) {
		        	IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
		        	internal.saveToModel(internalModel);
		        	DrAcModel.addChild(internalModel, model);
		        } else {
		        	DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
		        }
			}
		}
		return true;
	}

	@Override
	protected void destroy_() {
		// Clears and drops every collection and the model reference; init_ would have to run again
		// before the direction could be used.
		m_model = null;
		m_commonTargetId = null;
		if(m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}
		if(m_elementIdSet != null) {
			m_elementIdSet.clear();
			m_elementIdSet = null;
		}
		if(m_elementIdList != null) {
			m_elementIdList.clear();
			m_elementIdList = null;
		}
		if(m_orderMap != null) {
			m_orderMap.clear();
			m_orderMap = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// instance methods (IDrModel)
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void beforeSendModel(IModel model) {
		// Rewrites the outgoing model so the receiver sees only the order to move to, under the
		// next-order property: a normal send strips the prev orders, and a reverse or undo send
		// moves each prev order into the next slot. The removed values are kept in m_orderMap, and
		// afterSendModel must follow for the same model to put them back.
		super.beforeSendModel(model);
		boolean doNormal = false;

		switch(this.executionType()) {
		case REDO:
		case REGISTER:
		case NORMAL:
			doNormal = true;
			break;
		case REVERSE:
		case UNDO:
			doNormal = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}
		if(!doNormal) {
			// REVERSE tells the receiving restoreFromModel_ to read children last to first,
			// matching the reversed replay of an undo.
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);
		}

		// The change type travels only with the sent model; RESTORE is the default when the
		// property is absent, so it is removed rather than written.
		switch(m_changeType) {
		case RESTORE:
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CHANGE_TYPE, model);
			break;
		case SEND_TO_BACK:
		case BRING_TO_FRONT:
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_CHANGE_TYPE, m_changeType, model);
			break;
		default:
			DrUtLogger.error(1, null);
			return;
		}
		if(m_orderMap == null) {
			m_orderMap = new HashMap<DrUtId, Number>();
		}
		IModel internalModel = DrAcModel.firstChild(model);
		while(internalModel != null) {
			DrUtId elementId = DrChangeOrderInternal.getElementIdFromModel(internalModel);
			// Example of an undo send: a child with n=5 and p=2 leaves with n=2 and no p, and
			// m_orderMap keeps 5 for its id.
			if(doNormal) {
				Number order = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_ORDER, internalModel);
				if(order != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_ORDER, internalModel);
					m_orderMap.put(elementId, order);
				}
			} else {
				Number order = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, internalModel);
				if(order != null) {
					m_orderMap.put(elementId, order);
				}
				// If the child has no prev order its next order is removed too, so the receiver
				// gets no target order for that element.
				Number tempOrder = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_ORDER, internalModel);
				if(tempOrder != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_ORDER, internalModel);
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, tempOrder, internalModel);
				} else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_ORDER, internalModel);
				}
			}
			internalModel = DrAcModel.nextSibling(internalModel);
		}
	}

	@Override
	public void afterSendModel(IModel model) {
		// Reverses beforeSendModel's rewrite and must follow it for the same model, because it
		// reads the m_orderMap filled there.
		super.afterSendModel(model);
		boolean doNormal = false;

		switch(this.executionType()) {
		case REDO:
		case REGISTER:
		case NORMAL:
			doNormal = true;
			break;
		case REVERSE:
		case UNDO:
			doNormal = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}
		if(!doNormal) {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);
		}
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CHANGE_TYPE, model);
		IModel internalModel = DrAcModel.firstChild(model);
		while(internalModel != null) {
			DrUtId elementId = DrChangeOrderInternal.getElementIdFromModel(internalModel);
			// Children whose order was not stashed are left as they were sent.
			Number order = m_orderMap.get(elementId);
			if(order == null) {
				internalModel = DrAcModel.nextSibling(internalModel);
				continue;
			}
			if(doNormal) {
				DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_ORDER, order, internalModel);
			} else {
				// Continuing the example: the child now has n=2, so p is set back to 2 and n back
				// to 5.
				Number tempOrder = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, internalModel);
				if(tempOrder != null) {
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_ORDER, tempOrder, internalModel);
				}
				DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, order, internalModel);
			}
			internalModel = DrAcModel.nextSibling(internalModel);
		}
		// Records this direction's collaboration id as the latest change-order for the target,
		// which executeAndCreateReverseDirection_ later compares with.
		this.context().commandManager().setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.CHANGE_ORDER, this.collaborationId());
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// private methods (DrChangeOrderDirection)
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void changeOrderWithUpdateInternal(boolean updateInternal) {
		DrElementManager elementManager = this.context().elementManager();

		/* Delete Non-exist elementId and add strokeElementIds if needed */
		if(m_collaborating) {
			DrInIntervalManager intervalManager = this.context().intervalManager();
			HashSet<DrUtId> elementIdSet = new HashSet<DrUtId>();
			Iterator<DrUtId> it = m_elementIdSet.iterator();
			while(it.hasNext()) {
				DrUtId elementId = it.next();
				if(elementManager.getElementById(elementId) != null) {
					elementIdSet.add(elementId);
					continue;
				}
				DrChangeOrderInternal internal = m_internalMap.get(elementId);
				if(internal == null) {
					DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
					continue;
				}
				// Only REGISTER drops the record of a vanished element; other runs keep it, so
				// later runs can look for replacement strokes again.
				if(updateInternal) {
					m_internalMap.remove(elementId);
				}
				// Without stroke interval data there is nothing to match, so the vanished element
				// is just left out.
				if(internal.strokeStartIndex() < 0 || internal.strokeEndIndex() < 0) {
					continue;
				}
				List<DrUtId> strokeIds;
				// A stroke with a base stroke gets replacements only when neither the base stroke
				// nor an interval containing its range exists; then the sub-intervals of its range
				// are used. Without a base stroke, the intervals grouped under its own id are
				// used.
				if(internal.baseStrokeId() != null) {
					if(elementManager.getElementById(internal.baseStrokeId()) != null) {
						continue;
					}
					if(intervalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null) {
						continue;
					}
					strokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
				} else {
					strokeIds = intervalManager.getIntervalsInGroup(internal.elementId());
				}
				if(strokeIds == null || strokeIds.size() == 0) {
					continue;
				}

				Iterator<DrUtId> secondIt = strokeIds.iterator();
				while(secondIt.hasNext()) {
					DrUtId strokeId = secondIt.next();
					elementIdSet.add(strokeId);
					if(updateInternal) {
						// Each replacement id must resolve to a present stroke element, as the
						// cast and the reads without a null check require.
						DrStrokeElement baseStroke = (DrStrokeElement)elementManager.getElementById(strokeId);
						DrChangeOrderInternal newInternal = new DrChangeOrderInternal();
						newInternal.setElementId(strokeId);
						newInternal.setStrokeStartIndex(baseStroke.startIndex());
						newInternal.setStrokeEndIndex(baseStroke.endIndex());
						newInternal.setBaseStrokeId(baseStroke.baseStrokeId());
						m_internalMap.put(strokeId, newInternal);
					}
				}
			}
			// The new set replaces the old one for later runs too, so vanished ids stay out of it
			// and replacement stroke ids stay in it.
			m_elementIdSet = elementIdSet;
		}

		/* Change element order */
		boolean iterateReverse = m_changeType == DrChangeType.BRING_TO_FRONT;
		int groupCount = elementManager.elementCount();
		int sourceOrder = (iterateReverse ? groupCount-1 : 0);
		int targetOrder = sourceOrder;
		int direction = (iterateReverse ? -1 : 1);
		int elementIdSetCount = 0;

		int order = 0;
		while(order < groupCount) {
			DrElement element = elementManager.getElementByOrder(sourceOrder);
			DrUtId elementId = element.uid();
			if(m_elementIdSet.contains(elementId)) {
				// targetOrder never lies behind sourceOrder in the walk direction, so each move
				// goes toward positions the walk has already visited.
				if(targetOrder != sourceOrder) {
					elementManager.changeOrderOfElement(element, targetOrder);
				}
				if(updateInternal) {
					DrChangeOrderInternal internal = m_internalMap.get(elementId);
					if(internal != null) {
						internal.setNextOrder(targetOrder);
						internal.setPrevOrder(sourceOrder);
					} else {
						DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
					}
					// The list gets ids in walk order, which restoreOrderInReverse replays
					// forwards for redo and backwards for undo.
					m_elementIdList.add(elementId);
				}

				// Check if all elements are processed
				++elementIdSetCount;
				// Stops as soon as every chosen id has been seen, so the rest of the stack is not
				// walked.
				if(elementIdSetCount == m_elementIdSet.size()) {
					break;
				}

				targetOrder += direction;
			}
			sourceOrder += direction;
			++order;
		}
		return;
	}

	/* this method is used only in NonCollaboration mode */
	private void restoreOrderInReverse(boolean doReverse) {
		DrElementManager elementManager = this.context().elementManager();

		ArrayList<DrUtId> elementIdList = m_elementIdList;
		List<DrUtId> iterableIds = (doReverse ? IOSUtil.reversedList(elementIdList) : elementIdList);
		Iterator<DrUtId> it = iterableIds.iterator();

		while(it.hasNext()) {
			DrUtId elementId = it.next();
			DrElement element = elementManager.getElementById(elementId);
			if(element == null) {
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}

			DrChangeOrderInternal internal = m_internalMap.get(elementId);
			if(internal == null) {
				DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			if(doReverse) { // A->B
				elementManager.changeOrderOfElement(element, internal.prevOrder());
			} else { // B->A
				elementManager.changeOrderOfElement(element, internal.nextOrder());
			}

		}
	}

	/**
	 * Collaboration RESTORE. The first pass maps each stored order (next on a normal run, prev on
	 * a reverse run) to an element id, standing vanished elements in for their replacement
	 * strokes; the second lists the unchosen elements in current order and records where each
	 * chosen one stands now; the third merges them, placing a chosen element at each stored order
	 * and filling gaps with unchosen elements in turn. With updateModel the records and child
	 * models are kept in step with the result.
	 */
	private void sortWithUpdateModel(boolean updateModel, boolean doNormal) {
		SparseArray<DrUtId> orderMap = new SparseArray<DrUtId>();
		HashMap<DrUtId, DrUtId> baseStrokeMap = new HashMap<DrUtId, DrUtId>();
		HashSet<DrUtId> elementIdSet = new HashSet<DrUtId>();
		DrElementManager elementManager = this.context().elementManager();
		DrInIntervalManager intervalManager = this.context().intervalManager();
		int maxOrder = -1;

		Iterator<DrUtId> firstIt = m_elementIdSet.iterator();
		while(firstIt.hasNext()) {
			DrUtId elementId = firstIt.next();
			DrChangeOrderInternal internal = m_internalMap.get(elementId);
			if(internal == null) {
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			// maxOrder counts every record, including vanished elements that end with no
			// replacement, and bounds the merge loop.
			int index = (doNormal ? internal.nextOrder() : internal.prevOrder());
			maxOrder = (maxOrder < index ? index : maxOrder);
			if(elementManager.getElementById(elementId) != null) {
				orderMap.put(index, elementId);
				elementIdSet.add(elementId);
				continue;
			}
			// With updateModel a vanished element's record and child model are removed for good,
			// and its replacements get new records below.
			if(updateModel) {
				m_internalMap.remove(elementId);
				DrAcModel.removeChild(internal.model()); // update model
			}
			if(internal.strokeStartIndex() < 0 || internal.strokeEndIndex() < 0) {
				continue;
			}

			List<DrUtId> strokeIds;
			if(internal.baseStrokeId() != null) {
				if(elementManager.getElementById(internal.baseStrokeId()) != null) {
					continue;
				}
				if(intervalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null) {
					continue;
				}
				strokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
			} else {
				strokeIds = intervalManager.getIntervalsInGroup(internal.elementId());
			}

			if(strokeIds == null || strokeIds.size() == 0) {
				continue;
			}
			// The vanished id keeps its stored slot; its replacement strokes are grouped under it
			// through baseStrokeMap and placed at that slot during the merge.
			orderMap.put(index, elementId);
			Iterator<DrUtId> secondIt = strokeIds.iterator();
			while(secondIt.hasNext()) {
				DrUtId strokeId = secondIt.next();
				elementIdSet.add(strokeId);
				baseStrokeMap.put(strokeId, elementId);
				if(updateModel) {
					DrStrokeElement baseStroke = (DrStrokeElement)elementManager.getElementById(strokeId);
					DrChangeOrderInternal newInternal = new DrChangeOrderInternal();
					newInternal.setElementId(strokeId);
					newInternal.setStrokeStartIndex(baseStroke.startIndex());
					newInternal.setStrokeEndIndex(baseStroke.endIndex());
					newInternal.setBaseStrokeId(baseStroke.baseStrokeId());
					m_internalMap.put(strokeId, newInternal);
					/* create and add internal model (update model) */
					IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model);
					newInternal.saveToModel(internalModel);
					DrAcModel.addChild(internalModel, m_model);
					newInternal.setModel(internalModel);
				}
			}
		}
		// Nothing chosen still exists and nothing replaced it, so the stacking is left alone.
		if(elementIdSet.size() == 0) {
			return;
		}

		ArrayList<DrUtId> unchangeIdList = new ArrayList<DrUtId>();
		HashMap<DrUtId, Integer> unchangeIndexMap = new HashMap<DrUtId, Integer>();
		HashMap<DrUtId, ArrayList<DrUtId>> strokeMap = new HashMap<DrUtId, ArrayList<DrUtId>>();
		// The current position i of a chosen element is what the opposite run must return to, so
		// it is saved as prev order on a normal run and as next order on a reverse run.
		for(int i = 0; i < elementManager.elementCount(); ++i) {
			DrElement element = elementManager.getElementByOrder(i);
			DrUtId elementId = element.uid();
			if(!elementIdSet.contains(elementId)) {
				unchangeIdList.add(elementId);
				unchangeIndexMap.put(elementId, Integer.valueOf(i));
			} else {
				// Replacement strokes are collected per vanished id in current stacking order,
				// which keeps their relative order when they are placed.
				DrUtId baseStrokeId = baseStrokeMap.get(elementId);
				if(baseStrokeId != null) {
					ArrayList<DrUtId> strokeIds = strokeMap.get(baseStrokeId);
					if(strokeIds == null) {
						strokeIds = new ArrayList<DrUtId>();
						strokeMap.put(baseStrokeId, strokeIds);
					}
					strokeIds.add(elementId);
				}
				if(updateModel) {
					DrChangeOrderInternal internal = m_internalMap.get(elementId);
					if(internal != null) {
						if(doNormal) {
							if(internal.prevOrder() != i) {
								internal.setPrevOrder(i);
								if(internal.model() != null) {
									internal.savePrevOrderToModel(internal.model());
								}
							}
						} else {
							if(internal.nextOrder() != i) {
                                internal.setNextOrder(i);
                            	if(internal.model() != null) {
                            		internal.saveNextOrderToModel(internal.model());
                            	}
							}
						}
					} else {
						DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
					}
				}
			}
		}

		// count is the number of chosen elements still to place; the loop ends when it reaches
		// zero or every stored slot is used, and unchosen elements not reached stay after the
		// placed ones.
		int count = elementIdSet.size();
		int sourceOrder = 0;
		int changedOrder = 0;

		while(count > 0 && orderMap.size() > 0) {
			// Passing maxOrder with elements still to place means the stored orders ran out; this
			// is logged and the loop stops.
			if(sourceOrder > maxOrder) {
				DrUtLogger.error(2, null);
				break;
			}
			// Example: current order A, B, C with C stored at order 1: slot 0 is empty so A stays
			// at 0, then slot 1 moves C to 1, giving A, C, B.
			DrUtId elementId = orderMap.get(sourceOrder);
			if(elementId == null) { // unchange element
				if(unchangeIdList.size() != 0) {
					elementId = unchangeIdList.get(0);
					int findOrder = unchangeIndexMap.get(elementId).intValue();
					// The index saved for an unchosen element is its position before any moves,
					// and is compared with the target only to skip a move when they match.
					if(findOrder != changedOrder) {
						DrElement element = elementManager.getElementById(elementId);
						if(element != null) {
							elementManager.changeOrderOfElement(element, changedOrder);
						} else {
							DrUtLogger.error(3, DrUtIdGenerator.stringFromId(elementId));
						}
					}
					unchangeIdList.remove(0);
					unchangeIndexMap.remove(elementId);
					++changedOrder;
				}
			} else { // change element
				orderMap.remove(sourceOrder);
				DrElement element = elementManager.getElementById(elementId);
				// An id that no longer resolves is a vanished element standing for its replacement
				// strokes, which fill consecutive orders from changedOrder.
				if (element == null) { // case stroke element
					ArrayList<DrUtId> strokeIds = strokeMap.get(elementId);
					if(strokeIds != null && strokeIds.size() != 0) {
						strokeMap.remove(elementId);
						Iterator<DrUtId> secondIt = strokeIds.iterator();
						while(secondIt.hasNext()) {
							DrUtId strokeId = secondIt.next();
							element = elementManager.getElementById(strokeId);
							if(element == null) {
								DrUtLogger.error(6, DrUtIdGenerator.stringFromId(strokeId));
								// A replacement that is itself gone still counts as handled so the
								// loop can end.
								--count;
								continue;
							}
							DrElement changedElement = elementManager.getElementByOrder(changedOrder);
							if(changedElement != element) {
								elementManager.changeOrderOfElement(element, changedOrder);
							}
							// The final order is stored as next order on a normal run and as prev
							// order on a reverse run, the opposite of the earlier pass, so each
							// record ends with both ends of its move.
							if(updateModel) {
								DrChangeOrderInternal internal = m_internalMap.get(strokeId);
								if(internal != null) {
									if(doNormal) {
										if(internal.nextOrder() != changedOrder) {
											internal.setNextOrder(changedOrder);
											if(internal.model() != null) {
												internal.saveNextOrderToModel(internal.model());
											}
										}
									} else {
										if(internal.prevOrder() != changedOrder) {
											internal.setPrevOrder(changedOrder);
											if(internal.model() != null) {
												internal.savePrevOrderToModel(internal.model());
											}
										}
									}
								} else {
									DrUtLogger.error(7, DrUtIdGenerator.stringFromId(strokeId));
								}
							}
							--count;
							++changedOrder;
						}
					} else {
						DrUtLogger.error(5, DrUtIdGenerator.stringFromId(elementId));
					}
				} else { // case except stroke
					// Moves only when a different element holds the target order.
					DrElement changedElement = elementManager.getElementByOrder(changedOrder);
					if(changedElement != element) {
						elementManager.changeOrderOfElement(element, changedOrder);
					}
					if(updateModel) {
						DrChangeOrderInternal internal = m_internalMap.get(elementId);
						if(internal != null) {
							if(doNormal) {
								if(internal.nextOrder() != changedOrder) {
                                    internal.setNextOrder(changedOrder);
                                    if(internal.model() != null) {
										internal.saveNextOrderToModel(internal.model());
									}
                                }
                            } else {
                                if(internal.prevOrder() != changedOrder) {
                                    internal.setPrevOrder(changedOrder);
									if(internal.model() != null) {
										internal.savePrevOrderToModel(internal.model());
									}
                                }
                            }
                            
						} else {
							DrUtLogger.error(4, DrUtIdGenerator.stringFromId(elementId));
						}
					}
					--count;
					++changedOrder;
				}
			}
			++sourceOrder;
		}
	}

}
