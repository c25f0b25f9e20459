/*
 * Holds one process-wide wrapper around a SystemSettings store opened from the state file with the
 * factory from NtFactoryMaps. Most methods forward straight to that store. getInstance opens the
 * store with a null Context if initialize has not run. Two methods move the whole state file as
 * Base64 text: one reads and encodes it, and the other closes the store, overwrites the file,
 * reopens it, builds master and shape pen settings from the pen settings when needed, merges back
 * the user info and saves.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.util.Base64;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.SystemSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.share.NtPenStyle;

import java.io.File;

public class NtSystemSettings {

    /**
     * singleton
     */
    protected NtSystemSettings(Context context) {
        // Opening is done in init so that the restore path can reopen the store on the same
        // instance.
        init(context);
    }

    protected void init(Context context) {
        // Replaces the _settings field, so after a restore every forwarding method works on the
        // reopened store.
        _settings = SystemSettings.open( STATE_FILE_NAME,
                                         NtFactoryMaps.createSystemSettingsFactory(),
                                         context );
    }

    public static void initialize(Context context) {
        // Only the first call creates the instance; later calls ignore their Context.
        if(_instance == null ){
            _instance = new NtSystemSettings(context);
        }
    }

    public static NtSystemSettings getInstance() {
        if(_instance == null){
            // When initialize was not called first, the instance is created with a null Context.
            initialize(null);
        }
        return _instance;
    }

    public void cleanup(ModelManagerCleanupContext modelManagerCleanupContext) {
        _settings.cleanup(modelManagerCleanupContext);
    }

    public void ensureSaved(ModelManagerSaveContext modelManagerSaveContext) {
        _settings.ensureSaved(modelManagerSaveContext);
    }

    public ISettings getSettings(String modeltype) {
        return _settings.getSettings(modeltype);
    }

    public void resetSettings(String modelType) {
        _settings.resetSettings(modelType);
    }

    public void resetAllSettings() {
        _settings.resetAllSettings();
    }

    public IModel settingsModelForType(String modelType) {
        return _settings.settingsModelForType(modelType);
    }

    public void replaceSettingsModel(IModel model, String modelType) {
        _settings.replaceSettingsModel(model, modelType);
    }

    // DC用
    public String storeStateFileBase64EncodeString() {
        try {
            // The state file in the private data directory under the same name the store was
            // opened with.
            File stateFile = new File(CmUtils.getPrivateDataDirectory(), STATE_FILE_NAME);
            final byte[] data = CmUtils.loadFileInBuffer(stateFile);
            // A missing or empty file gives null rather than an empty string.
            if (data != null && data.length > 0) {
                // Android Base64.DEFAULT wraps the output into lines; the restore method decodes
                // with the same flag.
                byte[] encoded = Base64.encode(data, Base64.DEFAULT);
                return new String(encoded, "UTF-8");
            }
        }
        catch(Exception e) {
            // Every exception is logged and turned into a null return.
            CmLog.error("NtSystemSettings:storeWithStateFileBase64EncodeString", e);
        }
        return null;
    }

    // DC用
    public void restoreWithStateFileBase64EncodedString(String base64EncodedString) {
        try {
            // Null or empty input leaves the current store untouched.
            if (base64EncodedString == null || base64EncodedString.length() == 0) {
                return;
            }

            byte[] decoded = Base64.decode(base64EncodedString.getBytes(), Base64.DEFAULT);
            if (decoded == null || decoded.length == 0) {
                return;
            }

            // userInfoを退避
            CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

            // The store is closed before its file is deleted and rewritten.
            _settings.close();

            // 一旦クリア後リストア
            File stateFile = CmUtils.safeCreateFile(CmUtils.getPrivateDataDirectory(), STATE_FILE_NAME, CmUtils.CreationOption.REMOVE_EXISTING);
            // Writes the decoded bytes into a freshly created file, since any existing file is
            // removed first.
            CmUtils.saveBufferToFile(stateFile, decoded);
            // Reopens with the application context, not the one given to initialize.
            init(CmUtils.getApplicationContext());

            // マスターペン設定が無い場合はペン設定から作成する
            {
                // Both lookups ask for the same type, so the branch runs when the master pen
                // settings model is absent.
                IModel masterPen = _settings.settingsModelForType("MMJScMasterPenSettings");
                IModel masterPen2 = _settings.settingsModelForType("MMJScMasterPenSettings");
                if(masterPen == null || masterPen2 == null){
                    NtPenSettings masterPenSettings = (NtPenSettings)_settings.getSettings("MMJScMasterPenSettings");
                    NtPenSettings penShapeSettings = (NtPenSettings)_settings.getSettings("MMJScShapePenSettings");
                    NtPenSettings penSettings = (NtPenSettings)_settings.getSettings("MMJNtPenSettings");

                    // For each pen index, shapepen becomes standard and shapemarkerpen becomes
                    // markerpen, and the result is written back to the pen settings. The same
                    // style then goes to the master settings at that index. Last it is turned into
                    // its shape type and written to the shape settings; for example, markerpen
                    // gives shapemarkerpen.
                    for (int i = 0; i < penSettings.getCount(); i++)
                    {
                        NtPenStyle penStyle = penSettings.getPenAt(i);

                        if(penStyle.type.equals("shapepen"))
                        {
                            penStyle.type = "standard";
                            penSettings.updatePen(penStyle, i);
                        }
                        else if(penStyle.type.equals("shapemarkerpen"))
                        {
                            penStyle.type = "markerpen";
                            penSettings.updatePen(penStyle, i);
                        }
                        masterPenSettings.updatePen(penStyle, i);

                        // The type is set just before this call, so the shape settings receive the
                        // shape type and not the plain one used above.
                        penStyle.type = penStyle.type.equals("markerpen") ? "shapemarkerpen" : "shapepen";
                        penShapeSettings.updatePen(penStyle, i);
                    }
                }
            }

            // userInfoをマージします
            CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(userInfo);
            // Saved only after the user info merge, so the written state includes it.
            ensureSaved(new ModelManagerSaveContext());
        }
        catch(Exception e) {
            // Errors are logged and swallowed, and the caller gets no signal that the restore
            // failed.
            CmLog.error("NtSystemSettings:restoreWithStateFileBase64EncodedString", e);
        }
    }


    // メンバ(instance)
    private static NtSystemSettings _instance;
    /**
     * Shared by the store open in init and by both Base64 methods, so all of them touch the same
     * file.
     */
    private final static String STATE_FILE_NAME = "SystemSettings.state";
    private SystemSettings _settings = null;
}
