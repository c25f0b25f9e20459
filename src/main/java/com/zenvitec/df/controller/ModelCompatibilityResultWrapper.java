/*
 * Holds the mutable result of a compatibility check or conversion: a result value plus two flags
 * that callers read afterwards. Every constructor clears isInvalidCompanyId, so only a later
 * assignment sets it.
 */
package com.zenvitec.df.controller;

/**
 * 互換性チェックの結果。
 */
public class ModelCompatibilityResultWrapper
{
	/** 結果 */
	public ModelCompatibility.Result result;
	/** 終了時に保存が必要か（変換された場合など） */
	public boolean isSaveOnEnd;
	/** 会社IDが一致しないため読み込めない */
	public boolean isInvalidCompanyId;

	public ModelCompatibilityResultWrapper()
	{
		// The default is Compatible with no save needed.
		this(ModelCompatibility.Result.Compatible, false);
	}

	public ModelCompatibilityResultWrapper(ModelCompatibility.Result result)
	{
		this(result, false);
	}

	public ModelCompatibilityResultWrapper(ModelCompatibility.Result result, boolean isSaveOnEnd)
	{
		this.result = result;
		this.isSaveOnEnd = isSaveOnEnd;
		this.isInvalidCompanyId = false;
	}

	@Override
	public String toString()
	{
		return "{result=" + result + " isSaveOnEnd=" + isSaveOnEnd + " isInvalidCompanyId=" + isInvalidCompanyId + "}";
	}
}
