/*
 * Creates SdPrivateDriveSyncProcess for the private id read from the service's extras. The
 * settable _privateId and _name fields sit beside that path: createSyncProcess takes the id from
 * the extra, not from _privateId.
 */
package com.zenvitec.sd.sync;

//-----------------------------------------------------------------------------------------------------------------
public class SdPrivateDriveSyncIntentService extends SdSyncIntentService
{
    //-----------------------------------------------------------------------------------------------------------------
    private String _name;
    private String _privateId;

    //-----------------------------------------------------------------------------------------------------------------
    public SdPrivateDriveSyncIntentService() {
        // The name defaults to this class's simple name and the private id to null until set.
        _name = SdPrivateDriveSyncIntentService.class.getSimpleName();
        _privateId = null;
    }
    public String getPrivateId() {
        return _privateId;
    }
    public void setPrivateId(String value) {
        _privateId = value;
    }
    public String getName() {
        return _name;
    }
    public void setName(String value) {
        _name = value;
    }

    //-----------------------------------------------------------------------------------------------------------------
    protected SdSyncProcess createSyncProcess() {
        // Null when the controller started the service without a private id; the null is passed on
        // to the process unchanged.
        String privateId = getStringExtra("mmjsd.sync.extparam.key.privateId");
        return new SdPrivateDriveSyncProcess(this, privateId);
    }
}
