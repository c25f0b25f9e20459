/*
 * Wraps a map-based direction record that holds a flip unit's background colour as a string under
 * the key "b", next to the "!type" and "!version" entries. newDirectionDataWithModelManager
 * creates a record with only the type and version set. setBackgroundColor fills in the colour and
 * getBackgroundColor reads it back, while isTargetDirection checks whether given data has this
 * record's type.
 */
package com.zenvitec.un.flip.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class UnFlipUnitBackgroundColorDirectionData extends NsDirectionData
{


	/*
	 UnFlipUnitBackgroundColorDirectionData
	 データ構造(Androidの場合)
    {
        "!type" : (文字列)             MMJUN_MODELTYPE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION,
        "!version": (整数)             MMJUN_MODELPROPVALUE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION_VERSION_LATEST

        "b" : (文字列)                 MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_BACKGROUND_COLOR

    }

	 */


	/** 指示データのモデル種別 */
	private	static final String MMJUN_MODELTYPE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION = "flipUnitBackgroundColorDirection";

	//-------------------------------------
	// 指示データ/ぱたんユニット
	//-------------------------------------
	//ぱたん背景色連携データ(.b)(String)
	private static final String MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_BACKGROUND_COLOR    = "b";

	/** ぱたん背景色の指示データの最新バージョン */
	private static final int MMJUN_MODELPROPVALUE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION_VERSION_LATEST = 1;



	/** コンストラクタ */
	public UnFlipUnitBackgroundColorDirectionData( Object data )
	{
		super( data );
	}

	/** Map取得 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getDirectionAsMap()
	{
		// Returns the wrapped data only when it is a Map, otherwise null. Both colour accessors go
		// through this map.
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
	public static UnFlipUnitBackgroundColorDirectionData newDirectionDataWithModelManager( IModelManager modelManager )
	{
		Map<String,Object> data = new HashMap<String,Object>();

		data.put( "!type", MMJUN_MODELTYPE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION );
		data.put( "!version", MMJUN_MODELPROPVALUE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION_VERSION_LATEST );

		// The new record holds only "!type" and "!version"; "b" stays absent until
		// setBackgroundColor is called.
		return new UnFlipUnitBackgroundColorDirectionData( data );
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
		// "flipUnitBackgroundColorDirection".
		return isDictionaryDirection( dataA, MMJUN_MODELTYPE_FLIP_UNIT_BACKGROUND_COLOR_DIRECTION );
	}


	/**
	ぱたん背景色を取得する。
	*/
	public String getBackgroundColor( )
	{
		// Reads "b" through NsCollaboUtils.GetValue and casts the result to String, so any record
		// of this type must store the colour as a string.
		return (String)NsCollaboUtils.GetValue( getDirectionAsMap( ), MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_BACKGROUND_COLOR );
	}

	/**
	ぱたん背景色を設定する。
	*/
	public void setBackgroundColor( String value )
	{
		// A null value is ignored and any existing colour stays. A non-null value replaces the
		// stored one.
		if( value != null )
		{
			getDirectionAsMap( ).put( MMJUN_MODELPROP_FLIP_UNIT_DIRECTION_BACKGROUND_COLOR, value );
		}
	}
}
