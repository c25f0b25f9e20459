/*
 * Keeps tag class templates inside a settings model, under the property "TCC", as a map from tag
 * ID to each tag class's model. Readers fetch that map and wrap each stored model in a new
 * CtTagClass. Writers fetch the map, change it and write it back with setProperty, so every change
 * goes through the settings model. buildInitModel seeds the map from a preset list.
 */
package com.zenvitec.ctold.template;

import com.zenvitec.ctold.tag.CtTagClass;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtTagTemplateSettings extends Settings implements CtTagTemplates
{
	/**
	 * Settings type name; CtTemplateManager installs its factory and looks up these settings under
	 * this same name.
	 */
	public static final String NT_SYSTEM_TAG_TEMPLATE_SETTINGS_TYPE = "STagTemplate";
	private static final String NT_TAG_PROP_CLASSES = "TCC";	///< モデルに登録しているタグクラスのリストの格納プロパティ

	private IModelManager modelManager;	///< モデルマネージャー
	
	public CtTagTemplateSettings(SettingsManager settingsManager, String name, IModel model)
	{
		super(settingsManager, name, model);
		// Kept so instance methods can turn CtTagClass values into models; the static
		// buildInitModel uses the passed model's manager instead.
		this.modelManager = model.getModelManager();
	}

	/**
	  初期モデルを構築する
	  @param model 登録タグクラスのコレクションモデル
	*/
	public static void buildInitModel(IModel model)
	{
		// バージョン情報を書き込んでおく
		model.setVersion(1);
	}
	
	/**
	  初期モデルを構築する
	  @param model 登録タグクラスのコレクションモデル
	  @param tagClasses システムプリセットタグ一覧のタグクラスのリスト
	*/
	public static void buildInitModel(IModel model,List<CtTagClass> tagClasses)
	{
		// This overload writes only the map, not the version; a later preset with the same tag ID
		// replaces an earlier one.
		Map<String, IModel> map = new HashMap<String, IModel>();
		for(CtTagClass ctc: tagClasses) {
			map.put(ctc.getTagId(),ctc.getModel(model.getModelManager()));
		}
		model.setProperty(NT_TAG_PROP_CLASSES, map);
	}

	/**
	  登録されているタグクラスのリストを取得する
	  @returns タグクラスのリスト
	*/
	public List<CtTagClass> getTagClasses() {
		List<CtTagClass> list = new ArrayList<CtTagClass>();
		// The list follows the map's own iteration order, not tag ID order; a missing map yields
		// an empty list.
		Map<String,IModel> map = getModel().getPropertyAsDictionary(NT_TAG_PROP_CLASSES);
		if (map != null) {
			for (IModel m: map.values()) {
				CtTagClass tagClass = new CtTagClass(m);
				list.add(tagClass);
			}
		}
		return list;
	}

	/**
	  指定したタグのタグクラス情報を取得する
	  タグの色やフォルダのように、タグにより属性情報の異なるものがあるため、
	  この属性情報を差し替えるためのインターフェースを用意している。
	  この関数では、指定したタグIDに対応したタグクラスを取得する。
	  登録されていない場合は null を返す。
	  
	  タグクラスの属性情報には、フォルダインデックスなども含まれる。
	  @returns タグIDに対応したタグクラス情報
	*/
	public CtTagClass getTagClass(String tagId) {
		Map<String,IModel> map = getModel().getPropertyAsDictionary(NT_TAG_PROP_CLASSES);
		if (map != null) {
			IModel m = map.get(tagId);
			if (m != null) {
				return new CtTagClass(m);
			}
		}
		return null;
	}

	/**
	  タグに対応したタグクラス情報を追加する
	  同じタグIDを持つタグが既にあったら、何もしない。
	*/
	public void createTagClass(final CtTagClass tagClass)
	{
		String tagId = tagClass.getTagId();
		Map<String,IModel> map = getModel().getPropertyAsDictionary(NT_TAG_PROP_CLASSES);
		// With no map yet, a fresh one is made here and becomes the stored property once the new
		// entry is put in.
		if(map == null) {
			map = new HashMap<String, IModel>();
		}
		else {
			Object item = map.get(tagId);
			if(item != null) {
				// 同じタグIDのモデルが見つかった場合は勝手にマージしない
				return;
			}
		}
		IModel model = tagClass.getModel(this.modelManager);
		map.put(tagId, model);
		getModel().setProperty(NT_TAG_PROP_CLASSES, map);
	}	
	
	/**
	  タグIDからタグクラスのエントリを削除する。
	  @param tagId 削除したいタグのタグID
	*/
	public void deleteTagClass(final String tagId)
	{
		Map<String,IModel> map = getModel().getPropertyAsDictionary(NT_TAG_PROP_CLASSES);
		if(map == null) {
			return;
		}
		map.remove(tagId);
		// The map is written back even when tagId was not present, leaving its contents unchanged.
		getModel().setProperty(NT_TAG_PROP_CLASSES, map);
	}

	/**
	  タグに対応したタグクラス情報を更新する
	*/
	public void updateTagClass(final CtTagClass tagClass)
	{
		String tagId = tagClass.getTagId();
		Map<String,IModel> map = getModel().getPropertyAsDictionary(NT_TAG_PROP_CLASSES);
		if(map == null) {
			return;
		}
		IModel oldModel = map.get(tagId);
		IModel newModel = tagClass.getModel(modelManager);
		// No existence check is made: an unknown tag ID is added as if it had been created, while
		// a missing map makes the call do nothing.
		map.remove(tagId);
		map.put(tagId, newModel);
		getModel().setProperty(NT_TAG_PROP_CLASSES, map);
	}
	
	public void renameTag(final String fromTagId, final String toTagId)
	{
		Map<String,IModel> map = getModel().getPropertyAsDictionary(NT_TAG_PROP_CLASSES);
		if(map == null) {
			return;
		}
		// タグモデルを取得して、タグ名のプロパティを変更する
		IModel tagModel = map.get(fromTagId);
		if(tagModel == null) {
			return;
		}
		// The stored model's "name" property takes the new ID and the entry is re-keyed; an
		// existing entry under toTagId is replaced by the renamed one.
		tagModel.setProperty("name", toTagId);
		map.remove(fromTagId);
		map.put(toTagId, tagModel);
		getModel().setProperty(NT_TAG_PROP_CLASSES, map);
	}
}
