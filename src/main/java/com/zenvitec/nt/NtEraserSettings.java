/*
 * Keeps the eraser choices in a settings model: a currentIndex property and three child models,
 * each holding a lineWidth. buildInitModel seeds a fresh model with widths 5, 15 and 30 and index
 * 2. getEraserAt reads the child models back, in that order, as NtEraserStyle objects, so the
 * child order defines which index means which eraser.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

public class NtEraserSettings extends Settings {
	public static final String MODELTYPE	= "MMJNtEraserSettings";
	/**
	 * Type given to each child eraser model made by the default builders.
	 */
	public static final String SUBTYPE		= "MMJNtEraserStyle";

	public class ModelProp {
		public static final String CURRENTINDEX		= "currentIndex";
		public static final String LINEWIDTH		= "lineWidth";
	};

	public class ModelPropDefaultValues {
		/**
		 * Index 2 selects the third child, width 30 in the seeded model.
		 */
		public static final int CURRENTINDEX		= 2;
	};

	public int getCurrentIndex()
	{
		// Falls back to 2 when the property is absent.
		return getModel().getPropertyAsInt(ModelProp.CURRENTINDEX, ModelPropDefaultValues.CURRENTINDEX);
	}
	public void setCurrentIndex(int idx)
	{
		// Out-of-range indexes, such as 3 or -1, are ignored and the stored value stays.
		if (idx<0 || idx>=getCount()) {
			return;
		}
		getModel().setProperty(ModelProp.CURRENTINDEX, idx);
	}

	public NtEraserSettings(SettingsManager manager, String modelType, IModel model) {
		super(manager, modelType, model);
	}

	/**
	 * Fixed at 3 to match the three children buildInitModel adds; it is not read from the model.
	 */
	public int getCount() {
		return 3;
	}

	public NtEraserStyle getEraserAt(int idx) {
		if (idx<0 || idx>=getCount()) {
			return null;
		}
		// Assumes at least idx+1 children exist.
		IModel modelItem = (IModel)getModel().getChildModels().get(idx);
		return eraserStyleFromModel(modelItem);
	}

	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		// Builds text such as "[0]:a/[1]:b/[2]:c/", using each style's own text.
		for (int n=0; n<getCount(); n++) {
			NtEraserStyle item = getEraserAt(n);
			sb.append('[');
			sb.append(n);
			sb.append("]:");
			sb.append(item.toString());
			sb.append('/');
		}
		return sb.toString();
	}

	// models
	static NtEraserStyle eraserStyleFromModel(IModel modelItem) {
		NtEraserStyle eraserStyle = new NtEraserStyle();
		// A seeded width of 5 reads back as 5.0f; a child without lineWidth gets 1.0.
		eraserStyle.setLineWidth((float)modelItem.getPropertyAsDouble(ModelProp.LINEWIDTH, 1.0));
		return eraserStyle;
	}

	public static void buildInitModel(IModel model) {
		model.setProperty(NtEraserSettings.ModelProp.CURRENTINDEX, NtEraserSettings.ModelPropDefaultValues.CURRENTINDEX);
		model.add(defaultEraser1(model.getModelManager()));
		model.add(defaultEraser2(model.getModelManager()));
		model.add(defaultEraser3(model.getModelManager()));
	}

	static IModel defaultEraser1(IModelManager manager) {
		IModel m = manager.newModel(SUBTYPE);
		m.setProperty(ModelProp.LINEWIDTH, 5);
		return m;
	}
	static IModel defaultEraser2(IModelManager manager) {
		IModel m = manager.newModel(SUBTYPE);
		m.setProperty(ModelProp.LINEWIDTH, 15);
		return m;
	}
	static IModel defaultEraser3(IModelManager manager) {
		IModel m = manager.newModel(SUBTYPE);
		m.setProperty(ModelProp.LINEWIDTH, 30);
		return m;
	}
}
