/*
 * Base class of the object managers with string helpers for building SQL: escaping GLOB patterns,
 * making placeholder lists and doubling quotes in arguments.
 */
package com.zenvitec.sd;

import java.util.ArrayList;
import java.util.List;

public class SdManagedObjectManager {

    /**
     * SQLite GLOBパターンで文字列をエスケープする。
     */
    protected String sqlGLOBEscape(String pattern) {
        // Each of [ ] * ? is wrapped in brackets so GLOB matches it literally, e.g. "a*b" becomes
        // "a[*]b".
        return pattern.replaceAll("([\\[\\]\\*\\?])", "[$1]");
    }

    /**
     * SQLプレースホルダーを作る。　例："?, ?, ?"
     */
    protected String sqlPlaceHolders(int count) {
        StringBuilder builder = new StringBuilder();
        if (count > 0) {
            builder.append("?");
            // A count of 3 gives "?, ?, ?"; a count of zero or less gives an empty string.
            for (int i = 2; i <= count; ++i) {
                builder.append(", ?");
            }
        }
        return builder.toString();
    }

    /**
     * SQLクエリー引数を作る。　
     */
    protected List<String> sqlArgList(List<String> args) {
        List<String> ret = new ArrayList<String>();
        for (String s : args) {
            // Single quotes are doubled, e.g. "it's" becomes "it''s"; a null element throws
            // NullPointerException.
            String escaped = s.replaceAll("'", "''");
            ret.add(escaped);
        }
        return ret;
    }

}
