/*
 * Builds and runs ORMLite queries over the drive's local tables: tag order, tags, documents, pool
 * documents, document-tag links, thumbnail caches, folders, search data and document rooms. Every
 * method gets its DAO from the SdManagedObjectContext passed in, so the manager holds no per-query
 * state; its one field is used only to fetch the suffix for new document ids. Change tracking is
 * read from boolean flag columns such as f_updateFlag, f_contentsUpdateFlag and f_deleteFlag. A
 * document counts as inside a folder when it carries every tag name of the folder path, which
 * correlated COUNT subqueries over SdMODocumentTag test.
 */
package com.zenvitec.sd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.sd.entities.SdMODocument;
import com.zenvitec.sd.entities.SdMODocumentRoom;
import com.zenvitec.sd.entities.SdMODocumentSearchData;
import com.zenvitec.sd.entities.SdMODocumentTag;
import com.zenvitec.sd.entities.SdMOFolder;
import com.zenvitec.sd.entities.SdMOPoolDocument;
import com.zenvitec.sd.entities.SdMOTag;
import com.zenvitec.sd.entities.SdMOTagOrder;
import com.zenvitec.sd.entities.SdMOThumbnailCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SdDriveContentsMOManager extends SdManagedObjectManager
{
    /**
     * Column names used as lookup keys in the where clauses below. Several tables share f_id,
     * folders are keyed by their absolute path, tags by their name, and thumbnail caches by
     * f_documentId.
     */
    private static final String DOCUMENT_ID_NAME           = "f_id";
    private static final String FOLDER_ID_NAME             = "f_absPath";
    private static final String POOLDOCUMENT_ID_NAME       = "f_id";
    private static final String TAGORDER_ID_NAME           = "f_id";
    private static final String TAG_ID_NAME                = "f_name";
    private static final String DOCUMENTSEARCHDATA_ID_NAME = "f_id";
    private static final String THUMBNAILCACHE_ID_NAME     = "f_documentId";
    private static final String DOCUMENTROOM_ID_NAME	   = "f_id";

    /**
     * Fixed id of the single tag-order row that getTagOrderByDefaultId reads.
     */
    public static final String TAGORDER_DEFAULT_ID = "/";
    /**
     * Root path that getFolder2ById uses when it is given a null or empty path.
     */
    public static final String FOLDER_ROOT_ID      = "/";

    /**
     * Used only for getDocumentIdSuffix. Each id generator casts it to SdDriveContentsMOCManager,
     * so passing a manager of another type to the constructor makes those methods throw
     * ClassCastException.
     */
    protected SdManagedObjectContextManager m_managedObjectContextManager;

    public SdDriveContentsMOManager(SdManagedObjectContextManager inManagedObjectContextManager)
    {
        m_managedObjectContextManager = inManagedObjectContextManager;
    }

    //===========================================================================================================
    // TagOrder

    public Dao<SdMOTagOrder, Integer> getTagOrderDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        // The DAO is fetched from the given context on each call and not kept here, so every query
        // runs against whichever context the caller passes.
        return inManagedObjectContext.getDao(SdMOTagOrder.class);
    }

    public void updateTagOrder(SdMOTagOrder inTagOrder, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getTagOrderDao(inManagedObjectContext).update(inTagOrder);
    }

    /**
     * Returns false both when the default tag-order row is missing and when its update flag is
     * clear, so callers need no separate null check.
     */
    public boolean isChangedTagOrderByDefaultId(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        SdMOTagOrder tagOrder = getTagOrderByDefaultId(inManagedObjectContext);
        
        return tagOrder != null && tagOrder.getUpdateFlag();
    }

    public SdMOTagOrder getTagOrderByDefaultId(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        SdMOTagOrder tagOrder;
        Dao<SdMOTagOrder, Integer> dao = getTagOrderDao(inManagedObjectContext);
        QueryBuilder<SdMOTagOrder, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTagOrder, Integer> where = queryBuilder.where();

        // 1件だけ取り出す
        where.eq(TAGORDER_ID_NAME, TAGORDER_DEFAULT_ID);
        // queryForFirst yields null when no row has the id "/".
        tagOrder = dao.queryForFirst(queryBuilder.prepare());

        return tagOrder;
    }

    //===========================================================================================================
    // Tag

    public Dao<SdMOTag, Integer> getTagDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        return inManagedObjectContext.getDao(SdMOTag.class);
    }

    public void createTag(SdMOTag inTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getTagDao(inManagedObjectContext).create(inTag);
    }

    public void updateTag(SdMOTag inTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getTagDao(inManagedObjectContext).update(inTag);
    }

    /**
     * createOrUpdate inserts the tag when no row with its DAO id exists, and otherwise updates
     * that row.
     */
    public void createOrUpdateTag(SdMOTag inTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getTagDao(inManagedObjectContext).createOrUpdate(inTag);
    }

    public void deleteTag(SdMOTag inTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getTagDao(inManagedObjectContext).delete(inTag);
    }

    /**
     * Counts only tags whose f_deleteFlag is false. Soft-deleted rows stay in the table, so this
     * count can be lower than getTagAll().size().
     */
    public long getTagCountWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOTag, Integer> tagDao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = tagDao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);

        // countOf accepts only a prepared count-of query, so setCountOf must be set before
        // prepare().
        queryBuilder.setCountOf(true);

        return tagDao.countOf(queryBuilder.prepare());
    }
    
    /**
     * True when any tag is flagged as updated, including tags that are also flagged as deleted.
     */
    public boolean hasChangedTags(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOTag, Integer> tagDao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = tagDao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.eq("f_updateFlag", Boolean.TRUE);

        queryBuilder.setCountOf(true);
        // Only whether the count is positive is used by the caller.
        queryBuilder.limit(1L);

        return tagDao.countOf(queryBuilder.prepare()) > 0;
    }
    
    public List<SdMOTag> getChangedTags(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOTag, Integer> tagDao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = tagDao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.eq("f_updateFlag", Boolean.TRUE);

        // Sorting descending on f_deleteFlag puts tags flagged as deleted ahead of live ones in
        // the returned list.
        queryBuilder.orderBy("f_deleteFlag", false);

        return tagDao.query(queryBuilder.prepare());
    }

    public List<String> getTagNameListWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> nameList = new ArrayList<String>();
        Dao<SdMOTag, Integer> tagDao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = tagDao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        // Selecting only the name column makes each raw row a one-element array, which is read at
        // index 0 below.
        queryBuilder.selectColumns(TAG_ID_NAME);
        where.eq("f_deleteFlag", Boolean.FALSE);

        // No SelectArg is used in this query, so the statement has no placeholders and queryRaw
        // takes no arguments.
        rawResult = tagDao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            nameList.add(resultValues[0]);
        }

        return nameList;
    }

    public List<SdMOTag> getTagListWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<SdMOTag> tagList;
        Dao<SdMOTag, Integer> tagDao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = tagDao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);

        tagList = tagDao.query(queryBuilder.prepare());

        return tagList;
    }

    /**
     * A null name returns null without running a query. Unlike getTagWithoutDeletedByName, this
     * also matches tags flagged as deleted.
     */
    public SdMOTag getTagByName(String inTagName, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        SdMOTag tag;
        if (inTagName == null)
        {
            return null;
        }
        Dao<SdMOTag, Integer> dao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.eq(TAG_ID_NAME, new SelectArg(SqlType.STRING, inTagName));

        // The name is bound through a SelectArg, so quotes and other special characters in a tag
        // name reach the database as data and not as SQL.
        tag = dao.queryForFirst(queryBuilder.prepare());

        return tag;
    }

    public SdMOTag getTagWithoutDeletedByName(String inTagName, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        SdMOTag tag;
        if (inTagName == null)
        {
            return null;
        }
        Dao<SdMOTag, Integer> dao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq(TAG_ID_NAME, new SelectArg(SqlType.STRING, inTagName));

        // Both conditions must hold, so a name that belongs only to a deleted tag returns null.
        tag = dao.queryForFirst(queryBuilder.prepare());

        return tag;
    }

    /**
     * Matches the given strings against f_name, passing them through sqlArgList before the IN
     * clause. Deleted tags are returned too.
     */
    public List<SdMOTag> getTagsByIds(List<String> inTagNames, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOTag, Integer> tagDao = getTagDao(inManagedObjectContext);
        QueryBuilder<SdMOTag, Integer> queryBuilder = tagDao.queryBuilder();
        Where<SdMOTag, Integer> where = queryBuilder.where();

        where.in(TAG_ID_NAME, sqlArgList(inTagNames));

        return tagDao.query(queryBuilder.prepare());
    }

    public List<SdMOTag> getTagAll(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        // Returns every row, including soft-deleted tags.
        return getTagDao(inManagedObjectContext).queryForAll();
    }

    //===========================================================================================================
    // Document

    public Dao<SdMODocument, Integer> getDocumentDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        return inManagedObjectContext.getDao(SdMODocument.class);
    }

    public void createDocument(SdMODocument inDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentDao(inManagedObjectContext).create(inDocument);
    }

    public void updateDocument(SdMODocument inDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentDao(inManagedObjectContext).update(inDocument);
    }

    public void createOrUpdateDocument(SdMODocument inDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentDao(inManagedObjectContext).createOrUpdate(inDocument);
    }

    public void deleteDocument(SdMODocument inDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentDao(inManagedObjectContext).delete(inDocument);
    }

    /**
     * Counts documents whose contents are flagged as changed, including deleted documents.
     */
    public boolean hasChangedDocuments(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.eq("f_contentsUpdateFlag", Boolean.TRUE);

        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);

        return documentDao.countOf(queryBuilder.prepare()) > 0;
    }

    // f_localOptionsのフラグ(1)が立っているドキュメントがあるかどうか
    public boolean hasFromV2Documents(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        // The condition is raw SQL because it needs a bitwise AND. A row matches when bit value 1
        // of f_localOptions is set, whatever its other bits are.
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.raw(String.format("(f_localOptions & %d) = %d", 1, 1));

        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);

        return documentDao.countOf(queryBuilder.prepare()) > 0;
    }

    /**
     * Matches live documents whose contents flag is clear and whose title, tags or options flag is
     * set. A document with f_contentsUpdateFlag set is excluded even when those other flags are
     * set.
     */
    public boolean hasChangedTitleOrTagOrOptionDocumentsWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        // ORMLite's or(...) and and(...) consume the clauses built just before them. The result is
        // f_deleteFlag = false AND f_contentsUpdateFlag = false AND (title OR tags OR options
        // flag).
        Where<SdMODocument, Integer> tagUpdateCondition = where.or(where.eq("f_titleUpdateFlag", Boolean.TRUE),
                                                                   where.eq("f_tagsUpdateFlag",  Boolean.TRUE),
                                                                   where.eq("f_optionsUpdateFlag",  Boolean.TRUE));
        where.and(where.eq("f_deleteFlag", Boolean.FALSE),
                  where.eq("f_contentsUpdateFlag", Boolean.FALSE),
                  tagUpdateCondition);

        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);

        return documentDao.countOf(queryBuilder.prepare()) > 0;
    }

    /**
     * Uses the same filter as hasChangedTitleOrTagOrOptionDocumentsWithoutDeleted, but returns
     * ids. There is no ORDER BY, so the database decides which rows make up each capped batch.
     */
    public List<String> getChangedTitleOrTagOrOptionDocumentIdsWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> documentIdList = new ArrayList<String>();
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        // Only the id column is selected, and each raw row is read at index 0.
        queryBuilder.selectColumns(DOCUMENT_ID_NAME);

        Where<SdMODocument, Integer> tagUpdateCondition = where.or(where.eq("f_titleUpdateFlag", Boolean.TRUE),
                                                                   where.eq("f_tagsUpdateFlag", Boolean.TRUE),
                                                                   where.eq("f_optionsUpdateFlag", Boolean.TRUE));
        where.and(where.eq("f_deleteFlag", Boolean.FALSE),
                  where.eq("f_contentsUpdateFlag", Boolean.FALSE),
                  tagUpdateCondition);

        // 一度に取得する件数を1000件までにする
        queryBuilder.limit(1000L);

        rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            documentIdList.add(resultValues[0]);
        }

        return documentIdList;
    }

    /**
     * Takes a list of ids, such as a batch from
     * getChangedTitleOrTagOrOptionDocumentIdsWithoutDeleted, and keeps only live documents whose
     * contents flag is clear and whose title flag is set. The ids go straight into the IN clause.
     */
    public List<SdMODocument> getChangedTitleDocumentsWithoutDeletedInIds(List<String> inDocumentIds, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.in(DOCUMENT_ID_NAME, inDocumentIds);
        where.and().eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_contentsUpdateFlag", Boolean.FALSE);
        where.and().eq("f_titleUpdateFlag", Boolean.TRUE);

        return documentDao.query(queryBuilder.prepare());
    }

    /**
     * Same narrowing as the title variant, but it requires f_tagsUpdateFlag. A document with both
     * the title and tags flags set is returned by both methods.
     */
    public List<SdMODocument> getChangedTagDocumentsWithoutDeletedInIds(List<String> inDocumentIds, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.in(DOCUMENT_ID_NAME, inDocumentIds);
        where.and().eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_contentsUpdateFlag", Boolean.FALSE);
        where.and().eq("f_tagsUpdateFlag", Boolean.TRUE);

        return documentDao.query(queryBuilder.prepare());
    }

    /**
     * Same narrowing again, this time on f_optionsUpdateFlag.
     */
    public List<SdMODocument> getChangedOptionDocumentsWithoutDeletedInIds(List<String> inDocumentIds, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.in(DOCUMENT_ID_NAME, inDocumentIds);
        where.and().eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_contentsUpdateFlag", Boolean.FALSE);
        where.and().eq("f_optionsUpdateFlag", Boolean.TRUE);

        return documentDao.query(queryBuilder.prepare());
    }

    /**
     * Tries up to ten random UUIDs. Each is lowercased and followed by "--" and the suffix, and
     * the loop stops at the first one that no document uses. If all ten exist, the tenth candidate
     * is returned without another check.
     */
    public String generateDocumentId(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        String suffix = ((SdDriveContentsMOCManager)m_managedObjectContextManager).getDocumentIdSuffix();
        String uuid = null;
        for(int count = 0; count < 10; ++count)
        {
            // Example: UUID 0a1b…ef with suffix S gives "0a1b…ef--S". Only the UUID part is
            // lowercased; the suffix is inserted as-is.
            uuid = String.format("%s--%s", UUID.randomUUID().toString().toLowerCase(), suffix);
            if(getDocumentById(uuid, inManagedObjectContext) == null)
            {
                break;
            }
        }
        return uuid;
    }

    /**
     * サーバーから受け取ったIDを元にIDを生成する。
     */
    public String generateDocumentIdFromServerId(String inServerId, SdManagedObjectContext inManagedObjectContext)
    {
    	// Returns null when the suffix or the context is null. The context is not used otherwise.
    	String suffix = ((SdDriveContentsMOCManager)m_managedObjectContextManager).getDocumentIdSuffix();
    	
    	if(suffix == null || inManagedObjectContext == null)
    	{
    		return null;
    	}
    	
    	StringBuilder builder = new StringBuilder();

    	// Keeps the last 36 characters of the server id and lowercases them. For a 40-character id
    	// that is characters 4 through 39. inServerId must be non-null and at least 36 characters
    	// long, or substring throws. The suffix is appended unchanged, unlike
    	// generateDocumentIdFromUUID, which lowercases it.
    	builder.append(inServerId.substring(inServerId.length() - 36).toLowerCase());
    	builder.append("--").append(suffix);

    	return builder.toString();
    }

    /**
     * ライブラリIDを元にIDを生成する。
     */
    public String generateDocumentIdFromLibraryId(String inEntityId, SdManagedObjectContext managedObjectContext) throws SQLException
    {
    	// Null when the entity id has no ']' or the suffix or context is null. In that case the
    	// null is returned without any existence check.
    	String documentId = getDocumentIdFromLibraryId(inEntityId, managedObjectContext);

        // 同じlibraryIdでドキュメントがすでに存在するなら同じdocumentIdにはせずにdocumentIdを再生成する。
        if (documentId != null)
        {
        	// If a document already uses the derived id, a random id from generateDocumentId
        	// replaces it. Only the first derivation from a given entity id keeps the
        	// deterministic form.
        	if(getDocumentById(documentId, managedObjectContext) != null)
        	{
        	    documentId = generateDocumentId(managedObjectContext);
        	}
        }

        return documentId;
    }

	/**
	 * Cuts the id text out of a library entity id and turns it into a document id through
	 * generateDocumentIdFromUUID. A null entity id throws NullPointerException, and one without
	 * ']' returns null.
	 */
	public String getDocumentIdFromLibraryId(String inEntityId, SdManagedObjectContext inManagedObjectContext)
	{
		String documentId = null;
		// 最後の"]"の36文字前から切り出し、"]_"を除いたものをuuidとする。
		int index = inEntityId.lastIndexOf("]");
		if(index == -1) {
			return null;
		}
		// Example: with the last ']' at index 50, index becomes 14. The substring then holds the
		// 36 characters before ']', the ']' itself and everything after it. If ']' sits before
		// index 36, index goes negative and substring throws.
		index -= 36;
		String uuid = inEntityId.substring(index);
		// Every "]_" pair in the cut text is removed. Any other characters after the ']' stay in
		// the result.
		uuid = uuid.replace("]_", "");
		documentId = generateDocumentIdFromUUID(uuid, inManagedObjectContext);

		return documentId;
	}

	/** 
	 * UUIDからdocumentIdを生成する。
	 */
	public String generateDocumentIdFromUUID(String UUID, SdManagedObjectContext inManagedObjectContext)
	{
		// Joins the given value, "--" and the suffix, then lowercases the whole string, suffix
		// included. If the context or suffix is null, it logs an error and returns null.
		String suffix = ((SdDriveContentsMOCManager)m_managedObjectContextManager).getDocumentIdSuffix();
		String documentId = null;
		if(inManagedObjectContext != null && suffix != null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append(UUID);
			builder.append("--").append(suffix);
			documentId = builder.toString();
			documentId = documentId.toLowerCase();
		}else{
			CmLog.error("generateDocumentIdFromUUID : error");
		}
		return documentId;
	} 

    /**
     * Deleted documents are included. The ids are passed straight to the IN clause, while
     * getTagsByIds routes its list through sqlArgList.
     */
    public List<SdMODocument> getDocumentsByIds(List<String> inDocumentIds, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<SdMODocument> resultList;

        Dao<SdMODocument, Integer> dao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.in(DOCUMENT_ID_NAME, inDocumentIds);

        resultList = dao.query(queryBuilder.prepare());

        return resultList;
    }
   
    /**
     * A null id returns null without a query. generateDocumentId and
     * generateDocumentIdFromLibraryId use this as their existence check.
     */
    public SdMODocument getDocumentById(String inDocumentId, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
    	if(inDocumentId == null)
    	{
    		return null;
    	}
    	
        SdMODocument resultDocument;

        Dao<SdMODocument, Integer> dao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.eq(DOCUMENT_ID_NAME, inDocumentId);

        resultDocument = dao.queryForFirst(queryBuilder.prepare());

        return resultDocument;
    }

    public List<SdMODocument> getDocumentsWithoutDeletedByTagName(String inTagName,
                                                                  long inInOffset,
                                                                  long inInLimit,
                                                                  SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<SdMODocument> result = null;
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();

        Where<SdMODocument, Integer> where = queryBuilder.where();

        // The tag name is bound through this SelectArg as the value of the raw clause's single
        // placeholder. The raw text names the tables SdMODocumentTag and SdMODocument directly, so
        // it has to match the real table names.
        SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        selectArg.setValue(inTagName);

        // 引数に一致するタグを持つドキュメントにヒットするSQL文
        where.raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey  AND a.f_name in(?)) = 1",
        selectArg);
        where.and().eq("f_deleteFlag", Boolean.FALSE);
        
        // pkeyでのソートを入れておく
        queryBuilder.orderBy("f_pkey", true);

        // Paging works as follows. A positive offset is applied together with the limit as given.
        // With offset 0, only a positive limit is applied. When both are non-positive, every match
        // is returned. Example: offset 20 and limit 10 return matches 21–30 in f_pkey order, and
        // that fixed order keeps pages consistent between calls.
        if (inInOffset > 0)
        {
            queryBuilder.offset(inInOffset);
            queryBuilder.limit(inInLimit);
        }
        else if(inInLimit > 0)
        {
            queryBuilder.limit(inInLimit);
        }
        result = documentDao.query(queryBuilder.prepare());

        return result;
    }

    /**
     * 指定パスのフォルダー内のDocumentを取得する
     */
    public List<SdMODocument> getDocumentsWithoutDeletedUnder(List<String> tagsOfAbsPath,
                                                              long inInOffset,
                                                              long inInLimit,
                                                              SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        // Lists live documents that carry every given tag name, ordered by f_pkey and paged like
        // getDocumentsWithoutDeletedByTagName. Unlike getDocumentIdsWithoutDeletedOnFolder,
        // documents that sit in subfolders are not excluded.
        List<SdMODocument> result = null;
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();

        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", Boolean.FALSE);

        final SelectArg selectArgs[];
        // With a null or empty list no tag clause is added, so every live document matches.
        if (tagsOfAbsPath != null && tagsOfAbsPath.size() > 0)
        {
            // One SelectArg per tag, in list order, so they line up with the placeholders in the
            // raw clause. Example: with tags A and B the subquery must count 2 links. A document
            // tagged A, B and C matches; one tagged only A does not. A list that repeats a name
            // needs more distinct matches than the names it holds, so it can match nothing.
            selectArgs = new SelectArg[tagsOfAbsPath.size()];
    
            for (int cnt = 0; cnt < tagsOfAbsPath.size(); cnt++)
            {
                SelectArg selectArg = new SelectArg(SqlType.STRING, null);
                selectArg.setValue(tagsOfAbsPath.get(cnt));
                
                selectArgs[cnt] = selectArg;
            }
    
            // 引数に一致するタグたちを持つドキュメントにヒットするSQL文
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey" +
                                "  AND a.f_name in(" +
                                  sqlPlaceHolders(tagsOfAbsPath.size()) +
                                ")) = " +
                                tagsOfAbsPath.size(),
                            selectArgs);
        }
        
        // pkeyでのソートを入れておく
        queryBuilder.orderBy("f_pkey", true);

        // Same paging rules as in getDocumentsWithoutDeletedByTagName.
        if (inInOffset > 0)
        {
            queryBuilder.offset(inInOffset);
            queryBuilder.limit(inInLimit);
        }
        else if(inInLimit > 0)
        {
            queryBuilder.limit(inInLimit);
        }

        result = documentDao.query(queryBuilder.prepare());

        return result;
    }

    /**
     * Ids of documents with changed contents, including deleted ones. Deleted documents come first
     * because of the descending f_deleteFlag order.
     */
    public List<String> getChangedDocumentIds(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> resultIds = new ArrayList<String>();
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENT_ID_NAME);

        where.eq("f_contentsUpdateFlag", Boolean.TRUE);

        queryBuilder.orderBy("f_deleteFlag", false);

        rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultIds.add(resultValues[0]);
        }

        return resultIds;
    }

    /**
     * Like getChangedDocumentIds, but deleted documents are dropped and no ordering is applied.
     */
    public List<String> getChangedDocumentIdsWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> resultList = new ArrayList<String>();
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();

        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENT_ID_NAME);

        where.eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_contentsUpdateFlag", Boolean.TRUE);

        rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultList.add(resultValues[0]);
        }

        return resultList;
    }

    public List<String> getChangedDocumentIdsWithoutSendingData(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> list = new ArrayList<String>();
        Dao<SdMODocument, Integer> dao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        // A changed document is left out only when bit value 2048 of f_contentsAttribute is set
        // and it is neither trashed nor deleted. Example: a changed, trashed document with that
        // bit is still returned, and so is a live changed one without the bit.
        queryBuilder.selectColumns(DOCUMENT_ID_NAME);

        where.and(where.eq("f_contentsUpdateFlag", Boolean.TRUE),
                where.raw("NOT (" +
                        String.format("(f_contentsAttribute & %d) > 0", 2048) +
                        " AND " + "`f_trashed` = 0" + " AND " + "`f_deleteFlag` = 0" +
                        ")")
        );

        rawResult = dao.queryRaw(queryBuilder.prepareStatementString());
        for (String[] resultValues : rawResult.getResults())
        {
            list.add(resultValues[0]);
        }

        return list;
    }

    /**
     * Ids of every document not flagged as deleted, trashed ones included.
     */
    public List<String> getDocumentIdsWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> list = new ArrayList<String>();
        Dao<SdMODocument, Integer> dao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENT_ID_NAME);
        where.eq("f_deleteFlag", Boolean.FALSE);

        rawResult = dao.queryRaw(queryBuilder.prepareStatementString());
        for (String[] resultValues : rawResult.getResults())
        {
            list.add(resultValues[0]);
        }

        return list;
    }

    /**
     * Requires a live, untrashed document with changed contents whose f_contentsMimeType equals
     * the single fixed string compared here.
     */
    public List<String> getChangedShareDocumentIds(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> resultIds= new ArrayList<String>();
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMODocument, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENT_ID_NAME);

        where.eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_trashed", Boolean.FALSE);
        where.and().eq("f_contentsUpdateFlag", Boolean.TRUE);
        where.and().eq("f_contentsMimeType", "application/vnd.zenvitec.model.atshare");

        rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultIds.add(resultValues[0]);
        }

        return resultIds;
    }
    /**
     * Returns ids of live documents that match the search conditions, paged by inOffset and
     * inLimit. Simple comparisons are built with ORMLite, while tag, subfolder and title filters
     * are raw SQL with ? placeholders. A null inConditions gives a plain folder listing: documents
     * directly in the folder, not in a subfolder, untrashed, not copied share notes, and in no set
     * order.
     */
    public List<String> getDocumentIdsWithoutDeletedOnFolder(List<String> tagsOfAbsPath,
                                                             DvmDocumentSearchConditions inConditions,
                                                             long inOffset,
                                                             long inLimit,
                                                             SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> documentIds = new ArrayList<String>();
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENT_ID_NAME);
        
        // Holds the values for the raw ? placeholders, in the order their clauses are added:
        // folder tags, then subfolder names, then the title pattern, then condition tags. A new
        // raw clause with placeholders must add its values at the matching point.
        List<String> args = new ArrayList<String>();
        
        Where<SdMODocument, Integer> where = queryBuilder.where();
        where.eq("f_deleteFlag", Boolean.FALSE);

        // フォルダー単位で取得する場合
        if (inConditions == null
           || inConditions.getSearchDomainMask() == DvmDocumentSearchConditions.SearchDomainMask.Folders
           || inConditions.getSearchDomainMask() == DvmDocumentSearchConditions.SearchDomainMask.WithoutShareTemplates)
        {
            // Names of the folder's direct, non-deleted subfolders. The folder and subfolder
            // filters apply only for a null mask, Folders or WithoutShareTemplates; every other
            // mask searches across all folders and ignores tagsOfAbsPath, except for the
            // onlyFolderTag count.
            List<String> subFolderTagNames = getSubFolderNamesWithoutDeletedOnFolder(tagsOfAbsPath,
                                                                                                inManagedObjectContext);
    
            
            // Example: for folder tags A and B, a document must have links named A and B, so the
            // count must be exactly 2.
            if (tagsOfAbsPath != null && tagsOfAbsPath.size() > 0)
            {
                where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey" +
                                    "  AND a.f_name in(" +
                                      sqlPlaceHolders(tagsOfAbsPath.size()) +
                                    ")) = " +
                                    tagsOfAbsPath.size());
                args.addAll(tagsOfAbsPath);
            }
    
            // Example: if folder A has subfolders B and C, a document tagged A and B has one link
            // among B and C, so it is excluded. A document tagged only A has none and is kept.
            if (subFolderTagNames != null && subFolderTagNames.size() > 0)
            {
                // サブフォルダーのタグ名を持たないDocumentだけに絞り込む
                where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag b WHERE b.f_tags = SdMODocument.f_pkey" +
                                    "  AND b.f_name in(" +
                                      sqlPlaceHolders(subFolderTagNames.size()) +
                                    ")) = 0");
                args.addAll(subFolderTagNames);
            }
        }

        // ゴミ箱・共有ノートの絞り込み
        if (inConditions != null && inConditions.getSearchDomainMask() == DvmDocumentSearchConditions.SearchDomainMask.Trash)
        {
            where.and().eq("f_trashed", true);
        }
        else 
        {
            where.and().eq("f_trashed", false);

            // The Trash mask selects only trashed documents and ignores the copied-share flag. Any
            // other mask selects untrashed ones. Among those, CopiedShareNote requires the flag to
            // be set, All accepts both values, and every other case, a null inConditions included,
            // requires it to be clear.
            if (inConditions != null && inConditions.getSearchDomainMask() == DvmDocumentSearchConditions.SearchDomainMask.CopiedShareNote)
            {
                where.and().eq("f_isCopiedShareNote", true);
            }
            else if (inConditions == null || inConditions.getSearchDomainMask() != DvmDocumentSearchConditions.SearchDomainMask.All)
            {
                where.and().eq("f_isCopiedShareNote", false);
            }
        }

        // The filters and sorting below run only when conditions are given. A null inConditions
        // therefore excludes no system files and applies no ORDER BY.
        if (inConditions != null)
        {
            if (inConditions.getTitle() != null)
            {
                where.and().raw("f_title GLOB ?");
                // The title passes through sqlGLOBEscape and is then wrapped in * so it can match
                // anywhere in f_title. SQLite GLOB is case-sensitive, so "Memo" does not match
                // "memo".
                args.add("*" + sqlGLOBEscape(inConditions.getTitle()) + "*");
            }

            // Date bounds are inclusive and each may be given alone. Setting only createFrom keeps
            // every document created at or after it.
            if (inConditions.getCreateFrom() != null)
            {
                where.and().ge("f_contentsCreate", inConditions.getCreateFrom());
            }

            if (inConditions.getCreateTo() != null)
            {
                where.and().le("f_contentsCreate", inConditions.getCreateTo());
            }

            if (inConditions.getUpdateFrom() != null)
            {
                where.and().ge("f_contentsUpdate", inConditions.getUpdateFrom());
            }

            if (inConditions.getUpdateTo() != null)
            {
                where.and().le("f_contentsUpdate", inConditions.getUpdateTo());
            }

            // onlyFolderTagオプションオンの場合、フォルダーのタグ数と等しい数のタグを持つものに絞る
            if (inConditions.getOnlyFolderTag())
            {
                where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag c WHERE c.f_tags = SdMODocument.f_pkey" +
                                    ") = " +
                                    ((tagsOfAbsPath == null) ? 0 : tagsOfAbsPath.size()));
            }

            // With onlyFolderTag, a document must have exactly as many tags as the folder path.
            // With folder tags A and B, that leaves documents tagged exactly A and B; with a null
            // path, only untagged ones. Condition tags are then all required, the same way as
            // folder tags: for X and Y the count must reach 2.
            if (inConditions.getTags() != null && inConditions.getTags().size() > 0)
            {
                where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag d WHERE d.f_tags = SdMODocument.f_pkey" +
                                    "  AND d.f_name in(" +
                                      sqlPlaceHolders(inConditions.getTags().size()) +
                                    ")) = " +
                                    inConditions.getTags().size());
                args.addAll(inConditions.getTags());
            }

            // A non-null MIME list restricts results to those types and skips the system-file
            // exclusion entirely, even when getIncludeSystemFile is false.
            List<String> mimeTypes = inConditions.getMimeType();

            if (mimeTypes != null)
            {
                where.and().in("f_contentsMimeType", mimeTypes);
            }
            else
            {
                // When no MIME list is given and system files are not requested, each type from
                // CmMimeType.systemFileMimeTypes gets its own not-equal clause. Rows with bit
                // value 8 of f_options set are dropped as well.
                if (!inConditions.getIncludeSystemFile())
                {
                    // システムファイルを対象外にするための対応
                    // f_optionsでもシステムファイルを除外する
                    List<String> systemFileMimeTypes = CmMimeType.systemFileMimeTypes();
                    for (String systemFileMimeType : systemFileMimeTypes)
                    {
                        where.and().ne("f_contentsMimeType", systemFileMimeType);
                    }
                    where.and().raw(String.format("(f_options & %d) = 0", 8, 8));
                }
            }

            // Templates requires bit value 2 of f_contentsAttribute to be set.
            // WithoutShareTemplates requires bit value 8 to be clear, on top of its folder filter
            // above. The masks are compared with ==, so at most one of these two branches applies.
            if (inConditions.getSearchDomainMask() == DvmDocumentSearchConditions.SearchDomainMask.Templates)
            {
                where.and().raw(String.format("(f_contentsAttribute & %d) = %d",
                                                2,
                                                2));
            }

            if (inConditions.getSearchDomainMask() == DvmDocumentSearchConditions.SearchDomainMask.WithoutShareTemplates)
            {
                where.and().raw(String.format("(f_contentsAttribute & %d) = 0",
                                                8));
            }

            // getHasVoice requires bit value 4 to be set and getHasOfflineLayer requires bit value
            // 2048. When both are true, both bits must be set.
            if (inConditions.getHasVoice())
            {
                where.and().raw(String.format("(f_contentsAttribute & %d) = %d",
                                                4,
                                                4));
            }
            
            if (inConditions.getHasOfflineLayer())
            {
                where.and().raw(String.format("(f_contentsAttribute & %d) = %d",
                                                2048,
                                                2048));
            }

            // Sort conditions are applied in list order, so the first one becomes the primary
            // ORDER BY key. Unknown keys are skipped silently. With no sort, row order is left to
            // the database.
            List<SdSortCondition> sort = inConditions.getSort();

            if (sort != null && sort.size() > 0)
            {
                for (SdSortCondition sortCondition : sort )
                {
                    String key = sortCondition.getSortKey();
                    boolean ascend = sortCondition.getAscending();

                    if(SdSortCondition.DOCUMENT_SEARCH_SORT_CREATE.equals(key))
                    {
                        queryBuilder.orderBy("f_contentsCreate", ascend);
                    }
                    else if(SdSortCondition.DOCUMENT_SEARCH_SORT_UPDATE.equals(key))
                    {
                        queryBuilder.orderBy("f_contentsUpdate", ascend);
                    }
                    else if(SdSortCondition.DOCUMENT_SEARCH_SORT_TITLE.equals(key))
                    {
                        queryBuilder.orderBy("f_title", ascend);
                    }
                    else if(SdSortCondition.DOCUMENT_SEARCH_SORT_PRIORITY.equals(key))
                    {
                        queryBuilder.orderBy("f_priority", ascend);
                    }
                }
            }
        }

        // Same paging rules as in getDocumentsWithoutDeletedByTagName.
        if (inOffset > 0)
        {
            queryBuilder.offset(inOffset);
            queryBuilder.limit(inLimit);
        }
        else if(inLimit > 0)
        {
            queryBuilder.limit(inLimit);
        }

        // Each raw ? must have exactly one entry in args. When args is empty, the statement is run
        // without an argument array.
        if(args.size() > 0)
        {
            rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString());
        }

        for (String[] resultValues : rawResult.getResults())
        {
            documentIds.add(resultValues[0]);
        }

        return documentIds;
    }

    /**
     * Lists live, untrashed documents that are not copied share notes and carry all the folder
     * tags, oldest f_contentsUpdate first. Documents in subfolders are kept and system files are
     * not excluded. A null typeFilter allows every MIME type.
     */
    public List<String> getDocumentIdsWithoutDeletedInFolder(List<String> tagsOfAbsPath,
                                                             String typeFilter,
                                                             SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> resultIds = new ArrayList<String>();
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();
        GenericRawResults<String[]> rawResult = null;

        List<String> args = new ArrayList<String>();

        // selectRaw puts the id column into the SELECT text itself. The raw results are read at
        // index 0, just as after selectColumns.
        queryBuilder.selectRaw(DOCUMENT_ID_NAME);

        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);

        if (tagsOfAbsPath != null && tagsOfAbsPath.size() > 0)
        {
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey" +
                                "  AND a.f_name in(" +
                                  sqlPlaceHolders(tagsOfAbsPath.size()) +
                                ")) = " +
                                tagsOfAbsPath.size());
            args.addAll(tagsOfAbsPath);
        }

        // ゴミ箱・共有ノートは除外
        where.and().eq("f_isCopiedShareNote", false);
        where.and().eq("f_trashed", false);

        if (typeFilter != null)
        {
            where.and().eq("f_contentsMimeType", typeFilter);
        }

        queryBuilder.orderBy("f_contentsUpdate", true);

        if (args.size() > 0)
        {
            rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            rawResult = documentDao.queryRaw(queryBuilder.prepareStatementString());
        }

        for (String[] resultValues : rawResult.getResults())
        {
            resultIds.add(resultValues[0]);
        }

        return resultIds;
    }

    /**
     * Counts the same kind of documents as getDocumentIdsWithoutDeletedInFolder, but system files
     * are always excluded here. For the same folder, this count can therefore be lower than that
     * list's size.
     */
    public long getDocumentCountWithoutDeletedInFolder(List<String> tagsOfAbsPath,
                                                       List<String> typeFilters,
                                                       SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMODocument, Integer> documentDao = getDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMODocument, Integer> queryBuilder = documentDao.queryBuilder();

        List<String> args = new ArrayList<String>();

        // With COUNT(*) as the only selected value, queryRawValue returns it as a long.
        queryBuilder.selectRaw("COUNT(*)");

        Where<SdMODocument, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);

        if (tagsOfAbsPath != null && tagsOfAbsPath.size() > 0)
        {
            where.and().raw("(SELECT COUNT(*) FROM SdMODocumentTag a WHERE a.f_tags = SdMODocument.f_pkey" +
                                "  AND a.f_name in(" +
                                  sqlPlaceHolders(tagsOfAbsPath.size()) +
                                ")) = " +
                                tagsOfAbsPath.size());
            args.addAll(tagsOfAbsPath);
        }

        // ゴミ箱・共有ノートは除外
        where.and().eq("f_isCopiedShareNote", false);
        where.and().eq("f_trashed", false);

        // A null typeFilters allows all types. A non-null list goes into an IN clause, and the
        // system-file exclusion still applies afterwards.
        if (typeFilters != null)
        {
            where.and().in("f_contentsMimeType", typeFilters);
        }

        // システムファイルを対象外にするための対応
        // f_optionsでもシステムファイルを除外する
        List<String> systemFileMimeTypes = CmMimeType.systemFileMimeTypes();
        for (String mimeType : systemFileMimeTypes)
        {
            where.and().ne("f_contentsMimeType", mimeType);
        }
        where.and().raw(String.format("(f_options & %d) = 0", 8, 8));

        if (args.size() > 0)
        {
            return documentDao.queryRawValue(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            return documentDao.queryRawValue(queryBuilder.prepareStatementString());
        }
    }

    //===========================================================================================================
    // PoolDocument

    public Dao<SdMOPoolDocument, Integer> getPoolDocumentDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        return inManagedObjectContext.getDao(SdMOPoolDocument.class);
    }

    public void createPoolDocument(SdMOPoolDocument inPoolDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getPoolDocumentDao(inManagedObjectContext).create(inPoolDocument);
    }

    public void updatePoolDocument(SdMOPoolDocument inPoolDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getPoolDocumentDao(inManagedObjectContext).update(inPoolDocument);
    }

    public void createOrUpdatePoolDocument(SdMOPoolDocument inPoolDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getPoolDocumentDao(inManagedObjectContext).createOrUpdate(inPoolDocument);
    }

    public void deletePoolDocument(SdMOPoolDocument inPoolDocument, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getPoolDocumentDao(inManagedObjectContext).delete(inPoolDocument);
    }

    /**
     * Pool documents matched by f_id; the ids go straight into the IN clause.
     */
    public List<SdMOPoolDocument> getPoolDocumentsByIds(List<String> inPoolDocumentIds, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOPoolDocument, Integer> poolDocumentDao = getPoolDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMOPoolDocument, Integer> queryBuilder = poolDocumentDao.queryBuilder();
        Where<SdMOPoolDocument, Integer> where = queryBuilder.where();

        where.in(POOLDOCUMENT_ID_NAME, inPoolDocumentIds);

        return poolDocumentDao.query(queryBuilder.prepare());
    }

    /**
     * Ids of every pool document; this table has no deleted-flag filter in this code.
     */
    public List<String> getPoolDocumentIdAll(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> resultList = new ArrayList<String>();

        Dao<SdMOPoolDocument, Integer> dao = getPoolDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMOPoolDocument, Integer> queryBuilder = dao.queryBuilder();
        GenericRawResults<String[]> rawResult = null;
        queryBuilder.selectColumns(POOLDOCUMENT_ID_NAME);
        rawResult = dao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultList.add(resultValues[0]);
        }
        return resultList;
    }
    /**
     * A null id returns null without a query; otherwise the first pool document whose f_id equals
     * it is returned.
     */
    public SdMOPoolDocument getPoolDocumentById(String inPoolDocumentId, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
    	if(inPoolDocumentId == null)
    	{
    		return null;
    	}
    	
        Dao<SdMOPoolDocument, Integer> poolDocumentDao = getPoolDocumentDao(inManagedObjectContext);
        QueryBuilder<SdMOPoolDocument, Integer> queryBuilder = poolDocumentDao.queryBuilder();
        Where<SdMOPoolDocument, Integer> where = queryBuilder.where();

        where.eq(DOCUMENT_ID_NAME, inPoolDocumentId);

        return poolDocumentDao.queryForFirst(queryBuilder.prepare());
    }

    //===========================================================================================================
    // DocumentTag

    public Dao<SdMODocumentTag, Integer> getDocumentTagDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        // Link rows read by the raw subqueries above: f_tags holds the owning document's f_pkey
        // and f_name holds the tag name.
        return inManagedObjectContext.getDao(SdMODocumentTag.class);
    }

    public void createDocumentTag(SdMODocumentTag inDocumentTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentTagDao(inManagedObjectContext).create(inDocumentTag);
    }

    public void updateDocumentTag(SdMODocumentTag inDocumentTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentTagDao(inManagedObjectContext).update(inDocumentTag);
    }

    public void deleteDocumentTag(SdMODocumentTag inDocumentTag, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getDocumentTagDao(inManagedObjectContext).delete(inDocumentTag);
    }

    //===========================================================================================================
    // ThumbnailCache

    public Dao<SdMOThumbnailCache, Integer> getThumbnailCacheDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        return inManagedObjectContext.getDao(SdMOThumbnailCache.class);
    }

    public void createThumbnailCache(SdMOThumbnailCache inThumbnailCache, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getThumbnailCacheDao(inManagedObjectContext).create(inThumbnailCache);
    }

    public void updateThumbnailCache(SdMOThumbnailCache inThumbnailCache, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getThumbnailCacheDao(inManagedObjectContext).update(inThumbnailCache);
    }

    public void createOrUpdateThumbnailCache(SdMOThumbnailCache inThumbnailCache, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getThumbnailCacheDao(inManagedObjectContext).createOrUpdate(inThumbnailCache);
    }

    public void deleteThumbnailCache(SdMOThumbnailCache inThumbnailCache, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getThumbnailCacheDao(inManagedObjectContext).delete(inThumbnailCache);
    }

    /**
     * A null id returns null without a query. Otherwise the argument is matched against
     * f_documentId, not against an id of the cache row itself.
     */
    public SdMOThumbnailCache getThumbnailCacheById(String inThumbnailId, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
    	if(inThumbnailId == null)
    	{
    		return null;
    	}
    	
        Dao<SdMOThumbnailCache, Integer> documentDao = getThumbnailCacheDao(inManagedObjectContext);
        QueryBuilder<SdMOThumbnailCache, Integer> queryBuilder = documentDao.queryBuilder();
        Where<SdMOThumbnailCache, Integer> where = queryBuilder.where();

        where.eq(THUMBNAILCACHE_ID_NAME, inThumbnailId);

        return documentDao.queryForFirst(queryBuilder.prepare());
    }

    //===========================================================================================================
    // Folder

    public Dao<SdMOFolder, Integer> getFolderDao(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        return inManagedObjectContext.getDao(SdMOFolder.class);
    }

    public void createFolder(SdMOFolder inFolder, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getFolderDao(inManagedObjectContext).create(inFolder);
    }

    public void updateFolder(SdMOFolder inFolder, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getFolderDao(inManagedObjectContext).update(inFolder);
    }

    public void createOrUpdateFolder(SdMOFolder inFolder, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getFolderDao(inManagedObjectContext).createOrUpdate(inFolder);
    }

    public void deleteFolder(SdMOFolder inFolder, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        getFolderDao(inManagedObjectContext).delete(inFolder);
    }

    /**
     * True when any folder is flagged as updated, including folders that are also flagged as
     * deleted.
     */
    public boolean hasChangedFolders(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_updateFlag", Boolean.TRUE);

        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);
        
        return folderDao.countOf(queryBuilder.prepare()) > 0;
    }

    /**
     * Only live folders count here; a deleted folder with a changed child order does not.
     */
    public boolean hasChangedChildrenOrders(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE).and().eq("f_childrenOrderUpdateFlag", Boolean.TRUE);

        queryBuilder.setCountOf(true);
        queryBuilder.limit(1L);

        return folderDao.countOf(queryBuilder.prepare()) > 0;
    }

    /**
     * Returns folders that are both deleted and flagged for update, deepest first, then by
     * absolute path descending. Children therefore come before their parents.
     */
    public List<SdMOFolder> getDeletedFolders(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.TRUE);
        where.and().eq("f_updateFlag", Boolean.TRUE);

        queryBuilder.orderBy("f_depth", false);
        queryBuilder.orderBy(FOLDER_ID_NAME, false);

        return folderDao.query(queryBuilder.prepare());
    }
    
    /**
     * Returns live updated folders, shallowest first, so a parent comes before its subfolders.
     * Ties are ordered by absolute path descending.
     */
    public List<SdMOFolder> getUpdatedFolders(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_updateFlag", Boolean.TRUE);

        queryBuilder.orderBy("f_depth", true);
        queryBuilder.orderBy(FOLDER_ID_NAME, false);

        return folderDao.query(queryBuilder.prepare());
    }
    
    /**
     * Uses the same depth-ascending order as getUpdatedFolders, limited to live folders whose
     * child order is flagged as changed.
     */
    public List<SdMOFolder> getChangedChildrenOrderFolders(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", Boolean.FALSE);
        where.and().eq("f_childrenOrderUpdateFlag", Boolean.TRUE);

        queryBuilder.orderBy("f_depth", true);
        queryBuilder.orderBy(FOLDER_ID_NAME, false);

        return folderDao.query(queryBuilder.prepare());
    }

    /**
     * Looks folders up by absolute path, passing the paths through sqlArgList. Deleted folders are
     * included.
     */
    public List<SdMOFolder> getFoldersByIds(List<String> inFolderIds, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.in(FOLDER_ID_NAME, sqlArgList(inFolderIds));

        return folderDao.query(queryBuilder.prepare());
    }

    /**
     * A null or empty path returns null. getFolder2ById instead treats such a path as the root
     * "/".
     */
    public SdMOFolder getFolderById(String inAbsPath, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        if(inAbsPath == null || inAbsPath.length() == 0)
        {
            return null;
        }

        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq(FOLDER_ID_NAME, new SelectArg(SqlType.STRING,inAbsPath));

        // The path is bound as a SelectArg, so characters in it are not treated as SQL.
        return folderDao.queryForFirst(queryBuilder.prepare());
    }
    
    public SdMOFolder getFolder2ById(String inAbsPath, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        if(inAbsPath == null || inAbsPath.length() == 0)
        {
            inAbsPath = FOLDER_ROOT_ID;
        }

        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq(FOLDER_ID_NAME, new SelectArg(SqlType.STRING,inAbsPath));

        return folderDao.queryForFirst(queryBuilder.prepare());
    }


    /**
     * Counts live folders with a raw COUNT(*); queryRawValue returns the first column of the first
     * row as a long.
     */
    public long getFolderCountWithoutDeleted(SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();

        queryBuilder.selectRaw("COUNT(*)");
        queryBuilder.where().eq("f_deleteFlag", false);

        return folderDao.queryRawValue(queryBuilder.prepareStatementString());
    }

    /**
     * Matches on f_name only. If several live folders share a name, the first row found is
     * returned.
     */
    public SdMOFolder getFolderWithoutDeletedByName(String inName, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        if (inName == null || inName.length() == 0)
        {
            return null;
        }

        SdMOFolder folder;

        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", false);
        where.and().eq("f_name", new SelectArg(SqlType.STRING,inName));

        folder = folderDao.queryForFirst(queryBuilder.prepare());

        return folder;
    }

    /**
     * Same as getFolderWithoutDeletedByName, but folders flagged as deleted may be returned too.
     */
    public SdMOFolder getFolderByName(String inName, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        if (inName == null || inName.length() == 0)
        {
            return null;
        }

        SdMOFolder folder;

        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        Where<SdMOFolder, Integer> where = queryBuilder.where();
        
        where.eq("f_name", new SelectArg(SqlType.STRING,inName));

        folder = folderDao.queryForFirst(queryBuilder.prepare());

        return folder;
    }

    /**
     * Returns live folders whose absolute path starts with the escaped inPath and whose depth is
     * at least one more than the number of names SdUtils.tagsFromPath yields for it. With two
     * names, every live folder of depth 3 or more under that prefix is returned, not just direct
     * children. Ordering and paging follow inAsc, inOffset and inLimit.
     */
    public List<SdMOFolder> getFoldersWithoutDeletedUnder(String inPath,
                                                         boolean inAsc,
                                                         long inOffset,
                                                         long inLimit,
                                                         SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        List<String> tagNames = SdUtils.tagsFromPath(inPath);

        SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        selectArg.setValue(sqlGLOBEscape(inPath) + "*");
        where.raw("f_absPath GLOB ?", selectArg);
        
        where.and().ge("f_depth", (tagNames == null) ? 1 : (tagNames.size() + 1));
        where.and().eq("f_deleteFlag", false);

        queryBuilder.orderBy("f_depth", inAsc);

        if (inOffset > 0)
        {
            queryBuilder.offset(inOffset);
            queryBuilder.limit(inLimit);
        }
        else if(inLimit > 0)
        {
            queryBuilder.limit(inLimit);
        }

        return folderDao.query(queryBuilder.prepare());
    }

    /**
     * Counts live descendants of parentPath, using the same prefix and depth rule as
     * getFoldersWithoutDeletedUnder, whose f_name is in names. It can be used to test whether any
     * of those names already exists below the path.
     */
    public long getFolderCountWithoutDeletedUnder(String parentPath,
                                                  List<String> names,
                                                  SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();

        queryBuilder.selectRaw("COUNT(*)");

        List<String> tagNames = SdUtils.tagsFromPath(parentPath);
        List<String> args = new ArrayList<String>();

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.raw("f_absPath GLOB ?");
        args.add(sqlGLOBEscape(parentPath) + "*");

        where.and().ge("f_depth", (tagNames == null) ? 1 : (tagNames.size() + 1));
        where.and().eq("f_deleteFlag", false);

        where.and().in("f_name", sqlArgList(names));

        // args always holds the one GLOB pattern here, so the first branch is the one that runs.
        if (args.size() > 0)
        {
            return folderDao.queryRawValue(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            return folderDao.queryRawValue(queryBuilder.prepareStatementString());
        }
    }

    /**
     * Same count as the overload above, but without the name filter.
     */
    public long getFolderCountWithoutDeletedUnder(String parentPath,
                                                  SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();

        queryBuilder.selectRaw("COUNT(*)");

        List<String> tagNames = SdUtils.tagsFromPath(parentPath);
        List<String> args = new ArrayList<String>();

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.raw("f_absPath GLOB ?");
        args.add(sqlGLOBEscape(parentPath) + "*");

        where.and().ge("f_depth", (tagNames == null) ? 1 : (tagNames.size() + 1));
        where.and().eq("f_deleteFlag", false);

        if (args.size() > 0)
        {
            return folderDao.queryRawValue(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            return folderDao.queryRawValue(queryBuilder.prepareStatementString());
        }
    }

    /**
     * Same prefix, depth, ordering and paging as getFoldersWithoutDeletedUnder, but deleted
     * folders are included.
     */
    public List<SdMOFolder> getFoldersUnder(String inPath,
                                            boolean inAsc,
                                            long inOffset,
                                            long inLimit,
                                            SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        List<String> tagNames = SdUtils.tagsFromPath(inPath);

        SelectArg selectArg = new SelectArg(SqlType.STRING, null);
        selectArg.setValue(sqlGLOBEscape(inPath) + "*");
        where.raw("f_absPath GLOB ?", selectArg);
        
        where.and().ge("f_depth", (tagNames == null) ? 1 : (tagNames.size() + 1));

        queryBuilder.orderBy("f_depth", inAsc);

        if (inOffset > 0)
        {
            queryBuilder.offset(inOffset);
            queryBuilder.limit(inLimit);
        }
        else if(inLimit > 0)
        {
            queryBuilder.limit(inLimit);
        }

        return folderDao.query(queryBuilder.prepare());
    }

    /**
     * Counts live folders exactly one level below the folder the tags describe. For tags A and B
     * the depth must be 3, and the path must start with the escaped SdUtils.pathFromTags result. A
     * null or empty list counts live depth-1 folders.
     */
    public long getSubFolderCountWithoutDeletedByTags(List<String> tagsOfAbsPath, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        List<String> args = new ArrayList<String>();

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        queryBuilder.selectRaw("COUNT(*)");

        // f_absPathが親フォルダーのパスで始まるかつ
        // 階層がrootからの段数+1のサブフォルダーだけを抽出する
        where.eq("f_deleteFlag", Boolean.FALSE);

        if (tagsOfAbsPath != null && tagsOfAbsPath.size() > 0)
        {
            where.and().raw("f_absPath GLOB ?");
            args.add(sqlGLOBEscape(SdUtils.pathFromTags(tagsOfAbsPath)) + "*");
        }

        where.and().eq("f_depth", (tagsOfAbsPath == null) ? 1 : (tagsOfAbsPath.size() + 1));

        if (args.size() > 0)
        {
            return folderDao.queryRawValue(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            return folderDao.queryRawValue(queryBuilder.prepareStatementString());
        }
    }

    /**
     * Returns the names of the direct, live subfolders, using the same rule as
     * getSubFolderCountWithoutDeletedByTags. getDocumentIdsWithoutDeletedOnFolder uses these names
     * to exclude documents that belong to a subfolder.
     */
    public List<String> getSubFolderNamesWithoutDeletedOnFolder(List<String> tagsOfAbsPath, SdManagedObjectContext inManagedObjectContext) throws SQLException
    {
        List<String> folderNames = new ArrayList<String>();
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(inManagedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        GenericRawResults<String[]> rawResult = null;

        List<String> args = new ArrayList<String>();

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        // Only f_name is selected, so each raw row holds just the folder name at index 0.
        queryBuilder.selectColumns("f_name");

        // f_absPathが親フォルダーのパスで始まるかつ
        // 階層がrootからの段数+1のサブフォルダーだけを抽出する
        where.eq("f_deleteFlag", Boolean.FALSE);

        if (tagsOfAbsPath != null && tagsOfAbsPath.size() > 0)
        {
            where.and().raw("f_absPath GLOB ?");
            args.add(sqlGLOBEscape(SdUtils.pathFromTags(tagsOfAbsPath)) + "*");
        }

        where.and().eq("f_depth", (tagsOfAbsPath == null) ? 1 : (tagsOfAbsPath.size() + 1));
        
        if (args.size() > 0)
        {
            rawResult = folderDao.queryRaw(queryBuilder.prepareStatementString(), args.toArray(new String[args.size()]));
        }
        else
        {
            rawResult = folderDao.queryRaw(queryBuilder.prepareStatementString());
        }

        for (String[] resultValues : rawResult.getResults())
        {
            folderNames.add(resultValues[0]);
        }

        return folderNames;
    }

    /**
     * parentPathで始まり、親階層と1つ異なる階層のものをFolder配列にして返す。
     */
    public List<SdMOFolder> getSubFoldersByParentPath(String parentPath, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        // Deleted folders are included. When tagsFromPath gives null or an empty list, only the
        // depth test applies, which returns every top-level folder.
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(managedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        List<String> tagNames = SdUtils.tagsFromPath(parentPath);

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_depth", (tagNames == null) ? 1 : (tagNames.size() + 1));

        if (tagNames != null && tagNames.size() > 0)
        {
            SelectArg selectArg = new SelectArg(SqlType.STRING, null);
            selectArg.setValue(sqlGLOBEscape(SdUtils.pathFromTags(tagNames)) + "*");
            where.and().raw("f_absPath GLOB ?", selectArg);
        }

        return folderDao.query(queryBuilder.prepare());
    }

    /**
     * parentPathで始まり、親階層と1つ異なる階層の削除されていないものをFolder配列にして返す。
     */
    public List<SdMOFolder> getSubFoldersWithoutDeletedByParentPath(String parentPath, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        // The live-only version of getSubFoldersByParentPath. Each call converts parentPath to
        // tags and back through SdUtils before building the GLOB pattern.
        Dao<SdMOFolder, Integer> folderDao = getFolderDao(managedObjectContext);
        QueryBuilder<SdMOFolder, Integer> queryBuilder = folderDao.queryBuilder();
        List<String> tagNames = SdUtils.tagsFromPath(parentPath);

        Where<SdMOFolder, Integer> where = queryBuilder.where();

        where.eq("f_deleteFlag", false);

        if (tagNames != null && tagNames.size() > 0)
        {
            SelectArg selectArg = new SelectArg(SqlType.STRING, null);
            selectArg.setValue(sqlGLOBEscape(SdUtils.pathFromTags(tagNames)) + "*");
            where.and().raw("f_absPath GLOB ?", selectArg);
        }

        where.and().eq("f_depth", (tagNames == null) ? 1 : (tagNames.size() + 1));

        return folderDao.query(queryBuilder.prepare());
    }

    //===========================================================================================================
    // SearchData

    public Dao<SdMODocumentSearchData, Integer> getDocumentSearchDataDao(SdManagedObjectContext managedObjectContext) throws SQLException
    {
        return managedObjectContext.getDao(SdMODocumentSearchData.class);
    }

    public void createDocumentSearchData(SdMODocumentSearchData searchData, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        getDocumentSearchDataDao(managedObjectContext).create(searchData);
    }

    public void createOrUpdateDocumentSearchData(SdMODocumentSearchData searchData, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        getDocumentSearchDataDao(managedObjectContext).createOrUpdate(searchData);
    }

    public void updateDocumentSearchData(SdMODocumentSearchData searchData, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        getDocumentSearchDataDao(managedObjectContext).update(searchData);
    }

    public void deleteDocumentSearchData(SdMODocumentSearchData searchData, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        getDocumentSearchDataDao(managedObjectContext).delete(searchData);
    }

    /**
     * A null id returns null without a query; otherwise the row is matched on f_id.
     */
    public SdMODocumentSearchData getDocumentSearchDataById(String searchDataId, SdManagedObjectContext managedObjectContext) throws SQLException
    {
    	if(searchDataId == null)
    	{
    		return null;
    	}

        Dao<SdMODocumentSearchData, Integer> dao = getDocumentSearchDataDao(managedObjectContext);
        QueryBuilder<SdMODocumentSearchData, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocumentSearchData, Integer> where = queryBuilder.where();

        where.eq(DOCUMENTSEARCHDATA_ID_NAME, searchDataId);

        return dao.queryForFirst(queryBuilder.prepare());
    }

    /**
     * Returns the subset of the given ids that have a search-data row, so comparing the result
     * with the input shows which ids are missing.
     */
    public List<String> getDocumentSearchDataIdsByIds(List<String> searchDataIds, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        List<String> resultIds = new ArrayList<String>();

        Dao<SdMODocumentSearchData, Integer> dao = getDocumentSearchDataDao(managedObjectContext);
        QueryBuilder<SdMODocumentSearchData, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocumentSearchData, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENTSEARCHDATA_ID_NAME);

        where.in(DOCUMENTSEARCHDATA_ID_NAME, searchDataIds);

        rawResult = dao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultIds.add(resultValues[0]);
        }

        return resultIds;
    }

    /**
     * Ids of search-data rows whose f_data column is not null.
     */
    public List<String> getDocumentIdsHasSearchData(SdManagedObjectContext managedObjectContext) throws SQLException
    {
        List<String> resultIds= new ArrayList<String>();
        Dao<SdMODocumentSearchData, Integer> dao = getDocumentSearchDataDao(managedObjectContext);
        QueryBuilder<SdMODocumentSearchData, Integer> queryBuilder = dao.queryBuilder();
        Where<SdMODocumentSearchData, Integer> where = queryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        queryBuilder.selectColumns(DOCUMENTSEARCHDATA_ID_NAME);

        where.isNotNull("f_data");

        rawResult = dao.queryRaw(queryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultIds.add(resultValues[0]);
        }

        return resultIds;
    }
    
	public Dao<SdMODocumentRoom, Integer> getDocumentRoomDao(SdManagedObjectContext managedObjectContext)
			throws SQLException {
		return managedObjectContext.getDao(SdMODocumentRoom.class);
	}

	public void createDocumentRoom(SdMODocumentRoom document, SdManagedObjectContext managedObjectContext)
			throws SQLException {
		getDocumentRoomDao(managedObjectContext).create(document);
	}

	public void deleteDocumentRoom(SdMODocumentRoom document, SdManagedObjectContext managedObjectContext)
			throws SQLException {
		getDocumentRoomDao(managedObjectContext).delete(document);
	}

	public SdMODocumentRoom getDocumentRoomById(String inDocumentId, SdManagedObjectContext managedObjectContext)
			throws SQLException {
		// A null id returns null without a query; otherwise the first row whose f_id equals it is
		// returned.
		if (inDocumentId == null) {
			return null;
		}

		Dao<SdMODocumentRoom, Integer> dao = getDocumentRoomDao(managedObjectContext);
		QueryBuilder<SdMODocumentRoom, Integer> queryBuilder = dao.queryBuilder();
		Where<SdMODocumentRoom, Integer> where = queryBuilder.where();

		where.eq(DOCUMENTROOM_ID_NAME, inDocumentId);

		return dao.queryForFirst(queryBuilder.prepare());
	}

    public void updateDocumentRoom(SdMODocumentRoom document, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        getDocumentRoomDao(managedObjectContext).update(document);
    }
    
    public List<String> getDocumentIdsFromRoom(String roomId, String companyId, SdManagedObjectContext managedObjectContext) throws SQLException
    {
        List<String> resultIds = new ArrayList<String>();

        Dao<SdMODocumentRoom, Integer> documentRoomDao = getDocumentRoomDao(managedObjectContext);
        QueryBuilder<SdMODocumentRoom, Integer> documentRoomQueryBuilder = documentRoomDao.queryBuilder();
        Where<SdMODocumentRoom, Integer> where = documentRoomQueryBuilder.where();
        GenericRawResults<String[]> rawResult = null;

        // Returns the f_id of each room row matching both the room and the company. A null
        // companyId is compared as an empty string, so it matches only rows that store "".
        documentRoomQueryBuilder.selectColumns("f_id");
        where.eq("f_roomId", roomId).and().eq("f_companyId", companyId!=null?companyId:"");

        rawResult = documentRoomDao.queryRaw(documentRoomQueryBuilder.prepareStatementString());

        for (String[] resultValues : rawResult.getResults())
        {
            resultIds.add(resultValues[0]);
        }

        return resultIds;
    }
}
