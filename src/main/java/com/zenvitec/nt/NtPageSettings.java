/*
 * Only constants live here; the private constructor stops instances, and the defaults are rounded
 * to whole pixels yet kept as double.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.DfUtility;

/**
 * ページ設定の既定値。
 */
public class NtPageSettings {
	/**
	 * 印刷サイズの既定値は A4 縦 (210 x 297 mm) を 72 dpi で表したピクセル数。
	 */
	public static class Defaults {
		/** 印刷幅 */
		public static final double printWidth = Math.round(DfUtility.mm2px(210, 72));
		/** 印刷高さ */
		public static final double printHeight = Math.round(DfUtility.mm2px(297, 72));
	}

	private NtPageSettings() {
	}
}
