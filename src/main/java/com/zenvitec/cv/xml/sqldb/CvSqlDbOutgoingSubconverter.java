/*
 * Writes an SQL database model out as an external file. accept claims only items that have a
 * directory context, a SqlModel and the datakind "CT_SQLDB", and it first gives a model without a
 * path a new ".ctagdb" file. convert writes the model through a callback on the open database. The
 * callback can drop voice tag links when the context's options say so, and it can rewrite object
 * and owner ids from the merge maps when the context carries merge info. Every database error
 * becomes a CmException with its own code.
 */
package com.zenvitec.cv.xml.sqldb;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.CtUtils;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.CvMergeInfo;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.sqldb.SqlConsumer2;
import com.zenvitec.sqldb.SqlDatabase;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;
import com.zenvitec.sqldb.SqlModelImpl;
import com.zenvitec.sqldb.SqlPreparedStatement;
import com.zenvitec.sqldb.SqlResultSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CvSqlDbOutgoingSubconverter implements ICvSubconverter {
	@Override
	public String getKey() {
		return "$sqldb";
	}
	
	@Override
	public boolean accept(CvConvertItem _convertItem) {
		CvDirectoryConvertContext ctx = CmUtils.as(_convertItem.context, CvDirectoryConvertContext.class);
		if (ctx == null) {
			return false;
		}
        
        SqlModel model = CmUtils.as(_convertItem.model, SqlModel.class);
		if (model == null) {
			return false;
		}
		
        
        // The path is assigned before the datakind check, so a model that is then declined still
        // keeps the new path. A model that already has a path keeps it unchanged.
        if( model.getDatabaseFilePath() == null ){
	        // DBファイルを置くディレクトリを作成する
			File outDbDir = new File(CmUtils.getPrivateDataDirectory(), "sqldb");
			boolean dirCreationSucceeded = outDbDir.mkdirs();
			if( !dirCreationSucceeded ) {
				// 失敗しても、すでに存在するのならセーフ。
				if( !outDbDir.isDirectory() ) {
					throw new CmException("SQLDB0004", String.format("cannot create cache directory: %s", String.valueOf(outDbDir)));
				}
			}
			
			// ファイル名に使うUUIDを生成
			String fileName = UUID.randomUUID().toString();
			
			try {
				model.setDatabaseFilePath( new File( outDbDir , String.format("%s.%s", fileName, "ctagdb") ).getCanonicalPath() );
			} catch (IOException e) {
				throw new CmException("SQLDB0005", e.getMessage(), e);
			}
        }
		
		// A null or any other "datakind" value returns false.
		if ("CT_SQLDB".equals(model.getPropertyAsString("datakind"))) {
			ctx.fillOutgoingItem(_convertItem, "sqldb", "xml");
			_convertItem.priority = 7000;
			return true;
		}
		
		return false;
	}

	@Override
	public void convert(CvConvertItem _convertItem) {
		try {
			final CvDirectoryConvertContext context = (CvDirectoryConvertContext)_convertItem.context;
			
			File outgoingFilePath = context.makeExternalFilePath(_convertItem.externalRef, true);
			
            SqlModel model = (SqlModel)_convertItem.model;
            
			((SqlModelImpl)_convertItem.model).writeTo(outgoingFilePath, context, new SqlConsumer2<IModel, SqlDatabase>() {@Override public void accept(IModel _model, SqlDatabase _sqldb) throws SqlDatabaseException {
																				// The callback repeats the datakind check for the
																				// model it receives. Voice link removal runs before
																				// the merge remap, so the remap reads only the
																				// objects left after the orphan delete.
																				if ("CT_SQLDB".equals(_model.getPropertyAsString("datakind"))) {
																					
																					// VoiceNote使用数による変換結果を反映
																					if (contextHasVcOption(context,VcRecordingsDef.VcConvOption.REMOVED)) { 
																						// 保存しないを選択したときのみ 
																						removeVoiceLinkTag(_sqldb); // DBから除去
																					}
																					
																					// ファイルマージ実行の場合
																					if (contextHasMergeInfo(context)) {
																						// contextHasMergeInfo has already checked both the
																						// instanceof and that mergeInfo is non-null, so this
																						// cast succeeds.
																						CvHayabusadocConvertContext hbdCtx = (CvHayabusadocConvertContext)context;
																						CvMergeInfo mergeInfo = hbdCtx.mergeInfo;
																						mergeTag(mergeInfo, _sqldb); // DB内部のCT_UNIT_IDを変換
																					}
																				}
																			}});
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0006", ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Returns true only when the options map holds "included-recordings" and that value is the
	 * same enum constant as _vcConvOption. Null options or a missing key return false, and a value
	 * of another type throws ClassCastException.
	 */
	boolean contextHasVcOption(CvDirectoryConvertContext _ctx, VcRecordingsDef.VcConvOption _vcConvOption) {
		if (_ctx.options == null) {
			return false;
		}
		
		Object opt = _ctx.options.get("included-recordings");
		if (opt == null) {
			return false;
		}
		
		return ((VcRecordingsDef.VcConvOption)opt == _vcConvOption) ? true:false;
	}
	
	boolean contextHasMergeInfo(CvDirectoryConvertContext _ctx) {
		if (!(_ctx instanceof CvHayabusadocConvertContext)) {
			return false;
		}
		
		return (((CvHayabusadocConvertContext)_ctx).mergeInfo != null) ? true:false;
	}
	
	/**
	 * Deletes the voice tag's links first, then every object whose object_number no longer appears
	 * in tag_objects. The order matters: objects linked only by the voice tag become orphans only
	 * after the first delete. The second statement also removes objects that had no tag links
	 * beforehand.
	 */
	void removeVoiceLinkTag(SqlDatabase _db) {
		try {
			_db.executeUpdate("DELETE FROM tag_objects WHERE tag_id=?", CtTagUtil.getTagId(CtSystemTagId.CT_TAGID_VOICE));
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0035", ex.getMessage(), ex);
		}
		
		try {
			_db.executeUpdate("DELETE FROM objects WHERE object_number NOT IN (SELECT object_number FROM tag_objects)");
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0036", ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Collects element objects, then group objects, with their translated ids, and writes each one
	 * back by object_number. Rows without a full mapping never reach objectInfo, so they keep
	 * their values. Example: with owner map U1→U9 and object map U1→{O3→O7}, row 12 (O3, U1)
	 * becomes (O7, U9).
	 */
	void mergeTag(CvMergeInfo _mergeInfo, SqlDatabase _db) {
		Map<String,String> oldUnitIdNewUnitId = _mergeInfo.contentsTagOwnerMap;
		Map<String,Map<String,String>> oldUnitIdOldObjectIdToNewObjectId = _mergeInfo.contentsTagObjectMap;
		List<CvSqlObjectInformation> objectInfo = new ArrayList<CvSqlObjectInformation>();
		// 元種別要素OBJ_ID/OBJ_オーナーIDを新文書のものに変換する
		objectInfo.addAll(convertObjectIdOwnerId( objectInformation(CtObjectType.CT_OBJTYPE_ELEM , _db), oldUnitIdNewUnitId, oldUnitIdOldObjectIdToNewObjectId ));
		// 元種別グループOBJ_ID/OBJ_オーナーIDを新文書のものに変換する
		objectInfo.addAll(convertObjectIdOwnerId( objectInformation(CtObjectType.CT_OBJTYPE_GROUP, _db), oldUnitIdNewUnitId, oldUnitIdOldObjectIdToNewObjectId ));

		// Declared outside the try so that the finally block can close it; a failure on close is
		// ignored.
		SqlPreparedStatement stmt = null;
		try {
			stmt = _db.prepareStatement("UPDATE objects SET object_id=?, object_owner_id=? WHERE object_number=?");
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0038", ex.getMessage(), ex);
		}
		
		try {
			for ( CvSqlObjectInformation detailInfo : objectInfo ) {
				stmt.executeUpdate(new Object[]{detailInfo.objectId, CtUtils.emptyIfNull(detailInfo.ownerId), detailInfo.objectNumber});
			}
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0039", ex.getMessage(), ex);
		} finally {
			if ( stmt != null ) {
				try {
					stmt.close();
				} catch (SqlDatabaseException ex) {}
			}
		}

	}

	
	/**
	 * Reads object_number, object_id and object_owner_id for each row of the given object type.
	 * Failures in the query and during iteration both raise SQLDB0037. No matching rows give an
	 * empty list.
	 */
	List<CvSqlObjectInformation> objectInformation(CtObjectType _objectType, SqlDatabase _db) {
		List<CvSqlObjectInformation> result = new ArrayList<CvSqlObjectInformation>();
		SqlResultSet rs = null;
		try {
			rs = _db.executeQuery("SELECT object_number, object_id, object_owner_id FROM objects WHERE object_type=?", _objectType);
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0037", ex.getMessage(), ex);
		}
		
		try {
			while (rs.next() ) {
				result.add(new CvSqlObjectInformation(rs.getLong(1), rs.getString(2), rs.getString(3)));
			}
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0037", ex.getMessage(), ex);
		} finally {
			if (rs != null ) {
				try {
					rs.close();
				} catch (SqlDatabaseException ex) { }
			}
		}
		
		return result;
	}

	/**
	 * Keeps a row only when its old object id and owner id are non-null, the owner appears in both
	 * maps, and the object id has an entry in that owner's inner map. Other rows are dropped
	 * rather than copied.
	 */
	List<CvSqlObjectInformation> convertObjectIdOwnerId( List<CvSqlObjectInformation> _objectInfo, Map<String,String> _oldUnitIdNewUnitId, Map<String,Map<String,String>> _oldUnitIdOldObjectIdToNewObjectId ) {
		List<CvSqlObjectInformation> result = new ArrayList<CvSqlObjectInformation>();
		
		for ( CvSqlObjectInformation objectInfo : _objectInfo ) {
			String oldObjectId = objectInfo.objectId;
			String oldObjectOwnerId = objectInfo.ownerId;
			String newObjectOwnerId = _oldUnitIdNewUnitId.get(oldObjectOwnerId);
			Map<String,String> oldIdDependNewId = _oldUnitIdOldObjectIdToNewObjectId.get(oldObjectOwnerId);
			String newObjectId = (oldIdDependNewId != null) ? oldIdDependNewId.get(oldObjectId) : null;
			if( oldObjectId != null && oldObjectOwnerId != null && newObjectOwnerId != null && oldIdDependNewId != null && newObjectId != null ) {
				result.add(new CvSqlObjectInformation(objectInfo.objectNumber, newObjectId, newObjectOwnerId));
			}
		}
		return result;
		
	}

	/*
	 * post処理におけるobject_owner_idの付け替えのために一時的に情報を持っておくためのpojo。 
	 */
	static private class CvSqlObjectInformation {
		/**
		 * objectNumber is the row key used in the update's WHERE clause. objectId and ownerId hold
		 * the old values when read and the new values after conversion.
		 */
		long   objectNumber;
		String objectId;
		String ownerId;
		CvSqlObjectInformation(long _objectNumber, String _objectId, String _ownerId) {
			objectNumber = _objectNumber;
			objectId = _objectId;
			ownerId = _ownerId;
		}
	}
}
