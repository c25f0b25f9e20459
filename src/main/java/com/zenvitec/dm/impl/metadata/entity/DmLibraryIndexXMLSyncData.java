/*
 * Keeps the sync state that library index XML entities share: current and previous sync type, a
 * status string, two timestamps, a server-side ID and the last synced revision. These are
 * ORMLite-mapped fields, so they become columns in each concrete subclass's table, and each
 * subclass has to implement getLibraryType. dictionary and setValues add these seven fields to the
 * base class's key/value export and import, with keys matching the column names, after calling the
 * base class. Only the revision is changed on export: its getter turns commas into periods and
 * stores that form back in the field.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * ライブラリ・インデックスXML同期データ
 */
public abstract class DmLibraryIndexXMLSyncData extends
		DmManagedObjectBase {

	/**
	 * 同期タイプ
	 */
	@DatabaseField(columnName = "syncType")
	private DmEntitySyncType _syncType;

	/**
	 * 同期タイプ(シンクログ用)
	 */
	@DatabaseField(columnName = "syncTypePrev")
	private DmEntitySyncType _syncTypePrev;

	/**
	 * 同期ステータス(DSync)
	 */
	@DatabaseField(columnName = "syncStatus")
	private String _syncStatus;

	/**
	 * 同期日付(DSync)
	 */
	@DatabaseField(columnName = "syncUpdate")
	private Date _syncUpdate;

	/**
	 * 同期日付(DC同期)
	 */
	@DatabaseField(columnName = "serverUpdate")
	private Date _serverUpdate;

	/**
	 * サーバ側ID(DC同期)
	 */
	@DatabaseField(columnName = "serverId")
	private String _serverId;

	/**
	 * 同期後Revision(DC同期)
	 */
	@DatabaseField(columnName = "lastSyncedRevision")
	private String _lastSyncedRevision;






	/**
	 * 小数点（カンマ）定数  
	 */
	private final static char DECIMAL_POINT_COMMA = ',';

	/**
	 * 小数点（ピリオド）定数  
	 */
	private final static char DECIMAL_POINT_PERIOD = '.';
	/**
	 * ライブラリ種類を取得します。
	 * @return		ライブラリ種類
	 */
	abstract public DmLibraryType getLibraryType();

	/**
	 * 同期タイプを取得します。
	 * @return          同期タイプ
	 */
	public DmEntitySyncType getSyncType() {
		return _syncType;
	}

	/**
	 * 同期タイプを変更します。
	 * @param syncType          同期タイプ
	 */
	public void setSyncType(DmEntitySyncType syncType) {
		_syncType = syncType;
	}

	/**
	 * 同期タイプbackupを取得します。
	 * @return          同期タイプ
	 */
	public DmEntitySyncType getSyncTypePrev() {
		return _syncTypePrev;
	}

	/**
	 * 同期タイプbackupを変更します。
	 * @param syncType          同期タイプ
	 */
	public void setSyncTypePrev(DmEntitySyncType syncType) {
		_syncTypePrev = syncType;
	}

	/**
	 * 同期ステータス(DSync)を取得します。
	 * @return          同期ステータス(DSync)
	 */
	public String getSyncStatus() {
		return _syncStatus;
	}

	/**
	 * 同期ステータス(DSync)を変更します。
	 * @param status    同期ステータス(DSync)
	 */
	public void setSyncStatus(String status) {
		_syncStatus = status;
	}

	/**
	 * 同期日付(DSync)を取得します。
	 * @return          同期日付(DSync)
	 */
	public Date getSyncUpdate() {
		return _syncUpdate;
	}

	/**
	 * 同期日付(DSync)を変更します。
	 * @param syncUpdate        同期日付(DSync)
	 */
	public void setSyncUpdate(Date syncUpdate) {
		_syncUpdate = syncUpdate;
	}

	/**
	 * 同期日付(DC同期)を取得します。
	 * @return          同期日付(DC同期)
	 */
	public Date getServerUpdate() {
		return _serverUpdate;
	}

	/**
	 * 同期日付(DC同期)を変更します。
	 * @param serverUpDate    同期日付(DC同期)
	 */
	public void setServerUpdate(Date serverUpDate) {
		_serverUpdate = serverUpDate;
	}

	/**
	 * サーバ側IDを取得します。
	 * @return          サーバ側ID
	 */
	public String getServerId() {
		return _serverId;
	}

	/**
	 * サーバ側IDを変更します。
	 * @param id        サーバ側ID
	 */
	public void setServerId(String id) {
		_serverId = id;
	}

	/**
	 * 最終更新リビジョン(DC同期)を取得します。
	 * @return          最終更新リビジョン
	 */
	public String getLastSyncedRevision() {
		// 「revision」に「,」が入っていたら「.」に直す
		if (_lastSyncedRevision != null) {
			// The rewrite runs only for a non-null revision that holds at least one comma; null is
			// returned unchanged.
			if (_lastSyncedRevision.indexOf(DECIMAL_POINT_COMMA) >= 0) {
				// Every comma is replaced, not only the first, and the new string replaces the
				// field. A stored "3,1" therefore reads as "3.1" from now on, and a later save
				// writes that form.
				_lastSyncedRevision = _lastSyncedRevision.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
			}
		}
		return _lastSyncedRevision;
	}

	/**
	 * 最終更新リビジョン(DC同期)を変更します。
	 * @param revision  最終更新リビジョン
	 */
	public void setLastSyncedRevision(String revision) {
		_lastSyncedRevision = revision;
	}

	/**
	 * データ書き出し
	 * @return エンティティキー値の辞書
	 */
	@Override
	public HashMap<String, Object> dictionary() {
		// The map the base class fills is reused, so the sync keys are added alongside the base
		// entries.
		HashMap<String, Object> dic = super.dictionary();

		dic.put("syncType", _syncType);
		dic.put("syncTypePrev", _syncTypePrev);

		dic.put("syncStatus", _syncStatus);
		dic.put("syncUpdate", _syncUpdate);

		dic.put("serverUpdate", _serverUpdate);
		dic.put("serverId", _serverId);
		// 「revision」の「,」を「.」に直した値を書き出す
		dic.put("lastSyncedRevision", getLastSyncedRevision());

		return dic;
	}

	/**
	 * データ設定
	 * @param dic エンティティキー値の辞書
	 */
	@Override
	public void setValues(HashMap<String, Object> dic) {
		// Base keys are read first. Each sync key is then cast directly, so an absent key leaves
		// its field null, and a value of another type throws ClassCastException.
		super.setValues(dic);

		_syncType = (DmEntitySyncType)dic.get("syncType");
		_syncTypePrev = (DmEntitySyncType)dic.get("syncTypePrev");

		_syncStatus = (String)dic.get("syncStatus");
		_syncUpdate = (Date)dic.get("syncUpdate");

		_serverUpdate = (Date)dic.get("serverUpdate");
		_serverId = (String)dic.get("serverId");
		// No comma conversion happens on import; the revision is normalized only when read through
		// getLastSyncedRevision or exported by dictionary.
		_lastSyncedRevision = (String)dic.get("lastSyncedRevision");
	}
	
	/**
	 * 文字列ソートキーの名前を返します。
	 * @return ソートキーの名前
	 */
	public static String sortKeyItemOfString() {
		// The key is always "entityId", whatever the instance or library type.
		return "entityId";
	}

}
