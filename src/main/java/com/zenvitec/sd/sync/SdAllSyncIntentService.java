/*
 * Builds the process for an all-drives sync. The service reads a drive sync mode, a list of
 * specified ids and a list of group ids from its extras and hands them to SdAllSyncProcess. It
 * also keeps a settable name, which starts as the simple name of SdSyncIntentService.
 */
package com.zenvitec.sd.sync;

import java.util.ArrayList;

//-----------------------------------------------------------------------------------------------------------------
public class SdAllSyncIntentService extends SdSyncIntentService
{
    private String _name;

    //-----------------------------------------------------------------------------------------------------------------
    public SdAllSyncIntentService() {
        _name = SdSyncIntentService.class.getSimpleName();
    }
    public String getName() {
        return _name;
    }
    public void setName(String value) {
        _name = value;
    }

    //-----------------------------------------------------------------------------------------------------------------
    protected SdSyncProcess createSyncProcess() {

        // The mode is 0 when the extra is absent, because the controller writes it only when
        // option params are given.
        int driveEntrySyncMode = getIntExtra("mmjsd.sync.extparam.key.driveEntrySyncMode", 0);
        // Either list may be null when the controller left its key out; the process receives the
        // null as it is.
        ArrayList<String> specifiedIds = (ArrayList<String>) getSerializableExtra("mmjsd.sync.extparam.key.specifiedIds");
        ArrayList<String> groupIds = (ArrayList<String>) getSerializableExtra("mmjsd.sync.extparam.key.groupIds");
        return new SdAllSyncProcess(this, driveEntrySyncMode, specifiedIds, groupIds);
    }
}
