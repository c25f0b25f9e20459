package com.zenvitec.un.draw2.library.mesh;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * メッシュ検索コンテキスト。
 * DrMsMeshManager.searchWithContext
 * に検索条件を指示するコンテキストとして使う。
 */
public class DrMsSearchContext {
	/**
	 * 検索タイプ。
	 */
	public static enum DrMsSearchType {
		/** 点と交差するメッシュを検索する。 */
		HIT_TEST_WITH_POINT,
		
		/** 線分と交差するメッシュを検索する。 */
		HIT_TEST_WITH_SEGMENT,
		
		/** 領域と交差するメッシュを検索する。 */
		HIT_TEST_WITH_AREA,
	}
	
	/**
	 * 検索方法。
	 */
	public DrMsSearchType type;
	
	/**
	 * 検索のオーナ。
	 * 
	 * 検索結果を受け取るオーナー。
	 */
	public DrMsSearchOwner owner;
	
	/**
	 * １つ目の点。
	 * HIT_TEST_WITH_POINTタイプでの検索なら検索する点となる。
	 * HIT_TEST_WITH_SEGMENTタイプでの検索なら線分の始点となる。
	 */
	public PointF point1;
	
	/**
	 * ２つ目の点。
	 * HIT_TEST_WITH_SEGMENTタイプの検索なら線分の終点となる。
	 */
	public PointF point2;
	
	
	/**
	 * 領域。
	 * HIT_TEST_WITH_AREAタイプの検索ならこの形状の外接矩形と交差するメッシュが検索される。
	 */
	public Path area;

	/**
	 * 交差する距離
	 * <pre>
	 * HIT_TEST_WITH_POINTタイプおよびHIT_TEST_WITH_SEGMENTタイプの検索で使うヒットテストの余白。
	 * </pre>
	 */
	public float hitTestMargin;
}//class DrMsSearchContext
