/*
 * Manages a container model whose "settings" property holds a map model with one settings model
 * per type, and hands out one cached accessor per type. init must run before any other method.
 * getSettings builds a missing settings model with the factory's defaults, then creates and caches
 * its accessor. The reset and replace methods remove the type's cache entry, so the next
 * getSettings builds a fresh accessor.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager {

	// モデル種別
	public static final String MODELTYPE = "settings";
	public class ModelDef {
		// モデルの定義
		public static final String OWNER_SETTINGS = "settings";
	}

	
	// モデル
	private IModel _model = null;					// コンテナ
	private  SettingsFactory _factory = null;		// 折衝窓口(内部データ生成用)
	private IModel _mapModel = null;				// 個々の設定ファイルを格納
	private Map<String, ISettings> _accessorsCache = null;	// アクセッサーのキャッシュ
	
	

	public SettingsManager() {
	}

	
	/**
	 * Reuses an existing map model. Otherwise it creates one and stamps the container with
	 * SettingsFactory.VERSION, so the version is set only when the map is new.
	 */
	public void init(IModel model, SettingsFactory factory) {
		_model = model;
		_factory = factory;
		
		_accessorsCache = new HashMap<String, ISettings>();
		_mapModel = _model.getPropertyAsModel(ModelDef.OWNER_SETTINGS);
		if ( _mapModel == null ) {
			_mapModel = _model.getModelManager().newModel(ModelDef.OWNER_SETTINGS);
			_model.setVersion( SettingsFactory.VERSION );
			_model.setProperty(ModelDef.OWNER_SETTINGS, _mapModel);
		}
	}

	
	/**
	 * Destroys every cached accessor and then clears all references; after this, no other method
	 * may be called until init runs again.
	 */
	public void destroy() {
		
		for( ISettings settings : _accessorsCache.values() ) {
			if ( settings != null ) {
				settings.destroy();
			}
		}
		_accessorsCache.clear();
		
		_model = null;
		_factory = null;
		_mapModel = null;
		_accessorsCache = null;
	}
	
	
	
	
	/**
	 * 設定ファイル(モデル）のアクセッサーを返す
	 * 未作成ならデフォルト値で作成して返す
	 * @param modelType モデル種別
	 * @return アクセッサーのインスタンス
	 */
	public ISettings getSettings(String modelType) {
		ISettings settings = _accessorsCache.get(modelType);
		if( settings != null ) {
			return settings;	// 作成ずみだったら返す
		}
		
		IModel setModel = _mapModel.getPropertyAsModel(modelType);
		// Only a type with no stored model gets defaults from the initializer; an existing model
		// is wrapped as it is.
		if ( setModel == null ) {
			setModel = _model.getModelManager().newModel(modelType);
			_factory.createSettings(modelType, setModel);
			_mapModel.setProperty(modelType, setModel);
		}
		
		// 生成
		settings = _factory.createAccessor(this, modelType, setModel);
		settings.init();
		_accessorsCache.put(modelType, settings);
		
		return settings;
	}
	
	
	/**
	 * Removes both the cached accessor and the stored model, so the next getSettings rebuilds the
	 * model with defaults.
	 */
	public void resetSettings(String modelType) {
		if(_accessorsCache.containsKey(modelType)) {
			_accessorsCache.remove(modelType);
		}
		
		_mapModel.deleteProperty(modelType);
	}
	
	
	public void resetAllSettings() {
		List<String> allPropertyNames = _mapModel.getAllPropertyNames();
		if(allPropertyNames == null)
			return;
		
		for(String propertyName : allPropertyNames) {
			if( '!' == propertyName.charAt(0) ) {
				continue;	// '!'で始まるものはメタプロパティなので無視
			}
			
			resetSettings(propertyName);
		}
	}
	
	public IModel settingsModelForType(String settingsType) {
		return _mapModel.getPropertyAsModel(settingsType);
	}
	
	// 設定モデルをすげ替える。
	public void replaceSettingsModel(IModel newSettingsModel, String settingsType) {
		// Removing the cached accessor makes the next getSettings wrap the new model instead of
		// the old one.
		_accessorsCache.remove(settingsType);
		_mapModel.setProperty(settingsType, newSettingsModel);
	}
	
}
