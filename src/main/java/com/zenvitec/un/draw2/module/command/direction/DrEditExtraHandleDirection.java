/*
 * Direction that moves an extra handle on each of several elements to a given center point and can
 * move it back. Before execution, setExtraHandleCenterPoint records one entry per element id: the
 * handle index, the target center and the center the handle has at that moment. Execution applies
 * either the target or the earlier center depending on the execution type, edits each element
 * through a DrEditContext, then refreshes the selections that contain the edited elements and
 * returns this instance as its reverse. Saving writes one child model of type "i" per entry, and
 * restoring rebuilds the map from those children; an optional caller-supplied set collects the
 * uids of edited elements.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DrEditExtraHandleDirection extends DrDirection {
	/**
	 * One string names the child model type and the other a property key inside that child.
	 */
	private static final String MODEL_TYPE_INTERNAL							= "i";
	private static final String MODEL_PROPERTY_ELEMENT_ID					= "i";
	private static final String MODEL_PROPERTY_HANDLE_INDEX					= "h";
	private static final String MODEL_PROPERTY_NEXT_CENTER_POINT_X			= "nx";
	private static final String MODEL_PROPERTY_NEXT_CENTER_POINT_Y			= "ny";
	private static final String MODEL_PROPERTY_PREV_CENTER_POINT_X			= "px";
	private static final String MODEL_PROPERTY_PREV_CENTER_POINT_Y			= "py";

	/**
	 * Keyed by element id, so a second call for the same element replaces the earlier entry, even
	 * when the handle index differs.
	 */
	private HashMap<DrUtId,DrEditExtraHandleInternal>	m_internalMap;
	private IModel										m_model;
	/**
	 * Null unless a caller supplies a set; when one is present, each execution adds the uid of
	 * every element it edits.
	 */
	private HashSet<DrUtId>								m_updatedElementIds;

	/**
	 * コンストラクタ
	 */
	@Override
	boolean init_() {
		// The map exists only after initWithContext, which every other method here assumes has
		// run.
		m_internalMap	= new HashMap<DrUtId, DrEditExtraHandleDirection.DrEditExtraHandleInternal>();

		return true;
	}

	/**
	 * 内部クラス
	 */
	private static class DrEditExtraHandleInternal {
		private IModel						m_model;
		private DrUtId						m_elementId;
		private int							m_handleIndex;
		private final PointF				m_nextCenterPoint;
		private final PointF				m_prevCenterPoint;

		/**
		 * コンストラクタ
		 */
		public DrEditExtraHandleInternal() {
			// -1 marks "no index": it is the restore default, and the save step omits the property
			// for it.
			m_handleIndex	= -1;
			m_nextCenterPoint	= new PointF();
			m_prevCenterPoint	= new PointF();
		}

		private IModel model() {
			return m_model;
		}
		private void setModel(IModel value) {
			m_model	= value;
		}
		private DrUtId elementId() {
			return m_elementId;
		}
		private void setElementId(DrUtId value) {
			m_elementId	= value;
		}
		private int handleIndex() {
			return m_handleIndex;
		}
		private void setHandleIndex(int value) {
			m_handleIndex	= value;
		}
		private PointF nextCenterPoint() {
			return m_nextCenterPoint;
		}
		private void setNextCenterPoint(PointF value) {
			// Copies coordinates into the final point, so the caller may reuse its PointF; the
			// getters return the stored instances themselves.
			m_nextCenterPoint.set(value);
		}
		private PointF prevCenterPoint() {
			return m_prevCenterPoint;
		}
		private void setPrevCenterPoint(PointF value) {
			m_prevCenterPoint.set(value);
		}

		/**
		 * モデルから復元する
		 */
		public void restoreFromModel(IModel model) {
			m_model	= model;

			// エレメントID
			m_elementId	= DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, m_model);
			// ハンドルインデックス
			m_handleIndex	= DrAcModel.intPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, m_model);
			// 次の中心座標
			float x			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_X, 0, m_model);
			float y			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_Y, 0, m_model);
			m_nextCenterPoint.set(x, y);
			// 前の中心座標
			x				= DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_X, 0, m_model);
			y				= DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_Y, 0, m_model);
			m_prevCenterPoint.set(x, y);
		}

		/**
		 * モデルに保存する
		 */
		public void saveToModel(IModel model) {
			saveElementIdToModel(model);
			saveHandleIndexToModel(model);
			saveNextCenterPointToModel(model);
			savePrevCenterPointToModel(model);
		}

		/**
		 * エレメントIDを保存する
		 */
		public void saveElementIdToModel(IModel model) {
			if (m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}

		/**
		 * ハンドルインデックスを保存する
		 */
		public void saveHandleIndexToModel(IModel model) {
			if (m_handleIndex != -1) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_HANDLE_INDEX, model);
			}
		}

		/**
		 * 次の中心座標を保存する
		 */
		public void saveNextCenterPointToModel(IModel model) {
			// A zero coordinate is removed rather than written, and restore reads a missing one as
			// 0; for example, (0, 12.5) stores only ny and restores to (0, 12.5).
			if (m_nextCenterPoint.x != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_X, m_nextCenterPoint.x, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_X, model);
			}
			if (m_nextCenterPoint.y != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_Y, m_nextCenterPoint.y, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_Y, model);
			}
		}

		/**
		 * 前の中心座標を保存する
		 */
		public void savePrevCenterPointToModel(IModel model) {
			if (m_prevCenterPoint.x != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_X, m_prevCenterPoint.x, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_X, model);
			}
			if (m_prevCenterPoint.y != 0) {
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_Y, m_prevCenterPoint.y, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_Y, model);
			}
		}
	}

	/**
	 * DrDirectionTypeを返す
	 */
	@Override
	DrDirectionType type_() {
		return DrDirectionType.EDIT_EXTRA_HANDLE;
	}

	/**
	 * 逆方向ディレクションの生成
	 */
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		// With no entries nothing is edited, but this instance is still returned when a reverse is
		// requested.
		int size	= m_internalMap.size();
		if (size == 0) {
			return createReverseDirection ? this : null;
		}

		int reverseType		= 0;
		// NORMAL, REGISTER and REDO apply the recorded target center; UNDO and REVERSE apply the
		// earlier center; NONE or any other type logs and edits nothing.
		switch (executionType()) {
		case NONE:
			DrUtLogger.error(0, null);
			return createReverseDirection ? this : null;
		case NORMAL:
		case REGISTER:
		case REDO:
			// 次の状態を使う
			reverseType		= 1;
			break;
		case UNDO:
		case REVERSE:
			// 前の状態を使う
			reverseType		= 0;
			break;
		default:
			DrUtLogger.error(0, null);
			return createReverseDirection ? this : null;
		}

		DrEditContext editContext	= new DrEditContext();
		HashMap<DrUtId, DrSelection> changedSelectionMap	= new HashMap<DrUtId, DrSelection>();

		// context() is non-null here because execution of a closed direction was rejected earlier.
		DrElementManager elementManager			= this.context().elementManager();
		Iterator<DrEditExtraHandleInternal>	iter;
		for (iter = m_internalMap.values().iterator(); iter.hasNext(); ) {
			DrEditExtraHandleInternal internal	= iter.next();
			// An entry is skipped, with its element id logged, if its element is gone, is not a
			// handle owner, or has no handle at the index; the remaining entries are still
			// applied.
			DrElement element	= elementManager.getElementById(internal.elementId());
			if (element == null) {
				DrUtLogger.error(1, DrUtIdGenerator.stringFromId(internal.elementId()));
				continue;
			}
			if (!(element instanceof DrOvRubberBandHandleOwner)) {
				DrUtLogger.error(2, DrUtIdGenerator.stringFromId(internal.elementId()));
				continue;
			}
			DrOvRubberBandHandleOwner handleOwner	= (DrOvRubberBandHandleOwner)element;
			DrOvRubberBandHandle handle	= handleOwner.getHandleAtIndex(internal.handleIndex());
			if (handle == null) {
				DrUtLogger.error(3, DrUtIdGenerator.stringFromId(internal.elementId()));
				continue;
			}

			// エレメント更新のコンテキスト設定
			PointF	centerPoint;
			if (reverseType == 0) {
				centerPoint	= internal.prevCenterPoint();
			} else {
				centerPoint	= internal.nextCenterPoint();
			}
			// The same edit context is reused and set anew for each element.
			editContext.setEditExtraHandleContext(centerPoint, handle);

			// エレメント更新
			element.editWithContext(editContext);

			// 選択オーバーレイの更新のために変更のあった選択を記録
			DrSelection selection	= this.context().selectionManager().getSelectionContainsElement(element);
			if (selection != null) {
				changedSelectionMap.put(selection.uid(), selection);
			}

			if (m_updatedElementIds != null) {
				m_updatedElementIds.add(element.uid());
			}
		}

		// 選択オーバーレイの更新
		if (changedSelectionMap.size() > 0) {
			DrSelectionManager selectionManager	= this.context().selectionManager();
			for (Iterator<DrSelection> selectionIter = changedSelectionMap.values().iterator(); selectionIter.hasNext(); ) {
				DrSelection selection	= selectionIter.next();
				// Selections still being edited are not refreshed.
				if (!selection.isEditing()) {
					selectionManager.updateSelection(selection);
				}
			}
			changedSelectionMap.clear();
		}

		return createReverseDirection ? this : null;
	}

	/**
	 * 逆方向データを生成出来るかどうかの判定
	 */
	@Override
	boolean hasReverse_() {
		return true;
	}

	/**
	 * 自分を保存出来るかどうかの判定
	 */
	@Override
	boolean canSave_() {
		return true;
	}

	/**
	 * 保存
	 */
	@Override
	boolean saveToModel_(IModel model) {
		// Entries are written in HashMap order, so child order carries no meaning.
		for (Iterator<DrEditExtraHandleInternal> iter = m_internalMap.values().iterator(); iter.hasNext(); ) {
			DrEditExtraHandleInternal internal	= iter.next();
			IModel newModel	= DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(newModel);
			DrAcModel.addChild(newModel, model);
		}

		return true;
	}

	/**
	 * 復元
	 */
	@Override
	boolean restoreFromModel_(IModel model) {
		m_model	= model;

		// 全要素を復元
		for (IModel childModel = DrAcModel.firstChild(model); childModel != null ; childModel = DrAcModel.nextSibling(childModel)) {
			DrEditExtraHandleInternal internal	= new DrEditExtraHandleInternal();
			internal.restoreFromModel(childModel);
			if (internal.elementId() != null) {
				m_internalMap.put(internal.elementId(), internal);
			} else {
				DrUtLogger.error(0, null);
			}
		}

		// Returns true even when some children were dropped.
		return true;
	}

	/**
	 * 破棄
	 */
	@Override
	void destroy_() {
		m_model	= null;

		if (m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap	= null;
		}

		m_updatedElementIds	= null;
	}

	/**
	 * ハンドルのeditWithContextを実行するためのコンテキストとなるパラメータを設定する
	 */
	public void setExtraHandleCenterPoint(PointF centerPoint, DrOvRubberBandHandleOwner extraHandleOwner, int extraHandleIndex) {
		// Entries can only be added before execution, since they are applied during it.
		if (this.wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (extraHandleOwner == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if (!(extraHandleOwner instanceof DrElement)) {
			DrUtLogger.error(2, null);
			return;
		}
		// The index must be below the owner's handle count.
		if (extraHandleIndex >= extraHandleOwner.getHandleCount()) {
			DrUtLogger.error(3, null);
			return;
		}
		// 既に削除されたエレメントでないか
		DrElement element	= (DrElement)extraHandleOwner;
		// An element that is no longer active is rejected.
		if (! element.isActive()) {
			DrUtLogger.error(4, null);
			return;
		}

		DrOvRubberBandHandle handle	= extraHandleOwner.getHandleAtIndex(extraHandleIndex);

		// 内部にデータを登録
		DrEditExtraHandleInternal internal	= new DrEditExtraHandleInternal();
		internal.setElementId				(element.uid());
		internal.setHandleIndex				(extraHandleIndex);
		internal.setNextCenterPoint			(centerPoint);
		// The earlier center is read from the handle's current variation at the moment of this
		// call; for example, a handle at (10,20) with target (30,20) stores prev (10,20) and next
		// (30,20).
		internal.setPrevCenterPoint			(extraHandleOwner.getCenterPointOfHandle(handle, extraHandleOwner.getVariationOfHandle(handle)));

		m_internalMap.put(internal.elementId(), internal);
	}

	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}
	/**
	 * The set is stored as given, so the caller's own set is filled during execution.
	 */
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		m_updatedElementIds	= value;
	}
}
