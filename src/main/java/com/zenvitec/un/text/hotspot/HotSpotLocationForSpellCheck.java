/*
 * Adds spelling suggestions to a hot spot location. The constructor passes only the range to
 * HotSpotLocation and leaves the public suggestions list null for later assignment.
 */
package com.zenvitec.un.text.hotspot;

import com.zenvitec.un.text.model.TextRange;

import java.util.List;

/**
 * A spelling error found in the text, with the spell checker's suggestions for it.
 */
public class HotSpotLocationForSpellCheck extends HotSpotLocation {
	/** Suggested replacements, best first; null until the spell checker answers. */
	public List<String> suggestions;

	public HotSpotLocationForSpellCheck(TextRange range) {
		super(range);
		this.suggestions = null;
	}
}
