/*
 * Groups fixed resource identifiers for school-mode colors together with the limit on monitoring
 * connections.
 */
package com.zenvitec.forSchool;

import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;

public class ScSchoolConstants {
    // 色リソースID
    public static final int SCHOOL_LAYERINFO_COLOR_EDIT =
            2131099989;
    public static final int SCHOOL_LAYERINFO_COLOR_PERSONAL =
            2131099990;
    public static final int SCHOOL_STATUS_COLOR_DOIT_EN =
            2131099994;
    public static final int SCHOOL_STATUS_COLOR_DOIT_JP =
            2131099995;
    /**
     * Chosen once, when the class is initialized: the Japanese variant if the locale is ja at that
     * moment, else the English one; a later locale change does not alter it.
     */
    public static final int SCHOOL_STATUS_COLOR_DOIT =
    		( NtLocaleUtils.getCurrentLocale() == NtLocale.ja ? SCHOOL_STATUS_COLOR_DOIT_JP: SCHOOL_STATUS_COLOR_DOIT_EN );
    public static final int SCHOOL_STATUS_COLOR_HELP =
            2131099996;
    public static final int SCHOOL_STATUS_COLOR_OFFLINE =
            2131099997;
    public static final int USERLIST_BGCOLOR_NORMAL =
            2131100037;
    public static final int USERLIST_BGCOLOR_OFFLINE =
            2131100038;

    // 監視接続上限数
	public static final int SCHOOL_MONITORING_MAX = 300;
}
