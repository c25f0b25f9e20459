/*
 * Builds a TextModel for the type key "$text" and returns null for any other key; type must be
 * non-null because equals is called on it.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.df.model.IModelCreator;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;

public class TextModelCreator implements IModelCreator {
	// IModelCreator
	@Override
	public Model newModel(String type, ModelManager manager, int initialDocId) {
		if (type.equals("$text")) { return new TextModel(manager, initialDocId); }
		return null;
	}
}
