/*
 * Plain holder for one user row: its IDs, class number, name, collaboration info and section.
 */
package com.zenvitec.forSchool.ui;

import com.zenvitec.ns.NsCollaboUserInfo;

public class ScUserListItemData {
    public String userId;
    public String dcUserId;
    public String classNumber;
    public String userName;
    public NsCollaboUserInfo userInfo;
    public Integer sectionNo;
}
