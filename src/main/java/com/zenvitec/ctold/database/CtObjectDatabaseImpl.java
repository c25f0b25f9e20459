/*
 * Keeps one document's object records (type, ID, owner, page, position and size) in the SQL table
 * objects and optional thumbnail bytes in object_images, linked by object_number. The constructor
 * registers both table schemas with the SqlModel and adds this instance as its delegate. Each
 * public operation locks on the model, calls readyDatabase to prepare the statements if needed,
 * then runs parameterized SQL. Object keys are split by CtTagUtil into ID and owner; a null owner
 * is written as an empty string and read back as null. When the database is about to close,
 * unreadyDatabase closes and clears every statement, so the next operation prepares them again.
 */
package com.zenvitec.ctold.database;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.CtUtils;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectReferenceFactory;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;
import com.zenvitec.sqldb.SqlModelDelegate;
import com.zenvitec.sqldb.SqlPreparedStatement;
import com.zenvitec.sqldb.SqlResultSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>CtObjectDatabase</code>のSQLデータベースの実装です。
 */
public class CtObjectDatabaseImpl implements CtObjectDatabase, SqlModelDelegate {

	//
	//	固定情報
	//

	/** テーブル名(オブジェクト情報) */
	private static final String SQL_TABLE_NAME_OBJECTS = "objects";
	/** テーブル名(オブジェクトイメージ情報) */
	private static final String SQL_TABLE_NAME_OBJECT_IMAGES = "object_images";


	//
	//	テーブル作成
	//

	/** SQL文(テーブル作成:<code>objects</code>) */
	private static final String SQL_CREATE_TABLE_OBJECTS =
		"CREATE TABLE objects (" +
			"object_number INTEGER PRIMARY KEY AUTOINCREMENT, " +			//	物体番号
			"object_type INTEGER NOT NULL, " +								//	物体タイプ
			"object_id TEXT NOT NULL, " +									//	物体ID
			"object_owner_id TEXT NOT NULL, " +								//	物体オーナID
			"object_page_id TEXT, " +										//	物体ページID
			"object_x REAL, object_y REAL, " +								//	物体位置
			"object_width REAL, object_height REAL, " +						//	物体サイズ
			"CONSTRAINT uk_object UNIQUE (object_id, object_owner_id)" +	//	制約設定 - (UK)物体名
		")";
		
	/** SQL文(テーブル作成:<code>object_images</code>) */
	private static final String SQL_CREATE_TABLE_OBJECT_IMAGES =
		"CREATE TABLE object_images (" +
			"object_number INTEGER PRIMARY KEY, " +						//	物体番号
			"object_image BLOB, " +										//	物体イメージ
			"CONSTRAINT fk_object " +
				"FOREIGN KEY (object_number) " +							//	制約設定 - (FK)物体
				"REFERENCES objects (object_number) " +
				"ON DELETE CASCADE" +
		")";

	//
	//	レコード挿入
	//
	/** SQL文(オブジェクト追加) */
	private static final String SQL_ADD_OBJECT =
		"INSERT INTO objects (object_type, object_id, object_owner_id, object_page_id) " +
		"VALUES (?, ?, ?, ?)";
	/** SQL文(オブジェクトイメージ追加) */
	private static final String SQL_ADD_OBJECT_IMAGE =
		"INSERT INTO object_images (object_number, object_image) " +
		"VALUES (?, ?)";

	//
	//	レコード更新
	//
	/** SQL文(オブジェクトID/オーナID文更新) */
	public static final String SQL_UPDATE_OBJECT_ID_OWNER_ID =
		"UPDATE objects SET object_id=?, object_owner_id=? WHERE object_number=?";
	/** SQL文(オブジェクト位置/サイズ更新) */
	private static final String SQL_UPDATE_OBJECT_DIMENSION =
		"UPDATE objects SET object_x=?, object_y=?, object_width=?, object_height=? " +
		"WHERE object_id=? AND object_owner_id=?";
	/** SQL文(オブジェクトイメージ更新) */
	private static final String SQL_UPDATE_OBJECT_IMAGE =
		"UPDATE object_images SET object_image=? " +
		"WHERE object_number=(SELECT object_number FROM objects WHERE object_id=? AND object_owner_id=?)";
	/** SQL文(削除済みオブジェクトイメージ再追加) */
	private static final String SQL_READD_OBJECT_IMAGE =
		"INSERT INTO object_images (object_number, object_image) " +
		"SELECT object_number, ? FROM objects WHERE object_id=? AND object_owner_id=?";

	//
	//	レコード削除
	//
	/** SQL文(オブジェクト削除) */
	private static final String SQL_REMOVE_OBJECT =
		"DELETE FROM objects WHERE object_id=? AND object_owner_id=?";
	/** SQL文(オブジェクトイメージ削除) */
	private static final String SQL_REMOVE_OBJECT_IMAGE =
		"DELETE FROM object_images " +
		"WHERE object_number=(SELECT object_number FROM objects WHERE object_id=? AND object_owner_id=?)";
	/** SQL文(ページオブジェクト削除) */
	private static final String SQL_REMOVE_OBJECTS_FOR_PAGE =
		"DELETE FROM objects WHERE object_page_id=?";
	/** SQL文(ユニットオブジェクト削除) */
	private static final String SQL_REMOVE_OBJECTS_FOR_UNIT =
		"DELETE FROM objects " +
		"WHERE (object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?)";

	//
	//	レコード検索
	//
	/** SQL文(オブジェクト個数) */
	private static final String SQL_GET_OBJECT_COUNT =
		"SELECT count(object_number) FROM objects WHERE object_id=? AND object_owner_id=?";
	/** SQL文(オブジェクト情報) */
	private static final String SQL_GET_OBJECT_INFO =
		"SELECT object_type, object_id, object_owner_id, object_page_id, " +
				"object_x, object_y, object_width, object_height, object_image " +
		"FROM objects LEFT OUTER JOIN object_images " +
				"ON objects.object_number=object_images.object_number " +
		"WHERE object_id=? AND object_owner_id=?";
	/** SQL文(全オブジェクトリスト) */
	private static final String SQL_LIST_ALL_OBJECTS =
		"SELECT object_type, object_id, object_owner_id FROM objects";
	/** SQL文(ページオブジェクトリスト) */
	private static final String SQL_LIST_OBJECTS_FOR_PAGE =
		"SELECT object_type, object_id, object_owner_id FROM objects WHERE object_page_id=?";
	/** SQL文(ユニットオブジェクトリスト) */
	private static final String SQL_LIST_OBJECTS_FOR_UNIT =
		"SELECT object_type, object_id, object_owner_id FROM objects " +
		"WHERE (object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?)";
	/** SQL文(オブジェクトタイプリスト (オブジェクトID& オブジェクトオーナーID込みでリストアップ) */
	public static final String SQL_LIST_OBJECTS_BY_TYPE =
		"SELECT object_number, object_id, object_owner_id FROM objects " +
		"WHERE object_type=?";

	//
	//	インスタンス変数
	//
	/** プリペアドステートメント(オブジェクト追加) */
	private SqlPreparedStatement addObject;
	/** プリペアドステートメント(オブジェクトイメージ追加) */
	private SqlPreparedStatement addObjectImage;
	/** プリペアドステートメント(ページオブジェクト削除) */
	private SqlPreparedStatement removeObjectsForPage;
	/** プリペアドステートメント(ユニットオブジェクト削除) */
	private SqlPreparedStatement removeObjectsForUnit;
	/** プリペアドステートメント(オブジェクト削除) */
	private SqlPreparedStatement removeObject;
	/** プリペアドステートメント(オブジェクト位置/サイズ更新) */
	private SqlPreparedStatement updateObjectDimension;
	/** プリペアドステートメント(オブジェクトイメージ更新) */
	private SqlPreparedStatement updateObjectImage;
	/** プリペアドステートメント(削除済みオブジェクトイメージ再追加) */
	private SqlPreparedStatement readdObjectImage;
	/** プリペアドステートメント(オブジェクトイメージ削除) */
	private SqlPreparedStatement removeObjectImage;
	/** プリペアドステートメント(オブジェクト個数) */
	private SqlPreparedStatement getObjectCount;
	/** プリペアドステートメント(オブジェクト情報) */
	private SqlPreparedStatement getObjectInfo;
	/** プリペアドステートメント(全オブジェクトリスト) */
	private SqlPreparedStatement listAllObjects;
	/** プリペアドステートメント(ページオブジェクトリスト) */
	private SqlPreparedStatement listObjectsForPage;
	/** プリペアドステートメント(ユニットオブジェクトリスト) */
	private SqlPreparedStatement listObjectsForUnit;

	/** レディフラグ */
	private boolean ready = false;

	/** データベースモデル */
	private SqlModel databaseModel;
	/** 文書ID */
	private String documentId;


	/**
	 * コンストラクタです。
	 *
	 * @param databaseModel		データベースモデル
	 * @param documentId		文書ID
	 */
	CtObjectDatabaseImpl(SqlModel databaseModel, String documentId) {
		super();

		this.databaseModel = databaseModel;
		this.documentId = documentId;

		// テーブルの使用宣言
		databaseModel.registTableName(SQL_TABLE_NAME_OBJECTS, CtUtils.toList(SQL_CREATE_TABLE_OBJECTS));
		// object_images uses the objects row number as its own primary key, so each object has at
		// most one image row, and it is declared ON DELETE CASCADE against objects.
		databaseModel.registTableName(SQL_TABLE_NAME_OBJECT_IMAGES, CtUtils.toList(SQL_CREATE_TABLE_OBJECT_IMAGES));

		// デリゲートの追加
		databaseModel.addDelegate(this);
	}

	/**
	 * Releases the statements if the instance is collected without an explicit close; close skips
	 * its work once databaseModel is null, so running it twice does nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * データベース内のプリペアドステートメントの準備をします。
	 *
	 * @throws CmException	データベース内エラー
	 */
	/* package */ void readyDatabase() {
		// The ready flag makes repeated calls cheap; it is set only after every statement is
		// prepared, so a failure partway leaves it false and the next call prepares the whole set
		// again.
		try {
			// 2回呼ばれても1回しか働かないようにする
			if(this.ready){
				return;
			}
			
			SqlDatabase database = databaseModel.getDatabase();
	
			// 各種(プリペアド)ステートメントの作成
			addObject = database.prepareStatement(SQL_ADD_OBJECT);
			addObjectImage = database.prepareStatement(SQL_ADD_OBJECT_IMAGE);
			listObjectsForPage = database.prepareStatement(SQL_LIST_OBJECTS_FOR_PAGE);
			removeObjectsForPage = database.prepareStatement(SQL_REMOVE_OBJECTS_FOR_PAGE);
			listObjectsForUnit = database.prepareStatement(SQL_LIST_OBJECTS_FOR_UNIT);
			removeObjectsForUnit = database.prepareStatement(SQL_REMOVE_OBJECTS_FOR_UNIT);
			removeObject = database.prepareStatement(SQL_REMOVE_OBJECT);
			updateObjectDimension = database.prepareStatement(SQL_UPDATE_OBJECT_DIMENSION);
			updateObjectImage = database.prepareStatement(SQL_UPDATE_OBJECT_IMAGE);
			readdObjectImage = database.prepareStatement(SQL_READD_OBJECT_IMAGE);
			removeObjectImage = database.prepareStatement(SQL_REMOVE_OBJECT_IMAGE);
			getObjectCount = database.prepareStatement(SQL_GET_OBJECT_COUNT);
			getObjectInfo = database.prepareStatement(SQL_GET_OBJECT_INFO);
			listAllObjects = database.prepareStatement(SQL_LIST_ALL_OBJECTS);
			this.ready = true;

		} catch (SqlDatabaseException exception) {
			// Preparation errors surface to every caller as CmException CT0014, since each public
			// operation calls this first.
			throw new CmException("CT0014", exception.getMessage(), exception);
		}
	}

	/**
	 * データベース内のプリペアドステートメントを解放します。
	 */
	/* package */ void unreadyDatabase() {
		// If one close throws, the remaining closes in the try are skipped and the exception is
		// only logged; the finally block still nulls every field and clears ready, so
		// readyDatabase will rebuild all statements.
		try {
			if(addObject != null){
				addObject.close();
			}
			if (addObjectImage != null){
				addObjectImage.close();
			}
			if (listObjectsForPage != null){
				listObjectsForPage.close();
			}
			if (removeObjectsForPage != null){
				removeObjectsForPage.close();
			}
			if (listObjectsForUnit != null){
				listObjectsForUnit.close();
			}
			if (removeObjectsForUnit != null){
				removeObjectsForUnit.close();
			}
			if (removeObject != null){
				removeObject.close();
			}
			if (updateObjectDimension != null){
				updateObjectDimension.close();
			}
			if (updateObjectImage != null){
				updateObjectImage.close();
			}
			if (readdObjectImage != null){
				readdObjectImage.close();
			}
			if (removeObjectImage != null){
				removeObjectImage.close();
			}
			if (getObjectCount != null){
				getObjectCount.close();
			}
			if (getObjectInfo != null){
				getObjectInfo.close();
			}
			if (listAllObjects != null){
				listAllObjects.close();
			}

		} catch (SqlDatabaseException exception) {
			CmLog.error(exception, exception.getMessage());
		} finally {
			// 例外の有無に関わらず未準備状態に戻す
			addObject = null;
			addObjectImage = null;
			listObjectsForPage = null;
			removeObjectsForPage = null;
			listObjectsForUnit = null;
			removeObjectsForUnit = null;
			removeObject = null;
			updateObjectDimension = null;
			updateObjectImage = null;
			readdObjectImage = null;
			removeObjectImage = null;
			getObjectCount = null;
			getObjectInfo = null;
			listAllObjects = null;
			
			this.ready = false;
		}
	}


	//
	//	SqlModelDelegate
	//

	@Override
	public void databaseWillClose(SqlDatabase database) {
		// Statements belong to the database being closed, so they are released here and
		// readyDatabase prepares fresh ones from whatever database the model returns next.
		unreadyDatabase();
	}

	/**
	 * Nothing remains to release, because databaseWillClose has already dropped every statement.
	 */
	@Override
	public void databaseDidClose() {
	}

	//
	//	CtObjectDatabase
	//

	@Override
	public String getDocumentId() {
		return documentId;
	}

	@Override
	public void close() {
		// The delegate is removed first so no close notification reaches this instance during
		// teardown; after this, operations must not be called, because each one locks on
		// databaseModel, which is now null.
		if(databaseModel!=null){
			databaseModel.removeDelegate(this);
			unreadyDatabase();
			documentId = null;
			databaseModel = null;
		}
	}
	
	@Override
	public void setObject(CtObjectReference objectReference) {
		// Adds the objects row and then an empty image row (null bytes) keyed by the new row
		// number; bounds stay NULL until updateObject runs. Example: if the insert gets
		// object_number 7, the image row is (7, NULL).
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				CtObjectType objectType = objectReference.getObjectType();
				String objectId = objectReference.getObjectId();
				String ownerId = objectReference.getOwnerId();
				String pageId = objectReference.getPageId();

				// INSERT(オブジェクト追加)
				addObject.executeUpdate(objectType.getValue(), objectId, CtUtils.emptyIfNull(ownerId), pageId);

				// オブジェクト#を取得
				SqlDatabase database = databaseModel.getDatabase();
				// The last insert row ID is read inside the lock, right after the insert, so no
				// other insert through this model can change it before the image row is added.
				long objectNumber = database.getLastInsertRowId();

				// INSERT(イメージ追加)
				addObjectImage.executeUpdate(objectNumber, null);

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0015", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void removeObjectsInPage(String pageId, IModel undoModel) {
		// A null page ID returns before touching the database, so nothing is removed; statements
		// are still prepared first.
		synchronized (this.databaseModel) {
			readyDatabase();
			if (pageId == null){
				return;
			}
			try {
				// DELETE(ページオブジェクト削除)
				removeObjectsForPage.executeUpdate(pageId);

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0016", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void removeObjectsInUnit(String unitId, IModel undoModel) {
		// One statement removes the unit's own row (type UNIT with object_id equal to unitId) plus
		// every ELEM and GROUP row whose owner is unitId. Example: unitId "U1" deletes (UNIT,
		// "U1", …), (ELEM, any ID, "U1") and (GROUP, any ID, "U1"); rows owned by those elements
		// are not matched.
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				int unitType = CtObjectType.CT_OBJTYPE_UNIT.getValue();
				int elemType = CtObjectType.CT_OBJTYPE_ELEM.getValue();
				int groupType = CtObjectType.CT_OBJTYPE_GROUP.getValue();

				// DELETE(ユニットオブジェクト削除)
				removeObjectsForUnit.executeUpdate(unitType, unitId, elemType, unitId, groupType, unitId);

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0017", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void removeObjects(List<String> objectKeys, IModel undoModel) {
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				// Each key is deleted separately by ID and owner; a key with no row deletes
				// nothing without error, an empty list does nothing, and a failure stops the loop
				// with earlier keys already processed.
				for (String objectKey : objectKeys) {
					// DELETE(オブジェクト削除)
					String objectId = CtTagUtil.toObjectId(objectKey);
					String ownerId = CtTagUtil.toOwnerId(objectKey);
					removeObject.executeUpdate(objectId, CtUtils.emptyIfNull(ownerId));

					// イメージは物体削除による外部キー制約で自動削除
				}

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0018", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void updateObject(String objectKey, RectEx objectBounds) {
		// Writes position and size for the row matching ID and owner; a key with no row updates
		// nothing and raises no error. objectBounds must not be null.
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				// UDATE(オブジェクト位置/サイズ更新)
				String objectId = CtTagUtil.toObjectId(objectKey);
				String ownerId = CtTagUtil.toOwnerId(objectKey);
				updateObjectDimension.executeUpdate(objectBounds.x, objectBounds.y, objectBounds.width, objectBounds.height, objectId, CtUtils.emptyIfNull(ownerId));

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0019", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void updateObject(String objectKey, Blob thumbnail) {
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				String objectId = CtTagUtil.toObjectId(objectKey);
				String ownerId = CtTagUtil.toOwnerId(objectKey);

				// A null thumbnail deletes the image row instead of storing NULL; a later non-null
				// thumbnail then updates zero rows and is inserted again through readdObjectImage,
				// which inserts nothing if the object itself is missing.
				if (thumbnail != null) {
					// UDATE(イメージ更新)
					byte[] thumbData = thumbnail.getData();
					// Updates the image row, or adds it again when it was removed; the row is
					// located through its objects row by ID and owner.
					if (updateObjectImage.executeUpdate(thumbData, objectId, CtUtils.emptyIfNull(ownerId)) == 0) {
						readdObjectImage.executeUpdate(thumbData, objectId, CtUtils.emptyIfNull(ownerId));
					}

				} else {
					// DELETE(イメージ削除)
					removeObjectImage.executeUpdate(objectId, CtUtils.emptyIfNull(ownerId));
				}

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0020", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public void updateObject(String objectKey, RectEx objectBounds, Blob thumbnail) {
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				String objectId = CtTagUtil.toObjectId(objectKey);
				String ownerId = CtTagUtil.toOwnerId(objectKey);

				// UDATE(オブジェクト位置/サイズ更新)
				updateObjectDimension.executeUpdate(objectBounds.x, objectBounds.y, objectBounds.width, objectBounds.height, objectId, CtUtils.emptyIfNull(ownerId));

				if (thumbnail != null) {
					// UDATE(イメージ更新)
					byte[] thumbData = thumbnail.getData();
					if (updateObjectImage.executeUpdate(thumbData, objectId, CtUtils.emptyIfNull(ownerId)) == 0) {
						readdObjectImage.executeUpdate(thumbData, objectId, CtUtils.emptyIfNull(ownerId));
					}

				} else {
					// DELETE(イメージ削除)
					removeObjectImage.executeUpdate(objectId, CtUtils.emptyIfNull(ownerId));
				}

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0021", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public boolean isRegisteredObject(String objectKey) {
		// The count is 0 or 1 because (object_id, object_owner_id) is unique. Query errors are
		// only logged and give false, the same as an unregistered key; only a failure closing the
		// result set is thrown, as CT0022.
		boolean registered = false;

		synchronized (this.databaseModel) {
			readyDatabase();
			SqlResultSet result = null;
			try {
				// SELECT(オブジェクト個数)
				String objectId = CtTagUtil.toObjectId(objectKey);
				String ownerId = CtTagUtil.toOwnerId(objectKey);
				result = getObjectCount.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
				if (result.next()){
					int count = result.getInt(1);
					if (count > 0){
						registered = true;
					}
				}

			} catch (Throwable exception) {
				CmLog.error(exception, exception.getMessage());
			} finally {
				try {
					if (result != null ){
						result.close();
					}
				} catch (SqlDatabaseException exception) {
					throw new CmException("CT0022", exception.getMessage(), exception);
				}
			}
		}

		return registered;
	}

	@Override
	public CtObjectReference getObjectReference(String objectKey) {
		synchronized (this.databaseModel) {
			readyDatabase();
			SqlResultSet result = null;
			try {
				// SELECT(オブジェクト情報)
				String objectId = CtTagUtil.toObjectId(objectKey);
				String ownerId = CtTagUtil.toOwnerId(objectKey);
				result = getObjectInfo.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));

				// The LEFT OUTER JOIN keeps objects that have no image row, whose blob column then
				// comes back null. Only the first row is used; any error is logged and ends with
				// null, the same result as a key that is not found.
				if (result.next()){
					CtObjectType objectType = CtObjectType.enumOf(result.getInt(1));
					objectId = result.getString(2);
					ownerId = CtUtils.nullIfEmpty(result.getString(3));
					String pageId = result.getString(4);
					double x = result.getDouble(5);
					double y = result.getDouble(6);
					double width = result.getDouble(7);
					double height = result.getDouble(8);
					byte[] blob = result.getBlob(9);

					// The reference is rebuilt from the stored row, with the empty owner turned
					// back into null and this instance's document ID, and then given bounds and
					// thumbnail through the factory.
					CtObjectReference objectReference = CtObjectReferenceFactory.instance().create(objectType, objectId, ownerId, pageId, this.documentId);
					// Stored REAL values are read as double and narrowed to float for RectEx.
					RectEx dimension = new RectEx((float)x, (float)y, (float)width, (float)height);
					Blob thumbnail = null;
					// A null or zero-length blob, as left by setObject or after an image removal,
					// yields no thumbnail; the stored bytes carry no type, so a generic binary
					// MIME type is attached.
					if (blob != null && blob.length > 0){
						thumbnail = new Blob(blob, "application/octet-stream");
					}

					objectReference = CtObjectReferenceFactory.instance().update(objectReference, dimension, thumbnail);

					return objectReference;
				}

			} catch (Throwable exception) {
				CmLog.error(exception, exception.getMessage());
			} finally {
				try {
					if (result != null ){
						result.close();
					}
				} catch (SqlDatabaseException exception) {
					throw new CmException("CT0023", exception.getMessage(), exception);
				}
			}
		}

		return null;
	}

	@Override
	public Set<String> getAllObjectKeys() {
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				// Each key is rebuilt from type, ID and owner via CtTagUtil.toObjectKey, with
				// empty owners turned back into null. The inner finally closes the result set even
				// if reading fails, and errors from the query or the close become CT0024.
				Set<String> present = new HashSet<String>();
				SqlResultSet result = null;
				try {
					// SELECT(全オブジェクトリスト)
					result = listAllObjects.executeQuery();
					while (result.next()){
						CtObjectType objectType = CtObjectType.enumOf(result.getInt(1));
						String objectId = result.getString(2);
						String ownerId = CtUtils.nullIfEmpty(result.getString(3));
						String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
						present.add(objectKey);
					}

				} finally {
					if (result != null){
						result.close();
					}
				}

				return present;

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0024", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public Set<String> getObjectKeysInPage(String pageId) {
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				Set<String> present = new HashSet<String>();
				// A null page ID returns an empty set without querying.
				if (pageId == null){
					return present;
				}

				SqlResultSet result = null;
				try {
					// SELECT(ページオブジェクトリスト)
					result = listObjectsForPage.executeQuery(pageId);
					while (result.next()){
						CtObjectType objectType = CtObjectType.enumOf(result.getInt(1));
						String objectId = result.getString(2);
						String ownerId = CtUtils.nullIfEmpty(result.getString(3));
						String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
						present.add(objectKey);
					}

				} finally {
					if (result != null){
						result.close();
					}
				}

				return present;

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0025", exception.getMessage(), exception);
			}
		}
	}

	@Override
	public Set<String> getObjectKeysInUnit(String unitId) {
		synchronized (this.databaseModel) {
			readyDatabase();
			try {
				Set<String> present = new HashSet<String>();

				SqlResultSet result = null;
				try {
					// SELECT(ユニットオブジェクトリスト)
					int unitType = CtObjectType.CT_OBJTYPE_UNIT.getValue();
					int elemType = CtObjectType.CT_OBJTYPE_ELEM.getValue();
					int groupType = CtObjectType.CT_OBJTYPE_GROUP.getValue();
					// Uses the same three-way match as removeObjectsInUnit, so the returned keys
					// are exactly the rows that method would delete for the same unitId.
					result = listObjectsForUnit.executeQuery(unitType, unitId, elemType, unitId, groupType, unitId);
					while (result.next()){
						CtObjectType objectType = CtObjectType.enumOf(result.getInt(1));
						String objectId = result.getString(2);
						String ownerId = CtUtils.nullIfEmpty(result.getString(3));
						String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
						present.add(objectKey);
					}

				} finally {
					if (result != null){
						result.close();
					}
				}

				return present;

			} catch (SqlDatabaseException exception) {
				throw new CmException("CT0026", exception.getMessage(), exception);
			}
		}
	}


}
