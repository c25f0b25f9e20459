package com.zenvitec.noteanytime.feature.btshare;

public final class R {
	private R() {}
	public static final class string {
		/** アプリケーション名 */
		public static final int app_name = 0x7f110dda;

		private string() {}
	}
}
