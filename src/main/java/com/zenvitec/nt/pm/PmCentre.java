/*
 * Front door for the mushroom subsystem: eat builds a mushroom from a dictionary through the
 * factory and either applies it or, for an antidote, cancels the active one of the same type.
 * Every applied type is recorded once in a list kept in NtUserDefaults under TYPE_LIST.
 * medicalCheck walks that list at startup, and detox searches it; both restore each mushroom's
 * saved state via vomit and call its detox. The list is written back only when it changed, and it
 * is removed entirely once empty.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmContext;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pm のパブリックメインクラス相当.<br>
 * 各クラスとのインタフェースを担い、pmパッケージ内公開機能として提供する。
 */
public class PmCentre
{
	public static class UserDefaultsKey
	{
		/**
		 * User-defaults key for the list of mushroom types that have been eaten and may still need
		 * detox; medicalCheck and detox drop entries from it.
		 */
		public static final String TYPE_LIST = "PMTYPLST";
	}

	/**
	 * 毒キノコを食べる。
	 * @param Map<String,String>  mushroomDic
	 * @return PmPoisonousMushroom 効き目のある毒キノコがあれば毒キノコオブジェクトを、無ければnullを返す。
	 */
	public static PmPoisonousMushroom eat( Map<String,String> mushroomDic )
	{
		PmPoisonousMushroom pm = PmPoisonousMushroomFactory.create( mushroomDic );
		if ( pm != null )
		{
			// An antidote is never applied itself: it force-cancels the active mushroom of the
			// same type, and the caller gets null.
			if ( pm.isAntidote() )
			{
				// 解毒キノコの場合
				detox( pm.getType() );
				pm = null;
			}
			else
			{
				// 通常キノコの場合
				if ( pm.eat() == true )
				{
					final String type = pm.getType();
					boolean need_save = false;
					NtUserDefaults user_defaults = NtUserDefaults.getInstance();
					// Record the type so medicalCheck can expire it later; contains() keeps the
					// list free of duplicates, so eating the same type twice saves only once.
					List<String> type_list = (List<String>) user_defaults.getListValue( UserDefaultsKey.TYPE_LIST );
					if ( type_list == null )
					{
						type_list = new ArrayList<String>();;
						type_list.add( type ) ;
						need_save = true;
					}
					else if ( type_list.contains( type ) == false  )
					{
						type_list.add( type ) ;
						need_save = true;
					}
					// The write is skipped when the type was already listed.
					if ( need_save )
					{
						user_defaults.setValue( UserDefaultsKey.TYPE_LIST, type_list );
					}
				}
				else
				{
					// キノコは効き目なかった。
					pm = null;
				}
			}
		}
		return pm;
	};
	

	/**
	 * 一時的な毒キノコの効力を評価する。
	 * <p>
	 * <ul>
	 *  <li>評価とは、有効期限をチェックし期限切れの場合、効力をもたせた設定値・ランタイム値を元に戻すこと。</li>
	 *  <li>アプリ起動時に実行して下さい。</li>
	 *  <li>毒キノコ同梱のプロパティリストを直接変更することは許可しません。</li>
	 *  <li>アプリ側のランタイム値は毒キノコを服用した後もアプリが直接操作することを許可します。</li>
	 * </ul>
	 * </p>
	 */
	public static void medicalCheck()
	{
		NtUserDefaults user_defaults = NtUserDefaults.getInstance();
		List<String> type_list = (List<String>) user_defaults.getListValue( UserDefaultsKey.TYPE_LIST );
		if ( type_list != null )
		{
			boolean need_save = false;
			// Walking from the end lets remove(index) run without shifting entries not yet
			// visited; e.g. with [A,B,C], removing C at index 2 leaves A and B at 0 and 1.
			for ( int index = type_list.size() -1 ;  index >= 0 ; --index )
			{
				String type = type_list.get( index );
				PmPoisonousMushroom pm = vomit( type );
				if ( pm != null )
				{
					// detox(false) undoes only expired mushrooms; a still-valid one returns false
					// and stays listed.
					if ( pm.detox( false ) == true ) 
					{
						type_list.remove( index );
						need_save = true;
					}
				}
				else
				{
					// 毒キノコではなくなっているので、チェックリストから削除
					type_list.remove( index );
					need_save = true;
				}
			}
			if ( need_save )
			{
				// An empty list is removed rather than saved, so the next read sees null, as in
				// the never-eaten case.
				if ( type_list.isEmpty() )
				{
					user_defaults.removeValue( UserDefaultsKey.TYPE_LIST ) ;
				}else{
					user_defaults.setValue( UserDefaultsKey.TYPE_LIST, type_list );
				}
			}
		}
	}
	

	/**
	 * 薬の効果を中止する。
	 * @param string  type
	 */
	public static void detox( String type )
	{
		// A forced detox cancels regardless of the expiry date.
		final boolean force = true;
		NtUserDefaults user_defaults = NtUserDefaults.getInstance();
		List<String> type_list = (List<String>) user_defaults.getListValue( UserDefaultsKey.TYPE_LIST );
		if ( type_list != null )
		{
			boolean need_save = false ;
			for( int index = type_list.size()-1; index >= 0; --index )
			{
				String _type = type_list.get( index );
				if ( _type.equals( type ) )
				{
					// 毒キノコを見つけた
					PmPoisonousMushroom pm = vomit( type );
					if ( pm != null )
					{
						// Only the first entry of the type that detoxes is removed; the break ends
						// the scan there.
						if ( pm.detox( force ) == true )
						{
							type_list.remove( index );
							need_save = true;
							break;
						}
					}
					else
					{
						// 毒キノコではなくなっているので、チェックリストから削除
						type_list.remove( index );
						need_save = true;
						break;
					}
				}
			}
			if ( need_save )
			{
				if ( type_list.isEmpty() )
				{
					user_defaults.removeValue( UserDefaultsKey.TYPE_LIST ) ;
				}else{
					user_defaults.setValue( UserDefaultsKey.TYPE_LIST, type_list );
				}
			}
		}
	}


	/**
	 * 有効な毒キノコを吐く。
	 * @param type	吐く毒キノコの種類
	 * @return	効き目のある毒キノコオブジェクトを返す。
	 */
	public static PmPoisonousMushroom vomit( String type )
	{
		// Restores the mushroom from the values saved by its own eat; unknown types yield null.
		// Expiry is not checked here, which is why callers pass the result through detox.
		PmPoisonousMushroom pm = PmPoisonousMushroomFactory.create( type  );
		return pm;
	}
	
	/**
	 * キノコのゲノムを取得する
	 * @param context
	 * @return
	 */
	public static HashMap<String,String> getGenom( CmContext context )
	{
		// extraData is cast unchecked to a string map; its PMTYPE entry picks the class, and the
		// returned map holds what is needed to rebuild the same mushroom.
		return PmPoisonousMushroomFactory.create( (Map<String, String>) (Map<?, ?>) context.extraData() ).genom();
	}
}
