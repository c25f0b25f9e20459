/*
 * Base class for one sync step that a service runs. Subclasses supply the lifecycle hooks and a
 * name, and report progress through fireEvent, which passes each event on to the service given to
 * the constructor. That service reference is the only shared state. When it is null, every
 * fireEvent call does nothing, so a process can also run without a service. A process tied to one
 * drive overrides eventDriveId so that each of its events carries that drive's id.
 */
package com.zenvitec.sd.sync;

import java.io.Serializable;
import java.util.HashMap;

//-----------------------------------------------------------------------------------------------------------------
/**
 * One sync run driven step by step by an SdSyncIntentService: beforeProcesses once, processOne
 * while hasMoreNext, afterProcesses once. processOne returns 1 to go on and 3 to stop.
 */
public abstract class SdSyncProcess
{
    //-----------------------------------------------------------------------------------------------------------------
    protected SdSyncIntentService m_intentService;

    //-----------------------------------------------------------------------------------------------------------------
    public SdSyncProcess(SdSyncIntentService intentService) {
        this.m_intentService = intentService;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public abstract boolean hasMoreNext();

    public abstract void beforeProcesses();

    public abstract int processOne();

    public abstract void afterProcesses();

    public abstract String getName();

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Sends a sync event with the drive id of this process (null when it has none) as message.
     */
    protected void fireEvent(String action) {
        if (this.m_intentService != null) {
            // Both overloads call eventDriveId at the moment of each event, so a subclass override
            // is used by every event, including those fired before or after the main loop.
            this.m_intentService.fireEvent(action, eventDriveId());
        }
    }

    /**
     * Sends a sync event with extra parameters.
     */
    protected void fireEvent(String action, HashMap<String, Serializable> exParamDic) {
        if (this.m_intentService != null) {
            this.m_intentService.fireEvent(action, eventDriveId(), exParamDic);
        }
    }

    /**
     * The drive id sent with events; null for processes that cover several drives.
     */
    protected String eventDriveId() {
        return null;
    }
}
