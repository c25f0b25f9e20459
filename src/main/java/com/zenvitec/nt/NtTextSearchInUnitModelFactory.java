/*
 * Keeps a list of registered text search providers and picks one for a model by matching the
 * model's "!type" property against each provider's useModelTypes list. The first provider in
 * registration order whose list contains the type wins. A model that is null, or that has no type,
 * matches nothing. The _typeSearch flag sends canSearchModel and getProvider either to the search
 * lookups or to the replace lookups, and the replace lookups return false and null for every
 * model.
 */
package com.zenvitec.nt;

import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.List;

/**
 * コネクタ内の文字列検索・置換用のModelに対する検索・置換を行う機構を提供するclassです。
 * このclass自身は実際の処理は行いません。
 * INtTextSearchInUnitModelProviderを実装したClassのinstanceを
 * installTextSearchProvider()で登録しておいてください。
 * 検索・置換を行う側はINtTextSearchInUnitModelProviderの
 * 実装Classのインスタンスを受け取って検索・置換を行って下さい。
 */
public class NtTextSearchInUnitModelFactory {
	
	/** INtTextSearchInUnitModelProvider's instance */
	List<INtTextSearchInUnitModelProvider> _textSearchProviders = new ArrayList<INtTextSearchInUnitModelProvider>();
	
	/**
	 * Starts in search mode, so by default canSearchModel and getProvider use the type-matching
	 * lookups.
	 */
	boolean _typeSearch = true; // true ... search mode false ... replace mode
	
	public NtTextSearchInUnitModelFactory(boolean showDualLevel /* dmy */) {
	}
	
	/**
	 * INtTextSearchInUnitModelProviderプロトコルを実装したClassのインスタンスを設定します。
	 * @param provider INtTextSearchInUnitModelProviderプロトコルの実装ClassのInstance
	 */
	public void installTextSearchProvider(INtTextSearchInUnitModelProvider provider) {
		// Providers are appended with no duplicate check, and since lookups stop at the first
		// match, an earlier provider takes precedence over a later one for a shared type.
		_textSearchProviders.add(provider);
	}
	
	/**
	 * 指定されたmodelが検索・置換ができるかどうかを返します。
	 * @param actionModel action model
	 * @return true ... この model に対しては検索・置換が行える 
     *          false ... この model に対しては検索・置換が行えない
     */
	public boolean canSearchModel(IModel actionModel) {
		if (_typeSearch) {
			return canTextSearchModel(actionModel);
		} else {
			return canTextReplaceModel(actionModel);
		}
	}

	/**
	 * 指定されたmodelがtext search可能かを返します。
	 */
	public boolean canTextSearchModel(IModel textDataUnitModel) {
		if (textDataUnitModel == null) { return false; }
		String type = textDataUnitModel.getPropertyAsString("!type");//dataUnitModelのタイプを取得
		if (type == null) { return false; }
		// A provider whose type list is null is skipped instead of failing, so it never matches.
		for (INtTextSearchInUnitModelProvider provider: _textSearchProviders) {
			List<String> canReceiveType = provider.useModelTypes();
			if (canReceiveType != null) {
				if (canReceiveType.contains(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 指定されたmodelを検索・置換ができるproviderのinstanceを返します。
	 */
	public INtTextSearchInUnitModelProvider getProvider(IModel dataUnitModel) {
		if (_typeSearch) {
			return getTextSearchProvider(dataUnitModel);
		} else {
			return getTextReplaceProvider(dataUnitModel);
		}
	}

	/**
     * 指定されたModelの検索ができるproviderのinstanceを返します。
	 * @param model search target model
     * @return instance ... 指定されたModelの検索ができるproviderのinstance。
     *         null ... Modelの検索providerのinstanceはありません。
     */
	public INtTextSearchInUnitModelProvider getTextSearchProvider(IModel model) {
		if (model == null) { return null; }
		String type = model.getPropertyAsString("!type");
		if (type == null) {	return null; }
		// The same matching as canTextSearchModel, but it returns the first matching provider, or
		// null when none matches.
		for (INtTextSearchInUnitModelProvider provider: _textSearchProviders) {
			List<String> canReceiveType = provider.useModelTypes();
			if (canReceiveType != null) {
				if (canReceiveType.contains(type)) {
					return provider;
				}
			}
		}
		return null;
	}

	/**
	 * Replace mode always answers false, so while _typeSearch is false, canSearchModel rejects
	 * every model.
	 */
	public boolean canTextReplaceModel(IModel textDataUnitModel) {
		return false;
	}

	public INtTextSearchInUnitModelProvider getTextReplaceProvider(IModel model) {
		return null;
	}
}
