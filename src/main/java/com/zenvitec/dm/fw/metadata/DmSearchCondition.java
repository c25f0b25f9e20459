package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * メタデータ検索条件の基底クラス
 */
public abstract class DmSearchCondition {
	/**
	 * 条件を where 句に書き込む.
	 * @param docIdList 対象を絞る entityId のリスト (null のときは絞らない)
	 * @param where     書き込む where 句
	 * @param bindings  where 句の SelectArg と、それに束縛する値
	 */
	public abstract <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> where, HashMap<SelectArg, String> bindings);
}
