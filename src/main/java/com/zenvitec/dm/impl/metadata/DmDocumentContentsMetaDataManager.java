/*
 * Gives access to stored DmDocumentContentsMetaData records, such as the page thumbnail count and
 * creation time the thumbnail cache writes, through one instance created on first use. getInstance
 * builds that instance around the shared DmCoreDataManager, and sqlAccessManager builds the SQL
 * driver on the "metadata" database helper; both guard their creation with the same lock. The
 * driver is static and shared by every caller, and getPredicate reads it directly, so
 * sqlAccessManager must have run before getPredicate is called.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentContentsMetaData;

/**
 * DmDocumentContentsMetaDataを管理するクラス。(単一のインスタンスを全ての利用者で共有するクラス。)
 * <p>
 * Singletonクラスなので、実体取得のメソッドはgetInstance()のみ。
 * </p>
 * <p>
 * ドキュメント／テンプレートコンテンツ情報の永続化層へのアクセスが必要な場合にこのクラスのインスタンスを取得して使う事を想定しています。
 * </p>
 */
public class DmDocumentContentsMetaDataManager extends DmMetaDataManagerBase {

	/* 永続化層 */
	private static DmDocumentContentsMetaDataManager _instance;
	/**
	 * Set only by sqlAccessManager and null until its first call.
	 */
	private static DmSqlDriver _sqlDriver;
	
	/* 排他制御用オブジェクト */
	private static final Object _lockObject = new Object();

	/**
	 * Constructer
	 * <p>
	 * インスタンスはgetInstance()からのみ生成するため、privateにしています。
	 * </p>
	 */
	private DmDocumentContentsMetaDataManager(DmCoreDataManager coreDataManager) {
		m_coreDataManager = coreDataManager;
	}


	/**
	 * Singletonパターンで動作するクラスなので、このメソッドで唯一のオブジェクトを受け取る事が出来ます。
	 * @return エンティティマネジャー。エンティティを操作する時に必要です。
	 */
	static public DmDocumentContentsMetaDataManager getInstance() {
		// Checking and creating under _lockObject means concurrent first callers all receive the
		// same instance.
		synchronized (_lockObject) {
			if(_instance == null) {
				DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
				_instance = new DmDocumentContentsMetaDataManager(coreDataManager);
			}
		}
		return _instance;
	}
	
	/**
	 * 新しいメタデータのインスタンスを作成するメソッドのインプリメンテーションです。
	 * @param managedObjectContext マネージドオブジェクトを生成する時に必要です。
	 * @return 新しいメタデータインスタンス
	 */
	@Override
	public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext managedObjectContext) {
		return new DmDocumentContentsMetaData();
	}
	
	/*************** 内部メソッド ********************/
	/**
	 * SQLドライバの検索条件(Predicate)を取得する。
	 * @return 検索条件
	 */
	protected DmPredicate getPredicate() {
		// Reads the static driver directly, so a call made before sqlAccessManager has run throws
		// NullPointerException.
		return _sqlDriver.getPredicate();
	}

	
	/*************** データベースアクセスインターフェース ********************/
	public DmSqlDriver sqlAccessManager() {
		synchronized (_lockObject) {
			if(_sqlDriver == null) {
				// The database helper is fetched only together with the first driver; later calls
				// return the cached driver without reassigning m_databaseHelper.
				m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
				_sqlDriver = new DmSqlAccessManager<DmDocumentContentsMetaData>(m_databaseHelper, new DmDocumentContentsMetaData[0]);
			}
		}
		return _sqlDriver;
	}

}
