/*
 * Nine modes, each combining an action (font, stroke or confirm) with a scope (plain, All or
 * Plus).
 */
package com.zenvitec.tle;

/**
 * What a text-line extraction does with the lines it finds: ToFont turns them into text, ToStroke
 * into a text unit that keeps the strokes, Confirm only shows them. The plain forms work on the
 * selection, All on the whole page, Plus also takes away the figures.
 */
public enum TextLineExtractType {
	ToFont,
	ToFontAll,
	ToFontPlus,
	ToStroke,
	ToStrokeAll,
	ToStrokePlus,
	Confirm,
	ConfirmAll,
	ConfirmPlus
}
