/*
 * Moves a list of elements by one stored offset as a command step, negating the offset when run as
 * UNDO or REVERSE so the same object serves as its own reverse. translateElement collects element
 * ids before execution. executeAndCreateReverseDirection_ builds one DrEditContext with the
 * offset, applies it to each element that still exists and is movable, and refreshes the
 * selections holding them. The offset and ids round-trip through a model in saveToModel_ and
 * restoreFromModel_.
 */
package com.zenvitec.un.draw2.module.command.direction;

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

public class DrTranslateDirection extends DrDirection {

	private static final String MODEL_PROPERTY_TRANSLATE_X	= "x";
	private static final String MODEL_PROPERTY_TRANSLATE_Y	= "y";
	private static final String MODEL_PROPERTY_ELEMENT_IDS	= "i";

	/**
	 * The setters snap near-zero offsets to exactly 0, which lets execution and saving test them
	 * with ==.
	 */
	private float					m_translateX;
	private float					m_translateY;
	/**
	 * Ids are not deduplicated, so an element added twice is moved twice.
	 */
	private ArrayList<DrUtId>	m_elementIds;
	private HashSet<DrUtId>	m_updatedElementIds;

	//
	// ------------------
	//  Public accessors
	// ------------------
	//
	public float translateX() {
		return m_translateX;
	}

	public void setTranslateX(float translateX) {
		// checkEquality with argument 5 decides whether the value counts as zero; such a residue
		// becomes 0f, so a no-op move is skipped and not saved.
		if(DrUtMathUtility.checkEquality(translateX, 0f, 5) == true) {
			translateX = 0f;
		}
		m_translateX = translateX;
	}

	public float translateY() {
		return m_translateY;
	}

	public void setTranslateY(float translateY) {
		if(DrUtMathUtility.checkEquality(translateY, 0f, 5) == true) {
			translateY = 0f;
		}
		m_translateY = translateY;
	}

	/**
	 * Accepts only active elements, and only before execution; a failed check logs and adds
	 * nothing.
	 */
	public void translateElement(DrElement element) {
		if (this.wasExecuted() == true) {
			DrUtLogger.error(0, null);
			return;
		}

		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if (element.isActive() == false) {
			DrUtLogger.error(2, null);
			return;
		}
		m_elementIds.add(element.uid());
	}

	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}

	/**
	 * The caller's set is stored by reference; ids of moved elements are added to it during
	 * execution.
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
		// Create vector
		m_elementIds = new ArrayList<>();

		m_translateX = 0;
		m_translateY = 0;

		// Return result
		return true;
	}

	@Override
	DrDirectionType type_() {
		return DrDirectionType.TRANSLATE;
	}

	@Override
	DrDirection executeAndCreateReverseDirection_(boolean createReverseFlag) {
		// Check valid translation
		if (((m_translateX == 0) && (m_translateY == 0)) || (m_elementIds.size() == 0)) {
			// A zero offset or an empty list touches nothing and sets no selection refresh.
			return createReverseFlag ? this : null;
		}

		// Determine translation
		boolean undoRedoFlag = ((this.executionType() == DrCommandExecutionType.UNDO) || (this.executionType() == DrCommandExecutionType.REVERSE));
		// For example, a stored offset of (10, -4) moves by (-10, 4) on UNDO or REVERSE and by
		// (10, -4) in every other mode.
		float translateX = undoRedoFlag ? -m_translateX : m_translateX;
		float translateY = undoRedoFlag ? -m_translateY : m_translateY;

		DrEditContext editContextTmp = new DrEditContext();
		editContextTmp.setTranslateContext(translateX, translateY);

		//
		// Process element and selection
		//
		HashMap<DrUtId, DrSelection> updatedSelectionSet = new HashMap<>();

		DrElementManager elementManager = this.context().elementManager();
		for (DrUtId elementIdTmp : m_elementIds) {
			DrElement elementTmp = elementManager.getElementById(elementIdTmp);
			// Missing or immovable elements are skipped without a log and are not reported as
			// updated.
			if (elementTmp != null && elementTmp.isMovable() == true) {
				// Apply translation
				elementTmp.editWithContext(editContextTmp);

				// Register selection
				DrSelection selectionTmp = this.context().selectionManager().getSelectionContainsElement(elementTmp);
				if (selectionTmp != null) {
					// Keyed by selection uid so each selection is refreshed once, however many of
					// its elements moved.
					updatedSelectionSet.put(selectionTmp.uid(), selectionTmp);
				}

				// Send all modified elements
				if (m_updatedElementIds != null) {
					m_updatedElementIds.add(elementIdTmp);
				}
			}
		}

		//
		// Update modified selection
		//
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

	@Override
	boolean restoreFromModel_(IModel model) {
		// Restore information
		m_translateX = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_X, 0f, model);
		m_translateY = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_Y, 0f, model);

		// Restore selections
		List<String> list = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, model);

		if (list != null) {
			// Add object for all id
			for (String stringTmp : list) {
				// Unparsable ids are logged and dropped; a missing list is also logged, but
				// restore still reports success.
				DrUtId idTmp = DrUtIdGenerator.idFromString(stringTmp);
				if (idTmp != null) {
					// Add to array
					m_elementIds.add(idTmp);
				} else {
					DrUtLogger.error(0, null);
				}
			}

		} else {
			DrUtLogger.error(1, null);
		}

		// Return result
		return true;
	}

	@Override
	boolean saveToModel_(IModel model) {
		//
		// Activate all elements
		//

		// Translate
		if (m_translateX != 0) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSLATE_X, m_translateX, model);
		}
		if (m_translateY != 0) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSLATE_Y, m_translateY, model);
		}

		// Set all selection info
		ArrayList<String> stringArray = new ArrayList<>(m_elementIds.size());
		for (DrUtId idTmp : m_elementIds) {
			String stringTmp = DrUtIdGenerator.stringFromId(idTmp);
			if (stringTmp != null) {
				stringArray.add(stringTmp);
			} else {
				DrUtLogger.error(0, null);
			}
		}
		// The id list is written even when empty, so a later restore finds the property.
		DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, stringArray, model);

		// Return result
		return true;
	}

	@Override
	void destroy_() {
		// Clear vector
		if (m_elementIds != null) {
			m_elementIds.clear();
			m_elementIds = null;
		}

		// Release processed-id set
		m_updatedElementIds = null;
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
}
