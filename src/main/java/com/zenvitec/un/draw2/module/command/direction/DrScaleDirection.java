/*
 * Holds one uniform scale factor about a fixed point, applies it to a list of element ids, and
 * saves it to or restores it from a model. Callers set the factor and the fixed point, then
 * register elements with scaleElement before the direction executes. Registration checks only that
 * the element exists and is active. Whether the element can be scaled is decided at execution by
 * isResizable, and mirroring factors also need isReversible. Undo and reverse runs scale by the
 * reciprocal about the same point, and distinct selections holding changed elements are refreshed
 * once afterwards unless they are being edited.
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

public class DrScaleDirection extends DrDirection {
	// model property names
	private static final String MODEL_PROPERTY_ELEMENT_IDS		= "i";
	private static final String MODEL_PROPERTY_SCALE			= "s";
	private static final String MODEL_PROPERTY_FIXED_POINT_X	= "fx";
	private static final String MODEL_PROPERTY_FIXED_POINT_Y	= "fy";

	//------------------------------------------------
	// ivars

	/** element uid list for scaling */
	private ArrayList<DrUtId>		m_elementIds;

	/** スケール倍率 */
	private float					m_scale;

	/** スケール基準点 */
	private final PointF			m_fixedPoint		= new PointF();

	/** 変更したエレメントのID一覧 */
	private HashSet<DrUtId>			m_updatedElementIds;

	//------------------------------------------------
	// properties

	public float scale() {
		return m_scale;
	}

	public void setScale(float scale) {
		// A zero factor is logged and ignored, keeping the reciprocal used on undo finite. A value
		// that checkEquality at precision 5 treats as 1 is stored as exactly 1.0f, so the identity
		// tests match it.
		if(scale == 0) {
			DrUtLogger.error(0, null);
		} else if (DrUtMathUtility.checkEquality(scale, 1.0f, 5)) {
			m_scale = 1.0f;
		} else {
			m_scale = scale;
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
	public void scaleElement(DrElement element) {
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
		// Duplicates are not filtered, so an element registered twice is scaled twice.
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
		m_scale = 1.0f;
		return true;
	}

	//------------------------------------------------
	// primitive methods

	@Override
	DrDirectionType type_() {
		return DrDirectionType.SCALE;
	}

	// バッチ処理
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean reverse) {
		// An identity factor or no ids means nothing is edited, but a requested reverse is still
		// this direction.
		if(m_scale==1.0f) {
			return reverse ? this : null;
		}
		if(m_elementIds.size() == 0) {
			return reverse ? this : null;
		}

		// アンドゥや逆実行の場合は逆数でスケールする
		boolean undoOrReverse = (this.executionType() == DrCommandExecutionType.UNDO || this.executionType() == DrCommandExecutionType.REVERSE);
		// For example, a factor of 4 becomes 0.25 on undo and shrinks the element back about the
		// same fixed point; -2 becomes -0.5, which mirrors it back.
		float scale = undoOrReverse ? 1/m_scale : m_scale;

		DrEditContext editContext = new DrEditContext();
		editContext.setScaleContext(scale, m_fixedPoint);

		HashMap<DrUtId, DrSelection> selectionsToUpdate = new HashMap<DrUtId, DrSelection>();
		DrElementManager elementManager = this.context().elementManager();
		for(DrUtId elementId : m_elementIds) {
			DrElement element = elementManager.getElementById(elementId);
			if(element == null) {
				continue;
			}
			// Scaling uses the same resizable test as resizing. Elements that are missing or not
			// resizable are skipped and not reported as updated.
			if(!element.isResizable()) {
				continue;
			}
			// 拡大率が負の場合は可逆化を確認する
			if(scale <= 0.0f) {
				if(!element.isReversible()) {
					continue;
				}
			}
			element.editWithContext(editContext);
			DrSelection selectionOfTheElement = this.context().selectionManager().getSelectionContainsElement(element);
			if(selectionOfTheElement != null) {
				// Keying by selection uid refreshes each selection once after the loop.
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
		// スケールの取得
		m_scale = DrAcModel.floatPropertyForName(DrScaleDirection.MODEL_PROPERTY_SCALE, 1.0f, model);

		//-----------
		// スケール基準点の取得
		float valueX = DrAcModel.floatPropertyForName(DrScaleDirection.MODEL_PROPERTY_FIXED_POINT_X, 0.0f, model);
		// Missing keys give a factor of 1 and coordinates of 0, matching the defaults saveToModel_
		// omits.
		float valueY = DrAcModel.floatPropertyForName(DrScaleDirection.MODEL_PROPERTY_FIXED_POINT_Y, 0.0f, model);
		m_fixedPoint.set(valueX, valueY);

		//-----------
		// スケール対象が存在することの確認
		List<String> idList = DrAcModel.stringArrayPropertyForName(DrScaleDirection.MODEL_PROPERTY_ELEMENT_IDS, model);
		// Unparsable ids are logged and dropped. A missing list is logged, but restoring still
		// reports success.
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
		// スケールの設定
		if(m_scale != 1.0f) {
			DrAcModel.setFloatPropertyForName(DrScaleDirection.MODEL_PROPERTY_SCALE, m_scale, model);
		}

		//-----------
		// スケール基準点の設定
		if(m_fixedPoint.x != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrScaleDirection.MODEL_PROPERTY_FIXED_POINT_X, m_fixedPoint.x, model);
		}
		if(m_fixedPoint.y != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrScaleDirection.MODEL_PROPERTY_FIXED_POINT_Y, m_fixedPoint.y, model);
		}

		//-----------
		// 対象Element IDsの設定
		ArrayList<String> idList = new ArrayList<String>(m_elementIds.size());
		for(DrUtId id : m_elementIds) {
			String idAsString = DrUtIdGenerator.stringFromId(id);
			if(idAsString == null) {
				DrUtLogger.error(0, null);
				continue;
			}
			idList.add(idAsString);
		}
		DrAcModel.setArrayPropertyForName(DrScaleDirection.MODEL_PROPERTY_ELEMENT_IDS, idList, model);

		return true;
	}

	/**
	 * スケール等のインスタンス変数をクリアする。
	 */
	@Override
	void destroy_() {
		//---------------------------------
		// ivars
		if(m_elementIds != null) {
			// After this the list is null, so the direction must not be reused; the caller's
			// updated-id set is only dereferenced.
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
		// A reverse always exists because the reciprocal factor undoes the scale.
		return true;
	}
}
