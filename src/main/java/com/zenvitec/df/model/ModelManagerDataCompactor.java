/*
 * Copies a model-manager state file into a new file. Each data block reached from the header and
 * tables is rewritten at a fresh position in the destination, so only those blocks are carried
 * over. compactDataFileThrowsException runs a fixed sequence of private steps that share instance
 * fields: the source format version, the preloaded-property table, the type dictionary, the model
 * table and the destination positions each step returns. Formats 1 and 2 keep the dictionary and
 * version-info positions in a header at the start of the preloaded-property table. Format 3 keeps
 * them in a serialized extra table under the keys "td", "vi" and "pp". Rearrangers registered by
 * model type may rewrite each model's bytes along the way.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.mutable.MutableInt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance can run several compactions in turn, because every work field is reset before and
 * after each run; registered rearrangers persist between runs.
 */
public class ModelManagerDataCompactor {

    // setup
    private StateData srcStateData = null;
    private StateData destStateData = null;
    /**
     * Keyed by model type ID; it stays null until the first registration, and while it is null
     * convertModelTableItem skips the type lookup entirely.
     */
    private Map<String,IModelManagerDataRearranger> rearrangers = null;

    // work ivars
    private int formatVersion = 0;

    /**
     * Only loaded for format 3: extra-table keys mapped to lists of numbers, read with
     * ModelManager.readExtraTable and rewritten with destination positions before being saved.
     */
    private Map<String,List<Number>> extraTable = null;

    /**
     * Type IDs in dictionary order; the typeIndex of a model's preloaded-property item indexes
     * this list.
     */
    private List<String> modelTypeDictionary = null;
    /**
     * Loaded from the source and written to the destination; for formats 1-2 the header at its
     * start is patched in place.
     */
    private ByteData preloadedPropsTable = null;

    /**
     * Its entries are patched in place with new data positions before the table is written out.
     */
    private ByteData modelTable = null;

    // result ivars
    private long modelTablePos = -1, undoTablePos = -1, extraTablePos = -1, modelTypeDicPosition = -1, versionInfoPosition = -1;


    public ModelManagerDataCompactor() {
        super();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public void registerRearranger(IModelManagerDataRearranger rearranger, String modelType) {
        if(null == rearrangers) {
            rearrangers = new HashMap<String,IModelManagerDataRearranger>();
        }
        rearrangers.put(modelType, rearranger);
    }
    public void unregisterRearranger(String modelType) {
        if(null != rearrangers) {
            rearrangers.remove(modelType);
        }
    }

    /**
     * Resets every work and result field, so values from an earlier or failed run never leak into
     * the next one; the setup fields are kept.
     */
    private void clearWorkIVars() {
        formatVersion = 0;
        extraTable = null;
        modelTypeDictionary = null;
        preloadedPropsTable = null;
        modelTable = null;
        modelTablePos = -1;
        undoTablePos = -1;
        extraTablePos = -1;
        modelTypeDicPosition = -1;
        versionInfoPosition = -1;
    }

    /**
     * Catches java.lang.Exception explicitly, so failures of any kind, runtime ones included,
     * become false; the cause is not returned.
     */
    public boolean compactDataFile(File srcDataFile, File destDataFile) {
        try {
            compactDataFileThrowsException(srcDataFile, destDataFile);
        } catch(java.lang.Exception ex) {
            return false;
        }
        return true;
    }
    /**
     * The step order matters. The property list is loaded before the dictionary and version info
     * because their positions live in it or in the extra table it loads. Models are converted
     * before the model table is saved because conversion patches that table. The property list is
     * saved after the dictionary and version info are written, so it can record their new
     * positions. The header goes last because it records positions returned by earlier steps.
     */
    public void compactDataFileThrowsException(File srcDataFile, File destDataFile) throws Exception {
        this.clearWorkIVars();
        try {
            this.openSourceDataFile(srcDataFile);
            this.openDestinationDataFile(destDataFile);

            this.loadPreloadedPropertyList();
            this.loadAndConvertTypeDictionary();

            this.convertVersionInfo();

            this.convertUndoTable();

            this.loadModelTable();
            this.convertModels();
            this.saveModelTable();

            this.savePreloadedPropertyList();
            this.saveHeader();
        } catch (Exception ex) {
            CmLog.warn("compactDataFile:toDataFile:error: END: " + ex.toString());
            throw ex;
        } finally {
            // The destination is closed before the source, and both are closed even on failure.
            // A failure while opening the source leaves the destination field null here, which
            // the destination closer allows.
            try {
                this.closeDestinationDataFile();
            } finally {
                this.closeSourceDataFile();
                this.clearWorkIVars();
            }
        }

    }

    /**
     * Format versions 1 to 3 are accepted: 0 or less raises TooOldVersionException and 4 or more
     * raises TooRecentVersionException. The field is assigned before openFile, so the cleanup in
     * the caller's finally block has an object to destroy even when opening fails.
     */
    private void openSourceDataFile(File srcDataFile) throws Exception {
        StateData stateData = srcStateData = new StateData();
        if(!stateData.openFile(srcDataFile, true)) throw new OpenSourceFileException();

        int fmtVer = formatVersion = stateData.getHeader().getFormatVersion();
        if(1 > fmtVer) throw new TooOldVersionException();
        if(3 < fmtVer) throw new TooRecentVersionException();
    }
    private void closeSourceDataFile() {
        srcStateData.destroy();
        srcStateData = null;
    }

    /**
     * As with the source, the field is set before createFile, so a failed creation is still
     * flushed and destroyed during cleanup.
     */
    private void openDestinationDataFile(File destDataFile) throws Exception {
        StateData stateData = destStateData = new StateData();
        if(!stateData.createFile(destDataFile)) throw new OpenDestFileException();
    }
    private void closeDestinationDataFile() {
        if(null == destStateData) return;
        destStateData.flush();
        destStateData.destroy();
        destStateData = null;
    }

    /**
     * For formats 1-2 the header's extra-table position points straight at the preloaded-property
     * table. For format 3 it points at a serialized map, and the table is found under the "pp"
     * key. A header position of -1 leaves the table null.
     */
    private void loadPreloadedPropertyList() throws Exception {
        long ppPos = -1;

        StateDataHeader header = srcStateData.getHeader();

        if(formatVersion < 3) {
            if(-1L != header.getExtraTablePos()) {
                byte[] propsData = srcStateData.readData(header.getExtraTablePos());
                preloadedPropsTable = new ByteData(propsData);
            }
        } else {
            if(-1L != header.getExtraTablePos()) {
                byte[] extraTableData = srcStateData.readData(header.getExtraTablePos());
                extraTable = (Map<String,List<Number>>)(new PlainValueSerializer(null)).readValue(extraTableData);
            }
            ppPos = ModelManager.readExtraTable(extraTable, "pp");

            if(-1L != ppPos) {
                byte[] propsData = srcStateData.readData(ppPos);
                preloadedPropsTable = new ByteData(propsData);
            }
        }
    }

    /**
     * The dictionary block is a run of zero-terminated UTF-8 strings, read until the cursor
     * reaches the end; for example, the bytes of "a\0bc\0" yield ["a", "bc"]. The block is copied
     * unchanged to the destination, and its new position is kept for savePreloadedPropertyList.
     */
    private void loadAndConvertTypeDictionary() throws Exception {
        long tdPos = -1;
        if(formatVersion < 3) {
            if(null != preloadedPropsTable) {
                // The header is copied out of the table's first SIZE bytes into its own buffer, so
                // reading it leaves the table untouched.
                ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
                System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
                tdPos = header.get(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition);
            }
        } else {
            if(null != extraTable) tdPos = ModelManager.readExtraTable(extraTable, "td");
        }

        if(-1L != tdPos) {
            byte[] tdData = srcStateData.readData(tdPos);
            if(null != tdData) {
                this.modelTypeDictionary = new java.util.ArrayList<String>();
                MutableInt pos = new MutableInt(0);
                for(int len=tdData.length; pos.getValue() < len; ) {
                    String typeID = ByteData.readZeroTerminatedUTF8String(tdData, pos);
                    modelTypeDictionary.add(typeID);
                }
                modelTypeDicPosition = destStateData.writeData(new ByteData(tdData), -1, tdData.length);
            }
        }
    }

    /**
     * Format 1 has no version-info block, so versionInfoPosition stays -1. Otherwise the block is
     * located the same way as the type dictionary and copied unchanged.
     */
    private void convertVersionInfo() throws Exception {
        long viPos = -1L;
        if(1 == formatVersion) {
            // do nothing
            return;
        }

        if(formatVersion < 3) {
            if(null != preloadedPropsTable) {
                ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
                System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
                viPos = header.get(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition);
            }
        } else {
            if(null != extraTable) viPos = ModelManager.readExtraTable(extraTable, "vi");
        }

        if(-1L != viPos) {
            byte[] viData = srcStateData.readData(viPos);
            if(null != viData) {
                this.versionInfoPosition = destStateData.writeData(new ByteData(viData), -1, viData.length);
            }
        }
    }

    /**
     * For formats 1-2 the new dictionary and version-info positions are set in a header copy,
     * which is copied back over the table's first SIZE bytes before the table is saved; the
     * table's own new position then becomes the header's extra-table position. For format 3 these
     * positions go into the extra table instead, and the table's position is stored under "pp".
     */
    private void savePreloadedPropertyList() throws Exception {

        if(formatVersion < 3) {
            ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
            System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
            header.set(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition,    modelTypeDicPosition);
            header.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition,     versionInfoPosition);
            System.arraycopy(header.getData(), 0, preloadedPropsTable.getByteArray(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
        } else {
            ModelManager.writeExtraTable(extraTable, "td", modelTypeDicPosition);
            ModelManager.writeExtraTable(extraTable, "vi", versionInfoPosition);
        }

        // write property table
        long ppPos = destStateData.writeData(preloadedPropsTable, -1, preloadedPropsTable.getLength());

        if(formatVersion < 3) {
            extraTablePos = ppPos;
        } else {
            ModelManager.writeExtraTable(extraTable, "pp", ppPos);

            // copy the data of every other extra table entry
            List<String> processedKeys = new ArrayList<String>();
            // Keys are gathered first so the map is not changed while its key set is being
            // iterated. "td", "vi" and "pp" are left out because they already hold destination
            // positions.
            for(String key : new ArrayList<String>(extraTable.keySet())) {
                if(!key.equals("td") && !key.equals("vi") && !key.equals("pp")) {
                    processedKeys.add(key);
                }
            }

            for(String key : processedKeys) {
                long srcPos = ModelManager.readExtraTable(extraTable, key);
                long destPos = -1L;
                // An entry of -1 is kept as it is; an entry whose block reads as null is set to
                // -1.
                if(-1L != srcPos) {
                    byte[] rawData = srcStateData.readData(srcPos);
                    if(null != rawData) {
                        destPos = destStateData.writeData(new ByteData(rawData), -1, rawData.length);
                    }
                    ModelManager.writeExtraTable(extraTable, key, destPos);
                }
            }

            // The map is serialized only after every position in it refers to the destination.
            ByteData eTableData = new PlainValueSerializer(null).writeValue(extraTable);
            extraTablePos = destStateData.writeData(eTableData, -1, eTableData.getLength());
        }
    }

    /**
     * The undo block is copied unchanged; without an undo table undoTablePos stays -1.
     */
    private void convertUndoTable() throws Exception {
        StateDataHeader header = srcStateData.getHeader();
        if(-1L != header.getUndoTablePos()) {
            byte[] rawData = srcStateData.readData(header.getUndoTablePos());
            this.undoTablePos = destStateData.writeData(new ByteData(rawData), -1, rawData.length);
        }
    }

    private void loadModelTable() throws Exception {
        StateDataHeader header = srcStateData.getHeader();
        if(-1L != header.getModelTablePos()) {
            this.modelTable = new ByteData(srcStateData.readData(header.getModelTablePos()));
        }
    }
    private void convertModels() throws Exception {
        // Formats 1-2 place the property items after the V2 header, and format 3 places them from
        // byte 0. Item i of the model table pairs with item i of the property table.
        int ppPos = (formatVersion < 3) ? ModelManagerPreloadedPropsTableHeaderV2.SIZE : 0;

        if(null != modelTable) {
            // Integer division drops any trailing partial entry. For example, a 92-byte table with
            // an 8-byte header and 28-byte items gives (92 - 8) / 28 = 3 items.
            final int itemCount = (modelTable.getLength() - ModelTableHeader.SIZE) / ModelTableItem.SIZE;
            // Two cursor objects are repositioned for each entry instead of allocating a pair per
            // model.
            ModelTableItem item = new ModelTableItem(null, 0);
            ModelManagerPreloadedPropsTableItem ppItem = new ModelManagerPreloadedPropsTableItem(null, 0);

            for(int i=0; i<itemCount; ++i) {
                item.reposition(modelTable.getByteArray(), ModelTableHeader.SIZE + ModelTableItem.SIZE * i);
                ppItem.reposition(preloadedPropsTable.getByteArray(), ppPos + ModelManagerPreloadedPropsTableItem.SIZE * i);

                convertModelTableItem(item, ppItem, i);
            }
        }
    }

    /**
     * The model ID passed to the rearranger is the entry's index in the model table, and entries
     * with data position -1 are left as they are. No rearranger runs when typeIndex is 0xffff,
     * when the dictionary is missing, or when no rearranger is registered for the type.
     */
    private void convertModelTableItem(ModelTableItem item, ModelManagerPreloadedPropsTableItem preloadedPropsTableItem, int modelID) throws Exception {
        final long dataPos = item.get(ModelTableItem.dataPosition);
        if(-1L != dataPos) {
            byte[] rawData = srcStateData.readData(dataPos);
            ByteData modelData = new ByteData(rawData);
            if(null != rearrangers) {
                // model data rearrange
                String typeID = null;
                final int typeIdx = preloadedPropsTableItem.get(ModelManagerPreloadedPropsTableItem.typeIndex);
                if(0xffff != typeIdx && null != modelTypeDictionary) typeID = modelTypeDictionary.get(typeIdx);

                if(null != typeID) {
                    IModelManagerDataRearranger rearranger = rearrangers.get(typeID);
                    if(null != rearranger) {
                        // TO DO: exception protection against buggy rearranger
                        modelData = rearranger.rearrangeModelData(modelData, typeID, modelID);
                    }
                }
            }

            // write new model data
            long newDataPos = destStateData.writeData(modelData, -1, modelData.getLength());

            // Written back into the model table's bytes, which saveModelTable stores afterwards.
            item.set(ModelTableItem.dataPosition, newDataPos);
        }
    }
    private void saveModelTable() throws Exception {
        if(null != modelTable) {
            modelTablePos = destStateData.writeData(modelTable, -1, modelTable.getLength());
        }
    }

    /**
     * The destination keeps the source format version; any position still at -1 marks that table
     * as absent.
     */
    private void saveHeader() throws Exception {
        StateDataHeader header = destStateData.getHeader();
        header.setFormatVersion(formatVersion);
        header.setModelTablePos(modelTablePos);
        header.setUndoTablePos(undoTablePos);
        header.setExtraTablePos(extraTablePos);
        destStateData.updateHeader();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // exceptions
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static class Exception                   extends java.lang.Exception {}
    /**
     * All four failure types extend the nested Exception, which is the type the throws clauses in
     * this class refer to.
     */
    public static class OpenSourceFileException     extends Exception {}
    public static class OpenDestFileException       extends Exception {}
    public static class TooOldVersionException      extends Exception {}
    public static class TooRecentVersionException   extends Exception {}
}
