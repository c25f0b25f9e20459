/*
 * Plain holder for one section header's group name, ID, visibility and offline flag.
 */
package com.zenvitec.forSchool.ui;

public class ScUserListSectionData {
    public String groupName = null;
    public String groupId = null;
    public boolean visible = false; // true:表示 false:非表示
    public boolean isOffline = false;
}
