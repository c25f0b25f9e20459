/*
 * Keeps every model of a document as a record in one binary model table, builds Model instances
 * from those records only when they are asked for, and writes the tables and changed models back
 * into a StateData store. Records form a tree through parent, first/last child and sibling
 * indices, and destroyed records are chained through nextSibling into a free list whose top sits
 * in the table header, which newModel pops before growing the table. A separate undo table lists
 * model indices around a current position, and undo and redo hand each record to the
 * IUndoPerformer registered for that model's type name. Per-model preloaded properties (type,
 * version and one flag) live in a fixed-size record table beside a type-name dictionary, stored
 * either behind a V2 header or through the key-to-position map used by format version 3. The
 * public operations share one reentrant lock, and openNew or openExisting must run before anything
 * touches the tables, which are null until then.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.Structured;
import com.zenvitec.cm.mutable.MutableInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * メモリ上にある、あるいはストレージ上に保存されているモデルを管理する。
 * <p>
 * 文書を構成するすべてのモデルは、モデルマネージャーが管理している。
 * モデルマネージャーの機能は、以下の通りだ。
 * <ul>
 * <li>モデルの収集と解放
 * <li>モデルの生成と破棄
 * <li>モデルの状態をファイルストレージへ読み込み、書き出し、上書き保存。
 * <li>モデルのundo/redoの管理
 * <li>モデルファイル全体のバージョン管理
 * <li>他のモデルマネージャーからのモデルのインポート。
 * </ul>
 */
public class ModelManager implements IModelManager
{
    /** creatorInfo のキー: 機能リスト */
    private static final String CREATOR_INFO_CAPABILITY = "cpb";
    /** creatorInfo のキー: 製品名 */
    private static final String CREATOR_INFO_PRODUCT_NAME = "pnm";
    /** creatorInfo のキー: 製品バージョン */
    private static final String CREATOR_INFO_PRODUCT_VERSION = "pvs";

    /** extraTable のキー: creatorInfo */
    protected static final String EXTRA_KEY_CREATOR_INFO = "ci";
    /** extraTable のキー: 型名辞書 */
    protected static final String EXTRA_KEY_MODEL_TYPE_DIC = "td";
    /** extraTable のキー: preloadedPropsTable */
    protected static final String EXTRA_KEY_PRELOADED_PROPS_TABLE = "pp";
    /** extraTable のキー: バージョン情報辞書 */
    protected static final String EXTRA_KEY_VERSION_INFO = "vi";

    /**
     * 無効なモデル位置
     */
    public static final int INVALID_MODEL_TABLE_INDEX = -1;

    /**
     * 無効な型インデックス
     */
    protected static final int INVALID_TYPE_INDEX = 65535;
    
    /**
     * ファイルフォーマットのバージョン 3
     */
    protected static final int STATE_DATA_VERSION_3 = 3;

    /**
     * ファイルフォーマットのバージョン 2
     */
    protected static final int STATE_DATA_VERSION_2 = 2;
    
    /**
     * 入力だけサポートするファイルフォーマットバージョン
     */
    protected static final int STATE_DATA_VERSION_1 = 1;

    /**
     * サポートする最も新しいバージョン。
     */
    protected static final int STATE_DATA_VERSION_NEWEST_IN_SUPPORTED = STATE_DATA_VERSION_3;
    
    /**
     * サポートする最も古いバージョン。
     */
    protected static final int STATE_DATA_VERSION_OLDEST_IN_SUPPORTED = STATE_DATA_VERSION_1;

    // 排他制御用ロック
    ReentrantLock mAutoLocker = new ReentrantLock();

    //------------------------------------------------------------
    // データ
    //

    /**
     * オーナーのstateData
     */
    private StateData stateData;

    /**
     * モデルマネージャーが管理するモデルテーブル。
     * <p>
     * stateDataからロードしたり、保存するときのフォーマットは、ModelTableHeader, {ModelTableItem}+ となっている。
     * <p>
     * このファイルが保持しているすべてのモデル情報はこのテーブルに記録されている。
     */
    private ByteData modelTable;
    /**
     * モデルマネージャーが管理するモデルテーブルが変更を受けているか。
     */
    private boolean modelTableModified;
    
    /**
     * 次の保存のタイミングで破棄されるモデル情報データの位置を集めるリスト
     */
    private List<Long>  deletedModelDataList;

    /**
     * モデルのインスタンスのキャッシュ
     */
    private List<Model> modelList;

    /**
     * UNDO用のテーブル。
     * <p>
     * stateDataからロードしたり、保存するときのフォーマットは、UndoTableHeader, {UndoTableItem}+ となっている。
     * UndoTableHeader.currentUndoIndex は、カレントのUNDO位置を示す。
     * このテーブルに記録されているレコードの順番は、実行順に沿っている。
     * 各レコードのモデルの型から undoPerformerDictionary で得られる PerformerをUNDO/REDO時に実行する。
     */
    private ByteData undoTable;
    /**
     * モデルマネージャーが管理するundoテーブルが変更を受けているか。
     */
    private boolean undoTableModified;

    /**
     * 各モデルのプリロードドプロパティを管理するテーブル
     * <p>
     * 構造
     * <pre><code>
     * | ModelManagerPreloadedPropsTableHeaderV2 | ModelManagerPreloadedPropsTableItem | ModelManagerPreloadedPropsTableItem ...
     * </code></pre>
     * 注意： V3形式では、上記の ヘッダーは無い
     *
     */
    private ByteData preloadedPropsTable;
    /** preloadedPropsTable 先頭のヘッダーのサイズ (V3形式では 0) */
    private int preloadedPropsTableHeaderSize;
    /** preloadedPropsTable が変更されているか否か. */
    private boolean preloadedPropsTableModified;

    /**
     * 型名辞書テーブル
     * <p>
     * レコード内の"!type"プロパティの値として書き込まれる型名を管理するテーブル
     * <p>
     * 構造:
     * <pre><code>
     * |<typeName0 : string> ...
     * </code></pre>
     * 上記構造のバイナリーデータを保持する。typeNameは、0終端のUTF8フォーマットで書き込まれる。
     */
    private ByteData modelTypeDictionaryData;
    /**
     * modelTypeDictionaryDataのデコード用。
     * <p>
     * ロード時にStringに変換された配列を持つ。
     */
    private List<String> modelTypeDictionary;

    /**
     * 型名辞書テーブルが変更を受けているか。
     */
    private boolean modelTypeDictionaryModified;

    /**
     * モデル情報バージョン情報辞書。
     */
    private Map<String, Set<Integer>> versionInfoDictionary;
    /**
     * モデルバージョン情報辞書が変更を受けているか。
     */
    private boolean versionInfoDictionaryModified;
    
    /**
     * モデル型名からそのModelのUndoを処理するIUndoPerformerオブジェクトのマッピング。
     */
    private Map<String, IUndoPerformer> undoPerformerDictionary;
    
    /**
     * 修正のかかったモデルをトラッキングしている。
     */
    private Set<Integer>                modifiedModels;

    // メモリー不足を連絡する listener
    private LowMemoryListener lowMemoryListener;
    
    /**
     * preferredStateDataVersion として指定した値
     */
    private int preferredStateDataVersion;
    
    /**
     * 保存時に書き出すファイルフォーマットのバージョン
     */
    private int currentStateDataVersion;

    /**
     * currentStateDataVersionが3以上の時に有効な Map。PlainValueSerializer でシリアライズされる。
     */
    private Map<String, List<Number>> extraTable;
    
    /**
     * extraTable が変更されているか
     */
    private boolean extraTableModified;
    
    /**
     * extraTable に creatorInfo (EXTRA_KEY_CREATOR_INFO) を書き出す必要があるか
     */
    private boolean creatorInfoNeeded;
    
    // プロパティフラグ
    /** !stopPropergationプロパティ */
    protected static final short PRELOADED_FLAG1_EAT_EVENT_B = 0x01;   /*!<内部イベントを、親に持ち上げないフラグ. */

    
    //------------------------------------------------------------
    // constructor/destructor
    //

    public ModelManager(int preferredStateDataVersion)
    {
        // データ
        stateData    = null;
        
        // Every table, list and dictionary starts null here, so no table-reading method can be
        // used until openNew or openExisting has filled them.
        modelTable        = null;
        modelTableModified = false;
        deletedModelDataList = null;
        modelList          = null;
        
        undoTable        = null;
        undoTableModified = false;
        
        //※この時点では、V2とかV3とかまだ決まっていない
        preloadedPropsTable = null;
        // The header size stays 0 until createExtraData or one of the loaders picks the
        // preloaded-props layout for the chosen format version.
        preloadedPropsTableHeaderSize = 0;
        preloadedPropsTableModified = false; 

        modelTypeDictionaryData     = null;
        modelTypeDictionary         = null;
        modelTypeDictionaryModified = false;
        
        versionInfoDictionary = null;
        versionInfoDictionaryModified = false;
        
        undoPerformerDictionary    = null;
        modifiedModels             = null;

        lowMemoryListener  = null;
        
        // currentStateDataVersion stays 0 until a document is opened; the preferred version only
        // steers the choice made at that point.
        this.preferredStateDataVersion = preferredStateDataVersion;
        this.currentStateDataVersion = 0;
        
        this.extraTable = null;
        this.extraTableModified = false;
        this.creatorInfoNeeded = false;
    }

    protected void destruct()
    {
        // The lock is reentrant, so openExisting can call destruct while it already holds the
        // lock.
        mAutoLocker.lock();
        try {
            // reset my event listener
            if( lowMemoryListener != null)
            {
                // The listener is unregistered and its owner link cut, so a memory warning
                // arriving afterwards returns early instead of reaching this manager.
                CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(lowMemoryListener);
                lowMemoryListener.destruct();
                lowMemoryListener = null;
            }
            
            // destroy models
            if(modelList!=null)
            {
                // Only instances that were actually created are destructed; null slots were never
                // built from the table.
                for(Model m:modelList)
                {
                    if(m!=null) m.destruct();
                }
            }
            
            // destroy my preloadedPropsTable
            destroyPreloadPropsData();
            
            // close state
            if( stateData!=null)
            {
                // The StateData is destroyed here or after a failed open; afterwards every table
                // reference is null and the manager has to be opened again before use.
                this.stateData.destroy();
            }
            stateData = null;
            
            // destroy data
            modelTable = null;
            modelList  = null;
            undoTable  = null;
            // Registered undo performers are dropped together with the tables, so after
            // openExisting (which calls destruct first) they have to be registered again.
            if(undoPerformerDictionary!=null) undoPerformerDictionary = null;
            if(deletedModelDataList!=null) deletedModelDataList = null;
            if(modifiedModels!=null) modifiedModels = null;
        } finally {
            mAutoLocker.unlock();
        }
    }

    
    //------------------------------------------------------------
    // operations
    //

    public boolean openNew(StateData stateDataArg)
    {
        mAutoLocker.lock();
        try {
            this.stateData = stateDataArg;
            
            this.modelTable  = new ByteData();
            this.modelList   = new ArrayList<Model>();
            // A new document starts with a header-only model table whose root index and free-list
            // top are both -1, meaning no tree root and no recycled slots.
            ModelTableHeader modelTableHeader = new ModelTableHeader(new byte[ModelTableHeader.SIZE], 0);
            modelTableHeader.set(ModelTableHeader.treeRootIndex, -1);
            modelTableHeader.set(ModelTableHeader.boneyardTopIndex, -1);
            modelTable.appendBytes(modelTableHeader.getData());
            // The table is flagged modified so the first save writes it even if no model is ever
            // added.
            this.modelTableModified = true;
            
            this.undoTable = new ByteData();
            UndoTableHeader undoTableHeader = new UndoTableHeader(new byte[UndoTableHeader.SIZE], 0);
            // A current index of 0 with no records makes both canUndo and canRedo return false.
            undoTableHeader.set(UndoTableHeader.currentUndoIndex, 0);
            this.undoTable.appendBytes(undoTableHeader.getData());
            this.undoTableModified = true;
            
            // createExtraData fixes the format version that later saves will use and builds the
            // matching empty dictionary and preloaded-props table.
            createExtraData();
            
            // set up my event listener
            if( lowMemoryListener==null)
            {
                // The listener is registered once; a second openNew on the same manager keeps the
                // existing registration.
                lowMemoryListener = new LowMemoryListener(this);
                CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(lowMemoryListener);
            }
            
            // Creating a new document has no failure path here, so the result is true.
            return true;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * Stateが準備できたという前提で、初期化する。
     * Stateのバージョンの検出は行う。
     */
    public boolean openExisting(StateData stateDataArg)
    {
        // result stays true unless the stored format version is outside the supported range; an
        // exception while reading makes the method return false instead.
        boolean result = true;
        mAutoLocker.lock();
        try {
            //自分を初期化
            this.destruct();

            this.stateData = stateDataArg;
            StateDataHeader stateDataHeader = this.stateData.getHeader();
            // Versions 1 through 3 are accepted. Outside that range the error is logged, the
            // tables stay unloaded and false is returned, although the listener is still
            // registered.
            if( STATE_DATA_VERSION_OLDEST_IN_SUPPORTED> stateDataHeader.getFormatVersion()) {
                CmLog.error("ModelManager: statedata has too old version %d", stateDataHeader.getFormatVersion() );
                result = false;
            }else if( STATE_DATA_VERSION_NEWEST_IN_SUPPORTED< stateDataHeader.getFormatVersion()) {
                CmLog.error("ModelManager: statedata has too recent version %d", stateDataHeader.getFormatVersion() );
                result = false;
            } else {
                // The model table is read from the position kept in the StateData header and held
                // as a ByteData that later edits overwrite or grow.
                modelTable = new ByteData(this.stateData.readData(stateDataHeader.getModelTablePos()));

                // The model count comes from the stored table length: a table holding the header
                // plus 10 items gives (length − header size) / item size = 10, and modelList gets
                // 10 null slots that getModel fills on demand.
                final int modelCount = (modelTable.getLength()-ModelTableHeader.SIZE)/ModelTableItem.SIZE;
                this.modelList = new ArrayList<Model>(modelCount);
                for(int i=0; i<modelCount; ++i)
                    modelList.add(null);
                
                // Tables just read from storage match what is stored, so they start unmodified.
                modelTableModified = false;
                // The undo table is loaded the same way, and its header carries the current undo
                // index from the last save.
                undoTable = new ByteData(this.stateData.readData(stateDataHeader.getUndoTablePos()));
                undoTableModified = false;
                
                // loadExtraData sets up the type dictionary, version info and preloaded-props
                // table and decides the format version that saves will write.
                loadExtraData();
            }

            //自分のイベントリスナーをつくる。
            if( lowMemoryListener == null)
            {
                lowMemoryListener = new LowMemoryListener(this);
                CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(lowMemoryListener);
            }
        } catch( Exception e) {
            // Any failure while reading releases the StateData, so later calls on this manager
            // find it null.
            CmLog.error(e, "ModelManager: error in opening state file.");
            if( this.stateData != null) {
                this.stateData.destroy();
                this.stateData = null;
            }
            return false;
        } finally {
            mAutoLocker.unlock();
        }
        
        return result;
    }

    
    //------------------------------------------------------------
    // model table
    //
    
    /**
     * １つのモデル情報構造item を取得する。
     */
    public ModelTableItem getModelItem(int modelID)
    {
        // The item is a view at offset header size + modelID × item size into the table's current
        // byte array, so setting a field writes straight into the model table; callers set
        // modelTableModified themselves.
        return new ModelTableItem(modelTable.getByteArray(), ModelTableHeader.SIZE+ modelID*ModelTableItem.SIZE);
    }
    
    /**
     * modelItem を modelID のモデル情報の位置に付け替える。
     */
    private void repositionModelItem(ModelTableItem modelItem, int modelID)
    {
        // Re-points an existing view instead of creating a new one, which the tree walks do at
        // each step.
        modelItem.reposition(modelTable.getByteArray(), ModelTableHeader.SIZE + modelID*ModelTableItem.SIZE);
    }
    

    /**
     * このファイル内に存在するmodelIDのmodelを返す。
     * インスタンスが未生成ならここで生成する。
     */
    public Model getModel(int modelID) {
        // Slots are filled lazily: a null entry is built from the type name stored in the
        // preloaded-props record and cached, so later calls return the same instance. For a
        // destroyed slot the stored type is the 0xFFFF marker, so null is passed as the type.
        Model model = modelList.get(modelID);
        if( model == null) {
            final String type = (String) getPreloadedProperty("!type", modelID);
            model = generateModel(type, modelID);
            modelList.set(modelID, model);
        }
        return model;
    }
    
    /**
     * このファイルでのみ使用するmodelIndexを渡されて、モデルを生成し、返す。
     */
    private Model generateModel(String modelType, int modelIndex)
    {
        // Every instance is created through ModelFactory with this manager and its table index.
        return ModelFactory.newModel(modelType, this, modelIndex);
    }

    /**
     * modelID に対して記録されているバイナリーデータを返す。
     * 見つからなかった場合、nullを返す。
     */
    protected byte[] readModelData(int modelID)
    {
        // A dataPosition of -1 marks a model that has never been written, so null is returned
        // without reading storage.
        final long dataPosition = getModelItem(modelID).get(ModelTableItem.dataPosition);
        if( -1 != dataPosition) {
            return this.stateData.readData( dataPosition);
        } else {
            return null;
        }
    }
    
    /**
     * modelID に対して記録されるべきバイナリーデータを保存する。
     * 
     * @param context 保存のコンテキスト
     */
    protected void writeModelData(ByteData data, int modelID, ModelManagerSaveContext context)
    {
        final ModelTableItem  modelItem       = getModelItem(modelID);
        final long            oldDataPosition = modelItem.get(ModelTableItem.dataPosition);
        final long            newDataPosition;

        // In a cramped save the exact data length is passed to writeData as well; in both cases
        // writeData returns the position where the bytes now are.
        if(context.isCramped()) {
            newDataPosition = stateData.writeData( data, oldDataPosition, data.getLength() );
        } else {
            newDataPosition = stateData.writeData( data, oldDataPosition );
        }
 
        // Only a moved record dirties the model table, which is why ensureSavedCore saves the
        // models before it writes the table.
        if( oldDataPosition != newDataPosition) {
            modelItem.set(ModelTableItem.dataPosition, newDataPosition);
            modelTableModified = true;
        }
    }

    //------------------------------------------------------------
    // 
    /**
     * currentStateDataVersion と extraTable の初期化 (openNew()で使用)
     */
    private void createExtraData() {
        // 初期化
        this.currentStateDataVersion = Math.max(STATE_DATA_VERSION_2, this.preferredStateDataVersion);
        // New documents are never written below version 2: a preferred version of 0 or 1 gives 2,
        // while 3 gives 3, which switches to the extraTable layout with creator info queued for
        // the first save.
        if(this.currentStateDataVersion < STATE_DATA_VERSION_3) {
            this.extraTable = null;
        }
        else {
            this.extraTable = new HashMap<String,List<Number>>();
            this.extraTableModified = true;
            this.creatorInfoNeeded = true;
        }
        
        // The empty type dictionary is flagged modified so that it is written out on the first
        // save.
        this.modelTypeDictionaryData     = new ByteData();
        this.modelTypeDictionary         = new ArrayList<String>();
        this.modelTypeDictionaryModified = true;
        
        this.versionInfoDictionaryModified = false;
        
        
        this.preloadedPropsTable = new ByteData();
        // Only the version 2 layout keeps a header at the front of the preloaded-props table; both
        // dictionary positions in it start at -1 (nothing stored yet), and the header size becomes
        // the offset of record 0.
        if(this.currentStateDataVersion < STATE_DATA_VERSION_3) {
            // v2形式への保存に必要なヘッダーを作成する。V3のときはいらない。
            ModelManagerPreloadedPropsTableHeaderV2 preloadedPropsTableHeader =
                new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
            preloadedPropsTableHeader.set(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition, -1L);
            preloadedPropsTableHeader.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition,  -1L);
            this.preloadedPropsTable.appendBytes(preloadedPropsTableHeader.getData());
            this.preloadedPropsTableHeaderSize = ModelManagerPreloadedPropsTableHeaderV2.SIZE;
        }
        else {
            this.preloadedPropsTableHeaderSize = 0;
        }
        
        this.preloadedPropsTableModified = true;
    }
    
    /**
     * currentStateDataVersion と extraTable の初期化 (openExisting()で使用)
     */
    private void loadExtraData() {
        // 初期化
        if(this.stateData.getHeader().getFormatVersion() >= STATE_DATA_VERSION_3) {
            // The stored file's version, not the preferred one, chooses the reader; version 1 and
            // version 2 files both go through the V2 reader.
            loadExtraDataSubV3();
        }
        else {
            loadExtraDataSubV2();
        }
    }
    private void loadExtraDataSubV2() {
        // V1/V2形式のStateDataを読み込む。
        StateDataHeader stateDataHeader = this.stateData.getHeader();
        // Everything read from storage starts clean; the conversions below mark only what they
        // change.
        this.preloadedPropsTableModified = false;
        this.modelTypeDictionaryModified = false;
        this.versionInfoDictionaryModified = false;
        
        // In V1 and V2 files, extraTablePos points at the preloaded-props table including its
        // header.
        byte[] modelManagerHeaderData = this.stateData.readData(stateDataHeader.getExtraTablePos());
        
        if( STATE_DATA_VERSION_1 == stateDataHeader.getFormatVersion()) {
            //最初のファイル仕様である。V2のヘッダーに合わせて8バイト挿入する。
            byte[] tmp8 = new byte[8];
            // Eight bytes holding -1 as a little-endian signed 64-bit value are inserted directly
            // after the V1 header, so the rebuilt table has the size and layout of a V2 header
            // followed by the unchanged records. The table is then marked modified so it is
            // written back in the new shape.
            BytesUtils.writeSInt64LE(tmp8, 0, -1);
            
            //tableデータを生成
            this.preloadedPropsTable = new ByteData();
            this.preloadedPropsTable.appendBytes(modelManagerHeaderData, 0, ModelManagerPreloadedPropsTableHeaderV1.SIZE);
            this.preloadedPropsTable.appendBytes(tmp8);
            this.preloadedPropsTable.appendBytes(modelManagerHeaderData, 
                                                 ModelManagerPreloadedPropsTableHeaderV1.SIZE, 
                                                 modelManagerHeaderData.length-ModelManagerPreloadedPropsTableHeaderV1.SIZE);
            
            this.preloadedPropsTableModified = true;
        }
        else {
            this.preloadedPropsTable = new ByteData(modelManagerHeaderData);
        }

        // A copy of the V2 header is taken before any stripping, because the dictionary positions
        // are read from it further down.
        ModelManagerPreloadedPropsTableHeaderV2 predefinedPropsTableHeader = 
            new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
        
        System.arraycopy(
            this.preloadedPropsTable.getByteArray(), 0,
            predefinedPropsTableHeader.getData(),    0,
            ModelManagerPreloadedPropsTableHeaderV2.SIZE);
        
        // With version 3 or higher preferred, the older file is upgraded: the header is cut off so
        // record 0 moves to offset 0, a new extraTable is created, and creator info is queued; the
        // save after this writes everything in version 3 form.
        if(this.preferredStateDataVersion >= STATE_DATA_VERSION_3) {
            // 要求はV3なので、ヘッダーを外し、extraTable を用意して、preloadedPropsTable の位置を記録する。
            this.preloadedPropsTable.removeBytes(0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
            this.preloadedPropsTableHeaderSize = 0;

            this.preloadedPropsTableModified = true;
            
            this.currentStateDataVersion = this.preferredStateDataVersion;
            this.extraTable = new HashMap<String,List<Number>>();
        
            // The key "pp" is the same as EXTRA_KEY_PRELOADED_PROPS_TABLE, and the position
            // recorded is where the V2 table currently lives, so the first version 3 save rewrites
            // the table at that same stored block.
            writeExtraTable("pp", stateDataHeader.getExtraTablePos());
            
            this.creatorInfoNeeded = true;
        }
        else {
            // Otherwise the header stays in place, records start after it, and saves keep version
            // 2 even for a version 1 source.
            this.preloadedPropsTableHeaderSize = ModelManagerPreloadedPropsTableHeaderV2.SIZE; // 内容をまるまるつかう。
            this.currentStateDataVersion = STATE_DATA_VERSION_2;
            this.extraTable = null;
        }
        
        //modelTypeDictionaryをロード
        long typeDictionaryPos = predefinedPropsTableHeader.get(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition);
        
        // The dictionary block is read as back-to-back zero-terminated UTF-8 strings;
        // readZeroTerminatedUTF8String advances position past each terminator, so a block holding
        // "a\0bc\0" yields ["a", "bc"], and a name's list index is the typeIndex stored in the
        // records.
        this.modelTypeDictionaryData = new ByteData(this.stateData.readData(typeDictionaryPos));
        this.modelTypeDictionary = new ArrayList<String>();
        final byte[] typeData = this.modelTypeDictionaryData.getByteArray();
        final MutableInt position = new MutableInt( 0);
        final int lastPosition    = this.modelTypeDictionaryData.getLength();
        while( position.getValue() < lastPosition) {
            final String type = ByteData.readZeroTerminatedUTF8String(typeData, /*InOut*/position);
            this.modelTypeDictionary.add(type);
        }
        
        // During an upgrade the existing dictionary block is reused by recording its position in
        // extraTable rather than by copying it.
        if( this.extraTable != null) {
            writeExtraTable("td", typeDictionaryPos);
        }
        
        //versionInfoDictionaryをロード
        long versionInfoPos = predefinedPropsTableHeader.get(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition);
        // A position of -1 means the file holds no version info; the dictionary then stays null
        // until addUsedVersionInfo or setUsedVersionInfo creates one.
        if(-1 != versionInfoPos) {
            byte[] data = this.stateData.readData(versionInfoPos);
            // The stored map is decoded with PlainValueSerializer and cast unchecked to the
            // type-name to version-set form.
            this.versionInfoDictionary = (Map<String, Set<Integer>>) new PlainValueSerializer(this).readValue(data);
            
            if( this.extraTable != null) {
                writeExtraTable("vi", versionInfoPos);
            }
        }
        else {
            this.versionInfoDictionary = null;
        }
    }
    private void loadExtraDataSubV3() {
        // V3形式のStateDataを読み込む。
        StateDataHeader stateDataHeader = this.stateData.getHeader();
        this.preloadedPropsTableModified = false;
        this.modelTypeDictionaryModified = false;
        this.versionInfoDictionaryModified = false;
        
        // Version 3 tables have no header, so record n sits at n × item size.
        this.preloadedPropsTableHeaderSize = 0;
        // A version 3 file is never saved in an older format: the current version is the larger of
        // 3 and the preferred one.
        this.currentStateDataVersion = Math.max(STATE_DATA_VERSION_3, this.preferredStateDataVersion);
        byte[] extraTableData = this.stateData.readData(stateDataHeader.getExtraTablePos());
        // extraTable maps short keys to two-number positions; each section below is located
        // through readExtraTable and falls back to an empty, modified section when its key is
        // missing.
        this.extraTable = (Map<String, List<Number>>)
            new PlainValueSerializer(this).readValue(extraTableData);
        
        // preloadedProperty table の初期化
        long ppPos = readExtraTable("pp");
        byte[] ppData;
        if(ppPos != -1) {
            // The block at the recorded position is used as is, with no header, which matches
            // preloadedPropsTableHeaderSize 0.
            ppData = this.stateData.readData(ppPos);
            this.preloadedPropsTable = new ByteData(ppData);
        }
        else {
            // A missing table is created empty and marked modified, so the next save writes it and
            // records it under "pp".
            this.preloadedPropsTable = new ByteData();
            this.preloadedPropsTableModified = true;
        }
        // model TypeDictionary の初期化
        long tdPos = readExtraTable("td");
        if(tdPos != -1) {
            // The same zero-terminated decoding as in the V2 reader turns the block into the list
            // of type names.
            this.modelTypeDictionaryData = new ByteData(this.stateData.readData(tdPos));
            this.modelTypeDictionary = new ArrayList<String>();
            final byte[] typeData = this.modelTypeDictionaryData.getByteArray();
            final MutableInt position = new MutableInt( 0);
            final int lastPosition    = this.modelTypeDictionaryData.getLength();
            while( position.getValue() < lastPosition) {
                final String type = ByteData.readZeroTerminatedUTF8String(typeData, /*InOut*/position);
                this.modelTypeDictionary.add(type);
            }
        }
        else {
            this.modelTypeDictionaryData = new ByteData();
            this.modelTypeDictionary = new ArrayList<String>();
            this.modelTypeDictionaryModified = true;
        }
        
        // versionInfoDictionary の読み込み
        long viPos = readExtraTable("vi");
        if(-1 != viPos) {
            byte[] data = this.stateData.readData(viPos);
            this.versionInfoDictionary = (Map<String, Set<Integer>>) new PlainValueSerializer(this).readValue(data);
        }
        else {
            // As in the V2 reader, a missing "vi" entry leaves the dictionary null; creator info
            // is then queued in every case for the next version 3 save.
            this.versionInfoDictionary = null;
        }
        // creatorInfoの書き出しを予約
        this.creatorInfoNeeded = true;
    }
    
    /**
     * currentStateDataVersion に応じた形式で、extraData を保存する。
     */
    private void saveExtraData(ModelManagerSaveContext context) {
        // The version chosen at open time, not the file's current header version, decides how the
        // side tables are written.
        if(this.currentStateDataVersion >= STATE_DATA_VERSION_3) {
            saveExtraDataSubV3(context);
        }
        else {
            saveExtraDataSubV2(context);
        }
    }
    
    private void saveExtraDataSubV2(ModelManagerSaveContext context) {
        // In version 2 the two dictionary positions live in the header at the front of
        // preloadedPropsTable, so changes are collected in a copy of that header and copied back
        // only when a position moved.
        boolean isModelTableHeaderModified = false;
        ModelManagerPreloadedPropsTableHeaderV2 preloadedPropsTableHeader =
            new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
        System.arraycopy(
            this.preloadedPropsTable.getByteArray(), 0,
            preloadedPropsTableHeader.getData(),    0,
            ModelManagerPreloadedPropsTableHeaderV2.SIZE);
        
        if( this.modelTypeDictionaryModified) {
            long oldDictPosition = preloadedPropsTableHeader.get(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition);
            long newDictPosition;
            // The dictionary is written at its old position (or as new data when that is -1), and
            // whatever position writeData returns is kept in the header copy.
            if( context.isCramped()) {
                newDictPosition = this.stateData.writeData( this.modelTypeDictionaryData, oldDictPosition, this.modelTypeDictionaryData.getLength());
            } else {
                newDictPosition = this.stateData.writeData( this.modelTypeDictionaryData, oldDictPosition);
            }

            if( oldDictPosition != newDictPosition) {
                preloadedPropsTableHeader.set(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition, newDictPosition);
                isModelTableHeaderModified = true;
            }
            
            this.modelTypeDictionaryModified = false;
        }
        
        if( this.versionInfoDictionaryModified) {
            // A null dictionary produces no data; an existing stored block is then deleted and its
            // header slot set to -1, so a later load sees no version info.
            ByteData newData = (this.versionInfoDictionary != null) ? 
                new PlainValueSerializer(this).writeValue(this.versionInfoDictionary) : null;
            long oldDictPosition = preloadedPropsTableHeader.get(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition);
            
            if(newData != null) {
                long newDictPosition;
                if( context.isCramped()) {
                    newDictPosition = this.stateData.writeData( newData, oldDictPosition, newData.getLength());
                } else {
                    newDictPosition = this.stateData.writeData( newData, oldDictPosition);
                }
                
                if( oldDictPosition != newDictPosition) {
                    preloadedPropsTableHeader.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition, newDictPosition);
                    isModelTableHeaderModified = true;
                }
            }
            else {
                // When no block was ever stored there is nothing to delete and the header stays as
                // it is.
                if(-1 != oldDictPosition) {
                    this.stateData.deleteData(oldDictPosition);
                    preloadedPropsTableHeader.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition, -1L);
                    isModelTableHeaderModified = true;
                }
            }
            
            this.versionInfoDictionaryModified = false;
        }
        
        // ヘッダーの修正がされれば、そのHeaderデータを置き換え.
        if(isModelTableHeaderModified) {
            // Copying the edited header back changes the table itself, so the table is marked
            // modified here; this is why the dictionaries are written before the table.
            System.arraycopy(
                    preloadedPropsTableHeader.getData(), 0, 
                    this.preloadedPropsTable.getByteArray(), 0,
                    ModelManagerPreloadedPropsTableHeaderV2.SIZE);
            this.preloadedPropsTableModified = true;
        }
        
        // 修正がされれば、preloadedPropsTable をStateDataに上書き保存
        // V2では、その位置は extraTablePos に記録する。
        if( this.preloadedPropsTableModified) {
            // Version 2 has no extraTable: extraTablePos in the StateData header points straight
            // at this table, and a move makes the StateData header dirty.
            StateDataHeader stateDataHeader = stateData.getHeader();
            long newPosition;
            if( context.isCramped()) {
                newPosition = this.stateData.writeData(this.preloadedPropsTable, stateDataHeader.getExtraTablePos(), this.preloadedPropsTable.getLength());
            } else {
                newPosition = this.stateData.writeData(this.preloadedPropsTable, stateDataHeader.getExtraTablePos());
            }
            
            if(stateDataHeader.getExtraTablePos() != newPosition) {
                stateDataHeader.setExtraTablePos(newPosition);
                context.setStateDataHeaderModified(true);
            }
            this.preloadedPropsTableModified = false;
        }

    }

    private void saveExtraDataSubV3(ModelManagerSaveContext context) {
        // modelTypeDictionary の保存
        if(this.modelTypeDictionaryModified) {
            // Each section goes through saveOneExtraTableData, which records a moved position in
            // extraTable and sets extraTableModified; extraTable is therefore written last, after
            // every section has had the chance to move.
            saveOneExtraTableData(this.modelTypeDictionaryData, "td", context);
            this.modelTypeDictionaryModified = false;
        }
        
        // versionInfoDictionaryの保存
        if(this.versionInfoDictionaryModified) {
            ByteData newVIData = (this.versionInfoDictionary != null) ? 
                new PlainValueSerializer(this).writeValue(this.versionInfoDictionary) : null;
            saveOneExtraTableData(newVIData, "vi", context);
            this.versionInfoDictionaryModified = false;
        }
            
        // preloadedPropsTable の保存
        if( this.preloadedPropsTableModified) {
            saveOneExtraTableData(this.preloadedPropsTable, "pp", context);
            this.preloadedPropsTableModified = false;
        }
        
        // creatorInfo の保存
        if(this.creatorInfoNeeded) {
            // Creator info is a small map of product name, product version and an empty capability
            // list, serialized with PlainValueSerializer and stored under "ci"; it is written on
            // the first version 3 save after opening and then not again.
            ModelModuleInfo info = ModelModuleInfo.getDefaultModelModuleInfo();
            Map<String, Object> creatorInfo = new HashMap<String, Object>();
            creatorInfo.put(CREATOR_INFO_PRODUCT_NAME, info.getProductName());
            creatorInfo.put(CREATOR_INFO_PRODUCT_VERSION, info.getProductVersion());
            creatorInfo.put(CREATOR_INFO_CAPABILITY, new ArrayList<Object>());
            ByteData data = new PlainValueSerializer(this).writeValue(creatorInfo);
            saveOneExtraTableData(data, EXTRA_KEY_CREATOR_INFO, context);
            this.creatorInfoNeeded = false;
        }
        
        // extraTableの変更の記録。
        if(this.extraTableModified) {
            // extraTable itself is serialized with PlainValueSerializer as a map from key to a
            // [low, high] pair of numbers.
            ByteData newData = new PlainValueSerializer(this).writeValue(extraTable);
            StateDataHeader stateDataHeader = stateData.getHeader();
            // While the file on disk is still older than version 3, extraTablePos holds the
            // preloaded-props table now recorded under "pp", so -1 is passed as the old position
            // and extraTable is written as new data instead of over that table.
            long oldPos = stateDataHeader.getFormatVersion() < STATE_DATA_VERSION_3 ? -1 : stateDataHeader.getExtraTablePos();
            long newPosition;
            if( context.isCramped()) {
                newPosition = this.stateData.writeData(newData, oldPos, newData.getLength());
            } else {
                newPosition = this.stateData.writeData(newData, oldPos);
            }
            
            if(oldPos != newPosition) {
                stateDataHeader.setExtraTablePos(newPosition);
                context.setStateDataHeaderModified(true);
            }
            this.extraTableModified = false;
        }
    }
    
    /**
     * extraTableに記録されている位置に保存する。
     */
    private void saveOneExtraTableData(ByteData data, String extraKey, ModelManagerSaveContext context) {
        // A missing key reads as -1, so the first save of a section writes it as new data.
        long oldPos = readExtraTable(extraKey);
        if(data != null) {
            long newPos;
            if( context.isCramped()) {
                newPos = this.stateData.writeData(data, oldPos, data.getLength());
            } else {
                newPos = this.stateData.writeData(data, oldPos);
            }
            
            if(oldPos != newPos) {
                writeExtraTable(extraKey, newPos);
            }
        }
        else {
            // Null data removes the section: the stored block is deleted and the key kept with
            // position -1, which readExtraTable also reports as absent.
            if(-1 != oldPos) {
                this.stateData.deleteData(oldPos);
                writeExtraTable(extraKey, -1);
            }
        }
    }
    
    /**
     * extraTable から extraKeyに関わる値を取り出す。extraKeyがなければ -1。
     */
    private long readExtraTable(String extraKey) {
        return readExtraTable(this.extraTable, extraKey);
    }
    
    static long readExtraTable(Map<String, List<Number>> extraTable, String extraKey) {
        // A missing key and an entry with fewer than two numbers both read as -1.
        List<Number> offsets = extraTable.get(extraKey);
        if(offsets == null)
            return -1;
        // The low word is masked to 32 unsigned bits and the high word shifted up by 32, so [16,
        // 1] reads as 0x1_0000_0010, and [-1, -1] reads as 0xFFFFFFFF + (-1 << 32) = -1, the
        // absent marker.
        if(offsets.size() < 2)
            return -1;
        
        // マキシマム値のときに-1となるように計算する。
        return (offsets.get(0).longValue() & 0xffffffffL) + (offsets.get(1).longValue()<<32);
    }
    
    /**
     * extraTableに書き込む
     */
    private void writeExtraTable(String extraKey, long position) {
        // Every write through this path marks extraTable for saving.
        writeExtraTable(this.extraTable, extraKey, position);
        this.extraTableModified = true;
    }
    
    /**
     * 位置を下位32bit・上位32bitの2つのIntegerにして extraTable に書き込む。
     */
    static void writeExtraTable(Map<String, List<Number>> extraTable, String extraKey, long position) {
        // The position is split into two Integers: the low 32 bits by the int cast and the high 32
        // bits after an unsigned shift. 0x1_0000_0010 is stored as [16, 1], and -1 as [-1, -1],
        // which readExtraTable turns back into -1.
        List<Number> offsets = new ArrayList<Number>(2);
        offsets.add(Integer.valueOf( (int)(position & 0xffffffff)));
        offsets.add(Integer.valueOf( (int)((position>>>32) & 0xffffffff)));
        
        // put replaces any earlier entry, so each key holds exactly one position.
        extraTable.put(extraKey, offsets);
    }       
    
    /**
     * 新しいモデルのレコードを preloadedPropsTable に記録する。
     */
    private void workOnPreloadedPropsDataWhenNewModel(int modelIndex, String modelType) {
        final ModelManagerPreloadedPropsTableItem modelPropsItem = 
            new ModelManagerPreloadedPropsTableItem(new byte[ModelManagerPreloadedPropsTableItem.SIZE], 0);
        // A new record starts with no flags set and version 0, both of which getPreloadedProperty
        // reports as absent.
        modelPropsItem.set(ModelManagerPreloadedPropsTableItem.flagsS1, (short) 0);
        modelPropsItem.set(ModelManagerPreloadedPropsTableItem.flagsV1, (short) 0);
        modelPropsItem.set(ModelManagerPreloadedPropsTableItem.version, 0);
        
        boolean found = false;
        // The type names are searched in order, and the first match gives the typeIndex.
        for( int i = 0, size = this.modelTypeDictionary.size(); i < size; ++i) {
            final String type = this.modelTypeDictionary.get(i);
            if(type.equals(modelType)) {
                // typeIndex is the name's position in modelTypeDictionary, which matches its order
                // in the stored block.
                modelPropsItem.set(ModelManagerPreloadedPropsTableItem.typeIndex, i);
                found = true;
                break;
            }
        }
        
        // 新規のTypeだったら、文字列を modelTypeDictionaryData に appendして、
        // typeIndex もきめる。
        if( !found) {
            int newTypeIndex = this.modelTypeDictionary.size();
            // 0xFFFF is the destroyed marker, so indices stop at 0xFFFE; once 65535 names are in
            // the dictionary, one more new type throws MD0017.
            if( newTypeIndex >= 0xFFFF) {
                throw new CmException("MD0017", "too many types are used!");
            }
            modelPropsItem.set(ModelManagerPreloadedPropsTableItem.typeIndex, newTypeIndex);
            
            // The name is appended to both the decoded list and the stored bytes, keeping list
            // index and byte order in step.
            this.modelTypeDictionary.add(modelType);
            this.modelTypeDictionaryData.appendZeroTerminatedUTF8String(modelType);

            this.modelTypeDictionaryModified = true; //modelTypeDic changed.
        }
        
        // preloadedPropsTable に modelPropsItemを記録
        int offset = this.preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE*modelIndex;
        // A slot taken from the free list already has a record inside the table and is overwritten
        // in place; a brand-new index equals the current record count, so its record is appended.
        // With 4 records and no header, new index 4 gives offset 4 × item size, equal to the
        // length, so it appends.
        if(offset < this.preloadedPropsTable.getLength()) {
            //既存のデータをreplace
            System.arraycopy(modelPropsItem.getData(), 0, this.preloadedPropsTable.getByteArray(), offset, ModelManagerPreloadedPropsTableItem.SIZE);
        }
        else {
            //新しいデータを追加
            this.preloadedPropsTable.appendBytes(modelPropsItem.getData());
        }
        
        this.preloadedPropsTableModified = true;
    }
    
    /**
     * preloadedPropsTable に記録する。
     * index のレコードの typeIndex を無効値 (0xffff) にする。
     */
    private void workOnPreloadedPropsDataWhenDestroyModel(int modelIndex) {
        // Only typeIndex is changed, to the 0xFFFF marker that destroyModel checks; version and
        // flags stay until a later reuse of the slot overwrites the whole record.
        final ModelManagerPreloadedPropsTableItem modelPropsItem = 
            new ModelManagerPreloadedPropsTableItem(
                this.preloadedPropsTable.getByteArray(), 
                this.preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE*modelIndex);
        
        modelPropsItem.set(ModelManagerPreloadedPropsTableItem.typeIndex, 0xffff);
        
        this.preloadedPropsTableModified = true;
    }
    
    /**
     * preloadPropsData を解放する
     */
    private void destroyPreloadPropsData() {
        // Only the in-memory copies are dropped; nothing is deleted from storage.
        this.modelTypeDictionary          = null;
        this.modelTypeDictionaryData      = null;
        this.modelTypeDictionaryModified  = false;
        this.versionInfoDictionary        = null;
        this.versionInfoDictionaryModified  = false;
        this.preloadedPropsTable          = null;
        this.preloadedPropsTableModified  = false;
    }

    /**
     * propNameArg プロパティが「プリロードドプロパティ」かどうか判定する
     * 「プリロードドプロパティ」とは preloadedPropsTable に値を持つタイプのプロパティである。
     * @return 「プリロードドプロパティ」 : true、それ以外 : false
     */
    public boolean isPreloadProperty(String propNameArg)
    {
        // Exactly these three names have a slot in the preloaded-props record, and every other
        // name returns false.
        boolean result = false;
        
        if( propNameArg.equals("!type")
          ||
            propNameArg.equals("!version")
          ||
            propNameArg.equals("!stopPropergation")
        )
            result = true;

        return result;
    }
    
    /**
     * ModelManagerPreloadedPropsTableItem のフラグから値を得る
     * 
     * @param modelPropsItem  プロパティテーブルの１データ
     * @param flagsSArg       設定の有無を表すフラグ
     * @param flagsVArg       値を表すフラグ
     * @param flagMaskArg     対象のビット
     * @return                Boolean : falseプロパティ、trueプロパティ
     *                        null : 設定されていない場合
     */
    static private Object getPreloadedPropertyItemFlag(
        ModelManagerPreloadedPropsTableItem modelPropsItem, 
        Structured.UInt8LEMember            flagsSArg, 
        Structured.UInt8LEMember            flagsVArg, 
        short                               flagMaskArg)
    {        
        // Two bytes work together: the S byte tells whether the property is set, and the V byte
        // holds its value. With mask 0x01, S=0x01 and V=0x00 gives false, S=0x01 and V=0x01 gives
        // true, and S=0x00 gives null whatever V holds.
        Object result;
        short flagsS = modelPropsItem.get(flagsSArg);
        short flagsV = modelPropsItem.get(flagsVArg);
        
        if( (flagsS & flagMaskArg)!=0) {
            if( (flagsV & flagMaskArg)!=0) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = null;
        }

        return result;
    }
    
    /**
     * ModelManagerPreloadedPropsTableItem のフラグを設定・変更する 
     * 
     * @param modelPropsItem  プロパティテーブルの１データ
     * @param flagsSArg       設定の有無を表すフラグ
     * @param flagsVArg       値を表すフラグ
     * @param flagMaskArg     対象のビット
     * @param value           設定・変更する値
     *                        null           -> 削除
     *                        Boolean(true)  -> true
     *                        それ以外       -> false
     * @return                変更した時はtrue
     *                        既にそのフラグが同値にセット済みの場合はfalse
     */
    static private boolean setPreloadedPropertyItemFlag( 
        ModelManagerPreloadedPropsTableItem modelPropsItem, 
        Structured.UInt8LEMember            flagsSArg, 
        Structured.UInt8LEMember            flagsVArg, 
        short                               flagMaskArg, 
        Object                              value)
    {        
        // Each write is masked with 0xff so the short stays within one unsigned byte. Clearing the
        // property clears both bits, and setting a value turns on the S bit and sets or clears the
        // V bit.
        boolean isModified = false;
        short flagsS = modelPropsItem.get(flagsSArg);
        short flagsV = modelPropsItem.get(flagsVArg);
    
        if((flagsS & flagMaskArg)!=0) { // 記録エントリーが既にある
            // Removing an existing entry always counts as a change, and both bits are cleared.
            if(value == null) {
                //nullプロパティの処理
                modelPropsItem.set(flagsSArg, (short)((flagsS & ~flagMaskArg)& 0xff));
                modelPropsItem.set(flagsVArg, (short)((flagsV & ~flagMaskArg)& 0xff));
                isModified = true;
            } else if( value instanceof Boolean && ((Boolean)value).booleanValue()){
                if( (flagsV & flagMaskArg)==0) {
                    //boolean(true)プロパティの処理
                    modelPropsItem.set(flagsVArg, (short)((flagsV | flagMaskArg)& 0xff));
                    isModified = true;
                }
            } else {
                //boolean(false)プロパティの処理
                if( (flagsV & flagMaskArg)!=0) {
                    modelPropsItem.set(flagsVArg, (short)((flagsV & ~flagMaskArg)& 0xff));
                    isModified = true;
                }
            }
        } else {                        //新しい項目をセットする
            // For an unset property, null is no change, while any non-null value creates the
            // entry, with anything other than Boolean true stored as false. S=0x00, V=0x00 with
            // value TRUE becomes S=0x01, V=0x01 and returns true.
            if( value != null) {
                modelPropsItem.set(flagsSArg, (short)((flagsS | flagMaskArg)& 0xff));
                if( value instanceof Boolean && ((Boolean)value).booleanValue()) {
                    //boolean(true)プロパティの処理
                    modelPropsItem.set(flagsVArg, (short)((flagsV | flagMaskArg)& 0xff));
                    isModified = true;
                } else {
                    modelPropsItem.set(flagsVArg, (short)((flagsV & ~flagMaskArg)& 0xff));
                    isModified = true;
                }
            }
        }

        return isModified;
    }

    /**
     * modelIndex で指定された Modelが プリロードドプロパティを持っているか
     * 
     * @param propNameArg  持っているかを知りたい プロパティの名前
     * @param modelIndex   プロパティを持っているかを知りたい オブジェクトのmodelIndex
     * @return             持っているときは true
     */
    protected boolean hasPreloadedProperty(String propNameArg, int modelIndex) {
        // A property counts as present when getPreloadedProperty returns non-null, so version 0
        // and an unset flag both count as absent.
        return getPreloadedProperty(propNameArg, modelIndex) != null;
    }
    
    /**
     * modelIndex で指定された Modelの プリロードドプロパティの値を得る
     * 
     * @return 値。"!type" の場合は文字列。持っていないときは null
     */
    protected Object getPreloadedProperty(String propNameArg, int modelIndex) { 
        Object result = null;
        
        mAutoLocker.lock();
        try {
            // The record for modelIndex lies after the optional V2 header, at header size + item
            // size × modelIndex.
            final ModelManagerPreloadedPropsTableItem modelPropsItem = 
                new ModelManagerPreloadedPropsTableItem(
                    this.preloadedPropsTable.getByteArray(),
                    this.preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE*modelIndex);
            
            // Each property name reads its own field of the same record.
            if( propNameArg.equals("!type")) {
                int typeIdx = modelPropsItem.get(ModelManagerPreloadedPropsTableItem.typeIndex);
                // 0xFFFF marks a destroyed slot, so !type is null for destroyed models; any other
                // index selects an entry of the type dictionary.
                if( 0xFFFF == typeIdx) {
                    result = null;
                }
                else {
                    result = this.modelTypeDictionary.get(typeIdx);
                }
                
            } else if( propNameArg.equals("!version")) {
                int ver = modelPropsItem.get(ModelManagerPreloadedPropsTableItem.version);
                // Version 0 is the unset value, and any other number is returned boxed as an
                // Integer.
                if( ver == 0) {
                    result = null;
                }
                else {
                    result = ver;
                }
                
            } else if( propNameArg.equals("!stopPropergation")) {
                result = getPreloadedPropertyItemFlag(
                                modelPropsItem, 
                                ModelManagerPreloadedPropsTableItem.flagsS1, 
                                ModelManagerPreloadedPropsTableItem.flagsV1, 
                                PRELOADED_FLAG1_EAT_EVENT_B);
            } else {
                //その他のPreloadedPropertyは存在しない
                result = null;
            }
        } finally {
            mAutoLocker.unlock();
        }
        
        return result;
    }

    /**
     * modelIndex で指定された Modelに プリロードドプロパティを設定する
     * 
     * @param value        設定したい 値 "!version" では数値以外は 0 として扱う
     * @param propNameArg  設定したい プロパティの名前
     * @param modelIndex   プロパティを設定したい オブジェクトのmodelIndex
     */
    protected void setPreloadedProperty(Object value, String propNameArg, int modelIndex) { 
        mAutoLocker.lock();
        try {
            final ModelManagerPreloadedPropsTableItem modelPropsItem = 
                new ModelManagerPreloadedPropsTableItem(
                        this.preloadedPropsTable.getByteArray(),
                        this.preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE*modelIndex);
            
            boolean isModified = false;
            
            // !type cannot be changed here, and unknown names pass through without effect.
            if( propNameArg.equals("!version")) {
                // 数字以外は バージョンNo として認識しない。
                int versionNo = 0;
                // A non-Number value, including null, stores version 0, which clears the property;
                // a Number is truncated with intValue.
                if(value != null && value instanceof Number) {
                    versionNo = ((Number)value).intValue();
                }
                // Writing only on a difference keeps the table clean when the same version is set
                // again.
                if( modelPropsItem.get(ModelManagerPreloadedPropsTableItem.version) != versionNo) {
                    modelPropsItem.set(ModelManagerPreloadedPropsTableItem.version, versionNo);
                    isModified = true;
                }
                
            } else if( propNameArg.equals("!stopPropergation")) {
                isModified = setPreloadedPropertyItemFlag(
                                modelPropsItem, 
                                ModelManagerPreloadedPropsTableItem.flagsS1, 
                                ModelManagerPreloadedPropsTableItem.flagsV1, 
                                PRELOADED_FLAG1_EAT_EVENT_B, 
                                value);
            }
            
            //値の変更があれば、Modifiedにする。
            if( isModified == true) {
                // Only an actual change dirties the table.
                this.preloadedPropsTableModified = true;
            }
        } finally {
            mAutoLocker.unlock();
        }
    }

    /**
     * modelIndex で指定された Modelの プリロードドプロパティを削除する
     * 
     * @param propNameArg  削除したい プロパティの名前 "!type" プロパティは削除出来ない
     * @param modelIndex   プロパティを削除したい オブジェクトのmodelIndex
     */
    protected void deletePreloadedProperty(String propNameArg, int modelIndex) { 
        // Deleting is the same as setting null; !type and unknown names are ignored, so a type is
        // only cleared by destroying the model.
        if( propNameArg.equals("!version")
          || 
            propNameArg.equals("!stopPropergation")) {
            
            //nullに設定するほかに違いはない
            setPreloadedProperty(null, propNameArg, modelIndex);
        } 
    }

    /**
     * modelIndex で指定された Modelの プリロードドプロパティの名前をすべて列挙
     * 
     * @param modelIndex   プロパティを知りたい オブジェクトのmodelIndex
     * @return             持っているプリロードドプロパティを配列にして返す
     */
    protected List<String> getAllPreloadedPropertyNames(int modelIndex) { 
        List<String> propNamesList = null;
        mAutoLocker.lock();
        try {
            final ModelManagerPreloadedPropsTableItem modelPropsItem = 
                new ModelManagerPreloadedPropsTableItem(
                    this.preloadedPropsTable.getByteArray(),
                    this.preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE*modelIndex);
            
            propNamesList = new ArrayList<String>();
            // Names are listed in a fixed order: !type unless the slot is destroyed, !version when
            // non-zero, and !stopPropergation when its S bit is set, whatever its value bit holds.
            if( 0xFFFF != modelPropsItem.get(ModelManagerPreloadedPropsTableItem.typeIndex)) {
                propNamesList.add("!type");
            }
            
            if( modelPropsItem.get(ModelManagerPreloadedPropsTableItem.version) != 0) {
                propNamesList.add("!version");
            }
            
            short flagsS1 = modelPropsItem.get(ModelManagerPreloadedPropsTableItem.flagsS1);
            if( (flagsS1 & PRELOADED_FLAG1_EAT_EVENT_B)!=0) {
                propNamesList.add("!stopPropergation");
            }
        } finally {
            mAutoLocker.unlock();
        }
        
        return propNamesList;
    }
    
    //------------------------------------------------------------
    // undo関係
    //
        
    /**
     * undoPointRecord 以降のレコードに記録されているモデルを destroyする。
     */
    private void destroyModelsInUndoTable(int undoPointRecord)
    {
        // The record count is (undo table length − header size) / item size, and every record from
        // undoPointRecord to the end has its model destroyed.
        final int totalRecordNum = (undoTable.getLength()-UndoTableHeader.SIZE)/UndoTableItem.SIZE;
        byte[] undoTableAS = undoTable.getByteArray();
        UndoTableItem undoItem = new UndoTableItem(undoTableAS, 0); //仮の位置で構造を取得
        for(int i=undoPointRecord; i<totalRecordNum; ++i) {
            undoItem.reposition(UndoTableHeader.SIZE + i*UndoTableItem.SIZE);
            final int modelIndex = undoItem.get(UndoTableItem.dataModel);
            Model model = modelList.get(modelIndex);
            // A model with no instance is destroyed straight from the table; otherwise the
            // instance's destroy() is called.
            if( model == null) {
                this.destroyModel(modelIndex);
            } else {
                model.destroy();
            }
        }
    }
    
    /**
     * modelIndex のモデルのメモリーを開放し、isIncludeAll なら子のmodelも開放する。
     */
    public void purgeModelMemory(int modelIndex, boolean isIncludeAll)
    {
        mAutoLocker.lock();
        try {
            // Memory is freed only through instances; models never created are skipped.
            Model model = modelList.get(modelIndex);
            if(model!=null) model.freeUpMemory();
            
            if(isIncludeAll) {
                // With isIncludeAll the children are walked from firstChild along nextSibling,
                // recursing into each subtree; the lock is reentrant, so the nested calls take it
                // again without blocking.
                int childModelIndex = getModelItem(modelIndex).get(ModelTableItem.firstChild);
                while(-1 != childModelIndex) {
                    // nextSibling is read from the child after its whole subtree has been purged.
                    purgeModelMemory(childModelIndex, isIncludeAll);
                    childModelIndex = getModelItem(childModelIndex).get(ModelTableItem.nextSibling);
                }
            }
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * 修正されたモデルを、次の保存のために覚える。
     */
    public void rememberModelContentModified(Model model)
    {
        mAutoLocker.lock();
        try {
            // The set is created on first use and holds each ID once; ensureSavedCore saves the
            // listed models and then clears it.
            if(modifiedModels==null) modifiedModels = new HashSet<Integer>();
            modifiedModels.add(model.getModelID());
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    //
    // Version Info.
    //
    
    public void addUsedVersionInfo(Model model)
    {
        String type = model.getModelType();
        int version = model.getVersion();
        
        // Version 0 means an unversioned model and is not recorded.
        if( version == 0) {
            return ;
        }
        
        // 初回の場合にインスタンスを作成.
        if( this.versionInfoDictionary == null) {
            this.versionInfoDictionary = new HashMap<String, Set<Integer>>();
            this.versionInfoDictionaryModified = true;
        }
        
        // モデル単位の情報を取得.
        Set<Integer> set = this.versionInfoDictionary.get(type);
        if( set == null) {
            set = new HashSet<Integer>();
            this.versionInfoDictionary.put( type, set);
            this.versionInfoDictionaryModified = true;
        }
        
        // バージョンを追加.
        if( set.add(version) == true) {
            this.versionInfoDictionaryModified = true;
        }
    }
    
    /**
     * 使用されている Modelが持っているバージョンNoの情報を保持する Mapを設定する。
     * @param value 設定する Map
     */
    public void setUsedVersionInfo(Map<String, Set<Integer>> value)
    {
        // The given map is stored as the dictionary and always marked modified; passing null makes
        // the next save delete any stored version info.
        this.versionInfoDictionary = value;
        this.versionInfoDictionaryModified = true;
    }
    
    /**
     * 使用されている Modelが持っているバージョンNoの情報を保持する Mapを取得する。
     * @return 使用されているバージョンNoの情報を保持する Map
     */
    public Map<String, Set<Integer>>getUsedVersionInfo()
    {
        // Callers get a read-only view, or an empty map while none exists.
        return (this.versionInfoDictionary == null) ? Collections.emptyMap() : Collections.unmodifiableMap(this.versionInfoDictionary);
    }
    
    
    //------------------------------------------------------------
    // from IModelManager
    //

    /**
     * モデルマネージャーを終了する。
     */
    public void close()
    {
        // close and destruct are the same: the StateData is destroyed and every table dropped.
        destruct();
    }
    
    
    /**
     * モデルを取得する。
     * 
     * <p>
     * モデルが内部キャッシュに生成済みであれば、その生成済みモデルを返し、
     * まだ生成されていなければ、モデルを生成して内部キャッシュに記憶して、そのモデルを返す。
     * 
     * @param modelIDArg モデルのID
     * @return モデル
     */
    public IModel getModelByID(int modelIDArg)
    {
        mAutoLocker.lock();
        try {
            return getModel(modelIDArg);
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * モデルを子モデルとしてparentModelIDの最後の子として追加する。
     * 
     * <p>
     * 子モデルが他の親を持っている場合は、先にその親から取り除く。
     *
     * @param childModelID 子モデルID
     * @param parentModelID 親モデルID
     * @see removeModelFromParent
     */
    public void addChildModel(int childModelID, int parentModelID)
    {
        mAutoLocker.lock();
        try {
            // Children form a doubly linked list under the parent, with firstChild and lastChild
            // on the parent and prevSibling and nextSibling on each child; appending touches only
            // the old last child.
            final ModelTableItem parentItem =         getModelItem(parentModelID);
            final ModelTableItem childItem  =         getModelItem(childModelID);
            int                  currentParentID = childItem.get(ModelTableItem.parent);
            
            // The child is first unlinked from any current parent; a child already under this same
            // parent is therefore moved to the end.
            if( -1 != currentParentID) { //現在の親からモデルを抜く。
                removeModelFromParent(childModelID);
            }
            
            // getModel creates the parent's instance if needed, so childModelAdded can be called
            // on it once the links are in place.
            final Model parentModel = getModel(parentModelID);
            final int lastChildID = parentItem.get(ModelTableItem.lastChild);
            
            // For an empty parent the child becomes both first and last; its own sibling links are
            // not written here, and the unlink above leaves them at -1.
            if( -1 == lastChildID) {
                parentItem.set(ModelTableItem.firstChild, childModelID);
                parentItem.set(ModelTableItem.lastChild,  childModelID);
                childItem.set(ModelTableItem.parent, parentModelID);
            } else {
                final ModelTableItem lastChildItem = getModelItem(lastChildID);
                lastChildItem.set(ModelTableItem.nextSibling, childModelID);
                childItem.set(ModelTableItem.prevSibling, lastChildID);
                childItem.set(ModelTableItem.parent, parentModelID);
                parentItem.set(ModelTableItem.lastChild, childModelID);
            }
            modelTableModified = true;
            
            // The parent is notified only after the table links are complete.
            parentModel.childModelAdded(childModelID);
        } finally {
            mAutoLocker.unlock();
        }
    }

    /**
     * モデルを子モデルとしてparentModelIDの、nextChildModelIDの子モデルの一つ前に追加する。
     * nextChildModelID が -1 の場合は最後の子として追加する。
     * 渡した nextChildModelID が、parentModelのchildでない場合は何もしない。
     * 
     * <p>
     * 子モデルが他の親を持っている場合は、先にその親から取り除く。
     * 
     * @param childModelID 子モデルID
     * @param parentModelID 親モデルID
     * @param nextChildModelID 一つ後の兄弟モデルID
     * @see removeModelFromParent
     */
    public void insertChildModel(int childModelID, int parentModelID, int nextChildModelID)
    {
        mAutoLocker.lock();
        try {
            // -1 as the next sibling means append, which addChildModel handles.
            if(-1 == nextChildModelID) {
                addChildModel(childModelID, parentModelID);
                return;
            }
            
            final ModelTableItem nextChildItem = getModelItem(nextChildModelID);
            // If the given next sibling is not a child of this parent, nothing changes, not even
            // the child's current parent.
            if(nextChildItem.get(ModelTableItem.parent) != parentModelID) {
                return;
            }
            
            final ModelTableItem childItem  = getModelItem(childModelID);
            int                  currentParentID = childItem.get(ModelTableItem.parent);
            
            if( -1 != currentParentID) { //現在の親からモデルを抜く。
                removeModelFromParent(childModelID);
            }
            
            final Model parentModel = getModel(parentModelID);
            
            // The child is spliced in before nextChildModelID: the previous sibling, or the
            // parent's firstChild when there is none, now points at the child. Children A, C with
            // next C give A, B, C; with next A the parent's firstChild becomes B.
            int prevSiblingID = nextChildItem.get(ModelTableItem.prevSibling);
            if( -1 != prevSiblingID) {
                getModelItem( prevSiblingID).set(ModelTableItem.nextSibling, childModelID);
            } else {
                getModelItem(parentModelID).set(ModelTableItem.firstChild, childModelID);
            }
            
            nextChildItem.set(ModelTableItem.prevSibling, childModelID);
            childItem.set(ModelTableItem.prevSibling, prevSiblingID);
            childItem.set(ModelTableItem.nextSibling, nextChildModelID);
            childItem.set(ModelTableItem.parent, parentModelID);
            modelTableModified = true;
            
            parentModel.childModelAdded(childModelID);
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * modelID のモデルを親モデルの子モデル群から除外する
     * 
     * @param modelID 子モデルID
     */
    public void removeModelFromParent(int modelID)
    {
        mAutoLocker.lock();
        try {
            final ModelTableItem modelItem = getModelItem(modelID);
            
            final int parentModelID = modelItem.get(ModelTableItem.parent);
            
            if(-1 == parentModelID) { // すでに親が存在しない場合何もしない。
                return;
            }
            
            // The parent is told before any link changes, so it still sees the child in place.
            final Model parentModel = this.getModel(parentModelID);
            parentModel.childModelWillBeRemoved(modelID);
            
            final ModelTableItem parentItem = getModelItem(parentModelID);
    
            final int prevSibling = modelItem.get(ModelTableItem.prevSibling);
            final int nextSibling = modelItem.get(ModelTableItem.nextSibling);
            
            // The neighbours are joined around the removed model; at either end the parent's
            // firstChild or lastChild takes the neighbour, so removing the only child sets both to
            // -1.
            if( -1 != prevSibling) {
                getModelItem(prevSibling).set(ModelTableItem.nextSibling, nextSibling);
            } else {
                parentItem.set(ModelTableItem.firstChild, nextSibling);
            }
            
            if(-1 != nextSibling) {
                getModelItem(nextSibling).set(ModelTableItem.prevSibling, prevSibling);
            } else {
                parentItem.set(ModelTableItem.lastChild, prevSibling);
            }
            
            // The model's own links are reset, leaving it detached; firstChild and lastChild are
            // kept, so its subtree moves with it.
            modelItem.set(ModelTableItem.parent, -1);
            modelItem.set(ModelTableItem.prevSibling, -1);
            modelItem.set(ModelTableItem.nextSibling, -1);
            modelTableModified = true;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * modelIDで指定したモデルを, この文書から破棄する。
     * 子孫のモデルも同じように破棄すると同時に、親からも外す。
     */
    protected void destroyModel(int modelID)
    {
        mAutoLocker.lock();
        try {
            // A slot whose type is the 0xFFFF marker is already on the free list, so destroying it
            // again only logs an error.
            if( getPreloadedProperty("!type", modelID) == null) {
                CmLog.error("destroying a destroyed model. index = %d", modelID);
                return;
            }
            
            final ModelTableItem modelItem = getModelItem(modelID);
            
            // 親の子モデルリストから抜ける。
            if( -1 != modelItem.get(ModelTableItem.parent)) {
                // The parent link is cut first, so the parent's child list no longer names this
                // model.
                removeModelFromParent(modelID);
            }
            
            //子モデル群を破棄する。
            int childModelID = modelItem.get(ModelTableItem.firstChild);
            // Children are destroyed depth first, and nextSibling is read before each one is
            // destroyed, because destroying a child unlinks it and resets its sibling link. The
            // shared view is pointed at each child in turn and afterwards back at modelID.
            while( -1 != childModelID) {
                repositionModelItem(modelItem, childModelID);
                final int nextChild = modelItem.get(ModelTableItem.nextSibling);
                
                final Model childModel = modelList.get(childModelID);
                if( childModel == null) {
                    destroyModel( childModelID);
                } else {
                    childModel.destroy();
                }
                
                childModelID = nextChild;
            }
            
            //キャッシュから外す。
            if(modelList.get(modelID)!=null) modelList.set(modelID, null);
    
            //プロパティをリセットする
            workOnPreloadedPropsDataWhenDestroyModel(modelID);
            
            //捨て山はmodelTableにある。
            repositionModelItem(modelItem, modelID);

            // 保存されていたことがあるモデルの場合その情報を捨てる必要がある。
            if( -1L != modelItem.get(ModelTableItem.dataPosition)) {
                // The stored data of a previously saved model is not freed at once; its position
                // is queued for deletion at the start of the next save and the record's position
                // reset to -1.
                if (deletedModelDataList == null) {
                    deletedModelDataList = new ArrayList<Long>();
                }
                deletedModelDataList.add(modelItem.get(ModelTableItem.dataPosition));
                modelItem.set(ModelTableItem.dataPosition, -1L);
                modelTableModified = true;
            }

            // もし保存予定のモデルだったら、削除。
            if(modifiedModels!=null) modifiedModels.remove(modelID);
            
            // The slot is pushed onto the free list with all links cleared and nextSibling
            // pointing at the old top. If the top is 7 and model 3 is destroyed, model 3's
            // nextSibling becomes 7 and boneyardTopIndex becomes 3.
            ModelTableHeader postHeader = new ModelTableHeader(this.modelTable.getByteArray(), 0);
            
            modelItem.set(ModelTableItem.parent, -1);
            modelItem.set(ModelTableItem.firstChild, -1);
            modelItem.set(ModelTableItem.lastChild, -1);
            modelItem.set(ModelTableItem.prevSibling, -1);
            modelItem.set(ModelTableItem.nextSibling, postHeader.get(ModelTableHeader.boneyardTopIndex));
            postHeader.set(ModelTableHeader.boneyardTopIndex, modelID);
            modelTableModified = true;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * 型を指定して新しいモデルを生成して返す。
     */
    @Override
    public IModel newModel(String modelTypeArg)
    {
        // A null type is rejected with MD0024 before the lock is taken.
        if(modelTypeArg == null) {
            throw new CmException("MD0024", "typeID must not be null");
        }
        
        mAutoLocker.lock();
        try {
            final ModelTableHeader header           = new ModelTableHeader(modelTable.getByteArray(), 0);
            final Model            model;
            int                    modelIndex;

            // A free-list slot is reused when one exists; otherwise a fresh record with
            // dataPosition and every link at -1 is appended, taking index modelList.size(), which
            // equals the table's record count.
            int boneyardIndex = header.get(ModelTableHeader.boneyardTopIndex);
            if( -1 == boneyardIndex) {
                modelIndex = modelList.size();
                ModelTableItem newItem = new ModelTableItem(new byte[ModelTableItem.SIZE], 0);
                newItem.set(ModelTableItem.dataPosition, -1L);
                newItem.set(ModelTableItem.parent, -1);
                newItem.set(ModelTableItem.firstChild, -1);
                newItem.set(ModelTableItem.lastChild, -1);
                newItem.set(ModelTableItem.nextSibling, -1);
                newItem.set(ModelTableItem.prevSibling, -1);
                modelTable.appendBytes(newItem.getData());
                modelTableModified = true;
            } else {
                modelIndex = boneyardIndex;
                //捨て山から一つ目をとる。
                final ModelTableItem modelItem = getModelItem(boneyardIndex);
                // The free list is popped: the header takes the slot's nextSibling as the new top
                // and the slot's link is reset; a reused slot already has dataPosition -1 from
                // when it was destroyed.
                header.set(ModelTableHeader.boneyardTopIndex, modelItem.get(ModelTableItem.nextSibling));
                modelItem.set(ModelTableItem.nextSibling, -1);
                modelTableModified = true;
            }
            
            model = generateModel(modelTypeArg, modelIndex);
            // A reused index already has a cache slot; a new index is appended at the end.
            if( modelIndex < modelList.size()) {
                modelList.set(modelIndex, model);
            } else {
                modelList.add(model);
            }
            
            // Writing the preloaded-props record gives the model its type and resets version and
            // flags, also for a reused slot.
            workOnPreloadedPropsDataWhenNewModel(modelIndex, modelTypeArg);
            
            return model;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * 他のモデルマネージャーからモデルをインポートする
     * 
     * <p>
     * context から srcModel に対応するこのモデルマネージャーのモデルを得る。
     * isRecursiveがtrueの場合は、子モデルもすべてインポートする。
     * 
     * @param srcModel import元のモデル
     * @param isRecursive 再帰的にimportするか
     * @param context インポートのコンテキスト
     * @return このモデルマネージャーのモデル
     */
    public IModel importModel(IModel srcModel, boolean isRecursive, ModelManagerImportContext context)
    {
        // A null source is rejected with MD0025 before the lock is taken.
        if(srcModel == null) {
            throw new CmException("MD0025", "srcModel must not be null");
        }
        // The context supplies the destination model for each source model; this method only
        // rebuilds the parent and child links among them.
        mAutoLocker.lock();
        try {
            // 親の import
            final IModel destModel = context.getDestModelCorrespondingTo(srcModel);
            
            // 再帰的にimport.
            if( isRecursive) {
                // Children are imported depth first and appended in source order, so the
                // destination subtree keeps the sibling order of the source.
                IModel childModel = srcModel.getFirstChild();
            
                while(childModel != null) {
                    IModel newChildModel = importModel(childModel, true, context);
                    // Each imported child is appended under the destination parent through
                    // addChildModel, which first detaches it from any earlier parent.
                    this.addChildModel(newChildModel.getModelID(), destModel.getModelID());
                    childModel = childModel.getNextSibling();
                }
            }
            return destModel;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * 他のモデルマネージャーから複数のモデルをインポートする
     * 
     * @param srcModels import元のモデル
     * @param isRecursive 再帰的にimportするか
     * @param context インポートのコンテキスト
     * @return このモデルマネージャーのモデルのリスト
     */
    public List<IModel> importModels(
             List<IModel> srcModels, 
             boolean isRecursive, 
             ModelManagerImportContext context) {
        
        mAutoLocker.lock();
        try {
            // An empty input gives a new empty list; otherwise the results match the input order
            // one to one.
            if( srcModels.size() == 0) {
                return new ArrayList<IModel>();
            }
            
            final List<IModel> destModels = new ArrayList<IModel>(srcModels.size());
            for( IModel modelToLink : srcModels) {
                IModel r = importModel(modelToLink, isRecursive, context);
                destModels.add(r);
            }
            return destModels;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    
    /**
     * root モデルを返す。無ければnull
     */
    @Override
    public IModel getRootModel()
    {
        mAutoLocker.lock();
        try {
            // -1 in treeRootIndex means there is no root; otherwise the root instance is created
            // on demand.
            int rootModelID = new ModelTableHeader(this.modelTable.getByteArray(), 0).get(ModelTableHeader.treeRootIndex);
            return (-1 == rootModelID) ? null : getModel(rootModelID);
        } finally {
            mAutoLocker.unlock();
        }
    }

    /**
     * Returns only the raw index, without creating an instance, for the cleanup walk.
     */
    private int getRootModelOfTree()
    {
        return new ModelTableHeader(this.modelTable.getByteArray(), 0).get(ModelTableHeader.treeRootIndex);
    }
    
    /**
     * モデルマネージャーの root モデルを別のモデルにおきかえる。
     * 
     * <p>
     * 現在のroot モデルは破棄しない。新しいroot モデルが親を持っていれば、その親から外す。
     * 
     * @param newRootModel 新しいroot
     * 
     * @return 旧 root モデルを返す。無ければnull
     */
    @Override
    public IModel replaceRootModel(IModel newRootModel)
    {
        mAutoLocker.lock();
        try {
            int newRootIndex = -1;
            // A null newRootModel clears the root by storing -1.
            if( null != newRootModel) {
                newRootIndex = newRootModel.getModelID();
                // 他の場所にアタッチされていたら外す。
                if( -1 != getModelItem(newRootIndex).get(ModelTableItem.parent)) {
                    removeModelFromParent(newRootIndex);
                }
            }
            
            ModelTableHeader header = new ModelTableHeader(this.modelTable.getByteArray(), 0);
            int oldRootIndex = header.get(ModelTableHeader.treeRootIndex);
            // The header is written only when the index actually changes; the old root is neither
            // destroyed nor detached.
            if( oldRootIndex != newRootIndex) {
                header.set(ModelTableHeader.treeRootIndex, newRootIndex);
                modelTableModified = true;
            }
            
            // The old root is returned even when it is the same model as the new one.
            return (-1 == oldRootIndex) ? null : getModel(oldRootIndex);
        } finally {
            mAutoLocker.unlock();
        }
    }

    //------------------------------------------------------------
    // undo関係
    //

    
    /**
     * モデル型名にそのModelのUndoを処理するIUndoPerformerオブジェクトを登録する。
     * undoPerformer が null の場合は登録を外す。
     * 
     * @param modelType モデル型名
     * @param undoPerformer UndoPerformerオブジェクト
     */
    public void registerUndoPerformer(String modelType, IUndoPerformer undoPerformer)
    {
        // The map is created on first registration and holds one performer per type name, so a
        // later registration replaces the earlier one.
        if(undoPerformerDictionary == null) {
            undoPerformerDictionary = new HashMap<String, IUndoPerformer>();
        }
        
        if(undoPerformer == null) {
            undoPerformerDictionary.remove(modelType);
        } else {
            undoPerformerDictionary.put(modelType, undoPerformer);
        }
    }
    
    /**
     * undoTable 全レコードのUndoデータにおいてバージョンチェックを行う。
     * 
     * @return 全レコードにおいてバージョンチェックが成功すればtrue
     */
    @Override
    public boolean checkUndoVersion()
    {
        mAutoLocker.lock();
        try {
            // Every record is checked, including redo records past the current index; the first
            // false stops the loop, and a type with no registered performer also counts as a
            // failure.
            final int totalRecordNum = (undoTable.getLength()-UndoTableHeader.SIZE)/UndoTableItem.SIZE;
            UndoTableItem undoItem = new UndoTableItem(undoTable.getByteArray(), 0); //仮の位置で構造を取得
            for(int i=0; i<totalRecordNum; ++i) {
                undoItem.reposition(UndoTableHeader.SIZE + i*UndoTableItem.SIZE);
                final int modelIndex = undoItem.get(UndoTableItem.dataModel);
                if (!callUndoPerformerForCheckVersionWithModelIndex( modelIndex)) return false;
            }
        } finally {
            mAutoLocker.unlock();
        }

        return true;
    }
    
    /**
     * modelをundoTableに登録する。後のレコードがあったら消す。
     * 
     * @param undoModel undo 開始モデル
     */
    public void addUndo(IModel undoModel)
    {
        // Models of another manager are rejected with a log entry, because their IDs index a
        // different model table.
        if( this != undoModel.getModelManager()) {
            CmLog.error("invalid undoModel in addUndo()");
            return;
        }
        
        addUndoModel(undoModel.getModelID());
    }
    
    /**
     * undoTableに登録する。後のレコードがあったら消す。
     * 
     * @param undoModelIndex undo 開始モデルのindex
     */
    private void addUndoModel(int undoModelIndex)
    {
        mAutoLocker.lock();
        try {
            // Adding an undo point discards any redo records first. With 5 records and current
            // index 3, the models of records 3 and 4 are destroyed, the table is cut to 4 records,
            // slot 3 gets the new model and the current index becomes 4.
            final UndoTableHeader header = new UndoTableHeader(undoTable.getByteArray(), 0);
            final int currentUndoIndex = header.get(UndoTableHeader.currentUndoIndex);
            destroyModelsInUndoTable(currentUndoIndex);
    
            // 新しいUNDOPointを追加する。
            undoTable.setLength(UndoTableHeader.SIZE+(currentUndoIndex+1)*UndoTableItem.SIZE);
            
            final UndoTableItem newItem = new UndoTableItem(new byte[UndoTableItem.SIZE], 0);
            // The record stores only the model index; the model's type later selects the
            // performer.
            newItem.set(UndoTableItem.dataModel, undoModelIndex);
            System.arraycopy(
                newItem.getData(), 0, undoTable.getByteArray(), UndoTableHeader.SIZE+currentUndoIndex*UndoTableItem.SIZE, UndoTableItem.SIZE); //重ね書き
            
            // The header view is pointed at the table's current byte array again after the length
            // change, before the new index is written.
            header.reposition(undoTable.getByteArray(), 0);
            header.set(UndoTableHeader.currentUndoIndex, currentUndoIndex+1);
            
            undoTableModified = true;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * 入っているundo情報を破棄する。
     */
    @Override
    public void clearAllUndo()
    {
        mAutoLocker.lock();
        try {
            final int totalRecordNum = (undoTable.getLength()-UndoTableHeader.SIZE)/UndoTableItem.SIZE;
            // An empty table already has index 0, so nothing is written.
            if( 0 == totalRecordNum) { //初期化済みだから何もする必要はない。
                return;
            }
            //記録されているモデルを破棄して初期化する。
            this.destroyModelsInUndoTable(0);
    
            // All records are dropped after their models were destroyed, so undo and redo both
            // become unavailable.
            undoTable.setLength(UndoTableHeader.SIZE);
            new UndoTableHeader(undoTable.getByteArray(), 0).set(UndoTableHeader.currentUndoIndex, 0);
            undoTableModified = true;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * UNDOできるかを返す。
     * 
     * @return UNDOできるかを返す
     */
    @Override
    public boolean canUndo()
    {
        mAutoLocker.lock();
        try {
            final UndoTableHeader header = new UndoTableHeader(undoTable.getByteArray(), 0);
            // Undo is possible while at least one record lies before the current index.
            return header.get(UndoTableHeader.currentUndoIndex)>0;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * REDOできるかを返す。
     * 
     * @return REDOできるかを返す
     */
    @Override
    public boolean canRedo()
    {
        mAutoLocker.lock();
        try {
            final int totalRecordNum = (undoTable.getLength()-UndoTableHeader.SIZE)/UndoTableItem.SIZE;
            final UndoTableHeader header = new UndoTableHeader(undoTable.getByteArray(), 0);
            // Redo is possible while records remain at or after the current index.
            return header.get(UndoTableHeader.currentUndoIndex)<totalRecordNum;
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    
    /**
     * UNDOをさせる。
     * 
     * <p>
     * カレントを一つ下げて、そのレコードのモデルの型に登録された IUndoPerformer を呼び出す。
     */
    @Override
    public void undo()
    {
        final int modelIndex;
        
        mAutoLocker.lock();
        try {
            final UndoTableHeader header = new UndoTableHeader(undoTable.getByteArray(), 0);
            final int currentUndoIndex = header.get(UndoTableHeader.currentUndoIndex);
    
            // At index 0 there is nothing to undo.
            if( currentUndoIndex <= 0) {
                return;
            }
            
            final UndoTableItem currentUndoItem = 
                new UndoTableItem(undoTable.getByteArray(), UndoTableHeader.SIZE + (currentUndoIndex-1)*UndoTableItem.SIZE);
            
            // Undo applies the record just before the current index; the index is lowered first,
            // and the performer is called only after the lock has been released.
            modelIndex = currentUndoItem.get(UndoTableItem.dataModel);
            //各モデルのundo処理に任せるが、事前にカレントを下げておく。
            header.set(UndoTableHeader.currentUndoIndex, currentUndoIndex-1);
    
            undoTableModified = true;
        } finally {
            mAutoLocker.unlock();
        }
        
        // If no performer is registered for the model's type, nothing happens beyond the index
        // change.
        callUndoPerformerWithModelIndex( modelIndex, true);
    }

    /**
     * REDOをさせる。
     * 
     * <p>
     * カレントのレコードのモデルの型に登録された IUndoPerformer を呼び出し、カレントを一つ上げる。
     * 
     * @see undo
     */
    @Override
    public void redo()
    {
        final int modelIndex;
        
        mAutoLocker.lock();
        try {
            final int totalRecordNum = (undoTable.getLength()-UndoTableHeader.SIZE)/UndoTableItem.SIZE;
    
            final UndoTableHeader header = new UndoTableHeader(undoTable.getByteArray(), 0);
            final int currentUndoIndex = header.get(UndoTableHeader.currentUndoIndex);
    
            if( currentUndoIndex >= totalRecordNum) { //もうredoするものがない。
                return;
            }
            
            final UndoTableItem currentUndoItem = 
                new UndoTableItem(undoTable.getByteArray(), UndoTableHeader.SIZE + currentUndoIndex*UndoTableItem.SIZE);
            
            // Redo applies the record at the current index and then moves past it: with index 2 of
            // 4 records, record 2 is redone and the index becomes 3.
            modelIndex = currentUndoItem.get(UndoTableItem.dataModel);
            header.set(UndoTableHeader.currentUndoIndex, currentUndoIndex+1);
            
            undoTableModified = true;
        } finally {
            mAutoLocker.unlock();
        }
        callUndoPerformerWithModelIndex( modelIndex, false);
    }
    
    /**
     * UndoPerformerに performUndoOrRedo をさせる。
     * 
     * @param model undo/redo の対象となるIModel
     * @param undo undo: true   redo: false
     * 
     * @see IUndoPerformer#performUndoOrRedo
     */
    public void callUndoPerformer(IModel model, boolean undo)
    {
        if( model.getModelManager() != this) {
            CmLog.error("invalid model in callUndoPerformer()");
            return;
        }
        
        // Only models of this manager are passed on; for any other, an error is logged and nothing
        // runs.
        callUndoPerformerWithModelIndex( model.getModelID(), undo);
    }
    
    private void callUndoPerformerWithModelIndex(int modelIndex, boolean undo)
    {
        // The performer is looked up by the type name in the preloaded-props record and then
        // called with the model instance, which is created if needed; with no dictionary or no
        // entry for the type, nothing runs.
        IUndoPerformer undoPerformer  = (undoPerformerDictionary!=null) ?
            undoPerformerDictionary.get((String) getPreloadedProperty("!type", modelIndex)) : null;

        if(undoPerformer!=null) undoPerformer.performUndoOrRedo(getModel(modelIndex), undo);
    }
    
    /**
     * UndoPerformerに checkUndoModelVersion をさせる。
     * 
     * @param undoModel チェック対象のIModel
     * @see IUndoPerformer#checkUndoModelVersion
     */
    public boolean callUndoPerformerForCheckVersion(IModel undoModel)
    {
        if( undoModel.getModelManager() != this ) {
            CmLog.error("invalid model in callUndoPerformerForCheckVersion()");
            return false;
        }

        return callUndoPerformerForCheckVersionWithModelIndex( undoModel.getModelID() );
    }
    
    private boolean callUndoPerformerForCheckVersionWithModelIndex(int modelIndex)
    {
        // False is returned when no performer is registered for the type, so checkUndoVersion
        // fails for such a record.
        boolean isUndoForwardable = false;
        IUndoPerformer undoPerformer  = (undoPerformerDictionary!=null) ?
            undoPerformerDictionary.get((String) getPreloadedProperty("!type", modelIndex)) : null;
            
        if( undoPerformer!=null) isUndoForwardable = undoPerformer.checkUndoModelVersion( getModel( modelIndex ));
        return isUndoForwardable;
    }
    

    //------------------------------------------------------------
    // 
    
    /**
     * 現在のModelManagerのデータを整理する。
     * 
     * <p>
     * 文書からのリンクがもはやなくなったモデルや、Undoのリンクのなくなったモデルなどを破棄して、
     * データを掃除する。
     * 
     * @param context クリーンアップの状況保存のためのコンテキスト
     */
    public void cleanupModels(ModelManagerCleanupContext context)
    {
        mAutoLocker.lock();
        try {
            // Cleanup is a mark-and-sweep pass: models reachable from the root through children or
            // through references the models report are marked undestroyable, free-list slots are
            // marked too, and unmarked slots are destroyed before a full save and a StateData
            // cleanup. The single view starts with a null array and is re-pointed before each
            // read.
            ModelTableItem modelItem = new ModelTableItem(null, 0);
    
            final int maxModelCount = (modelTable.getLength()-ModelTableHeader.SIZE)/ModelTableItem.SIZE;
            context.readyWithModelCount(maxModelCount);
            
            Model model;
            
            // undo table のお掃除
            clearAllUndo();
            
            // 捨て山のモデルは破棄対象から外す。
            int boneyardModelIndex = new ModelTableHeader(modelTable.getByteArray(), 0).get(ModelTableHeader.boneyardTopIndex);
            // Free-list slots are marked first so the sweep does not destroy them a second time;
            // the walk follows nextSibling from boneyardTopIndex until -1.
            while(-1 != boneyardModelIndex) {
                context.setModelUndestroyable(boneyardModelIndex);
                repositionModelItem( modelItem, boneyardModelIndex);
                boneyardModelIndex = modelItem.get(ModelTableItem.nextSibling);
            }
            
            //modelTree のお掃除
            int rootIndex = getRootModelOfTree();
            // Without a root nothing is reached from the tree, so only free-list slots start out
            // marked.
            if( -1 != rootIndex) { //clean up from the root
                cleanupModelWithSubTree( rootIndex, context);
            }
            
            // 破棄対象の親からは外す
            int i;
            // A kept model whose parent is not kept is detached, so it survives while the parent
            // it hung under is destroyed.
            for( i = 0; i<maxModelCount; ++i) { //すべてのmodelを見ていく。
                if( context.isModelUndestroyable(i) == true) {
                    repositionModelItem( modelItem, i);
                    int parent = modelItem.get(ModelTableItem.parent);
                    if( (-1 != parent) && (context.isModelUndestroyable(parent) == false)) {
                        this.removeModelFromParent( i);
                    }
                }
            }
            
            // 親を持つモデルは破棄対象から外す
            for( i = 0; i<maxModelCount; ++i) {
                // Unmarked models that still have a parent are not destroyed directly in the
                // sweep; only parentless unmarked models are, and destroyModel takes their
                // descendants with them.
                if( context.isModelUndestroyable(i) == false) {
                    repositionModelItem( modelItem, i);
                    int parent = modelItem.get(ModelTableItem.parent);
                    if( -1 != parent) {
                        context.setModelUndestroyable(i);
                    }
                }
            }
            
            // destroy models
            for( i = 0; i<maxModelCount; ++i) { //すべてのmodelを見ていく。
                // Each remaining slot is destroyed through its instance if one exists, otherwise
                // straight from the table.
                if( context.isModelUndestroyable(i) == false) {
                    model = modelList.get(i);
                    if( model == null) {
                        this.destroyModel( i);
                    } else {
                        model.destroy();
                    }
                }
            }
            
            //保存
            this.ensureSavedCore(context);
            //stateData を整理する
            stateData.cleanup();
        } finally {
            mAutoLocker.unlock();
        }
    }

    private void cleanupModelWithSubTree(int modelIndex, ModelManagerCleanupContext context)
    {
        // The mark doubles as the visited flag, so references that form cycles are followed only
        // once.
        if(context.isModelUndestroyable(modelIndex)) {
            return; // すでに見に行った先だから、これ以上追わない。
        }

        context.setModelUndestroyable(modelIndex);
                
        // 未生成で、スキップ可能な型のモデルは cleanupModel を呼ばない。
        boolean notContext = false;
        // An uncreated model whose type is listed as skippable is marked but not instantiated; no
        // references are collected for it, while its children are still walked.
        if( modelList.get(modelIndex) == null) {
            String type = (String) getPreloadedProperty("!type", modelIndex);
            List<String> cleanupSkippableModelTypes = context.getSkippableModelTypes();
            if((cleanupSkippableModelTypes != null) && cleanupSkippableModelTypes.contains(type)) {
                notContext = true;
            }
        }
        if( notContext == false) {
            // cleanupModel reports the models it refers to through context.getRefModels(), which
            // the next step consumes.
            getModel( modelIndex).cleanupModel( context);
        }

        // IModelが参照したその他すべてのモデルをトラックする。
        List<IModel>  traceModelList = new ArrayList<IModel>(context.getRefModels());
        // The reported references are copied and the shared list cleared before recursing, because
        // the recursive calls fill that same list.
        context.getRefModels().clear();
        for(IModel traceModel : traceModelList) {
            cleanupModelWithSubTree(traceModel.getModelID(), context);
        }
        
        ModelTableItem modelItem = getModelItem(modelIndex);
        
        // すべての子をトラックする。
        int childIndex = modelItem.get(ModelTableItem.firstChild);
        while(-1 != childIndex) {
            // Children are walked after the references; after each child's subtree is done the
            // view is moved onto that child to read its next sibling.
            cleanupModelWithSubTree(childIndex, context);
            repositionModelItem(modelItem, childIndex);
            childIndex = modelItem.get(ModelTableItem.nextSibling);
        }
    }
    
    
    /**
     * 状態をstateDataに保存する。
     * 
     * @param context 保存のコンテキスト
     */
    public void ensureSavedToStateData(ModelManagerSaveContext context)
    {
        mAutoLocker.lock();
        try {
            ensureSavedCore(context);
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * The save order matters: queued deletions first, then changed models, whose writes may move
     * their records and dirty the model table, then the model table, the side tables, the undo
     * table and the format version, and finally the StateData header and a flush.
     */
    private void ensureSavedCore(ModelManagerSaveContext context)
    {
        // まず削除予定のデータを削除
        if(deletedModelDataList!=null) {
            for(long position : deletedModelDataList) {
                this.stateData.deleteData(position);
            }
            deletedModelDataList = null;
        }

        //それから、修正状態にあるモデルのうち、インスタンスがあるものを保存する。
        if(modifiedModels!=null) {
            // Only IDs with an instance are saved, and the set is cleared in either case.
            for( int modelIndex : modifiedModels) {
                final Model model = modelList.get(modelIndex);
                if(model!=null) model.ensureSavedToStateData(context);
            }
            modifiedModels.clear();
        }
        
        //自分の管理するデータを保存する。
        StateDataHeader stateHeader = stateData.getHeader();
        if( modelTableModified) {
            long newPosition;
            if( context.isCramped()) {
                newPosition = this.stateData.writeData(modelTable, stateHeader.getModelTablePos(), modelTable.getLength());
            } else {
                newPosition = this.stateData.writeData(modelTable, stateHeader.getModelTablePos());
            }

            // A moved table updates the position in the StateData header and marks the header
            // dirty; the header itself is written once at the end.
            if(stateHeader.getModelTablePos() != newPosition) {
                stateHeader.setModelTablePos(newPosition);
                context.setStateDataHeaderModified(true);
            }
            modelTableModified = false;
        }
        
        this.saveExtraData(context);
        
        
        if( undoTableModified) {
            long newPosition;
            if( context.isCramped()) {
                newPosition = this.stateData.writeData(undoTable, stateHeader.getUndoTablePos(), undoTable.getLength());
            } else {
                newPosition = this.stateData.writeData(undoTable, stateHeader.getUndoTablePos());
            }

            if(stateHeader.getUndoTablePos() != newPosition) {
                stateHeader.setUndoTablePos(newPosition);
                context.setStateDataHeaderModified(true);
            }
            undoTableModified = false;
        }

        // The format version is written after all tables, so it matches the layout just written;
        // an upgraded version 2 file gets version 3 here.
        if( stateHeader.getFormatVersion() != this.currentStateDataVersion) {
            stateHeader.setFormatVersion( this.currentStateDataVersion);
            context.setStateDataHeaderModified(true);
        }
        
        if( context.isStateDataHeaderModified()) {
            // The header is written at most once per save, after every position and the version
            // are final, and the dirty flag is then reset.
            this.stateData.updateHeader();
            context.setStateDataHeaderModified(false);
        }
        
        // flush runs on every save, even when nothing was modified.
        stateData.flush();
    }
    
    /**
     * stateData の出力バッファを返す。
     * @return stateData から出力された byteArray
     */
    public byte[] getOnMemoryModelAsByteArray()
    {
        mAutoLocker.lock();
        try {
            return stateData.getResultBuffer();
        } finally {
            mAutoLocker.unlock();
        }
    }
    
    /**
     * lock and unlock expose the same reentrant lock, so a caller can hold it across several
     * calls, and has to unlock once for each lock.
     */
    public void lock() {
        mAutoLocker.lock();
    }
    
    public void unlock() {
        mAutoLocker.unlock();
    }
    
    //------------------------------------------------------------
    // OS lowMemory
    
    static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener
    {
        /**
         * Owner link, set to null by destruct so that later warnings do nothing.
         */
        ModelManager mOwner;

        LowMemoryListener( final ModelManager owner)
        {
            mOwner = owner;
        }
        
        void destruct()
        {
            mOwner = null;
        }

        @Override
        public void didReceiveMemoryWarning()
        {
            // A warning after destruct finds no owner and is ignored.
            if( mOwner == null) return;
            
            mOwner.lock();
            try {
                // The StateData is warned first, then each created model; the loop bound comes
                // from the model table length, which equals the size of modelList.
                mOwner.stateData.didReceiveMemoryWarning();
                
                final int maxModelCount = (mOwner.modelTable.getLength()-ModelTableHeader.SIZE)/ModelTableItem.SIZE;
                for( int i=0; i < maxModelCount; ++i) {
                    Model model = mOwner.modelList.get(i);
                    if( model != null) {
                        model.didReceiveMemoryWarning();
                    }
                }
            } finally {
                mOwner.unlock();
            }
        }
    }

}
