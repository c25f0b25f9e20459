/*
 * Plain enum with no fields or methods; only the constants and their declaration order exist.
 */
package com.zenvitec.nt;

/**
 * アプリの表示言語。NtLocaleUtils.getCurrentLocale が端末のロケールから決める。
 */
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
