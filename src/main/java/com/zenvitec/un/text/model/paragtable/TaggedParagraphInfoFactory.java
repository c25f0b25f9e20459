/*
 * A factory whose infos carry the text unit it was built for, held only weakly.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.un.text.UnTextUnit;

import java.lang.ref.WeakReference;

/**
 * Makes TaggedParagraphInfo objects owned by one text unit.
 */
public class TaggedParagraphInfoFactory extends ParagraphInfoFactory {

	/** Weak, so an installed factory does not keep its text unit alive. */
	private final WeakReference<UnTextUnit> _ownerUnit;

	public TaggedParagraphInfoFactory(UnTextUnit ownerTextUnit) {
		_ownerUnit = new WeakReference<UnTextUnit>(ownerTextUnit);
	}

	/** The text unit the infos belong to, or null once it has gone. */
	public UnTextUnit getOwnerTextUnit() {
		return _ownerUnit.get();
	}

	@Override
	public ParagraphInfo newInstance() {
		// If the unit has already been collected, the info is made with a null owner instead of
		// failing.
		return new TaggedParagraphInfo(_ownerUnit.get());
	}
}
