/*
 * Base class for styles that may be backed by a property model whose type property is "S" and
 * which holds the style's id under "I" and its kind under "T". restoreStyleFromModel reads the
 * kind, and for pens the pen kind, to pick a concrete subclass. initWithModel then checks the
 * model, reads its id and runs the subclass hook init_. The public methods deal with null and
 * identity, then pass the work to protected abstract hooks. A user counter, which only code in
 * this package can change, tracks how many holders use the style.
 */
package com.zenvitec.un.draw2.library.style;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

//
// スタイル：抽象クラス
//
public abstract class DrStStyle {

	protected static final String MODEL_PROPERTY_TYPE = "T";
	protected static final String MODEL_PROPERTY_ID = "I";

	public static final String MODEL_TYPE = "S";

	private DrUtId m_uid;
	private IModel m_model;

	private int m_userCount;

	/**
	 * Returns this on success so it can be chained onto a constructor. Returns null when a
	 * non-null model fails the type check or init_ fails; after an init_ failure the model and id
	 * set here are cleared again. A null model is accepted and leaves both unset before init_
	 * runs.
	 */
	protected DrStStyle initWithModel(IModel model) {
		m_userCount = 0;

		if (model != null) {
			if (!checkStyleModel(model)) {
				DrUtLogger.error(0, null);
				return null;
			}

			m_model = model;
			m_uid = DrAcModel.idForName(MODEL_PROPERTY_ID, model);
		}

		if (!init_()) {
			m_model = null;
			m_uid = null;
			return null;
		}

		return this;
	}

	public DrUtId uid() {
		return m_uid;
	}

	/**
	 * Keeps the backing model in step with the field: a non-null id is written under the id
	 * property and null removes that property, so the model does not keep an old id.
	 */
	public void setUid(DrUtId uid) {
		m_uid = uid;

		IModel model = m_model;
		if (model != null) {
			if (uid != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ID, uid, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ID, model);
			}
		}
	}

	public DrStStyleType type() {
		return this.type_();
	}

	public IModel model() {
		return m_model;
	}

	public boolean isEqualToStyle(DrStStyle style) {
		if (style == null) {
			return false;
		}
		if (style == this) {
			return true;
		}

		return isEqualToStyle_(style);
	}

	public DrStStyle cloneWithFamily(IModel family) {
		return cloneWithFamily_(family);
	}

	public boolean copyToStyle(DrStStyle style) {
		if (style != null) {
			return copyToStyle_(style);
		} else {
			return false;
		}
	}

	public int userCount() {
		return m_userCount;
	}

	/**
	 * Package-private so that counts change only through the manager's use and disuse calls.
	 */
	void incrementUserCount() {
		m_userCount = m_userCount + 1;
	}

	void decrementUserCount() {
		// The count stays at zero or above; an extra decrement is ignored.
		if (m_userCount == 0) {
			return;
		}

		m_userCount = m_userCount - 1;
	}

	public static DrStStyleType getStyleTypeFromModel(IModel model) {
		if (!checkStyleModel(model)) {
			DrUtLogger.error(0, null);
			return DrStStyleType.NONE;
		}

		// NONE is passed as the default when the kind property is missing.
		return DrAcModel.intPropertyForName(MODEL_PROPERTY_TYPE, DrStStyleType.NONE, model);
	}

	public static DrUtId getStyleIdFromModel(IModel model) {
		if (!checkStyleModel(model)) {
			return null;
		}

		return DrAcModel.idForName(MODEL_PROPERTY_ID, model);
	}

	public static IModel newEmptyStyleModelWithFamily(IModel family) {
		IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
		if (model == null) {
			DrUtLogger.error(0, null);
			return null;
		}

		return model;
	}

	public static DrStStyle restoreStyleFromModel(IModel model) {
		if (!DrAcModel.checkModel(model) || !checkStyleModel(model)) {
			DrUtLogger.error(0, null);
			return null;
		}

		// Only PEN yields a style; NONE and every other kind return null without logging, while an
		// unknown pen kind logs error 1.
		switch (getStyleTypeFromModel(model)) {
		case PEN:
			switch (DrStPenStyle.getPenTypeFromModel(model)) {
			case SIMPLE:
				return new DrStSimplePenStyle().initWithModel(model);
			case CALLIGRAPHIC:
				return new DrStCalligraphicPenStyle().initWithModel(model);
			case FOUNTAIN:
				return new DrStFountainPenStyle().initWithModel(model);
			case ARROW:
				return new DrStArrowPenStyle().initWithModel(model);
			default:
				DrUtLogger.error(1, null);
				return null;
			}
		case NONE:
		default:
			return null;
		}
	}

	/**
	 * Calling equals on the constant makes a model with no type give false instead of throwing.
	 */
	public static boolean checkStyleModel(IModel model) {
		return MODEL_TYPE.equals(DrAcModel.type(model));
	}

	protected abstract DrStStyleType type_ ();
	protected abstract boolean init_();

	protected abstract boolean isEqualToStyle_(DrStStyle style);

	protected abstract DrStStyle cloneWithFamily_(IModel family);

	protected abstract boolean copyToStyle_(DrStStyle style);
}
