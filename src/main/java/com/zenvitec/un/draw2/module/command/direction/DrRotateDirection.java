/*
 * Holds a rotation by an angle in degrees about a fixed point, applies it to a list of element
 * ids, and saves it to or restores it from a model. Callers set the angle and the fixed point,
 * then register elements with rotateElement before the direction executes.
 * executeAndCreateReverseDirection_ builds one rotate DrEditContext, applies it to each element it
 * can still find that is currently rotatable, and then refreshes each distinct selection holding a
 * changed element unless that selection is being edited. Undo and reverse runs rotate by the
 * negated angle about the same point, so the direction serves as its own reverse.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DrRotateDirection extends DrDirection {
	// model property names
	private static final String MODEL_PROPERTY_ELEMENT_IDS		= "i";
	private static final String MODEL_PROPERTY_ANGLE			= "a";
	private static final String MODEL_PROPERTY_FIXED_POINT_X	= "fx";
	private static final String MODEL_PROPERTY_FIXED_POINT_Y	= "fy";

	//------------------------------------------------
	// ivars

	/** element uid list for rotating */
	private ArrayList<DrUtId>		m_elementIds;

	/** 回転角度（度） */
	private float					m_angleInDegrees;

	/** rotate 基準点 */
	private final PointF			m_fixedPoint		= new PointF();

	/** 変更したエレメントのID一覧 */
	private HashSet<DrUtId>			m_updatedElementIds;

	//------------------------------------------------
	// properties

	public float angleInDegrees() {
		return m_angleInDegrees;
	}

	public void setAngleInDegrees(float angleInDegrees) {
		// The angle is first normalized by adjustDegree. A result that checkEquality at precision
		// 5 treats as zero is stored as exactly 0.0f, so the identity tests in execution and
		// saving match it.
		float adjustedAngle = DrUtMathUtility.adjustDegree(angleInDegrees);
		if (DrUtMathUtility.checkEquality(adjustedAngle, 0.0f, 5)) {
			m_angleInDegrees = 0.0f;
		} else {
			m_angleInDegrees = adjustedAngle;
		}
	}

	public PointF fixedPoint() {
		return m_fixedPoint;
	}

	public void setFixedPoint(PointF fixedPoint) {
		m_fixedPoint.set(fixedPoint);
	}

	/**
	 * 対象エレメントを登録します。
	 *
	 * @param element 対象のエレメント
	 */
	public void rotateElement(DrElement element) {
		if(this.wasExecuted()) {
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
		// rotate非対応な場合はエラー
		if(element.noRotating()) {
			DrUtLogger.error(3, null);
			return;
		}
		// Duplicates are not filtered, so an element registered twice is rotated twice.
		m_elementIds.add(element.uid());
	}

	/**
	 * 変更したエレメントのID一覧 。
	 */
	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}

	/**
	 * 変更したエレメントのID一覧を設定。
	 */
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		m_updatedElementIds = value;
	}

	//------------------------------------------------
	// life cycle

	@Override
	boolean init_() {
		m_elementIds = new ArrayList<DrUtId>();
		// A zero angle is the identity, which execution treats as nothing to do.
		m_angleInDegrees = 0.0f;
		return true;
	}

	//------------------------------------------------
	// primitive methods

	@Override
	DrDirectionType type_() {
		return DrDirectionType.ROTATE;
	}

	// バッチ処理
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean reverse) {
		// With no rotation or no ids nothing is edited, but a requested reverse is still this
		// direction, because running it back is also a no-op.
		if(m_angleInDegrees==0.0f) {
			return reverse ? this : null;
		}
		if(m_elementIds.size() == 0) {
			return reverse ? this : null;
		}

		// アンドゥや逆実行の場合は逆向きに回転する
		boolean undoOrReverse = (this.executionType() == DrCommandExecutionType.UNDO || this.executionType() == DrCommandExecutionType.REVERSE);
		// For example, 30 degrees becomes -30 on undo and turns the element back about the same
		// fixed point.
		float angleInDegrees = undoOrReverse ? -m_angleInDegrees : m_angleInDegrees;

		DrEditContext editContext = new DrEditContext();
		editContext.setRotateContextWithAngleInDegrees(angleInDegrees, m_fixedPoint);

		HashMap<DrUtId, DrSelection> selectionsToUpdate = new HashMap<DrUtId, DrSelection>();
		DrElementManager elementManager = this.context().elementManager();
		// Ids the manager no longer resolves, and elements not currently rotatable, are skipped
		// and are not reported as updated. Rotation needs no reversibility check because it never
		// mirrors.
		for(DrUtId elementId : m_elementIds) {
			DrElement element = elementManager.getElementById(elementId);
			if(element == null) {
				continue;
			}
			if(!element.isRotatable()) {
				continue;
			}
			element.editWithContext(editContext);
			DrSelection selectionOfTheElement = this.context().selectionManager().getSelectionContainsElement(element);
			if(selectionOfTheElement != null) {
				// Keying by selection uid refreshes each selection once after all of its elements
				// are rotated.
				selectionsToUpdate.put(selectionOfTheElement.uid(), selectionOfTheElement);
			}
			// The set is filled only when a caller supplied one, and it accumulates across runs.
			if(m_updatedElementIds != null) {
				m_updatedElementIds.add(elementId);
			}
		}

		if(selectionsToUpdate.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();
			for(DrSelection selectionToUpdate : selectionsToUpdate.values()) {
				// 編集中のSelectionは更新しない
				if(selectionToUpdate.isEditing() == false) {
					selectionManager.updateSelection(selectionToUpdate);
				}
			}
			selectionsToUpdate.clear();
		}

		return reverse ? this : null;
	}

	/**
	 * 保存されたモデルから復元する。
	 */
	@Override
	boolean restoreFromModel_(IModel model) {
		// 実処理
		//-----------
		// 角度の取得
		float angle = DrAcModel.floatPropertyForName(DrRotateDirection.MODEL_PROPERTY_ANGLE, 0.0f, model);
		// A missing angle defaults to 0, the value saveToModel_ leaves out, and the stored value
		// is used without normalizing it again.
		m_angleInDegrees = angle;

		//-----------
		// 回転基準点の取得
		float valueX = DrAcModel.floatPropertyForName(DrRotateDirection.MODEL_PROPERTY_FIXED_POINT_X, 0.0f, model);
		float valueY = DrAcModel.floatPropertyForName(DrRotateDirection.MODEL_PROPERTY_FIXED_POINT_Y, 0.0f, model);
		m_fixedPoint.set(valueX, valueY);

		//-----------
		// 回転対象が存在することの確認
		List<String> idList = DrAcModel.stringArrayPropertyForName(DrRotateDirection.MODEL_PROPERTY_ELEMENT_IDS, model);
		// Unparsable ids are logged and dropped. A missing list is logged, but restoring still
		// reports success with no ids added.
		if(idList != null) {
			for(String idAsString : idList) {
				DrUtId id = DrUtIdGenerator.idFromString(idAsString);
				if(id == null) {
					DrUtLogger.error(0, null);
					continue;
				}
				m_elementIds.add(id);
			}
		} else {
			DrUtLogger.error(1, null);
		}

		return true;
	}

	/**
	 * モデルに保存します。
	 */
	@Override
	boolean saveToModel_(IModel model) {
		// 実処理
		//-----------
		// 回転角度の保存
		if(m_angleInDegrees != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrRotateDirection.MODEL_PROPERTY_ANGLE, m_angleInDegrees, model);
		}

		//-----------
		// 回転基準点の保存
		if(m_fixedPoint.x != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrRotateDirection.MODEL_PROPERTY_FIXED_POINT_X, m_fixedPoint.x, model);
		}
		if(m_fixedPoint.y != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrRotateDirection.MODEL_PROPERTY_FIXED_POINT_Y, m_fixedPoint.y, model);
		}

		//-----------
		// 対象Element IDsの保存
		ArrayList<String> idList = new ArrayList<String>(m_elementIds.size());
		for(DrUtId id : m_elementIds) {
			String idAsString = DrUtIdGenerator.stringFromId(id);
			if(idAsString == null) {
				DrUtLogger.error(0, null);
				continue;
			}
			idList.add(idAsString);
		}
		DrAcModel.setArrayPropertyForName(DrRotateDirection.MODEL_PROPERTY_ELEMENT_IDS, idList, model);

		return true;
	}

	/**
	 * 回転角度等のインスタンス変数をクリアする。
	 */
	@Override
	void destroy_() {
		//---------------------------------
		// ivars
		if(m_elementIds != null) {
			// After this the list is null, so the direction must not be registered to or executed
			// again; the caller's updated-id set is only dereferenced.
			m_elementIds.clear();
			m_elementIds = null;
		}
		m_updatedElementIds = null;
	}

	/**
	 * 自身のモデルへの保存可否を取得する。
	 */
	@Override
	boolean canSave_() {
		return true;
	}

	/**
	 * 逆方向がいきているかを取得する。
	 */
	@Override
	boolean hasReverse_() {
		// A reverse always exists because the negated angle undoes the rotation.
		return true;
	}
}
