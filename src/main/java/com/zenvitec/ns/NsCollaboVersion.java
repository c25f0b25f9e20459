package com.zenvitec.ns;

/**
 * Protocol and direction version numbers; each CURRENT constant points at the newest numbered
 * version, so moving to a new version means adding a constant and repointing CURRENT.
 */
public class NsCollaboVersion {
    public static final int PROTOCOL_VERSION_3            = 3;    // Version3 Protocol Version
    public static final int PROTOCOL_VERSION_CURRENT      = PROTOCOL_VERSION_3;    // current protocol Version
                                                                 
    public static final int DIRECTION_VERSION_1           = 1;    // Version1 Direction Version
    public static final int DIRECTION_VERSION_CURRENT     = DIRECTION_VERSION_1;   // current direction version
}
