/*
 * Records, applies and serializes a command that moves, scales and rotates drawing elements and
 * can also change their line width, so the change can be undone, redone and shared between
 * devices. Callers queue one entry per element through the two setVariation methods before
 * execution; each entry holds a target (next) state, a previous state and next and previous line
 * widths. On execution, executeAndCreateReverseDirection_ chooses from the execution type whether
 * to apply the next or the previous state, and whether to first capture the element's current
 * state into the other side and write it to the model. It then sends each entry to the points or
 * rect helper. beforeSendModel and afterSendModel must run as a pair around sending: the first
 * strips or swaps properties in the child models and stashes them, and the second puts them back.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.variation.DrUtVariation;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A direction of type SET_VARIATION that keeps its own reference to the model it was restored
 * from, so UNDO and REDO can rewrite the stored entries.
 */
public class DrSetVariationDirection extends DrDirection {

	/**
	 * Type name given to each child model that stores one entry; restoreFromModel_ reads every
	 * child in order without checking this type.
	 */
	private static final String MODEL_TYPE_INTERNAL = "i";
	/**
	 * Short property keys inside each entry's child model; the send hooks move values between the
	 * next and prev keys, so these names must match what DrSetVariationInternal reads and writes.
	 */
	private static final String MODEL_PROPERTY_ELEMENT_ID = "i";
	private static final String MODEL_PROPERTY_BASE_TYPE = "t";
	private static final String MODEL_PROPERTY_NEXT_VARIATION = "n";
	private static final String MODEL_PROPERTY_PREV_VARIATION = "p";
	private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s";
	private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e";
	private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";
	/**
	 * Line width keys are written only when the width is zero or more; a width of -1 means unset
	 * and removes the key.
	 */
	private static final String MODEL_PROPERTY_NEXT_LINE_WIDTH = "l";
	private static final String MODEL_PROPERTY_PREV_LINE_WIDTH = "w";
	/* privates
	 */
	private IModel m_model;

	/**
	 * Pending entries keyed by element id, created in init_, so a second setVariation call for the
	 * same element replaces the earlier entry.
	 */
	private HashMap<DrUtId, DrSetVariationInternal> m_internalMap;

	/**
	 * Values stashed by beforeSendModel per element id, written back into the child models by
	 * afterSendModel and then cleared; created lazily on the first send.
	 */
	private HashMap<DrUtId, List<Number> > m_variationMap;

	/**
	 * Line width counterpart of m_variationMap, with the same lifecycle.
	 */
	private HashMap<DrUtId, Number> m_lineWidthMap;

	/**
	 * Selections that contain elements changed during one execution, keyed by selection id so each
	 * one is updated once; cleared at the end of every execution that collected any.
	 */
	private HashMap<DrUtId, DrSelection> m_selectionMap;

	/**
	 * Optional set supplied by the caller; when it is not null, the id of every element whose
	 * geometry or width is actually changed gets added to it.
	 */
	private HashSet<DrUtId> m_updatedElementIds;
	/* DrSetVariationDirection
	 */
	public void setVariationToPointsBaseElement(DrPointsBaseElement element, Matrix newTransform, float newAngleInDegrees, float newContentScale)
	{
		// Entries can only be queued before execution; later calls are logged and ignored.
		if (this.wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		// Inactive elements are rejected, so no entry is made for them.
		if (!element.isActive()) {
			DrUtLogger.error(2, null);
			return;
		}

		// Points elements use the affine form of the target: a full transform matrix plus an angle
		// and a content scale.
		DrUtVariation nextVariation = new DrUtVariation().initAffineTransformVariation();
		nextVariation.setTransform(newTransform);
		nextVariation.setAngleInDegrees(newAngleInDegrees);
		nextVariation.setContentScale(newContentScale);

		DrSetVariationInternal internal = new DrSetVariationInternal();
		internal.setElementId(element.uid());
		internal.setBaseType(DrElementBaseType.POINTS);
		internal.setNextVariation(nextVariation);
		// The previous state starts as an empty affine variation;
		// applyVariationToPointsBaseElement fills it from the element's current state in a
		// REGISTER pass or a pass that updates the model.
		internal.setPrevVariation(new DrUtVariation().initAffineTransformVariation());
		if (element.type() == DrElementType.STROKE) {
			DrStrokeElement stroke = (DrStrokeElement)element;
			internal.setStrokeStartIndex(stroke.startIndex());
			internal.setStrokeEndIndex(stroke.endIndex());
			internal.setBaseStrokeId(stroke.baseStrokeId());
		}

		// Keyed by element id, so queuing the same element twice keeps only the latest target.
		m_internalMap.put(internal.elementId(), internal);
	}
	public void setVariationToRectBaseElement(DrRectBaseElement element, float newTranslateX, float newTranslateY, float newScaleWidth, float newScaleHeight,
			boolean isReversingX, boolean isReversingY, float newAngleInDegrees, float newContentScale)
	{
		if (this.wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if (!element.isActive()) {
			DrUtLogger.error(2, null);
			return;
		}

		// Rect elements use the rect form instead of a matrix: translation, width and height
		// scale, mirror flags, angle and content scale.
		DrUtVariation nextVariation = new DrUtVariation().initRectTransformVariation();
		nextVariation.setTranslateX(newTranslateX);
		nextVariation.setTranslateY(newTranslateY);
		nextVariation.setScaleWidth(newScaleWidth);
		nextVariation.setScaleHeight(newScaleHeight);
		nextVariation.setIsReversingX(isReversingX);
		nextVariation.setIsReversingY(isReversingY);
		nextVariation.setAngleInDegrees(newAngleInDegrees);
		nextVariation.setContentScale(newContentScale);

		DrSetVariationInternal internal = new DrSetVariationInternal();
		internal.setElementId(element.uid());
		internal.setBaseType(DrElementBaseType.RECT);
		internal.setNextVariation(nextVariation);
		internal.setPrevVariation(new DrUtVariation().initRectTransformVariation());

		m_internalMap.put(internal.elementId(), internal);
	}
	/**
	 *  機能：アップデート要素のIDセットを取得
	 */
	public HashSet<DrUtId> updatedElementIds()
	{
		return m_updatedElementIds;
	}
	/**
	 *  機能：アップデート要素のIDセットを設定
	 */
	public void setUpdatedElementIds(HashSet<DrUtId> value)
	{
		// The field refers to the caller's set itself, so ids added during execution are visible
		// to the caller; set it before execution to collect them.
		m_updatedElementIds = value;
	}
	// OVERRIDE
	/* DrDirection - Override
	 */
	@Override
	boolean init_()
	{
		// m_variationMap and m_lineWidthMap are not created here; beforeSendModel creates them.
		m_internalMap = new HashMap<DrUtId, DrSetVariationInternal>();
		m_selectionMap = new HashMap<DrUtId, DrSelection>();
		return true;
	}
	@Override
	DrDirectionType type_()
	{
		return DrDirectionType.SET_VARIATION;
	}
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean withReverseDirection)
	{
		// With nothing queued, the command does nothing but still returns itself as its reverse
		// when one is asked for.
		int count = m_internalMap.size();
		if (count == 0) {
			return withReverseDirection ? this : null;
		}

		// doNormal picks the side that is applied (next when true, prev when false);
		// doUpdateInternal makes the helpers first capture the element's current state into the
		// other side, and doUpdateModel does the same and also writes those changes into the
		// entry's model.
		boolean doUpdateModel, doUpdateInternal, doNormal;

		switch (this.executionType()) {
		case NORMAL:
			doUpdateModel = false;
			doUpdateInternal = false;
			doNormal = true;
			break;
		// REGISTER applies the next state and captures the current state as prev, without touching
		// any model.
		case REGISTER:
			doUpdateModel = false;
			doUpdateInternal = true;
			doNormal = true;
			break;
		// UNDO applies the prev state; only when the command was restored from a model does it
		// also capture the current state into next and rewrite the model.
		case UNDO: {
			if (m_model != null) {
				doUpdateModel = true;
				doUpdateInternal = false;
				doNormal = false;
			}
			else {
				doUpdateModel = false;
				doUpdateInternal = false;
				doNormal = false;
			}
		} break;
		// REDO applies the next state and, when a model exists, refreshes prev from the elements
		// and writes it to the model.
		case REDO: {
			if (m_model != null) {
				doUpdateModel = true;
				doUpdateInternal = false;
				doNormal = true;
			}
			else {
				doUpdateModel = false;
				doUpdateInternal = false;
				doNormal = true;
			}
		} break;
		// REVERSE applies the prev state and captures nothing.
		case REVERSE:
			doUpdateModel = false;
			doUpdateInternal = false;
			doNormal = false;
			break;
		default: {
			DrUtLogger.error(0, null);
			return withReverseDirection ? this : null;
		}
		}

		ArrayList<DrSetVariationInternal> addedInternals = null;
		if (doUpdateModel) {
			addedInternals = new ArrayList<DrSetVariationInternal>();
		}

		// Entries for missing elements are removed after the loop for the same reason; on REGISTER
		// only the map entry goes, while with doUpdateModel its child model is detached too.
		ArrayList<DrSetVariationInternal> removedInternals = null;
		if (doUpdateInternal || doUpdateModel) {
			removedInternals = new ArrayList<DrSetVariationInternal>();
		}

		DrCommandManager commandManager = this.context().commandManager();
		DrElementManager elementManager = this.context().elementManager();
		DrInIntervalManager interalManager = this.context().intervalManager();
		DrUtId collabId = this.collaborationId();

		for (DrSetVariationInternal internal : m_internalMap.values()) {
			// Only commands with a collaboration id go through these ordering checks.
			if (collabId != null) {
				// For this device's own command, the id is compared with the latest one
				// afterSendModel recorded for the element: equal counts clear the record, a lower
				// count means a newer change by this device is still pending so the entry is
				// skipped, and a higher count or no record is logged but the entry is still
				// applied.
				if (this.bySelf() && commandManager.checkCurrentCollaborationId(collabId)) {
					DrUtId latestId = commandManager.getLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.SET_VARIATION);
					if (latestId != null) {
						if (this.collaborationId().count() == latestId.count()) {
							// Undo完了
							commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.SET_VARIATION, null);
						} else if (collabId.count() < latestId.count()) {
							// 処理せずにスルー
							continue;
						} else {
							DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collabId));
						}
					} else {
						DrUtLogger.error(2, DrUtIdGenerator.stringFromId(collabId));
					}
				}
				else {
					// 他端末による変形操作が発生
					commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ADD_REMOVE, null);
					// Both the ADD_REMOVE and ERASE records for the element are cleared along with
					// the call above.
					commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ERASE, null);
				}
			}

			// Elements that still exist are dispatched by the entry's base type, and the cast
			// requires that base type to match the element's real class.
			DrElement element = elementManager.getElementById(internal.elementId());
			if (element != null) {
				switch (internal.baseType()) {
				case POINTS: {
					this.applyVariationToPointsBaseElement((DrPointsBaseElement)element, internal, doNormal, doUpdateInternal, doUpdateModel);
				} break;
				case RECT: {
					this.applyVariationToRectBaseElement((DrRectBaseElement)element, internal, doNormal, doUpdateInternal, doUpdateModel);
				} break;
				default: {
					// ERROR
					DrUtLogger.error(3, null);
					continue;
				}
				}
			}
			else {
				// Undoによる消しゴム間隔アニメーション処理
				if (removedInternals != null) {
					removedInternals.add(internal);
				}
				//
				// Eraseされて削除されている可能性
				//
				if (internal.strokeStartIndex() < 0 || internal.strokeEndIndex() < 0) {
					// 間隔復元情報なし
					continue;
				}

				// Picks the strokes that now stand in for the missing one.
				List<DrUtId> intervalIds;
				// With a base stroke id, nothing is done when the base stroke still exists or an
				// interval already contains this range; otherwise the sub-intervals inside the
				// range are used. Without one, every interval in the group named by the element id
				// is used.
				if (internal.baseStrokeId() != null) {
					if (elementManager.getElementById(internal.baseStrokeId()) != null) {
						// entireし無いので、間隔作り替えなし
						continue;
					}
					// 間隔オブジェクトが、インターバル中に含まれているか、またはgroupに含まれているかを調べる。
					else if (interalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null) {
						// 既に作り替え済み
						continue;
					}
					else {
						// interalな間隔不足のみサーチ
						intervalIds = interalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
					}
				}
				else {
					// interalな間隔全てサーチ
					intervalIds = interalManager.getIntervalsInGroup(internal.elementId());
				}
				if (intervalIds == null || intervalIds.size() == 0) {
					// 不足している間隔は無い
					continue;
				}

				for (DrUtId intervalId : intervalIds) {
					// Each id is cast to a stroke; ids with no element are logged and skipped.
					DrStrokeElement stroke = (DrStrokeElement)elementManager.getElementById(intervalId);
					if (stroke == null) {
						DrUtLogger.error(4, null);
						continue;
					}

					// In NORMAL and REVERSE passes the original entry is reused unchanged; in
					// rewriting passes a new entry is built per stroke, so it can hold that
					// stroke's own range and captured state.
					DrSetVariationInternal newInternal = internal;
					if (doUpdateInternal || doUpdateModel) {
						newInternal = new DrSetVariationInternal();
						newInternal.setElementId(intervalId);
						newInternal.setBaseType(DrElementBaseType.POINTS);
						// Only the side being applied is taken from the original, through clone();
						// the other side starts empty and is filled by the helper from the
						// stroke's current state. For example, on UNDO with a model, doNormal is
						// false, so next starts empty and prev comes from the original's prev.
						newInternal.setNextVariation(doNormal ? internal.nextVariation().clone() : new DrUtVariation().initAffineTransformVariation());
						newInternal.setPrevVariation(doNormal ? new DrUtVariation().initAffineTransformVariation() : internal.prevVariation().clone());
						newInternal.setStrokeStartIndex(stroke.startIndex());
						newInternal.setStrokeEndIndex(stroke.endIndex());
						newInternal.setBaseStrokeId(stroke.baseStrokeId());
						// Line width follows the same rule: only the applied side is carried over,
						// and the other stays at -1 until the helper fills it.
						if (doNormal) {
							newInternal.setNextLineWidth(internal.nextLineWidth()); // 線の太さ
						} else {
							newInternal.setPrevLineWidth(internal.prevLineWidth()); // 線の太さ
						}

						if (doUpdateModel) {
							// Kept for the map only when the model is updated; on REGISTER the new
							// entry is used for this one apply and then dropped.
							addedInternals.add(newInternal);
						}
					}

					// Applying before saving puts the captured state and any filled-in width into
					// the entry before it is written; at this point the new entry has no model, so
					// the helper saves nothing itself.
					this.applyVariationToPointsBaseElement(stroke, newInternal, doNormal, doUpdateInternal, doUpdateModel);
					if (doUpdateModel) {
						// A new child model is made, filled, linked to the entry and attached to
						// this command's model, so a later UNDO or REDO can update it in place.
						IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model);
						newInternal.saveToModel(internalModel);
						newInternal.setModel(internalModel);
						DrAcModel.addChild(internalModel, m_model);
					}
				}
			}
		}

		if (addedInternals != null && addedInternals.size() > 0) {
			for (DrSetVariationInternal internal : addedInternals) {
				// Added after the iteration; an entry already in the map for the same stroke id is
				// replaced.
				m_internalMap.put(internal.elementId(), internal);
			}
		}

		if (removedInternals != null && removedInternals.size() > 0) {
			for (DrSetVariationInternal internal : removedInternals) {
				m_internalMap.remove(internal.elementId());
				// The child model is detached only when the model is being updated and the entry
				// is linked to one.
				if (doUpdateModel && internal.model() != null) {
					DrAcModel.removeChild(internal.model());
				}
			}
		}

		// Selections are refreshed once, after all elements have changed; selections being edited
		// are left alone.
		if (m_selectionMap.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();
			for (DrSelection selection : m_selectionMap.values()) {
				if (!selection.isEditing()) {
					selectionManager.updateSelection(selection);
				}
			}
			m_selectionMap.clear();
		}
		// The command is its own reverse, because undoing it just applies the prev side.
		return withReverseDirection ? this : null;
	}
	/* DrModelObject - Override
	 */
	@Override
	boolean restoreFromModel_(IModel model)
	{
		// Keeping the model enables the UNDO and REDO paths that rewrite it.
		m_model = model;

		// Each child becomes one entry linked to that child; children without an element id are
		// logged and skipped, and a later child with the same id replaces an earlier one.
		IModel childModel = DrAcModel.firstChild(model);
		while (childModel != null) {
			DrSetVariationInternal internal = new DrSetVariationInternal();
			internal.restoreFromModel(childModel);

			if (internal.elementId() != null) {
				m_internalMap.put(internal.elementId(), internal);
			}
			else {
				DrUtLogger.error(0, null);
			}
			childModel = DrAcModel.nextSibling(childModel);
		}

		return true;
	}
	@Override
	boolean saveToModel_(IModel model)
	{
		for (DrSetVariationInternal internal : m_internalMap.values()) {
			IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);
			DrAcModel.addChild(internalModel, model);
		}

		return true;
	}
	@Override
	void destroy_()
	{
		// Releases all state, including the reference to the caller's updated-id set.
		m_model = null;
		if (m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}

		if (m_variationMap != null) {
			m_variationMap.clear();
			m_variationMap = null;
		}

		if (m_lineWidthMap != null) {
			m_lineWidthMap.clear();
			m_lineWidthMap = null;
		}

		if (m_selectionMap != null) {
			m_selectionMap.clear();
			m_selectionMap = null;
		}

		m_updatedElementIds = null;
	}
	@Override
	public void beforeSendModel(IModel model) {
		super.beforeSendModel(model);

		// NORMAL, REGISTER and REDO send the change forward; UNDO and REVERSE send it as the
		// opposite change.
		boolean doUndo;
		switch (this.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			doUndo = false;
			break;
		case UNDO:
		case REVERSE:
			doUndo = true;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		// Created on the first send and reused; afterSendModel clears them.
		if (m_variationMap == null) {
			m_variationMap = new HashMap<DrUtId, List<Number>>();
		}
		if (m_lineWidthMap == null) {
			m_lineWidthMap = new HashMap<DrUtId, Number>();
		}

		IModel childModel = DrAcModel.firstChild(model);
		while (childModel != null) {
			DrUtId elementId = DrSetVariationInternal.getElementIdFromModel(childModel);
			// Forward send: the prev state and prev width are removed from each child and stashed,
			// so only the next side goes out.
			if (!doUndo) {
				// 送信前に変形前の情報を外して退避
				List<Number> prevVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, childModel);
				if (prevVariation != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, childModel);
					m_variationMap.put(elementId, prevVariation);
				}

				Number prevLineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, childModel);
				if (prevLineWidth != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, childModel);
					m_lineWidthMap.put(elementId, prevLineWidth);
				}
			}
			else {
				// 変形後の情報を退避し、変形前の情報を変形後として送信
				List<Number> nextVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, childModel);
				// Undo send: next values are stashed, then prev values are moved into the next
				// keys, so the receiver applies the old state as a forward change. For example, a
				// child with next A and prev B goes out with next B and no prev, with A stashed.
				if (nextVariation != null) {
					m_variationMap.put(elementId, nextVariation);
				}

				Number nextLineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, childModel);
				if (nextLineWidth != null) {
					m_lineWidthMap.put(elementId, nextLineWidth);
				}

				List<Number> prevVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, childModel);
				if (prevVariation != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, childModel);
					DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, prevVariation, childModel);
				}
				else {
					// With no prev state, the next key is removed rather than sent with the value
					// being undone.
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, childModel);
				}

				Number prevLineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, childModel);
				if (prevLineWidth != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, childModel);
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, prevLineWidth, childModel);
				}
				else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, childModel);
				}
			}
			childModel = DrAcModel.nextSibling(childModel);
		}
	}
	@Override
	public void afterSendModel(IModel model) {
		super.afterSendModel(model);

		// Returns early when no variation was stashed, leaving the children as they were sent.
		if (m_variationMap.size() == 0) {
			return;
		}

		boolean doUndo;
		switch (this.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			doUndo = false;
			break;
		case UNDO:
		case REVERSE:
			doUndo = true;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		IModel childModel = DrAcModel.firstChild(model);
		while (childModel != null) {
			DrUtId elementId = DrSetVariationInternal.getElementIdFromModel(childModel);
			List<Number> variation = m_variationMap.get(elementId);
			Number lineWidth = m_lineWidthMap.get(elementId);
			// Forward send: the stashed prev values are put back, so each child again holds both
			// sides.
			if (!doUndo) {
				if (variation != null) {
					DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, variation, childModel);
				}
				if (lineWidth != null) {
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, lineWidth, childModel);
				}
			}
			else {
				// Undo send: the child's current next values, which are the swapped-in old state,
				// go back under the prev keys, and the stashed next values are restored; with no
				// stash the next key is removed. With the example above, next B becomes prev B
				// again and the stashed A is written back as next.
				List<Number> prevVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, childModel);
				if (prevVariation != null) {
					DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, prevVariation, childModel);
				}

				Number prevLineWidth = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, childModel);
				if (prevLineWidth != null) {
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, prevLineWidth, childModel);
				}

				if (variation != null) {
					DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, variation, childModel);
				}
				else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, childModel);
				}

				if (lineWidth != null) {
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, lineWidth, childModel);
				}
				else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, childModel);
				}
			}

			// Records this command's collaboration id for each element;
			// executeAndCreateReverseDirection_ compares against it when this device's own command
			// later runs.
			this.context().commandManager().setLatestCollaborationIdOfTarget(elementId, DrDirectionType.SET_VARIATION, this.collaborationId());

			childModel = DrAcModel.nextSibling(childModel);
		}

		// Cleared so the next send starts empty.
		m_variationMap.clear();
		m_lineWidthMap.clear();
	}
	/* Privates
	 */
	private void applyVariationToPointsBaseElement(
		DrPointsBaseElement element,
		DrSetVariationInternal internal,
		boolean doNormal,
		boolean doUpdateInternal,
		boolean doUpdateModel
	) {
		// The applied and captured sides swap with doNormal: a normal pass applies next and
		// captures into prev, and an undo pass applies prev and captures into next.
		DrUtVariation nextVariation = doNormal ? internal.nextVariation() : internal.prevVariation();
		DrUtVariation prevVariation = doNormal ? internal.prevVariation() : internal.nextVariation();
		DrStPenStyle penStyle = null;

		boolean isChangedVariation = false;
		boolean isChangedLineWidth = false;
		boolean isInitializedLineWidth = false;
		// Capture happens before the change is applied, so the stored side keeps the element's
		// state from before this change.
		if (doUpdateInternal || doUpdateModel) {
			if (prevVariation != null) {
				// Each component that differs is copied from the element and flagged, so the model
				// is rewritten only when something changed.
				if (!IOSUtil.CGAffineTransformEqualToTransform(prevVariation.transform(), element.transform())) {
					prevVariation.setTransform(element.transform());
					isChangedVariation = true;
				}
				if (prevVariation.angleInDegrees() != element.angleInDegrees()) {
					prevVariation.setAngleInDegrees(element.angleInDegrees());
					isChangedVariation = true;
				}
				if (prevVariation.contentScale() != element.contentScale()) {
					prevVariation.setContentScale(element.contentScale());
					isChangedVariation = true;
				}
			}

			// 線の太さ対応
			switch (element.type()) {
			// Only arrows and strokes yield a pen style here; other points elements leave penStyle
			// null and skip width capture.
			case ARROW: {
				DrArrowElement arrowElement = (DrArrowElement)element;
				penStyle = arrowElement.penStyle();
			} break;
			case STROKE: {
				DrStrokeElement strokeElement = (DrStrokeElement)element;
				penStyle = strokeElement.penStyle();
			} break;
			default:
				break;
			}
			if (penStyle != null) {
				float lineWidth = penStyle.lineWidth();
				// The current width is captured into the side that is not being applied.
				if (doNormal) {
					if (internal.prevLineWidth() != lineWidth) {
						internal.setPrevLineWidth(lineWidth);
						isChangedLineWidth = true;
					}
				}
				else {
					if (internal.nextLineWidth() != lineWidth) {
						internal.setNextLineWidth(lineWidth);
						isChangedLineWidth = true;
					}
				}
			}
			if (doUpdateModel) {
				if (internal.model() != null) {
					if (doNormal) {
						if (isChangedVariation)
							internal.savePrevVariationToModel(internal.model());
						if (isChangedLineWidth)
							internal.savePrevLineWidthToModel(internal.model());
					}
					else {
						if (isChangedVariation)
							internal.saveNextVariationToModel(internal.model());
						if (isChangedLineWidth)
							internal.saveNextLineWidthToModel(internal.model());
					}
				}
			}
		}

		boolean isUpdatedWhenDeleteElement = false;
		if (nextVariation != null) {
			// The change is relative to the element: t combines element.inversion() with the
			// target transform, da is the angle difference normalized by adjustDegree, and ds is
			// the ratio of content scales. For example, a current content scale of 2 and a target
			// of 3 give a ds of 1.5.
			Matrix t = IOSUtil.CGAffineTransformConcat(element.inversion(), nextVariation.transform());
			float da = DrUtMathUtility.adjustDegree(nextVariation.angleInDegrees() - element.angleInDegrees());
			float ds = nextVariation.contentScale() / element.contentScale();

			IOSUtil.CGAffineTransform  tr = new IOSUtil.CGAffineTransform(t);
			// Matrix components that checkEquality finds equal to the identity values at precision
			// 5 are snapped to them before the identity test below.
			if ( DrUtMathUtility.checkEquality(tr.a,  1.f,5) ) tr.a  = 1.f;
			if ( DrUtMathUtility.checkEquality(tr.b,  0.f,5) ) tr.b  = 0.f;
			if ( DrUtMathUtility.checkEquality(tr.c,  0.f,5) ) tr.c  = 0.f;
			if ( DrUtMathUtility.checkEquality(tr.d,  1.f,5) ) tr.d  = 1.f;
			if ( DrUtMathUtility.checkEquality(tr.tx, 0.f,5) ) tr.tx = 0.f;
			if ( DrUtMathUtility.checkEquality(tr.ty, 0.f,5) ) tr.ty = 0.f;
            tr.setTo(t);

			// The angle and scale deltas are snapped the same way, so tiny float noise counts as
			// no change.
			if ( DrUtMathUtility.checkEquality(da,0.f,5) ) da = 0.f;
			if ( DrUtMathUtility.checkEquality(ds,1.f,5) ) ds = 1.f;

			// The element is changed only for a real difference, or when the command manager's
			// checkExtraDataPropertiesForReverse(false) reports true.
			if (
				!IOSUtil.CGAffineTransformIsIdentity(t)
				|| da != 0
				|| ds != 1
				|| this.context().commandManager().checkExtraDataPropertiesForReverse(false)
			) {
				element.applyVariationWithTransform(t, da, ds);
				isUpdatedWhenDeleteElement = true;
			}
		}
		else {
			// A missing applied variation is logged; line width is still handled below.
			DrUtLogger.error(0, DrUtIdGenerator.stringFromId(internal.elementId()));
		}

		// 線の太さ対応
		float lineWidth = doNormal ? internal.nextLineWidth() : internal.prevLineWidth();
		// The pen style is looked up again here because the capture block only looked it up in
		// rewriting passes.
		switch (element.type())
		{
		case ARROW: {
			DrArrowElement arrowElement = (DrArrowElement)element;
			penStyle = arrowElement.penStyle();
		} break;
		case STROKE: {
			DrStrokeElement strokeElement = (DrStrokeElement)element;
			penStyle = strokeElement.penStyle();
		} break;
		}

		// 線の太さ対応
		if (penStyle != null) {
			// 現在の線の太さを取得
			float defLineWidth = penStyle.lineWidth();

			// 線の太さが未設定なら現在の太さを使い、後で記録する
			if (lineWidth < 0) {
				lineWidth = defLineWidth;
				isInitializedLineWidth = true;
			}

			// 現在の線の太さと異なれば、新しい線の太さのペンスタイルを要素に設定する
			if (lineWidth != defLineWidth) {
				// A clone of the pen style, made with cloneWithFamily on its model, gets the new
				// width and is set on the element; the existing style object is not changed.
				DrStPenStyle newPenStyle = (DrStPenStyle)penStyle.cloneWithFamily(penStyle.model());
				newPenStyle.setLineWidth(lineWidth);
				switch (element.type())
				{
				case ARROW:
					((DrArrowElement)element).setPenStyle((DrStArrowPenStyle)newPenStyle);
					break;
				case STROKE:
					((DrStrokeElement)element).setPenStyle(newPenStyle);
					break;
				}

				isUpdatedWhenDeleteElement = true;
			}
		}

		// Set when either the geometry or the width changed; only then are the selection, the
		// caller's id set and the modified flags touched.
		if (isUpdatedWhenDeleteElement) {
			// 要素を含む選択範囲を後で更新する
			DrSelection selection = this.context().selectionManager().getSelectionContainsElement(element);
			if (selection != null)
			{
				m_selectionMap.put(selection.uid(), selection);
			}
			if (m_updatedElementIds != null) {
				m_updatedElementIds.add(element.uid());
			}

			this.setModifiedModel(true);
			this.setModifiedCanvas(true);
		}

		if (isInitializedLineWidth && (doUpdateInternal || doUpdateModel)) {
			if (doNormal) {
				internal.setNextLineWidth(lineWidth);
				if (doUpdateModel) {
					if (internal.model() != null) {
						internal.saveNextLineWidthToModel(internal.model());
					}
				}
			}
			else {
				internal.setPrevLineWidth(lineWidth);
				if (doUpdateModel) {
					if (internal.model() != null) {
						internal.savePrevLineWidthToModel(internal.model());
					}
				}
			}
		}
	}
	private void applyVariationToRectBaseElement(
		DrRectBaseElement element,
		DrSetVariationInternal internal,
		boolean doNormal,
		boolean doUpdateInternal,
		boolean doUpdateModel
	) {
		// Same flow as the points helper, but it compares and applies separate rect components
		// instead of a matrix.
		DrUtVariation nextVariation = doNormal ? internal.nextVariation() : internal.prevVariation();
		DrUtVariation prevVariation = doNormal ? internal.prevVariation() : internal.nextVariation();
		DrStPenStyle penStyle = null;

		boolean isChangedVariation = false;
		boolean isChangedLineWidth = false;
		boolean isInitializedLineWidth = false;
		if (doUpdateInternal || doUpdateModel) {
			if (prevVariation != null) {
				// All eight components are captured one by one, including both mirror flags.
				if (prevVariation.translateX() != element.translateX()) {
					prevVariation.setTranslateX(element.translateX());
					isChangedVariation = true;
				}
				if (prevVariation.translateY() != element.translateY()) {
					prevVariation.setTranslateY(element.translateY());
					isChangedVariation = true;
				}
				if (prevVariation.scaleWidth() != element.scaleWidth()) {
					prevVariation.setScaleWidth(element.scaleWidth());
					isChangedVariation = true;
				}
				if (prevVariation.scaleHeight() != element.scaleHeight()) {
					prevVariation.setScaleHeight(element.scaleHeight());
					isChangedVariation = true;
				}
				if (prevVariation.isReversingX() != element.isReversingX()) {
					prevVariation.setIsReversingX(element.isReversingX());
					isChangedVariation = true;
				}
				if (prevVariation.isReversingY() != element.isReversingY()) {
					prevVariation.setIsReversingY(element.isReversingY());
					isChangedVariation = true;
				}
				if (prevVariation.angleInDegrees() != element.angleInDegrees()) {
					prevVariation.setAngleInDegrees(element.angleInDegrees());
					isChangedVariation = true;
				}
				if (prevVariation.contentScale() != element.contentScale()) {
					prevVariation.setContentScale(element.contentScale());
					isChangedVariation = true;
				}
			}

			// 線の太さ対応 DMShapeElement
			switch (element.type())
			{
			// Only shapes yield a pen style here; other rect elements skip width handling.
			case SHAPE: {
				DrShapeElement shapeElement = (DrShapeElement)element;
				penStyle = shapeElement.penStyle();
			} break;
			default:
				break;
			}
			if (penStyle != null) {
				float lineWidth = penStyle.lineWidth();
				if (doNormal) {
					if (internal.prevLineWidth() != lineWidth) {
						internal.setPrevLineWidth(lineWidth);
						isChangedLineWidth = true;
					}
				}
				else {
					if (internal.nextLineWidth() != lineWidth) {
						internal.setNextLineWidth(lineWidth);
						isChangedLineWidth = true;
					}
				}
			}
			if (doUpdateModel) {
				if (internal.model() != null) {
					if (doNormal) {
						if (isChangedVariation)
							internal.savePrevVariationToModel(internal.model());
						if (isChangedLineWidth)
							internal.savePrevLineWidthToModel(internal.model());
					}
					else {
						if (isChangedVariation)
							internal.saveNextVariationToModel(internal.model());
						if (isChangedLineWidth)
							internal.saveNextLineWidthToModel(internal.model());
					}
				}
			}
		}

		boolean isUpdatedWhenDeleteElement = false;
		if (nextVariation != null) {
			// Translation uses differences, size uses ratios, and mirror flags use XOR, so a flip
			// is applied only when the target flag differs from the element's. For example, a
			// width scale of 2 with a target of 3 gives a dw of 1.5, and a mirrored element with
			// an unmirrored target gives ir true.
			float dx = nextVariation.translateX() - element.translateX();
			float dy = nextVariation.translateY() - element.translateY();
			float dw = nextVariation.scaleWidth() / element.scaleWidth();
			float dh = nextVariation.scaleHeight() / element.scaleHeight();
			boolean ir = nextVariation.isReversingX() ^ element.isReversingX();
			boolean iu = nextVariation.isReversingY() ^ element.isReversingY();
			float da = DrUtMathUtility.adjustDegree(nextVariation.angleInDegrees() - element.angleInDegrees());
			float ds = nextVariation.contentScale() / element.contentScale();

			// Snapped as in the points helper, so float noise does not count as a change; the
			// mirror flags need no snapping.
			if ( DrUtMathUtility.checkEquality(dx,0.f,5) ) dx = 0.f;
			if ( DrUtMathUtility.checkEquality(dy,0.f,5) ) dy = 0.f;
			if ( DrUtMathUtility.checkEquality(dw,1.f,5) ) dw = 1.f;
			if ( DrUtMathUtility.checkEquality(dh,1.f,5) ) dh = 1;
			if ( DrUtMathUtility.checkEquality(da,0.f,5) ) da = 0.f;
			if ( DrUtMathUtility.checkEquality(ds,1.f,5) ) ds = 1.f;

			// Either mirror flag being true is enough to apply the change.
			if (
				dx != 0
				|| dy != 0
				|| dw != 1
				|| dh != 1
				|| ir
				|| iu
				|| da != 0
				|| ds != 1
				|| this.context().commandManager().checkExtraDataPropertiesForReverse(false)
			) {
				element.applyVariationWithTranslate(dx, dy, dw, dh, ir, iu, da, ds);
				isUpdatedWhenDeleteElement = true;
			}
		}
		else {
			DrUtLogger.error(0, DrUtIdGenerator.stringFromId(internal.elementId()));
		}

		// 線の太さ対応 DMShapeElement
		float lineWidth = doNormal ? internal.nextLineWidth() : internal.prevLineWidth();
		switch (element.type())
		{
		case SHAPE: {
			DrShapeElement shapeElement = (DrShapeElement)element;
			penStyle = shapeElement.penStyle();
		} break;
		default:
			break;
		}

		// 線の太さ対応 DMShapeElement
		if (penStyle != null) {
			// 現在の線の太さを取得
			float defLineWidth = penStyle.lineWidth();

			// 線の太さが未設定なら現在の太さを使い、後で記録する
			if (lineWidth < 0) {
				lineWidth = defLineWidth;
				isInitializedLineWidth = true;
			}

			// 現在の線の太さと異なれば、新しい線の太さのペンスタイルを要素に設定する
			if (lineWidth != defLineWidth) {
				// As in the points helper, a clone carries the new width and the original style is
				// left unchanged.
				DrStPenStyle newPenStyle = (DrStPenStyle)penStyle.cloneWithFamily(penStyle.model());
				newPenStyle.setLineWidth(lineWidth);
				switch (element.type())
				{
				case SHAPE:
					((DrShapeElement)element).setPenStyle(newPenStyle);
					break;
				}

				isUpdatedWhenDeleteElement = true;
			}
		}

		// The same bookkeeping as in the points helper, run only when geometry or width actually
		// changed.
		if (isUpdatedWhenDeleteElement) {
			// 要素を含む選択範囲を後で更新する
			DrSelection selection = this.context().selectionManager().getSelectionContainsElement(element);
			if (selection != null)
			{
				m_selectionMap.put(selection.uid(), selection);
			}
			if (m_updatedElementIds != null) {
				m_updatedElementIds.add(element.uid());
			}
			this.setModifiedModel(true);
			this.setModifiedCanvas(true);
		}

		// An unset width is filled into the applied side during rewriting passes, as in the points
		// helper.
		if (isInitializedLineWidth && (doUpdateInternal || doUpdateModel)) {
			if (doNormal) {
				internal.setNextLineWidth(lineWidth);
				if (doUpdateModel) {
					if (internal.model() != null) {
						internal.saveNextLineWidthToModel(internal.model());
					}
				}
			}
			else {
				internal.setPrevLineWidth(lineWidth);
				if (doUpdateModel) {
					if (internal.model() != null) {
						internal.savePrevLineWidthToModel(internal.model());
					}
				}
			}
		}
	}
	/* Overridables
	 */
	@Override
	boolean canSave_()
	{
		// The command is always written to the saved model.
		return true;
	}
	@Override
	boolean hasReverse_()
	{
		// The reverse is this same object, as executeAndCreateReverseDirection_ returns it.
		return true;
	}
	/* Internal class
	 */
	private static class DrSetVariationInternal {
		/**
		 * The child model this entry was restored from or later linked to, if any; the apply
		 * helpers write captured changes into it.
		 */
		private IModel m_model;														// @property
		private DrUtId m_elementId;			// @property
		private DrElementBaseType m_baseType;											// @property
		private DrUtVariation m_nextVariation; 										// @property
		private DrUtVariation m_prevVariation; 										// @property
		/**
		 * -1 means the entry has no stroke range; only values of zero or more are saved.
		 */
		private double m_strokeStartIndex = -1.0;									// @property
		private double m_strokeEndIndex = -1.0;										// @property
		private DrUtId m_baseStrokeId;		// @property
		/**
		 * -1 means the width is not known yet; the apply helpers replace it with the element's
		 * current width.
		 */
		private float m_nextLineWidth = -1;											// @property 線の太さ
		private float m_prevLineWidth = -1;											// @property 線の太さ

		DrSetVariationInternal() {
		}

		private IModel model(){
			return this.m_model;
		}
		private void setModel(IModel model){
			this.m_model = model;
		}

		private DrUtId elementId(){
			return this.m_elementId;
		}
		private void setElementId(DrUtId elementId){
			this.m_elementId = elementId;
		}

		private DrElementBaseType baseType(){
			return this.m_baseType;
		}
		private void setBaseType(DrElementBaseType baseType){
			this.m_baseType = baseType;
		}

		private DrUtVariation nextVariation(){
			return this.m_nextVariation;
		}
		private void setNextVariation(DrUtVariation nextVariation){
			this.m_nextVariation = nextVariation;
		}

		private DrUtVariation prevVariation(){
			return this.m_prevVariation;
		}
		private void setPrevVariation(DrUtVariation prevVariation){
			this.m_prevVariation = prevVariation;
		}

		private double strokeStartIndex(){
			return this.m_strokeStartIndex;
		}
		private void setStrokeStartIndex(double strokeStartIndex){
			this.m_strokeStartIndex = strokeStartIndex;
		}

		private double strokeEndIndex(){
			return this.m_strokeEndIndex;
		}
		private void setStrokeEndIndex(double strokeEndIndex){
			this.m_strokeEndIndex = strokeEndIndex;
		}

		private DrUtId baseStrokeId(){
			return this.m_baseStrokeId;
		}
		private void setBaseStrokeId(DrUtId baseStrokeId){
			this.m_baseStrokeId = baseStrokeId;
		}

		private float nextLineWidth(){
			return this.m_nextLineWidth;
		}
		private void setNextLineWidth(float nextLineWidth){
			this.m_nextLineWidth = nextLineWidth;
		}

		private float prevLineWidth(){
			return this.m_prevLineWidth;
		}
		private void setPrevLineWidth(float prevLineWidth){
			this.m_prevLineWidth = prevLineWidth;
		}

		/**
		 * Missing properties keep their defaults: base type POINTS, indexes and widths -1, and
		 * variations null, which the apply helpers log when that side is applied.
		 */
		void restoreFromModel(IModel model) {
			this.setModel(model);

			this.setElementId(DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model));
			this.setBaseType(DrAcModel.intPropertyForName(MODEL_PROPERTY_BASE_TYPE, DrElementBaseType.POINTS, model));
			List<Number> nextVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
			if (nextVariation != null) {
				DrUtVariation variation = new DrUtVariation();
				variation.setArray(nextVariation);
				this.setNextVariation(variation);
			}
			List<Number> prevVariation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
			if (prevVariation != null) {
				DrUtVariation variation = new DrUtVariation();
				variation.setArray(prevVariation);
				this.setPrevVariation(variation);
			}
			this.setStrokeStartIndex(DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, this.strokeStartIndex(), model));
			this.setStrokeEndIndex(DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, this.strokeEndIndex(), model));
			this.setBaseStrokeId(DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model));
			this.setNextLineWidth(DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, this.nextLineWidth(), model));
			this.setPrevLineWidth(DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, this.prevLineWidth(), model));
		}

		/**
		 * Writes every property; null ids and variations and negative indexes or widths remove
		 * their keys instead, so a rewritten model keeps no old values.
		 */
		void saveToModel(IModel model)
		{
			this.saveElementIdToModel(model);
			this.saveBaseTypeToModel(model);
			this.saveNextVariationToModel(model);
			this.savePrevVariationToModel(model);
			this.saveStrokeStartIndexToModel(model);
			this.saveStrokeEndIndexToModel(model);
			this.saveBaseStrokeIdToModel(model);
			this.saveNextLineWidthToModel(model);
			this.savePrevLineWidthToModel(model);
		}

		void saveElementIdToModel(IModel model) {
			if (this.elementId() != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, this.elementId(), model);
			}
			else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}
		void saveBaseTypeToModel(IModel model) {
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_BASE_TYPE, this.baseType(), model);
		}
		void saveNextVariationToModel(IModel model) {
			if (this.nextVariation() != null) {
				DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, this.nextVariation().array(), model);
			}
			else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
			}
		}
		void savePrevVariationToModel(IModel model) {
			if (this.prevVariation() != null) {
				DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_PREV_VARIATION, this.prevVariation().array(), model);
			}
			else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
			}
		}
		void saveStrokeStartIndexToModel(IModel model) {
			// The >= 0 test pairs with the -1 default, so an unset range is removed rather than
			// stored.
			if (this.strokeStartIndex() >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, this.strokeStartIndex(), model);
			}
			else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
			}
		}
		void saveStrokeEndIndexToModel(IModel model) {
			if (this.strokeEndIndex() >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, this.strokeEndIndex(), model);
			}
			else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
			}
		}
		void saveBaseStrokeIdToModel(IModel model) {
			if (this.baseStrokeId() != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, this.baseStrokeId(), model);
			}
			else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
			}
		}
		public void saveNextLineWidthToModel(IModel model) {
			// Widths of -1 are removed, matching the unset meaning the apply helpers give to
			// negative widths.
			if (this.nextLineWidth() >= 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, this.nextLineWidth(), model);
			}
	        else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_LINE_WIDTH, model);
	        }
        }
		public void savePrevLineWidthToModel(IModel model) {
			if (this.prevLineWidth() >= 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, this.prevLineWidth(), model);
			}
	        else {
	        	DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_LINE_WIDTH, model);
	        }
        }

		/**
		 * Lets the send hooks read the id straight from a child model without building an entry.
		 */
		static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}

	}	// class DrSetVariationInternal
}
