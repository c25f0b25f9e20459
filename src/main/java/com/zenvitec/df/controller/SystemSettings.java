/*
 * Opens a persisted settings store and hands out settings per type through a SettingsManager that
 * is bound to the model manager's root model. open() finds the state file under the private data
 * directory and tries to restore it if it exists. If restoring throws or yields nothing, it
 * creates a new state file, then builds the instance and calls init. ensureSaved and cleanup
 * forward to the model manager. close runs a cleanup, closes the manager and clears the reference.
 */
package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.io.File;

/**
 * システム設定
 */

public class SystemSettings 
{
    /**
     * Non-null only from init until close; ensureSaved, cleanup and close all dereference it, so
     * none of them may be called after close.
     */
    IModelManager _modelManager = null; 
    SettingsManager _settingsManager = null;
    
    /**
     * 設定ファイル操作用クラス。
     * 個別の設定項目を取得するためには SettingsFactory と、各設定項目用の Settings 継承クラスが必要。
     */
    protected SystemSettings(){
    }

    /**
     * 初期化
     */
    protected void init(IModelManager modelManager, SettingsFactory settingsFactory){
        _modelManager = modelManager;       
        _settingsManager = new SettingsManager();
        // Requires a non-null modelManager; the settings manager is built over its root model, so
        // init must complete before any settings accessor is used.
        _settingsManager.init(_modelManager.getRootModel(), settingsFactory);
    }
    
    /**
     * SystemSettings インスタンス生成。
     * 
     * @param name	状態ファイル名。
     * @param settingsFactory	個別の設定項目を生成するファクトリ。
     * @return 生成された SystemSettings インスタンス。
     */
    public static SystemSettings open(String name, SettingsFactory settingsFactory, Context ctx){
        // 状態ファイルの格納場所。
        File parentDir = CmUtils.getPrivateDataDirectory();
        File stateFilePath = new File(parentDir, name);
        IModelManager modelManager = null;
        try{
            // 保存済みファイルが存在する場合はそこから復元して利用する。
            // ロードに失敗した場合は初期状態ファイルを作成して利用する。
            if(stateFilePath.exists()){
                 // An exception here is only logged below, so a damaged file is handled the same
                 // way as a missing one; a null return also falls through to the creation path.
                 modelManager = ModelManagerFactory.restoreModelManager(stateFilePath);
            }
         }catch(Exception e){
             CmLog.error(e);
         }
       
         // 状態ファイルが存在しないか復帰できない場合は新設。
         if(modelManager == null){
             // Reached when the file is absent, when restore threw, or when it returned null; the
             // new manager is given the same path, so later saves go to the same file.
             modelManager = ModelManagerFactory.newModelManager(stateFilePath, "SystemSettings");
             if(modelManager == null){
                 // There is no further fallback, so a failed creation surfaces as an exception
                 // instead of returning an instance without a model manager.
                 throw new CmException("DF0001", "failed to create new state file : " + stateFilePath.getAbsolutePath());
             }
         }
         SystemSettings instance = new SystemSettings();
         instance.init(modelManager, settingsFactory);
         return instance;
    }

    /**
     * ディスクへの記録。
     */
    public void ensureSaved(ModelManagerSaveContext saveContext){
        _modelManager.ensureSavedToStateData(saveContext);
    }

    public void cleanup(ModelManagerCleanupContext cleanupContext){
        _modelManager.cleanupModels(cleanupContext);
    }

    /**
     * 終了処理。
     *
     * クリーンアップ処理を実行し、リソースを解放する。
     * このメソッド呼び出し後は、インスタンスの使用は無効。
     */
    public void close(){
        // Uses a fresh default context, so close does not depend on any context passed to an
        // earlier cleanup call.
        ModelManagerCleanupContext cleanUpContext = new ModelManagerCleanupContext();
        _modelManager.cleanupModels(cleanUpContext);
        _modelManager.close();
        _modelManager = null;
    }
    
    
    public ISettings getSettings(String settingsType) {
        return _settingsManager.getSettings(settingsType);
    }
    
    public void resetSettings(String settingsType) {
        _settingsManager.resetSettings(settingsType);
    }
    
    public void resetAllSettings()
    {
         _settingsManager.resetAllSettings();
    }
    
    public IModel settingsModelForType(String type)
    {
        return _settingsManager.settingsModelForType(type);
    }
    public void replaceSettingsModel(IModel model, String type)
    {
        _settingsManager.replaceSettingsModel(model, type);
    }
                
}
