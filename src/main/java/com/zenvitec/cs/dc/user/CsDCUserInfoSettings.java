/*
 * Keeps one user's account, login and sync state in a settings model. Identifying and secret
 * strings are encrypted with a PBE built from a random per-model "init" string. buildInitModel
 * seeds a fresh model with that key and empty values. getUserInfo decrypts the model once on the
 * UI thread into a cached CsDCUserInfo and hands out clones. updateUserInfoForSettings encrypts a
 * caller's object, writes it on the UI thread, replaces the cache and saves; on success it keeps a
 * few session values that live only in instance fields. removeUserInfo blanks most fields but
 * keeps the old user id as the previous user.
 */
package com.zenvitec.cs.dc.user;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.PBE;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.sd.SdPrivateDriveManager;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Settings subclass bound to one model of type MODELTYPE. The static accessors fetch the shared
 * instance from NtSystemSettings, and every model read and write here is routed through
 * CmTaskManager onto the UI thread.
 */
public class CsDCUserInfoSettings extends Settings
{
    ////////////////////////////////////////////////////////////
    // constants


    public static final String MODELTYPE = "CabinetUserInfoSettings";
    /**
     * Written by buildInitModel through setVersion; nothing in this class reads it back.
     */
    public static final int MMJNT_CABINETUSER_MODEL_VERSION_LATEST = 1;
    /**
     * MIME type attached to every Blob that holds PBE output, so the encrypted properties are
     * stored as opaque bytes.
     */
    public static final String MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE = "application/octet-stream";

    // property names
    public static final String MMJNT_CABINETUSER_PROPERTY_ID = "id";
    /**
     * Names the property that holds the random key string passed to PBE. The methods here use the
     * literal "init" rather than this constant, so the two must stay equal. Replacing the stored
     * value makes every existing encrypted blob unreadable.
     */
    public static final String MMJNT_CABINETUSER_PEROPERTY_INIT_STATE = "init";

    /**
     * companyId, coLoginId, loginName, passcode, restHost, inputedRootServer, companyName, userId,
     * email, password, qwd, nickname, prevUserId and serverDeviceId are written as encrypted
     * Blobs. The other keys the update writes hold plain values.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_VERSION = "version";
    public static final String MMJNT_CABINETUSER_PROPERTY_COMPANYID = "companyId";
    public static final String MMJNT_CABINETUSER_PROPERTY_COLOGINID = "coLoginId";
    public static final String MMJNT_CABINETUSER_PROPERTY_LOGINNAME = "loginName";
    public static final String MMJNT_CABINETUSER_PROPERTY_PASSCODE = "passcode";
    public static final String MMJNT_CABINETUSER_PROPERTY_RESTHOST = "restHost";
    public static final String MMJNT_CABINETUSER_PROPERTY_INPUTEDROOTSERVER = "inputedRootServer";
    public static final String MMJNT_CABINETUSER_PROPERTY_COMPANYNAME = "companyName";
    public static final String MMJNT_CABINETUSER_PROPERTY_COMPANYVERSION = "companyVersion";
    public static final String MMJNT_CABINETUSER_PROPERTY_ISPREMIUM = "premium";
    public static final String MMJNT_CABINETUSER_PROPERTY_IS_ADMIN = "isAdmin";
    public static final String MMJNT_CABINETUSER_PROPERTY_USERID = "userId";
    public static final String MMJNT_CABINETUSER_COURSE_ID = "dcCourceId";
    public static final String MMJNT_CABINETUSER_PROPERTY_EMAIL = "email";
    public static final String MMJNT_CABINETUSER_PROPERTY_PASSWORD = "password";
    public static final String MMJNT_CABINETUSER_PROPERTY_QWD = "qwd";
    public static final String MMJNT_CABINETUSER_PROPERTY_NICKNAME = "nickname";
    public static final String MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN = "autologin";
    public static final String MMJNT_CABINETUSER_PROPERTY_USERSTATUS= "userStatus";
    public static final String MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID = "prevUserId";
    public static final String MMJNT_CABINETUSER_PROPERTY_MAINT_URL = "maintCheckURL";
    public static final String MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN = "userLockToken";
    /**
     * Date-valued keys such as this one are written through DmUtils.dateAsNumber and read back
     * with getPropertyAsDouble and dateFromNumber.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_LASTSYNCEDTIME = "lastSyncedTime";
    public static final String MMJNT_CABINETUSER_PROPERTY_CURRENT_GROUPID = "currentGroupId";
    public static final String MMJNT_CABINETUSER_PROPERTY_CLASS_GROUP_ID = "classGroupId";
    public static final String MMJNT_CABINETUSER_PROPERTY_IS_CLASS_ROOM = "isClassRoom";
    public static final String MMJNT_CABINETUSER_PROPERTY_IS_ON_PREMISE = "isOnPremise";
    public static final String MMJNT_CABINETUSER_PROPERTY_ID_NUMBER = "idNumber";

    /**
     * When absent, the sync keys read as: useSync false, autoSync true, syncWithCellular false,
     * the INTERVAL60MIN constant for the general interval, and 86400.0 for the free-user interval.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_LASTDOWNLOADSYNCEDTIME = "lastDownloadSyncedTime";
    public static final String MMJNT_CABINETUSER_PROPERTY_USESYNC = "useSync";
    public static final String MMJNT_CABINETUSER_PROPERTY_AUTOSYNC = "autoSync";
    public static final String MMJNT_CABINETUSER_PROPERTY_SYNCWITHCELLULAR = "syncWithCellular";
    public static final String MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL = "autoSyncInterval";
    public static final String MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL_FOR_FREE = "autoSyncIntervalForFree";
    /**
     * expireDate holds the date as a number, while expireDateStr keeps a separate string. The two
     * are written independently and never checked against each other.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE = "expireDate";
    public static final String MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE_STRING = "expireDateStr";
    public static final String MMJNT_CABINETUSER_PROPERTY_LASTINVITEDTOBASICDATE = "lastInvitedBasicDate";
    public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_DATE = "serverDate";
    public static final String MMJNT_CABINETUSER_PROPERTY_SERVICE_SETTINGS = "serviceSettings";
    public static final String MMJNT_CABINETUSER_PROPERTY_FEATURE_CUSTOMIZE_SETTINGS = "featureCustomizeSettings";
    /**
     * licenseInfo, serviceSettings and featureCustomizeSettings are stored as raw objects and cast
     * back to Map on read, so the stored values must be Maps.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_LICENSE_INFO = "licenseInfo";
    public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_VERSION = "serverVersion";
    /**
     * Reads as Double.MAX_VALUE when absent, the same value removeUserInfo restores.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_PREMIUM_VALIDATE_CHACKPOINT = "basicValidateCheckPoint";

    public static final String MMJNT_CABINETUSER_PROPERTY_COMPLETE_RECOVERY = "completeRecovery";
    public static final String MMJNT_CABINETUSER_PROPERTY_HAS_CR_LICENSE = "hasCRLicense";
    public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_LOCALE = "locale";
    public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_TIMEZONE = "timezone";
    /**
     * Encrypted like the user id, and written as null when the object carries no value.
     */
    public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_DEVICE_ID = "serverDeviceId";



    ////////////////////////////////////////////////////////////
    // constructor


    public CsDCUserInfoSettings(SettingsManager sMgr, String name, IModel model)
    {
        // Only passes through to Settings; the user cache stays empty until the first getUserInfo
        // call.
        super(sMgr, name, model);
    }


    ////////////////////////////////////////////////////////////
    // public class methods


    public static synchronized CsDCUserInfoSettings getInstanceFromSystemSettings(){
        // Returns null when the system settings singleton is absent. Otherwise the cast assumes
        // that the settings registered under MODELTYPE are of this class. The method is
        // synchronized on the class, so concurrent lookups run one at a time.
        final NtSystemSettings nt = NtSystemSettings.getInstance();
        if (nt == null) {
            return null;
        }

        return (CsDCUserInfoSettings)nt.getSettings(MODELTYPE);
    }

    /**
     * Seeds a new model with a fresh 16-character key under "init", the latest version, and null
     * or false for the login and identity properties. Keys not set here, such as the sync and date
     * keys, fall back to initUserInfo's read defaults. The key must exist before any read or write
     * of encrypted values, since both sides build their PBE from it.
     */
    public static void buildInitModel(IModel model)
    {
        model.setProperty("init", generateRandomString(16));
        model.setVersion(MMJNT_CABINETUSER_MODEL_VERSION_LATEST);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPANYID, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COLOGINID, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_LOGINNAME, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSCODE, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_RESTHOST, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_INPUTEDROOTSERVER, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_IS_ADMIN, false);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_USERID, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_EMAIL, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN, false);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSWORD, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_QWD, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_MAINT_URL, (Blob)null);
        model.setProperty(MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN, (Blob)null);
    }


    /**
     * Shortcut over this object's own model. It returns a clone, so a caller's edits reach neither
     * the cache nor the model until they are passed to updateUserInfoForSettings.
     */
    public CsDCUserInfo getUserInfo()
    {
        return this.getUserInfoWithModel(this.getModel());
    }

    /***
     * model 指定メソッド
     * @param model
     * @return
     */
    public CsDCUserInfo getUserInfoWithModel(IModel model)
    {
        // The type check runs before the cache check, so a foreign model yields null even when a
        // cache exists. Once _cache is filled, later calls return it whatever model is passed; the
        // model is decrypted only on the first call.
        if ( MODELTYPE.equals(model.getModelType()) == false) return null; //unexpected model type
        // First call: decrypt the model on the UI thread, then overlay the session values (login
        // state, plan, usage, recovery, gold flag, remaining months), which initUserInfo never
        // reads from storage.
        if (this._cache == null) {
            this._cache = this.initUserInfo(model);
            this._cache.alreadyLogined = this.m_isAlreadyLogined;
            this._cache.loginedPassword = this.m_loginedPassword;
            this._cache.loginedQwd = this.m_loginedQwd;
            this._cache.dcPlanName = this.m_dcPlanName;
            this._cache.userUsageDiskSpace = this.m_userUsageDiskSpace;
            this._cache.needRecovery = this.m_needRecovery;
            this._cache.isGold = this.m_isGold;
            this._cache.remainingMonths = this.m_remainingMonths;
        }

        // Callers get a copy, never the shared cache itself. If cloning throws, the error is
        // logged and null is returned.
        CsDCUserInfo result = null;
        try {
            result = this._cache.clone();
        } catch (CloneNotSupportedException e) {
            CmLog.error(e);
        }
        return result;
    }


    /**
     * Writes a full user object back to the model and returns the boolean from the UI-thread run.
     * It returns false at once if there is no model or the argument is null. Encryption happens on
     * the calling thread before the UI task is posted, so the UI thread only sets properties. The
     * PBE is cleared in the finally block whether the run succeeds, fails or throws.
     */
    public boolean updateUserInfoForSettings(final CsDCUserInfo userInfo)
    {
        if (this.getModel() == null) return false;
        if (userInfo == null) return false;
        final PBE pbe;
        // Same key string that initUserInfo uses, so blobs written here decrypt there.
        String init = this.getModel().getPropertyAsString("init");
        pbe = new PBE(init);

        //security 保存時必須項目に関しては暗号化
        final byte[] encCompanyId;
        // Every encrypted value follows one rule: a null string gives a null byte array, which the
        // UI task turns into a null Blob, erasing the stored value.
        String companyId = userInfo.companyId;
        encCompanyId = companyId != null ? pbe.encryptString(companyId) : null;
        final byte[] encCologinId;
        String coLoginId = userInfo.coLoginId;
        encCologinId = coLoginId != null ? pbe.encryptString(coLoginId) : null;
        final byte[] encLoginName;
        String loginName = userInfo.loginName;
        encLoginName = loginName != null ? pbe.encryptString(loginName) : null;
        final byte[] encPasscode;
        String passcode = userInfo.passcode;
        encPasscode = passcode != null ? pbe.encryptString(passcode) : null;
        final byte[] encRestHost;
        String restHost = userInfo.restHost;
        encRestHost = restHost != null ? pbe.encryptString(restHost) : null;

        final byte[] encInputedRootServer;
        String inputedRootServer = userInfo.inputedRootServer;
        encInputedRootServer = inputedRootServer != null ? pbe.encryptString(inputedRootServer) : null;
        final byte[] encCompanyName;
        String companyName = userInfo.companyName;
        // Only companyName also treats the empty string as absent. For example, companyName ""
        // leaves the stored name untouched, and the caller's field is refilled from the cache
        // inside the UI task. By contrast, a null userId clears its property.
        encCompanyName = (companyName != null && companyName.length() > 0) ?
                pbe.encryptString(companyName) : null;



        final byte[] encUserId;
        String userId = userInfo.userId;
        encUserId = userId != null ? pbe.encryptString(userId) : null;

        final byte[] encEmail;
        String email = userInfo.email;
        encEmail = email != null ? pbe.encryptString(email) : null;

        final byte[] encPassword;
        String password = userInfo.password;
        encPassword = password != null ? pbe.encryptString(password) : null;


        final byte[] encQwd;
        String qwd = userInfo.qwd;
        encQwd = qwd != null ? pbe.encryptString(qwd) : null;


        final byte[] encNickname;
        String nickname = userInfo.nickname;
        encNickname = nickname != null ? pbe.encryptString(nickname) : null;


        final byte[] encPreviousUserId;
        String previousUserId = userInfo.previousUserId;
        encPreviousUserId = previousUserId != null ? pbe.encryptString(previousUserId) : null;
        final byte[] encServerDeviceId;
        String serverDeviceId = userInfo.serverDeviceId;
        encServerDeviceId = serverDeviceId != null ? pbe.encryptString(serverDeviceId) : null;

        // Replaced by safeRunOnUIThread's result before it is returned. If that call throws, the
        // finally block still clears the key and the exception propagates.
        boolean r = true;
        try {
            // CmModel を用いるアクセスは、UI スレッド上で行う必要がある
            r = CmTaskManager.getInstance().safeRunOnUIThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Calls the outer getModel inside the task, because the model is only touched
                    // on the UI thread.
                    IModel model = getModel();
                    // Except for companyName, each encrypted key receives either a new Blob with
                    // the shared MIME type or an explicit null, so the stored values follow the
                    // object passed in.
                    if (encCompanyId != null) {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPANYID, new Blob(encCompanyId, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));

                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPANYID, (Blob)null);
                    }
                    if (encCologinId != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COLOGINID, new Blob(encCologinId, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COLOGINID, (Blob)null);
                    }
                    if (encLoginName != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_LOGINNAME, new Blob(encLoginName, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_LOGINNAME, (Blob)null);
                    }
                    if (encPasscode != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSCODE, new Blob(encPasscode, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSCODE, (Blob)null);
                    }

                    if (encRestHost != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_RESTHOST, new Blob(encRestHost, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_RESTHOST, (Blob)null);
                    }

                    if (encInputedRootServer != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_INPUTEDROOTSERVER, new Blob(encInputedRootServer, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_INPUTEDROOTSERVER, (Blob)null);
                    }
                    if (encCompanyName != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPANYNAME, new Blob(encCompanyName, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        // With no new name, the stored property is kept and the cached name is
                        // copied into userInfo. The clone taken below and the drive-manager
                        // notification therefore see the stored name.
                        userInfo.companyName = _cache.companyName;
                    }
                    // Non-secret fields are copied straight from userInfo without null checks.
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPANYVERSION, userInfo.companyVersion);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_IS_ON_PREMISE, userInfo.isOnPremise);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_IS_CLASS_ROOM, userInfo.isClassRoom);

                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_IS_ADMIN, userInfo.isAdmin);

                    if (encUserId != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_USERID, new Blob(encUserId, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_USERID, (Blob)null);
                    }

                    if (encEmail != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_EMAIL, new Blob(encEmail, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));

                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_EMAIL, (Blob)null);
                    }
                    if (encPassword != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSWORD, new Blob(encPassword, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSWORD, (Blob)null);
                    }

                    if (encQwd != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_QWD, new Blob(encQwd, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_QWD, (Blob)null);
                    }

                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN, userInfo.autologin);
                    // The maintenance URL, and the lock token written below, are stored as plain
                    // strings, not encrypted.
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_MAINT_URL, userInfo.maintenanceCheckURL);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_USERSTATUS, userInfo.userType);

                    if (encNickname != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_NICKNAME, new Blob(encNickname, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_NICKNAME, (Blob)null);
                    }

                    if (encPreviousUserId != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID, new Blob(encPreviousUserId, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID, (Blob)null);
                    }
                    if (encServerDeviceId != null) {

                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_DEVICE_ID, new Blob(encServerDeviceId, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE));
                    } else {
                        model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_DEVICE_ID, (Blob)null);
                    }

                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN, userInfo.userLockToken);
                    // Null dates are written as Date(0). On read, lastSyncedTime is converted back
                    // unconditionally, while the other dates stored this way come back as null
                    // when their number is 1 or less.
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_LASTSYNCEDTIME, DmUtils.dateAsNumber(userInfo.lastSyncedTime!=null ? userInfo.lastSyncedTime : new Date(0)));
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_LASTDOWNLOADSYNCEDTIME, DmUtils.dateAsNumber(userInfo.lastDownloadSyncedTime!=null ? userInfo.lastDownloadSyncedTime : new Date(0)));
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_USESYNC, userInfo.useSync);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC, userInfo.autoSync);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL, userInfo.autoSyncInterval);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL_FOR_FREE, userInfo.autoSyncIntervalForFree);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_SYNCWITHCELLULAR, userInfo.syncWithCellular);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_LASTINVITEDTOBASICDATE, DmUtils.dateAsNumber(userInfo.lastInviteToBasicDate!=null ? userInfo.lastInviteToBasicDate : new Date(0)));
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE, DmUtils.dateAsNumber(userInfo.expireDate!=null ? userInfo.expireDate : new Date(0)));
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE_STRING, userInfo.expireDateStr);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_DATE, DmUtils.dateAsNumber(userInfo.serverDate!=null ? userInfo.serverDate : new Date(0)));
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_LICENSE_INFO, userInfo.licenseInfoCache);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVICE_SETTINGS, userInfo.serviceSettings);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_FEATURE_CUSTOMIZE_SETTINGS, userInfo.featureCustomizeSettings);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_PREMIUM_VALIDATE_CHACKPOINT, userInfo.basicCourseCheckPoint);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_LOCALE, userInfo.locale);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_TIMEZONE, userInfo.timezone);

                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPLETE_RECOVERY, userInfo.completeRecovery);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_HAS_CR_LICENSE, userInfo.hasCRLicense);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_VERSION, userInfo.serverVersion);

                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_CURRENT_GROUPID, userInfo.currentGroupId);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_CLASS_GROUP_ID, userInfo.classGroupId);
                    model.setProperty(MMJNT_CABINETUSER_PROPERTY_ID_NUMBER, userInfo.idNumber);

                    // The cache becomes a clone of the saved object before the save call, so
                    // getUserInfo reflects this write even if the caller keeps changing its own
                    // object. A clone failure is only logged and leaves the previous cache in
                    // place.
                    try {
                        _cache = userInfo.clone();
                    } catch (CloneNotSupportedException e) {
                        CmLog.error(e);
                    }
                    // 保存

                    NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
                } // run
            });
            // Session fields are taken over only when the UI run returns true. They never reach
            // the model, so they last only as long as this object. The private-drive manager is
            // also notified only in this case.
            if (r) { // 必要な情報だけ保存しておく
                m_loginedPassword = userInfo.loginedPassword;
                m_loginedQwd = userInfo.loginedQwd;
                m_isAlreadyLogined = userInfo.alreadyLogined;
                m_dcPlanName = userInfo.dcPlanName;
                m_userUsageDiskSpace = userInfo.userUsageDiskSpace;
                m_needRecovery = userInfo.needRecovery;

                m_isGold = userInfo.isGold;
                m_remainingMonths = userInfo.remainingMonths;
                SdPrivateDriveManager.handleChangeUserInfo(userInfo);

            }
        }
        finally {
            pbe.clear();
        }
        return r;
    }

    /**
     * Builds a user object from the model inside a Callable run on the UI thread and returns
     * whatever safeRunOnUIThread yields. Each encrypted property is decrypted only when its Blob
     * is present, so missing ones keep CsDCUserInfo's own defaults.
     */
    private CsDCUserInfo initUserInfo(final IModel model)
    {
        Callable<CsDCUserInfo> r = new Callable<CsDCUserInfo>() {
            @Override
            public CsDCUserInfo call()
                    throws Exception {
                PBE pbe = null;
                // Key string written by buildInitModel. It must be the same one used when the
                // blobs were encrypted, or decryption cannot recover the strings.
                String init = model.getPropertyAsString("init");


                pbe = new PBE(init);



                final CsDCUserInfo result = new CsDCUserInfo();
                Blob blobCompanyId = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_COMPANYID);
                if (blobCompanyId != null) {
                    result.companyId = pbe.decryptString(blobCompanyId.getData());
                }
                Blob blobCoLoginId = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_COLOGINID);
                if (blobCoLoginId != null) {
                    result.coLoginId = pbe.decryptString(blobCoLoginId.getData());
                }
                Blob blobloginName = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_LOGINNAME);
                if (blobloginName != null) {
                    result.loginName = pbe.decryptString(blobloginName.getData());
                }
                Blob blobPasscode = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_PASSCODE);
                if (blobPasscode != null) {
                    result.passcode = pbe.decryptString(blobPasscode.getData());
                }
                Blob blobRestHost = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_RESTHOST);
                if (blobRestHost != null) {
                    result.restHost = pbe.decryptString(blobRestHost.getData());
                }
                Blob blobInputedRootServer = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_INPUTEDROOTSERVER);
                if (blobInputedRootServer != null) {
                    result.inputedRootServer = pbe.decryptString(blobInputedRootServer.getData());
                }
                Blob blobCompanyName = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_COMPANYNAME);
                if (blobCompanyName != null) {
                    result.companyName = pbe.decryptString(blobCompanyName.getData());
                }

                // Defaults for absent plain values: company version 1, and the on-premise and
                // classroom flags false.
                result.companyVersion = model.getPropertyAsInt(MMJNT_CABINETUSER_PROPERTY_COMPANYVERSION, 1);

                result.isOnPremise = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_IS_ON_PREMISE, false);
                result.isClassRoom = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_IS_CLASS_ROOM, false);

                result.isAdmin = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_IS_ADMIN,false);
                Blob blobUserId = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_USERID);
                if (blobUserId != null) {
                    result.userId = pbe.decryptString(blobUserId.getData());
                }

                Blob blobEmail = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_EMAIL);
                if (blobEmail != null) {
                    result.email = pbe.decryptString(blobEmail.getData());
                }

                Blob blobPass = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_PASSWORD);
                if (blobPass != null) {
                    result.password = pbe.decryptString(blobPass.getData());
                }

                Blob blobQwd = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_QWD);
                if (blobQwd != null) {
                    result.qwd = pbe.decryptString(blobQwd.getData());
                }

                result.autologin = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN, false);
                result.maintenanceCheckURL = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_MAINT_URL);
                Blob blobNickName = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_NICKNAME);
                if (blobNickName != null) {
                    result.nickname = pbe.decryptString(blobNickName.getData());
                }

                // An absent user status reads as 1, the same value removeUserInfo assigns.
                result.userType = model.getPropertyAsInt(MMJNT_CABINETUSER_PROPERTY_USERSTATUS, 1);

                Blob blobPrevUserId = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID);
                if (blobPrevUserId != null) {
                    result.previousUserId = pbe.decryptString(blobPrevUserId.getData());
                }

                result.userLockToken = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN);

                // lastSyncedTime is converted even when the property is missing (default 0),
                // unlike the other dates, which become null at 1 or below. For example, a stored 0
                // gives null for expireDate but a Date for lastSyncedTime.
                double d = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_LASTSYNCEDTIME, 0);
                result.lastSyncedTime = DmUtils.dateFromNumber(d);
                double _d = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_LASTDOWNLOADSYNCEDTIME, 0);
                if (_d > 1) {
                    result.lastDownloadSyncedTime = DmUtils.dateFromNumber(_d);
                } else {
                    result.lastDownloadSyncedTime = null;
                }

                result.useSync = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_USESYNC, false);
                // autoSync is the only sync flag that defaults to true.
                result.autoSync = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC, true);
                result.syncWithCellular = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_SYNCWITHCELLULAR, false);
                result.autoSyncInterval = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL, CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN);
                result.autoSyncIntervalForFree = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL_FOR_FREE, 86400.0);
                d = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_LASTINVITEDTOBASICDATE, 0);
                if ( d > 1 ) {
                    result.lastInviteToBasicDate = DmUtils.dateFromNumber(d);
                }
                else {
                    result.lastInviteToBasicDate = null;
                }

                d = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE, 0);
                if ( d > 1 ) {
                    result.expireDate = DmUtils.dateFromNumber(d);
                }
                else {
                    result.expireDate = null;
                }

                result.expireDateStr = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE_STRING);

                result.licenseInfoCache = (Map)model.getPropertyAsObject(MMJNT_CABINETUSER_PROPERTY_LICENSE_INFO);
                result.serviceSettings = (Map)model.getPropertyAsObject(MMJNT_CABINETUSER_PROPERTY_SERVICE_SETTINGS);
                result.featureCustomizeSettings = (Map)model.getPropertyAsObject(MMJNT_CABINETUSER_PROPERTY_FEATURE_CUSTOMIZE_SETTINGS);

                d = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_SERVER_DATE, 0);
                if ( d > 1 ) {
                    result.serverDate = DmUtils.dateFromNumber(d);
                }
                else {
                    result.serverDate = null;
                }

                // An absent check point reads as Double.MAX_VALUE.
                result.basicCourseCheckPoint = model.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_PREMIUM_VALIDATE_CHACKPOINT, Double.MAX_VALUE);

                result.locale = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_SERVER_LOCALE);
                result.timezone = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_SERVER_TIMEZONE);

                result.completeRecovery = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_COMPLETE_RECOVERY, false);
                result.hasCRLicense = model.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_HAS_CR_LICENSE, false);
                result.serverVersion = model.getPropertyAsInt(MMJNT_CABINETUSER_PROPERTY_SERVER_VERSION, 1);
                Blob blobServerDeviceId = model.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_SERVER_DEVICE_ID);
                if (blobServerDeviceId != null) {
                    result.serverDeviceId = pbe.decryptString(blobServerDeviceId.getData());
                }
                result.currentGroupId = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_CURRENT_GROUPID);
                result.classGroupId = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_CLASS_GROUP_ID);
                result.idNumber = model.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_ID_NUMBER);


                // Also sets the cache here; getUserInfoWithModel then assigns the same object
                // again and overlays the session fields.
                _cache = result;
                return result;
            }  //end call
        }; //end inner class

        // CmModel を用いるアクセスは、UI スレッド上で行う必要がある
        return CmTaskManager.getInstance().safeRunOnUIThread(r);



    }


    /**
     * Clears the stored user. It takes a clone from getUserInfo, blanks identity, credential,
     * license and sync fields, and saves through updateUserInfoForSettings, which also replaces
     * the cache. If getUserInfo returns null, the update returns false without touching the model.
     */
    public void removeUserInfo()
    {

        CsDCUserInfo curUserInfo = getUserInfo();
        // ユーザ情報を消去する場合は、必要な情報だけ前のユーザとして取っておき
        // それ以外は削除する
        if ( curUserInfo != null ) {
            // Copied before userId is cleared, so the old id survives as the previous user.
            curUserInfo.previousUserId = curUserInfo.userId;

            // userType 1 matches the read default for an absent status.
            curUserInfo.userType = 1;
            curUserInfo.companyId = null;
            curUserInfo.coLoginId= null;
            curUserInfo.loginName = null;
            curUserInfo.passcode = null;
            curUserInfo.restHost = null;
            curUserInfo.inputedRootServer = null;
            curUserInfo.isOnPremise = false;
            curUserInfo.isClassRoom = false;
            curUserInfo.currentGroupId = null;
            curUserInfo.classGroupId = null;
            curUserInfo.idNumber = null;


            curUserInfo.isAdmin = false;



            curUserInfo.userId = null;
            curUserInfo.password = null;
            curUserInfo.loginedPassword = null;
            curUserInfo.qwd = null;
            curUserInfo.loginedQwd = null;
            curUserInfo.nickname = null;
            curUserInfo.maintenanceCheckURL = null;
            curUserInfo.email = null;
            // autologin becomes true here, unlike its false read default.
            curUserInfo.autologin  = true;
            curUserInfo.alreadyLogined = false;
            curUserInfo.userLockToken = null;
            // lastSyncedTime gets Date(0), which the update writes as given.
            curUserInfo.lastSyncedTime = new Date(0);
            curUserInfo.serverDate = null;

            curUserInfo.isGold = false;
            // -1 matches the initial value of m_remainingMonths.
            curUserInfo.remainingMonths = -1;
            curUserInfo.expireDate = null;
            curUserInfo.expireDateStr = null;
            curUserInfo.dcPlanName = null;
            curUserInfo.userUsageDiskSpace = null;

            curUserInfo.licenseInfoCache = null;
            curUserInfo.userActionInfoCache = null;
            curUserInfo.serviceSettings = null;
            curUserInfo.featureCustomizeSettings = null;
            curUserInfo.syncWithCellular = false;
            curUserInfo.lastDownloadSyncedTime = null;
            curUserInfo.lastInviteToBasicDate = null;
            curUserInfo.useSync = false;
            curUserInfo.autoSync = true;
            // Matches the Double.MAX_VALUE read default for an absent check point.
            curUserInfo.basicCourseCheckPoint = Double.MAX_VALUE;
            curUserInfo.autoSyncInterval = CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;
            curUserInfo.locale = null;
            curUserInfo.timezone = null;
            curUserInfo.needRecovery = false;
            curUserInfo.completeRecovery = false;
            curUserInfo.hasCRLicense = false;
            curUserInfo.serverDeviceId = null;
            curUserInfo.serverVersion = 1;

        }
        // Fields not assigned above, such as companyName, companyVersion and
        // autoSyncIntervalForFree, keep the previous user's values. companyName also stays in the
        // model, because the update never erases it when null.
        updateUserInfoForSettings(curUserInfo);

        // ユーザ情報を消去後、FeatureManagerの function list の更新
        NtFeatureManager featureManager = NtFeatureManager.getInstance();
        // Runs even when the save above returned false.
        featureManager.notifyConditionChanged();

    }

    /**
     * Returns cnt characters drawn with SecureRandom from the 62 letters and digits in CHARS. For
     * example, cnt 16, as buildInitModel uses, gives a 16-character string; cnt 0 or less gives an
     * empty string.
     */
    private static String generateRandomString(final int cnt)
    {
        final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        final SecureRandom random = new SecureRandom();

        final StringBuilder builder = new StringBuilder();
        for (int i = 0;  i < cnt;  i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }

        return builder.toString();
    }

    ////////////////////////////////////////////////////////////
    // instance fields


    private CsDCUserInfo _cache;

    /**
     * Session values kept only in memory. They are copied into the cache when it is first built
     * and refreshed from the argument after each successful update, but never written to the
     * model, so a new instance starts from these initial values.
     */
    private boolean m_isAlreadyLogined;
    private String m_userUsageDiskSpace;
    private String m_loginedPassword;
    private String m_loginedQwd;

    private String m_dcPlanName;
    private boolean m_needRecovery;
    /**
     * The initial values false and -1 match what removeUserInfo sets on the user object.
     */
    private boolean m_isGold = false;
    private int m_remainingMonths = -1;


    /**
     * True only when the author info and the cache both carry the checked ids and the cached user
     * id and company id equal the author's getDcUserId() and getCompanyId(). Any null among them
     * gives false. It reads _cache directly, so before the first getUserInfo call it returns
     * false.
     */
    private boolean isAuthorMyselfCore(final NtAuthorInfo authorInfo) {
        boolean r = false;
        if (authorInfo != null && authorInfo.getUserId() != null && authorInfo.getCompanyId() != null && _cache != null && _cache.userId != null && _cache.companyId !=null ) {
            r = _cache.userId.equals(authorInfo.getDcUserId()) && _cache.companyId.equals(authorInfo.getCompanyId());
        }
        return r;
    }

    /**
     * Static entry point: resolves the shared instance through getInstanceFromSystemSettings and
     * delegates to the instance check.
     */
    public static boolean isAuthorMyself(final NtAuthorInfo authorInfo) {
        return getInstanceFromSystemSettings().isAuthorMyselfCore(authorInfo);

    }


}
