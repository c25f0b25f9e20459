/*
 * Wraps the paragraph table build so that every ParagraphInfo made during it belongs to the
 * delegate's text unit. It swaps the global factory for a tagged one bound to that unit, runs the
 * normal build, and then restores the old factory.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.linetable.LineTable;

import java.util.List;

/**
 * Builds paragraph tables whose paragraphs are TaggedParagraphInfo of the delegate's text unit,
 * whichever factory is installed at the time; without a text unit it builds plain ones.
 */
public class TaggedParagraphTableCreator extends ParagraphTableCreator {

	private final IUnTextUnitDelegate _delegate;

	public TaggedParagraphTableCreator(IUnTextUnitDelegate delegate) {
		_delegate = delegate;
	}

	@Override
	public ParagraphTable createParagraphTable(List<LineTable> lineTables, TextPosition fromPosition, ParagraphTable paraTable) {
		if (!(_delegate instanceof UnTextUnit)) {
			return super.createParagraphTable(lineTables, fromPosition, paraTable);
		}
		// Holding the factory class lock for the whole build keeps other threads from reading or
		// replacing the temporary factory until it is restored.
		synchronized (ParagraphInfoFactory.class) {
			// The unit's own factory is used while building, then the previous one is put back.
			ParagraphInfoFactory previous = ParagraphInfoFactory.getFactory();
			ParagraphInfoFactory own = previous;
			// An installed factory already tagged for this same unit is reused; any other factory
			// is replaced by a fresh one.
			if (!(previous instanceof TaggedParagraphInfoFactory)
					|| ((TaggedParagraphInfoFactory) previous).getOwnerTextUnit() != _delegate) {
				own = new TaggedParagraphInfoFactory((UnTextUnit) _delegate);
			}
			ParagraphInfoFactory.setFactory(own);
			try {
				return super.createParagraphTable(lineTables, fromPosition, paraTable);
			} finally {
				// Restoring in finally means a failing build does not leave this unit's factory
				// installed.
				ParagraphInfoFactory.setFactory(previous);
			}
		}
	}
}
