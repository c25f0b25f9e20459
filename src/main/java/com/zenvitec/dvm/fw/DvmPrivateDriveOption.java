/*
 * initWithUserId marks the option as PrivateDrive and stores the user ID, returning this so
 * construction and setup chain in one expression.
 */
package com.zenvitec.dvm.fw;

import com.zenvitec.dvm.DvmDriveType;

public class DvmPrivateDriveOption extends DvmDriveOption {

    private String _userId = null;

    public String getUserId() {
        return _userId;
    }

    public DvmPrivateDriveOption initWithUserId(String userId) {
        super.initWithType(DvmDriveType.PrivateDrive);
        _userId = userId;
        return this;
    }

}
