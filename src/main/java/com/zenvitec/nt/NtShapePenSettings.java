/*
 * Keeps two extra pen sets in the system settings, a master set and a shape set, besides the
 * regular "MMJNtPenSettings" list. Each getter runs migratePenSettings when its own settings model
 * is not found, and then reads the set. Migration copies the pens by index: first it normalises
 * shape types back to plain types in the regular list and in master, then it writes shape types
 * into shape. buildInitModel fills a new shape set with five pens, each based on the NtPenSettings
 * defaults 7 to 11.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.share.NtPenStyle;

/**
 *  NtShapePenSettings
 *
 *  Built-in shape pen settings
 */
public class NtShapePenSettings extends NtPenSettings {

    public static final String MASTER_PEN_SETTINGS_TYPE = "MMJScMasterPenSettings";
    public static final String SHAPE_PEN_SETTINGS_TYPE = "MMJScShapePenSettings";

    /**
     * Checks existence before reading, so the first access after install or upgrade fills both
     * sets from the regular pens.
     */
    public static NtPenSettings getMasterPenSettings() {
        if (!existMasterPenSettings())
            migratePenSettings();
        NtSystemSettings systemSettings = NtSystemSettings.getInstance();
        return (NtPenSettings)systemSettings.getSettings(MASTER_PEN_SETTINGS_TYPE);
    }

    public static NtPenSettings getShapePenSettings() {
        if (!existShapePenSettings())
            migratePenSettings();
        NtSystemSettings systemSettings = NtSystemSettings.getInstance();
        return (NtPenSettings)systemSettings.getSettings(SHAPE_PEN_SETTINGS_TYPE);
    }

    /**
     * Looks only for the settings model of the given type and does not build or read the pen list.
     */
    public static boolean existMasterPenSettings() {
        NtSystemSettings systemSettings = NtSystemSettings.getInstance();
        IModel penSettingsModel = systemSettings.settingsModelForType(MASTER_PEN_SETTINGS_TYPE);
        return penSettingsModel != null;
    }

    public static boolean existShapePenSettings() {
        NtSystemSettings systemSettings = NtSystemSettings.getInstance();
        IModel penSettingsModel = systemSettings.settingsModelForType(SHAPE_PEN_SETTINGS_TYPE);
        return penSettingsModel != null;
    }

    /**
     * 通常のペン設定をマスター／シェイプペン設定へ移行する
     */
    public static void migratePenSettings()
    {
        // Master and shape are read by type before the loop, and each one is filled index by index
        // to match the regular list.
        NtSystemSettings ss = NtSystemSettings.getInstance();
        NtPenSettings master = (NtPenSettings)ss.getSettings(MASTER_PEN_SETTINGS_TYPE);
        NtPenSettings shape = (NtPenSettings)ss.getSettings(SHAPE_PEN_SETTINGS_TYPE);
        NtPenSettings pen = (NtPenSettings)ss.getSettings("MMJNtPenSettings");
        for (int i = 0; i < pen.getCount(); i ++) {
            NtPenStyle penStyle = pen.getPenAt(i);
            // The regular list is rewritten only when a shape type is found, so plain pens are not
            // updated again.
            if (penStyle.type.equals("shapepen")) {
                penStyle.type = "standard";    // force convert to standard pen
                pen.updatePen(penStyle, i);
            } else if (penStyle.type.equals("shapemarkerpen")) {
                penStyle.type = "markerpen";   // force convert to marker pen
                pen.updatePen(penStyle, i);
            }

            // Master receives the normalised type, and only then is the type changed for shape.
            // For example, "shapemarkerpen" gives "markerpen" in the regular list and master and
            // "shapemarkerpen" in shape, while "standard" gives "standard" and "shapepen".
            master.updatePen(penStyle, i);
            if (penStyle.type.equals("markerpen"))
                penStyle.type = "shapemarkerpen";
            else
                penStyle.type = "shapepen";
            shape.updatePen(penStyle, i);
        }
    }

    public NtShapePenSettings( SettingsManager settingsManager, String settingsModelType, IModel defaultSettings )
    {
        super(settingsManager, settingsModelType, defaultSettings);
    }

    /**
     * Default settings of shape pens
     * @param model model to fill with the initial settings
     */
    public static void     buildInitModel(final IModel model )
    {
        //  Build init data of pen settings
        //  Current pen index
        model.setProperty("currentIndex", 0);

        //  First tool item
        IModel  pen = defaultPen1(model.getModelManager());
        // The order of the add calls sets pen indexes 0 to 4, and the currentIndex of 0 selects
        // the first pen.
        model.add(pen);
        //  Second tool item
        pen = defaultPen2(model.getModelManager());
        model.add(pen);
        //  Third tool item
        pen = defaultPen3(model.getModelManager());
        model.add(pen);
        //  Fourth tool item
        pen = defaultPen4(model.getModelManager());
        model.add(pen);
        //  Fifth tool item
        pen = defaultPen5(model.getModelManager());
        model.add(pen);
    }

    /**
     * Each defaultPenN keeps the look of its NtPenSettings base pen and changes only penId and
     * penType, so every shape pen uses the standard pen ID.
     */
    static IModel      defaultPen1(IModelManager modelManager)
    {
        IModel  pen = NtPenSettings.defaultPen7(modelManager);
        pen.setProperty("penId",   "com.zenvitec.pen.builtin.standard1");         //  Pen ID: Standard
        pen.setProperty("penType", "shapepen");             //  Pen type: shape pen
        return pen;
    }

    static IModel      defaultPen2(IModelManager modelManager)
    {
        IModel  pen = NtPenSettings.defaultPen8(modelManager);
        pen.setProperty("penId",   "com.zenvitec.pen.builtin.standard1");         //  Pen ID: Standard
        pen.setProperty("penType", "shapepen");             //  Pen type: shape pen
        return pen;
    }

    static IModel      defaultPen3(IModelManager modelManager)
    {
        IModel  pen = NtPenSettings.defaultPen9(modelManager);
        pen.setProperty("penId",   "com.zenvitec.pen.builtin.standard1");         //  Pen ID: Standard
        pen.setProperty("penType", "shapepen");             //  Pen type: shape pen
        return pen;
    }

    static IModel      defaultPen4(IModelManager modelManager)
    {
        IModel  pen = NtPenSettings.defaultPen10(modelManager);
        pen.setProperty("penId",   "com.zenvitec.pen.builtin.standard1");         //  Pen ID: Standard
        pen.setProperty("penType", "shapepen");             //  Pen type: shape pen
        return pen;
    }

    static IModel      defaultPen5(IModelManager modelManager)
    {
        // The two properties are set in the reverse order of the other defaults, which gives the
        // same result because they are independent keys.
        IModel  pen = NtPenSettings.defaultPen11(modelManager);
        pen.setProperty("penType", "shapepen");             //  Pen type: shape pen
        pen.setProperty("penId",   "com.zenvitec.pen.builtin.standard1");         //  Pen ID: Standard
        return pen;
    }
}
