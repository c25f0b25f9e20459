/*
 * Keeps the input view's work settings in step between NtUserDefaults and the user settings held
 * by NtMazecImsManager, and passes clear, backup and restore calls on to its user data store.
 * reloadSettings reads the stored map, or the defaults when none is stored, merges it over the
 * current settings and saves the result back.
 */
package com.zenvitec.nt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NtMazecManager {

	private static NtMazecManager s_sharedInstance = null;

	public static NtMazecManager getInstance() {
		if (s_sharedInstance == null) {
			s_sharedInstance = new NtMazecManager();
		}
		return s_sharedInstance;
	}

    private NtMazecManager() {
    }

	public void reloadSettings() {
        Map<String, Object> workStrings = null;
        Map<String, Object> loadWorkSettings = (Map<String, Object>)NtUserDefaults.getInstance().getMapValue("InputViewWorkSettings");
        if (loadWorkSettings != null) {
            workStrings = new HashMap<String, Object>(loadWorkSettings);
        }

        NtMazecImsManager.IUserSettings sets = NtMazecImsManager.getInstance().getUserSettings();

        // When nothing is stored, the defaults are merged over the current settings instead.
        if (workStrings == null) {
        	Map<String,Object> defaults = sets.getDefault();
            workStrings = new HashMap<String, Object>(defaults);
        }

        boolean doSave = true;

        updateWorkSettings(workStrings, doSave);
    }

    public void updateWorkSettings(Map<String, Object> partOfWorkSettings, boolean doSave) {
        NtMazecImsManager.IUserSettings sets = NtMazecImsManager.getInstance().getUserSettings();

        // 保持値に指定値をマージ
        Map<String, Object> retain = new HashMap<String, Object>(sets.get());
        retain.putAll(partOfWorkSettings);

        sets.set(retain);

        if (doSave) {
            saveWorkSettings(retain);
        }
    }

    public void saveWorkSettings(Map<String, Object> workSettings) {
        // A copy is stored, so later changes to the caller's map are not saved with it.
        Map<String, Object> ws = new HashMap<String, Object>(workSettings);
        NtUserDefaults.getInstance().setValue("InputViewWorkSettings", ws);
    }

    public void clearUserData() {
        NtMazecImsManager.getInstance().getUserDataStore().clear();
    }

    public File backupUserData() {
		try {
			File userDatabackupZip = NtMazecImsManager.getInstance().getUserDataStore().backup();
			return userDatabackupZip;
		} catch (Exception e) {
			return null;
		}
    }

    public void restoreUserData(File userDatabackupZip) {
		try {
			// Exceptions from restore are caught and dropped, so the caller cannot tell whether it
			// succeeded.
			NtMazecImsManager.getInstance().getUserDataStore().restore(userDatabackupZip);
		} catch (Exception e) {
		}
    }

}
