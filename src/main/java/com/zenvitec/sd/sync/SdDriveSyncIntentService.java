/*
 * Runs the drive sync for one drive. createSyncProcess reads the drive id from the
 * "mmjsd.sync.extparam.key.driveId" extra and hands it to a new SdDriveSyncProcess that is marked
 * as specified. getName reports the simple class name until setName replaces it.
 */
package com.zenvitec.sd.sync;

//-----------------------------------------------------------------------------------------------------------------
/**
 * Sync service for a single shared drive, named by the "mmjsd.sync.extparam.key.driveId" extra.
 */
public class SdDriveSyncIntentService extends SdSyncIntentService
{
    //-----------------------------------------------------------------------------------------------------------------
    private String _name;

    //-----------------------------------------------------------------------------------------------------------------
    public SdDriveSyncIntentService() {
        // Set in the constructor, so getName has a value before any setName call.
        _name = SdDriveSyncIntentService.class.getSimpleName();
    }
    public String getName() {
        return _name;
    }
    public void setName(String value) {
        _name = value;
    }

    //-----------------------------------------------------------------------------------------------------------------
    protected SdSyncProcess createSyncProcess() {
        String driveId = getStringExtra("mmjsd.sync.extparam.key.driveId");
        SdDriveSyncProcess process = new SdDriveSyncProcess(this, driveId);
        // The drive was named by the caller, so it is synced even when hidden.
        process.setSpecified(true);
        return process;
    }
}
