/*
 * Maps a type string to a concrete mushroom class through the fixed mCreators table and
 * instantiates it reflectively. One create overload initializes the new object from a dictionary
 * (initByDic), and the other restores it from stored settings (vomit). PmCentre uses the first
 * when eating and the second when checking or cancelling. Both return null for an unknown type,
 * and any throwable raised during lookup, instantiation or initialization is logged and also
 * turned into null.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmLog;

import java.util.Map;

/**毒キノコファクトリ.<br>
 */
public class PmPoisonousMushroomFactory
{
	// ==================================================================================================
	// CONST
	// 作成情報テーブル
	/** 作成可能毒キノコ型 */
	private static final MushroomCreator mCreators[] = 
	{
			new MushroomCreator( PmPurchasedProductMushroom.TYPE	,	PmPurchasedProductMushroom.class ),
			new MushroomCreator( PmVerboseLogMushroom.TYPE	    ,	PmVerboseLogMushroom.class ),
			new MushroomCreator( PmNoBrowsingMushroom.TYPE	    ,	PmNoBrowsingMushroom.class )
	};
	
	
	// ==================================================================================================
	// PUBLIC METHOD

	/**
	 * 毒キノコ生成
	 * <p>
	 * 渡されたDictionaryのキノコ型から、作成情報テーブルの該当するクラスをインスタンス化する<br>
	 * @param dic
	 * @return
	 */
	public static PmPoisonousMushroom create( Map<String,String> dic )
	{
		PmPoisonousMushroom    pm = null;
		// A missing PMTYPE leaves type null, so the equals below throws; the catch logs it and
		// null is returned.
		String type = dic.get( PmPoisonousMushroom.Key.TYPE );
		
		try{
			for ( int idx=0, ids=mCreators.length; idx<ids; idx++ )
			{
				// Linear scan where the first entry with a matching type string wins, so each
				// registered class needs a distinct TYPE.
				if ( type.equals( mCreators[idx].mType ) )
				{
					pm = mCreators[idx].create( dic );
					break;
				}
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers exceptions thrown inside initByDic or vomit, so a
			// failing subclass comes back as no mushroom.
			CmLog.error(e, "cannot create poisonous mushroom.");
		}
		return pm;
	}
	
	/**
	 * キノコ生成（保存された設定値から復元する場合用）
	 * @param type	生成するキノコ
	 * @return
	 */
	public static PmPoisonousMushroom create( String type )
	{
		PmPoisonousMushroom    pm = null;
		
		try{
			for ( int idx=0, ids=mCreators.length; idx<ids; idx++ )
			{
				if ( type.equals( mCreators[idx].mType ) )
				{
					// vomit reads the subclass's own stored settings; nothing here checks whether
					// they exist or are still valid.
					pm = mCreators[idx].create();
					break;
				}
			}
		}
		catch (Throwable e)
		{
			CmLog.error(e, "cannot create poisonous mushroom.");
		}
		return pm;
	}
	
	
	// ==================================================================================================
	// INNER CLASS
	
	/**
	 * キノコ型と生成クラスを対応付けてキノコを生成するためのオブジェクトクラス<br>
	 */
	private static class MushroomCreator
	{
		// ----------------------------------------------------------------------------------------------
		// INSTANCE MEMBER
        private String mType;
        /**
         * Instantiated with newInstance, so every registered class needs an accessible no-argument
         * constructor.
         */
        private Class<? extends PmPoisonousMushroom> mMushroomClass;   

        
		// ----------------------------------------------------------------------------------------------
        // CONSTRUCTOR
        /**
         * キノコ生成用オブジェクトクラスコンストラクタ
         * @param type 設定したいキノコ型
         * @param clazz 対応する型で生成したい毒キノコクラスオブジェクト
         */
        public MushroomCreator( String type, Class<? extends PmPoisonousMushroom> clazz )
        {
			mType = type;
			mMushroomClass = clazz;
        }

        
        // ----------------------------------------------------------------------------------------------
		// PUBLIC METHOD
        
		/**
		 * キノコ型のデータからキノコを生成する
		 * @param map
		 * @return
		 * @throws IllegalAccessException
		 * @throws InstantiationException
		 */
		public PmPoisonousMushroom create( Map<String,String> map ) throws IllegalAccessException, InstantiationException
		{
			PmPoisonousMushroom pm = mMushroomClass.newInstance();
			// initByDic runs after construction and overrides the defaults set by the constructor.
			pm.initByDic( map );
			return pm;
		}

		
		/**
		 * 保存された設定値からキノコを生成する
		 * @return
		 * @throws IllegalAccessException
		 * @throws InstantiationException
		 */
		public PmPoisonousMushroom create() throws IllegalAccessException, InstantiationException
		{
			PmPoisonousMushroom pm = mMushroomClass.newInstance();
			pm.vomit();
			return pm;
		}
	}
}
