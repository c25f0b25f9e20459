/*
 * Base for tag styles that holds the style type and writes it to a model. Subclasses call
 * super.getModel first and then add their own entries to the same model. They rebuild themselves
 * by passing a saved model to the model constructor here, which reads the "type" entry back.
 * Equality and hash code depend only on the style type, and subclasses extend both with their own
 * fields.
 */
package com.zenvitec.ctold.style;

import com.zenvitec.ctold.CtUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

/*------------------------------------------------------------------------------------------*/
/*		Tag Style のインタフェース
/*------------------------------------------------------------------------------------------*/
abstract class CtAbstractTagStyle implements CtTagStyle {
	/*------------------------------------------------------------------------------------------*/
	/*		Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	protected CtAbstractTagStyle(CtTagStyleType tagStyleType) {
		super();
		this.tagStyleType = tagStyleType;
	}

	protected CtAbstractTagStyle(IModel propertyList) {
		super();
		// A missing "type" entry falls back to CT_STYLE_UNKNOWN (code 0). A stored code with no
		// matching constant makes enumOf throw IllegalArgumentException.
		this.tagStyleType = CtTagStyleType.enumOf(propertyList.getPropertyAsInt("type", CtTagStyleType.CT_STYLE_UNKNOWN.getValue()));
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Tag Style のインタフェース
	/*------------------------------------------------------------------------------------------*/
	@Override
	public IModel getModel(IModelManager manager) {
		// The model is created with type "TagStyle" and version 1. The "type" entry is taken from
		// getType(), so the saved code matches what the instance reports and what createStyle
		// later switches on.
		IModel propertyList = manager.newModel(MODEL_TYPE);
		propertyList.setVersion(MODEL_VERSION);

		propertyList.setProperty("type", getType().getValue());

		return propertyList;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		getter/setter
	/*------------------------------------------------------------------------------------------*/
	@Override
	public CtTagStyleType getType() {
		return tagStyleType;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Object operations
	/*------------------------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (!(that instanceof CtAbstractTagStyle)) {
			return false;
		}
		return equalsCtAbstractTagStyle((CtAbstractTagStyle) that);
	}

	public boolean equalsCtAbstractTagStyle(CtAbstractTagStyle that) {
		// Compares only the style type. Subclasses call this as the first step of their own
		// comparison.
		return CtUtils.objectEquals(tagStyleType, that.tagStyleType);
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equalsCtAbstractTagStyle compares, so equal styles
		// hash alike.
		return CtUtils.objectHashCode(tagStyleType);
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Attributes
	/*------------------------------------------------------------------------------------------*/
	static final int MODEL_VERSION = 1;
	static final String MODEL_TYPE = "TagStyle";

	private CtTagStyleType tagStyleType;
}
