/*
 * Builds simple-shape elements. A static helper creates a segmental shape model for a family and
 * tags it with SIMPLE_SHAPE. The factory wraps that model, or none, in a new element, sets the pen
 * style, adds each segment and updates them once, then applies an optional edit. The element
 * reports itself as fillable.
 */
package com.zenvitec.un.draw2.module.element.shape;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.List;

public class DrSimpleShapeElement extends DrSegmentalShapeElement{

	@Override
	protected DrShapeType shapeType_(){
		return DrShapeType.SIMPLE_SHAPE;
	}

	public static IModel newEmptySimpleShapeElementModelWithFamily(IModel family){
		IModel model = DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
		if(model != null){
			DrAcModel.setIntPropertyForName("t", DrShapeType.SIMPLE_SHAPE, model);
		}
		else{
			DrUtLogger.error(0, null);
		}
		return model;
	}


	public static DrSimpleShapeElement newSimpleShapeElementWithSegments (List<DrSgSegment> sgmts, DrStSimplePenStyle style,IModel family,DrModuleContext context,DrEditContext editContext){
		if(sgmts == null){
			DrUtLogger.error(0, null);
			return null;
		}
		IModel model = null;

		if(family != null){
			model = newEmptySimpleShapeElementModelWithFamily(family);
		}

		// With a null family the model stays null and the element is initialised without one.
		DrSimpleShapeElement element = 	(DrSimpleShapeElement)(new DrSimpleShapeElement()).initWithModel(model, context, null);
		element.setPenStyle(style);

		for ( DrSgSegment sgmt : sgmts ) {
			element.addSegment(sgmt);
		}

		// Called once, after every segment has been added.
		element.updateSegments();

		// The edit runs last so it acts on the segments already in place.
		if(editContext!= null){
			element.editWithContext(editContext);
		}

		return element;
	}


	@Override
	protected boolean isAbleToFill_(){
		return true;
	}
}
