/*
 * Holds filter settings for library document templates and turns them into an ORMLite where
 * clause. Each setting starts at an unset value: Date(0) for dates, null for strings, BOOL3_UNDEF
 * for tri-state ints and Undefined for the type. createCondition adds one predicate for each
 * setting that differs from its unset value, joining them with AND in a fixed order. Free-text and
 * id values go through SelectArg placeholders, and their values are recorded in the bindings map
 * for the caller to set. Dates, booleans and the type are passed directly, and the sort list is
 * only carried along.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmSearchCondition;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.HashMap;

/**
 * With default settings and a null docIdList, the only predicate produced is isTrial = false, so a
 * fresh instance matches non-trial templates only.
 */
public class DmLibraryDocumentTemplateSearchCondition extends DmSearchCondition {

	/**
	 * Tri-state codes for the int filters. FALSE and TRUE select rows whose boolean column is
	 * false or true, and UNDEF (1) leaves the filter out; TRUE is -1, not 1.
	 */
	public static int BOOL3_FALSE = 0;
	public static int BOOL3_TRUE = -1;
	public static int BOOL3_UNDEF = 1;
	
	/**
	 * Undefined means no type filter.
	 */
	private DmLibraryDocumentTemplateType _type;
	private String _name;
	/**
	 * Each From/To pair is an inclusive range (ge/le), and a bound equal to Date(0) is left out.
	 * Setting only createFrom therefore gives just create >= createFrom.
	 */
	private Date _createFrom;
	private Date _createTo;
	private Date _updateFrom;
	private Date _updateTo;
	private Date _lastAccessFrom;
	private Date _lastAccessTo;
	private Date _useDateFrom;
	private Date _useDateTo;
	private int _useDateIsNotNULL;
	private int _bookmarked;
	private Date _downloadFrom;
	private Date _downloadTo;
	private String _productId;
	private String _productName;
	private String _creatorId;
	private String _creatorName;
	private int _isFree;
	private int _isTrial;
	/**
	 * _serverId and _resourceId are both matched against the resourceId column. If both are set, a
	 * row needs resourceId equal to each of them, so nothing matches unless the two values are
	 * equal.
	 */
	private String _serverId;
	private String _resourceId;

	/**
	 * Sort order kept for callers through getSort and setSort; it has no effect on the where
	 * clause.
	 */
	private ArrayList<DmSortCondition> _sort;

	@Override
	public <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> seq, HashMap<SelectArg, String> bindings) {
		seq.clear();
		
		// Same epoch value the constructor stores as unset. Date.equals compares milliseconds, so
		// any Date(0) instance counts as unset, not only the constructor's own.
		Date nullDate = new Date(0);
		try {
			boolean andRequired = false;
			// A null docIdList adds no id filter; otherwise results are limited to these entity
			// ids.
			if (docIdList != null) {
				// Each id gets its own SelectArg, bound later through bindings, so ids are never
				// put into the SQL text.
				ArrayList<SelectArg> args = new ArrayList<SelectArg>();
				for (String docId : docIdList) {
					SelectArg arg = new SelectArg();
					args.add(arg);
					bindings.put(arg, docId);
				}
				seq.in("entityId", args);
				andRequired = true;
			}
			if (_type != DmLibraryDocumentTemplateType.Undefined) {
				if (andRequired){
					seq.and();
				}

				// UserAll is a grouping value that becomes type IN (UserDCSynced, UserNotDCSync);
				// any other type is matched exactly.
				if( _type==DmLibraryDocumentTemplateType.UserAll ){
					seq.in("type", DmLibraryDocumentTemplateType.UserDCSynced, DmLibraryDocumentTemplateType.UserNotDCSync);
				} else{
					seq.eq("type", _type);
				}
				andRequired = true;
			}
			if (_name != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				seq.like("name", arg);
				// Wrapped in % for a substring match: a name of "memo" binds "%memo%" and matches
				// "my memo 2".
				bindings.put(arg, "%" + _name + "%");
				andRequired = true;
			}
			// A null bound is not equal to Date(0), so it still reaches ge/le; only a Date(0)
			// bound skips the predicate.
			if (!nullDate.equals(_createFrom)) {
				if (andRequired) {
					seq.and();
				}
				seq.ge("create", _createFrom);
				andRequired = true;
			}
			if (!nullDate.equals(_createTo)) {
				if (andRequired) {
					seq.and();
				}
				seq.le("create", _createTo);
				andRequired = true;
			}
			if (!nullDate.equals(_updateFrom)) {
				if (andRequired) {
					seq.and();
				}
				seq.ge("update", _updateFrom);
				andRequired = true;
			}
			if (!nullDate.equals(_updateTo)) {
				if (andRequired) {
					seq.and();
				}
				seq.le("update", _updateTo);
				andRequired = true;
			}
			if (!nullDate.equals(_lastAccessFrom)) {
				if (andRequired) {
					seq.and();
				}
				seq.ge("lastAccess", _lastAccessFrom);
				andRequired = true;
			}
			if (!nullDate.equals(_lastAccessTo)) {
				if (andRequired) {
					seq.and();
				}
				seq.le("lastAccess", _lastAccessTo);
				andRequired = true;
			}
			if (!nullDate.equals(_useDateFrom)) {
				if (andRequired) {
					seq.and();
				}
				seq.ge("useDate", _useDateFrom);
				andRequired = true;
			}
			if (!nullDate.equals(_useDateTo)) {
				if (andRequired) {
					seq.and();
				}
				seq.le("useDate", _useDateTo);
				andRequired = true;
			}
			// BOOL3_FALSE adds a useDate that is NULL or not after the epoch sentinel; any other
			// value except BOOL3_UNDEF adds a useDate after it.
			if (_useDateIsNotNULL == BOOL3_FALSE) {
				// The OR is built first, and and(2) then joins it with the clause built so far,
				// keeping the two useDate tests grouped. With no earlier clause, the OR stands
				// alone.
				seq.or(seq.isNull("useDate"), seq.le("useDate", nullDate));
				if (andRequired) {
					seq.and(2);
				}
				andRequired = true;
			} else if (_useDateIsNotNULL != BOOL3_UNDEF) {
				if (andRequired) {
					seq.and();
				}
				seq.gt("useDate", nullDate);
				andRequired = true;
			}
			// Booleans go in as Java values rather than through SelectArg, so no binding entry is
			// added for them.
			if (_bookmarked != BOOL3_UNDEF) {
				if (andRequired) {
					seq.and();
				}
				
				if(_bookmarked==BOOL3_FALSE){
					seq.eq("bookmarked", false);
				}else if(_bookmarked==BOOL3_TRUE){
					seq.eq("bookmarked", true);
				}
				
				andRequired = true;
			}
			if (!nullDate.equals(_downloadFrom)) {
				if (andRequired) {
					seq.and();
				}
				seq.ge("download", _downloadFrom);
				andRequired = true;
			}
			if (!nullDate.equals(_downloadTo)) {
				if (andRequired) {
					seq.and();
				}
				seq.le("download", _downloadTo);
				andRequired = true;
			}
			if (_productId != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				seq.eq("productId", arg);
				bindings.put(arg, _productId);
				andRequired = true;
			}
			if (_productName != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				seq.like("productName", arg);
				bindings.put(arg, "%" + _productName + "%");
				andRequired = true;
			}
			if (_creatorId != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				seq.eq("creatorId", arg);
				bindings.put(arg, _creatorId);
				andRequired = true;
			}
			if (_creatorName != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				seq.like("creatorName", arg);
				bindings.put(arg, "%" + _creatorName + "%");
				andRequired = true;
			}
			if (_isFree != BOOL3_UNDEF) {
				if (andRequired) {
					seq.and();
				}

				if(_isFree==BOOL3_FALSE){
					seq.eq("isFree", false);
				}else if(_isFree==BOOL3_TRUE){
					seq.eq("isFree", true);
				}
				
				andRequired = true;
			}
			// The trial filter is on by default because the constructor sets BOOL3_FALSE. A caller
			// who also wants trial templates must set BOOL3_UNDEF.
			if (_isTrial != BOOL3_UNDEF) {
				if (andRequired) {
					seq.and();
				}

				if(_isTrial==BOOL3_FALSE){
					seq.eq("isTrial", false);
				}else if(_isTrial==BOOL3_TRUE){
					seq.eq("isTrial", true);
				}
				
				andRequired = true;
			}
			if (_serverId != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				// A synced template keeps its server id in the resourceId column.
				seq.eq("resourceId", arg);
				bindings.put(arg, _serverId);
				andRequired = true;
			}
			// This is the last clause, so andRequired needs no update.
			if (_resourceId != null) {
				SelectArg arg = new SelectArg();
				if (andRequired) {
					seq.and();
				}
				seq.eq("resourceId", arg);
				bindings.put(arg, _resourceId);
			}
		} catch (SQLException e) {
			// Clearing both together keeps seq and bindings in step: no half-built clause is left,
			// and no placeholder value remains for a clause that is gone.
			seq.clear();
			bindings.clear();
			CmLog.error("Unable to construct where-condition");
		}
	}
	
	public DmLibraryDocumentTemplateType getType(){
		return _type;
	}
	public void setType( DmLibraryDocumentTemplateType type ){
		_type = type;
	}

	public String getName(){
		return _name;
	}
	public void setName( String name ){
		_name = name;
	}

	public Date getCreateFrom(){
		return _createFrom;
	}
	public void setCreateFrom( Date createFrom ){
		_createFrom = createFrom;
	}

	public Date getCreateTo(){
		return _createTo;
	}
	public void setCreateTo( Date createTo ){
		_createTo = createTo;
	}

	public Date getUpdateFrom(){
		return _updateFrom;
	}
	public void setUpdateFrom( Date updateFrom ){
		_updateFrom = updateFrom;
	}

	public Date getUpdateTo(){
		return _updateTo;
	}
	public void setUpdateTo( Date updateTo ){
		_updateTo = updateTo;
	}

	public Date getLastAccessFrom(){
		return _lastAccessFrom;
	}
	public void setLastAccessFrom( Date lastAccessFrom ){
		_lastAccessFrom = lastAccessFrom;
	}

	public Date getLastAccessTo(){
		return _lastAccessTo;
	}
	public void setLastAccessTo( Date lastAccessTo ){
		_lastAccessTo = lastAccessTo;
	}

	public Date getUseDateFrom(){
		return _useDateFrom;
	}
	public void setUseDateFrom( Date useDateFrom ){
		_useDateFrom = useDateFrom;
	}

	public Date getUseDateTo(){
		return _useDateTo;
	}
	public void setUseDateTo( Date useDateTo ){
		_useDateTo = useDateTo;
	}

	public int getUseDateIsNotNULL(){
		return _useDateIsNotNULL;
	}
	
	public void setUseDateIsNotNULL( int useDateIsNotNULL ){
		_useDateIsNotNULL = useDateIsNotNULL;
	}
	
	public int getBookmarked(){
		return _bookmarked;
	}
	
	public void setBookmarked( int bookmarked ){
		_bookmarked = bookmarked;
	}
	
	public Date getDownloadFrom(){
		return _downloadFrom;
	}
	public void setDownloadFrom( Date downloadFrom ){
		_downloadFrom = downloadFrom;
	}

	public Date getDownloadTo(){
		return _downloadTo;
	}
	public void setDownloadTo( Date downloadTo ){
		_downloadTo = downloadTo;
	}

	public String getProductId(){
		return _productId;
	}
	public void setProductId( String productId ){
		_productId = productId;
	}

	public String getProductName(){
		return _productName;
	}
	public void setProductName( String productName ){
		_productName = productName;
	}

	public String getCreatorId(){
		return _creatorId;
	}
	public void setCreatorId( String creatorId ){
		_creatorId = creatorId;
	}

	public String getCreatorName(){
		return _creatorName;
	}
	public void setCreatorName( String creatorName ){
		_creatorName = creatorName;
	}

	public int getIsFree(){
		return _isFree;
	}
	public void setIsFree( int isFree ){
		_isFree = isFree;
	}

	public int getIsTrial(){
		return _isTrial;
	}
	public void setIsTrial( int isTrial ){
		_isTrial = isTrial;
	}

	public String getServerId(){
		return _serverId;
	}
	
	public void setServerId( String serverId ){
		_serverId = serverId;
	}
	
	public String getResourceId(){
		return _resourceId;
	}
	public void setResourceId( String resourceId ){
		_resourceId = resourceId;
	}
	
	
	
	public ArrayList<DmSortCondition> getSort(){
		return _sort;
	}
	public void setSort( List<DmSortCondition> sort ){
		// A null or an ArrayList is kept as the same object, and any other List is copied into a
		// new ArrayList. getSort therefore returns the caller's own list only in the ArrayList
		// case.
		_sort = (sort == null || sort instanceof ArrayList) ? (ArrayList<DmSortCondition>) sort : new ArrayList<DmSortCondition>(sort);
	}
	
	
	
	/**
	 * Sets every filter to its unset value except isTrial, which starts at FALSE; the string
	 * filters start null.
	 */
	public DmLibraryDocumentTemplateSearchCondition(){
		Date nullDate = new Date(0);
		_type = DmLibraryDocumentTemplateType.Undefined;
		_createFrom = nullDate;
		_createTo = nullDate;
		_updateFrom = nullDate;
		_updateTo = nullDate;
		_lastAccessFrom = nullDate;
		_lastAccessTo = nullDate;
		_useDateFrom = nullDate;
		_useDateTo = nullDate;
		_downloadFrom = nullDate;
		_downloadTo = nullDate;
		_useDateIsNotNULL = BOOL3_UNDEF;
		_bookmarked = BOOL3_UNDEF;
		_isFree = BOOL3_UNDEF;
		_isTrial = BOOL3_FALSE;
		_sort = null;
	}
}
