/*
 * Keys used in the pasteboard extras map. NtPasteDataUtil writes to and reads from the paste file
 * only keys that start with PASTEBOARD_EXTRAS_PREFIX, so the ctags, voice link and element id keys
 * travel through the file while the unprefixed ones do not. Import puts its renewed id table under
 * PASTEBOARD_EXTRAS_CONV_UNIT.
 */
package com.zenvitec.nt;

public final class NtPasteboardExtrasConstants {

	public static final String PASTEBOARD_EXTRAS_PREFIX             	= "extra_";
	public static final String PASTEBOARD_EXTRAS_PAGE_MODELS        	= "page_models";
	public static final String PASTEBOARD_EXTRAS_EVALUATE_EXPRESSION 	= "evaluate_expression";
	public static final String PASTEBOARD_EXTRAS_CTAGS_KEY          	= PASTEBOARD_EXTRAS_PREFIX + "ctags";
	public static final String PASTEBOARD_EXTRAS_VOICE_LINK_KEY     	= PASTEBOARD_EXTRAS_PREFIX + "voice_link";
	public static final String PASTEBOARD_EXTRAS_VOICE_MODELS       	= "voice_models";
	public static final String PASTEBOARD_EXTRAS_ELEMENT_IDS        	= PASTEBOARD_EXTRAS_PREFIX + "element_ids";
	public static final String PASTEBOARD_EXTRAS_CONV_ELEM          	= "conv_elem";
	public static final String PASTEBOARD_EXTRAS_CONV_UNIT          	= "conv_unit";
	public static final String PASTEBOARD_EXTRAS_CONV_TAG_UUID          = "conv_tag_uuid";
	public static final String PASTEBOARD_EXTRAS_CONV_ELEM_OWNER          	= "conv_elem_owner";
	public static final String PASTEBOARD_EXTRAS_FOR_WHAT          	= "for_what";
	
}
