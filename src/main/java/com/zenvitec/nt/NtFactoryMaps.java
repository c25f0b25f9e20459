/*
 * Builds and hands out the registries that tie model type strings such as "$text" or "$draw" to
 * the classes that handle them: controller creators, compatibility range checkers, settings
 * initializers and factories, traverse routers, model visitors, undo performers, unit container
 * extenders, model creators and zipped-XML subconverters. Most getters build their object on the
 * first call, store it in a private static field and return that same object afterwards, while
 * some build a new one on every call. Values read from ModelInfo flags are captured when an object
 * is built, so a cached registry keeps the flag value seen on its first call. The last two methods
 * map a document's root model type to a MIME type and that MIME type to an edit engine.
 */
package com.zenvitec.nt;

import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtUndoPerformer;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvModelConverter;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.CvZippedXmlConverterTable;
import com.zenvitec.cv.xml.MediaFiles.CvMediaFilesIncomingSubconverter;
import com.zenvitec.cv.xml.MediaFiles.CvMediaFilesOutgoingSubconverter;
import com.zenvitec.cv.xml.attachments.CvAttachmentsIncomingSubconverter;
import com.zenvitec.cv.xml.attachments.CvAttachmentsOutgoingSubconverter;
import com.zenvitec.cv.xml.bgimage.CvBGImageIncomingSubconverter;
import com.zenvitec.cv.xml.bgimage.CvBGImageOutgoingSubconverter;
import com.zenvitec.cv.xml.collabosettings.CvCollaboSettingsIncomingSubconverter;
import com.zenvitec.cv.xml.collabosettings.CvCollaboSettingsOutgoingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvCollaboManifestIncomingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvCollaboManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestIncomingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsIncomingSubconverter;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsOutgoingSubconverter;
import com.zenvitec.cv.xml.draw.CvDrawIncomingSubconverter;
import com.zenvitec.cv.xml.draw.CvDrawOutgoingSubconverter;
import com.zenvitec.cv.xml.drawelements.CvDrawElementIncomingSubconverter;
import com.zenvitec.cv.xml.drawelements.CvDrawElementOutgoingSubconverter;
import com.zenvitec.cv.xml.drawelementsold.CvDrawElementOld2IncomingSubconverter;
import com.zenvitec.cv.xml.drawelementsold.CvDrawElementOldIncomingSubconverter;
import com.zenvitec.cv.xml.dummy.CvDummyIncomingSubconverter;
import com.zenvitec.cv.xml.dummy.CvDummyOutgoingSubConverter;
import com.zenvitec.cv.xml.flip.CvFlipIncomingSubconverter;
import com.zenvitec.cv.xml.flip.CvFlipOutgoingSubConverter;
import com.zenvitec.cv.xml.form.CvFormIncomingSubconverter;
import com.zenvitec.cv.xml.form.CvFormOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvCollaboNoteIncomingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvCollaboNoteOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteIncomingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteOutgoingSubconverter;
import com.zenvitec.cv.xml.image.CvImageIncomingSubconverter;
import com.zenvitec.cv.xml.image.CvImageOutgoingSubconverter;
import com.zenvitec.cv.xml.partmanifest.CvPartManifestIncomingSubconverter;
import com.zenvitec.cv.xml.partmanifest.CvPartManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.pdf.CvPdfIncomingSubconverter;
import com.zenvitec.cv.xml.pdf.CvPdfOutgoingSubconverter;
import com.zenvitec.cv.xml.sound.CvSoundIncomingSubconverter;
import com.zenvitec.cv.xml.sound.CvSoundOutgoingSubConverter;
import com.zenvitec.cv.xml.sqldb.CvSqlDbIncomingSubconverter;
import com.zenvitec.cv.xml.sqldb.CvSqlDbOutgoingSubconverter;
import com.zenvitec.cv.xml.text.CvTextIncomingSubconverter;
import com.zenvitec.cv.xml.text.CvTextOutgoingSubconverter;
import com.zenvitec.cv.xml.video.CvVideoIncomingSubconverter;
import com.zenvitec.cv.xml.video.CvVideoOutgoingSubconverter;
import com.zenvitec.cv.xml.voice.CvRecordingsIncomingSubconverter;
import com.zenvitec.cv.xml.voice.CvRecordingsOutgoingSubconverter;
import com.zenvitec.cv.xml.web.CvWebIncomingSubconverter;
import com.zenvitec.cv.xml.web.CvWebOutgoingSubconverter;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.AttachmentsTraverseRouter;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityFormRevisionChecker;
import com.zenvitec.df.controller.ModelCompatibilityRangeChecker;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.controller.SettingsTraverseRouter;
import com.zenvitec.df.model.CompoundUndo;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelFactory;
import com.zenvitec.media.video.compat.MfLocalConverter;
import com.zenvitec.media.video.network.haunted.MediaFilesSettings;
import com.zenvitec.media.voice.controller.VcRecordingsTraverseRouter;
import com.zenvitec.media.voice.pasteboard.VcPasteboardExtrasHandler;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboSettingsCompatibilityHandler;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForCollabo;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForFreenote;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForLibrary;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngineForUnknown;
import com.zenvitec.sqldb.SqlModelCreator;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.converter.DrUnModelCompatibilityHandler;
import com.zenvitec.un.draw2.unit.converter.DrUnModelTraverseRouter;
import com.zenvitec.un.dummy.UnDummyUnit;
import com.zenvitec.un.dummy.UnDummyUnitContainerExtender;
import com.zenvitec.un.flip.UnFlipUnit;
import com.zenvitec.un.flip.UnFlipUnitContainerExtender;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.form.UnFormBase;
import com.zenvitec.un.form.UnFormPartsUnit;
import com.zenvitec.un.form.UnLabeledlistUnit;
import com.zenvitec.un.form.UnRuledlineUnit;
import com.zenvitec.un.form.UnScheduleUnit;
import com.zenvitec.un.form.UnSquaredUnit;
import com.zenvitec.un.form.UnTableUnit;
import com.zenvitec.un.image.UnImageUnit;
import com.zenvitec.un.image.UnImageUnitContainerExtender;
import com.zenvitec.un.pdf.UnPDFUnit;
import com.zenvitec.un.sound.UnSoundUnit;
import com.zenvitec.un.sound.UnSoundUnitContainerExtender;
import com.zenvitec.un.text.NtTextSearchInTextUnitModelProvider;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitContainerExtender;
import com.zenvitec.un.text.model.TextModelCreator;
import com.zenvitec.un.video.UnVideoUnit;
import com.zenvitec.un.video.UnVideoUnitContainerExtender;
import com.zenvitec.un.web.BookmarkSettings;
import com.zenvitec.un.web.UnWebUnit;
import com.zenvitec.un.web.UnWebUnitContainerExtender;

/**
 * Holds only static members, so no instance is ever needed. The type keys repeat across several
 * maps here, so a new unit type normally needs an entry in the controller factory, the
 * compatibility map, the visitors and the converter table to be handled everywhere.
 */
public class NtFactoryMaps {
    /**
     * Returns the shared factory that turns a model type key into a DfController. Each install
     * pairs a key with an anonymous creator that forwards the context, model and the third string
     * argument unchanged to one controller constructor.
     */
    public static ControllerFactory createControllerFactory() {
        // Lazy build: the first call fills the factory and stores it in _controllerFactory, and
        // later calls skip the whole block and return the stored object, so entries added here
        // after startup reach callers only on a fresh run.
        if (_controllerFactory == null) {
            _controllerFactory = new ControllerFactory();
            // "$freenote" and "$sharenote" are separate keys but both create an NtNoteController,
            // so the two root note types share one controller class.
            _controllerFactory.install("$freenote", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new NtNoteController(context, model, t);
                }
            });
            _controllerFactory.install("$sharenote", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new NtNoteController(context, model, t);
                }
            });
            // Pages and layers get their own controllers; the unit keys that follow each map to
            // one unit controller class.
            _controllerFactory.install("$page", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new NtPageController(context, model, t);
                }
            });
            _controllerFactory.install("$layer", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new NtLayerController(context, model, t);
                }
            });
            _controllerFactory.install("$bgimage", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnBGImageUnit(context, model, t);
                }
            });
            _controllerFactory.install("$image", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnImageUnit(context, model, t);
                }
            });
            _controllerFactory.install("$web", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnWebUnit(context, model, t);
                }
            });
            _controllerFactory.install("$text", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnTextUnit(context, model, t);
                }
            });
            // "$draw" is served by DrUnUnitController, the class whose undo performer is also
            // registered in registerUndoPerformers.
            _controllerFactory.install("$draw", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new DrUnUnitController(context, model, t);
                }
            });
            // The form keys "$bgform", "$ruledline", "$squared", "$table", "$labeledlist",
            // "$schedule" and "$formparts" each get their own unit class, although the attachments
            // visitor below treats most of them through UnFormBase.
            _controllerFactory.install("$bgform", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnBGFormUnit(context, model, t);
                }
            });
            _controllerFactory.install("$ruledline", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnRuledlineUnit(context, model, t);
                }
            });
            _controllerFactory.install("$squared", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnSquaredUnit(context, model, t);
                }
            });
            _controllerFactory.install("$table", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnTableUnit(context, model, t);
                }
            });
            _controllerFactory.install("$labeledlist", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnLabeledlistUnit(context, model, t);
                }
            });
            _controllerFactory.install("$schedule", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnScheduleUnit(context, model, t);
                }
            });
            _controllerFactory.install("$formparts", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnFormPartsUnit(context, model, t);
                }
            });
            _controllerFactory.install("$pdf", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnPDFUnit(context, model, t);
                }
            });
            _controllerFactory.install("$soundunit", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnSoundUnit(context, model, t);
                }
            });
            _controllerFactory.install("$flipunit", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnFlipUnit(context, model, t);
                }
            });
            // The key comes from UnDummyUnit.MODELTYPE rather than a literal, and the
            // compatibility map and undo registration use the same constant, so they stay in step
            // if that constant changes.
            _controllerFactory.install(UnDummyUnit.MODELTYPE, new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnDummyUnit(context, model, t);
                }
            });
            // "$video" is installed whatever ModelInfo.isVideoUnitEnabled says, unlike the
            // compatibility handler, undo performer and container extender for video, which all
            // depend on that flag.
            _controllerFactory.install("$video", new ControllerFactory.IControllerCreator() {
                public DfController create(ControllerContext context, IModel model, String t) {
                    return new UnVideoUnit(context, model, t);
                }
            });
        }
        return _controllerFactory;
    }
    
    /**
     * Returns the shared traverser used with the compatibility map; each installTraverseRouter
     * call ties a router object to the key string given as its second argument.
     */
    public static ModelTraverser createModelCompatibilityTraverser() {
        if (_modelCompatibilityTraverser == null) {
            // Built once and cached in _modelCompatibilityTraverser; the null passed to the
            // constructor is the same one used by the other traversers in this class.
            _modelCompatibilityTraverser = new ModelTraverser(null);
            _modelCompatibilityTraverser.installTraverseRouter(new AttachmentsTraverseRouter(), "attachments");
            _modelCompatibilityTraverser.installTraverseRouter(new SettingsTraverseRouter(), "settings");
            // Both note root types get the same router class, but as two separate instances, so no
            // router state is shared between the "$freenote" and "$sharenote" keys.
            _modelCompatibilityTraverser.installTraverseRouter(new NtNoteModelTraverseRouterForCompatibility(), "$freenote");
            _modelCompatibilityTraverser.installTraverseRouter(new NtNoteModelTraverseRouterForCompatibility(), "$sharenote");
            // The key "E" is used with DrUnModelTraverseRouter here and in the attachments,
            // identifier and transport traversers, so all four can route into draw content the
            // same way.
            _modelCompatibilityTraverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
            _modelCompatibilityTraverser.installTraverseRouter(new VcRecordingsTraverseRouter(), "recordings");
        }
        return _modelCompatibilityTraverser;
    }

    /**
     * Returns the shared map from model type key to a compatibility handler, mostly
     * ModelCompatibilityRangeChecker objects built with two integer bounds.
     */
    public static ModelCompatibility createModelCompatibility() {
        if (_modelCompatibility == null) {
            _modelCompatibility = new ModelCompatibility();
            // One checker built with (1,1) is shared by every key that uses the common bounds, so
            // changing this one line changes the accepted range for all of those keys at once.
            ModelCompatibilityRangeChecker commonChecker = new ModelCompatibilityRangeChecker(1,1);
            _modelCompatibility.installHandler(commonChecker, "settings");
            _modelCompatibility.installHandler(commonChecker, "attachments");
            _modelCompatibility.installHandler(commonChecker, "attachment");
            _modelCompatibility.installHandler(commonChecker, "mediafiles");
            _modelCompatibility.installHandler(commonChecker, "recordings");
            _modelCompatibility.installHandler(commonChecker, "recording");
            _modelCompatibility.installHandler(commonChecker, "$freenote");
            _modelCompatibility.installHandler(commonChecker, "$sharenote");
            // "$page" gets its own checker with bounds (1,4) instead of the shared (1,1) one.
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(1,4), "$page");
            _modelCompatibility.installHandler(commonChecker, "$layer");
            _modelCompatibility.installHandler(commonChecker, "$bgimage");
            // "$draw" uses a dedicated handler class rather than a range checker.
            _modelCompatibility.installHandler(new DrUnModelCompatibilityHandler(), "$draw");
            // The flag is read only on the first call, because the whole block is skipped once
            // _modelCompatibility is set; with the flag on "$text" is built with (2,4), otherwise
            // with (2,3), and a later change to the flag does not rebuild the checker.
            if(ModelInfo.isTextVerticalWritingEnabled)
                _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(2,4), "$text");
            else
                _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(2,3), "$text");
            // "$image" and "$web" each get their own (1,2) checker instance instead of sharing
            // one.
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(1,2), "$image");
            _modelCompatibility.installHandler(new ModelCompatibilityRangeChecker(1,2), "$web");
            _modelCompatibility.installHandler(commonChecker, "$pdf");
            // Of the form types only "$bgform" uses the form revision checker; "$labeledlist",
            // "$ruledline", "$schedule", "$squared", "$table" and "$formparts" fall back to the
            // shared common checker.
            ModelCompatibilityFormRevisionChecker formRevisionChecker = new ModelCompatibilityFormRevisionChecker(1,1);
            _modelCompatibility.installHandler(formRevisionChecker, "$bgform");
            _modelCompatibility.installHandler(commonChecker, "$labeledlist");
            _modelCompatibility.installHandler(commonChecker, "$ruledline");
            _modelCompatibility.installHandler(commonChecker, "$schedule");
            _modelCompatibility.installHandler(commonChecker, "$squared");
            _modelCompatibility.installHandler(commonChecker, "$table");
            _modelCompatibility.installHandler(commonChecker, "$formparts");
            // The two settings model types registered in createDocumentSettingsFactory also appear
            // here, "MMJNtDocumentSettings" with the common checker and "MMJNsShareSettings" with
            // NsCollaboSettingsCompatibilityHandler.
            _modelCompatibility.installHandler(commonChecker, "MMJNtDocumentSettings");
            _modelCompatibility.installHandler(new NsCollaboSettingsCompatibilityHandler(), "MMJNsShareSettings");
            _modelCompatibility.installHandler(commonChecker, "$soundunit");
            _modelCompatibility.installHandler(commonChecker, "$flipunit");
            _modelCompatibility.installHandler(commonChecker, UnDummyUnit.MODELTYPE);
            // The "$video" handler is added only when video units are enabled at the time of the
            // first call, so with the flag off the map has no entry for that key at all.
            if(ModelInfo.isVideoUnitEnabled) {
                _modelCompatibility.installHandler(commonChecker, "$video");
            }
        }
        return _modelCompatibility;
    }
    
    /**
     * Returns the shared factory for per-document settings. Each install gives a settings model
     * type two callbacks: an initializer that fills a blank settings model through the class's
     * static buildInitModel, and a factory that wraps a SettingsManager, model ID and settings
     * model in a new ISettings object.
     */
    public static SettingsFactory createDocumentSettingsFactory() {
        if (_settingsFactory == null) {
            _settingsFactory = new SettingsFactory();
            _settingsFactory.install("MMJNtDocumentSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtDocumentSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtDocumentSettings(sm, modelID, settingsModel);
                }
            });
            // The share settings use NsCollaboSettings for both callbacks, matching the
            // compatibility handler installed for the same key.
            _settingsFactory.install("MMJNsShareSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NsCollaboSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NsCollaboSettings(sm, modelID, settingsModel);
                }
            });
        }
        return _settingsFactory;
    }
    
    /**
     * Returns the shared factory for the application-wide settings, built once and cached in
     * _systemSettingsFactory. Every entry follows the same initializer-plus-factory pattern as the
     * document settings.
     */
    public static SettingsFactory createSystemSettingsFactory() {
        if (_systemSettingsFactory == null) {
            _systemSettingsFactory = new SettingsFactory();
            _systemSettingsFactory.install("MMJNtPenSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtPenSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtPenSettings(sm, modelID, settingsModel);
                }
            });
            // "MMJScMasterPenSettings" reuses NtPenSettings for both the initial model and the
            // settings object, so it has the same layout as "MMJNtPenSettings" under a different
            // key.
            _systemSettingsFactory.install("MMJScMasterPenSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtPenSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtPenSettings(sm, modelID, settingsModel);
                }
            });
            // The shape pen key is the only pen entry backed by NtShapePenSettings.
            _systemSettingsFactory.install("MMJScShapePenSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtShapePenSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtShapePenSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJNtEraserSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtEraserSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtEraserSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJNtSystemPenSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtSystemPenSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtSystemPenSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJNtSystemInkSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtSystemInkSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtSystemInkSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJNtSystemInkSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtSystemInkSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtSystemInkSettings(sm, modelID, settingsModel);
                }
            });
            // The key "CabinetUserInfoSettings" has no "MMJ" prefix like the others and is served
            // by CsDCUserInfoSettings from another package.
            _systemSettingsFactory.install("CabinetUserInfoSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    CsDCUserInfoSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new CsDCUserInfoSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJUnWebBookmarkSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    BookmarkSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new BookmarkSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJNtTextSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    NtTextUnitSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new NtTextUnitSettings(sm, modelID, settingsModel);
                }
            });
            // Media file server settings and the local collections entry below both come from the
            // media video packages; for "MMJMfLocalCollections" the ISettings object is an
            // MfLocalConverter.
            _systemSettingsFactory.install("MMJMediaFilesServerSettings", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    MediaFilesSettings.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new MediaFilesSettings(sm, modelID, settingsModel);
                }
            });
            _systemSettingsFactory.install("MMJMfLocalCollections", new SettingsFactory.IInitializer() {
                public void initSettings(IModel settingsModel) {
                    MfLocalConverter.buildInitModel(settingsModel);
                }
            }, new SettingsFactory.IFactory() {
                public ISettings createSettings(SettingsManager sm, String modelID, IModel settingsModel) {
                    return new MfLocalConverter(sm, modelID, settingsModel);
                }
            });
        }
        return _systemSettingsFactory;
    }
    
    /**
     * Not cached: every call returns a new manager with a new VcPasteboardExtrasHandler, so two
     * callers never share handler state.
     */
    public static NtPasteboardExtrasMakeManager createPasteboardExtrasMakeManager() {
        NtPasteboardExtrasMakeManager retval = new NtPasteboardExtrasMakeManager();
        retval.installHandler(new VcPasteboardExtrasHandler());
        return retval;
    }
    
    /**
     * The apply manager mirrors the make manager: both get a VcPasteboardExtrasHandler, so extras
     * written by one kind of handler are read back by the same kind.
     */
    public static NtPasteboardExtrasApplyManager createPasteboardExtrasApplyManager() {
        NtPasteboardExtrasApplyManager retval = new NtPasteboardExtrasApplyManager();
        retval.installHandler(new VcPasteboardExtrasHandler());
        return retval;
    }
    
    /**
     * Not cached: each call builds a new traverser with only the "E" draw router, for use with the
     * visitor from createAttachmentsModelVisitor.
     */
    public static ModelTraverser createAttachmentsModelTraverser() {
        ModelTraverser traverser = new ModelTraverser(null);
        traverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
        return traverser;
    }
    
    /**
     * Returns one shared visitor that sends each visited model to a static
     * visitModelForAttachments method chosen by its model type; models of any type not listed here
     * are passed over without effect.
     */
    public static IModelVisitor createAttachmentsModelVisitor() {
        if (_visitor == null) {
            _visitor = new IModelVisitor() {
                public void visit(IModel model, ModelVisitContext context) {
                    // The cast requires callers to pass an AttachmentsModelVisitContext; any other
                    // ModelVisitContext makes this line throw ClassCastException before any
                    // dispatch happens.
                    AttachmentsModelVisitContext amvc = (AttachmentsModelVisitContext)context;
                    String modelType = model.getModelType();
                    if (modelType.equals("$pdf")) {
                        UnPDFUnit.visitModelForAttachments(model, amvc);
                        
                    } else if (modelType.equals("$image")) {
                        UnImageUnit.visitModelForAttachments(model, amvc);
                        
                    } else if (modelType.equals("$bgimage")) {
                        UnBGImageUnit.visitModelForAttachments(model, amvc);
                        
                    } else if (modelType.equals("$web")) {
                        UnWebUnit.visitModelForAttachments(model, amvc);
                        
                    } else if (modelType.equals("$formparts") || modelType.equals("$table") || modelType.equals("$schedule") || modelType.equals("$ruledline") || modelType.equals("$squared") || modelType.equals("$labeledlist")) {
                        UnFormBase.visitModelForAttachments(model, amvc);
                        
                    } else if (modelType.equals("$video")) {
                        UnVideoUnit.visitModelForAttachments(model, amvc);
                    }
                }
            };
        }
        return _visitor;
    }
    
    /**
     * Builds a new search factory on each call; it differs from
     * createTextReplaceInUnitModelFactory only in passing true instead of false to the
     * constructor, and both hold only the text unit provider.
     */
    public static NtTextSearchInUnitModelFactory createTextSearchInUnitModelFactory() {
        NtTextSearchInUnitModelFactory factory = new NtTextSearchInUnitModelFactory(true);
        factory.installTextSearchProvider(new NtTextSearchInTextUnitModelProvider());
        return factory;
    }
    
    /**
     * Same setup as the search factory but with false, so one provider class serves both search
     * and replace.
     */
    public static NtTextSearchInUnitModelFactory createTextReplaceInUnitModelFactory() {
        NtTextSearchInUnitModelFactory factory = new NtTextSearchInUnitModelFactory(false);
        factory.installTextSearchProvider(new NtTextSearchInTextUnitModelProvider());
        return factory;
    }
    
    /**
     * Cached counterpart of the attachments traverser, with the same single "E" router, for use
     * with createIdentifierModelVisitor.
     */
    public static ModelTraverser createIdentifierModelTraverser() {
        if (_id_traverser == null) {
            _id_traverser = new ModelTraverser(null);
            _id_traverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
        }
        return _id_traverser;
    }
    
    /**
     * Returns one shared visitor that sends each model to the method that handles its page, layer
     * or unit ID; types with no branch, such as the form types and "$sharenote", are skipped.
     */
    public static IModelVisitor createIdentifierModelVisitor() {
        if (_id_visitor == null) {
            _id_visitor = new IModelVisitor() {
                public void visit(IModel model, ModelVisitContext context) {
                    String unitModelType = model.getModelType();
                    // Pages and layers have their own ID methods; most unit types share
                    // NtUnitController.visitModelForUnitID, and only "$web" and "$video" have
                    // their own.
                    if (unitModelType.equals("$page")) {
                        NtPageController.visitModelForPageID(model, context);
                    } else if (unitModelType.equals("$layer")) {
                        NtLayerController.visitModelForLayerID(model, context);
                    } else if (unitModelType.equals("$draw")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$pdf")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$image")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$web")) {
                        // "$web" goes to UnWebUnit's own method rather than the shared
                        // NtUnitController one used by its neighbours.
                        UnWebUnit.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$text")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$bgimage")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$soundunit")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$flipunit")) {
                        NtUnitController.visitModelForUnitID(model, context);
                    } else if (unitModelType.equals("$video")) {
                        // "$video" likewise uses its own method, and as in the attachments visitor
                        // this branch ignores the video flag.
                        UnVideoUnit.visitModelForUnitID(model, context);
                    }
                }
            };
        }
        return _id_visitor;
    }
    
    /**
     * Registers every undo performer on the document's model manager when registerAll is true and
     * unregisters the same set when false. The two branches list the same classes in the same
     * order, so calling once with true and then with false undoes the registration, provided
     * ModelInfo.isVideoUnitEnabled has the same value at both calls.
     */
    public static void registerUndoPerformers(NtDocument document, boolean registerAll) {
        IModelManager modelManager = document.getModelManager();
        if (registerAll) {
            // CompoundUndo is registered first, ahead of the unit and controller performers.
            CompoundUndo.registerPerformer(modelManager);
            NtNoteController.registerPerformer(modelManager);
            NtPageController.registerPerformer(modelManager);
            UnTextUnit.registerPerformer(modelManager);
            UnBGImageUnit.registerPerformer(modelManager);
            UnImageUnit.registerPerformer(modelManager);
            DrUnUnitController.registerPerformer(modelManager);
            UnPDFUnit.registerPerformer(modelManager);
            UnWebUnit.registerPerformer(modelManager);
            // CtUndoPerformer is the only performer here that does not belong to a controller or
            // unit class of this file's maps.
            CtUndoPerformer.registerPerformer(modelManager);
            UnSoundUnit.registerPerformer(modelManager);
            UnFlipUnit.registerPerformer(modelManager);
            UnDummyUnit.registerPerformer(modelManager);
            // The flag is read on each call rather than cached, so a change between the register
            // and unregister calls would leave the video performer registered or would try to
            // unregister one that was never added.
            if (ModelInfo.isVideoUnitEnabled) {
                UnVideoUnit.registerPerformer(modelManager);
            }
        } else {
            // Unregistration follows the same order as registration rather than reversing it.
            CompoundUndo.unregisterPerformer(modelManager);
            NtNoteController.unregisterPerformer(modelManager);
            NtPageController.unregisterPerformer(modelManager);
            UnTextUnit.unregisterPerformer(modelManager);
            UnBGImageUnit.unregisterPerformer(modelManager);
            UnImageUnit.unregisterPerformer(modelManager);
            DrUnUnitController.unregisterPerformer(modelManager);
            UnPDFUnit.unregisterPerformer(modelManager);
            UnWebUnit.unregisterPerformer(modelManager);
            CtUndoPerformer.unregisterPerformer(modelManager);
            UnSoundUnit.unregisterPerformer(modelManager);
            UnFlipUnit.unregisterPerformer(modelManager);
            UnDummyUnit.unregisterPerformer(modelManager);
            if (ModelInfo.isVideoUnitEnabled) {
                UnVideoUnit.unregisterPerformer(modelManager);
            }
        }
    }
    
    /**
     * Adds one new container extender per unit kind to NtUnitController each time it is called;
     * video is included only when the flag is on at call time.
     */
    public static void registerUnitContainerExtenders() {
        NtUnitController.registerUnitContainerExtender(new UnTextUnitContainerExtender());
        NtUnitController.registerUnitContainerExtender(new UnImageUnitContainerExtender());
        NtUnitController.registerUnitContainerExtender(new UnWebUnitContainerExtender());
        NtUnitController.registerUnitContainerExtender(new UnSoundUnitContainerExtender());
        NtUnitController.registerUnitContainerExtender(new UnFlipUnitContainerExtender());
        NtUnitController.registerUnitContainerExtender(new UnDummyUnitContainerExtender());
        if (ModelInfo.isVideoUnitEnabled) {
            NtUnitController.registerUnitContainerExtender(new UnVideoUnitContainerExtender());
        }
    }
    
    /**
     * Registers the model creators for text units and SQL database models with the global
     * ModelFactory; nothing in this class removes them.
     */
    public static void registerModelCreators() {
        ModelFactory.registerModelCreator(new TextModelCreator()); // for Text-Unit
        ModelFactory.registerModelCreator(new SqlModelCreator()); // for SQL Database
    }
    
    
    /**
     * Cache for createControllerFactory; null until the first call, then the same object for the
     * rest of the run. The fields below follow the same pattern for their own getters.
     */
    private static ControllerFactory _controllerFactory;
    private static ModelTraverser _modelCompatibilityTraverser;
    private static ModelCompatibility _modelCompatibility;
    private static SettingsFactory _settingsFactory;
    private static SettingsFactory _systemSettingsFactory;
    /**
     * Cache for the attachments visitor; the identifier traverser and visitor below are cached the
     * same way.
     */
    private static IModelVisitor _visitor;
    private static ModelTraverser _id_traverser;
    private static IModelVisitor _id_visitor;
    
    /**
     * Each entry pairs a document kind with an outgoing and an incoming subconverter class.
     * createZippedXMLModelConverter walks this array in order, so entry order is the order in
     * which subconverters are offered to a new converter. Entries with a null outgoing class can
     * only take part when reading.
     */
    private static CvZippedXmlConverterTable _converter_table[] = {
          new CvZippedXmlConverterTable(CvZippedXMLKind.Hayabusadoc, CvDocManifestOutgoingSubconverter.class, CvDocManifestIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.Part, CvPartManifestOutgoingSubconverter.class, CvPartManifestIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.Hayabusadoc, CvFreeNoteOutgoingSubconverter.class, CvFreeNoteIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvAttachmentsOutgoingSubconverter.class, CvAttachmentsIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvMediaFilesOutgoingSubconverter.class, CvMediaFilesIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvRecordingsOutgoingSubconverter.class, CvRecordingsIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvDocSettingsOutgoingSubconverter.class, CvDocSettingsIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvDrawOutgoingSubconverter.class, CvDrawIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.Part, CvDrawElementOutgoingSubconverter.class, CvDrawElementIncomingSubconverter.class)
        // older draw element formats: read only, no outgoing converter
        , new CvZippedXmlConverterTable(CvZippedXMLKind.Part, null, CvDrawElementOldIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.Part, null, CvDrawElementOld2IncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvTextOutgoingSubconverter.class, CvTextIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvImageOutgoingSubconverter.class, CvImageIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvBGImageOutgoingSubconverter.class, CvBGImageIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvFormOutgoingSubconverter.class, CvFormIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvWebOutgoingSubconverter.class, CvWebIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvPdfOutgoingSubconverter.class, CvPdfIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvSqlDbOutgoingSubconverter.class, CvSqlDbIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.AtCollabo, CvCollaboManifestOutgoingSubconverter.class, CvCollaboManifestIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.AtCollabo, CvCollaboNoteOutgoingSubconverter.class, CvCollaboNoteIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.AtCollabo, CvCollaboSettingsOutgoingSubconverter.class, CvCollaboSettingsIncomingSubconverter.class)
        
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvSoundOutgoingSubConverter.class, CvSoundIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvFlipOutgoingSubConverter.class, CvFlipIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvDummyOutgoingSubConverter.class, CvDummyIncomingSubconverter.class)
        , new CvZippedXmlConverterTable(CvZippedXMLKind.COMMON, CvVideoOutgoingSubconverter.class, CvVideoIncomingSubconverter.class)
    };
    
    /**
     * Builds a new converter on every call and offers it every table entry in array order with the
     * same docKind and convertTo. Which entries actually attach a subconverter is decided inside
     * CvZippedXmlConverterTable.register, so adding a format means adding a row to
     * _converter_table rather than changing this loop.
     */
    public static CvModelConverter createZippedXMLModelConverter(CvZippedXMLKind docKind, CvConvertType convertTo) {
        CvModelConverter converter = new CvModelConverter();
        for (CvZippedXmlConverterTable t : _converter_table) {
            t.register(converter, docKind, convertTo);
        }
        return converter;
    }
    
    /**
     * Maps the root model type to a MIME type; any unlisted type, including null, gives the
     * "unknown" type. For example, a root type of "$sendcommandlist.abc" gives
     * "application/vnd.zenvitec.model.sendcommandlist.abc". The null check before startsWith is
     * needed because the earlier equals calls are made on the constant, not on rootModelType, so
     * they let null through.
     */
    public static String mimeTypeOfDocument(IModelManager modelManager) {
        // Each branch assigns mimeType exactly once, so the single return below always has a
        // value.
        String mimeType;
        // Both modelManager and its root model are dereferenced here, so callers must pass a
        // manager with a root model in place.
        String rootModelType = modelManager.getRootModel().getModelType();
        // Tests run top to bottom and the first exact match wins; "$freenote" and "$sharenote" map
        // to the atdoc and atshare types that createDocumentEditEngineForMimeType checks first.
        if ("$freenote".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.atdoc";
        } else if ("$sharenote".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.atshare";
        } else if ("$item.cr".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.item.cr";
        } else if ("$itemidx.cr".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.item-index.cr";
        } else if ("$item.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.item.gemba";
        } else if ("$itemidx.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.item-index.gemba";
        } else if ("$sheet.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.sheet.gemba";
        } else if ("$sheetidx.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.sheet-index.gemba";
        } else if ("$toolbox.gembanote".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.toolbox.gembanote";
        } else if ("$toolbox.eyacho".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.toolbox.eyacho";
        } else if ("$tagschema".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.tag-schema";
        } else if ("$docsearchsettings.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.gemba.doc-search-settings";
        } else if ("$ctsearchsettings.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.gemba.ct-search-settings";
        } else if ("$ctpropvaluehistorysettings.gemba".equals(rootModelType)) {
            mimeType = "application/vnd.zenvitec.model.gemba.ct-property-value-history-settings";
        } else if (rootModelType != null && rootModelType.startsWith("$sendcommandlist.")) {
            mimeType = "application/vnd.zenvitec.model.sendcommandlist." + rootModelType.substring("$sendcommandlist.".length());
        } else {
            mimeType = "application/vnd.zenvitec.model.unknown";
        }
        return mimeType;
    }

    /**
     * mimeTypeに対応するNtDocumentEditEngineを生成する.
     * 対応していない場合はNtDocumentEditEngineForUnknownを返す.
     */
    public static NtDocumentEditEngine createDocumentEditEngineForMimeType(String mimeType, IModelManager modelManager) {
        // Pairs with mimeTypeOfDocument: every MIME type that method can return has a branch here.
        // So a root type can be sent through both methods, with "$freenote" reaching the Freenote
        // engine, "$sharenote" the Collabo engine, the library, index, sheet, toolbox, schema,
        // settings and sendcommandlist types the Library engine, and the unknown type the Unknown
        // engine.
        NtDocumentEditEngine editEngine;
        // The constant-first equals calls make a null mimeType fail every exact test; the null
        // check in the sendcommandlist branch then sends it to the Unknown engine.
        if ("application/vnd.zenvitec.model.atdoc".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForFreenote(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.atshare".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForCollabo(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.item.cr".equals(mimeType)) {
            // Twelve exact MIME types from here on all create NtDocumentEditEngineForLibrary, each
            // still receiving the exact mimeType string.
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.item-index.cr".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.item.gemba".equals(mimeType)) { 
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.item-index.gemba".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.sheet.gemba".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.sheet-index.gemba".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.toolbox.gembanote".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.toolbox.eyacho".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.tag-schema".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.gemba.doc-search-settings".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.gemba.ct-search-settings".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if ("application/vnd.zenvitec.model.gemba.ct-property-value-history-settings".equals(mimeType)) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else if (mimeType != null && mimeType.startsWith("application/vnd.zenvitec.model.sendcommandlist.")) {
            editEngine = new NtDocumentEditEngineForLibrary(modelManager, mimeType);
        } else {
            // The original mimeType, possibly null or "application/vnd.zenvitec.model.unknown", is
            // passed on unchanged to the Unknown engine.
            editEngine = new NtDocumentEditEngineForUnknown(modelManager, mimeType);
        }
        return editEngine;
    }
    
    /**
     * Builds a new traverser on each call with only the "E" draw router, the same setup as
     * createAttachmentsModelTraverser, but as a separate object so each caller gets its own
     * instance.
     */
    public static ModelTraverser createTransportModelTraverser() {
        ModelTraverser traverser = new ModelTraverser(null);
        traverser.installTraverseRouter(new DrUnModelTraverseRouter(), "E");
        return traverser;
    }
}
