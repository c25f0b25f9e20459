package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.Set;

/**
 * モデルの種類ごとの互換性チェッカー。
 * @see ModelCompatibility#installHandler(IModelCompatibilityChecker, String)
 */
public interface IModelCompatibilityChecker
{
	/** 型に使われているバージョンの集合から、読み込めるかを事前に判定する。
	 * @param modelType モデル種別
	 * @param versionSet 使用されているバージョン
	 * @return 読み込める場合は true
	 */
	public boolean preCheckCompatibilityOfType(String modelType, Set<Integer> versionSet);

	/** モデルの互換性をチェックする。 */
	public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model);

	/** モデルの内容まで見て、互換性を詳細にチェックする。 */
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model);

	/** モデルを現在のバージョンに変換する。 */
	public ModelCompatibilityResultWrapper convertModel(IModel model);
}
