/*
 * Holds a resize with separate x and y factors about a fixed point, applies it to a list of
 * element ids, and saves it to or restores it from a model. Callers set the factors and the fixed
 * point first, then register elements with resizeElement, because registration checks the current
 * factors and is refused once the direction has executed. executeAndCreateReverseDirection_ builds
 * one DrEditContext, applies it to each element it can still find that accepts the resize, and
 * then refreshes each distinct selection holding a changed element. Undo and reverse runs use the
 * reciprocal factors about the same point, so the direction returns itself as its own reverse.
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

public class DrResizeDirection extends DrDirection {
	// model property names
	private static final String MODEL_PROPERTY_ELEMENT_IDS	= "i";
	private static final String MODEL_PROPERTY_RESIZE_X		= "x";
	private static final String MODEL_PROPERTY_RESIZE_Y		= "y";
	private static final String MODEL_PROPERTY_FIXED_POINT_X	= "fx";
	private static final String MODEL_PROPERTY_FIXED_POINT_Y	= "fy";

	//------------------------------------------------
	// ivars

	/** element uid list for resizing */
	private ArrayList<DrUtId>		m_elementIds;

	/** resize x */
	private float					m_resizeX;

	/** resize y */
	private float					m_resizeY;

	/** resize 基準点 */
	private final PointF			m_fixedPoint			= new PointF();

	/** 更新したエレメントのIDリスト */
	private HashSet<DrUtId>			m_updatedElementIds;

	//------------------------------------------------
	// properties

	public float resizeX() {
		return m_resizeX;
	}

	public void setResizeX(float resizeX) {
		// A zero factor is logged and ignored, so the previous value stays and the reciprocal used
		// on undo never divides by zero. A value that checkEquality at precision 5 treats as 1 is
		// stored as exactly 1.0f, so the exact identity tests in execution and saving match it.
		if(resizeX == 0) {
			DrUtLogger.error(0, null);
		} else if (DrUtMathUtility.checkEquality(resizeX, 1.0f, 5)) {
			m_resizeX = 1.0f;
		} else {
			m_resizeX = resizeX;
		}
	}
	public float resizeY() {
		return m_resizeY;
	}

	public void setResizeY(float resizeY) {
		if(resizeY == 0) {
			DrUtLogger.error(0, null);
		} else if (DrUtMathUtility.checkEquality(resizeY, 1.0f, 5)) {
			m_resizeY = 1.0f;
		} else {
			m_resizeY = resizeY;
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
	public void resizeElement(DrElement element) {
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
		{ // 拡大縮小が非対応な場合はエラー
			// Equal factors mean a uniform resize, so only the general no-resizing flag matters. A
			// factor of exactly 1 on x means only y changes, so an element refusing y resizing is
			// rejected, and the same holds with the axes swapped. Unequal factors with neither
			// equal to 1 pass without an axis check.
			if(m_resizeX == m_resizeY) {
				if(element.noResizing()) {
					DrUtLogger.error(3, null);
					return;
				}
				// 一方向のみの拡大縮小が非対応な場合はエラー
			} else if((m_resizeX == 1.0f && element.noResizingY()) ||
					(m_resizeY == 1.0f && element.noResizingX())) {
				DrUtLogger.error(4, null);
				return;
			}
		}
		// Duplicates are not filtered, so an element registered twice is resized twice.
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
		// Both factors start at 1, the identity, which execution treats as nothing to do.
		m_elementIds = new ArrayList<DrUtId>();
		m_resizeX = 1.0f;
		m_resizeY = 1.0f;
		return true;
	}

	//------------------------------------------------
	// primitive methods

	@Override
	DrDirectionType type_() {
		return DrDirectionType.RESIZE;
	}

	// バッチ処理
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean reverse) {
		// With identity factors or no ids nothing is edited, but a requested reverse is still this
		// direction, because running it back is also a no-op.
		if(m_resizeX==1.0f && m_resizeY==1.0f) {
			return reverse ? this : null;
		}
		if(m_elementIds.size() == 0) {
			return reverse ? this : null;
		}

		// アンドゥや逆実行の場合は逆数で拡大縮小する
		boolean undoOrReverse = (this.executionType() == DrCommandExecutionType.UNDO || this.executionType() == DrCommandExecutionType.REVERSE);
		// For example, an x factor of 2 becomes 0.5 on undo and shrinks the element back about the
		// same fixed point. A factor of -1 stays -1, since mirroring twice restores the shape.
		float resizeX = undoOrReverse ? 1.0f/m_resizeX : m_resizeX;
		float resizeY = undoOrReverse ? 1.0f/m_resizeY : m_resizeY;

		DrEditContext editContext = new DrEditContext();
		editContext.setResizeContext(resizeX, resizeY, m_fixedPoint);

		HashMap<DrUtId, DrSelection> selectionsToUpdate = new HashMap<DrUtId, DrSelection>();
		DrElementManager elementManager = this.context().elementManager();
		// Ids the manager no longer resolves, and elements not currently resizable, are skipped
		// silently and are not reported as updated.
		for(DrUtId elementId : m_elementIds) {
			DrElement element = elementManager.getElementById(elementId);
			if(element == null) {
				continue;
			}
			if(!element.isResizable()) {
				continue;
			}
			// 拡大率が負の場合は可逆化を確認する
			if(resizeX <= 0.0f || resizeY <= 0.0f) {
				if(!element.isReversible()) {
					continue;
				}
			}
			element.editWithContext(editContext);
			// Keying by selection uid collects each selection once, so a selection holding several
			// edited elements is refreshed once after the loop rather than once per element.
			DrSelection selectionOfTheElement = this.context().selectionManager().getSelectionContainsElement(element);
			if(selectionOfTheElement != null) {
				// SELの再描画に必要な処理
				selectionsToUpdate.put(selectionOfTheElement.uid(), selectionOfTheElement);
			}
			// The set is filled only when a caller has supplied one through setUpdatedElementIds.
			// It is never cleared here, so ids add up across runs into the caller's set.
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
		// 拡大率の取得
		m_resizeX = DrAcModel.floatPropertyForName(DrResizeDirection.MODEL_PROPERTY_RESIZE_X, 1.0f, model);
		// Missing keys fall back to 1 for factors and 0 for coordinates, the same defaults that
		// saveToModel_ leaves out.
		m_resizeY = DrAcModel.floatPropertyForName(DrResizeDirection.MODEL_PROPERTY_RESIZE_Y, 1.0f, model);

		//-----------
		// 拡大基準点の取得
		float valueX = DrAcModel.floatPropertyForName(DrResizeDirection.MODEL_PROPERTY_FIXED_POINT_X, 0.0f, model);
		float valueY = DrAcModel.floatPropertyForName(DrResizeDirection.MODEL_PROPERTY_FIXED_POINT_Y, 0.0f, model);
		m_fixedPoint.set(valueX, valueY);

		//-----------
		// 拡大対象が存在することの確認
		List<String> idList = DrAcModel.stringArrayPropertyForName(DrResizeDirection.MODEL_PROPERTY_ELEMENT_IDS, model);
		// Strings that do not parse to an id are logged and dropped. A missing list is logged but
		// restoring still succeeds with no ids added. Ids are appended, so init_ must already have
		// created the list.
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
		// 拡大率の設定
		if(m_resizeX != 1.0f) {
			DrAcModel.setFloatPropertyForName(DrResizeDirection.MODEL_PROPERTY_RESIZE_X, m_resizeX, model);
		}
		if(m_resizeY != 1.0f) {
			DrAcModel.setFloatPropertyForName(DrResizeDirection.MODEL_PROPERTY_RESIZE_Y, m_resizeY, model);
		}

		//-----------
		// 拡大基準点の設定
		if(m_fixedPoint.x != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrResizeDirection.MODEL_PROPERTY_FIXED_POINT_X, m_fixedPoint.x, model);
		}
		if(m_fixedPoint.y != 0.0f) {
			DrAcModel.setFloatPropertyForName(DrResizeDirection.MODEL_PROPERTY_FIXED_POINT_Y, m_fixedPoint.y, model);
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
		DrAcModel.setArrayPropertyForName(DrResizeDirection.MODEL_PROPERTY_ELEMENT_IDS, idList, model);

		return true;
	}

	/**
	 * 拡大率等のインスタンス変数をクリアする。
	 */
	@Override
	void destroy_() {
		//---------------------------------
		// ivars
		if(m_elementIds != null) {
			// After this the list is null, so the direction must not be registered to or executed
			// again.
			m_elementIds.clear();
			m_elementIds = null;
		}
		// Only the reference is dropped; the caller's set itself is left unchanged.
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
		// A reverse always exists because the reciprocal factors undo the resize.
		return true;
	}
}
