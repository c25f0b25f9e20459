/*
 * Builds the bytes of a direction that holds one stroke, and reads the stroke's points back out of
 * such bytes. Each side uses its own in-memory model manager, which the finally block closes even
 * when a step throws. strokeDirection makes a root of type TYPE whose "data" is a "stroke" model
 * and whose "target" is the given unit.
 */
package com.zenvitec.ns;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.util.ArrayList;
import java.util.List;

/** A drawn stroke as the bytes of a direction (the form NsDirectionManager sends and reads), and back. */
public final class NsDirectionTestData {
	private NsDirectionTestData() { }

	/** NsDirectionManager.ModelDef: the root model type of a direction; its "data" is the payload, "target" the handler. */
	static final String TYPE = "direction";

	public static byte[] strokeDirection(String targetUnit, int... xy) {
		IModelManager mm = ModelManagerFactory.newOnMemoryModelManager();
		try {
			IModel root = mm.newModel(TYPE);
			root.setVersion(1);
			mm.replaceRootModel(root);
			IModel stroke = mm.newModel("stroke");
			List<Object> points = new ArrayList<>();
			// Each int is boxed and stored flat in argument order, with no pairing, so
			// strokeDirection("u", 10, 20, 30, 40) stores the points 10, 20, 30, 40.
			for (int v : xy) points.add(v);
			stroke.setProperty("points", points);
			root.setProperty("data", stroke);
			root.setProperty("target", targetUnit);
			ModelManagerSaveContext ctx = new ModelManagerSaveContext();
			ctx.setCramped(true);
			mm.ensureSavedToStateData(ctx);
			return mm.getOnMemoryModelAsByteArray();
		} finally {
			mm.close();
		}
	}

	/** The points of the stroke in a direction's bytes, as text. */
	public static String strokePoints(byte[] data) {
		IModelManager mm = ModelManagerFactory.restoreOnMemoryModelManager(data, true);
		try {
			IModel root = mm.getRootModel();
			// Bytes whose root is of another type give a message naming that type instead of
			// throwing, so a comparing assertion shows what came in.
			if (!TYPE.equals(root.getModelType())) return "not a direction: " + root.getModelType();
			IModel stroke = root.getPropertyAsModel("data");
			return String.valueOf(stroke.getPropertyAsList("points"));
		} finally {
			mm.close();
		}
	}
}
