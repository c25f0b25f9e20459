/*
 * Answers on/off questions about app features through one shared instance and caches each answer
 * per NtFeature. isAvailable looks the feature up in the cache and, on a miss, computes it in
 * checkAvailable. checkAvailable reads either the per-user customize settings map or the server
 * version from the user info held by CsDCUserInfoSettings. Cached answers stay until
 * notifyConditionChanged clears the whole cache and fires the feature-changed event to registered
 * FeatureChangedEventHandler listeners, so their next isAvailable calls recompute from the current
 * user info. The cache map is shared state and is locked on itself for every read, write and
 * clear.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import java.util.HashMap;

/**
 * support feature on/off control
 */
public class NtFeatureManager {

	/**
	 * Per-feature results of checkAvailable; null until init runs, and locked on itself by
	 * isAvailable and notifyConditionChanged.
	 */
	private HashMap<NtFeature, Boolean> mCache;
	/**
	 * Listeners are fired with this manager as the argument each time notifyConditionChanged
	 * clears the cache.
	 */
	private CmEventListener<NtFeatureManager> mFeatureChangedEvent = new CmEventListener<NtFeatureManager>();

	// support singleton
	private static NtFeatureManager sInstance = new NtFeatureManager();

	private NtFeatureManager() {
	}

	/**
	 * Creates the cache map only on the first call; later calls keep the existing map and its
	 * entries. The constructor leaves mCache null, so isAvailable and notifyConditionChanged,
	 * which lock on mCache, rely on this having run first.
	 */
	private NtFeatureManager init() {
		if (mCache == null) {
			mCache = new HashMap<NtFeature, Boolean>();
		}
		return this;
	}

	/**
	 * Because the constructor is private, callers reach the instance only here, so init has run
	 * before any of them can call isAvailable. The lock on the eagerly created instance keeps two
	 * threads from both creating the map.
	 */
	public static NtFeatureManager getInstance() {
		synchronized (sInstance) {
			NtFeatureManager manager = sInstance.init();
			return manager;
		}
	}

	/**
	 * Returns the cached answer when present; otherwise computes it with checkAvailable and stores
	 * it, so the user info is read only on the first call per feature after each clear. Lookup,
	 * compute and store happen under one lock, so concurrent callers for the same feature see one
	 * stored value.
	 */
	public boolean isAvailable(NtFeature feature) {
		synchronized (mCache) {
			Boolean available = mCache.get(feature);
			if (available == null) {
				available = checkAvailable(feature);
				mCache.put(feature, available);
			}
			return available;
		}
	}

	/**
	 * notify NtFeatureManager about changing condition for caching feature's
	 * value.
	 */
	public void notifyConditionChanged() {
		synchronized (mCache) {
			// Clearing every entry, not just one feature, forces all features to be recomputed on
			// their next isAvailable call.
			mCache.clear();
		}

		// broadcast
		if (mFeatureChangedEvent != null) {
			// Fired after the clear and outside the lock, so a handler that calls isAvailable gets
			// freshly computed values.
			mFeatureChangedEvent.fire(this);
		}
	}

	/**
	 * Keys into the user's featureCustomizeSettings map, one per feature that checkAvailable
	 * reads; a key must match the stored key exactly for the setting to be found.
	 */
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_WEVDAV = "MMJAppUnavailableWebDAV";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_CLOUD_SERVICE = "MMJAppUnavailableCloudService";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_ITUNES = "MMJAppUnavailableiTunes";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_IN_OUT_BOX = "MMJAppUnavailableInOutBox";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_MAIL = "MMJAppUnavailableSendByMail";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_PRINTER = "MMJAppUnavailableSendByPrinter";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_FILE = "MMJAppUnavailableSendByFile";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_APP = "MMJAppUnavailableSendByApp";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_MOVIE = "MMJAppUnavailableMovie";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_VOICE = "MMJAppUnavailableVoice";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_CLEAR_CAPTURE_IMAGE = "MMJAppClearCaptureImage";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_CLEAR_COPIED_SHARE_NOTE = "MMJAppClearCopiedShareNote";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_CUSTOMIZE = "MMJAppUnavailableCustomize";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_HISTORY_TAB = "MMJAppUnavailableHistoryTab";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_WEB_UNIT = "MMJAppUnavailableWebUnit";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_SUSPEND_ACTION = "MMJAppSuspendAction";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_PASSCODE_LOCK_TIME = "MMJAppPasscodeLockTime";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_SIMPLE_VIEW_MODE = "MMJAppSimpleViewMode";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_STUDENT_EDIT_CLASSBOX_NOTE = "MMJAppStudentEditClassboxNote";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_STUDENT_CREATE_SCHOOL_NOTE = "MMJAppStudentCreateSchoolNote";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_STUDENT_CHANGE_PASSWORD = "MMJAppStudentChangePassword";
	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_QR_CODE_READER = "MMJAppUseQRCodeReader";

	/**
	 * Results returned for these features when there is no user info, no settings map or no entry
	 * for the key.
	 */
	private static final boolean MMJNT_FEATURE_CUSTOMIZE_DEF_STUDENT_EDIT_CLASSBOX_NOTE = true;
	private static final boolean MMJNT_FEATURE_CUSTOMIZE_DEF_STUDENT_CREATE_SCHOOL_NOTE = true;
	private static final boolean MMJNT_FEATURE_CUSTOMIZE_DEF_STUDENT_CHANGE_PASSWORD = false;
	private static final boolean MMJNT_FEATURE_CUSTOMIZE_DEF_QR_CODE_READER = true;
	/**
	 * Only this exact, case-sensitive text counts as on; for example "True" or "1" reads as false.
	 */
	private static final String MMJNT_FEATURE_CUSTOMIZE_VALUE_TRUE = "true";
	private static final String MMJNT_FEATURE_CUSTOMIZE_SUSPEND_ACTION_VALUE_NONE = "None";
	private static final String MMJNT_FEATURE_CUSTOMIZE_SUSPEND_ACTION_VALUE_PASS_CODE = "PassCode";

	private static final String MMJNT_FEATURE_CUSTOMIZE_KEY_EDIT_WEB_UNIT_URL= "MMJAppEditWebUnitUrl";

	public static final String MMJNT_FEATURE_CUSTOMIZE_DEF_WEB_UNIT_DEFAULT_URL = "https://www.google.com";
	/**
	 * Key whose string value getCustomizeSettingString returns; checkAvailable reports
	 * AppWebUnitDefaultUrl as available exactly when this key holds a non-null value.
	 */
	public static final String MMJNT_FEATURE_CUSTOMIZE_KEY_WEB_UNIT_DEFAULT_URL = "MMJAppWebUnitDefaultUrl";

	/**
	 * Reads the user's customize flag for key and treats missing user info, a missing settings map
	 * or a missing entry as false. The stored object is compared through toString, so a Boolean
	 * true and the string "true" both give true.
	 */
	private static boolean isAvailableCustomizeSetting(String key) {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		if (userInfo == null || userInfo.featureCustomizeSettings == null) {
			return false;
		}

		Object value = userInfo.featureCustomizeSettings.get(key);
		if (value == null) {
			return false;
		}

		return value.toString().equals(MMJNT_FEATURE_CUSTOMIZE_VALUE_TRUE);
	}

	/**
	 * Same lookup as the one-argument form, but returns the given default instead of false
	 * whenever there is nothing to read. A present entry overrides the default either way, so an
	 * entry "false" turns a default of true into false.
	 */
	private static boolean isAvailableCustomizeSetting(String key, boolean value) {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		if (userInfo == null || userInfo.featureCustomizeSettings == null) {
			return value;
		}

		Object objectValue = userInfo.featureCustomizeSettings.get(key);
		if (objectValue == null) {
			return value;
		}

		return objectValue.toString().equals(MMJNT_FEATURE_CUSTOMIZE_VALUE_TRUE);
	}

	/**
	 * Returns the raw string stored for key, or null when the user info, the settings map or the
	 * entry is absent. The cast requires the stored value to be a String; any other type throws
	 * ClassCastException here.
	 */
	public static String getCustomizeSettingString(String key) {
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		if (userInfo == null || userInfo.featureCustomizeSettings == null) {
			return null;
		}

		String value = (String)userInfo.featureCustomizeSettings.get(key);
		if (value == null) {
			return null;
		}
		return value;
	}

	/**
	 * Returns false when no user info is loaded.
	 */
	private static boolean isServerVersionAtLeast(int minVersion) {
		// For example, serverVersion 3 gives false for minVersion 4, while 4 or 5 gives true.
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		return userInfo != null && userInfo.serverVersion >= minVersion;
	}

	/**
	 * Maps each feature to its source. Most features read a boolean customize flag. The student
	 * features, the QR code reader and the edit-URL feature use a default when unset. The class
	 * box and drive member features need server version 4 or later. ShareBarGuidance and
	 * DirectionVelocity are fixed at false. Results reach callers through the isAvailable cache,
	 * so this runs at most once per feature between clears.
	 */
	private boolean checkAvailable(NtFeature feature) {
		switch (feature) {
		case AppUnavailableSendByMail:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_MAIL);
		case AppUnavailableWebDAV:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_WEVDAV);
		case AppUnavailableCloudService:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_CLOUD_SERVICE);
		case AppUnavailableiTunes:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_ITUNES);
		case AppUnavailableInOutBox:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_IN_OUT_BOX);
		case AppUnavailableSendByApp:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_APP);
		case AppUnavailableSendByPrinter:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_PRINTER);
		case AppUnavailableSendByFile:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_SEND_BY_FILE);
		case AppUnavailableWebUnit:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_WEB_UNIT);
		case AppClearCaptureImage:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_CLEAR_CAPTURE_IMAGE);
		case AppClearCopiedShareNote:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_CLEAR_COPIED_SHARE_NOTE);
		case AppUnavailableVoice:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_VOICE);
		case AppUnavailableCustomize:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_CUSTOMIZE);
		case AppUnavailableHistoryTab:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_HISTORY_TAB);
		case AppSimpleViewMode:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_SIMPLE_VIEW_MODE);
		case AppStudentEditClassboxNote:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_STUDENT_EDIT_CLASSBOX_NOTE, MMJNT_FEATURE_CUSTOMIZE_DEF_STUDENT_EDIT_CLASSBOX_NOTE);
		case AppStudentCreateSchoolNote:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_STUDENT_CREATE_SCHOOL_NOTE, MMJNT_FEATURE_CUSTOMIZE_DEF_STUDENT_CREATE_SCHOOL_NOTE);
		case AppStudentChangePassword:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_STUDENT_CHANGE_PASSWORD, MMJNT_FEATURE_CUSTOMIZE_DEF_STUDENT_CHANGE_PASSWORD);
		case AppUnavailableMovie:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_UNAVAILABLE_MOVIE);
		case AppUseQRCodeReader:
			return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_QR_CODE_READER, MMJNT_FEATURE_CUSTOMIZE_DEF_QR_CODE_READER);
		case ShareBarGuidance :
			return false;
		case AppEditWebUnitUrl :
		    return isAvailableCustomizeSetting(MMJNT_FEATURE_CUSTOMIZE_KEY_EDIT_WEB_UNIT_URL, false);
		case AppWebUnitDefaultUrl :
		    // Available means some string is set for the key; its content is not checked.
		    String value = getCustomizeSettingString(MMJNT_FEATURE_CUSTOMIZE_KEY_WEB_UNIT_DEFAULT_URL);
		    if (null != value) {
		        return true;
		    } else {
		        return false;
		    }

		case CreateClassBox :
			// can create classbox if server version >= 4.
			return isServerVersionAtLeast(4);
		case EditClassBoxMember :
			return isServerVersionAtLeast(4);
		case GetDetailedDriveMemberList :
			return isServerVersionAtLeast(4);
		case DirectionVelocity :
			return false;

		}
		// Any NtFeature constant without a case above is reported as available.
		return true;
	}

	/**
	 * add event listener when status of flag changing.
	 */
	public void addFeatureChangedEventListener(Object context, FeatureChangedEventHandler handler) {
		// The context passed here is the value removeFeatureChangedEventListener takes to
		// unregister.
		mFeatureChangedEvent.add(context, handler);
	}

	/**
	 * add event listener when status of flag changing.
	 */
	public void addFeatureChangedEventListener(FeatureChangedEventHandler handler) {
		mFeatureChangedEvent.add(handler);
	}


	/**
	 * remove event listener.
	 */
	public void removeFeatureChangedEventListener(Object context) {
		// Takes the context object given to the two-argument add, not the handler.
		mFeatureChangedEvent.remove(context);
	}

	/**
	 * callback interface
	 */
	public interface FeatureChangedEventHandler extends ICmEventHandler<NtFeatureManager> {

	};

}
