/*
 * Holds the criteria for a document search and turns them into an ORMLite where-clause. Callers
 * set dates, title, MIME type, document kind and related fields, and createCondition then adds one
 * clause for each criterion actually given, joined with AND. Each value that goes through a
 * SelectArg placeholder is recorded in a bindings map keyed by that placeholder. A date left at
 * the epoch value the constructor assigns counts as not set.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmSearchCondition;
import com.zenvitec.dm.fw.metadata.DmSearchDocumentType;
import com.zenvitec.dm.fw.metadata.DmSortCondition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * ドキュメント検索条件
 *
 */
public class DmDocumentSearchCondition extends DmSearchCondition {
	/**
	 * Bit flags for the search domain: folders is 1, trash is 2, and their OR, 3, covers both.
	 */
	public static final int DmSearchFoldersDomainMask = 	0x01;
	public static final int DmSearchTrashDomainMask =	0x02;
	public static final int DmSearchAllDomainMask = 	DmSearchFoldersDomainMask | DmSearchTrashDomainMask;

	private Date _createFrom;
	private Date _createTo;
	private Date _updateFrom;
	private Date _updateTo;
	private String _title;
	private String _text;
	private String _mimeType;
	private boolean _onlyFolderTag;
	private ArrayList<Object> _folderTagList;
	private Integer _searchDomain;
	private ArrayList<Object> _tags;
	private DmSearchDocumentType _searchDocumentType;

	/* 作成日付範囲 */
	public Date getCreateFrom() {
		return _createFrom;
	}
	public void setCreateFrom(Date createFrom) {
		_createFrom = createFrom;
	}
	public Date getCreateTo() {
		return _createTo;
	}
	public void setCreateTo(Date createTo) {
		_createTo = createTo;
	}
	/* 更新日付範囲 */
	public Date getUpdateFrom() {
		return _updateFrom;
	}
	public void setUpdateFrom(Date updateFrom) {
		_updateFrom = updateFrom;
	}
	public Date getUpdateTo() {
		return _updateTo;
	}
	public void setUpdateTo(Date updateTo) {
		_updateTo = updateTo;
	}
	/* タイトルで検索 */
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		_title = title;
	}
	/* 本文テキストで検索 */
	public String getText() {
		return _text;
	}
	public void setText(String text) {
		_text = text;
	}	
	/* 複合ファイルのMimeタイプで検索 */
	public String getMimeType() {
		return _mimeType;
	}
	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}
	/* ソート条件 */
	private ArrayList<DmSortCondition> _sort;	
	public ArrayList<DmSortCondition> getSortConditions() {
		return _sort;
	}
	public void setSortCondition(ArrayList<DmSortCondition> sort) {
		_sort = sort;
	}

	/* フォルダタグのみを対象とするか */
	public boolean isOnlyFolderTag() {
		return _onlyFolderTag;
	}
	public void setOnlyFolderTag(boolean onlyFolderTag) {
		_onlyFolderTag = onlyFolderTag;
	}
	/* フォルダタグのみを対象として、その条件を指定 */
	public ArrayList<Object> getFolderTagList() {
		return _folderTagList;
	}
	public void setFolderTagList(ArrayList<Object> folderTagList) {
		_folderTagList = folderTagList;
	}
	/** ドキュメントの検索範囲を指定(フォルダ：DmSearchFoldersDomainMask、ゴミ箱：DmSearchTrashDomainMask) (default:フォルダ) */
	public Integer getSearchDomain() {
		return _searchDomain;
	}
	public void setSearchDomain(Integer searchDomain) {
		_searchDomain = searchDomain;
	}	
	/* タグのオブジェクトリストを対象として、その条件を指定 */
	public ArrayList<Object> getTags() {
		return _tags;
	}	
	public void setTags(ArrayList<Object> tags) {
		_tags = tags;
	}
	/* 文書／テンプレートのどちらを検索するか */
	public DmSearchDocumentType getSearchDocumentType() {
		return _searchDocumentType;
	}
	public void setSearchDocumentType(DmSearchDocumentType searchDocumentType) {
		_searchDocumentType = searchDocumentType;
	}
	
	public DmDocumentSearchCondition() {
		// All four dates start as one shared epoch Date(0), which createCondition treats as no
		// date limit.
		_createFrom = _createTo = _updateFrom = _updateTo = new Date(0);
		_searchDocumentType = DmSearchDocumentType.SearchAllType;
		// Folders only is the default domain, and SearchAllType adds no template filter.
		_searchDomain = 		DmSearchFoldersDomainMask;
		_onlyFolderTag =		false;
	}
	
	@Override
	public <T> void createCondition(ArrayList<String> docIdList,
			Where<T, Integer> predicate, HashMap<SelectArg, String> bindings) {
		// Clearing first lets the same Where object be reused across searches without earlier
		// clauses remaining.
		predicate.clear();
		
		// 日付の未指定を表す値
		Date alltimeDate = new Date(0);
				
		try {
			// pre records whether a clause has been added, so and() is written only between
			// clauses and never before the first one.
			boolean pre = false;
			// タイトル
			if((_title != null) && (_text == null)) {
				// The title clause applies only when no body text is set; the value is wrapped for
				// a contains match, so the title memo binds to "%memo%".
				SelectArg pTitle = new SelectArg();
				predicate.like("title", pTitle);
				bindings.put(pTitle, "%"+_title+"%");
				pre = true;
			}
			// 日付関係
			if(!alltimeDate.equals(_createFrom)) {
				if(pre)	predicate.and();
				// Date bounds are inclusive (ge for the from date, le for the to date) and are
				// passed as plain values, so they add nothing to bindings.
				predicate.ge("create", _createFrom);
				pre = true;
			}
			if(!alltimeDate.equals(_createTo)) {
				if(pre)	predicate.and();
				predicate.le("create", _createTo);
				pre = true;
			}
			if(!alltimeDate.equals(_updateFrom)) {
				if(pre)	predicate.and();
				predicate.ge("update", _updateFrom);
				pre = true;
			}
			if(!alltimeDate.equals(_updateTo)) {
				if(pre)	predicate.and();
				predicate.le("update", _updateTo);
				pre = true;
			}
			// 検索ドキュメントのタイプの指定があれば
			if(_searchDocumentType == DmSearchDocumentType.SearchDocument){
				if(pre)	predicate.and();
				// SearchDocument filters to templateFlg false and SearchTemplate to true;
				// SearchAllType matches neither branch and adds no clause.
				predicate.eq("templateFlg", false);
				pre = true;
			}
			if(_searchDocumentType == DmSearchDocumentType.SearchTemplate){
				if(pre)	predicate.and();
				predicate.eq("templateFlg", true);
				pre = true;
			}
			// mime type
			if(_mimeType != null) {
				SelectArg pMimeType = new SelectArg();
				if(pre)	predicate.and();
				// The MIME type is an exact match through a placeholder, recorded in bindings like
				// the title.
				predicate.eq("mimeType", pMimeType);
				bindings.put(pMimeType, _mimeType);
				pre = true;
			}
			
			
			// 下記は最後にすること。
			if(docIdList != null) {
				// Each id gets its own SelectArg placeholder, so three ids add three bindings and
				// an IN clause on entityId with three entries; a null list adds no id filter at
				// all.
				if(pre)	predicate.and();

				ArrayList<SelectArg> selectArgList = new ArrayList<SelectArg>();
				for (String docId : docIdList) {
					SelectArg pId = new SelectArg();
					selectArgList.add(pId);
					bindings.put(pId, docId);
				}
				predicate.in("entityId", selectArgList);
			}
		}
		catch (SQLException e) {
			// On failure both the where builder and the bindings are emptied, so the caller gets
			// no conditions rather than a partial clause; the error is only logged, not rethrown.
			predicate.clear();
			bindings.clear();
			
			CmLog.error("Unable to construct where-condition");
		}
	}
}
