/*
 * Arrow subclass that overrides only arrowType_ and adds originalArrowType; everything else comes
 * from DrArrowElement.
 */
package com.zenvitec.un.draw2.module.element.arrow;

/**
 * Arrow whose stored type this version does not know (a newer one wrote it). It keeps its model
 * as it is and is drawn from the paths stored there.
 */
public class DrUnknownArrowElement extends DrArrowElement {

	/**
	 * Reads the type code stored in the model, which may differ from arrowType_(), which always
	 * reports UNKNOWN.
	 */
	public int originalArrowType() {
		// Returns intValue of the type that getArrowTypeFromModel yields, so the result is that
		// constant's code, not its ordinal.
		return getArrowTypeFromModel(model()).intValue();
	}

	@Override
	protected DrArrowType arrowType_() {
		return DrArrowType.UNKNOWN;
	}
}
