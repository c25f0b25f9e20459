/*
 * Wraps a map-based direction record that holds a flip unit's flip state as an integer under the
 * key "s", next to the "!type" and "!version" entries. newDirectionDataWithModelManager creates a
 * record with only the type and version set. setFlipState writes the state and getFlipState reads
 * it back, while isTargetDirection checks whether given data has this record's type.
 */
package com.zenvitec.un.flip.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class UnFlipUnitFlipStateDirectionData extends NsDirectionData
{



	/*
	 UnFlipUnitFlipStateDirectionData
	 データ構造(Androidの場合)
    {
        "!type" : (文字列)             MMJUN_MODELTYPE_FLIP_UNIT_FLIP_STATE_DIRECTION,
        "!version": (整数)             MMJUN_MODELPROPVALUE_FLIP_UNIT_FLIP_STATE_DIRECTION_VERSION_LATEST

        "s" : (整数)                   MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_FLIP_STATE

    }

	 */

	/** 指示データのモデル種別 */
	private	static final String MMJUN_MODELTYPE_FLIP_UNIT_FLIP_STATE_DIRECTION = "flipUnitFlipStateDirection";

	//-------------------------------------
	// 指示データ/ぱたんユニット
	//-------------------------------------
	//フリップ状態連携データ(.s)(int)
	private static final String MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_FLIP_STATE          = "s";


	/** フリップ状態の指示データの最新バージョン */
	private static final int MMJUN_MODELPROPVALUE_FLIP_UNIT_FLIP_STATE_DIRECTION_VERSION_LATEST = 1;



	/** コンストラクタ */
	public UnFlipUnitFlipStateDirectionData( Object data )
	{
		super( data );
	}

	/** Map取得 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getDirectionAsMap()
	{
		// Returns the wrapped data only when it is a Map, otherwise null. Both flip-state
		// accessors go through this map.
		if( m_direction instanceof Map )
		{
			return (Map<String,Object>)m_direction;
		}

		return null;
	}


	/**
	 * 指示データを生成する
	 * @param modelManager IModelManagerインスタンス
	 * @return 指示データ
	 */
	public static UnFlipUnitFlipStateDirectionData newDirectionDataWithModelManager( IModelManager modelManager )
	{
		Map<String,Object> data = new HashMap<String,Object>();

		data.put( "!type", MMJUN_MODELTYPE_FLIP_UNIT_FLIP_STATE_DIRECTION );
		data.put( "!version", MMJUN_MODELPROPVALUE_FLIP_UNIT_FLIP_STATE_DIRECTION_VERSION_LATEST );

		// The new record holds only "!type" and "!version"; "s" stays absent until setFlipState is
		// called.
		return new UnFlipUnitFlipStateDirectionData( data );
	}


	/**
	 * 指定された指示データがこの型のものかを調べる
	 *
	 * 指定された指示データがこの型に対応したものであれば true を、そうでなければ falseを返す。
	 *
	 * @param dataA データ
	 * @return 判定結果
	 */
	public static boolean isTargetDirection( Object dataA )
	{
		// Delegates to the inherited isDictionaryDirection with this class's type name,
		// "flipUnitFlipStateDirection".
		return isDictionaryDirection( dataA, MMJUN_MODELTYPE_FLIP_UNIT_FLIP_STATE_DIRECTION );
	}


	/**
	ぱたんフリップ状態を取得する。
	*/
	public int getFlipState( )
	{
		// The value read through NsCollaboUtils.GetValue is cast to Integer and unboxed to int, so
		// the "s" entry must hold an Integer.
		return (Integer)NsCollaboUtils.GetValue( getDirectionAsMap( ), MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_FLIP_STATE );
	}

	/**
	ぱたんフリップ状態を設定する。
	*/
	public void setFlipState( int value )
	{
		// Unlike the colour setter there is no null case: the int is boxed and overwrites "s" on
		// every call.
		getDirectionAsMap( ).put( MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_FLIP_STATE, value );
	}

}
