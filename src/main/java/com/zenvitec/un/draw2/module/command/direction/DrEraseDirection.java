/*
 * Records eraser operations on stroke elements as a command direction that serves as its own
 * reverse, and replays them either by splitting strokes or by re-adding and removing whole
 * elements. Callers queue erase requests through eraseElement or eraseElementWithId;
 * executeAndCreateReverseDirection_ then runs erase() when any erase request is pending, or
 * addRemove() when the direction was restored from a model holding only ADD and REMOVE entries.
 * During a REGISTER run, erase() records every new piece as an ADD entry and every replaced stroke
 * as a REMOVE entry, which saveToModel_ writes as child models and restoreFromModel_ reads back.
 * beforeSendModel and afterSendModel detach, retype and restore those children around a
 * collaboration send. checkWhetherExecuteInternal compares per-target latest collaboration IDs to
 * skip work that a newer collaboration already did, and every selection touched is refreshed once
 * at the end of execution.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DrEraseDirection extends DrDirection {

	// モデルプロパティ名
	private final static String MODEL_PROPERTY_ELEMENT_ID					= "i";
	/**
	 * Single-letter property keys written into each child internal model. An ERASE entry carries
	 * no execution-type property at all, because saveExecutionTypeToModel removes it and every
	 * reader defaults to ERASE.
	 */
	private final static String MODEL_PROPERTY_EXECUTION_TYPE				= "t";
	private final static String MODEL_PROPERTY_STROKE_START_INDEX			= "s";
	private final static String MODEL_PROPERTY_STROKE_END_INDEX				= "e";
	private final static String MODEL_PROPERTY_BASE_STROKE_ID				= "b";
	private final static String MODEL_PROPERTY_PEN_STYLE_MODEL				= "p";
	private final static String MODEL_PROPERTY_VARIATION					= "v";
	private final static String MODEL_PROPERTY_ERASE_INTERVALS				= "r";
	private final static String MODEL_PROPERTY_ERASE_WHOLE					= "w";
	private final static String MODEL_PROPERTY_ELEMENT_MODEL				= "m";
	private final static String MODEL_PROPERTY_ELEMENT_ORDER				= "o";
	private final static String MODEL_PROPERTY_GROUPS						= "g";

	// モデルmodel種別
	private final static String MODEL_TYPE_INTERNAL							= "i";

	// 属性
	private HashMap<DrUtId, DrEraseInternal>	m_eraseInternalMap;
	/**
	 * ADD and REMOVE entries keyed by element UID. Because HashMap has no order, the matching ID
	 * lists below keep the order in which entries were recorded or restored; saveToModel_ and
	 * addRemove walk the lists and look each ID up here. m_eraseInternalMap, above, holds pending
	 * erase requests keyed by target element ID, so a second request for the same ID replaces the
	 * first.
	 */
	private HashMap<DrUtId, DrEraseInternal>	m_addInternalMap;
	private HashMap<DrUtId, DrEraseInternal>	m_removeInternalMap;
	/**
	 * Kept in step with m_addInternalMap and m_removeInternalMap: an ID sits in a list only if its
	 * entry was put in the matching map at the same time. A list entry with no map entry is logged
	 * and skipped.
	 */
	private ArrayList<DrUtId>					m_addElementIds;
	private ArrayList<DrUtId>					m_removeElementIds;
	/**
	 * Chooses the execution path: true runs erase(), false runs addRemove(). init_ sets it to
	 * true, and restoreFromModel_ sets it to false when the restored model holds no ERASE entry.
	 */
	private boolean								m_doErase;
	/**
	 * Selections whose contents changed during execution, keyed by selection UID so that a
	 * selection hit by several strokes is updated only once.
	 */
	private HashMap<DrUtId, DrSelection>		m_selectionMap;
	private IModel								m_model;							// モデルの復元の場合に設定される
	private ArrayList<IModel>					m_internalModels;					// モデルから内部モデルを一時的に抜き出して保持
	private ArrayList<IModel>					m_exclusionModels;					// 送信後にモデルから除く内部モデル（全体除去の要素）
	/**
	 * Cached result of checkWhetherExecuteInternal per job ID (base stroke ID, or element ID when
	 * there is none), so each target is checked against the command manager only once. Created
	 * lazily.
	 */
	private HashMap<DrUtId, Boolean>			m_executeFlagMap;					// コマンド実行可否フラグ（コラボレーション時）
	/**
	 * Null unless a caller installs a map. In that case erase() maps each removed base stroke UID
	 * to the UIDs of the pieces created from it, and it skips stroke pieces that would stay empty.
	 */
	private HashMap<DrUtId, HashSet<DrUtId>>	m_divisionIdsMap;					// 分割により除去された要素のUID、分割により生じた要素のUID
	private HashSet<DrUtId>						m_addedElementIds;					// 追加された要素のUID
	private HashSet<DrUtId>						m_removedElementIds;				// 除去された要素のUID

	// 要素編集操作
	public void eraseElement(DrStrokeElement element, List<Number> eraseIntervals) {
		// Every rejected call logs a distinct error code and returns, leaving the direction
		// unchanged; nothing is thrown. Queuing after the direction has run is refused.
		if (wasExecuted()) {
			// 2回以上のexecuteコールはエラー
			DrUtLogger.error(0, null);
			return;
		}
		if (element == null) {
			// 引数エラー
			DrUtLogger.error(1, null);
			return;
		}
		if (!element.isActive()) {
			// 対象要素が有効でない
			DrUtLogger.error(2, null);
			return;
		}
		if (!element.isErasable()) {
			// 対象要素が消しゴム適用対象でない
			DrUtLogger.error(3, null);
			return;
		}
		if (eraseIntervals == null || eraseIntervals.size() == 0) {
			// 引数エラー
			DrUtLogger.error(4, null);
			return;
		}
		// The stroke's index range, base stroke ID, pen style and variation are captured now,
		// because erase() later matches pieces against this range and applies this style and
		// variation to them, even after the element itself has been replaced.
		DrEraseInternal internal = new DrEraseInternal();
		internal.setExecutionType(DrExecutionType.ERASE);
		internal.setElementId(element.uid());
		internal.setStrokeStartIndex(element.startIndex());
		internal.setStrokeEndIndex(element.endIndex());
		internal.setBaseStrokeId(element.baseStrokeId());
		internal.setPenStyle(element.penStyle());
		internal.setVariationWithTransform(element.transform(), element.angleInDegrees(), element.contentScale());
		internal.setEraseIntervals(eraseIntervals);
		// eraseIntervals is a flat list of start/end index pairs, read two at a time in erase().
		// Keyed by element ID, so a later request for the same element replaces this one.
		m_eraseInternalMap.put(internal.elementId(), internal);
	}
	/**
	 * Queues an erase request from raw values when no element object is at hand. Unlike
	 * eraseElement, it does not check that the element is active or erasable; baseStrokeId may be
	 * null, and both indices must be non-negative.
	 */
	public void eraseElementWithId(
		DrUtId elementId, double startIndex, double endIndex, DrUtId baseStrokeId,
		DrStPenStyle penStyle, Matrix transform, float angleInDegrees, float contentScale,
		List<Number> eraseIntervals)
	{
		if (wasExecuted()) {
			// 2回以上のexecuteコールはエラー
			DrUtLogger.error(0, null);
			return;
		}
		if (elementId == null) {
			// 引数エラー
			DrUtLogger.error(1, null);
			return;
		}
		if (startIndex < 0.0) {
			// 引数エラー
			DrUtLogger.error(2, null);
			return;
		}
		if (endIndex < 0.0) {
			// 引数エラー
			DrUtLogger.error(3, null);
			return;
		}
		if (penStyle == null) {
			// 引数エラー
			DrUtLogger.error(4, null);
			return;
		}
		if (eraseIntervals == null || eraseIntervals.size() == 0) {
			// 引数エラー
			DrUtLogger.error(5, null);
			return;
		}
		// The same DrEraseInternal fields are filled as in eraseElement, so erase() cannot tell
		// which entry point queued the request.
		DrEraseInternal internal = new DrEraseInternal();
		internal.setExecutionType(DrExecutionType.ERASE);
		internal.setElementId(elementId);
		internal.setStrokeStartIndex(startIndex);
		internal.setStrokeEndIndex(endIndex);
		internal.setBaseStrokeId(baseStrokeId);
		internal.setPenStyle(penStyle);
		internal.setVariationWithTransform(transform, angleInDegrees, contentScale);
		internal.setEraseIntervals(eraseIntervals);
		m_eraseInternalMap.put(internal.elementId(), internal);
	}
	//////////////////////////////////////////////////////////////////////////////////////
	// 操作
	//////////////////////////////////////////////////////////////////////////////////////
	// 属性操作
	public HashMap<DrUtId, HashSet<DrUtId>> divisionIdsMap() {
		return m_divisionIdsMap;
	}
	/**
	 * When non-null before execution, erase() fills the map in place; the caller keeps the
	 * reference and reads the results after execution.
	 */
	public void setDivisionIdsMap(HashMap<DrUtId, HashSet<DrUtId>> value) {
		m_divisionIdsMap = value;
	}
	public HashSet<DrUtId> addedElementIds() {
		return m_addedElementIds;
	}
	/**
	 * When non-null, addRemove() adds the ID of each element it restores from a stored element
	 * model.
	 */
	public void setAddedElementIds(HashSet<DrUtId> value) {
		m_addedElementIds = value;
	}
	public HashSet<DrUtId> removedElementIds() {
		return m_removedElementIds;
	}
	/**
	 * When non-null, both execution paths add the UID of each element they destroy. erase() adds a
	 * split base stroke only when no piece of it was recorded as an ADD entry, so outside REGISTER
	 * every removed base stroke is added.
	 */
	public void setRemovedElementIds(HashSet<DrUtId> value) {
		m_removedElementIds = value;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// インターナル
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean init_() {
		// Only the collections used by every execution are created here; the internal-model,
		// exclusion and execute-flag collections are created lazily when first needed.
		m_doErase = true;
		m_eraseInternalMap = new HashMap<DrUtId, DrEraseDirection.DrEraseInternal>();
		m_addInternalMap = new HashMap<DrUtId, DrEraseDirection.DrEraseInternal>();
		m_removeInternalMap = new HashMap<DrUtId, DrEraseDirection.DrEraseInternal>();
		m_addElementIds = new ArrayList<DrUtId>();
		m_removeElementIds = new ArrayList<DrUtId>();
		m_selectionMap = new HashMap<DrUtId, DrSelection>();
		return true;
	}
	@Override
	protected DrDirectionType type_() {
		return DrDirectionType.ERASE;
	}
	@Override
	protected DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		// With nothing queued, the direction still returns itself as its reverse, so an empty
		// erase stays reversible.
		if (m_doErase) {
			if (m_eraseInternalMap.size() == 0) {
				return (createReverseDirection) ? this : null;
			}
			// 線要素の分割
			erase();
		} else {
			// In add/remove mode the run is a no-op only when both ADD and REMOVE entries are
			// absent; either kind alone is enough to run addRemove().
			if (m_addInternalMap.size() == 0 && m_removeInternalMap.size() == 0) {
				return (createReverseDirection) ? this : null;
			}
			// 要素の追加・除去
			addRemove();
		}
		// 選択範囲の更新
		if (m_selectionMap.size() > 0) {
			DrSelectionManager selectionManager = context().selectionManager();
			for (DrSelection selection : m_selectionMap.values()) {
				if (!selection.isEditing()) {
					// 編集中でない選択範囲に対してのみ、更新を実行する
					selectionManager.updateSelection(selection);
				}
			}
			// Cleared so that a later execution starts with no stale selections.
			m_selectionMap.clear();
		}
		// Outside collaboration the erase requests are dropped after a single run, so a later
		// saveToModel_ writes only the ADD and REMOVE entries recorded during a REGISTER run.
		// During collaboration they stay for the send hooks.
		if (m_doErase && !context().isCollaborating()) {
			// 消しゴム情報を破棄
			m_eraseInternalMap.clear();
		}
		// 逆ディレクションとして自身を返す
		return (createReverseDirection) ? this : null;
	}

	/**
	 * Rebuilds the three maps from the model's children in child order and keeps the model itself,
	 * which addRemove later uses as the parent when it recreates internal models.
	 */
	@Override
	protected boolean restoreFromModel_(IModel model) {
		// モデルを保持
		m_model = model;
		// モデルから内部モデルの作成
		for (IModel internalModel = DrAcModel.firstChild(model); internalModel != null; internalModel = DrAcModel.nextSibling(internalModel)) {
			DrEraseInternal internal = new DrEraseInternal();
			internal.restoreFromModel(internalModel);
			// A child with no element ID cannot be keyed in any map, so it is logged and dropped.
			if (internal.elementId() == null) {
				// 要素IDの無い内部モデルは無視
				DrUtLogger.error(0, null);
				continue;
			}
			// ADD and REMOVE entries also go into the ordered ID lists, whose order then follows
			// the child order that saveToModel_ wrote.
			switch (internal.executionType()) {
			case ERASE:
				m_eraseInternalMap.put(internal.elementId(), internal);
				break;
			case ADD:
				m_addInternalMap.put(internal.elementId(), internal);
				m_addElementIds.add(internal.elementId());
				break;
			case REMOVE:
				m_removeInternalMap.put(internal.elementId(), internal);
				m_removeElementIds.add(internal.elementId());
				break;
			default:
				// 無効なexecutionType
				DrUtLogger.error(1, null);
				break;
			}
		}
		// Any ERASE entry puts the direction in erase mode. Because erase() reads only
		// m_eraseInternalMap, ADD and REMOVE entries in a mixed model are logged but do not
		// execute; they remain in the maps and are saved again.
		if (m_eraseInternalMap.size() > 0) {
			m_doErase = true;
			if (m_addElementIds.size() + m_removeElementIds.size() > 0) {
				// eraseInternalとadd/removeInternalの混在は無効なので、エラーを出力
				DrUtLogger.error(2, null);
			}
		} else {
			m_doErase = false;
		}
		return true;
	}
	/**
	 * Writes ADD entries in list order, then REMOVE entries in list order, then ERASE entries in
	 * HashMap order. restoreFromModel_ rebuilds the ID lists from this child order.
	 */
	@Override
	protected boolean saveToModel_(IModel model) {
		// 内部モデルの作成
		for (DrUtId elementId : m_addElementIds) {
			DrEraseInternal internal = m_addInternalMap.get(elementId);
			if (internal == null) {
				// internal削除との不整合
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);
			DrAcModel.addChild(internalModel, model);
		}
		for (DrUtId elementId : m_removeElementIds) {
			DrEraseInternal internal = m_removeInternalMap.get(elementId);
			if (internal == null) {
				// internal削除との不整合
				DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);
			DrAcModel.addChild(internalModel, model);
		}
		// No ID list backs the erase map, so its entries are written in HashMap order.
		for (DrEraseInternal internal : m_eraseInternalMap.values()) {
			IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);
			DrAcModel.addChild(internalModel, model);
		}
		return true;
	}
	@Override
	protected void destroy_() {
		if (m_eraseInternalMap != null) {
			m_eraseInternalMap.clear();
			m_eraseInternalMap = null;
		}
		if (m_addInternalMap != null) {
			m_addInternalMap.clear();
			m_addInternalMap = null;
		}
		if (m_removeInternalMap != null) {
			m_removeInternalMap.clear();
			m_removeInternalMap = null;
		}
		if (m_addElementIds != null) {
			m_addElementIds.clear();
			m_addElementIds = null;
		}
		if (m_removeElementIds != null) {
			m_removeElementIds.clear();
			m_removeElementIds = null;
		}
		if (m_selectionMap != null) {
			m_selectionMap.clear();
			m_selectionMap = null;
		}
		if (m_internalModels != null) {
			m_internalModels.clear();
			m_internalModels = null;
		}
		if (m_executeFlagMap != null) {
			m_executeFlagMap.clear();
			m_executeFlagMap = null;
		}
		// The three ID sets may belong to the caller, so they are only dropped here, not cleared.
		m_divisionIdsMap = null;
		m_addedElementIds = null;
		m_removedElementIds = null;
	}

	/**
	 * Both hooks return true unconditionally: the direction is saved, and it acts as its own
	 * reverse.
	 */
	@Override
	protected boolean canSave_() {
		return true;
	}

	/**
	 * Returning true lets executeAndCreateReverseDirection_ hand back this same object as the
	 * reverse.
	 */
	@Override
	protected boolean hasReverse_() {
		return true;
	}

	/**
	 * Trims the outgoing model so that receivers get only the entries they must run. In erase mode
	 * every ADD and REMOVE child is detached, leaving only ERASE requests for receivers to split
	 * themselves. In add/remove mode, forward types (REDO, REGISTER, NORMAL) detach REMOVE
	 * children, while UNDO and REVERSE detach ADD children and retype REMOVE children to ADD. Any
	 * detached child flagged eraseWhole stays in the outgoing model and is recorded in
	 * m_exclusionModels; an eraseWhole ADD child sent on undo is first retyped to REMOVE.
	 */
	@Override
	public void beforeSendModel(IModel model) {
		super.beforeSendModel(model);
		if (m_internalModels == null) {
			m_internalModels = new ArrayList<IModel>();
		}
		// The exclusion list is needed only in add/remove mode, because only there can a child be
		// flagged eraseWhole.
		if (!m_doErase) {
			if (m_exclusionModels == null) {
				m_exclusionModels = new ArrayList<IModel>();
			}
		}
		if (m_doErase) {
			// 線要素の分割なので、要素追加・除去のinternalModelを一時保持
			for (IModel internalModel = DrAcModel.firstChild(model); internalModel != null; internalModel = DrAcModel.nextSibling(internalModel)) {
				switch (DrEraseInternal.getExecutionTypeFromModel(internalModel)) {
				case ERASE:
					// 操作なし
					break;
				case ADD:
					// 要素追加
				case REMOVE:
					// 要素除去
					m_internalModels.add(internalModel);
					break;
				default:
					break;
				}
			}
		} else {
			// undoの場合、redoの逆とする
			boolean toAdd = false;
			// Undo sends the opposite of redo: a forward execution keeps ADD entries, and UNDO or
			// REVERSE sends REMOVE entries presented as ADD. An unknown type returns before
			// anything is detached.
			switch (executionType()) {
			case REDO:
			case REGISTER:
			case NORMAL:
				toAdd = true;
				break;
			case UNDO:
			case REVERSE:
				toAdd = false;
				break;
			default:
				// 無効なcommandExecutionType
				DrUtLogger.error(1, null);
				return;
			}
			// 要素除去を要素追加に置き換えるので、一時保持
			for (IModel internalModel = DrAcModel.firstChild(model); internalModel != null; internalModel = DrAcModel.nextSibling(internalModel)) {
				switch (DrEraseInternal.getExecutionTypeFromModel(internalModel)) {
				case ADD:
					if (!toAdd) {
						m_internalModels.add(internalModel);
						// An eraseWhole ADD entry still needs its element removed on the receiving
						// side when undoing, so it is retyped to REMOVE and later kept in the
						// outgoing model by the loop below.
						if (DrEraseInternal.getEraseWholeFromModel(internalModel)) {
							// 要素の除去に置き換えるため、要素除去の種別に変更
							DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, internalModel);
						}
					}
					break;
				case REMOVE:
					if (toAdd) {
						m_internalModels.add(internalModel);
					} else {
						// 要素の追加に置き換えるため、要素追加の種別に変更
						DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, internalModel);
					}
					break;
				default:
					// 無効な種別
					DrUtLogger.error(2, null);
					break;
				}
			}
		}
		// 一時保持したinternalModelを削除
		if (m_internalModels.size() > 0) {
			// Children are collected first and detached only after the walk, so the
			// firstChild/nextSibling traversal is not changed while it runs.
			for (IModel internalModel : m_internalModels) {
				if (!m_doErase) {
					if (DrEraseInternal.getEraseWholeFromModel(internalModel)) {
						// 全体除去のinternalModelは送信するモデルに残し、送信後に除く
						m_exclusionModels.add(internalModel);
						continue;
					}
				}
				DrAcModel.removeChild(internalModel);
			}
		}
	}
	/**
	 * Runs after sending. It gathers the target stroke IDs of every entry that was sent, puts the
	 * model back into its pre-send shape, and then stamps each target with this send's
	 * collaboration ID.
	 */
	@Override
	public void afterSendModel(IModel model) {
		super.afterSendModel(model);
		// 以降は、コマンドタイプ（要素追加・除去、線要素の分割）により異なる処理
		HashSet<DrUtId> lineElementIds = new HashSet<DrUtId>();
		// In erase mode every child still attached is an ERASE entry or an unknown one. Each is
		// destroyed, so after the detached ADD and REMOVE children are added back below, the model
		// holds only those entries.
		if (m_doErase) {
			// 内部モデルをすべて削除
			while (true) {
				IModel internalModel = DrAcModel.firstChild(model);
				if (internalModel == null) {
					break;
				}
				// The target is the base stroke ID when there is one, else the element ID. This is
				// the same choice that checkWhetherExecuteInternal makes for its job ID, so both
				// look up the same key.
				DrUtId elementId = DrEraseInternal.getBaseStrokeIdFromModel(internalModel);
				if (elementId == null) {
					elementId = DrEraseInternal.getElementIdFromModel(internalModel);
				}
				if (elementId != null) {
					lineElementIds.add(elementId);
				} else {
					// 線要素の分割指示として、要素IDは必須
					DrUtLogger.error(0, null);
				}
				DrAcModel.removeChild(internalModel);
				DrAcModel.destroy(internalModel);
			}
		} else {
			// For UNDO and REVERSE, the retyping done in beforeSendModel is inverted: children
			// sent as ADD were originally REMOVE, and eraseWhole children sent as REMOVE were
			// originally ADD.
			boolean toAdd = false;
			switch (executionType()) {
			case REDO:
			case REGISTER:
			case NORMAL:
				toAdd = true;
				break;
			case UNDO:
			case REVERSE:
				toAdd = false;
				break;
			default:
				// 無効なcommandExecutionType
				DrUtLogger.error(1, null);
				return;
			}
			for (IModel internalModel = DrAcModel.firstChild(model); internalModel != null; internalModel = DrAcModel.nextSibling(internalModel)) {
				DrUtId elementId = DrEraseInternal.getBaseStrokeIdFromModel(internalModel);
				if (elementId == null) {
					elementId = DrEraseInternal.getElementIdFromModel(internalModel);
				}
				if (elementId != null) {
					lineElementIds.add(elementId);
				} else {
					// 要素IDが無い
					DrUtLogger.error(2, null);
				}
				if (toAdd) {
					continue;
				}
				switch (DrEraseInternal.getExecutionTypeFromModel(internalModel)) {
				case ERASE:
					// 操作なし
					break;
				case ADD:
					// 要素の除去に置き換えるため、要素除去の種別に変更
					DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, internalModel);
					break;
				case REMOVE:
					// 要素の追加に置き換えるため、要素追加の種別に変更
					DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, internalModel);
					break;
				default:
					// 操作なし
					break;
				}
			}
		}
		// 一時保持したinternalModelを復帰し、全体除去のinternalModelを除く
		if (m_internalModels.size() > 0) {
			// Each excluded model is also in m_internalModels, so it is detached here and appended
			// again by the next loop, ending up after the other children.
			if (m_exclusionModels != null && m_exclusionModels.size() > 0) {
				for (IModel internalModel : m_exclusionModels) {
					DrAcModel.removeChild(internalModel);
				}
			}
			for (IModel internalModel : m_internalModels) {
				DrAcModel.addChild(internalModel, model);
			}
			m_internalModels.clear();
			if (m_exclusionModels != null) {
				m_exclusionModels.clear();
			}
		}
		// Recording this collaboration ID as the latest one for each target lets
		// checkWhetherExecuteInternal spot and skip an older command on the same stroke.
		DrUtId collaborationId = collaborationId();
		DrCommandManager commandManager = context().commandManager();
		for (DrUtId elementId : lineElementIds) {
			// 対象線要素の最新コラボレーションIDを更新
			commandManager.setLatestCollaborationIdOfTarget(elementId, DrDirectionType.ERASE, collaborationId);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// 消しゴム処理
	//////////////////////////////////////////////////////////////////////////////////////
	private void erase() {
		// Splits strokes in two phases. First, each request is resolved to target strokes and its
		// intervals are clipped into a shared DrEraseContext. Then each hit stroke is visited in
		// ascending element order: its surviving pieces are computed, each piece is inserted as a
		// new stroke, and the base stroke is removed unless it survives whole.
		DrElementManager elementManager = context().elementManager();
		DrInIntervalManager intervalManager = context().intervalManager();
		DrGrGroupManager groupManager = context().groupManager();
		DrStStyleManager styleManager = context().styleManager();
		DrSelectionManager selectionManager = context().selectionManager();
		// Only REGISTER records ADD and REMOVE entries for a later undo, and only REGISTER always
		// replaces a stroke that survives whole instead of keeping it.
		boolean isRegister = (executionType() == DrCommandExecutionType.REGISTER);
		HashSet<DrUtId> lineElementIds = new HashSet<DrUtId>();
		// Collects the clipped erase intervals of every request, per stroke, so that overlapping
		// requests on one stroke are combined before its complements are taken.
		DrEraseContext context = new DrEraseContext();
		// Maps each hit stroke to the element IDs of the requests that hit it, in request
		// iteration order. This is later reversed so that the last-listed covering request decides
		// the style of a piece.
		HashMap<DrUtId, ArrayList<DrUtId>> lineElementIdsMap = new HashMap<DrUtId, ArrayList<DrUtId>>();
		for (DrEraseInternal internal : m_eraseInternalMap.values()) {
			if (!checkWhetherExecuteInternal(internal)) {
				continue;
			}
			// 消しゴムの範囲を構築
			List<DrUtId> lineElementIdsOfInternal = null;
			// If the base stroke still exists unsplit, it is the only target. Otherwise the target
			// is whatever strokes the interval manager reports as intersecting the request's
			// recorded range under that base. Without a base ID, the target is the element itself,
			// or every interval in the group keyed by the element ID.
			if (internal.baseStrokeId() != null) {
				if (elementManager.getElementById(internal.baseStrokeId()) != null) {
					lineElementIdsOfInternal = IOSUtil.listWithObjects(new DrUtId[]{internal.baseStrokeId()});
				} else {
					lineElementIdsOfInternal = intervalManager.getIntervalsIntersectingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
				}
			} else {
				if (elementManager.getElementById(internal.elementId()) != null) {
					lineElementIdsOfInternal = IOSUtil.listWithObjects(new DrUtId[]{internal.elementId()});
				} else {
					lineElementIdsOfInternal = intervalManager.getIntervalsInGroup(internal.elementId());
				}
			}
			// A request whose target no longer exists anywhere is skipped without error.
			if (lineElementIdsOfInternal == null || lineElementIdsOfInternal.size() == 0) {
				continue;
			}
			for (DrUtId baseStrokeId : lineElementIdsOfInternal) {
				DrStrokeElement baseStroke = (DrStrokeElement) elementManager.getElementById(baseStrokeId);
				if (baseStroke == null) {
					// データ不整合
					DrUtLogger.error(0, null);
					continue;
				}
				// 消しゴムの範囲をコンテキストに追加
				boolean isApply = false;
				// Each start/end pair is clipped to the stroke's range. For a stroke over 10..20:
				// the pair 5..15 adds 10..15, 12..25 adds 12..20, 5..25 adds 10..20, and 22..30 or
				// 2..8 adds nothing and does not count as applied.
				for (int nIndex = 0; nIndex < internal.eraseIntervals().size();) {
					double startIndex = internal.eraseIntervals().get(nIndex++).doubleValue();
					double endIndex = internal.eraseIntervals().get(nIndex++).doubleValue();
					if (startIndex <= baseStroke.startIndex()) {
						if (startIndex == baseStroke.startIndex()) {
							if (endIndex < baseStroke.endIndex()) {
								context.addEraseInterval(startIndex, endIndex, baseStrokeId);
							} else {
								context.addEraseInterval(startIndex, baseStroke.endIndex(), baseStrokeId);
							}
						} else  if (endIndex >= baseStroke.startIndex()) {
							if (endIndex < baseStroke.endIndex()) {
								context.addEraseInterval(baseStroke.startIndex(), endIndex, baseStrokeId);
							} else {
								context.addEraseInterval(baseStroke.startIndex(), baseStroke.endIndex(), baseStrokeId);
							}
						} else {
							continue;
						}
					} else if (startIndex <= baseStroke.endIndex()) {
						if (endIndex < baseStroke.endIndex()) {
							context.addEraseInterval(startIndex, endIndex, baseStrokeId);
						} else {
							context.addEraseInterval(startIndex, baseStroke.endIndex(), baseStrokeId);
						}
					} else {
						continue;
					}
					isApply = true;
				}
				// A stroke that none of the request's pairs touch is not split for that request.
				if (!isApply) {
					continue;
				}
				lineElementIds.add(baseStrokeId);
				ArrayList<DrUtId> elementIds = lineElementIdsMap.get(baseStrokeId);
				if (elementIds == null) {
					elementIds = new ArrayList<DrUtId>();
					lineElementIdsMap.put(baseStrokeId, elementIds);
				}
				// The key stored is the request's element ID, which indexes m_eraseInternalMap
				// when the style of a piece is chosen.
				elementIds.add(internal.elementId());
			}
		}
		// If no request touched any stroke, nothing is modified and no selection is queued.
		if (lineElementIds.size() == 0) {
			return;
		}
		// 処理
		int nAddRemoveCount = 0;
		// Insertions shift later orders up and removals shift them down, so the running count
		// converts a stroke's original order into its current one. Example: strokes at orders 3
		// and 7; the first splits into two pieces inserted at 3 and 4, then is removed, giving
		// +2-1=+1, so the second is now found at 8.
		for (Number orderObject : elementManager.getSortedElementOrdersByAscending(true, lineElementIds)) {
			int baseOrder = orderObject.intValue();
			int order = baseOrder + nAddRemoveCount;
			DrStrokeElement baseStroke = (DrStrokeElement) elementManager.getElementByOrder(order);
			if (baseStroke == null) {
				// 無効なorder
				DrUtLogger.error(1, null);
				continue;
			}
			// 消しゴムに適用するイベントIDの選定
			ArrayList<DrUtId> eventIds = lineElementIdsMap.get(baseStroke.uid());
			// The requests list for a stroke is filled in phase one, so an empty list means the
			// maps disagree. The surviving pieces are then read from the context as a flat list of
			// start/end pairs inside the stroke's range.
			if (eventIds == null || eventIds.size() == 0) {
				// データ不整合
				DrUtLogger.error(2, null);
				continue;
			}
			// 消しゴムで有効な区間を取得
			List<Number> validIntervals = context.getComplementsOfStroke(baseStroke.uid(), baseStroke.startIndex(), baseStroke.endIndex());
			// 線要素のグループIDを取得
			HashSet<DrUtId> groupIdsSet = groupManager.getGroupsContainingMember(baseStroke.uid(), false, false);
			// The group IDs are copied into a list because the stroke's memberships are removed
			// below while the list is still needed for the new pieces and for the REMOVE entry.
			ArrayList<DrUtId> groupIds = null;
			if (groupIdsSet != null) {
				groupIds = new ArrayList<DrUtId>(groupIdsSet);
			}
			// 線要素の選択範囲および選択範囲の線要素のorderを取得
			DrSelection selection = selectionManager.getSelectionContainsElement(baseStroke);
			// Pieces go into the selection at the base stroke's position and advance it one by
			// one, so they keep stroke order. The value stays -1 when the stroke is in no
			// selection, and becomes the end of the selection when the stroke is not found in it.
			int selectionElementOrder = -1;
			if (selection != null) {
				selectionElementOrder = selection.getOrderOfElement(baseStroke);
				if (selectionElementOrder < 0) {
					// 選択範囲内に見つからなければ末尾とする
					selectionElementOrder = selection.elementCount();
				}
			}
			// The piece IDs are collected only when a caller installed m_divisionIdsMap, so the
			// two are either both null or both set.
			HashSet<DrUtId> divisionIds = (m_divisionIdsMap != null) ? new HashSet<DrUtId>() : null;
			int nValidIntervalIndex = 0;
			// 新線要素の挿入位置
			int insertOrder = order;
			// 線要素全体の除去であればtrue
			boolean isWholeOperation = true;
			// 元の線要素を除去するか否か
			boolean needRemove = true;
			// 選択範囲を更新するか否か
			boolean needUpdateSelection = true;
			// new線要素に適用する設定を最初に設定
			DrStPenStyle penStyle = null;
			// These defaults apply only if no request covers a piece; each piece resets them
			// before its own search.
			Matrix transform = IOSUtil.CGAffineTransformIdentity;
			float angleInDegrees = 0.0f;
			float contentScale = 1.0f;
			// 処理開始
			while (nValidIntervalIndex < validIntervals.size()) {
				// Pairs are consumed two at a time. A zero-length piece, such as 12..12, produces
				// no stroke.
				double startIndex = validIntervals.get(nValidIntervalIndex++).doubleValue();
				double endIndex = validIntervals.get(nValidIntervalIndex++).doubleValue();
				if (startIndex == endIndex) {
					continue;
				}
				DrStrokeElement newStroke = null;
				// 新線要素に適用する設定を検索
				penStyle = null;
				transform = IOSUtil.CGAffineTransformIdentity;
				angleInDegrees = 0.0f;
				contentScale = 1.0f;
				// The newest request covering the piece wins. The request covers the piece when
				// its recorded stroke range touches the piece, with both ends counted, so a
				// request over 0..10 covers a piece 10..15.
				for (DrUtId eventId : IOSUtil.reversedList(eventIds)) {
					DrEraseInternal internal = m_eraseInternalMap.get(eventId);
					if (internal == null) {
						// データ不整合
						DrUtLogger.error(3, null);
						continue;
					}
					// 消しゴム有効区間が結合区間内に含まれるかチェック
					if (startIndex > internal.strokeEndIndex() || endIndex < internal.strokeStartIndex()) {
						continue;
					}
					// penStyleを取得
					penStyle = internal.penStyle();
					// The pen style is resolved in steps: the request's cached style; otherwise an
					// equal style already known to the style manager; otherwise one restored from
					// the stored model with its UID cleared. The result is cached back into the
					// request so that later pieces reuse it, and the base stroke's style is the
					// fallback.
					if (penStyle == null) {
						if (internal.penStyleModel() == null || !DrStPenStyle.checkPenStyleModel(internal.penStyleModel())) {
							// データ不整合
							DrUtLogger.error(5, null);
							// 元の線要素のペンスタイルを使う
							penStyle = baseStroke.penStyle();
						} else {
							penStyle = (DrStPenStyle) styleManager.getStyleByModel(internal.penStyleModel());
							if (penStyle == null) {
								// styleManager内に存在しなければ、生成
								penStyle = (DrStPenStyle) DrStStyle.restoreStyleFromModel(internal.penStyleModel());
								if (penStyle != null) {
									// styleはUIDを持たないので、ここで外しておく
									penStyle.setUid(null);
								}
							}
							internal.setPenStyle(penStyle);
							if (penStyle == null) {
								// データ不整合
								// 元の線要素のペンスタイルを使う
								DrUtLogger.error(4, null);
								penStyle = baseStroke.penStyle();
							}
						}
					}
					transform = internal.transform();
					angleInDegrees = internal.angleInDegrees();
					contentScale = internal.contentScale();
					break;
				}
				// Reached when no request covered the piece, or when every fallback above also
				// failed.
				if (penStyle == null) {
					// データ不整合
					// 元の線要素のペンスタイルを使う
					DrUtLogger.error(6, null);
					penStyle = baseStroke.penStyle();
				}
				// 変形情報の変更が必要か否かのフラグ
				boolean isNewVariation;
				// All three parts of the variation are compared with the same precision argument.
				// A difference in any one of them means the piece must be re-transformed.
				if (!DrUtMathUtility.checkEquality(transform, baseStroke.transform(), 5) || !DrUtMathUtility.checkEquality(angleInDegrees, baseStroke.angleInDegrees(), 5) || !DrUtMathUtility.checkEquality(contentScale, baseStroke.contentScale(), 5)) {
					// 変更有り
					isNewVariation = true;
				} else {
					isNewVariation = false;
				}
				// A varied piece gets a fresh clone of its style, and that clone on its own makes
				// isPenStyleChanged true below.
				if (isNewVariation) {
					// 線要素の差し替え用ペンスタイルを作成
					penStyle = penStyle.cloneWithScale(1.0f, penStyle.model());
				}
				boolean isPenStyleChanged = false;
				// The style counts as changed only when it is a different object that is also not
				// equal in value, so a separately restored but equal style causes no replacement.
				if (isNewVariation || (penStyle != baseStroke.penStyle() && !penStyle.isEqualToPenStyle(baseStroke.penStyle()))) {
					isPenStyleChanged = true;
				}
				// Outside REGISTER, a piece covering the whole stroke means nothing was erased
				// from it. The stroke is kept and adjusted in place, and the loop ends because no
				// other piece can exist.
				if (!isRegister && startIndex == baseStroke.startIndex() && endIndex == baseStroke.endIndex()) {
					// 線要素全体が残る場合は、除去しない
					needRemove = false;
					if (!isPenStyleChanged && !isNewVariation) {
						// 変更なし
						needUpdateSelection = false;
						break;
					}
					if (isNewVariation) {
						// 変形情報を合わせる
						updateVariationOfElement(baseStroke, transform, angleInDegrees, contentScale);
					}
					if (isPenStyleChanged) {
						// ペンスタイルを変更
						DrStrokeElement newElement = DrStrokeElement.changePenStyleOfStrokeElement(baseStroke, penStyle);
						// changePenStyleOfStrokeElement may return the same stroke. Only a new
						// object must be swapped in at the same element order and selection
						// position, and the old one destroyed.
						if (newElement != baseStroke) {
							elementManager.removeElement(baseStroke);
							elementManager.addElement(newElement, order);
							if (selection != null) {
								selection.removeElement(baseStroke);
								selection.addElement(newElement, selectionElementOrder);
							}
							baseStroke.destroy();
							baseStroke = newElement;
						}
					}
					setModifiedModel(true);
					setModifiedCanvas(true);
					break;
				} else {
					// 新線要素を生成
					newStroke = baseStroke.createSubStrokeWithIndices(startIndex, endIndex);
					// If the piece cannot be built it is skipped, and the counters are not
					// advanced, so the remaining pieces keep their place.
					if (newStroke == null) {
						// データ不整合
						DrUtLogger.error(7, DrUtIdGenerator.stringFromId(baseStroke.uid()));
						continue;
					}
					if (isNewVariation) {
						// 変形情報を合わせる
						updateVariationOfElement(newStroke, transform, angleInDegrees, contentScale);
					}
					if (isPenStyleChanged) {
						newStroke = DrStrokeElement.changePenStyleOfStrokeElement(newStroke, penStyle);
					}
					// Each piece is inserted at the position the base stroke had and pushes the
					// base stroke down, so the pieces end up in interval order ahead of it.
					elementManager.addElement(newStroke, insertOrder);
					if (groupIds != null) {
						for (DrUtId groupId : groupIds) {
							groupManager.addMember(newStroke.uid(), groupId);
						}
					}
					if (divisionIds != null) {
						divisionIds.add(newStroke.uid());
					}
					// UNDOのために要素追加情報を保存
					if (isRegister) {
						// Enough is stored to remove or restore the piece later: its model, order,
						// groups and index range. Recording any piece clears isWholeOperation, so
						// the base stroke's REMOVE entry is flagged eraseWhole only when no piece
						// was recorded.
						DrEraseInternal internal = new DrEraseInternal();
						internal.setExecutionType(DrExecutionType.ADD);
						internal.setElementId(newStroke.uid());
						internal.setElementModel(newStroke.model());
						internal.setElementOrder(insertOrder);
						internal.setGroups(groupIds);
						internal.setStrokeStartIndex(newStroke.startIndex());
						internal.setStrokeEndIndex(newStroke.endIndex());
						internal.setBaseStrokeId(newStroke.baseStrokeId());
						m_addInternalMap.put(internal.elementId(), internal);
						m_addElementIds.add(internal.elementId());
						isWholeOperation = false;
					}
					if (selection != null) {
						selection.addElement(newStroke, selectionElementOrder);
						selectionElementOrder++;
					}
					insertOrder++;
					nAddRemoveCount++;
					setModifiedModel(true);
					setModifiedCanvas(true);
				}
			}
			// 要素削除の準備
			if (isRegister) {
				// The REMOVE entry uses baseOrder, the order before any insertion shifts, so a
				// restore puts the stroke back where it was before this execution.
				DrEraseInternal internal = new DrEraseInternal();
				internal.setExecutionType(DrExecutionType.REMOVE);
				internal.setElementId(baseStroke.uid());
				internal.setElementModel(baseStroke.model());
				internal.setElementOrder(baseOrder);
				internal.setGroups(groupIds);
				internal.setStrokeStartIndex(baseStroke.startIndex());
				internal.setStrokeEndIndex(baseStroke.endIndex());
				internal.setBaseStrokeId(baseStroke.baseStrokeId());
				internal.setEraseWhole(isWholeOperation);
				m_removeInternalMap.put(internal.elementId(), internal);
				m_removeElementIds.add(internal.elementId());
			}
			// needRemove is cleared only on the whole-survive path, which runs outside REGISTER.
			if (needRemove) {
				// 要素削除の実行
				elementManager.removeElement(baseStroke);
				// Balances the insertions counted above. A stroke split into n pieces adds n-1 to
				// the offset used by later strokes.
				nAddRemoveCount--;
				if (groupIds != null) {
					groupManager.removeMember(baseStroke.uid());
				}
				if (selection != null) {
					selection.removeElement(baseStroke);
				}
				// divisionIds is never null here when m_divisionIdsMap is set, and a stroke erased
				// completely adds no entry.
				if (m_divisionIdsMap != null && divisionIds.size() > 0) {
					m_divisionIdsMap.put(baseStroke.uid(), divisionIds);
				}
				if (isWholeOperation && m_removedElementIds != null) {
					m_removedElementIds.add(baseStroke.uid());
				}
				baseStroke.destroy();
				setModifiedModel(true);
				setModifiedCanvas(true);
			}
			// Only selections whose contents actually changed are queued, because a stroke that
			// stayed whole and unchanged clears needUpdateSelection before breaking.
			if (needUpdateSelection && selection != null) {
				m_selectionMap.put(selection.uid(), selection);
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	// 要素追加・除去処理
	//////////////////////////////////////////////////////////////////////////////////////
	private void addRemove() {
		// Replays recorded ADD and REMOVE entries. Forward types re-create the stored pieces and
		// delete the base strokes; UNDO and REVERSE re-create the base strokes and delete the
		// pieces. For a direction restored from a model under REDO or UNDO, existing strokes are
		// collected instead of deleted, and the stored entries are rewritten to match them before
		// they go.
		DrElementManager elementManager = context().elementManager();
		DrInIntervalManager intervalManager = context().intervalManager();
		DrGrGroupManager groupManager = context().groupManager();
		DrStStyleManager styleManager = context().styleManager();
		DrSelectionManager selectionManager = context().selectionManager();
		boolean collectObjects;
		boolean toAdd;
		// collectObjects is set only for REDO or UNDO when the direction was restored from a
		// model. REGISTER, NORMAL and REVERSE delete overlapping strokes directly.
		switch (executionType()) {
		case REDO:
			if (m_model != null) {
				collectObjects = true;
				toAdd = true;
			} else {
				collectObjects = false;
				toAdd = true;
			}
			break;
		case REGISTER:
		case NORMAL:
			collectObjects = false;
			toAdd = true;
			break;
		case UNDO:
			if (m_model != null) {
				collectObjects = true;
				toAdd = false;
			} else {
				collectObjects = false;
				toAdd = false;
			}
			break;
		case REVERSE:
			collectObjects = false;
			toAdd = false;
			break;
		default:
			// 無効なcommandExecutionType
			DrUtLogger.error(0, null);
			return;
		}
		// 対象となる要素と範囲が重なる要素を収集または除去（範囲が一致する要素は対応付けて残す）
		HashMap<DrUtId, DrEraseInternal> internalMap = (toAdd) ? m_addInternalMap : m_removeInternalMap;
		// The list chosen here holds the entries to re-create. The opposite list, used further
		// down, holds the elements to delete.
		ArrayList<DrUtId> elementIds = (toAdd) ? m_addElementIds : m_removeElementIds;
		HashMap<DrUtId, DrUtId> indexMap = new HashMap<DrUtId, DrUtId>();
		HashSet<DrUtId> newIds = (collectObjects) ? new HashSet<DrUtId>() : null;
		// First pass: each stroke overlapping an entry's recorded range is deleted or collected,
		// except a stroke whose range matches exactly, which is kept for reuse.
		for (DrUtId elementId : elementIds) {
			DrEraseInternal internal = internalMap.get(elementId);
			if (internal == null) {
				// データ不整合
				DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			if (!checkWhetherExecuteInternal(internal)) {
				continue;
			}
			List<DrUtId> list = null;
			if (internal.baseStrokeId() != null) {
				if (elementManager.getElementById(internal.baseStrokeId()) != null) {
					list = IOSUtil.listWithObjects(new DrUtId[]{internal.baseStrokeId()});
				} else {
					list = intervalManager.getIntervalsIntersectingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
				}
			} else {
				if (elementManager.getElementById(elementId) != null) {
					list = IOSUtil.listWithObjects(new DrUtId[]{elementId});
				} else {
					list = intervalManager.getIntervalsInGroup(elementId);
				}
			}
			if (list == null || list.size() == 0) {
				continue;
			}
			for (DrUtId id : list) {
				DrStrokeElement first = (DrStrokeElement) elementManager.getElementById(id);
				if (first == null) {
					// データ不整合
					DrUtLogger.error(2, DrUtIdGenerator.stringFromId(id));
					continue;
				}
				// Overlap is strict. For an entry over 10..20, a stroke over 20..30 or 0..10 only
				// touches it and is left alone, while a stroke over 15..25 overlaps.
				if (first.startIndex() >= internal.strokeEndIndex() || first.endIndex() <= internal.strokeStartIndex()) {
					continue;
				}
				if (!collectObjects) {
					// When an exact match is found, the stroke is mapped for reuse and the scan of
					// this entry's candidates stops. indexMap is therefore filled only when not
					// collecting.
					if (first.startIndex() == internal.strokeStartIndex() && first.endIndex() == internal.strokeEndIndex()) {
						indexMap.put(elementId, id);
						break;
					}
				}
				if (collectObjects) {
					newIds.add(id);
				} else {
					// The overlapping stroke is removed from the element manager, its groups and
					// any selection before it is destroyed.
					elementManager.removeElement(first);
					groupManager.removeMember(id);
					DrSelection selection = selectionManager.getSelectionContainsElement(first);
					if (selection != null) {
						selection.removeElement(first);
						m_selectionMap.put(selection.uid(), selection);
					}
					if (m_removedElementIds != null) {
						m_removedElementIds.add(first.uid());
					}
					first.destroy();
					setModifiedModel(true);
					setModifiedCanvas(true);
				}
			}
		}
		// Records which collected elements came from the opposite list, so that their rewritten
		// entries can be flagged eraseWhole.
		HashSet<DrUtId> eraseWholeIds = null;
		if (collectObjects) {
			eraseWholeIds = new HashSet<DrUtId>();
		}
		// 反対側の要素を収集または除去
		HashMap<DrUtId, DrEraseInternal> otherInternalMap;
		if (toAdd) {
			otherInternalMap = m_removeInternalMap;
		} else {
			otherInternalMap = m_addInternalMap;
		}
		ArrayList<DrUtId> otherElementIds;
		if (toAdd) {
			otherElementIds = m_removeElementIds;
		} else {
			otherElementIds = m_addElementIds;
		}
		// Second pass: elements of the opposite list that still exist and pass the collaboration
		// check are deleted, or collected when collecting. Elements already collected in the first
		// pass are skipped.
		for (DrUtId elementId : otherElementIds) {
			if (collectObjects && newIds.contains(elementId)) {
				continue;
			}
			DrElement element = elementManager.getElementById(elementId);
			if (element == null) {
				continue;
			}
			DrEraseInternal internal = otherInternalMap.get(elementId);
			if (!checkWhetherExecuteInternal(internal)) {
				continue;
			}
			// In collect mode, elements from the opposite list are marked eraseWhole.
			if (collectObjects) {
				newIds.add(elementId);
				eraseWholeIds.add(elementId);
			} else {
				elementManager.removeElement(element);
				groupManager.removeMember(elementId);
				DrSelection selection = selectionManager.getSelectionContainsElement(element);
				if (selection != null) {
					selection.removeElement(element);
					m_selectionMap.put(selection.uid(), selection);
				}
				if (m_removedElementIds != null) {
					m_removedElementIds.add(elementId);
				}
				element.destroy();
				setModifiedModel(true);
				setModifiedCanvas(true);
			}
		}
		// 収集した要素の内部モデルを更新して除去
		if (collectObjects && newIds.size() > 0) {
			// 要素を除去
			DrExecutionType executionType = (toAdd) ? DrExecutionType.REMOVE : DrExecutionType.ADD;
			// The rewritten entries take the opposite type, and their orders are read from the
			// current element positions of the collected elements.
			List<Integer> positions = elementManager.getSortedElementOrdersByAscending(false, newIds);
			// This is built from indexMap, which is filled only when not collecting, so in this
			// branch it is empty and every collected element is removed at the end of its
			// iteration.
			HashSet<DrUtId> newIdsSet = new HashSet<DrUtId>(indexMap.values());
			// If the counts match, the existing entries are updated in place. The first position
			// is paired with the last ID of the opposite list, the next with the one before it,
			// and so on, and each property is written back to the child model only when it
			// differs.
			if (positions.size() == otherElementIds.size()) {
				int nElementIndex = positions.size() - 1;
				for (int nPositionIndex = 0; nPositionIndex < positions.size(); nPositionIndex++) {
					int index = positions.get(nPositionIndex).intValue();
					DrStrokeElement element = (DrStrokeElement) elementManager.getElementByOrder(index);
					if (element == null) {
						// データ不整合
						DrUtLogger.error(3, null);
						continue;
					}
					// 新たな追加情報を更新
					DrUtId elementId = otherElementIds.get(nElementIndex--);
					// Indices advance even when a lookup fails, so one missing entry does not
					// shift the pairing of the others.
					DrEraseInternal internal = otherInternalMap.get(elementId);
					if (internal == null) {
						// データ不整合
						DrUtLogger.error(4, DrUtIdGenerator.stringFromId(elementId));
						continue;
					}
					// A type mismatch is logged and then overwritten so that the child model
					// agrees with this run.
					if (executionType != internal.executionType()) {
						// 種別の不整合
						DrUtLogger.error(5, DrUtIdGenerator.stringFromId(elementId));
						internal.setExecutionType(executionType);
						internal.saveExecutionTypeToModel(internal.model());
					}
					if (!element.uid().isEqualToId(internal.elementId())) {
						internal.setElementId(element.uid());
						internal.saveElementIdToModel(internal.model());
					}
					if (!DrAcModel.equals(element.model(), internal.elementModel())) {
						internal.setElementModel(element.model());
						internal.saveElementModelToModel(internal.model());
					}
					if (index != internal.elementOrder()) {
						internal.setElementOrder(index);
						internal.saveElementOrderToModel(internal.model());
					}
					HashSet<DrUtId> groupIdSet = groupManager.getGroupsContainingMember(element.uid(), false, false);
					if (groupIdSet != null) {
						boolean isGroupsChanged;
						if (internal.groups() != null) {
							isGroupsChanged = false;
							for (DrUtId groupId : internal.groups()) {
								if (!groupIdSet.contains(groupId)) {
									isGroupsChanged = true;
									break;
								}
							}
							// The groups count as changed when a recorded group is missing from
							// the current set, or when the current set is larger. Recorded [g1]
							// against current {g1,g2} is a change, while [g1,g2] against {g2,g1}
							// is not.
							if (!isGroupsChanged && groupIdSet.size() > internal.groups().size()) {
								isGroupsChanged = true;
							}
						} else {
							isGroupsChanged = true;
						}
						if (isGroupsChanged) {
							internal.setGroups(new ArrayList<DrUtId>(groupIdSet));
							internal.saveGroupsToModel(internal.model());
						}
					} else {
						if (internal.groups() != null) {
							internal.setGroups(null);
							internal.saveGroupsToModel(internal.model());
						}
					}
					if (element.startIndex() != internal.strokeStartIndex()) {
						internal.setStrokeStartIndex(element.startIndex());
						internal.saveStrokeStartIndexToModel(internal.model());
					}
					if (element.endIndex() != internal.strokeEndIndex()) {
						internal.setStrokeEndIndex(element.endIndex());
						internal.saveStrokeEndIndexToModel(internal.model());
					}
					if (element.baseStrokeId() != null) {
						if (internal.baseStrokeId() == null || !element.baseStrokeId().isEqualToId(internal.baseStrokeId())) {
							internal.setBaseStrokeId(element.baseStrokeId());
							internal.saveBaseStrokeIdToModel(internal.model());
						}
					} else {
						if (internal.baseStrokeId() != null) {
							internal.setBaseStrokeId(null);
							internal.saveBaseStrokeIdToModel(internal.model());
						}
					}
					// The flag follows eraseWholeIds, so only elements collected from the opposite
					// list are marked.
					boolean isEraseWhole = (eraseWholeIds.contains(element.uid()));
					if (isEraseWhole != internal.eraseWhole()) {
						internal.setEraseWhole(isEraseWhole);
						internal.saveEraseWholeToModel(internal.model());
					}
					// Each element is removed only after its entry has been rewritten from it,
					// because the entry reads the element's model, order and groups.
					if (!newIdsSet.contains(element.uid())) {
						elementManager.removeElement(element);
						if (groupIdSet != null) {
							groupManager.removeMember(element.uid());
						}
						DrSelection selection = selectionManager.getSelectionContainsElement(element);
						if (selection != null) {
							selection.removeElement(element);
							m_selectionMap.put(selection.uid(), selection);
						}
						if (m_removedElementIds != null) {
							m_removedElementIds.add(element.uid());
						}
						element.destroy();
						setModifiedModel(true);
						setModifiedCanvas(true);
					}
				}
			} else {
				// If the counts differ, the old opposite-side child models are detached and
				// replaced by freshly built entries, one per collected element.
				for (DrUtId elementId : otherElementIds) {
					DrEraseInternal internal = otherInternalMap.get(elementId);
					if (internal != null) {
						DrAcModel.removeChild(internal.model());
					} else {
						// データ不整合
						DrUtLogger.error(6, DrUtIdGenerator.stringFromId(elementId));
					}
				}
				// The first new child is added to m_model, and each following one is placed with
				// insertChild relative to the previous one, keeping the position order.
				IModel lastInternalModel = null;
				for (int nIndex = 0; nIndex < positions.size(); nIndex++) {
					int index = positions.get(nIndex).intValue();
					DrStrokeElement element = (DrStrokeElement) elementManager.getElementByOrder(index);
					if (element == null) {
						// データ不整合
						DrUtLogger.error(7, null);
						continue;
					}
					// 新たな追加情報を追加
					DrEraseInternal internal = new DrEraseInternal();
					internal.setExecutionType(executionType);
					internal.setElementId(element.uid());
					internal.setElementModel(element.model());
					internal.setElementOrder(index);
					HashSet<DrUtId> groupIdSet = groupManager.getGroupsContainingMember(element.uid(), false, false);
					ArrayList<DrUtId> groupIds = null;
					if (groupIdSet != null && groupIdSet.size() > 0) {
						groupIds = new ArrayList<DrUtId>(groupIdSet);
					}
					internal.setGroups(groupIds);
					internal.setStrokeStartIndex(element.startIndex());
					internal.setStrokeEndIndex(element.endIndex());
					internal.setBaseStrokeId(element.baseStrokeId());
					boolean isWholeOperation = (eraseWholeIds.contains(element.uid()));
					internal.setEraseWhole(isWholeOperation);
					// The new child model is created under m_model, which restoreFromModel_ kept.
					internal.setModel(DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model));
					internal.saveToModel(internal.model());
					// In this branch the new entries are attached only to m_model; they are not
					// added to otherInternalMap or otherElementIds.
					if (lastInternalModel != null) {
						DrAcModel.insertChild(internal.model(), lastInternalModel);
					} else {
						DrAcModel.addChild(internal.model(), m_model);
					}
					lastInternalModel = internal.model();
					if (!newIdsSet.contains(element.uid())) {
						elementManager.removeElement(element);
						if (internal.groups() != null) {
							groupManager.removeMember(element.uid());
						}
						DrSelection selection = selectionManager.getSelectionContainsElement(element);
						if (selection != null) {
							selection.removeElement(element);
							m_selectionMap.put(selection.uid(), selection);
						}
						if (m_removedElementIds != null) {
							m_removedElementIds.add(element.uid());
						}
						element.destroy();
						setModifiedModel(true);
						setModifiedCanvas(true);
					}
				}
			}
		}
		// 要素追加・除去
		for (DrUtId elementId : elementIds) {
			// Final pass: entries mapped in indexMap reuse the matching stroke and bring its
			// order, variation, pen style and groups in line with the stored element model. Any
			// other entry is re-created from that model.
			DrEraseInternal internal = internalMap.get(elementId);
			if (internal == null) {
				// データ不整合
				DrUtLogger.error(8, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			if (!checkWhetherExecuteInternal(internal)) {
				continue;
			}
			boolean isNewElement = true;
			// newId is the existing stroke whose range exactly matched this entry in the first
			// pass.
			DrUtId newId = indexMap.get(elementId);
			if (newId != null) {
				DrStrokeElement first = (DrStrokeElement) elementManager.getElementById(newId);
				if (first == null) {
					// データ不整合
					DrUtLogger.error(9, DrUtIdGenerator.stringFromId(newId));
					continue;
				}
				isNewElement = false;
				// 変形情報の変更が必要か否か
				boolean isNewVariation;
				int elementOrder;
				// A recorded order outside the current element count falls back to the last order.
				// With 5 elements, a recorded order of 7 becomes lastElementOrder().
				if (internal.elementOrder() >= 0) {
					if (internal.elementOrder() < elementManager.elementCount()) {
						elementOrder = internal.elementOrder();
					} else {
						elementOrder = elementManager.lastElementOrder();
					}
				} else {
					elementOrder = elementManager.lastElementOrder();
				}
				boolean isModified = false;
				// The stroke is moved only when it is not already at the target order, so an
				// unchanged stroke does not mark the model modified.
				if (elementManager.getElementByOrder(elementOrder) != first) {
					elementManager.changeOrderOfElement(first, elementOrder);
					isModified = true;
				}
				// The target variation comes from the stored element model, with angle 0 and scale
				// 1 as defaults when those values are absent.
				Matrix transform = DrPointsBaseElement.getTransformFromModel(internal.elementModel());
				float angleInDegrees = DrElement.checkAngleInDegreesFromModel(internal.elementModel(), 0.0f);
				float contentScale = DrElement.checkContentScaleFromModel(internal.elementModel(), 1.0f);
				if (!DrUtMathUtility.checkEquality(transform, first.transform(), 5) || !DrUtMathUtility.checkEquality(angleInDegrees, first.angleInDegrees(), 5) || !DrUtMathUtility.checkEquality(contentScale, first.contentScale(), 5)) {
					// 変更有り
					isNewVariation = true;
				} else {
					isNewVariation = false;
				}
				DrStPenStyle penStyle = null, newPenStyle;
				IModel penStyleModelFromModel = DrStrokeElement.getPenStyleModelFromModel(internal.elementModel());
				// A new pen style is chosen only when needed: an equal managed style is cloned
				// only if the variation changed, a managed style that differs is replaced by a
				// fresh restore, and an unmanaged style is restored and kept only if it differs or
				// the variation changed.
				if (penStyleModelFromModel != null) {
					newPenStyle = (DrStPenStyle) styleManager.getStyleByModel(penStyleModelFromModel);
					if (newPenStyle != null) {
						if (newPenStyle == first.penStyle() || newPenStyle.isEqualToPenStyle(first.penStyle())) {
							if (isNewVariation) {
								// 線要素の差し替え用ペンスタイルを作成
								penStyle = newPenStyle.cloneWithScale(1.0f, newPenStyle.model());
							}
						} else {
							penStyle = (DrStPenStyle) DrStStyle.restoreStyleFromModel(penStyleModelFromModel);
							if (penStyle != null) {
								// styleはUIDを持たないので、ここで外しておく
								penStyle.setUid(null);
							} else {
								// モデルエラー
								DrUtLogger.error(10, null);
							}
						}
					} else {
						penStyle = (DrStPenStyle) DrStStyle.restoreStyleFromModel(penStyleModelFromModel);
						if (penStyle != null) {
							// 変更が必要な場合のみ、復元したペンスタイルを使う
							if (isNewVariation || !penStyle.isEqualToPenStyle(first.penStyle())) {
								// styleはUIDを持たないので、ここで外しておく
								penStyle.setUid(null);
							} else {
								penStyle = null;
							}
						} else {
							// モデルエラー
							DrUtLogger.error(11, null);
						}
					}
				} else {
					// データ不整合
					DrUtLogger.error(12, DrUtIdGenerator.stringFromId(elementId));
				}
				if (isNewVariation) {
					updateVariationOfElement(first, transform, angleInDegrees, contentScale);
					// 変更有り
					isModified = true;
				}
				// A non-null penStyle here always means a replacement. The swap keeps the stroke
				// at elementOrder and at its selection position.
				if (penStyle != null) {
					DrStrokeElement newStroke = DrStrokeElement.changePenStyleOfStrokeElement(first, penStyle);
					if (newStroke != first) {
						elementManager.removeElement(first);
						elementManager.addElement(newStroke, elementOrder);
						DrSelection selection = selectionManager.getSelectionContainsElement(first);
						if (selection != null) {
							// The stroke is removed by position and the new one inserted at the
							// same position, so the selection keeps its order. If the stroke is
							// not found, the new one is appended.
							int selectionElementOrder = selection.getOrderOfElement(first);
							if (selectionElementOrder >= 0) {
								selection.removeElementAtOrder(selectionElementOrder);
								selection.addElement(newStroke, selectionElementOrder);
							} else {
								// データ不整合
								DrUtLogger.error(13, null);
								selection.addElement(newStroke);
							}
							m_selectionMap.put(selection.uid(), selection);
						}
						first.destroy();
						first = newStroke;
					}
					// 変更有り
					isModified = true;
				}
				// グループの登録
				if (internal.groups() != null) {
					// Only missing memberships are added, so a stroke that already has them causes
					// no modification.
					for (DrUtId groupId : internal.groups()) {
						if (!groupManager.checkMember(newId, groupId)) {
							groupManager.addMember(newId, groupId);
							// 変更有り
							isModified = true;
						}
					}
				}
				if (isModified) {
					setModifiedModel(true);
					setModifiedCanvas(true);
				}
			}
			// The element is re-created only if no element with its ID exists; an existing one is
			// logged and left as it is.
			if (isNewElement) {
				// 重複がなければ、要素追加が必要
				if (elementManager.getElementById(elementId) != null) {
					// データ不整合
					DrUtLogger.error(14, DrUtIdGenerator.stringFromId(elementId));
				} else {
					// The element is rebuilt from its stored model and placed at its recorded
					// order, without the clamping applied to reused strokes.
					DrElement newElement = DrElement.restoreElementFromModel(internal.elementModel(), context(), null);
					if (newElement == null) {
						// データ不整合
						DrUtLogger.error(15, DrUtIdGenerator.stringFromId(elementId));
					} else {
						elementManager.addElement(newElement, internal.elementOrder());
						if (internal.groups() != null) {
							for (DrUtId groupId : internal.groups()) {
								groupManager.addMember(elementId, groupId);
							}
						}
						if (m_addedElementIds != null) {
							m_addedElementIds.add(elementId);
						}
						setModifiedModel(true);
						setModifiedCanvas(true);
					}
				}
			}
		}
	}
	/**
	 * Applies the difference between the element's current variation and the target. The transform
	 * is the element's inversion concatenated with the target, the angle is the difference
	 * normalised by adjustDegree, and the scale is a ratio. Example: from angle 30 and scale 2 to
	 * angle 90 and scale 3 applies a rotation of 60 and a scale of 1.5.
	 */
	private void updateVariationOfElement(DrStrokeElement element, Matrix transform, float angleInDegrees, float contentScale) {
		element.applyVariationWithTransform(
			IOSUtil.CGAffineTransformConcat(element.inversion(), transform),
			DrUtMathUtility.adjustDegree(angleInDegrees - element.angleInDegrees()),
			(contentScale / element.contentScale()));
	}
	/**
	 * 実行チェック（コラボレーション時にデータ不整合が発生しているか否か）
	 */
	private boolean checkWhetherExecuteInternal(DrEraseInternal internal) {
		// Outside collaboration every entry runs.
		DrUtId collaborationId = collaborationId();
		if (collaborationId == null) {
			return true;
		}
		// The job is keyed by base stroke ID when there is one, so all pieces of one stroke share
		// a single decision.
		DrUtId jobId = null;
		DrUtId id = internal.baseStrokeId();
		if (id != null) {
			jobId = id;
		} else {
			jobId = internal.elementId();
		}
		// A cached decision is reused, so both passes of addRemove and every piece in erase() see
		// the same answer.
		if (m_executeFlagMap != null) {
			Boolean flag = m_executeFlagMap.get(jobId);
			if (flag != null) {
				return flag;
			}
		}
		DrCommandManager commandManager = context().commandManager();
		boolean flags;
		// 対象の最新コラボレーションIDをクリアするか否か
		boolean needUpdate;
		// For this client's own command in the current collaboration, the target's latest ID
		// decides. With this ID at count 4 and the latest at 6, a newer command already did the
		// work and the entry is skipped; at equal counts it runs and the mark is cleared; at a
		// lower latest count it runs but is logged. With no latest ID, it runs and nothing is
		// cleared.
		if (bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
			flags = true;
			needUpdate = false;
			// 処理済み？
			DrUtId latestId = commandManager.getLatestCollaborationIdOfTarget(jobId, DrDirectionType.ERASE);
			if (latestId != null) {
				if (collaborationId.count() < latestId.count()) {
					// より新しいコラボレーションで処理済み
					flags = false;
				} else if (collaborationId.count() > latestId.count()) {
					// 想定外の順序（実行は行う）
					DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
				} else {
					// 実行可能
					needUpdate = true;
				}
			}
		} else {
			// Commands from elsewhere, or from an earlier collaboration, always run, and they
			// clear the element's latest IDs for both direction types.
			flags = true;
			needUpdate = true;
			// 対象要素の最新コラボレーションIDをクリア
			commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ADD_REMOVE, null);
			commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ERASE, null);
		}
		// 更新
		if (needUpdate) {
			// Clearing the mark lets later commands on the same target run without being treated
			// as superseded.
			commandManager.setLatestCollaborationIdOfTarget(jobId, DrDirectionType.ERASE, null);
		}
		if (m_executeFlagMap == null) {
			m_executeFlagMap = new HashMap<DrUtId, Boolean>();
		}
		// The decision is cached per job ID, even when it is false.
		m_executeFlagMap.put(jobId, flags);
		return flags;
	}
	/*
	 * 消しゴム処理の内部情報
	 */
	private static class DrEraseInternal {
		/**
		 * One recorded operation. ERASE entries use the pen style, variation and erase intervals;
		 * ADD and REMOVE entries use the element model, order, groups and eraseWhole flag.
		 * restoreFromModel reads only the fields of its type, while saveToModel writes all of them
		 * and omits those that are unset.
		 */
		DrUtId				m_elementId;
		IModel				m_elementModel;
		IModel				m_model;
		DrUtId				m_baseStrokeId;
		DrStPenStyle		m_penStyle;
		IModel				m_penStyleModel;
		List<Number>		m_variation;
		List<Number>		m_eraseIntervals;
		ArrayList<DrUtId>	m_groups;
		/**
		 * The defaults -1 mean "not set", and the save methods omit such values, so an unset order
		 * or index never reaches a model.
		 */
		DrExecutionType		m_executionType = DrExecutionType.ERASE;
		int					m_elementOrder = -1;
		double				m_strokeStartIndex = -1.0;
		double				m_strokeEndIndex = -1.0;
		Matrix				m_transform = IOSUtil.CGAffineTransformIdentity;
		float				m_angleInDegrees = 0.0f;
		float				m_contentScale = 1.0f;
		boolean				m_eraseWhole = false;
		IModel model() {
			return m_model;
		}
		void setModel(IModel value) {
			m_model = value;
		}
		DrExecutionType executionType() {
			return m_executionType;
		}
		void setExecutionType(DrExecutionType value) {
			m_executionType = value;
		}
		DrUtId elementId() {
			return m_elementId;
		}
		void setElementId(DrUtId value) {
			m_elementId = value;
		}
		IModel elementModel() {
			return m_elementModel;
		}
		void setElementModel(IModel value) {
			m_elementModel = value;
		}
		int elementOrder() {
			return m_elementOrder;
		}
		void setElementOrder(int value) {
			m_elementOrder = value;
		}
		ArrayList<DrUtId> groups() {
			return m_groups;
		}
		void setGroups(ArrayList<DrUtId> value) {
			m_groups = value;
		}
		double strokeStartIndex() {
			return m_strokeStartIndex;
		}
		void setStrokeStartIndex(double value) {
			m_strokeStartIndex = value;
		}
		double strokeEndIndex() {
			return m_strokeEndIndex;
		}
		void setStrokeEndIndex(double value) {
			m_strokeEndIndex = value;
		}
		DrUtId baseStrokeId() {
			return m_baseStrokeId;
		}
		void setBaseStrokeId(DrUtId value) {
			m_baseStrokeId = value;
		}
		DrStPenStyle penStyle() {
			return m_penStyle;
		}
		void setPenStyle(DrStPenStyle value) {
			// The style's model is captured as well, so that saving keeps it. A null argument
			// leaves any earlier model in place, which erase() relies on to fall back to
			// penStyleModel.
			m_penStyle = value;
			if (value != null) {
				m_penStyleModel = m_penStyle.model();
			}
		}
		IModel penStyleModel() {
			return m_penStyleModel;
		}
		void setPenStyleModel(IModel value) {
			m_penStyleModel = value;
		}
		List<Number> variation() {
			return m_variation;
		}
		void setVariation(List<Number> value) {
			// The list holds eight numbers: the affine a, b, c, d, tx, ty, then the angle, then
			// the content scale, as built by setVariationWithTransform. Any other length is logged
			// and ignored.
			if (value == null || value.size() != 8) {
				DrUtLogger.error(0, null);
				return;
			}
			m_variation = value;
			m_transform = IOSUtil.CGAffineTransformMake(
				m_variation.get(0).floatValue(),
				m_variation.get(1).floatValue(),
				m_variation.get(2).floatValue(),
				m_variation.get(3).floatValue(),
				m_variation.get(4).floatValue(),
				m_variation.get(5).floatValue());
			m_angleInDegrees = m_variation.get(6).floatValue();
			m_contentScale = m_variation.get(7).floatValue();
		}
		Matrix transform() {
			return m_transform;
		}
		float angleInDegrees() {
			return m_angleInDegrees;
		}
		float contentScale() {
			return m_contentScale;
		}
		void setVariationWithTransform(Matrix transform, float angleInDegrees, float contentScale) {
			m_transform = transform;
			m_angleInDegrees = angleInDegrees;
			m_contentScale = contentScale;
			// The Matrix is converted to affine components so the variation can be stored as a
			// plain number list.
			IOSUtil.CGAffineTransform affine = new IOSUtil.CGAffineTransform(transform);
			m_variation = IOSUtil.listWithObjects(new Number[]{
				affine.a, affine.b, affine.c, affine.d,
				affine.tx, affine.ty,
				angleInDegrees, contentScale});
		}
		List<Number> eraseIntervals() {
			return m_eraseIntervals;
		}
		void setEraseIntervals(List<Number> value) {
			m_eraseIntervals = value;
		}
		boolean eraseWhole() {
			return m_eraseWhole;
		}
		void setEraseWhole(boolean value) {
			m_eraseWhole = value;
		}
		void restoreFromModel(IModel model) {
			m_model = model;
			// Each property falls back to the field's current value when absent, so missing
			// indices and order stay -1 and a missing type reads as ERASE.
			m_executionType = DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ERASE, model);
			m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
			// Only the fields of the entry's own type are read, so an ADD or REMOVE child leaves
			// the pen style and intervals null.
			if (m_executionType == DrExecutionType.ERASE) {
				m_penStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE_MODEL, model);
				m_variation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_VARIATION, model);
				// A variation of any other length is kept in the field but leaves the transform,
				// angle and scale at their defaults.
				if (m_variation != null && m_variation.size() == 8) {
					m_transform = IOSUtil.CGAffineTransformMake(
						m_variation.get(0).floatValue(),
						m_variation.get(1).floatValue(),
						m_variation.get(2).floatValue(),
						m_variation.get(3).floatValue(),
						m_variation.get(4).floatValue(),
						m_variation.get(5).floatValue());
					m_angleInDegrees = m_variation.get(6).floatValue();
					m_contentScale = m_variation.get(7).floatValue();
				}
				m_eraseIntervals = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_ERASE_INTERVALS, model);
			} else {
				m_elementModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
				m_elementOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, m_elementOrder, model);
				List<String> groups = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_GROUPS, model);
				// Group strings that do not parse are logged and dropped, so the list may be
				// shorter than the stored one; an empty stored list leaves the groups null.
				if (groups != null && groups.size() > 0) {
					ArrayList<DrUtId> ids = new ArrayList<DrUtId>(groups.size());
					for (String groupObj : groups) {
						DrUtId groupId = DrUtIdGenerator.idFromString(groupObj);
						if (groupId != null) {
							ids.add(groupId);
						} else {
							// 無効なgroup id
							DrUtLogger.error(0, groupObj);
						}
					}
					m_groups = ids;
				}
				m_eraseWhole = DrAcModel.boolPropertyForName(MODEL_PROPERTY_ERASE_WHOLE, m_eraseWhole, model);
			}
		}
		void saveToModel(IModel model) {
			// Every property is written in turn, and each writer removes the key when its value is
			// unset. The same model can therefore be rewritten in place, as addRemove does.
			saveExecutionTypeToModel(model);
			saveElementIdToModel(model);
			saveElementModelToModel(model);
			saveElementOrderToModel(model);
			saveGroupsToModel(model);
			saveStrokeStartIndexToModel(model);
			saveStrokeEndIndexToModel(model);
			saveBaseStrokeIdToModel(model);
			savePenStyleModelToModel(model);
			saveVariationToModel(model);
			saveEraseIntervalsToModel(model);
			saveEraseWholeToModel(model);
		}
		void saveExecutionTypeToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			switch (m_executionType) {
			// ERASE is stored as the absence of the property, matching the ERASE default used by
			// every reader.
			case ERASE:
				DrAcModel.removePropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, model);
				break;
			case ADD:
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, model);
				break;
			case REMOVE:
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, model);
				break;
			default:
				break;
			}
		}
		void saveElementIdToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}
		void saveElementModelToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_elementModel != null) {
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, m_elementModel, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
			}
		}
		void saveElementOrderToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_elementOrder >= 0) {
				// A negative order means "not set", so the key is removed rather than written.
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, m_elementOrder, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, model);
			}
		}
		void saveGroupsToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_groups != null && m_groups.size() > 0) {
				// Group IDs are stored as strings; any ID that cannot be converted is logged and
				// left out.
				ArrayList<String> array = new ArrayList<String>(m_groups.size());
				for (DrUtId groupId : m_groups) {
					String groupIdString = DrUtIdGenerator.stringFromId(groupId);
					if (groupIdString != null) {
						array.add(groupIdString);
					} else {
						// 無効なgroup id
						DrUtLogger.error(0, null);
					}
				}
				DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_GROUPS, array, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUPS, model);
			}
		}
		void saveStrokeStartIndexToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_strokeStartIndex >= 0.0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
			}
		}
		void saveStrokeEndIndexToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_strokeEndIndex >= 0.0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
			}
		}
		void saveBaseStrokeIdToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_baseStrokeId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
			}
		}
		void savePenStyleModelToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_penStyleModel != null) {
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE_MODEL, m_penStyleModel, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_STYLE_MODEL, model);
			}
		}
		void saveVariationToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_variation != null && m_variation.size() > 0) {
				DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_VARIATION, m_variation, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_VARIATION, model);
			}
		}
		void saveEraseIntervalsToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_eraseIntervals != null && m_eraseIntervals.size() > 0) {
				DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_ERASE_INTERVALS, m_eraseIntervals, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ERASE_INTERVALS, model);
			}
		}
		void saveEraseWholeToModel(IModel model) {
			// 注）保存時間での省略可能なプロパティのチェック
			if (m_eraseWhole) {
				DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_ERASE_WHOLE, true, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ERASE_WHOLE, model);
			}
		}
		/**
		 * These static readers inspect a child model without building an entry, which the send
		 * hooks use while walking and retyping children.
		 */
		static DrExecutionType getExecutionTypeFromModel(IModel model) {
			return DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ERASE, model);
		}
		static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}
		static DrUtId getBaseStrokeIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
		}
		static boolean getEraseWholeFromModel(IModel model) {
			return DrAcModel.boolPropertyForName(MODEL_PROPERTY_ERASE_WHOLE, false, model);
		}
	}
	/*
	 * 内部管理定数
	 */
	private enum DrExecutionType {
		/**
		 * ERASE is what a child without an execution-type property reads as; ADD and REMOVE
		 * entries come from a registered erase or from addRemove rewriting its entries.
		 */
		ERASE,
		ADD,
		REMOVE,
	}
}
