package com.zenvitec.ctold.template;

import com.zenvitec.ctold.tag.CtTagClass;

import java.util.List;

/**
  タグのテンプレートを管理する
*/
public interface CtTagTemplates
{
	/**
	  指定したタグのタグクラス情報を取得する
	  
	  タグの色やフォルダのように、タグにより属性情報の異なるものがあるため、
	  この属性情報を差し替えるためのインターフェースを用意している。
	  この関数では、指定したタグIDに対応したタグクラスを取得する
	  
	  タグクラスの属性情報には、フォルダインデックスなども含まれる。
	  @returns タグIDに対応したタグクラス情報
	*/
	public CtTagClass getTagClass(String tagId);

	/**
	  タグクラスのリストを取得する
	  @returns タグクラスのリスト
	*/
	public List<CtTagClass> getTagClasses();
	
	/**
	  タグクラスを登録する
	  すでに同じタグが登録済みの場合は何もしない
	  @param tagClass タグクラス情報
	*/
	public void createTagClass(final CtTagClass tagClass);

	/**
	  指定したタグIDのタグクラス情報を削除する
	  @param tagId 削除するタグのID
	*/
	public void deleteTagClass(final String tagId);
	
	/**
	  クラス情報を更新する
	  @param tagClass 新しい属性を含むタグクラス情報
	*/
	public void updateTagClass(final CtTagClass tagClass);
	
	/**
	  指定されたタグIDを持つ登録済みタグを、新しいタグIDで登録しなおす
	  タイムライン上のイベント様のタグ名は書き換えない。
	  @param fromTagId 変更したいタグのID
	  @param toTagId 変更後のタグID	  
	*/
	public void renameTag(final String fromTagId, final String toTagId);
}
