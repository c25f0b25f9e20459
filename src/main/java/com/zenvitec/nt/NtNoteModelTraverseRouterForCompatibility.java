/*
 * Routes a model traversal through four optional child models, attachments, mediafiles, settings
 * and recordings, in that fixed order, and then continues with the inherited routing. Children
 * that are absent are skipped. A cancellation raised while visiting any child stops the route at
 * once, so the default routing runs only when every child pass completes.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelTreeTraverseRouter;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;

public class NtNoteModelTraverseRouterForCompatibility extends ModelTreeTraverseRouter {

	@Override
	public void route(IModel model, ModelTraverser traverser, ModelVisitContext context) {
		IModel attachments = model.getPropertyAsModel("attachments");
		if(attachments != null) {
			traverser.traverse(attachments, context);
			if(context.isCancelled()) return;
		}
		IModel mediafiles = model.getPropertyAsModel("mediafiles");
		if(mediafiles != null) {
			traverser.traverse(mediafiles, context);
			if(context.isCancelled()) return;
		}
		IModel settings = model.getPropertyAsModel("settings");
		if(settings != null) {
			traverser.traverse(settings, context);
			if(context.isCancelled()) return;
		}
		IModel recordings = model.getPropertyAsModel("recordings");
		if(recordings != null) {
			traverser.traverse(recordings, context);
			if(context.isCancelled()) return;
		}
		super.route(model, traverser, context);
	}

}
