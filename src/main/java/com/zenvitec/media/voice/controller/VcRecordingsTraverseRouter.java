/*
 * Steers a model traversal into a recordings collection. For a model of type recordings, it hands
 * each property that holds a model to the traverser, skipping preload properties. It stops once
 * the visit context is cancelled, and it does not descend into models of any other type.
 */
package com.zenvitec.media.voice.controller;

import com.zenvitec.df.controller.IModelTraverseRouter;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelProperty;

import java.util.Collection;

public class VcRecordingsTraverseRouter implements IModelTraverseRouter {

	@Override
	public void route(IModel targetModel, ModelTraverser traverser, ModelVisitContext context) {
		//---------------------------------------------------------------------------
		// Exit if type is not recordings.
		if (!VcRecordingsDef.MODELTYPE_RECORDINGS.equals(targetModel.getModelType())) {
			return;
		}

		//---------------------------------------------------------------------------
		// Process only recording properties.
		Collection<String> recordingsPropNames = (Collection<String>)targetModel.getAllPropertyNames();
		for (String oneProp : recordingsPropNames) {

			if (ModelProperty.isPreloadProperty(oneProp)) continue;
			
			IModel recordingModel = targetModel.getPropertyAsModel(oneProp);
			if (recordingModel == null) continue;

			traverser.traverse(recordingModel, context);

			// Cancellation is checked after each child, so it takes effect between recordings.
			if (context.isCancelled()) break;
		}
	}
	
}
