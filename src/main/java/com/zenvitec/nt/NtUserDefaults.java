/*
 * A process-wide wrapper around one SharedPreferences file named by _storageName, which initialize
 * creates and terminate drops, so getInstance returns null outside that span. Typed setters commit
 * each write at once, maps and lists are kept as JSON strings, and getters log storage errors and
 * fall back to the caller's default. Per-key change handlers live in a lazily built map, and the
 * instance is registered with the preferences only while that map exists. The whole store can be
 * exported to a JSON string and restored from one, with keys listed in NtUserDefaultsConstants
 * excluded or kept.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------------
//---クラス定義
//-----------------------------------------------------------------------------------
public class NtUserDefaults implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set only by initialize and cleared by terminate; a second initialize keeps the first
	 * instance and ignores its context.
	 */
	private static NtUserDefaults _defaults;
	private static final String _storageName = "UserDefaults";
	
	public static void initialize(Context context) {
		if (_defaults == null) {
			_defaults = new NtUserDefaults(context);
		}
	}
	
	public static void terminate(Context context) {
		if (_defaults != null) {
			// The preference registration must be undone before the instance is dropped, or the
			// preferences would keep calling the discarded object.
			_defaults.unregisterListener();
			_defaults = null;
		}
	}
	
	public static NtUserDefaults getInstance() {
		return _defaults;
	}

	private SharedPreferences _storage;
	private HashMap<String, CmEventListener<NtUserDefaults>> _listeners;

	private NtUserDefaults(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		_storage = context.getSharedPreferences(_storageName, 0);
	}
	
	public SharedPreferences getStorage() {
		return _storage;
	}
	
	public void setValue(String key, int value) {
		SharedPreferences.Editor editor = _storage.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}
	
	public void setValue(String key, float value) {
		SharedPreferences.Editor editor = _storage.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public void setValue(String key, boolean value) {
		SharedPreferences.Editor editor = _storage.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void setValue(String key, String value) {
		SharedPreferences.Editor editor = _storage.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void setValue(String key, Map<?, ?> value) {
		try {
			// Stored as the JSON object's text; getMapValue parses it back.
			JSONObject json = CmJson.createJsonFromMap(value);
			this.setValue(key, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new CmException("JSON Error.", e);
		}
	}
	
	public void setValue(String key, List<?> value) {
		// Lists are wrapped in an object under their own key, e.g. key "tags" with [1,2] is stored
		// as {"tags":[1,2]}; getListValue unwraps it.
		JSONObject json = new JSONObject();
		try {
			json.put(key, (JSONArray) CmJson.createJsonValue(value));
			this.setValue(key, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new CmException("JSON Error.", e);
		}
	}
	
	public int getIntValue(String key, int defaultValue) {
		try {
			return _storage.getInt(key, defaultValue);
		}
		catch(Exception e){
			CmLog.error(e);
		}
		return defaultValue;
	}
	
	public float getFloatValue(String key, float defaultValue) {
		try {
			// getFloat throws if the key was written with putInt, so the fallback reads the int
			// and converts it through CmUtils.toFloat; if that also fails, the first exception is
			// logged.
			return _storage.getFloat(key, defaultValue);
		}
		catch(Exception e){
			try {
				int cur = _storage.getInt(key, (int)defaultValue);
				return CmUtils.toFloat(cur, defaultValue);
			}
			catch(Exception e2){
				CmLog.error(e);
			}
		}
		return defaultValue;
	}
	
	public boolean getBoolValue(String key, boolean defaultValue) {
		try {
			return _storage.getBoolean(key, defaultValue);
		}
		catch(Exception e){
			CmLog.error(e);
		}
		return defaultValue;
	}
	
	public String getStringValue(String key) {
		try {
			return _storage.getString(key, null);
		}
		catch(Exception e){
			CmLog.error(e);
		}
		return null;
	}
	
	public String getStringValue(String key, String defaultValue) {
		try {
			return _storage.getString(key, defaultValue);
		}
		catch(Exception e){
			CmLog.error(e);
		}
		return defaultValue;
	}
	
	public Map getMapValue(String key) {
		// Null both when the key is missing and when reading it as a string failed.
		String jsonValue = this.getStringValue(key);
		if (jsonValue == null) {
			return null;
		}
		
		try {
			JSONObject json = new JSONObject(jsonValue);
			return CmJson.createMapFromJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public List getListValue(String key) {
		Map<?, ?> map = this.getMapValue(key);
		if (map == null) {
			return null;
		}

		// Picks the entry under the same key that setValue(List) wrapped the array in.
		return CmUtils.as(map.get(key), List.class);
	}
	
	public void removeValue(String key) {
		SharedPreferences.Editor editor = _storage.edit();
		editor.remove(key);
		editor.commit();
	}
	
	private CmEventListener<NtUserDefaults> getListenerOf(String key) {
		if (_listeners == null) {
			return null;
		}
		
		return _listeners.get(key);
	}
	
	public void addOnChangeListener(String key, ICmEventHandler<NtUserDefaults> handler) {
		// The first handler ever added builds the map and registers this instance for change
		// callbacks.
		if (_listeners == null) {
			_listeners = new HashMap<String, CmEventListener<NtUserDefaults>>();
			_storage.registerOnSharedPreferenceChangeListener(this);
		}
		
		CmEventListener<NtUserDefaults> listener = _listeners.get(key);
		if (listener == null) {
			listener = new CmEventListener<NtUserDefaults>();
			_listeners.put(key, listener);
		}
		// A key can hold several handlers, all gathered in one CmEventListener.
		listener.add(handler);
	}
	
	public void removeOnChangeListener(String key, ICmEventHandler<NtUserDefaults> handler) {
		CmEventListener<NtUserDefaults> listener = this.getListenerOf(key);
		if (listener == null) {
			return;
		}
		
		listener.remove(handler);
		// Dropping the last handler of a key removes the key; dropping the last key unregisters
		// and nulls the map, so a later add registers again.
		if (listener.isEmpty()) {
			_listeners.remove(key);
			if (_listeners.isEmpty()) {
				_storage.unregisterOnSharedPreferenceChangeListener(this);
				_listeners = null;
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Called for changes to any key in this file; only keys with handlers fire, and handlers
		// receive this instance to read the new value themselves.
		CmEventListener<NtUserDefaults> listener = this.getListenerOf(key);
		if (listener != null) {
			listener.fire(this);
		}
	}
	
	private void unregisterListener() {
		// A registration exists only while _listeners is non-null.
		if ((_storage != null) && (_listeners != null)) {
			_storage.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	public String StoreToJsonString(){
		Map<String,?> prefmap = _storage.getAll();

		// Keys in both constant lists are left out of the export.
		for( String key:NtUserDefaultsConstants.USER_DEFAULT_KEYS_MUST_NOT_RESTORE ) {
			prefmap.remove(key);
		}
		for( String key:NtUserDefaultsConstants.USER_DEFAULT_KEYS_MUST_NOT_CLEAR ) {
			prefmap.remove(key);	//sharedpreferenceの復旧対象外ワードも補完しない.
		}

		//object->JSONobject
		String json = null;
		try {
			JSONObject object = CmJson.createJsonFromMap(prefmap);
			json = object.toString();
		} catch (JSONException e) {
			CmLog.error("NtUserDefaults:StroeToJsonString",e);
		}

		// Null when the map could not be turned into JSON.
		return json;
	}

	public void RestoreFromJsonString(String str){

		// Null or empty input leaves the storage untouched.
		if( str != null && str.length() > 0 ){

			try {
				JSONObject json = new JSONObject(str);
				Map prefmap = CmJson.createMapFromJson(json);

				Map<String,?> currentmap = _storage.getAll();

				// Keys in USER_DEFAULT_KEYS_MUST_NOT_CLEAR take their current value over the
				// JSON's; a key absent now keeps whatever the JSON holds.
				for( String key:NtUserDefaultsConstants.USER_DEFAULT_KEYS_MUST_NOT_CLEAR ) {
					if( currentmap.containsKey(key) == true ){
						prefmap.put(key, currentmap.get(key));								//sharedpreferenceの復旧対象外ワードは現在のプリファレンスの値に補完
					}
				}

				SharedPreferences.Editor editor = _storage.edit();
				// The editor applies clear before the puts at commit, so afterwards the storage
				// holds exactly prefmap's entries.
				editor.clear();

				//wrapper adapter
				for( Map.Entry ent  :  (Set<Map.Entry>) prefmap.entrySet() ){
					String key = (String) ent.getKey();
					Object v = ent.getValue();

					if( v instanceof String ){
						editor.putString(key, (String)v);
					}
					else if( v instanceof Float ){
						editor.putFloat(key, (Float)v);
					}
					else if( v instanceof Double ){
						//double->float
						editor.putFloat(key, ((Double)v).floatValue());
					}
					else if( v instanceof Boolean ){
						editor.putBoolean(key, (Boolean)v);
					}
					else if( v instanceof Integer ){
						editor.putInt(key, (Integer)v);
					}
					else if( v instanceof Long ){
						editor.putLong(key, (Long)v);
					}
					else{
						// Any other value type is logged and not written, so that key is lost
						// after the clear.
						CmLog.error("RestoreFromJsonString:key = " + key);
					}
				}

				editor.commit();
			} catch (JSONException e) {
				// Invalid JSON throws before the editor is made, so nothing is changed.
				CmLog.error("NtUserDefaults:StroeToJsonString",e);
			}
		}
	}

	/**
	 * Removes every key except those in USER_DEFAULT_KEYS_MUST_NOT_CLEAR, and change handlers fire
	 * for each removed key.
	 */
	public void ResetUserDefaults() {

		SharedPreferences.Editor editor = _storage.edit();

		Map<String,?> prefmap = _storage.getAll();
		for( String key:NtUserDefaultsConstants.USER_DEFAULT_KEYS_MUST_NOT_CLEAR ) {
			prefmap.remove(key);			//sharedpreferenceの復旧対象外ワードに対しては
		}
		//consts読んで残すワードを残して.
		Set<? extends Map.Entry<String,?>>ent  =  prefmap.entrySet();
		for( Map.Entry<String,?> ee : ent ){
			editor.remove(ee.getKey());
		}
		editor.commit();
	}
}
