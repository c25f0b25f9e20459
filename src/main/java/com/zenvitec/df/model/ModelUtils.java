/*
 * Moves sets of models between model managers through state files in the temporary data directory.
 * Export creates a fresh file-backed manager, lets a callback fill it, saves it with a cramped
 * save context and closes it. Import reopens such a file read-only, hands the manager to a
 * callback and closes it afterwards. The byte-array variants wrap these around one fixed internal
 * file, which is deleted at the end of each call.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;

public class ModelUtils
{
    private static final String DEFAULT_FILENAME = "__exchange.state";
    private static final String INTERNAL_FILENAME = "__internal.state";
    public static interface IModelExportProc {
        public void                     doExport    (IModelManager modelManager);
    }
    public static interface IModelImportProc {
        public void                     doImport    (IModelManager modelManager);
    }

    /**
     * Clones a model, its sub-models and its relationships to other models within its own model manager.
     */
    public static IModel cloneModel(IModel srcModel)
    {
        // The same manager is both source and destination of the import, so the copy lands in the
        // original's manager.
        IModelManager   modelManager = srcModel.getModelManager();
        return  modelManager.importModel(srcModel, true, new ModelManagerImportContext(modelManager, modelManager));
    }

    /**
     * The path that export and import use when they are given a null name.
     */
    public static File getExchangeFile()
    {
        return new File(CmUtils.getTemporaryDataDirectory(), DEFAULT_FILENAME);
    }

    /**
     * Any existing file or directory at the path is deleted first. If the export throws, the
     * exception is logged rather than rethrown and null is returned.
     */
    public static File exportModelsToFile(IModelExportProc aProc, String filename)
    {
        if (filename == null) {
            filename = DEFAULT_FILENAME;
        }
        File exportFile = null;
        IModelManager exportManager = null;
        try {
            exportFile = new File(CmUtils.getTemporaryDataDirectory(), filename);
            CmUtils.deleteDirOrFile(exportFile);
            exportManager = ModelManagerFactory.newModelManager(exportFile, null);
            if (exportManager != null) {
                aProc.doExport(exportManager);
                ModelManagerSaveContext context = new ModelManagerSaveContext();
                context.setCramped(true);
                exportManager.ensureSavedToStateData(context);
                exportManager.close();
                // Cleared after closing so the finally block does not close the manager a second
                // time; the finally block only closes it when an exception cut the export short.
                exportManager = null;
            }
        } catch (Exception ex) {
            CmLog.error(ex);
            exportFile = null;
        } finally {
            if (exportManager != null) {
                exportManager.close();
            }
        }
        return exportFile;
    }

    /**
     * Returns the exported file's bytes, or null on any failure; the internal file is removed
     * whether or not loading succeeded.
     */
    public static byte[] serializeModels(IModelExportProc proc)
    {
        byte[] dstData = null;
        try {
            File exportFile = exportModelsToFile(proc, INTERNAL_FILENAME);
            if (exportFile != null) {
                dstData = CmUtils.loadFileInBuffer(exportFile);
            }
        } catch (Exception ex) {
            CmLog.error(ex);
        } finally {
            CmUtils.deleteDirOrFile(CmUtils.getTemporaryDataDirectory(), INTERNAL_FILENAME);
        }
        return dstData;
    }


    /**
     * A null File falls back to the default exchange name in the temporary directory. The manager
     * is opened read-only and closed even if the callback throws, and exceptions from the callback
     * are not caught here. If the file cannot be opened, the callback is not run.
     */
    public static void importModelsFromFile(IModelImportProc aProc, File importFile)
    {
        if (importFile == null) {
            importModelsFromFile(aProc, DEFAULT_FILENAME);
            return;
        }
        IModelManager importManager = null;
        try {
            importManager = ModelManagerFactory.restoreModelManager(importFile, true);
            if (importManager != null) {
                aProc.doImport(importManager);
            }
        } finally {
            if (importManager != null) {
                importManager.close();
            }
        }
    }
    public static void importModelsFromFile(IModelImportProc aProc, String filename)
    {
        if (filename == null) {
            filename = DEFAULT_FILENAME;
        }
        File importFile = new File(CmUtils.getTemporaryDataDirectory(), filename);
        importModelsFromFile(aProc, importFile);
    }

    /**
     * Writes the bytes to the internal file, imports from it and deletes it. Failures are logged
     * and swallowed, so the callback may never run.
     */
    public static void deserializeModels(byte[] srcData, IModelImportProc proc)
    {
        try {
            File internalFile = new File(CmUtils.getTemporaryDataDirectory(), INTERNAL_FILENAME);
            CmUtils.saveBufferToFile(internalFile, srcData);
            importModelsFromFile(proc, INTERNAL_FILENAME);
        } catch (Exception ex) {
            CmLog.error(ex);
        } finally {
            CmUtils.deleteDirOrFile(CmUtils.getTemporaryDataDirectory(), INTERNAL_FILENAME);
        }
    }
}
