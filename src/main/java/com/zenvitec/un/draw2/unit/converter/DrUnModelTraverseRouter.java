/*
 * Routes a model traversal into the unit content of element models. For an element of UNIT type it
 * hands the unit's own model to the traverser, so those models are visited too. Models whose type
 * is not "E" are logged as errors and skipped, and other element types get no further routing.
 */
package com.zenvitec.un.draw2.unit.converter;

import com.zenvitec.df.controller.IModelTraverseRouter;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;

public class DrUnModelTraverseRouter implements IModelTraverseRouter {

	public static final String TARGET_MODEL_TYPE = "E";

	//
	// シリアライズするオブジェクトを走査して対象となるモデルを見つけるルーター
	//
	// Unit要素の場合はUnit内のモデルも走査する
	//
	@Override
	public void route(IModel model, ModelTraverser traverser, ModelVisitContext context) {

		if (!TARGET_MODEL_TYPE.equals(model.getModelType())) {
			DrUtLogger.error(0, model.getModelType());
			return;
		}

		int elemType = DrElement.getTypeFromModel(model).intValue();
		if (elemType == DrElementType.UNIT.intValue()) {
			IModel unitModel = DrUnitElement.getUnitModelFromModel(model);
			if (unitModel != null) {
				traverser.traverse(unitModel, context);
			}
		}
	}

}
