/*
 * Thirteen dictionary languages that the download manager checks for purchase and updates.
 */
package com.zenvitec.mazec.purchase.util;

public enum NtLocale {
	ja,
	en,
	fr,
	de,
	it,
	zhHans,
	zhHant,
	ko,
	es,
	ru,
	pt,
	nl,
	pl;
}
