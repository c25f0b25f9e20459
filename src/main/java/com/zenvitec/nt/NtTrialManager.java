/*
 * A singleton, created eagerly in the static field, whose isTrialMode always returns false.
 */
package com.zenvitec.nt;

public class NtTrialManager {

    private static NtTrialManager s_sharedInstance = new NtTrialManager();
    
    private NtTrialManager() { }
    public static NtTrialManager getInstance() {
        if (s_sharedInstance == null) {
            s_sharedInstance = new NtTrialManager();
        }
        return s_sharedInstance;
    }

    public boolean isTrialMode() {
        return false;
    }
}
