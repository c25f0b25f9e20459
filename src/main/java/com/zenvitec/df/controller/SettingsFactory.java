/*
 * Holds two registries keyed by model type: initializers that fill a new settings model with
 * defaults, and factories that build accessors for a model. install registers both at once.
 * Exceptions from either step are logged instead of thrown.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.Map;

public class SettingsFactory {

	// バージョン定義
	public static final int VERSION = 1;
	
	
	private Map<String, IInitializer> _settingsFactoryMap = null;
	private Map<String, IFactory> _accessorFactoryMap = null;
	
	public SettingsFactory() {
		_settingsFactoryMap = new HashMap<String, IInitializer>();
		_accessorFactoryMap = new HashMap<String, IFactory>();
	}
	
	/**
	 * Replaces any earlier pair for the same type. A null initializer leaves new models unfilled,
	 * and a null factory falls back to the base Settings.
	 */
	public void install(String modelType, IInitializer settingsFactory, IFactory accessorFactory) {
		_settingsFactoryMap.put(modelType, settingsFactory);
		_accessorFactoryMap.put(modelType, accessorFactory);
	}

	
	
	/**
	 * With no initializer for the type, the model stays as given. An exception is logged and
	 * swallowed, so the model may be left partly filled.
	 */
	public void createSettings(String modelType, IModel model) {
		// 設定ファイルに相当するモデルを作成する
		try {
			IInitializer init = _settingsFactoryMap.get( modelType );
			if ( init != null ) {
				init.initSettings(model);
			}
		}
		catch ( Exception e ) {
			CmLog.error("create initial settings failed : " + modelType);
			CmLog.error( e.toString() );
		}
	}
	
	
	public ISettings createAccessor(SettingsManager manager, String modelType, IModel model) {
		ISettings settings = null;
		
		try {
			IFactory factory = _accessorFactoryMap.get( modelType );
			
			if(factory != null) {
				settings = factory.createSettings(manager, modelType, model);
			}
			else {
				// 見つけられなかった時
				// 空の Settings 設定ファイルになる(固有メソッドを持たないことになる）
				settings = new  Settings(manager, modelType, model);
			}
			// init runs here, and SettingsManager.getSettings calls init again on the result, so
			// accessors must tolerate a second init.
			settings.init();
		}
		catch ( Exception e ) {
			CmLog.error("create settings accessor failed : " + modelType);
			CmLog.error( e.toString() );
			// Returns null when the factory or init throws.
			return null;
		}
	
		return settings;
	}
	
	
	public interface IInitializer {
		public void initSettings(IModel model);
	}
	public interface IFactory {
		public ISettings createSettings(SettingsManager manager, String modelType, IModel model);
	}

}
