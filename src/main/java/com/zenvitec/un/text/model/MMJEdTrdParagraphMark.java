/*
 * Two kinds of paragraph mark: HeadCharOfListing and Voice.
 */
package com.zenvitec.un.text.model;

public enum MMJEdTrdParagraphMark {
	HeadCharOfListing,
	Voice,
}
