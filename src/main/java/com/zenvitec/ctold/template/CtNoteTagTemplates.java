package com.zenvitec.ctold.template;

import com.zenvitec.ctold.tag.CtTagClass;

import java.util.ArrayList;
import java.util.List;

/**
  ノートに登録されたタグのテンプレートを管理する
  
  現時点で、各ノート(.nt2)個別のテンプレートの仕組みは実装していない。
*/
public class CtNoteTagTemplates implements CtTagTemplates
{
	/**
	 * Package-private; instances are created through CtTemplateManager.getNoteTagTemplate.
	 */
	CtNoteTagTemplates()
	{
	}

	/**
	  指定したタグのタグクラス情報を取得する
	  
	  ノート個別のテンプレートは実装していないため、常に null を返す。
	  @returns タグIDに対応したタグクラス情報
	*/
	public CtTagClass getTagClass(String tagId)
	{
		/* 現時点では、インスタンスごとのテンプレートの仕組みは存在しない */
		return null;
	}

	/**
	  タグクラスのリストを取得する
	  @returns タグクラスのリスト（常に空）
	*/
	public List<CtTagClass> getTagClasses()
	{
		// A fresh list is returned on every call, so callers may modify it without affecting later
		// calls.
		return new ArrayList<CtTagClass>();
	}

	/**
	  タグに対応したタグクラス情報を追加する（何もしない）
	*/
	public void createTagClass(final CtTagClass tagClass)
	{
	}
	
	/**
	  タグIDからタグクラスのエントリを削除する（何もしない）
	  @param tagId 削除したいタグのタグID
	*/
	public void deleteTagClass(final String tagId)
	{
	}

	/**
	  タグに対応したタグクラス情報を更新する（何もしない）
	*/
	public void updateTagClass(final CtTagClass tagClass)
	{
	}
	
	/**
	  テンプレート内のタグ名を変更する（何もしない）
	  @param fromTagId 置き換えたいタグID
	  @param toTagId　置き換え後のタグID
	*/
	public void renameTag(final String fromTagId, final String toTagId)
	{
	}
}
