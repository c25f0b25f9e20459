package com.zenvitec.dvm;

/**
 * ドライブを取得する時のフィルターEnum
 *
 */
public enum DvmDriveMask {
	/**ドライブすべて取得*/None,
	/**グループしたドライブのみ取得*/Grouping,
	/**グループしてないドライブのみ取得*/NotGrouping,
}
