/*
 * Holds per-document thumbnail bookkeeping, two counts and two timestamps, as one ORMLite row in
 * the DmDocumentContentsMetaData table. dictionary() adds these four values to the base class's
 * map under keys spelled like their column names. setValues() lets the base class read its own
 * entries first, then reads the same four keys back, so the two methods must keep identical key
 * spellings.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "DmDocumentContentsMetaData")
public class DmDocumentContentsMetaData extends DmManagedObjectBase {
	
	@DatabaseField(columnName = "pageThumbnailsCount")
	private int _pageThumbnailsCount;

	@DatabaseField(columnName = "pageThumbnailsCreate")
	private Date _pageThumbnailsCreate;

	@DatabaseField(columnName = "pageThumbnailsHtmlCount")
	private int _pageThumbnailsHtmlCount;
	
	@DatabaseField(columnName = "thumbnailCreate")
	private Date _thumbnailCreate;
	
	/**
	 * ORMLite creates instances through a no-argument constructor when it reads rows, so this
	 * constructor must stay.
	 */
	public DmDocumentContentsMetaData() {
		super();
	}
	
	public int getPageThumbnailsCount() { return _pageThumbnailsCount; }
	public void setPageThumbnailsCount(int pageThumbnailsCount) { _pageThumbnailsCount = pageThumbnailsCount; }
	
	public Date getPageThumbnailsCreate() { return _pageThumbnailsCreate; }
	public void setPageThumbnailsCreate(Date pageThumbnailsCreate) { _pageThumbnailsCreate = pageThumbnailsCreate; }
	
	public int getPageThumbnailsHtmlCount() { return _pageThumbnailsHtmlCount; }
	public void setPageThumbnailsHtmlCount(int pageThumbnailsHtmlCount) { _pageThumbnailsHtmlCount = pageThumbnailsHtmlCount; }
	
	public Date getThumbnailCreate() { return _thumbnailCreate; }
	public void setThumbnailCreate(Date thumbnailCreate) { _thumbnailCreate = thumbnailCreate; }


	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dic = super.dictionary();
		
		dic.put("pageThumbnailsCount", _pageThumbnailsCount);
		dic.put("pageThumbnailsCreate", _pageThumbnailsCreate);
		dic.put("pageThumbnailsHtmlCount", _pageThumbnailsHtmlCount);
		dic.put("thumbnailCreate", _thumbnailCreate);

		return dic;
	}
	
	/**
	 * The two counts are unboxed from Integer, so the map must hold an Integer under each count
	 * key. A missing key throws NullPointerException, and another number type such as Long throws
	 * ClassCastException. The two Date entries may be null.
	 */
	public void setValues(HashMap<String, Object> dic) {
		super.setValues(dic);
		
		_pageThumbnailsCount = (Integer)dic.get("pageThumbnailsCount");
		_pageThumbnailsCreate = (Date)dic.get("pageThumbnailsCreate");
		_pageThumbnailsHtmlCount = (Integer)dic.get("pageThumbnailsHtmlCount");
		_thumbnailCreate = (Date)dic.get("thumbnailCreate");
	}
	
}
