/*
 * initWithDriveId marks the option as SharedDrive and stores the drive ID, returning this so
 * construction and setup chain in one expression.
 */
package com.zenvitec.dvm.fw;

import com.zenvitec.dvm.DvmDriveType;

public class DvmSharedDriveOption extends DvmDriveOption {

    private String _driveId = null;

    public String getDriveId() {
        return _driveId;
    }

    public DvmSharedDriveOption initWithDriveId(String driveId) {
        super.initWithType(DvmDriveType.SharedDrive);
        _driveId = driveId;
        return this;
    }

}
