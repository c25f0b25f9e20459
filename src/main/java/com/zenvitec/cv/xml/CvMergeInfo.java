package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * マージ処理中に使用するデータ.
 */
public class CvMergeInfo
{
	/**
	 * マージ対象のモデル. <br>
	 * key: ID, value: マージ対象モデルのリスト
	 */
	public final Map<Integer, List<IModel>>  mergeTargetMap   = new HashMap<Integer, List<IModel>>();
	
	/**
	 * マージのさい, コンテンツオブジェクトのタグからオーナーアイテムのIDを引けるようにするためのマップ. <br>
	 * key: タグ, value: オーナーアイテムのID.
	 */
	public final Map<String, String> contentsTagOwnerMap = new HashMap<String, String>();
	
	/**
	 * コンテンツオブジェクトやコンテンツアイテムに対応するマップを引くためのマップ. <br>
	 * key: item id or object tag, value: 文字列のマップ
	 */
	public final Map<String, Map<String, String>> contentsTagObjectMap = new HashMap<String, Map<String, String>>();
}
