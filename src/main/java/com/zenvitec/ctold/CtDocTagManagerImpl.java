/*
 * Stores which tags are attached to which objects of one document, in an SQL-backed object
 * database and a tag database built over it. The constructor finds or creates the SqlModel kept as
 * a property of the owner model, points it at a per-document file, opens both databases and fills
 * an in-memory set of registered object keys, which answers whether an object already has a row
 * without a query. Each public method that writes runs its changes in one transaction: autocommit
 * off, database calls, commit, then the key cache is brought in step, the document is flagged for
 * saving, tag sprites are refreshed where the method does so, and tag-changed or tag-removed
 * events fire. On any Throwable the transaction is rolled back and the failure is rethrown as a
 * CmException with a code per method. Calls after close fail, since close nulls the databases and
 * the model.
 */
package com.zenvitec.ctold;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.database.CtDatabaseFactory;
import com.zenvitec.ctold.database.CtObjectDatabase;
import com.zenvitec.ctold.database.CtTagDatabase;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectReferenceFactory;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.search.CtSearchCondition;
import com.zenvitec.ctold.search.CtSearchResult;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagClass;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.ctold.template.CtTemplateManager;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bound to a single owner model and document id given at construction; it serves both as the
 * document's tag manager and as a direction observer that can register with an NsDirectionManager.
 */
class CtDocTagManagerImpl
implements CtDocTagManager
{
	/**
	 * Key under which the SqlModel is stored on the owner model, so a later instance for the same
	 * owner finds and reuses it instead of creating another.
	 */
	private static final String PROP_NAME_MODEL = "CT_SQLDB";
	/**
	 * Value written to the new SqlModel's "datakind" property; it has the same text as the
	 * property key but the two constants serve different purposes.
	 */
	private static final String DATAKIND = "CT_SQLDB";
	/**
	 * Together with SQLDB_CACHE_EXT this gives the file path <private data
	 * dir>/sqldb/<documentId>.ctagdb; for document id "d1" the file is sqldb/d1.ctagdb under the
	 * private data directory.
	 */
	private static final String SQLDB_CACHE_DIR = "sqldb";
	private static final String SQLDB_CACHE_EXT = "ctagdb";
	
	/**
	 * SQLモデルに設定するバージョン番号
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * このインスタンスを所有しているデータソースモデル
	 */
	private IModel ownerModel;
	
	/**
	 * このインスタンスを所有しているドキュメントID
	 */
	private String documentId;
	
	/**
	 * データ保存のためのSQLモデル
	 */
	private SqlModel sqlModel;
	
	/**
	 * オブジェクトデータベース
	 */
	private CtObjectDatabase objectDatabase;
	
	/**
	 * タグデータベース
	 */
	private CtTagDatabase tagDatabase;
	
	/**
	 * Returned by getDirectionHandlerID; null until makeDirectable sets it and again after
	 * unmakeDirectable clears it.
	 */
	private String directionHandlerId;
	
	/**
	 * タグ変更イベント用リスナ
	 */
	private CmEventListener<List<CtEventTagChanged>> tagChangedEventListener;
	
	/**
	 * タグ削除イベント用リスナ
	 */
	private CmEventListener<Set<CtTagInstance>> tagRemovedEventListener;
	
	/**
	 * 登録済みオブジェクトキーのキャッシュ。
	 */
	private Set<String> objectKeyCache;
	
	/**
	 * コンストラクタ
	 * @param _ownerModel
	 * @param _documentId
	 */
	CtDocTagManagerImpl(IModel _ownerModel, String _documentId) {
		this.ownerModel = _ownerModel;
		this.documentId = _documentId;
		// The cast assumes whatever is stored under the key is a SqlModel; a null result means no
		// model was saved with the owner yet.
		this.sqlModel = (SqlModel)this.ownerModel.getPropertyAsModel(PROP_NAME_MODEL);
		// A loaded model keeps its data, but its file path is computed afresh from the current
		// private data directory and this document id rather than taken from the saved model.
		if (this.sqlModel != null) {
			//
			// 既存のものをロードした場合、ファイルパスを設定しなおす
			//
			this.sqlModel.setDatabaseFilePath(this.generateDatabaseFilePath(_documentId));
			
		} else {
			//
			// 新しく作成してオーナー配下に登録する
			//
			this.sqlModel = (SqlModel)this.ownerModel.getModelManager().newModel("$sqldb");
			// A new model gets the same computed path, is tagged with DATAKIND and is stored on
			// the owner so the next construction takes the branch above.
			this.sqlModel.setDatabaseFilePath(this.generateDatabaseFilePath(_documentId));
			this.sqlModel.setProperty("datakind", DATAKIND);
			this.ownerModel.setProperty(PROP_NAME_MODEL, this.sqlModel);
		}
		// Set on both branches, so a reused model is also stamped with DATABASE_VERSION.
		this.sqlModel.setVersion(DATABASE_VERSION);
		// The object database must exist before the tag database, because the tag database is
		// created over it; close tears them down in the opposite order.
		this.objectDatabase = CtDatabaseFactory.instance().createObjectDatabase(this.sqlModel, this.documentId);
		this.tagDatabase = CtDatabaseFactory.instance().createTagDatabase(this.sqlModel, this.objectDatabase);

		this.directionHandlerId = null;

		// イベント用リスナ作成
		this.tagChangedEventListener = new CmEventListener<List<CtEventTagChanged>>();
		// The key cache filled just after this comes from every key already in the object
		// database; isRegisteredObject reads only this set, so the methods that add or drop object
		// rows update it after each commit.
		this.tagRemovedEventListener = new CmEventListener<Set<CtTagInstance>>();
		
		// キャッシュするオブジェクトキー
		this.objectKeyCache = new HashSet<String>(this.objectDatabase.getAllObjectKeys()); 
	}
	
	/**
	 * finalize
	 */
	@Override
	protected void finalize()
	throws Throwable
	{
		// close tolerates a second call because each database is null-checked and nulled, so a
		// manager that was already closed can still be finalized.
		this.close();
		super.finalize();
	}
	
	@Override
	public void close() {
		// The direction registration is dropped first, while the manager reference is still held.
		this.unmakeDirectable();
		// The tag database is closed before the object database it was built on.
		if (this.tagDatabase != null) {
			this.tagDatabase.close();
			this.tagDatabase = null;
		}
		if (this.objectDatabase != null) {
			this.objectDatabase.close();
			this.objectDatabase = null;
		}
		// The SqlModel itself is only released, not closed; it stays owned by the owner model's
		// property.
		this.sqlModel = null;
		this.documentId = null;
		this.ownerModel = null;
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#attachTags(com.zenvitec.ctold.object.CtObjectReference, com.zenvitec.nt.NtPageController, java.util.List, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void attachTags(CtObjectReference objectReference, NtPageController page, List<CtTagInstance> tagInstances, IModel undoableOperation) {
		CtObjectType objectType = objectReference.getObjectType();
		String objectId = objectReference.getObjectId();
		String ownerId = objectReference.getOwnerId();
		RectEx objectBounds = objectReference.getObjectBounds();
		//
		// イベント用の前状態取得
		//
		Set<CtTagInstance> before = new HashSet<CtTagInstance>(this.tagDatabase.getTagInstances(objectReference));
		// The requested list becomes the after-state as a set, so duplicate instances collapse;
		// the before-state was read from the database before the transaction began, for the event.
		Set<CtTagInstance> after = new HashSet<CtTagInstance>(tagInstances);
		SqlDatabase sqldb = null;
		try {
			sqldb = this.sqlModel.getDatabase();
			// With autocommit off, the object row and the tag rows written by the helper become
			// visible together at commit or are discarded together by rollback.
			sqldb.setAutoCommit(false);
			// The helper returns [registered key, removed key]; for an unregistered object given
			// two tags it returns [key, null], for a registered object given an empty list it
			// returns [null, key].
			String[] updatedObjectKeys = this.attachTags(tagInstances, objectType, objectId, ownerId, page, objectBounds);
			sqldb.commit();
			// The cache is changed only after commit succeeds, so a failed write leaves it
			// matching the rolled-back database.
			if (updatedObjectKeys[0] != null) {
				this.objectKeyCache.add(updatedObjectKeys[0]);
			}
			if (updatedObjectKeys[1] != null) {
				this.objectKeyCache.remove(updatedObjectKeys[1]);
			}
			// The document is marked for saving only when the SQL model reports a modification.
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			// Fired after commit, so a handler that queries the databases sees the new tags.
			this.fireEventTagChanged(objectType, objectId, ownerId, before, after);
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0001", e.getMessage(), e);
		}
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#removeTagInstance(com.zenvitec.ctold.tag.CtTagInstance, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void removeTagInstance(CtTagInstance tagInstance, IModel undoableOperation) {
		CtObjectReference objectReference = tagInstance.getObjectReference();
		CtObjectType objectType = objectReference.getObjectType();
		String objectId = objectReference.getObjectId();
		String ownerId = objectReference.getOwnerId();
		//
		// イベント用の前状態取得
		//
		Set<CtTagInstance> before = new HashSet<CtTagInstance>(this.tagDatabase.getTagInstances(objectReference));
		Set<CtTagInstance> after = new HashSet<CtTagInstance>(before);
		after.remove(tagInstance);
		SqlDatabase sqldb = null;
		try {
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			// The helper returns the object key only when the removed tag was the last one and the
			// object row was dropped too.
			String objectKey = this.removeTagInstance(tagInstance);
			sqldb.commit();
			if (objectKey != null) {
				this.objectKeyCache.remove(objectKey);
			}
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			this.fireEventTagChanged(objectType, objectId, ownerId, before, after);
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0002", e.getMessage(), e);
		}
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#setSystemTagInstance(com.zenvitec.ctold.tag.CtTagInstance, com.zenvitec.ctold.object.CtObjectReference, com.zenvitec.nt.NtPageController, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void setSystemTagInstance(CtTagInstance tagInstance, CtObjectReference objectReference, NtPageController page, IModel undoableOperation) {
		// Builds the full replacement list: every current entry with the same tag id is replaced
		// in place and the rest keep their order; for current [A(id x), B(id y)] and a new tag of
		// id y the list is [A, new], for id z it is [A, B, new].
		List<CtTagInstance> currentTagInstances = this.getTagInstances(objectReference);
		List<CtTagInstance> newTagInstances = new ArrayList<CtTagInstance>();
		boolean found = false;
		for (CtTagInstance current : currentTagInstances) {
			if (current.getTagId().equals(tagInstance.getTagId())) {
				// 登録済みを置き換える
				newTagInstances.add(tagInstance);
				found = true;
			} else {
				newTagInstances.add(current);
			}
		}
		if (! found) {
			newTagInstances.add(tagInstance);
		}
		// The public attachTags rewrites the object's whole tag set in its own transaction and
		// fires the change event.
		this.attachTags(objectReference, page, newTagInstances, undoableOperation);
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#resetSystemTagInstance(com.zenvitec.ctold.tag.CtSystemTagId, com.zenvitec.ctold.object.CtObjectReference, com.zenvitec.nt.NtPageController, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void resetSystemTagInstance(CtSystemTagId systemTagId, CtObjectReference objectReference, NtPageController page, IModel undoableOperation) {
		// Drops every current instance whose system tag id is the given one (compared by
		// identity); if none remain, attachTags with the empty list removes the object's row.
		List<CtTagInstance> currentTagInstances = this.getTagInstances(objectReference);
		List<CtTagInstance> newTagInstances = new ArrayList<CtTagInstance>();
		for (CtTagInstance current : currentTagInstances) {
			if (current.getSystemTagId() != systemTagId) {
				newTagInstances.add(current);
			}
		}
		this.attachTags(objectReference, page, newTagInstances, undoableOperation);
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getSystemTagInstance(com.zenvitec.ctold.tag.CtSystemTagId, com.zenvitec.ctold.CtTaggableObject)
	 */
	@Override
	public CtTagInstance getSystemTagInstance(CtSystemTagId systemTagId, CtTaggableObject object) {
		// Returns the first match in the database's list order, or null when the object has no
		// instance of that system tag.
		List<CtTagInstance> currentTagInstances = this.getTagInstances(object);
		for (CtTagInstance current : currentTagInstances) {
			if (current.getSystemTagId() == systemTagId) {
				return current;
			}
		}
		return null;
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getSystemTagInstances(com.zenvitec.ctold.tag.CtSystemTagId, java.util.List, boolean)
	 */
	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> taggableObjects, boolean recursive) {
		// The single recursive flag is applied to both units and pages.
		return this.getSystemTagInstances(systemTagId, taggableObjects, recursive, recursive);
	}

	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> taggableObjects,
	    boolean unitRecursive, boolean pageRecursive) {
		// The result may hold duplicates when the same object is reached through two inputs, for
		// example a unit and one of its elements.
		List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
		for (CtTaggableObject taggableObject : taggableObjects) {
			switch (taggableObject.getObjectType()) {
			// Without recursion a page only contributes its own tag; with recursion it contributes
			// the matching tag of each object registered in the page.
			case CT_OBJTYPE_PAGE: {
				if (!pageRecursive) {
					CtTagInstance instance = this.getSystemTagInstance(systemTagId, taggableObject);
					if (instance != null) {
						tagInstances.add(instance);
					}
					break;
				}
				
				// A null key set is treated as no objects; for each object at most one instance is
				// taken, because the inner loop stops at the first match.
				Set<String> objectKeys = this.objectDatabase.getObjectKeysInPage(taggableObject.getObjectId());
				if (objectKeys != null) {
					for (String objectKey : objectKeys) {
						List<CtTagInstance> instances = this.getTagInstances(objectKey);
						if (instances != null) {
							for (CtTagInstance instance : instances) {
								if (instance.getSystemTagId() == systemTagId) {
									tagInstances.add(instance);
									break;
								}
							}
						}
					}
				}
				break;
			}
			// Same scheme as the page case, with the key set taken from the objects recorded under
			// the unit id.
			case CT_OBJTYPE_UNIT: {
				if (!unitRecursive) {
					CtTagInstance instance = this.getSystemTagInstance(systemTagId, taggableObject);
					if (instance != null) {
						tagInstances.add(instance);
					}
					break;
				}
				
				Set<String> objectKeys = this.objectDatabase.getObjectKeysInUnit(taggableObject.getObjectId());
				if (objectKeys != null) {
					for (String objectKey : objectKeys) {
						List<CtTagInstance> instances = this.getTagInstances(objectKey);
						if (instances != null) {
							for (CtTagInstance instance : instances) {
								if (instance.getSystemTagId() == systemTagId) {
									tagInstances.add(instance);
									break;
								}
							}
						}
					}
				}
				break;
			}
			// Elements and groups are always looked up on themselves; object types not named in
			// the switch add nothing.
			case CT_OBJTYPE_ELEM:
			case CT_OBJTYPE_GROUP: {
				CtTagInstance instance = this.getSystemTagInstance(systemTagId, taggableObject);
				if (instance != null) {
					tagInstances.add(instance);
				}
				break;
			}
			}
		}
		return tagInstances;
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getSystemTagInstances(com.zenvitec.ctold.tag.CtSystemTagId)
	 */
	@Override
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId) {
		// Covers the whole document, with no filtering by object.
		return this.tagDatabase.getSystemTagInstances(systemTagId);
	}
	
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#hasSystemTagInstance(com.zenvitec.ctold.tag.CtSystemTagId,com.zenvitec.ctold.object.CtObjectType,java.lang.String,java.lang.String)
	 */
	@Override
	public boolean hasSystemTagInstance(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String ownerId) {
		// Only units and elements can answer true; the key cache is checked first so an object
		// with no row returns false without querying the tag database.
		switch (objectType) {
		case CT_OBJTYPE_UNIT:
			String unitId = ownerId;
			String unitObjKey = CtTagUtil.toObjectKey(objectType, unitId, objectId);
			if (!this.isRegisteredObject(unitObjKey)) {
				return false;
			}
			// For a unit the unit id (passed as ownerId) is the object being queried and no owner
			// is given.
			return this.tagDatabase.hasSystemTag(systemTagId, objectType, unitId, null);
		// For an element ownerId is its unit, and both ids are passed to the tag database.
		case CT_OBJTYPE_ELEM:
			// ownerId は unitId
			unitId = ownerId;
			unitObjKey = CtTagUtil.toObjectKey(objectType, objectId, unitId);
			if (!this.isRegisteredObject(unitObjKey)) {
				return false;
			}
			return this.tagDatabase.hasSystemTag(systemTagId, objectType, objectId, unitId);
		case CT_OBJTYPE_GROUP:
		// Groups and any other type always report false here.
		default:
			return false;
		}
	}
	
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#hasSystemTagInstanceInUnit(com.zenvitec.ctold.tag.CtSystemTagId,java.lang.String)
	 */
	@Override
	public boolean hasSystemTagInstanceInUnit(CtSystemTagId systemTagId, String unitId) {
		// Asks the tag database directly, without consulting the key cache.
		return this.tagDatabase.hasSystemTag(systemTagId, unitId);
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#geometricPropsChanged(com.zenvitec.ctold.CtTaggableObject, com.zenvitec.nt.NtPageController, com.zenvitec.df.controller.EditContext, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void geometricPropsChanged(CtTaggableObject target, NtPageController target_page,	EditContext editContext, IModel undoableOperation) {
		// Updates the stored bounds of one object in a transaction; unlike
		// notifyObjectsGeometricChanged it neither refreshes sprites nor fires events.
		SqlDatabase sqldb = null;
		try {
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			// The helper returns at once for an object with no row, so the transaction then
			// commits with nothing written.
			this.changeGeometricProperties(target);
			sqldb.commit();
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0003", e.getMessage(), e);
		}
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#removeObjectsInPage(java.lang.String, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void removeObjectsInPage(String pageId, IModel undoableOperation) {
		// Removes every object recorded under the page, but only when at least one of them carries
		// tags.
		SqlDatabase sqldb = null;
		try {
			//
			// ページ削除
			//
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			//
			// 配下単位をすべて取得
			//
			Set<String> objectKeys = new HashSet<String>();
			// Collected into a fresh set so the keys survive the deletion and can be used for the
			// cache and the events afterwards.
			objectKeys.addAll(this.objectDatabase.getObjectKeysInPage(pageId));
			//
			// 配下単位にタグがついていたら情報取得
			//
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			//
			// なければこれで終り
			//
			if (objectKeyToTagInstances.size() <= 0) {
				// The early return still commits, ending the transaction begun by turning
				// autocommit off.
				sqldb.commit();
				return;
			}
			//
			// ページ配下のオブジェクトをすべて削除する
			//
			this.objectDatabase.removeObjectsInPage(pageId, null);
			sqldb.commit();
			// Every collected key leaves the cache, including keys of objects that had no tags.
			this.objectKeyCache.removeAll(objectKeys);
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			//
			// イベント発火
			//
			this.fireEventTagChanged(objectKeys, objectKeyToTagInstances);
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0004", e.getMessage(), e);
		}
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#removeObjectsInUnit(java.lang.String, com.zenvitec.nt.NtPageController, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void removeObjectsInUnit(String unitId, NtPageController page,
	        IModel undoableOperation) {
		// Mirrors removeObjectsInUnit's page counterpart, with the keys recorded under the unit
		// id.
		SqlDatabase sqldb = null;
		try {
			//
			// ユニット削除
			//
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			//
			// 配下単位をすべて取得
			//
			Set<String> objectKeys = new HashSet<String>();
			// Copied into a new set, which is later used for cache removal and the events.
			objectKeys.addAll(this.objectDatabase.getObjectKeysInUnit(unitId));
			//
			// 配下単位にタグがついていたら情報取得
			//
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			//
			// なければこれで終り
			//
			if (objectKeyToTagInstances.size() <= 0) {
				// Nothing tagged under the unit: the transaction is ended with a commit and
				// nothing is deleted.
				sqldb.commit();
				return;
			}
			//
			// ユニット配下のオブジェクトをすべて削除する
			//
			this.objectDatabase.removeObjectsInUnit(unitId, null);
			sqldb.commit();
			// The cache drops every key of the unit, matching the rows deleted above.
			this.objectKeyCache.removeAll(objectKeys);
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			//
			// イベント発火
			//
			this.fireEventTagChanged(objectKeys, objectKeyToTagInstances);
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0005", e.getMessage(), e);
		}
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#removeObjects(java.util.List, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void removeObjects(List<CtTaggableObject> taggableObjects, IModel undoableOperation) {
		// Pages and units in the list are expanded to the objects recorded under them; other
		// objects stand for themselves.
		SqlDatabase sqldb = null;
		try {
			//
			// オブジェクト削除
			//
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);

			// For a list with one element E and one unit U holding keys k1 and k2, the set is
			// {key(E), k1, k2}.
			Set<String> objectKeys = this.getObjectKeys(taggableObjects);
			//
			// 対象になるもののなかでタグがあるもののみ
			//
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			//
			// なければこれで終り
			//
			if (objectKeyToTagInstances.size() <= 0) {
				sqldb.commit();
				return;
			}
			//
			// 該当オブジェクトキーの一覧を用意しそれをすべて削除する
			//
			this.objectDatabase.removeObjects(new ArrayList<String>(objectKeyToTagInstances.keySet()), null);
			sqldb.commit();
			// The cache drops every collected key, tagged or not.
			this.objectKeyCache.removeAll(objectKeys);
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			//
			// イベント発火
			//
			this.fireEventTagChanged(objectKeys, objectKeyToTagInstances);
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0006", e.getMessage(), e);
		}
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getTagInstances(com.zenvitec.ctold.CtTaggableObject)
	 */
	@Override
	public List<CtTagInstance> getTagInstances(CtTaggableObject object) {
		// Reads by the key derived from the object, whether or not that key is registered.
		String key = CtTagUtil.toObjectKey(object);
		return this.tagDatabase.getTagInstances(key);
	}

	/**
	 * The manager this instance is currently registered with, or null when it is not directable.
	 */
	private NsDirectionManager directionManager;
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#makeDirectable(com.zenvitec.ns.direction.NsDirectionManager, java.lang.String)
	 */
	@Override
	public void makeDirectable(NsDirectionManager directionManager, String directionHandlerID) {
		// A previous registration is undone first so this instance is registered with at most one
		// manager at a time.
		if (this.directionManager != null) {
	        this.unmakeDirectable();
        }
		this.directionManager = directionManager;
		this.directionHandlerId = directionHandlerID;
		// The handler id is stored before registering, so the manager can read it through
		// getDirectionHandlerID during registration.
		directionManager.registerHandler(this);
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#unmakeDirectable()
	 */
	@Override
	public void unmakeDirectable() {
		// Safe to call when never made directable; both fields end up null either way.
		if (this.directionManager != null) {
			this.directionManager.unregisterHandler(this);
		}
		this.directionManager = null;
		this.directionHandlerId = null;
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getObjectIdsInTaggableObject(com.zenvitec.ctold.CtTaggableObject)
	 */
	@Override
    public List<String> getObjectIdsInTaggableObject(CtTaggableObject taggableObject) {
		// Lists the ids of the other objects recorded under the same owner: the owner id is taken
		// from the object's own key, and only the object itself is left out.
		List<String> result = new ArrayList<String>();
		String selfObjectKey = CtTagUtil.toObjectKey(taggableObject);
		String ownerId = CtTagUtil.toOwnerId(selfObjectKey);
		// The owner id is used as a unit id here; for an element E in unit U this returns the ids
		// of U's other recorded objects.
		for (String ownerObjectKey : this.objectDatabase.getObjectKeysInUnit(ownerId)) {
			if (! ownerObjectKey.equals(selfObjectKey)) {
				String objectId = CtTagUtil.toObjectId(ownerObjectKey);
				result.add(objectId);
			}
		}
		return result;
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getAllUsedTagNames()
	 */
	@Override
	public List<String> getAllUsedTagNames() {
		// Tag ids with no class in the template manager are skipped, so the list can be shorter
		// than the set of used ids; order follows the set's iteration.
		List<String> tagNames = new ArrayList<String>();
		CtTemplateManager tagClassManager = CtTemplateManager.instance();
		Set<String> tagIds = this.tagDatabase.getUsedTagIds();
		for (String tagId : tagIds) {
			CtTagClass tagClass = tagClassManager.getTagClass(tagId);
			if (tagClass != null) {
				tagNames.add(tagClass.getDisplayName());
			}
		}
		return tagNames;
	}
	
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#getAllUsedTagClasses()
	 */
	@Override
	public List<CtTagClass> getAllUsedTagClasses() {
		// Same lookup as getAllUsedTagNames, returning the classes instead of their display names.
		List<CtTagClass> tagClasses = new ArrayList<CtTagClass>();
		CtTemplateManager tagClassManager = CtTemplateManager.instance();
		Set<String> tagIds = this.tagDatabase.getUsedTagIds();
		for (String tagId : tagIds) {
			CtTagClass tagClass = tagClassManager.getTagClass(tagId);
			if (tagClass != null) {
				tagClasses.add(tagClass);
			}
		}
		return tagClasses;
	}

	@Override
	public List<CtTagInstance> getTagInstances(CtObjectReference objectReference) {
		// Looks up by reference, not by a derived key.
		return this.tagDatabase.getTagInstances(objectReference);
	}

	@Override
	public CtSearchResult searchTaggedObjects(CtSearchCondition searchCondition) {
		// A null or empty tag-condition list yields an empty result without querying the database.
		if (searchCondition.getTagConditions() == null || searchCondition.getTagConditions().size() <= 0) {
			// タグ条件がない場合は空の結果を返す。
			return new CtSearchResult(Collections.emptyList(), searchCondition);
		}
		return this.tagDatabase.searchTaggedObjects(searchCondition);
	}
	
	/**
	 * @see com.zenvitec.ns.direction.INsDirectionObserver#getDirectionHandlerID()
	 */
	@Override
	public String getDirectionHandlerID() {
		// Null while the instance is not directable.
		return this.directionHandlerId;
	}
	
	/**
	 * @see com.zenvitec.ns.direction.INsDirectionObserver#handleDirections(java.util.List, com.zenvitec.ns.direction.INsDirectionObserver, java.lang.Runnable)
	 */
	@Override
	public void handleDirections(List<NsReceivedDirection> directions, INsDirectionObserver originalObserver, Runnable callback) {
		// The directions are not inspected; the callback runs at once on the calling thread.
		callback.run();
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectGeometricChanged(com.zenvitec.ctold.CtTaggableObject)
	 */
    @Override
    public void notifyObjectGeometricChanged(CtTaggableObject taggableObject) {
    	// Wraps the single object so it goes through the same single transaction as a batch.
    	this.notifyObjectsGeometricChanged(Collections.singletonList(taggableObject));
    	
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectsGeometricChanged(java.util.List)
	 */
    @Override
    public void notifyObjectsGeometricChanged(List<CtTaggableObject> taggableObjects) {
		// All bounds updates in the list share one transaction, so either all are committed or
		// none.
		SqlDatabase sqldb = null;
		try {
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);

			// Objects with no row are skipped inside the helper.
			for (CtTaggableObject taggableObject : taggableObjects) {
				this.changeGeometricProperties(taggableObject);
			}
			sqldb.commit();
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			// Sprites are refreshed for every object passed, registered or not, and only after the
			// commit succeeds.
			this.updateTagSprite(taggableObjects);

		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0007", e.getMessage(), e);
		}
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectRemoving(com.zenvitec.ctold.CtTaggableObject)
	 */
    @Override
    public void notifyObjectRemoving(CtTaggableObject taggableObject) {
    	// Delegates with a one-element list so a single removal follows the batch path.
    	this.notifyObjectsRemoving(Collections.singletonList(taggableObject));
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectsRemoving(java.util.List)
	 */
    @Override
    public void notifyObjectsRemoving(List<CtTaggableObject> taggableObjects) {
		// Follows removeObjects, then also refreshes sprites and fires a tag-removed event with
		// all the tags that went away.
		SqlDatabase sqldb = null;
		try {
			//
			// オブジェクト削除
			//
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);

			// Pages and units expand to the objects recorded under them.
			Set<String> objectKeys = this.getObjectKeys(taggableObjects);
			//
			// 対象になるもののなかでタグがあるもののみ
			//
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances = this.getObjectKeyToTagInstances(objectKeys);
			//
			// なければこれで終り
			//
			if (objectKeyToTagInstances.size() <= 0) {
				// No tagged objects among the targets: commit and return without refreshing
				// sprites or firing events.
				sqldb.commit();
				return;
			}
			//
			// 該当オブジェクトキーの一覧を用意しそれをすべて削除する
			//
			this.objectDatabase.removeObjects(new ArrayList<String>(objectKeyToTagInstances.keySet()), null);
			sqldb.commit();
			this.objectKeyCache.removeAll(objectKeys);
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			// Refreshed for the objects as passed, not for the expanded keys.
			this.updateTagSprite(taggableObjects);
			//
			// イベント発火
			//
			this.fireEventTagChanged(objectKeys, objectKeyToTagInstances);
			// The union of every removed object's tags; with objects holding {a} and {b, c} the
			// event carries {a, b, c}.
			Set<CtTagInstance> tagInstances = new HashSet<CtTagInstance>();
			for (Set<CtTagInstance> instances : objectKeyToTagInstances.values()) {
				tagInstances.addAll(instances);
			}
			if (tagInstances.size() > 0) {
				this.tagRemovedEventListener.fire(tagInstances);
			}
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0008", e.getMessage(), e);
		}
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectDivided(com.zenvitec.ctold.CtTaggableObject, java.util.List, com.zenvitec.nt.NtPageController)
	 */
    @Override
    public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects, NtPageController page) {
		// Moves all tags of the divided object onto the first resulting object; the other
		// resulting objects get none.
		SqlDatabase sqldb = null;
		try {
			CtTaggableObject toTaggableObject = null;
			//
			// 移動元からタグを移動先へ移す
			//
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			String objectKey = CtTagUtil.toObjectKey(fromTaggableObject);
			// An object with no row has no tags to move, so the call only ends the transaction.
			if (!this.isRegisteredObject(objectKey)) {
				//
				// タグを持たないオブジェクトが分割された場合は何もしない
				//
				sqldb.commit();
				return;
			}
			//
			// 移動元からタグ情報を取得し、移動元はなしにする
			//
			List<CtTagInstance> tagInstances = this.tagDatabase.getTagInstances(objectKey);
			// The source row is removed in the same transaction before the tags are attached to
			// the target.
			this.objectDatabase.removeObjects(Collections.singletonList(objectKey), null);
			//
			// 移動先の先頭に対して移動元のタグ情報を登録する
			//
			toTaggableObject = ((toTaggableObjects.size() > 0) ? toTaggableObjects.get(0) : toTaggableObject);
			// The target's bounds are computed against the page's paper sprite before being stored
			// with its new row.
			String[] updatedObjectKeys = this.attachTags(tagInstances,
					toTaggableObject.getObjectType(),
					toTaggableObject.getObjectId(),
					CtTagUtil.getOwnerId(toTaggableObject),
					page,
					CtTagUtil.getTransformRect(page.getPaperSprite(), toTaggableObject));
			sqldb.commit();
			//
			// キャッシュキーを修正
			//
			this.objectKeyCache.remove(objectKey);
			if (updatedObjectKeys[0] != null) {
				this.objectKeyCache.add(updatedObjectKeys[0]);
			}
			if (updatedObjectKeys[1] != null) {
				this.objectKeyCache.remove(updatedObjectKeys[1]);
			}
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			//
			// 表示タグ図形を更新
			//
			this.updateTagSprite(Collections.singletonList(fromTaggableObject));
			this.updateTagSprite(toTaggableObjects);
			//
			// イベント発火
			//
			this.fireEventTagChanged(objectKey, CtTagUtil.toObjectKey(toTaggableObject), new HashSet<CtTagInstance>(tagInstances), Collections.<String, Set<CtTagInstance>>emptyMap());
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0009", e.getMessage(), e);
		}
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectUnificated(java.util.List, com.zenvitec.ctold.CtTaggableObject, com.zenvitec.nt.NtPageController)
	 */
    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject, NtPageController page) {
		// Merges the tags of several objects onto one target; for each tag id only the first
		// occurrence, in list order, is kept.
		SqlDatabase sqldb = null;
		try {
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			List<String> objectKeys = new ArrayList<String>();
			// Sources with no row are skipped; if none of them is registered the method ends with
			// a commit.
			for (CtTaggableObject fromTaggableObject : fromTaggableObjects) {
				String objectKey = CtTagUtil.toObjectKey(fromTaggableObject);
				if (!this.isRegisteredObject(objectKey)) {
					//
					// タグを持たないオブジェクトが含まれる場合は、そのオブジェクトは無視する
					//
					continue;
				}
				objectKeys.add(objectKey);
			}
			if (objectKeys.size() <= 0) {
				sqldb.commit();
				return;
			}
			//
			// 先勝ちのタグを取得する（前から順番に2度出てきたタグは削除する）
			//
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances = new HashMap<String, Set<CtTagInstance>>();
			Set<CtTagInstance> removingTagInstances = new HashSet<CtTagInstance>();
			// The whole source list is passed, including unregistered ones; for A with {x1, y1}
			// and B with {x2, z2}, where the letter is the tag id, the kept set is {x1, y1, z2}
			// and x2 goes to removingTagInstances.
			Set<CtTagInstance> tagInstances = this.getFirstComeTagInstances(fromTaggableObjects, objectKeyToTagInstances, removingTagInstances);
			// No tags on any source: nothing to move, so the transaction is ended without deleting
			// rows.
			if (tagInstances.size() <= 0) {
				sqldb.commit();
				return;
			}
			//
			// 移動元からタグ情報を削除する
			//
			this.objectDatabase.removeObjects(objectKeys, null);
			//
			// 移動先に対して該当のタグ情報を登録する
			//
			String[] updatedObjectKeys = this.attachTags(new ArrayList<CtTagInstance>(tagInstances),
					toTaggableObject.getObjectType(),
					toTaggableObject.getObjectId(),
					CtTagUtil.getOwnerId(toTaggableObject),
					page,
					CtTagUtil.getTransformRect(page.getPaperSprite(), toTaggableObject));
			// Source deletion and target attachment are committed together.
			sqldb.commit();
			//
			// キャッシュキーを修正
			//
			this.objectKeyCache.removeAll(new HashSet<String>(objectKeys));
			if (updatedObjectKeys[0] != null) {
				this.objectKeyCache.add(updatedObjectKeys[0]);
			}
			if (updatedObjectKeys[1] != null) {
				this.objectKeyCache.remove(updatedObjectKeys[1]);
			}
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			//
			// 表示タグ図形を更新
			//
			this.updateTagSprite(fromTaggableObjects);
			this.updateTagSprite(Collections.singletonList(toTaggableObject));
			//
			// イベント発火
			//
			this.fireEventTagChanged(new HashSet<String>(objectKeyToTagInstances.keySet()), objectKeyToTagInstances, CtTagUtil.toObjectKey(toTaggableObject), tagInstances);
			// Fired only for duplicates dropped by the first-come rule.
			if (removingTagInstances.size() > 0) {
				this.tagRemovedEventListener.fire(removingTagInstances);
			}
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0010", e.getMessage(), e);
		}
    }
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectDivided(com.zenvitec.ctold.CtTaggableObject, java.util.List)
	 */
    @Override
    public void notifyObjectDivided(CtTaggableObject fromTaggableObject, List<CtTaggableObject> toTaggableObjects) {
    }

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectUnificated(java.util.List, com.zenvitec.ctold.CtTaggableObject)
	 */
    @Override
    public void notifyObjectUnificated(List<CtTaggableObject> fromTaggableObjects, CtTaggableObject toTaggableObject) {
    }
    
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectTransferred(com.zenvitec.ctold.CtTaggableObject, com.zenvitec.ctold.CtTaggableObject)
	 */
    @Override
    public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject) {
    }
    
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#notifyObjectTransferred(com.zenvitec.ctold.CtTaggableObject, com.zenvitec.ctold.CtTaggableObject, com.zenvitec.nt.NtPageController)
	 */
    @Override
    public void notifyObjectTransferred(CtTaggableObject fromTaggableObject, CtTaggableObject toTaggableObject, NtPageController page) {
		// Moves the tags of one object onto another; where both carry the same tag id, the
		// source's instance wins.
		SqlDatabase sqldb = null;
		try {
			//
			// 移動元からタグを移動先へ移す
			//
			sqldb = this.sqlModel.getDatabase();
			sqldb.setAutoCommit(false);
			String fromObjectKey = CtTagUtil.toObjectKey(fromTaggableObject);
			// An untagged source leaves the target's tags untouched.
			if (!this.isRegisteredObject(fromObjectKey)) {
				//
				// タグを持たないオブジェクトが移動された場合は何もしない
				//
				sqldb.commit();
				return;
			}
			//
			// 移動元から移動先のまでの先勝ちのタグを取得する（前から順番に2度出てきたタグは削除する）
			//
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances = new HashMap<String, Set<CtTagInstance>>();
			Set<CtTagInstance> removingTagInstances = new HashSet<CtTagInstance>();
			// The order [source, target] gives the source priority; source {x1} and target {x2,
			// y2} yield kept {x1, y2} and removing {x2}.
			Set<CtTagInstance> tagInstances = this.getFirstComeTagInstances(Arrays.asList(new CtTaggableObject[] { fromTaggableObject, toTaggableObject }), objectKeyToTagInstances, removingTagInstances);
			//
			// 移動元からタグ情報を削除する
			//
			this.objectDatabase.removeObjects(Collections.singletonList(fromObjectKey), null);
			//
			// 移動先に対して該当のタグ情報を登録する
			//
			String[] updatedObjectKeys = this.attachTags(new ArrayList<CtTagInstance>(tagInstances),
					toTaggableObject.getObjectType(),
					toTaggableObject.getObjectId(),
					CtTagUtil.getOwnerId(toTaggableObject),
					page,
					CtTagUtil.getTransformRect(page.getPaperSprite(), toTaggableObject));
			// Source deletion and the target's new tag set are committed together.
			sqldb.commit();
			//
			// キャッシュキーを修正
			//
			this.objectKeyCache.remove(fromObjectKey);
			if (updatedObjectKeys[0] != null) {
				this.objectKeyCache.add(updatedObjectKeys[0]);
			}
			if (updatedObjectKeys[1] != null) {
				this.objectKeyCache.remove(updatedObjectKeys[1]);
			}
			if (this.sqlModel.isDatabaseModified()) {
				this.setSaveOnEndIfNeeded();
			}
			//
			// 表示タグ図形を更新
			//
			this.updateTagSprite(Collections.singletonList(fromTaggableObject));
			this.updateTagSprite(Collections.singletonList(toTaggableObject));
			//
			// イベント発火
			//
			this.fireEventTagChanged(fromObjectKey, CtTagUtil.toObjectKey(toTaggableObject), tagInstances, objectKeyToTagInstances);
			// Announces the target's own instances that the source's tags displaced.
			if (removingTagInstances.size() > 0) {
				this.tagRemovedEventListener.fire(removingTagInstances);
			}
		} catch (Throwable e) {
			if (sqldb != null) {
				try {
					sqldb.rollback();
				} catch (Throwable e2) {
					CmLog.error(e2, "rollback failed: %s", e2.getMessage());
				}
			}
			throw new CmException("CT0011", e.getMessage(), e);
		}
    }
    
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#performUndoOrRedo(boolean, com.zenvitec.df.model.IModel)
	 */
	@Override
	public void performUndoOrRedo(boolean isUndo, IModel undoableOperation) {
	}
	
	/**
	 * 先勝ちのタグを取得する（前から順番に2度出てきたタグは削除する）
	 * 
	 * @param taggableObjects タグを取得する対象一覧
	 * @param objectKeyToTagInstances タグを持っている対象オブジェクトキーとタグの一覧マップへのキャッシュ結果用
	 * @param removingTagInstances 除外される重複タグの一覧
	 * @return 先勝ちのタグ一覧
	 */
	Set<CtTagInstance> getFirstComeTagInstances(List<CtTaggableObject> taggableObjects, Map<String, Set<CtTagInstance>> objectKeyToTagInstances, Set<CtTagInstance> removingTagInstances) {
		// Tags are added in object order and, within an object, in the database's list order; the
		// first instance of each tag id is kept.
		Set<CtTagInstance> tagInstances = new HashSet<CtTagInstance>();
		// Tag ids already taken; a later instance with a seen id goes to removingTagInstances
		// instead.
		Set<String> tagIds = new HashSet<String>();
		for (CtTaggableObject taggableObject : taggableObjects) {
			String objectKey = CtTagUtil.toObjectKey(taggableObject);
			// Queried without checking the key cache, so any object in the list can contribute.
			List<CtTagInstance> instances = this.tagDatabase.getTagInstances(objectKey);
			if (instances.size() > 0) {
				// Only objects that have tags get an entry in the caller's map, and it records all
				// of their tags, kept or not.
				Set<CtTagInstance> cache = objectKeyToTagInstances.get(objectKey);
				if (cache == null) {
					cache = new HashSet<CtTagInstance>();
					objectKeyToTagInstances.put(objectKey, cache);
				}
				cache.addAll(instances);
				for (CtTagInstance instance : instances) {
					String tagId = instance.getTagId();
					if (! tagIds.contains(tagId)) {
						tagInstances.add(instance);
						tagIds.add(tagId);
					} else {
						removingTagInstances.add(instance);
					}
				}
			}
		}
		return tagInstances;
	}

	/**
	 * 後勝ちのタグを取得する（後ろから順番に2度出てきたタグは削除する）
	 * 
	 * @param taggableObjects タグを取得する対象一覧
	 * @param objectKeyToTagInstances タグを持っている対象オブジェクトキーとタグの一覧マップへのキャッシュ結果用
	 * @param removingTagInstances 除外される重複タグの一覧
	 * @return 後勝ちのタグ一覧
	 */
	@SuppressWarnings("unused")
    Set<CtTagInstance> getLastComeTagInstances(List<CtTaggableObject> taggableObjects, Map<String, Set<CtTagInstance>> objectKeyToTagInstances, Set<CtTagInstance> removingTagInstances) {
		// Reversing a copy leaves the caller's list untouched; for [A, B] where both have tag id
		// x, B's instance is kept and A's is reported as removed.
		List<CtTaggableObject> reversedObjects = new ArrayList<CtTaggableObject>(taggableObjects);
		Collections.reverse(reversedObjects);
		return this.getFirstComeTagInstances(reversedObjects, objectKeyToTagInstances, removingTagInstances);
	}

	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#addTagChangedEventHandler(com.zenvitec.cm.ICmEventHandler)
	 */
	@Override
	public void addTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler) {
		// Handlers receive a list of CtEventTagChanged, one per affected object in a batch.
		this.tagChangedEventListener.add(eventHandler);
	}
	
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#removeTagChangedEventHandler(com.zenvitec.cm.ICmEventHandler)
	 */
	@Override
	public void removeTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler) {
		this.tagChangedEventListener.remove(eventHandler);
	}
	
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#addTagRemovedEventHandler(com.zenvitec.cm.ICmEventHandler)
	 */
	@Override
	public void addTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler) {
		// Handlers receive the set of instances dropped when objects were removed, merged or
		// transferred.
		this.tagRemovedEventListener.add(eventHandler);
	}
	
	/**
	 * @see com.zenvitec.ctold.CtDocTagManager#removeTagRemovedEventHandler(com.zenvitec.cm.ICmEventHandler)
	 */
	@Override
	public void removeTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler) {
		this.tagRemovedEventListener.remove(eventHandler);
	}

	/**
	 * SQLデータベースにセットするファイルパスを生成する。
	 * 
	 * @param documentId ドキュメントID
	 * @return データベースファイルパス
	 */
	String generateDatabaseFilePath(String documentId) {
		// The sqldb directory is created under the platform's private data directory when it is
		// missing.
		File privateDir = CmUtils.getPrivateDataDirectory();
		File dbDir = new File(privateDir, SQLDB_CACHE_DIR);
		// mkdirs returns false both when it fails and when the directory already exists, so
		// isDirectory tells the two apart.
		if (! dbDir.mkdirs()) {
			if (! dbDir.isDirectory()) {
				throw new CmException("CT0012", String.format(Locale.US, "cannot create cache directory: %s", dbDir));
			}
		}
		// Locale.US keeps the formatting independent of the default locale; the document id is
		// used as the file name as is.
		File dbFile = new File(dbDir, String.format(Locale.US, "%s.%s", documentId, SQLDB_CACHE_EXT));
		try {
			// The canonical path resolves relative parts and links; an IOException there becomes a
			// CmException.
			return dbFile.getCanonicalPath();
		} catch (IOException e) {
			throw new CmException("CT0013", e.getMessage(), e);
		}
	}
    
	/**
	 * 現在キャッシュされているオブジェクトキーかどうかを判定する。
	 * 
	 * @param objectKey オブジェクトキー
	 * @return キャッシュにオブジェクトキーが存在する場合は true、そうでない場合は false
	 */
	boolean isRegisteredObject(String objectKey) {
		// Reads only the in-memory cache, never the database, so it is only correct while the
		// cache is kept in step after each commit.
		return this.objectKeyCache.contains(objectKey);
	}


	/**
	 * Keys with no stored reference are skipped, and equal references collapse in the set.
	 */
	Set<CtObjectReference> getObjectReferences(List<String> objectKeys) {
		Set<CtObjectReference> objectReferences = new HashSet<CtObjectReference>();
		for (String objectKey : objectKeys) {
			CtObjectReference objRef = this.objectDatabase.getObjectReference(objectKey);
			if (objRef != null) {
				objectReferences.add(objRef);
			}
		}
		return objectReferences;
	}

	/**
	 * Reads the tag database directly by key without checking registration.
	 */
	List<CtTagInstance> getTagInstances(String objectKey) {
		return this.tagDatabase.getTagInstances(objectKey);
	}

	/**
	 * 指定されたオブジェクトにタグ情報を登録する。
	 * 
	 * @param tagInstances タグデータ一覧
	 * @param objectType オブジェクト種別
	 * @param objectId オブジェクトID
	 * @param ownerId オーナーID
	 * @param page ページ
	 * @param objectBounds オブジェクトの変形矩形
	 * @return[0]登録されたオブジェクトキー、[1]削除されたオブジェクトキー
	 */
	String[] attachTags(List<CtTagInstance> tagInstances,
	        CtObjectType objectType, String objectId, String ownerId,
	        NtPageController page, RectEx objectBounds)
	{
		// Cases by registration and tags: unregistered with no tags returns [null, null] and
		// writes nothing; unregistered with tags creates the row and returns [key, null];
		// registered with tags only rewrites tags, [null, null]; registered with no tags clears
		// them and deletes the row, [null, key].
		String[] updatedObjectKeys = new String[] { null, null };
		// A null list counts as no tags.
		boolean hasTags = (tagInstances != null && tagInstances.size() > 0);
		String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
		// Registration is judged from the key cache, not the database.
		boolean isRegisteredObject = this.isRegisteredObject(objectKey);
		if (! isRegisteredObject) {
			if (! hasTags) {
				// 未登録かつタグ付けもしない場合は何もしない。
				return updatedObjectKeys;
			}
			//
			// 未登録でこれからタグ付けする場合は新規でオブジェクト登録する
			//
			String pageId = (page != null) ? page.getPageId() : null;
			// The new reference records the page (or null) and this document's id.
			CtObjectReference objRef = CtObjectReferenceFactory.instance().create(objectType, objectId, ownerId, pageId, this.documentId);
			this.objectDatabase.setObject(objRef);
			// The caller adds this key to the cache after committing.
			updatedObjectKeys[0] = objectKey;
			// Bounds are stored only when a page was given; an object created without a page has
			// no bounds until a later geometric update.
			if (pageId != null) {
				this.objectDatabase.updateObject(objectKey, objectBounds, null);
			}
		}
		//
		// オブジェクトが存在するか新規登録されたのでタグ情報を更新する
		//
		this.tagDatabase.setTags(objectKey, tagInstances, null);
		//
		// 既に登録済みの場合でもタグがすべて外された場合はオブジェクト自体を削除する
		//
		if (isRegisteredObject && ! hasTags) {
			//
			// タグがひとつもなくなったので、対応するオブジェクトを削除しておく。
			//
			this.objectDatabase.removeObjects(Collections.<String>singletonList(objectKey), null);
			// The caller removes this key from the cache after committing.
			updatedObjectKeys[1] = objectKey;
		}
		return updatedObjectKeys;
	}

	/**
	 * 指定したタグを外す。
	 * 
	 * @param tagInstance タグインスタンス
	 * @return オブジェクトが削除された場合はオブジェクトキー、そうでない場合は null
	 */
	String removeTagInstance(CtTagInstance tagInstance) {
		// The tag is removed first so the count read below reflects what remains.
		this.tagDatabase.removeTag(tagInstance);
		// The key comes from the instance's own reference, not from a caller-supplied object.
		String objectKey = tagInstance.getObjectReference().getObjectKey();
		Set<String> tagIds = this.tagDatabase.getTagIds(objectKey);
		// Only when no tag ids remain is the object row deleted and its key returned for the
		// caller to drop from the cache.
		if (tagIds.size() <= 0) {
			//
			// タグがひとつもなくなったので、対応するオブジェクトを削除しておく。
			//
			this.objectDatabase.removeObjects(Collections.<String>singletonList(objectKey), null);
			return objectKey;
		}
		return null;
	}

	/**
	 * 指定したオブジェクトの変形情報を更新する。
	 * 
	 * @param taggableObject タグ付け対象オブジェクト
	 */
	void changeGeometricProperties(CtTaggableObject taggableObject) {
		// Only objects with a row have bounds to update; others are ignored.
		String objectKey = CtTagUtil.toObjectKey(taggableObject);
		if (! this.isRegisteredObject(objectKey)) {
			return;
		}
		NtPageController page = CtTagUtil.getPageController(taggableObject);
		// When no page controller is found, a null paper sprite is passed to the bounds
		// calculation.
		RectEx objectBounds = CtTagUtil.getTransformRect((page != null) ? page.getPaperSprite() : null, taggableObject);
		// This overload takes no third argument, unlike the one used when an object is first
		// registered.
		this.objectDatabase.updateObject(objectKey, objectBounds);
	}

	Set<String> getObjectKeys(List<CtTaggableObject> taggableObjects) {
		Set<String> objectKeys = new HashSet<String>();
		for (CtTaggableObject taggableObject : taggableObjects) {
			switch (taggableObject.getObjectType()) {
			case CT_OBJTYPE_PAGE: {
				// A page-type object is cast to NtPageController, so it must be one for this
				// branch to work.
				NtPageController pageController = (NtPageController)taggableObject;
				objectKeys.addAll(this.objectDatabase.getObjectKeysInPage(pageController.getPageId()));
				break;
			}
			case CT_OBJTYPE_UNIT: {
				objectKeys.addAll(this.objectDatabase.getObjectKeysInUnit(taggableObject.getObjectId()));
				break;
			}
			default: {
				// Elements and groups contribute their own key whether or not it is registered.
				objectKeys.add(CtTagUtil.toObjectKey(taggableObject));
				break;
			}
			}
		}
		return objectKeys;
	}

	/**
	 * 指定されたオブジェクトキー一覧からタグがついているオブジェクトキーへのタグ一覧マップを取得する。
	 * 
	 * @param objectKeys オブジェクトキー一覧
	 * @return タグがついているオブジェクトキーへのタグ一覧マップ
	 */
	Map<String, Set<CtTagInstance>> getObjectKeyToTagInstances(
			Set<String> objectKeys) {
		//
		// 配下単位にタグがついていたら情報取得
		//
		Map<String, Set<CtTagInstance>> objectKeyToTagInstances = new HashMap<String, Set<CtTagInstance>>();
		for (String objectKey : objectKeys) {
			// Unregistered keys are dropped first, avoiding a database query for objects known to
			// have no row.
			if (! this.isRegisteredObject(objectKey)) {
				continue;
			}
			List<CtTagInstance> instances = this.tagDatabase.getTagInstances(objectKey);
			// Objects whose tag list is empty get no map entry, so an empty map means nothing
			// tagged.
			if (instances.size() > 0) {
				Set<CtTagInstance> cache = objectKeyToTagInstances.get(objectKey);
				if (cache == null) {
					cache = new HashSet<CtTagInstance>();
					objectKeyToTagInstances.put(objectKey, cache);
				}
				cache.addAll(instances);
			}
		}
		return objectKeyToTagInstances;
	}
	
	/**
	 * 指定されたオブジェクト内のタグ図形を再生成する。
	 * 
	 * @param taggableObjects 対象となるオブジェクト一覧
	 */
	void updateTagSprite(List<CtTaggableObject> taggableObjects) {
		// Each object's tag sprite is rebuilt through CtTagUtil, whatever its registration state.
		for (CtTaggableObject taggableObject : taggableObjects) {
			CtTagUtil.updateTagSprite(taggableObject);
		}
	}

	/**
	 * 指定したオブジェクトのユニット内にタグがついているかどうかを判定する。
	 * 
	 * @param objectType オブジェクト種別
	 * @param objectId オブジェクトID
	 * @param ownerId オーナーID
	 * @return タグがついている場合は true、そうでない場合は false
	 */
	boolean isContainsTagInstanceIn(CtObjectType objectType, String objectId,
	        String ownerId) {
		// A unit is checked for tags on its own id, an element or group on its owner's id; for an
		// element in unit U this asks whether U has any tags.
		switch (objectType) {
		case CT_OBJTYPE_UNIT:
			return this.tagDatabase.isContainsTagIn(objectId);
		case CT_OBJTYPE_ELEM:
		case CT_OBJTYPE_GROUP:
			return this.tagDatabase.isContainsTagIn(ownerId);
		}
		return false;
	}

	/**
	 * タグ変更イベントを発火する。
	 * 
	 * @param objectType オブジェクト種別
	 * @param objectId オブジェクトID
	 * @param ownerId オーナーID
	 * @param before 操作前のタグ一覧
	 * @param after 操作後のタグ一覧
	 */
	void fireEventTagChanged(CtObjectType objectType, String objectId,
	        String ownerId, Set<CtTagInstance> before, Set<CtTagInstance> after) {
		// No event is sent when the object had no tags before and has none after.
		if (before.size() > 0 || after.size() > 0) {
			// Computed after the commit, so it reflects the owner's tags in the new state.
			boolean hasOwnerTag = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
			CtEventTagChanged eventTagChanged = new CtEventTagChanged(objectType, objectId, ownerId, hasOwnerTag, before, after);
			this.tagChangedEventListener.fire(Collections.singletonList(eventTagChanged));
		}
	}
	
	/**
	 * タグ変更イベントを発火する。
	 * 
	 * @param objectKeys オブジェクトキー一覧
	 * @param objectKeyToRemovingTagInstances オブジェクトキー一覧の削除されたタグマップ
	 */
	void fireEventTagChanged(Set<String> objectKeys, Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances) {
		// Produces one event per key that lost tags, each with an empty after-set; keys without an
		// entry in the map are skipped.
		List<CtEventTagChanged> eventTagChangedList = new ArrayList<CtEventTagChanged>();
		for (String objectKey : objectKeys) {
			Set<CtTagInstance> removing = objectKeyToRemovingTagInstances.get(objectKey);
			if (removing == null || removing.size() <= 0) {
				continue;
			}
			CtObjectType objectType = CtTagUtil.toObjectType(objectKey);
			String objectId = CtTagUtil.toObjectId(objectKey);
			String ownerId = CtTagUtil.toOwnerId(objectKey);
			boolean hasOwnerTag = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
			CtEventTagChanged eventTagChanged = new CtEventTagChanged(objectType, objectId, ownerId, hasOwnerTag, removing, Collections.<CtTagInstance>emptySet());
			eventTagChangedList.add(eventTagChanged);
		}
		// Handlers are only called when at least one event was built.
		if (eventTagChangedList.size() > 0) {
			this.tagChangedEventListener.fire(eventTagChangedList);
		}
	}

	/**
	 * タグ変更イベントを発火する。
	 * 
	 * @param removedObjectKeys 削除済みオブジェクトキー一覧
	 * @param objectKeyToRemovingTagInstances 削除済みオブジェクトキー一覧の削除されたタグマップ
	 * @param addedObjectKey 追加されたオブジェクトキー
	 * @param tagInstances タグ一覧
	 */
	void fireEventTagChanged(Set<String> removedObjectKeys,
			Map<String, Set<CtTagInstance>> objectKeyToRemovingTagInstances,
			String addedObjectKey, Set<CtTagInstance> tagInstances) {
		// Removed sources are reported first, then the target as one event from an empty set to
		// the kept tags.
		List<CtEventTagChanged> eventTagChangedList = new ArrayList<CtEventTagChanged>();
		for (String objectKey : removedObjectKeys) {
			Set<CtTagInstance> removing = objectKeyToRemovingTagInstances.get(objectKey);
			if (removing == null || removing.size() <= 0) {
				continue;
			}
			CtObjectType objectType = CtTagUtil.toObjectType(objectKey);
			String objectId = CtTagUtil.toObjectId(objectKey);
			String ownerId = CtTagUtil.toOwnerId(objectKey);
			boolean hasOwnerTag = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
			CtEventTagChanged eventTagChanged = new CtEventTagChanged(objectType, objectId, ownerId, hasOwnerTag, removing, Collections.<CtTagInstance>emptySet());
			eventTagChangedList.add(eventTagChanged);
		}
		// The target event is left out when no tags were kept.
		if (tagInstances.size() > 0) {
			CtObjectType objectType = CtTagUtil.toObjectType(addedObjectKey);
			String objectId = CtTagUtil.toObjectId(addedObjectKey);
			String ownerId = CtTagUtil.toOwnerId(addedObjectKey);
			boolean hasOwnerTag = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
			CtEventTagChanged eventTagChanged = new CtEventTagChanged(objectType, objectId, ownerId, hasOwnerTag, Collections.<CtTagInstance>emptySet(), tagInstances);
			eventTagChangedList.add(eventTagChanged);
		}
		if (eventTagChangedList.size() > 0) {
			this.tagChangedEventListener.fire(eventTagChangedList);
		}
	}
	
	/**
	 * タグ変更イベントを発火する。
	 * 
	 * @param removedObjectKey 移動元オブジェクトキー
	 * @param addedObjectKey 移動先オブジェクトキー
	 * @param tagInstances 移動先のタグ一覧
	 * @param objectKeyToTagInstances オブジェクトキーから操作前のタグへのマップ
	 */
	void fireEventTagChanged(String removedObjectKey, String addedObjectKey,
			Set<CtTagInstance> tagInstances,
			Map<String, Set<CtTagInstance>> objectKeyToTagInstances) {
		List<CtEventTagChanged> eventTagChangedList = new ArrayList<CtEventTagChanged>();
		// The map holds the before-state; a missing entry for the source means no source event.
		Set<CtTagInstance> removingTags = objectKeyToTagInstances.get(removedObjectKey);
		if (removingTags != null && removingTags.size() > 0) {
			CtObjectType objectType = CtTagUtil.toObjectType(removedObjectKey);
			String objectId = CtTagUtil.toObjectId(removedObjectKey);
			String ownerId = CtTagUtil.toOwnerId(removedObjectKey);
			boolean hasOwnerTag = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
			CtEventTagChanged eventTagChanged = new CtEventTagChanged(objectType, objectId, ownerId, hasOwnerTag, removingTags, Collections.<CtTagInstance>emptySet());
			eventTagChangedList.add(eventTagChanged);
		}
		Set<CtTagInstance> addedTags = objectKeyToTagInstances.get(addedObjectKey);
		// The target is reported when it had tags before or receives tags now; when it had none
		// before, its before-set is null.
		if ((addedTags != null && addedTags.size() > 0) || tagInstances.size() > 0) {
			CtObjectType objectType = CtTagUtil.toObjectType(addedObjectKey);
			String objectId = CtTagUtil.toObjectId(addedObjectKey);
			String ownerId = CtTagUtil.toOwnerId(addedObjectKey);
			boolean hasOwnerTag = this.isContainsTagInstanceIn(objectType, objectId, ownerId);
			CtEventTagChanged eventTagChanged = new CtEventTagChanged(objectType, objectId, ownerId, hasOwnerTag, addedTags, tagInstances);
			eventTagChangedList.add(eventTagChanged);
		}
		if (eventTagChangedList.size() > 0) {
			this.tagChangedEventListener.fire(eventTagChangedList);
		}
	}
	
	/**
	 * 次回終了時（アプリ終了、ファイルを閉じる等）に保存する。
	 */
	void setSaveOnEndIfNeeded()
	{
		// Without an editor window or an open document the request is dropped silently; the
		// database change stays committed either way.
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		if (ewc == null) {
			return;
		}
		NtDocument document = ewc.getDocument();
		if (document == null) {
			return;
		}
		document.setSaveOnEnd(true);
	}
}
