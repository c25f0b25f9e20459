/*
 * Reports UNKNOWN as its own type, while originalShapeType reads the code stored in its model.
 */
package com.zenvitec.un.draw2.module.element.shape;

public class DrUnknownShapeElement extends DrSegmentalShapeElement{

	public int originalShapeType(){
		return getShapeTypeFromModel(model()).intValue();
	}

	@Override
	protected DrShapeType shapeType_(){
		return DrShapeType.UNKNOWN;
	}
}
