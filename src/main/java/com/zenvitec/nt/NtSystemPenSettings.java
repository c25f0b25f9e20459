/*
 * Builds and keeps up to date the list of built-in pen template models stored as children of one
 * settings model. buildInitModel fills a new settings model with ten templates in a fixed order.
 * Each static defaultPenTemplateN factory creates a child with id, type, version, creation time,
 * an "available" Boolean map, a "default" value map and the allowed ink types. updateModel brings
 * a stored list up to date: it appends missing templates and replaces the fountainpen3 and
 * fountainpen4 templates unless they are at version 2, placing each new copy before a named
 * neighbour so the order holds. Lookups walk the children in order by their "id" property and wrap
 * the match in an NtPenTemplate.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * ペンテンプレートを先頭からイテレートできるコレクション
 */
public class NtSystemPenSettings extends Settings {

    // 独自の定数
    public final static String MODELTYPE = "MMJNtSystemPenSettings";
    /**
     * Model type passed to newModel for every template child that the factories below create.
     */
    public final static String SUBTYPE = "MMJNtPenTemplate";
    public final static String PT_MODEL_PENTEMPLATE = "pentemplates";

    /**
     * 現在時刻の取得
     * EPOCH(1970/1/1 00:00)からの秒数で返す。
     */
    private static double getCurrentTimeFromEPOCH() {
        // 時刻取得
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // getTime gives the current instant whatever zone the Calendar uses, so the UTC zone does
        // not change the value that date2unixtime converts.
        return TimeUtils.date2unixtime(cal.getTime());
    }

    /**
     * All state lives in the settings model handed to Settings, and every method below reads it
     * through getModel().
     */
    public NtSystemPenSettings(SettingsManager settingsManager, String modeltype, IModel settingsModel) {
        super(settingsManager, modeltype, settingsModel);
    }

    public int getCount() {
        // Counts every child of the settings model, so the count also includes any child that has
        // no "id" property.
        return getModel().getChildModels().size();
    }

    public boolean existsPenTemplateById(String id) {
        // Matches on id alone, ignoring version, so a stored version 1 copy counts as present
        // here.
        return (getPenTemplateModelById(id) != null);
    }

    public boolean existsPenTemplateById(String id, int version) {
        // IDとバージョンが一致するモデルが存在するか
        IModel model = getPenTemplateModelById(id);
        // A child with no "version" property is treated as version 1, so asking for version 2
        // returns false for it and updateModel replaces it.
        int modelVersion = model != null ? model.getPropertyAsInt("version", 1) : 1;
        // False when the id is absent or present with another version; for example, a stored
        // fountainpen3 at version 1 checked against 2 gives false.
        return model != null && version == modelVersion;

    }

    public NtPenTemplate getPenTemplateAt(int index) {
        // An out-of-range index yields null rather than an exception; with 10 children, index 10
        // or -1 returns null.
        if (index < 0 || index >= getModel().getChildModels().size())
            return null;
        else {
            IModel model = getModel().getChildModels().get(index);
            // A new NtPenTemplate is built from the child on every call, so two calls for the same
            // index give two separate wrapper objects.
            return new NtPenTemplate(model);
        }
    }

    public NtPenTemplate getPenTemplateById(String id) {
        IModel model = getPenTemplateModelById(id);
        if (model != null) {
            return new NtPenTemplate(model);
        }
        return null;
    }

    /**
     * Linear walk from the first child through next siblings. The first child whose id equals the
     * argument wins if ids repeat. Children without an id are skipped, and a null argument never
     * matches because equals(null) is false.
     */
    private IModel getPenTemplateModelById(String id) {
        for (IModel modelTmp = getModel().getFirstChild(); modelTmp != null; modelTmp = modelTmp
                .getNextSibling()) {
            String modelId = modelTmp.getPropertyAsString("id");
            if (modelId != null && modelId.equals(id)) {
                return modelTmp;
            }
        }
        return null;
    }

    public void debugPenTemplateIdList() {
        // Position counter, pre-incremented in the log call so the first entry prints as 1.
        int i = 0;

        for (IModel modelTmp = getModel().getFirstChild(); modelTmp != null; modelTmp = modelTmp
                .getNextSibling()) {
            String modelId = modelTmp.getPropertyAsString("id");
            // Same default of 1 as existsPenTemplateById, so the log shows the version that method
            // compares against.
            int modelVersion = modelTmp.getPropertyAsInt("version", 1);

            // Logs the 1-based position, id and version of every child in stored order.
            CmLog.debug("[%d]%s:%d", ++i, modelId, modelVersion);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenvitec.df.controller.Settings#updateModel()
     */
    @Override
    public void updateModel() {
        // 存在しないモデルを追加する
        // 存在しないもの または バージョンが異なるものを置き換え
        if (existsPenTemplateById("com.zenvitec.pen.builtin.fountainpen1") == false) {
            // 万年筆1を追加（末尾）
            IModel modelToAdd = defaultPenTemplate6(getModel().getModelManager());
            // The fountainpen1 check uses the id only, so a stored copy of any version is kept and
            // only a missing one is appended at the end.
            getModel().add(modelToAdd);
        }

        // Same id-only check for fountainpen2; when both are missing they are appended in the
        // order fountainpen1 then fountainpen2.
        if (existsPenTemplateById("com.zenvitec.pen.builtin.fountainpen2") == false) {
            // 万年筆2を追加（末尾）
            IModel modelToAdd = defaultPenTemplate7(getModel().getModelManager());
            getModel().add(modelToAdd);
        }

        // Needs version 2, so a missing fountainpen3 or one whose version is 1 or unset is
        // replaced by the version 2 copy built by defaultPenTemplate8.
        if (existsPenTemplateById("com.zenvitec.pen.builtin.fountainpen3", 2) == false) {
            // 万年筆3を追加
            IModel modelToAdd = defaultPenTemplate8(getModel().getModelManager());

            // 元のモデルを削除
            IModel removeModel = getPenTemplateModelById("com.zenvitec.pen.builtin.fountainpen3");
            // The old copy is removed before anything is inserted. This leaves only one child with
            // this id, so later lookups by id find the new copy.
            if (removeModel != null)
                getModel().remove(removeModel);

            // The stored fountainpen4 serves as the anchor so the new fountainpen3 lands just
            // before it, where it sits in buildInitModel.
            removeModel = getPenTemplateModelById("com.zenvitec.pen.builtin.fountainpen4");

            // The new child goes before the anchor when it exists, otherwise at the end.
            if (removeModel != null)
                getModel().insertBefore(removeModel, modelToAdd);
            else
                getModel().add(modelToAdd);
        }

        // Runs after the fountainpen3 step. With a stored version 1 fountainpen4, fountainpen3 is
        // first put before it. The old fountainpen4 is then removed and the new one goes before
        // markerpen, which keeps the order fountainpen3, fountainpen4, markerpen.
        if (existsPenTemplateById("com.zenvitec.pen.builtin.fountainpen4", 2) == false) {
            // 万年筆4を追加（マーカーペンの前、無ければ末尾）
            IModel modelToAdd = defaultPenTemplate9(getModel().getModelManager());
            // 元のモデルを削除
            IModel removeModel = getPenTemplateModelById("com.zenvitec.pen.builtin.fountainpen4");
            // Removing the old copy first keeps the id unique once the version 2 copy is placed.
            if (removeModel != null)
                getModel().remove(removeModel);

            // The anchor id must match the id set in defaultPenTemplate10 character for character,
            // or the lookup finds nothing and the template is appended.
            removeModel = getPenTemplateModelById("com.zenvitec.pen.buildin.markerpen");

            // If markerpen is missing, fountainpen4 is appended here, and the markerpen step below
            // then appends after it.
            if (removeModel != null)
                getModel().insertBefore(removeModel, modelToAdd);
            else
                getModel().add(modelToAdd);
        }

        // Id-only check that runs last, so a missing markerpen always ends up after the
        // fountainpen templates added above.
        if (existsPenTemplateById("com.zenvitec.pen.buildin.markerpen") == false) {
            // マーカーペンを追加（末尾）
            IModel modelToAdd = defaultPenTemplate10(getModel().getModelManager());
            // Appended at the end of the list.
            getModel().add(modelToAdd);
        }
    }

    /**
     * Appends the ten templates in the order standard1, standard2, calligraphy1, calligraphy2,
     * calligraphy plus, fountainpen1 to fountainpen4, then markerpen. The model is expected to be
     * empty, because nothing here checks for ids already present. Each factory reads the clock on
     * its own, so the createdDate values may differ slightly.
     */
    static public void buildInitModel(IModel systemPenSettingModel) {
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate1(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate2(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate3(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate4(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate5(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate6(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate7(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate8(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate9(systemPenSettingModel.getModelManager()));
        systemPenSettingModel.add(NtSystemPenSettings
                .defaultPenTemplate10(systemPenSettingModel.getModelManager()));
    }

    /*
     * -------------------------------------------------------------------------
     * static utility methods
     */

    static IModel defaultPenTemplate1(IModelManager modelManager) {
        // Every factory follows the same pattern: newModel with SUBTYPE, then the properties id,
        // type, version, createdDate, available, default and availableInkTypes.
        IModel penTemplate1 = modelManager.newModel(SUBTYPE);
        penTemplate1.setProperty("id", "com.zenvitec.pen.builtin.standard1");
        penTemplate1.setProperty("type", "standard");
        // Version 1. updateModel compares versions only for fountainpen3 and fountainpen4, so a
        // change here alone does not replace stored copies.
        penTemplate1.setProperty("version", 1);
        // Set from the clock when the factory runs, so the same template built at two times gets
        // two different values.
        penTemplate1.setProperty("createdDate", getCurrentTimeFromEPOCH());
        // The anonymous HashMap subclass fills itself in its instance initializer. It holds one
        // Boolean per line setting name: lineAlpha, lineColor and lineWidth are true, and lineDash
        // is false.
        penTemplate1.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
            }
        });
        // An empty map: this template sets no default values.
        penTemplate1.setProperty("default", new HashMap<String, Object>());
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove ink types from it.
        penTemplate1.setProperty("availableInkTypes", Arrays.asList(new String[] {
                "standard"
        }));
        return penTemplate1;
    }

    static IModel defaultPenTemplate2(IModelManager modelManager) {
        IModel penTemplate = modelManager.newModel(SUBTYPE);
        // Same as standard1 except for the id and a lineDash entry in the default map.
        penTemplate.setProperty("id", "com.zenvitec.pen.builtin.standard2");
        penTemplate.setProperty("type", "standard");
        penTemplate.setProperty("version", 1);
        penTemplate.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
            }
        });
        // Sets a default lineDash list of two floats, although lineDash is false in the available
        // map.
        penTemplate.setProperty("default", new HashMap<String, Object>() {
            {
                put("lineDash", Arrays.asList(new Float[] {
                        10.0f, 5.0f
                }));
            }
        });
        penTemplate.setProperty("availableInkTypes", Arrays.asList(new String[] {
                "standard"
        }));
        return penTemplate;
    }

    static IModel defaultPenTemplate3(IModelManager modelManager) {
        IModel penTemplate_3 = modelManager.newModel(SUBTYPE);
        // The calligraphy templates add penAngle and penRate entries to both maps and allow three
        // ink types instead of one.
        penTemplate_3.setProperty("id", "com.zenvitec.pen.builtin.calligraphy1");
        penTemplate_3.setProperty("type", "calligraphy");
        penTemplate_3.setProperty("version", 1);
        penTemplate_3.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_3.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                // penAngle and penRate are false here and in calligraphy2; only calligraphy plus
                // sets them true.
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);

            }
        });
        penTemplate_3.setProperty("default", new HashMap<String, Object>() {
            {
                // The defaults are 225 for penAngle and 0.03 for penRate, the same as calligraphy
                // plus.
                put("penAngle", 225.0f);
                put("penRate", 0.03f);
            }
        });
        penTemplate_3.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_3;
    }

    static IModel defaultPenTemplate4(IModelManager modelManager) {
        IModel penTemplate_4 = modelManager.newModel(SUBTYPE);
        // Same structure as calligraphy1; only the id and the two defaults differ.
        penTemplate_4.setProperty("id", "com.zenvitec.pen.builtin.calligraphy2");
        penTemplate_4.setProperty("type", "calligraphy");
        penTemplate_4.setProperty("version", 1);
        penTemplate_4.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_4.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);

            }
        });
        penTemplate_4.setProperty("default", new HashMap<String, Object>() {
            {
                // The defaults are 355 for penAngle and 0.15 for penRate.
                put("penAngle", 355.0f);
                put("penRate", 0.15f);
            }
        });
        penTemplate_4.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_4;
    }

    static IModel defaultPenTemplate5(IModelManager modelManager) {
        IModel penTemplate_5 = modelManager.newModel(SUBTYPE);
        // The middle segment of this id differs from the other built-in ids, so lookups must use
        // this exact string.
        penTemplate_5.setProperty("id", "com.zenvitec.pen.calligraphy.plus");
        penTemplate_5.setProperty("type", "calligraphy");
        penTemplate_5.setProperty("version", 1);
        penTemplate_5.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_5.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                // The only template built here with penAngle and penRate set true in its available
                // map.
                put("penAngle", (Boolean) true);
                put("penRate", (Boolean) true);
            }
        });
        penTemplate_5.setProperty("default", new HashMap<String, Object>() {
            {
                // Default values identical to calligraphy1; the templates differ only in id and in
                // the two available flags.
                put("penAngle", 225.0f);
                put("penRate", 0.03f);
            }
        });
        penTemplate_5.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_5;
    }

    static IModel defaultPenTemplate6(IModelManager modelManager) {
        IModel penTemplate_6 = modelManager.newModel(SUBTYPE);
        penTemplate_6.setProperty("id", "com.zenvitec.pen.builtin.fountainpen1");
        // The fountain pen templates share the available map of the calligraphy ones and keep all
        // tuning values in the default map.
        penTemplate_6.setProperty("type", "fountainpen");
        penTemplate_6.setProperty("version", 1);
        penTemplate_6.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_6.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);
            }
        });
        penTemplate_6.setProperty("default", new HashMap<String, Object>() {
            {
                // Nineteen defaults: trans, plus Stay and Run values for begin, end and tail, each
                // with a base value, a Rate and a Delta. Every Rate is 0.2 and every Delta is 35
                // here.
                put("trans", 0.33f);
                put("beginStay", 1.5f);
                put("beginStayRate", 0.2f);
                put("beginStayDelta", 35.0f);
                put("beginRun", 0.9f);
                put("beginRunRate", 0.2f);
                put("beginRunDelta", 35.0f);
                put("endStay", 1.2f);
                put("endStayRate", 0.2f);
                put("endStayDelta", 35.0f);
                put("endRun", 1.2f);
                put("endRunRate", 0.2f);
                put("endRunDelta", 35.0f);
                put("tailStay", 0.9f);
                put("tailStayRate", 0.2f);
                put("tailStayDelta", 35.0f);
                put("tailRun", 0.9f);
                put("tailRunRate", 0.2f);
                put("tailRunDelta", 35.0f);
            }
        });
        penTemplate_6.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_6;
    }

    static IModel defaultPenTemplate7(IModelManager modelManager) {
        IModel penTemplate_7 = modelManager.newModel(SUBTYPE);
        penTemplate_7.setProperty("id", "com.zenvitec.pen.builtin.fountainpen2");
        penTemplate_7.setProperty("type", "fountainpen");
        // Version 1 with the same keys as fountainpen1; only the base values differ.
        penTemplate_7.setProperty("version", 1);
        penTemplate_7.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_7.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);
            }
        });
        penTemplate_7.setProperty("default", new HashMap<String, Object>() {
            {
                // Base values are lower than fountainpen1's, for example beginStay 1.0 against 1.5
                // and tailRun 0.6 against 0.9.
                put("trans", 0.2f);
                put("beginStay", 1.0f);
                put("beginStayRate", 0.2f);
                put("beginStayDelta", 35.0f);
                put("beginRun", 0.7f);
                put("beginRunRate", 0.2f);
                put("beginRunDelta", 35.0f);
                put("endStay", 0.9f);
                put("endStayRate", 0.2f);
                put("endStayDelta", 35.0f);
                put("endRun", 0.9f);
                put("endRunRate", 0.2f);
                put("endRunDelta", 35.0f);
                put("tailStay", 0.6f);
                put("tailStayRate", 0.2f);
                put("tailStayDelta", 35.0f);
                put("tailRun", 0.6f);
                put("tailRunRate", 0.2f);
                put("tailRunDelta", 35.0f);
            }
        });
        penTemplate_7.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_7;
    }

    static IModel defaultPenTemplate8(IModelManager modelManager) {
        IModel penTemplate_8 = modelManager.newModel(SUBTYPE);
        penTemplate_8.setProperty("id", "com.zenvitec.pen.builtin.fountainpen3");
        penTemplate_8.setProperty("type", "fountainpen");
        // Version 2 matches the version updateModel requires, so a copy built here is not replaced
        // on later runs.
        penTemplate_8.setProperty("version", 2);
        penTemplate_8.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_8.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);
            }
        });
        penTemplate_8.setProperty("default", new HashMap<String, Object>() {
            {
                // Same nineteen keys as the other fountain pens, with every Delta at 100 and every
                // Rate at 0.2.
                put("trans", 0.652f);
                put("beginStay", 1.01f);
                put("beginStayRate", 0.2f);
                put("beginStayDelta", 100.0f);
                put("beginRun", 1.2f);
                put("beginRunRate", 0.2f);
                put("beginRunDelta", 100.0f);
                put("endStay", 1.23f);
                put("endStayRate", 0.2f);
                put("endStayDelta", 100.0f);
                put("endRun", 0.44f);
                put("endRunRate", 0.2f);
                put("endRunDelta", 100.0f);
                put("tailStay", 0.44f);
                put("tailStayRate", 0.2f);
                put("tailStayDelta", 100.0f);
                put("tailRun", 0.37f);
                put("tailRunRate", 0.2f);
                put("tailRunDelta", 100.0f);
            }
        });
        penTemplate_8.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_8;
    }

    static IModel defaultPenTemplate9(IModelManager modelManager) {
        IModel penTemplate_9 = modelManager.newModel(SUBTYPE);
        penTemplate_9.setProperty("id", "com.zenvitec.pen.builtin.fountainpen4");
        penTemplate_9.setProperty("type", "fountainpen");
        // Version 2 as well, which stops updateModel from replacing a copy built by this factory.
        penTemplate_9.setProperty("version", 2);
        penTemplate_9.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_9.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);
            }
        });
        penTemplate_9.setProperty("default", new HashMap<String, Object>() {
            {
                // 均等なペン
                put("trans", 0.33f);
                // Every Stay and Run base value is 0.1, every Rate 0.2 and every Delta 40.
                put("beginStay", 0.1f);
                put("beginStayRate", 0.2f);
                put("beginStayDelta", 40.0f);
                put("beginRun", 0.1f);
                put("beginRunRate", 0.2f);
                put("beginRunDelta", 40.0f);
                put("endStay", 0.1f);
                put("endStayRate", 0.2f);
                put("endStayDelta", 40.0f);
                put("endRun", 0.1f);
                put("endRunRate", 0.2f);
                put("endRunDelta", 40.0f);
                put("tailStay", 0.1f);
                put("tailStayRate", 0.2f);
                put("tailStayDelta", 40.0f);
                put("tailRun", 0.1f);
                put("tailRunRate", 0.2f);
                put("tailRunDelta", 40.0f);
            }
        });
        penTemplate_9.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard",
                        "gradation",
                        "2colors"
                }));
        return penTemplate_9;
    }

    static IModel defaultPenTemplate10(IModelManager modelManager) {
        IModel penTemplate_10 = modelManager.newModel(SUBTYPE);
        // This id is the anchor that updateModel looks up when it places fountainpen4.
        penTemplate_10.setProperty("id", "com.zenvitec.pen.buildin.markerpen");
        penTemplate_10.setProperty("type", "markerpen");
        penTemplate_10.setProperty("version", 1);
        penTemplate_10.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate_10.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
            }
        });
        penTemplate_10.setProperty("default", new HashMap<String, Object>() {
            {
                // The default map holds lineAlpha 0.4, a three-integer lineColor list and
                // lineWidth 10, with lineDash left out.
                put("lineAlpha", 0.4f);
                put("lineColor", Arrays.asList(new Integer[] {
                        255, 212, 221
                }));
                put("lineWidth", 10.0f);
            }
        });
        // Allows only the standard ink type, like the standard templates.
        penTemplate_10.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                    "standard"
                }));
        return penTemplate_10;
    }

    @SuppressWarnings("unused")
    static IModel defaultPenTemplate11(IModelManager modelManager) {
        IModel penTemplate = modelManager.newModel(SUBTYPE);
        // Builds a shapepen template; buildInitModel and updateModel do not add it.
        penTemplate.setProperty("id", "com.zenvitec.pen.builtin.shapepen");
        penTemplate.setProperty("type", "shapepen");
        penTemplate.setProperty("version", 1);
        penTemplate.setProperty("createdDate", getCurrentTimeFromEPOCH());
        penTemplate.setProperty("available", new HashMap<String, Object>() {
            {
                put("lineAlpha", (Boolean) true);
                put("lineColor", (Boolean) true);
                put("lineDash", (Boolean) false);
                put("lineWidth", (Boolean) true);
                put("penAngle", (Boolean) false);
                put("penRate", (Boolean) false);
                // Adds fill and arrow flags to the calligraphy-style available map. The two arrow
                // keys begin with a capital letter and must be looked up with that exact case.
                put("hasFill", (Boolean) true);
                put("fillType", (Boolean) true);
                put("fillColors", (Boolean) true);
                put("fillAlpha", (Boolean) true);
                put("hasArrow", (Boolean) true);
                put("ArrowType", (Boolean) true);
                put("ArrowKinds", (Boolean) true);
            }
        });
        penTemplate.setProperty("default", new HashMap<String, Object>() {
            {
                // The default map mixes Float, Integer list, Boolean and String values, so readers
                // must check each value's type.
                put("lineAlpha", 1.0f);
                put("lineColor", Arrays.asList(new Integer[] {
                        0, 0, 0
                }));
                put("lineWidth", 1.0f);
                put("hasFill", (Boolean) true);
                put("fillType", "none");
                put("fillAlpha", 1.0f);
                put("hasArrow", (Boolean) false);
                put("ArrowType", "none");
                put("ArrowKinds", "default");
            }
        });
        penTemplate.setProperty("availableInkTypes", Arrays
                .asList(new String[] {
                        "standard"
                }));
        return penTemplate;
    }

}
