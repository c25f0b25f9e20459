/*
 * Stores tags attached to objects in two SQL tables and answers queries about them: tag_objects
 * links a tag id to a row of the objects table, and tag_properties holds typed name/value pairs
 * for each attachment. The constructor registers both tables and subscribes to the database model.
 * Statements are prepared lazily by readyDatabase on the first data call and dropped when the
 * database is about to close, so the next call prepares them again. The data methods lock the
 * shared database model. Searches build a CASE-based SQL query from the search condition, filter
 * the rows in Java by tag id across an object and its page, then order the results through sort.
 */
package com.zenvitec.ctold.database;

import android.util.SparseArray;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.CtUtils;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectReferenceFactory;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.property.CtProperty;
import com.zenvitec.ctold.property.CtPropertyType;
import com.zenvitec.ctold.search.CtPropertyCondition;
import com.zenvitec.ctold.search.CtSearchCondition;
import com.zenvitec.ctold.search.CtSearchResult;
import com.zenvitec.ctold.search.CtSortCondition;
import com.zenvitec.ctold.search.CtSortKey;
import com.zenvitec.ctold.search.CtTagCondition;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;
import com.zenvitec.sqldb.SqlModelDelegate;
import com.zenvitec.sqldb.SqlPreparedStatement;
import com.zenvitec.sqldb.SqlResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/*
 * タグデータベース
 */
public class CtTagDatabaseImpl implements CtTagDatabase, SqlModelDelegate
{
	private static final String SQL_TABLE_NAME_TAG_OBJECTS = "tag_objects"; 
	/**
	 * Each row attaches one tag id to one row of the objects table. tag_number, assigned by
	 * AUTOINCREMENT, is the key that tag_properties rows hang off. The unique constraint lets an
	 * object carry a given tag id at most once, and the foreign key declares that deleting the
	 * object row cascades to its attachments.
	 */
	private static final String SQL_CREATE_TABLE_TAG_OBJECTS = "CREATE TABLE "+SQL_TABLE_NAME_TAG_OBJECTS+" ("+
		                                                       "tag_number INTEGER PRIMARY KEY AUTOINCREMENT, "+
		                                                       "tag_id TEXT NOT NULL, "+
		                                                       "object_number INTEGER NOT NULL, "+
		                                                       "CONSTRAINT uk_tag_object UNIQUE (tag_id, object_number), "+
                                                               "CONSTRAINT fk_object FOREIGN KEY (object_number) REFERENCES objects (object_number) ON DELETE CASCADE)";

	private static final String SQL_TABLE_NAME_TAG_PROPERTIES = "tag_properties"; 
	/**
	 * Holds the properties of one attachment, at most one per name because of the unique
	 * constraint; the search query relies on this when it counts matched names. prop_val has no
	 * declared type, so values of any property type share the column, and prop_type records the
	 * CtPropertyType code that propertyValueOf uses to pick the getter when reading back.
	 */
	private static final String SQL_CREATE_TABLE_TAG_PROPERTIES = "CREATE TABLE "+SQL_TABLE_NAME_TAG_PROPERTIES+" ("+
		                                                          "tag_number INTEGER NOT NULL, "+
		                                                          "prop_name TEXT NOT NULL, "+
		                                                          "prop_val NOT NULL, "+
		                                                          "prop_type INTEGER(1) NOT NULL, "+
		                                                          "CONSTRAINT uk_tag_number_name UNIQUE (tag_number, prop_name), "+
                                                                  "CONSTRAINT fk_tag FOREIGN KEY (tag_number) REFERENCES "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" (tag_number) ON DELETE CASCADE)";

	/**
	 * Objects are looked up by object id and owner id only; the object type is not part of this
	 * key. A missing owner is passed as an empty string throughout this class.
	 */
	private static final String SQL_GET_OBJECT_NUMBER_FOR_OBJECT = "SELECT object_number FROM objects WHERE object_id=? AND object_owner_id=?"; 
	private static final String SQL_REMOVE_TAGS_FOR_OBJECT       = "DELETE FROM tag_objects WHERE object_number=?"; 
	private static final String SQL_ADD_TAG_FOR_OBJECT           = "INSERT INTO tag_objects (tag_id, object_number) VALUES (?, ?)"; 
	private static final String SQL_ADD_PROP_FOR_TAG             = "INSERT INTO "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+" (tag_number, prop_name, prop_val, prop_type) VALUES (?, ?, ?, ?)"; 
	/**
	 * Removes a single attachment; the other tags of the object stay.
	 */
	private static final String SQL_REMOVE_TAG_FOR_OBJECT        = "DELETE FROM tag_objects WHERE object_number=? AND tag_id=?"; 
	/**
	 * Detaches one tag id from every object at once.
	 */
	public static final  String SQL_REMOVE_ALL_TAG               = "DELETE FROM tag_objects WHERE tag_id=?";
	/**
	 * Deletes object rows that no longer carry any tag attachment.
	 */
	public static final  String SQL_REMOVE_OBJECT_WITH_NO_TAG    = "DELETE FROM objects WHERE object_number NOT IN (SELECT object_number FROM "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+")";

	private static final String SQL_LIST_USED_TAGS                        = "SELECT DISTINCT tag_id FROM "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS;
	/**
	 * Reads only the tag ids for one object, addressed by object id and owner id.
	 */
	private static final String SQL_LIST_TAGS_FOR_OBJECT                  = "SELECT tag_id FROM "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" INNER JOIN objects ON "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number=objects.object_number WHERE objects.object_id=? AND objects.object_owner_id=?"; // オブジェクトキーを渡して
	/**
	 * The LEFT OUTER JOIN yields one row per property, and a single row with null property columns
	 * for a tag that has no properties, so readers must test prop_name for null.
	 */
	private static final String SQL_LIST_TAG_INSTANCES_FOR_OBJECT         = "SELECT tag_id, prop_name, prop_val, prop_type FROM "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" INNER JOIN objects ON "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number=objects.object_number LEFT OUTER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+" ON "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".tag_number="+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+".tag_number WHERE objects.object_id=? AND objects.object_owner_id=?"; // オブジェクトキーを渡して
	/**
	 * Selects across all objects carrying one tag id. Columns 1 to 8 describe the object, 9 and 10
	 * identify the attachment, and 11 to 13 hold a property, which is null when the attachment has
	 * none.
	 */
	private static final String SQL_LIST_TAG_INSTANCES_FOR_SYSTEM_ID      = "SELECT object_type, object_id, object_owner_id, object_page_id, object_x, object_y, object_width, object_height, "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".tag_number, tag_id, prop_name, prop_val, prop_type FROM "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" INNER JOIN objects ON "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number=objects.object_number LEFT OUTER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+" ON "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".tag_number="+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+".tag_number WHERE tag_id=?"; // システム タグ IDを渡して

	/**
	 * Counts attachments of one tag id to an object matched by type, id and owner; a count above
	 * zero means the tag is present.
	 */
	private static final String SQL_HAS_SYSTEM_TAG                        = "SELECT COUNT(objects.object_number) FROM objects INNER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" ON objects.object_number="+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number WHERE objects.object_type=? AND objects.object_id=? AND objects.object_owner_id=? AND "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".tag_id=?";
	/**
	 * Matches a unit by its own object id, and elements and groups by their owner id, so one owner
	 * id covers the unit and its children. Parameters come as three type/id pairs followed by the
	 * tag id.
	 */
	private static final String SQL_HAS_SYSTEM_TAG_IN_UNIT                = "SELECT COUNT(objects.object_number) FROM objects INNER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" ON objects.object_number="+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number WHERE ((object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?)) AND "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".tag_id=?";
	/**
	 * Uses the same object filter as SQL_HAS_SYSTEM_TAG_IN_UNIT but has no tag filter, so the
	 * inner join alone makes any attached tag count.
	 */
	private static final String SQL_CONTAINS_TAG                          = "SELECT COUNT(objects.object_number) FROM objects INNER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" ON objects.object_number="+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number WHERE ((object_type=? AND object_id=?) OR (object_type=? AND object_owner_id=?) OR (object_type=? AND object_owner_id=?))";
	
	/**** 
	 * インスタンス変数
	 ****/
	private SqlModel              databaseModel = null;
	/**
	 * Resolves object keys into CtObjectReference values and supplies the document id for
	 * references built from query rows.
	 */
	private CtObjectDatabase      objectDatabase = null;

	// データ操作
	private boolean               ready = false;
	/**
	 * The prepared statements below are created together by readyDatabase and closed and set to
	 * null by unreadyDatabase. They are usable only while ready is true.
	 */
	private SqlPreparedStatement getObjectNumberForObject;
	private SqlPreparedStatement removeTagsForObject;
	private SqlPreparedStatement addTagForObject;
	private SqlPreparedStatement addPropForTag;
	private SqlPreparedStatement removeTagForObject;

	// データ取得
	private SqlPreparedStatement listUsedTags;
	private SqlPreparedStatement listTagsForObject;
	private SqlPreparedStatement listTagInstancesForObject;
	private SqlPreparedStatement listTagInstancesForSystemTagId;

	private SqlPreparedStatement hasSystemTag;
	private SqlPreparedStatement hasSystemTagInUnit;
	private SqlPreparedStatement containsTag;

	/**
	 * Registers the CREATE statement of each table with the database model under its table name
	 * and subscribes to the model's close notifications. No statement is prepared yet.
	 */
	CtTagDatabaseImpl(SqlModel databaseModel, CtObjectDatabase objectDatabase)
	{
		this.databaseModel = databaseModel;
		this.objectDatabase = objectDatabase;

		// タグ テーブル名登録
		this.databaseModel.registTableName(CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS,     CtUtils.toList(CtTagDatabaseImpl.SQL_CREATE_TABLE_TAG_OBJECTS));
		this.databaseModel.registTableName(CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES,  CtUtils.toList(CtTagDatabaseImpl.SQL_CREATE_TABLE_TAG_PROPERTIES));

		// Registering as a delegate makes databaseWillClose run before the underlying database
		// closes, so the prepared statements are released in time.
		this.databaseModel.addDelegate(this);
	}

	/**
	 * Every data method calls this first while holding the model lock. Statements are prepared on
	 * first use, and again after a database close has reset them.
	 */
	void readyDatabase()
	{
		try
		{
			if (this.ready)
			{
				return;
			}
			
			SqlDatabase db = this.databaseModel.getDatabase();
			
			this.getObjectNumberForObject = db.prepareStatement(CtTagDatabaseImpl.SQL_GET_OBJECT_NUMBER_FOR_OBJECT);
			this.removeTagsForObject = db.prepareStatement(CtTagDatabaseImpl.SQL_REMOVE_TAGS_FOR_OBJECT);
			this.addTagForObject = db.prepareStatement(CtTagDatabaseImpl.SQL_ADD_TAG_FOR_OBJECT);
			this.addPropForTag = db.prepareStatement(CtTagDatabaseImpl.SQL_ADD_PROP_FOR_TAG);
			this.removeTagForObject = db.prepareStatement(CtTagDatabaseImpl.SQL_REMOVE_TAG_FOR_OBJECT);
			
			this.listUsedTags = db.prepareStatement(CtTagDatabaseImpl.SQL_LIST_USED_TAGS);
			this.listTagsForObject = db.prepareStatement(CtTagDatabaseImpl.SQL_LIST_TAGS_FOR_OBJECT);
			this.listTagInstancesForObject = db.prepareStatement(CtTagDatabaseImpl.SQL_LIST_TAG_INSTANCES_FOR_OBJECT);
			this.listTagInstancesForSystemTagId = db.prepareStatement(CtTagDatabaseImpl.SQL_LIST_TAG_INSTANCES_FOR_SYSTEM_ID);
			
			this.hasSystemTag = db.prepareStatement(CtTagDatabaseImpl.SQL_HAS_SYSTEM_TAG);
			this.hasSystemTagInUnit = db.prepareStatement(CtTagDatabaseImpl.SQL_HAS_SYSTEM_TAG_IN_UNIT);
			this.containsTag = db.prepareStatement(CtTagDatabaseImpl.SQL_CONTAINS_TAG);

			// The flag is set only after every statement was prepared, so a failure part way
			// leaves it false and the next call repeats the whole preparation.
			this.ready = true;
		}
		catch (SqlDatabaseException e)
		{
			// Preparation failures surface as an unchecked CmException with code CT0027 that
			// carries the database message.
			throw new CmException("CT0027", e.getMessage(), e);
		}
	}
	
	/**
	 * Closes every prepared statement that exists. A close failure is only logged, and the finally
	 * block still clears all fields and the ready flag, so readyDatabase starts from scratch next
	 * time.
	 */
	void unreadyDatabase()
	{
		try
		{
			if (this.getObjectNumberForObject != null) { this.getObjectNumberForObject.close(); }
			if (this.removeTagsForObject != null) { this.removeTagsForObject.close(); }
			if (this.addTagForObject != null) { this.addTagForObject.close(); }
			if (this.addPropForTag != null) { this.addPropForTag.close(); }
			if (this.removeTagForObject != null) { this.removeTagForObject.close(); }
			
			if (this.listUsedTags != null) { this.listUsedTags.close(); }
			if (this.listTagsForObject != null) { this.listTagsForObject.close(); }
			if (this.listTagInstancesForObject != null) { this.listTagInstancesForObject.close(); }
			if (this.listTagInstancesForSystemTagId != null) { this.listTagInstancesForSystemTagId.close(); }
			
			if (this.hasSystemTag != null) { this.hasSystemTag.close(); }
			if (this.hasSystemTagInUnit != null) { this.hasSystemTagInUnit.close(); }
			if (this.containsTag != null) { this.containsTag.close(); }
		}
		catch (SqlDatabaseException e)
		{
			CmLog.error(e, e.getMessage());
		}
		finally
		{
			this.getObjectNumberForObject = null;
			this.removeTagsForObject = null;
			this.addTagForObject = null;
			this.addPropForTag = null;
			this.removeTagForObject = null;
			
			this.listUsedTags = null;
			this.listTagsForObject = null;
			this.listTagInstancesForObject = null;
			this.listTagInstancesForSystemTagId = null;
			
			this.hasSystemTag = null;
			this.hasSystemTagInUnit = null;
			this.containsTag = null;
			
			this.ready = false;
		}
	}

	/**
	 * Releases the statements and the delegate registration when close was never called.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		this.close();
		super.finalize();
	}

	/**
	 * Called by the model before its database closes. Only the statements are dropped; the
	 * delegate stays registered, so a later data call prepares them again.
	 */
	public void databaseWillClose(SqlDatabase database)
	{
		this.unreadyDatabase();
	}
	
	public void databaseDidClose()
	{
	}
	
	// データベースを閉じる。
	public void close()
	{
		// The null check makes close repeatable: after the first call the model reference is gone,
		// and further calls, including the one from finalize, do nothing. The data methods lock on
		// this reference, so they must not be called after close.
		if (this.databaseModel != null)
		{
			this.databaseModel.removeDelegate(this);
			this.unreadyDatabase();
			this.databaseModel = null;
		}
	}
	
	/**
	 * Replaces the whole tag set of an object: existing attachments are deleted, then each tag in
	 * the list is inserted with its properties. Nothing happens when the object key has no row in
	 * objects, and an empty list simply clears the tags.
	 */
	public void setTags(String objectKey, List<CtTagInstance> tags, IModel undoModel)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				long objectNumber = this.getObjectNumber(objectKey);
				// getObjectNumber returns 0 when no objects row matches the key.
				if (objectNumber <= 0)
				{
					return;
				}
				
				// Removing first is what gives replace semantics. Without it, the inserts below
				// would collide with the unique (tag_id, object_number) constraint for tags the
				// object already has.
				this.removeTagsForObject.executeUpdate(objectNumber);
				
				for (CtTagInstance tag: tags)
				{
					// タグの登録
					String tagId = tag.getTagId();
					this.addTagForObject.executeUpdate(tagId, objectNumber);
					// The property rows need the tag_number just generated by the insert above,
					// read back as the last inserted row id, so it must be read before any other
					// insert. Two entries with the same tag id in the list would collide with the
					// unique constraint.
					long tagNumber = this.databaseModel.getDatabase().getLastInsertRowId();
					
					// プロパティの登録
					for (CtProperty prop: tag.getProperties())
					{
						String propName = prop.getName();
						CtPropertyType propType = prop.getType();
						Object value = prop.getValue();
						
						// The stored numeric code of the type is later read with getInt and mapped
						// back by CtPropertyType.enumOf.
						this.addPropForTag.executeUpdate(tagNumber, propName, value, (char)propType.getValue());
					}
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0028", e.getMessage(), e);
			}
		}
	}

	/**
	 * Detaches one tag from the object its reference points to, identified by the object key of
	 * that reference; unknown objects are ignored.
	 */
	public void removeTag(CtTagInstance tag)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				long objectNumber = this.getObjectNumber(tag.getObjectReference().getObjectKey());
				if (objectNumber <= 0)
				{
					return;
				}

				// タグ削除
				String tagId = tag.getTagId();
				this.removeTagForObject.executeUpdate(objectNumber, tagId);
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0029", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Collects each distinct tag id attached to any object; an empty table yields an empty set.
	 */
	public Set<String> getUsedTagIds()
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				Set<String> tagIds = new HashSet<String>();
				
				SqlResultSet rs = null;
				try
				{
					rs = this.listUsedTags.executeQuery();
					while (rs.next())
					{
						String tagId = rs.getString(1);
						tagIds.add(tagId);
					}
				}
				finally
				{
					if (rs != null) { rs.close(); }
				}
				return tagIds;
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0030", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Splits the object key into object id and owner id and returns the ids of the tags attached
	 * to that object, or an empty set when the object is unknown.
	 */
	public Set<String> getTagIds(String objectKey)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				Set<String> tagIds = new HashSet<String>();
				
				SqlResultSet rs = null;
				try
				{
					String objectId = CtTagUtil.toObjectId(objectKey);
					String ownerId = CtTagUtil.toOwnerId(objectKey);
					
					rs = this.listTagsForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
					while (rs.next())
					{
						String tagId = rs.getString(1);
						tagIds.add(tagId);
					}
				}
				finally
				{
					if (rs != null) { rs.close(); }
				}
				return tagIds;
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0031", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Builds one CtTagInstance per tag of the object from the joined rows, merging the property
	 * rows of a tag into one builder keyed by tag id. The list order follows HashMap iteration,
	 * not database order; sort reorders it where order matters.
	 */
	public List<CtTagInstance> getTagInstances(String objectKey)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				// All instances share this reference from the object database, resolved once
				// before the query.
				CtObjectReference objectReference = this.objectDatabase.getObjectReference(objectKey);
				Map<String, CtTagInstance.CtTagInstanceBuilder> tagInstanceBuilders = new HashMap<String, CtTagInstance.CtTagInstanceBuilder>();
				
				// タグ インスタンス取得
				SqlResultSet rs = null;
				try
				{
					String objectId = CtTagUtil.toObjectId(objectKey);
					String ownerId = CtTagUtil.toOwnerId(objectKey);
					
					rs = this.listTagInstancesForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
					while (rs.next())
					{
						String tagId = rs.getString(1);
						CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder = tagInstanceBuilders.get(tagId);
						if (tagInstanceBuilder == null)
						{
							tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
							
							tagInstanceBuilder.tagId(tagId).objectReference(objectReference);
							
							tagInstanceBuilders.put(tagId, tagInstanceBuilder);
						}
						
						String name = rs.getString(2);
						// A null name marks the single row of a tag without properties, which
						// still creates the builder above but adds no property.
						if (name != null)
						{
							CtPropertyType type = CtPropertyType.enumOf(rs.getInt(4));
							Object value = this.propertyValueOf(rs, 3, type);
							CtProperty property = new CtProperty(name, type, value);
							
							tagInstanceBuilder.property(property);
						}
					}

					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
					for (CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder: tagInstanceBuilders.values())
					{
						CtTagInstance tagInstance = tagInstanceBuilder.getTagInstance();
						
						tagInstances.add(tagInstance);
					}

					return tagInstances;
				}
				finally
				{
					if (rs != null) { rs.close(); }
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0032", e.getMessage(), e);
			}
		}
	}

	/**
	 * Groups rows the same way as the key-based overload, but takes the ids from the supplied
	 * reference and attaches that reference to every instance instead of looking one up in the
	 * object database.
	 */
	public List<CtTagInstance> getTagInstances(CtObjectReference objectReference)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				Map<String, CtTagInstance.CtTagInstanceBuilder> tagInstanceBuilders = new HashMap<String, CtTagInstance.CtTagInstanceBuilder>();
				
				// タグ インスタンス取得
				SqlResultSet rs = null;
				try
				{
					String objectId = objectReference.getObjectId();
					String ownerId = objectReference.getOwnerId();
					
					rs = this.listTagInstancesForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
					while (rs.next())
					{
						String tagId = rs.getString(1);
						CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder = tagInstanceBuilders.get(tagId);
						if (tagInstanceBuilder == null)
						{
							tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
							
							tagInstanceBuilder.tagId(tagId).objectReference(objectReference);
							
							tagInstanceBuilders.put(tagId, tagInstanceBuilder);
						}
						
						String name = rs.getString(2);
						if (name != null)
						{
							CtPropertyType type = CtPropertyType.enumOf(rs.getInt(4));
							Object value = this.propertyValueOf(rs, 3, type);
							CtProperty property = new CtProperty(name, type, value);
							
							tagInstanceBuilder.property(property);
						}
					}

					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
					for (CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder: tagInstanceBuilders.values())
					{
						CtTagInstance tagInstance = tagInstanceBuilder.getTagInstance();
						
						tagInstances.add(tagInstance);
					}

					return tagInstances;
				}
				finally
				{
					if (rs != null) { rs.close(); }
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0037", e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns every attachment of one system tag across all objects, building each object
	 * reference from the joined object columns instead of consulting the object database.
	 */
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				SparseArray<CtTagInstance.CtTagInstanceBuilder> tagInstanceBuilders = new SparseArray<CtTagInstance.CtTagInstanceBuilder>();
				
				// タグ インスタンス取得
				SqlResultSet rs = null;
				try
				{
					String tagId = CtTagUtil.getTagId(systemTagId);
					
					rs = this.listTagInstancesForSystemTagId.executeQuery(tagId);
					while (rs.next())
					{
						// Rows are grouped by tag_number rather than tag id because all rows share
						// the same tag id here, so each attachment gets its own builder.
						// SparseArray keeps its keys sorted, so the result comes out in ascending
						// tag_number.
						int tagNumber = rs.getInt(9);

						CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder = tagInstanceBuilders.get(tagNumber);
						if (tagInstanceBuilder == null)
						{
							CtObjectType objectType = CtObjectType.enumOf(rs.getInt(1));
							String objectId = rs.getString(2);
							// Empty owner ids in the table are turned back into null for the
							// reference.
							String ownerId = CtUtils.nullIfEmpty(rs.getString(3));
							String pageId = rs.getString(4);
							double x = rs.getDouble(5);
							double y = rs.getDouble(6);
							double width = rs.getDouble(7);
							double height = rs.getDouble(8);
							
							// Position and size are read as doubles and narrowed to float for
							// RectEx.
							RectEx rect = new RectEx((float)x, (float)y, (float)width, (float)height);

							// Every reference is built for the document of the object database.
							String documentId = this.objectDatabase.getDocumentId();
							CtObjectReference objectReference = CtObjectReferenceFactory.instance().create(objectType, objectId, ownerId, pageId, rect, null, documentId);
							
							tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
							
							tagInstanceBuilder.tagId(tagId).objectReference(objectReference);
							
							tagInstanceBuilders.put(tagNumber, tagInstanceBuilder);
						}
						
						String name = rs.getString(11);
						if (name != null)
						{
							CtPropertyType type = CtPropertyType.enumOf(rs.getInt(13));
							Object value = this.propertyValueOf(rs, 12, type);
							CtProperty property = new CtProperty(name, type, value);
							
							tagInstanceBuilder.property(property);
						}
					}

					List<CtTagInstance> tagInstances = new ArrayList<CtTagInstance>();
					int size = tagInstanceBuilders.size();
					for (int i = 0; i < size; i++)
					{
						CtTagInstance tagInstance = tagInstanceBuilders.valueAt(i).getTagInstance();
						
						tagInstances.add(tagInstance);
					}

					return tagInstances;
				}
				finally
				{
					if (rs != null) { rs.close(); }
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0038", e.getMessage(), e.getErrorCode(), e);
			}
		}
	}

	/**
	 * タグ条件をすべて満たすオブジェクトを検索し、ソートして返す。
	 */
	@SuppressWarnings("unchecked")
	public CtSearchResult searchTaggedObjects(CtSearchCondition searchCondition)
	{
		// Runs in three steps under the model lock: the SQL query finds candidate objects, a Java
		// pass keeps those that carry every condition tag on themselves or their page, and sort
		// orders them. The nested getTagIds and getTagInstances calls lock the same monitor again,
		// which Java allows for the same thread.
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			try
			{
				List<CtObjectReference> objectReferences = new ArrayList<CtObjectReference>();
				Set<String> objectKeys = new HashSet<String>();
				Map<String, CtObjectReference> objectReferenaceMap = new HashMap<String, CtObjectReference>();
				
				// オブジェクト取得
				SqlResultSet rs = null;
				SqlPreparedStatement preparedStatement = null;
				try
				{
					// A null map means a tag condition produced no SQL fragment; the search then
					// returns an empty result without touching the database.
					Map<String, Object> searchSqlMap = this.searchSqlMap(searchCondition);
					if (searchSqlMap == null)
					{
						return new CtSearchResult(Collections.<CtObjectReference>emptyList(), searchCondition);
					}
					String sql = ((StringBuilder)searchSqlMap.get("sql")).toString();
					List<Object> parameters = (List<Object>)searchSqlMap.get("params");
					// The query text depends on the condition, so a fresh statement is prepared
					// for each search and closed in the finally block together with its result
					// set.
					preparedStatement = this.databaseModel.getDatabase().prepareStatement(sql);
					rs = preparedStatement.executeQuery(parameters.toArray(new Object[parameters.size()]));
					while (rs.next())
					{
						CtObjectType objectType = CtObjectType.enumOf(rs.getInt(1));
						String objectId = rs.getString(2);
						String ownerId = CtUtils.nullIfEmpty(rs.getString(3));
						String objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
						
						CtObjectReference objectReference = this.objectDatabase.getObjectReference(objectKey);
						// Rows whose key the object database does not resolve are dropped.
						if (objectReference != null)
						{
							objectReferenaceMap.put(objectKey, objectReference);
							objectKeys.add(objectKey);
						}
					}
				}
				finally
				{
					if (rs != null) { rs.close(); }
					if (preparedStatement != null) { preparedStatement.close(); }
				}
				
				if (objectKeys.size() <= 0)
				{
					return new CtSearchResult(Collections.<CtObjectReference>emptyList(), searchCondition);
				}
				
				// 親子関係を計算する
				Map<CtObjectReference, CtObjectReference> parents = new HashMap<CtObjectReference, CtObjectReference>();
				// Links each unit, element and group to the reference of its page, but only when
				// that page object is itself among the candidates. The walk below follows these
				// links.
				for (String objectKey: objectKeys)
				{
					CtObjectReference objectReference = objectReferenaceMap.get(objectKey);
					
					switch (objectReference.getObjectType())
					{
						case CT_OBJTYPE_UNIT:
						case CT_OBJTYPE_ELEM:
						case CT_OBJTYPE_GROUP:
						{
							String parentObjectKey = CtTagUtil.toObjectKey(CtObjectType.CT_OBJTYPE_PAGE, objectReference.getPageId(), null);
							CtObjectReference parentObjectReference = objectReferenaceMap.get(parentObjectKey);
							if (parentObjectReference != null)
							{
								parents.put(objectReference, parentObjectReference); 
							}
							
							break;
						}
					}
				}

				// The SQL step only ensures that at least one condition tag matched together with
				// its property conditions; here each object must show every condition tag id,
				// checked by id alone. Example: with conditions on tags A and B, an element
				// carrying A whose page carries B and was also found gives 2 matched ids against 2
				// conditions, so it is kept.
				int tagConditionCount = searchCondition.getTagConditions().size();
				for (String objectKey: objectKeys)
				{
					Set<String> matchedTagIds = new HashSet<String>();
					CtObjectReference objectReference = objectReferenaceMap.get(objectKey);
					// このオブジェクトのタグを取得する
					Set<String> tagIds = this.getTagIds(objectReference.getObjectKey());
					for (String tagId: searchCondition.getTagConditions().keySet())
					{
						if (tagIds.contains(tagId))
						{
							matchedTagIds.add(tagId);
						}
					}
					// オブジェクトの親のタグを取得する
					CtObjectReference o = objectReference;
					// Adds the condition tag ids found along the parent links, so a tag on the
					// page counts for the objects on it.
					while (parents.get(o) != null)
					{
						tagIds = this.getTagIds(parents.get(o).getObjectKey());
						for (String tagId: searchCondition.getTagConditions().keySet())
						{
							if (tagIds.contains(tagId))
							{
								matchedTagIds.add(tagId);
							}
						}
						
						// Stops when an object is recorded as its own parent, which would
						// otherwise loop forever.
						if (o == parents.get(o))
						{
							break;
						}
						else
						{
							o = parents.get(o);
						}
					}
					
					// Comparing counts works because matchedTagIds only collects ids that are keys
					// of the tag conditions.
					if (tagConditionCount == matchedTagIds.size())
					{
						objectReferences.add(objectReference);
					}
				}
				
				return this.sort(objectReferences, searchCondition);
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0034", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 指定オブジェクトがシステム タグを持っているかどうかを調べる。
	 */
	public boolean hasSystemTag(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String ownerId)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			
			// オブジェクトがタグを持っているかどうかを検証する
			SqlResultSet rs = null;
			boolean result = false;
			try
			{
				String tagId = CtTagUtil.getTagId(systemTagId);
				// A null owner id is bound as an empty string, matching how missing owners are
				// stored.
				rs = this.hasSystemTag.executeQuery(objectType.getValue(), objectId, CtUtils.emptyIfNull(ownerId), tagId);
				if (rs.next())
				{
					if (rs.getInt(1) > 0)
					{
						result = true;
					}
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0034", e.getMessage(), e);
			}
			finally
			{
				// A failure while closing the result set is wrapped with the same code as the
				// query failure.
				if (rs != null) { try { rs.close(); } catch (SqlDatabaseException e) { throw new CmException("CT0034", e.getMessage(), e); } }
			}
			return result;
		}
	}
	
	/**
	 * 指定オーナー配下のユニット、エレメント、グループがシステム タグを持っているかどうかを調べる。
	 */
	public boolean hasSystemTag(CtSystemTagId systemTagId, String ownerId)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			
			// オブジェクトがタグを持っているかどうかを検証する
			SqlResultSet rs = null;
			boolean result = false;
			try
			{
				String tagId = CtTagUtil.getTagId(systemTagId);
				// The unit is matched by its object id equal to ownerId, and elements and groups
				// by their owner id.
				rs = this.hasSystemTagInUnit.executeQuery(CtObjectType.CT_OBJTYPE_UNIT.getValue(), ownerId, CtObjectType.CT_OBJTYPE_ELEM.getValue(), CtUtils.emptyIfNull(ownerId), CtObjectType.CT_OBJTYPE_GROUP.getValue(), CtUtils.emptyIfNull(ownerId), tagId);
				if (rs.next())
				{
					if (rs.getInt(1) > 0)
					{
						result = true;
					}
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0035", e.getMessage(), e);
			}
			finally
			{
				if (rs != null) { try { rs.close(); } catch (SqlDatabaseException e) { throw new CmException("CT0035", e.getMessage(), e); } }
			}
			return result;
		}
	}
	
	/**
	 * 指定オーナー配下のユニット、エレメント、グループが何らかのタグを含んでいるかどうかを調べる。
	 */
	public boolean isContainsTagIn(String ownerId)
	{
		synchronized (this.databaseModel)
		{
			this.readyDatabase();
			
			// オブジェクトがタグを持っているかどうかを検証する
			SqlResultSet rs = null;
			boolean result = false;
			try
			{
				// Any attachment counts here because the query has no tag id filter.
				rs = this.containsTag.executeQuery(CtObjectType.CT_OBJTYPE_UNIT.getValue(), ownerId, CtObjectType.CT_OBJTYPE_ELEM.getValue(), CtUtils.emptyIfNull(ownerId), CtObjectType.CT_OBJTYPE_GROUP.getValue(), CtUtils.emptyIfNull(ownerId));
				if (rs.next())
				{
					if (rs.getInt(1) > 0)
					{
						result = true;
					}
				}
			}
			catch (SqlDatabaseException e)
			{
				throw new CmException("CT0036", e.getMessage(), e);
			}
			finally
			{
				if (rs != null) { try { rs.close(); } catch (SqlDatabaseException e) { throw new CmException("CT0036", e.getMessage(), e); } }
			}
			return result;
		}
	}

	// ソートする
	CtSearchResult sort(List<CtObjectReference> unsortedObjectReferences, final CtSearchCondition searchCondition)
	{
		// Keeps tag ids in ascending string order; this order decides which tag bucket places each
		// object.
		Set<String> tagIds = new TreeSet<String>(new Comparator<String>()
		{
			public int compare(String lhs, String rhs)
			{
				return lhs.compareTo(rhs);
			}
		});
		// Groups the tag instances of all results by tag id, one bucket per id.
		Map<String, List<CtTagInstance>> tagInstancesMap = new HashMap<String, List<CtTagInstance>>();

		for (CtObjectReference objectReference: unsortedObjectReferences)
		{
			// Reloads the instances of each object with one query per object, because the search
			// step kept only references.
			List<CtTagInstance> tagInstances = this.getTagInstances(objectReference.getObjectKey());
			for (CtTagInstance tagInstance: tagInstances)
			{
				List<CtTagInstance> t = tagInstancesMap.get(tagInstance.getTagId());
				if (t == null)
				{
					t = new ArrayList<CtTagInstance>();
					tagInstancesMap.put(tagInstance.getTagId(), t);
				}
				t.add(tagInstance);

				tagIds.add(tagInstance.getTagId());
			}
		}

		for (List<CtTagInstance> tagInstances: tagInstancesMap.values())
		{
			// Sorts each bucket by the sort condition registered for its tag id. Without one the
			// comparator returns 0, and Collections.sort, being stable, keeps the order in which
			// the instances were collected.
			Collections.sort(tagInstances, new Comparator<CtTagInstance>()
			{
				public int compare(CtTagInstance lhs, CtTagInstance rhs)
				{
					CtSortCondition sortCondition = searchCondition.getSortConditions() != null ? searchCondition.getSortConditions().get(lhs.getTagId()) : null;
					return CtTagDatabaseImpl.this.compareTagInstance(lhs, rhs, sortCondition);
				}
			});
		}
		
		List<CtObjectReference> objectReferences = new ArrayList<CtObjectReference>();
		Set<String> objectKeys = new HashSet<String>();
		// Emits objects bucket by bucket in tag id order, skipping keys already emitted, so each
		// object is placed by its first tag id in that order. Example: O1 tagged b and O2 tagged a
		// and b give O2 from bucket a, then O1 from bucket b, where O2 is skipped.
		for (String tagId: tagIds)
		{
			List<CtTagInstance> tagInstances = tagInstancesMap.get(tagId);
			for (CtTagInstance tagInstance: tagInstances)
			{
				CtObjectReference objectReference = tagInstance.getObjectReference();
				if (! objectKeys.contains(objectReference.getObjectKey()))
				{
					objectReferences.add(objectReference);
					objectKeys.add(objectReference.getObjectKey());
				}
			}
		}
		
		return new CtSearchResult(objectReferences, searchCondition);
	}
	
	/**
	 * Applies the sort keys in order and returns the first non-zero comparison, negated for a
	 * descending key; no condition, no keys or all ties give 0. Example: with keys size descending
	 * then name ascending, sizes 3 and 5 give a negative compareProperty result that turns
	 * positive, so the size-5 instance sorts first.
	 */
	int compareTagInstance(CtTagInstance lhs, CtTagInstance rhs, CtSortCondition sortCondition)
	{
		if (sortCondition == null)
		{
			return 0;
		}
		else if (sortCondition.getSortKeys() != null)
		{
			for (CtSortKey sortKey: sortCondition.getSortKeys())
			{
				CtProperty lhsProperty = lhs.getProperty(sortKey.getKey());
				CtProperty rhsProperty = rhs.getProperty(sortKey.getKey());
				
				int c = this.compareProperty(lhsProperty, rhsProperty);
				c = c * (sortKey.isAscending() ? 1 : -1);
				
				if (c != 0)
				{
					return c;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * A missing property orders before a present one, and two missing properties tie; otherwise
	 * CtProperty.compareTo decides.
	 */
	int compareProperty(CtProperty lhs, CtProperty rhs)
	{
		if (lhs == null && rhs == null)
		{
			return 0;
		}
		else if (lhs == null && rhs != null)
		{
			return -1;
		}
		else if (lhs != null && rhs == null)
		{
			return 1;
		}
		
		return lhs.compareTo(rhs);
	}

	/**** 
	 * プライベート
	 ****/

	long getObjectNumber(String objectKey) throws SqlDatabaseException
	{
		// The object key is split into the object id and owner id columns used by the lookup.
		String objectId = CtTagUtil.toObjectId(objectKey);
		String ownerId = CtTagUtil.toOwnerId(objectKey);
		
		SqlResultSet rs = this.getObjectNumberForObject.executeQuery(objectId, CtUtils.emptyIfNull(ownerId));
		try
		{
			if (rs.next())
			{
				return rs.getLong(1);
			}
		}
		finally
		{
			if (rs != null) { rs.close(); }
		}
		
		// 0 stands for not found; callers treat values at or below zero as a missing object.
		return 0;
	}
	
	/**
	 * Reads a property value with the getter that matches its stored type. DATE and DATETIME both
	 * go through getDate, and a type with no case yields null.
	 */
	Object propertyValueOf(SqlResultSet rs, int index, CtPropertyType type) throws SqlDatabaseException
	{
		switch (type)
		{
		case CT_PROPTYPE_STRING:
		{
			return rs.getString(index);
		}
		case CT_PROPTYPE_INTEGER:
		{
			return rs.getInt(index);
		}
		case CT_PROPTYPE_BOOL:
		{
			return rs.getBoolean(index);
		}
		case CT_PROPTYPE_NUMBER:
		{
			return rs.getDouble(index);
		}
		case CT_PROPTYPE_DATE:
		{
			return rs.getDate(index);
		}
		case CT_PROPTYPE_DATETIME:
		{
			return rs.getDate(index);
		}
		}
		return null;
	}
	
	/**
	 * Groups property conditions by property name, so conditions on the same name are ANDed in one
	 * group and different names become alternatives that the search counts. A null list gives no
	 * groups, group order follows HashMap iteration, and every group holds at least one condition.
	 */
	List<List<CtPropertyCondition>> arrangePropertyConditions(List<CtPropertyCondition> propertyConditions)
	{
		List<List<CtPropertyCondition>> result = new ArrayList<List<CtPropertyCondition>>();
		
		if (propertyConditions != null)
		{
			Map<String, List<CtPropertyCondition>> map = new HashMap<String, List<CtPropertyCondition>>();
			for (CtPropertyCondition propertyCondition: propertyConditions)
			{
				List<CtPropertyCondition> propertyConditionInstacnes = map.get(propertyCondition.getName());
				if (propertyConditionInstacnes == null)
				{
					propertyConditionInstacnes = new ArrayList<CtPropertyCondition>();
					
					map.put(propertyCondition.getName(), propertyConditionInstacnes);
				}
				propertyConditionInstacnes.add(propertyCondition);
			}
			for (String key: map.keySet())
			{
				result.add(map.get(key));
			}
		}
		
		return result;
	}
	
	/**
	 * Turns one condition into a SQL comparison on prop_val plus its bind values. The comparison
	 * operators bind the resolved value.
	 */
	Map<String, Object> propertyConditionMap(CtPropertyCondition propertyCondition)
	{
		// 出力用データを保持する
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> result = CtUtils.toMap("sql", sql, "params", params);

		switch (propertyCondition.getOperator())
		{
		case CT_OPERATOR_EQ:
		{
			sql.append("tag_properties.prop_val=?");
			params.add(propertyCondition.getResolvedValue());
			break;
		}
		case CT_OPERATOR_NOT_EQ:
		{
			sql.append("tag_properties.prop_val!=?");
			params.add(propertyCondition.getResolvedValue());
			break;
		}
		case CT_OPERATOR_GT:
		{
			sql.append("tag_properties.prop_val>?");
			params.add(propertyCondition.getResolvedValue());
			break;
		}
		case CT_OPERATOR_GTE:
		{
			sql.append("tag_properties.prop_val>=?");
			params.add(propertyCondition.getResolvedValue());
			break;
		}
		case CT_OPERATOR_LT:
		{
			sql.append("tag_properties.prop_val<?");
			params.add(propertyCondition.getResolvedValue());
			break;
		}
		case CT_OPERATOR_LTE:
		{
			sql.append("tag_properties.prop_val<=?");
			params.add(propertyCondition.getResolvedValue());
			break;
		}
		// The raw value becomes a LIKE pattern with '$' as escape character. '$' is doubled first,
		// so the escapes added next for '%' and '_' are not escaped again. Example: 5%_off becomes
		// 5$%$_off%, which matches values starting with 5%_off. A null value becomes the text null
		// through String.valueOf.
		case CT_OPERATOR_STARTS_WITH:
		{
			sql.append("tag_properties.prop_val LIKE ? ESCAPE '$'");
			params.add(String.format(Locale.US, "%s%%", String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_")));
			break;
		}
		// Uses the same escaping, with the wildcard in front, so the value must end the stored
		// text.
		case CT_OPERATOR_ENDS_WITH:
		{
			sql.append("tag_properties.prop_val LIKE ? ESCAPE '$'");
			params.add(String.format(Locale.US, "%%%s", String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_")));
			break;
		}
		// Wildcards on both sides let the value appear anywhere in the stored text.
		case CT_OPERATOR_CONTAINS:
		{
			sql.append("tag_properties.prop_val LIKE ? ESCAPE '$'");
			params.add(String.format(Locale.US, "%%%s%%", String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_")));
			break;
		}
		// The same pattern as CONTAINS, negated.
		case CT_OPERATOR_NOT_CONTAINS:
		{
			sql.append("tag_properties.prop_val NOT LIKE ? ESCAPE '$'");
			params.add(String.format(Locale.US, "%%%s%%", String.valueOf(propertyCondition.getValue()).replace("$", "$$").replace("%", "$%").replace("_", "$_")));
			break;
		}
		// An unknown operator becomes the constant 0, which SQL treats as false, so the
		// surrounding group cannot match.
		default:
		{
			sql.append("0");
			break;
		}
		}
		
		return result;
	}
	
	/**
	 * Builds one parenthesized group for one property name: the name and type are bound once from
	 * the first condition, then every condition of the group is ANDed. Example: x>1 and x<5 give
	 * (tag_properties.prop_name=? AND tag_properties.prop_type=? AND tag_properties.prop_val>? AND
	 * tag_properties.prop_val<?), with the name, the type and both values bound in that order.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> arrangedPropertyConditionsMap(List<CtPropertyCondition> arrangedPropertyConditions)
	{
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> result = CtUtils.toMap("sql", sql, "params", params);

		boolean isFirst = true;
		for (CtPropertyCondition propertyCondition: arrangedPropertyConditions)
		{
			if (isFirst)
			{
				sql.append("(tag_properties.prop_name=? AND tag_properties.prop_type=?");
				
				params.addAll(CtUtils.toList(propertyCondition.getName(), propertyCondition.getType()));
				
				isFirst = false;
			}
			
			Map<String, Object> propertyConditionMap = this.propertyConditionMap(propertyCondition);

			String condition = ((StringBuilder)propertyConditionMap.get("sql")).toString();
			List<Object> param = (List<Object>)propertyConditionMap.get("params");
			
			sql.append(String.format(Locale.US, " AND %s", condition));
			params.addAll(param);
		}
		// Callers pass only non-empty groups, so the opening parenthesis written for the first
		// condition is always present when this closes it.
		sql.append(")");
		
		return result;
	}
	
	/**
	 * Joins the groups with OR. Because a tag_properties row has a single name, each row can
	 * satisfy at most one group. With no conditions, both the SQL and the parameters stay empty.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> propertyConditionsMap(List<CtPropertyCondition> propertyConditions)
	{
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> result = CtUtils.toMap("sql", sql, "params", params);

		List<List<CtPropertyCondition>> arrangedPropertyConditions = this.arrangePropertyConditions(propertyConditions);
		
		for (List<CtPropertyCondition> arrangedPropertyCondition: arrangedPropertyConditions)
		{
			if (sql.length() > 0)
			{
				sql.append(" OR ");
			}
			
			Map<String, Object> arrangedPropertyConditionsMap = this.arrangedPropertyConditionsMap(arrangedPropertyCondition);

			String condition = ((StringBuilder)arrangedPropertyConditionsMap.get("sql")).toString();
			List<Object> param = (List<Object>)arrangedPropertyConditionsMap.get("params");
			
			if (condition.length() > 0)
			{
				sql.append(condition);
			}
			if (param.size() > 0)
			{
				params.addAll(param);
			}
		}
		
		return result;
	}

	/**
	 * Produces one WHEN branch of the WHERE CASE: a row qualifies when it belongs to this tag id
	 * and, if there are property conditions, its property row satisfies one of the groups.
	 * Parameters follow the placeholder order, with the tag id first and then those of the groups.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> tagConditionMap(CtTagCondition tagCondition)
	{
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> result = CtUtils.toMap("sql", sql, "params", params);
		
		sql.append(" WHEN tag_objects.tag_id=?");
		params.add(tagCondition.getTagId());

		Map<String, Object> propertyConditionsMap = this.propertyConditionsMap(tagCondition.getPropertyConditions());
		
		String condition = ((StringBuilder)propertyConditionsMap.get("sql")).toString();
		List<Object> param = (List<Object>)propertyConditionsMap.get("params");
		
		if (condition.length() > 0)
		{
			sql.append(" AND (");
			sql.append(condition);
			sql.append(")");
		}
		if (param.size() > 0)
		{
			params.addAll(param);
		}

		sql.append(" THEN 1");

		return result;
	}
	
	/**
	 * Builds the candidate query and its parameters as one map, or returns null when a tag
	 * condition yields no fragment. A row passes the WHERE CASE when a WHEN branch gives 1; rows
	 * matching none get NULL and drop out. Grouping by object and attachment and requiring as many
	 * surviving rows as the tag has name groups means every group matched. Example: tag A with
	 * conditions on x and y needs 2 rows; with none it needs 0.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> searchSqlMap(CtSearchCondition searchCondition)
	{
		// The LEFT OUTER JOIN keeps attachments without properties, so a tag condition without
		// property conditions still finds them.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT objects.object_type, objects.object_id, objects.object_owner_id FROM objects INNER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+" ON objects.object_number = "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".object_number LEFT OUTER JOIN "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+" ON "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_OBJECTS+".tag_number = "+CtTagDatabaseImpl.SQL_TABLE_NAME_TAG_PROPERTIES+".tag_number WHERE CASE");
		List<Object> params = new ArrayList<Object>();
		Map<String, Object> result = CtUtils.toMap("sql", sql, "params", params);

		for (CtTagCondition tagCondition: searchCondition.getTagConditions().values())
		{
			Map<String, Object> tagConditionMap = this.tagConditionMap(tagCondition);
			
			String condition = ((StringBuilder)tagConditionMap.get("sql")).toString();
			List<Object> param = (List<Object>)tagConditionMap.get("params");
			
			if (condition.length() > 0 && param.size() > 0)
			{
				sql.append(condition);
				params.addAll(param);
			}
			else
			{
				return null;
			}
		}
				
		sql.append(" END");
		// The parameters for these WHEN branches are appended after all WHERE parameters, matching
		// their position in the text.
		sql.append(" GROUP BY objects.object_number, tag_objects.tag_number HAVING count(objects.object_number)>=CASE");
		for (CtTagCondition tagCondition: searchCondition.getTagConditions().values())
		{
			List<List<CtPropertyCondition>> arrangedPropertyConditions = this.arrangePropertyConditions(tagCondition.getPropertyConditions());
			
			// The required count per tag id is recomputed from the same property conditions used
			// in the WHERE clause, so both parts agree on the number of groups.
			sql.append(" WHEN tag_objects.tag_id=? THEN ?");
			params.add(tagCondition.getTagId());
			params.add(arrangedPropertyConditions.size());
		}
		sql.append(" END");

		return result;
	}
}
