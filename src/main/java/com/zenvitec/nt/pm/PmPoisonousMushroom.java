/*
 * Base for temporary overrides that carry a type, an expiry date and an antidote flag. A mushroom
 * is filled either from a dictionary by initByDic or from stored settings by a subclass's vomit;
 * subclasses apply, restore and undo their effect. This class supplies the expiry checks, genom
 * serialization and the date codec. Dates are written as hexadecimal counts of 100-ns ticks since
 * 0001/01/01, and parseDate returns null on any failure, which every expiry check treats as
 * expired.
 */
package com.zenvitec.nt.pm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 毒キノコ（設定値・ランタイム値に一時的に効力をもたせるオブジェクト）の基底クラス。<br>
 * <ul>
 * <li>eat (食べる): 設定値・ランタイム値に効力をもたせ、有効期限などを保存する。</li>
 * <li>vomit (吐く): 保存された設定値から、服用時と同じ状態のキノコを復元する。</li>
 * <li>detox (毒消し): 効力を取り消し、保存された設定値を削除する。</li>
 * <li>genom (ゲノム): キノコを復元するのに必要な情報をMapにして返す。</li>
 * </ul>
 */

public abstract class PmPoisonousMushroom 
{
	// ==================================================================================================
	// CONST
	
	// キー定義
	public static class Key
	{
		public static final String TYPE				= "PMTYPE";			// キノコの種類(キノコ型でセット＆チェックするためのキー）値の説明
		public static final String EXPIRATION_DAY	= "PMLM";			// キノコの有効期限がセット・チェックするためのキー
		public static final String ANTIDOTE			= "ANTIDOTE";		// 解毒用に使用するキー（このキーが存在する時は、キノコを解毒します）
	};
	
	// キノコタイプ
	public static class Type
	{
		public static String PURCHASED_PRODUCT = "PMPCDPD";			// 購入済プロダクトキノコ（有効期限付）
	};
	
	// 日付関連定数（0001/01/01から1970/01/01までの100ナノ秒単位の時間）
	private static long NANO100_TIME_19700101 = 621355968000000000L;

	
	// ==================================================================================================
	// INSTANCE MEMBER
	protected String	mType;				// この変数はPmCentreのTYPE_LISTに保持されているキノコタイプ値である文字列
	protected Date		mExpirationDate;	// このキノコが有効である期限日付
	protected boolean	mAntidote;			// true:解毒用キノコ, false:通常キノコ
	
	
	// ==================================================================================================
	// CONSTRUCTOR
	public PmPoisonousMushroom( String type )
	{
		mType = type;
		mExpirationDate = null;
		mAntidote = false;
	}

	/**
	 * 初期化
	 * <p>
	 * キノコ型のデータから有効期限と解毒用フラグを設定する
	 * @param Map<String,String> mushroomDic  キノコ型のデータ
	 */
	public void initByDic( Map<String,String> mushroomDic )
	{
		// A missing or malformed PMLM leaves mExpirationDate null, so isValid is false and eat
		// applies nothing.
		mExpirationDate = parseDate( mushroomDic.get( Key.EXPIRATION_DAY ) );
		String antidote = mushroomDic.get( Key.ANTIDOTE );
		// Only the exact string "true" sets the antidote flag; any other value, or no entry, means
		// a normal mushroom.
		mAntidote =  ( antidote != null && antidote.equals( "true") ) ? true : false;
	}
	

	// ==================================================================================================
	// PUBLIC METHOD
	
	/**
	 * 毒キノコ固有のキーを返却する
	 * @return String
	 */
	public String getType()
	{
		return mType;
	}



	/**
	 * このキノコが解毒用であるかを返す
	 * @return true:解毒用キノコ, false:通常キノコ
	 */
	public boolean isAntidote()
	{
		return mAntidote;
	}
	

	/**
	 * キノコが有効か否かを取得する
	 * @return true:有効, false:無効(有効期限切れ)
	 */
	public boolean isValid()
	{
		return ( isExpired( mExpirationDate ) == false );
	}
	
	
	/**
	 * 期限切れか否かを取得する(static)
	 * @param expirationDate
	 * @return true:期限切れ, false:有効
	 */
	protected static boolean isExpired( Date expirationDate )
	{
		// Null counts as expired, and a date equal to now is already expired because of the <=
		// comparison.
		return ( expirationDate == null ) ? true : ( expirationDate.getTime() <= System.currentTimeMillis() );
	}

	
	// ==================================================================================================
	// abstract METHOD
	
	/**
	 * キノコを服用する
	 * @return
	 */
	public abstract boolean eat();
	
	
	/**
	 * 保存された設定値からキノコの状態を復元する
	 */
	public abstract void vomit();
	
	
	/**
	 * 解毒を行う
	 * <p>
	 * 毒キノコによって変更した変数・設定値を「変更前の状態に戻す」ことです。<br>
	 * @return	true:処理に成功した。false:処理に失敗した。
	 */
	public abstract boolean detox( boolean force );

	
	/**
	 * ゲノム生成
	 * @return
	 */
	public HashMap<String,String> genom()
	{
		HashMap<String, String> dic = new HashMap<String, String>();
		dic.put( Key.TYPE, mType );
		// The expiry is written in the same hex form that parseDate reads, so initByDic on this
		// map restores the same date to the millisecond.
		dic.put( Key.EXPIRATION_DAY, getDateStr( mExpirationDate ) );
		if ( mAntidote )
		{
			// ANTIDOTE is written only when set, matching initByDic, which treats absence as
			// false.
			dic.put( Key.ANTIDOTE, "true" );
		}
		return dic;
	}
	
	
	// ==================================================================================================
	// STATIC METHOD
	/**
	 * Dateを100ナノ秒単位の16進文字列に変換する
	 * @param time 日付
	 * @return
	 */
	public static String getDateStr( Date time )
	{
		// Milliseconds times 10,000 gives 100-ns ticks, and adding the ticks up to 1970 moves the
		// origin to 0001/01/01. For example, a Date one millisecond after the epoch becomes the
		// constant plus 10,000, printed in lowercase hex without a prefix.
		return String.format("%1$x", time.getTime()*10000 + NANO100_TIME_19700101 );
	}
	
	
	/**
	 * パースして日付にする
	 * @param date 100ナノ秒単位の16進文字列
	 * @return
	 */
	public static Date parseDate( String date )
	{
		if ( date == null )
		{
			return null;
		}
		
		try {
			// The stored string has no prefix, so 0x is added for Long.decode; the reverse step
			// subtracts the offset and divides by 10,000, dropping any sub-millisecond ticks.
			long time = Long.decode( "0x" + date );
			return ( new Date( (time - NANO100_TIME_19700101) / 10000 )  );
		} catch ( Exception e ) {
			// Any parse failure, including a value too large for long, yields null rather than
			// throwing.
			return null;
		}
	}
}
