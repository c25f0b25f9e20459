/*
 * Holds a sort key and sort direction for document searches. The four constants name the known
 * keys, but the constructor and the setter accept any string without checking it.
 */
package com.zenvitec.sd;

public class SdSortCondition {

    public static String DOCUMENT_SEARCH_SORT_TITLE = "title";
    public static String DOCUMENT_SEARCH_SORT_PRIORITY = "priority";
    public static String DOCUMENT_SEARCH_SORT_CREATE = "create";
    public static String DOCUMENT_SEARCH_SORT_UPDATE = "update";

    private String m_sortKey;
    private boolean m_ascending;

    public SdSortCondition(String key, boolean ascending) {
        m_sortKey = key;
        m_ascending = ascending;
    }

    public String getSortKey() {
        return m_sortKey;
    }

    public void setSortKey(String value) {
        m_sortKey = value;
    }

    public boolean getAscending() {
        return m_ascending;
    }

    public void setAscending(boolean value) {
        m_ascending = value;
    }

}
