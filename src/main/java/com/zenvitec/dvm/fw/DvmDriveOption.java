/*
 * Holds a drive type set by subclasses through protected initWithType; getType returns null before
 * that.
 */
package com.zenvitec.dvm.fw;

import com.zenvitec.dvm.DvmDriveType;

public class DvmDriveOption {

    private DvmDriveType type;

    public DvmDriveType getType() {
        return this.type;
    }

    protected void initWithType(DvmDriveType type) {
        this.type = type;
    }

}
