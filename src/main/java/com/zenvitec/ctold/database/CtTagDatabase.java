/*
 * Declares the per-document tag store. Callers replace an object's whole tag set by key, remove
 * single tags, read back tag ids, instances and system-tag instances, and run a CtSearchCondition
 * that yields a CtSearchResult. Objects are addressed either by their key string or by a
 * CtObjectReference, which carries that same key.
 */
package com.zenvitec.ctold.database;

import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.search.CtSearchCondition;
import com.zenvitec.ctold.search.CtSearchResult;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;

import java.util.List;
import java.util.Set;

/**
 * This is the per-document store of tags attached to the objects of a CtObjectDatabase.
 */
public interface CtTagDatabase
{
	// データベースをcloseするメソッド
	public void close();

	// objectKeyのタグをすべて置き換えるメソッド
	public void setTags(String objectKey, List<CtTagInstance> tags, IModel undoModel);

	// タグを1つ外すメソッド
	public void removeTag(CtTagInstance tag);

	// 使われている全タグIDを取得するメソッド
	public Set<String> getUsedTagIds();

	// objectKeyのタグIDを取得するメソッド
	public Set<String> getTagIds(String objectKey);

	// objectKeyのタグインスタンスを取得するメソッド
	public List<CtTagInstance> getTagInstances(String objectKey);

	/**
	 * This overload addresses the object by a CtObjectReference rather than by a key string.
	 */
	public List<CtTagInstance> getTagInstances(CtObjectReference objectReference);

	// システムタグの全インスタンスを取得するメソッド
	public List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId);

	// タグ条件で検索するメソッド
	public CtSearchResult searchTaggedObjects(CtSearchCondition searchCondition);

	/**
	 * Checks one specific object, given by type, id and owner, for the system tag.
	 */
	public boolean hasSystemTag(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String ownerId);

	/**
	 * Only an owner id narrows this check, unlike the per-object overload above.
	 */
	public boolean hasSystemTag(CtSystemTagId systemTagId, String ownerId);

	public boolean isContainsTagIn(String ownerId);
}
