/*
 * Holds one process-wide factory for ParagraphInfo objects, which can be swapped so a subclass
 * makes tagged infos. The get and set methods share the class lock, and
 * TaggedParagraphTableCreator also takes that lock while it swaps the factory for one build.
 */
package com.zenvitec.un.text.model.paragtable;

/**
 * Makes the ParagraphInfo objects that ParagraphTable adds. The factory in use is global; a text
 * unit installs its own (TaggedParagraphInfoFactory) before its tables are rebuilt.
 */
public class ParagraphInfoFactory {

	private static ParagraphInfoFactory s_factory = new ParagraphInfoFactory();

	/** The factory in use; never null. */
	public static synchronized ParagraphInfoFactory getFactory() {
		return s_factory;
	}

	/** Installs a factory; null puts back the plain one. */
	public static synchronized void setFactory(ParagraphInfoFactory factory) {
		s_factory = (factory != null) ? factory : new ParagraphInfoFactory();
	}

	/** A new, empty paragraph info. */
	public ParagraphInfo newInstance() {
		return new ParagraphInfo();
	}
}
