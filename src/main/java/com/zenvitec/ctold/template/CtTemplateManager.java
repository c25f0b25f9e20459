/*
 * Provides one shared access point for tag class templates, created eagerly when the class loads.
 * The constructor registers a settings factory for the system template type, whose initializer
 * seeds the stored map with the voice preset, and then opens the "TagTemplate.state" system
 * settings with it. Lookups send system tag IDs to those stored settings and all other IDs to the
 * note template, which holds nothing and returns null. Saving, cleanup, closing and reset go
 * straight to the opened settings manager.
 */
package com.zenvitec.ctold.template;

import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.style.CtTagStyle;
import com.zenvitec.ctold.style.CtTagStyleFactory;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagClass;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.controller.SystemSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.util.ArrayList;
import java.util.List;

/**
  タグテンプレートの管理をする
  
  個別のノートに対して持つテンプレートは、現時点では実装されていないので、
  システムプリセットタグのみを持つ。システムプリセットテンプレートは
  SystemSettings の仕組みを利用して TagTemplate.state に保存する。
*/
public class CtTemplateManager
{
	/// シングルトンへのポインタ
	private static CtTemplateManager SINGLETON = new CtTemplateManager();
	
	/// システムセッティングマネージャー
	private SystemSettings settingsManager;
	/**
	 * Both templates are created on first use by their getters and then reused.
	 */
	private CtNoteTagTemplates noteTagTemplates;
	private CtTagTemplateSettings systemTagTemplateSettings;

	/**
	  シングルトンのインスタンスを返す
	*/
	public static CtTemplateManager instance()
	{
		return SINGLETON;
	}
	
	/**
	  タグIDに対応するタグクラスを取得する
	  @param tagId タグID
	  @returns タグIDに対応するタグクラス
	*/
	public CtTagClass getTagClass(String tagId)
	{
		// システムプリセットタグ、カスタムタグ毎に
		// 対応するテンプレートから属性情報を取得し返す
		return CtTagUtil.isSystemTagId(tagId) ? getSystemTagTemplate().getTagClass(tagId) : getNoteTagTemplate().getTagClass(tagId);
	}
	
	/**
	  指定されたタグIDセットに対応するタグクラスセットを返す
	  @param tagIds タグIDのコレクション
	  @returns TagIdsの順番に対応したタグクラスの配列
	*/
	public List<CtTagClass> getTagClasses(List<String> tagIds)
	{
		List<CtTagClass> tagClasses = new ArrayList<CtTagClass>();
		for(String tagId: tagIds) {
			// Tags with no class are skipped, so the result lines up with tagIds only when every
			// ID resolves; two IDs, one of them not a system tag, give a one-element list.
			CtTagClass tagClass = getTagClass(tagId);
			if(tagClass != null) {
				tagClasses.add(tagClass);
			}
		}
		return tagClasses;
	}
	
	/**
	  変更があれば保存する
	*/
	public void ensureSaved()
	{
		settingsManager.ensureSaved(new ModelManagerSaveContext());
	}
	
	/**
	  不要なモデル情報のクリーンアップ
	*/
	public void cleanup()
	{
		settingsManager.cleanup(new ModelManagerCleanupContext());
	}
	
	/**
	  システムセッティングマネージャーのクローズ処理
	*/
	public void close()
	{
		settingsManager.close();
	}
	
	static public void terminate()
	{
		// 何もしない
	}
	
	/**
	  インスタンス登録されたタグテンプレートを全て初期化する
	*/
	public void resetAllSettings()
	{
		settingsManager.resetAllSettings();
	}
	
	/**
	  ノートテンプレートを返す
	  @returns ノートテンプレート
	*/
	public CtTagTemplates getNoteTagTemplate()
	{
		if(noteTagTemplates == null) {
			noteTagTemplates = new CtNoteTagTemplates();
		}
		return noteTagTemplates;
	}
	
	/**
	  システムプリセットテンプレートを返す
	  @returns システムプリセットテンプレート
	*/
	public CtTagTemplates getSystemTagTemplate()
	{
		if(systemTagTemplateSettings == null) {
			// The cast holds because the factory installed in the constructor builds
			// CtTagTemplateSettings for this type.
			systemTagTemplateSettings = (CtTagTemplateSettings)settingsManager.getSettings(CtTagTemplateSettings.NT_SYSTEM_TAG_TEMPLATE_SETTINGS_TYPE);
		}
		return systemTagTemplateSettings;
	}
	
	/**
	  システムプリセットテンプレートを保存するためのファイルを開く
	*/
	private CtTemplateManager()
	{
		/**今はシステムプリセットしかインスタンスとして持っていない**/
		
		SettingsFactory settingsFactory = new SettingsFactory();

		final List<CtTagClass> systemPresetTags = new ArrayList<CtTagClass>();
		CtTagStyle tagStyle = CtTagStyleFactory.instance().createVoiceTagStyle();
		// The voice tag is the only system preset; buildInitModel stores it under its tag ID when
		// the settings model is initialised.
		systemPresetTags.add(new CtTagClass(CtSystemTagId.CT_TAGID_VOICE, tagStyle));
		
		settingsFactory.install(CtTagTemplateSettings.NT_SYSTEM_TAG_TEMPLATE_SETTINGS_TYPE,
								new SettingsFactory.IInitializer() {
									public void initSettings(IModel model) {
										CtTagTemplateSettings.buildInitModel(model,systemPresetTags);
									}
								},
								new SettingsFactory.IFactory() {
									public ISettings createSettings(SettingsManager settingsManager,
																	String type,
																	IModel model) {
										return new CtTagTemplateSettings(settingsManager, type, model);
									}
								});

		String fileName = "TagTemplate.state";
		// All later calls on this manager use the settings opened here with the factory prepared
		// above.
		settingsManager = SystemSettings.open(fileName, settingsFactory, null);
	}
	
}
