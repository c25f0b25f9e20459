/*
 * Raises the file log level for a limited time. initByDic reads Level and ValidTerm and sets the
 * expiry to now plus the term, ignoring PMLM. eat saves the expiry and the level name as a
 * two-element list in NtUserDefaults under TYPE and applies the level through CmLog. vomit reads
 * that list back and reapplies the level, while detox deletes it and sets the file level to 0;
 * parseLevel and levelString convert between names and the numbers 2 to 7.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmLog;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>ファイルログの出力レベルを一時的に変更するキノコです。</p>
 * <p>Key PMTYPE    : PMVLOGMR</p>
 * <p>Key Level     : ログレベル</p>
 * <p>Key ValidTerm : 有効期間(ミリ秒)</p>
 * 
 */
public class PmVerboseLogMushroom extends PmPoisonousMushroom
{
	// ==================================================================================================
	// CONST
	public static final String TYPE = "PMVLOGMR";
	
	
	// ==================================================================================================
	// INSTANCE MEMBER
	/** fileログレベル */
    private int		mLevel;

	/** 有効時間（ミリ秒） ミリ秒指定 */
	private long	mValidTerm;

    /** デフォルトの有効期間(mmjファイル：Map<>に、キーがない場合) */
    private static final long DEFAULT_VALID_TERM = 60*60*1000;		// １時間（単位ミリ秒）
    

	// ==================================================================================================
	// CONSTRUCTOR
    public PmVerboseLogMushroom() 
    {
		super( TYPE );
		// Level 2 is what parseLevel gives for verbose and for unknown names.
		mLevel = 2;		// verbose
		mValidTerm = 0;
	}

    
	// ==================================================================================================
	// PUBLIC METHOD

	public static class Key extends PmPoisonousMushroom.Key
	{
		public static final String LEVEL = "Level";
		/**
		 * Dictionary keys this class adds; because this nested Key extends the base Key, Key.TYPE
		 * here still means PMTYPE.
		 */
		public static final String VALID_TERM = "ValidTerm";
	}


	@Override
	public void initByDic( Map<String, String> mushroomDic )
	{
		// Level	ログレベル
		mLevel = parseLevel( mushroomDic.get( Key.LEVEL ) );
		
		// ValidTerm	キノコの有効期間(ミリ秒)
		mValidTerm = parseValidTerm( mushroomDic.get( Key.VALID_TERM ) );
		// Zero, negative or unparseable terms fall back to one hour; e.g. "1800000" expires 30
		// minutes after initByDic runs, while "-5" gives 60 minutes.
		if ( mValidTerm <= 0 )
		{
			mValidTerm = DEFAULT_VALID_TERM;
		}
		// The clock starts when the dictionary is read, not when eat is called, and no base PMLM
		// or ANTIDOTE entry is read.
		mExpirationDate = new Date( System.currentTimeMillis() + mValidTerm );
	}


	/**
	 * ログレベル(文字列型をint型)に変換する
	 * <ul>
	 * <li> 該当のレベルがない場合は verbose を返す
	 * </ul>
	 * @param level		ログレベル
	 * @return			ログレベルの数値
	 */
	int parseLevel( String level )
	{
	    // 該当しない文字列は verbose とする
	    int lvl = 2;
	    // Names compare case-insensitively, e.g. "DEBUG" gives 3, warn 5, error 6 and assert 7;
	    // null or an unlisted name stays 2.
	    if ( level != null ){
	    	if ( level.equalsIgnoreCase( "verbose" ) )
	    	{
	    		lvl = 2; 
	    	}else if ( level.equalsIgnoreCase( "debug" ) ){
	    		lvl = 3 ; 
	    	}else if ( level.equalsIgnoreCase( "error" ) ){
	    		lvl = 6 ; 
	    	}else if ( level.equalsIgnoreCase( "warn" ) ){
	    		lvl = 5 ; 
	    	}else if ( level.equalsIgnoreCase( "info" ) ){
	    		lvl = 4 ; 
	    	}else if ( level.equalsIgnoreCase( "assert" ) ){
	    		lvl = 7; 
	    	}
	    }
	    return lvl;
	}


	/**
	 * 有効時間を"0x"付きの16進文字列に変換する
	 * @param term	有効時間
	 * @return 		有効時間の文字列
	 */
	String validTermString( long term )
	{
		// Written with a 0x prefix so that parseValidTerm's Long.decode reads it as hex; e.g. 255
		// becomes 0xff.
		return String.format( "0x%x", term );
	}


	/**
	 * 有効時間(文字列型をlong型)に変換する
	 * <ul>
	 * <li> "0x" prefixを持つ数値は16進
	 * <li> "0"prefixを持つ数値は8進
	 * <li> それ以外の数値表現は10進
	 * <li> 変換できない場合は0
	 * </ul>
	 * @param str	有効時間のString型数値
	 * @return 		有効時間の数値
	 */
	long parseValidTerm( String str )
	{
		long term = 0;
		if ( str == null )
		{
			return 0;
		}
		try
		{
			// Long.decode accepts 0x, # and leading-0 octal forms with an optional sign; e.g.
			// "010" is 8, not 10.
			term = Long.decode( str );
		} catch( Exception e ){
			term = 0;
		}
		return term;
	}



	/**
	 * 服用
	 */
	@Override
	public boolean eat()
	{
		boolean isOk = false;
		
		if (  this.isValid() == true )
		{
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			
			ntUserDefaults.getListValue( TYPE );
			
			// set new value
			List<String> newArray = new ArrayList<String>(2);
			// Element 0 is the expiry string and element 1 the level name; vomit reads them back
			// by these positions.
			newArray.add( getDateStr( mExpirationDate ) );
			newArray.add( PmVerboseLogMushroom.this.levelString( mLevel ) );
			ntUserDefaults.setValue( TYPE, newArray );	//値をセット
			isOk = true;
			// SetDefault File Log Level
			CmLog.setFileLogLevel( mLevel );
		}
		
		return isOk;
	}
	

	@Override
	public void vomit()
	{
		NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
		List<?> values = ntUserDefaults.getListValue( TYPE );

		mExpirationDate = parseDate( (String)values.get(0) );
		mLevel           = parseLevel( (String)values.get(1) );
		// Restoring also reapplies the level, so the medicalCheck pass at startup brings back the
		// raised logging before detox(false) removes it if expired.
		CmLog.setFileLogLevel( mLevel );
	}
	

	@Override
	public boolean detox( boolean force )
	{
		boolean isOk = false;
		if ( force || !isValid() )
		{
			// remove
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			ntUserDefaults.removeValue( TYPE );
			// File Log Level をオフにする
			CmLog.setFileLogLevel( 0 );
			isOk = true;
		}
		return isOk;
	}

	

	@Override
	public HashMap<String,String> genom()
	{
		HashMap<String,String> dic = super.genom();
		
		// Level	ログレベル
		dic.put( Key.LEVEL, levelString( mLevel ) );

		// ValidTerm	キノコの有効期間(ミリ秒)　
		long term = mValidTerm;
		// ValidTerm is left out when it equals the default because initByDic supplies the default
		// for a missing key, so the rebuilt term has the same length either way.
		if ( term != DEFAULT_VALID_TERM )
		{
			dic.put( Key.VALID_TERM, validTermString( term ) );
		}
		return dic;
	}


	/**
	 * ログレベル(int値を文字型)に変換する
	 * <ul>
	 * <li> 該当のレベルがない場合はnullを返す
	 * </ul>
	 * @param level		ログの出力レベル
	 * @return
	 */
	String levelString( int level )
	{
	    // Inverse of parseLevel for 2 to 7; any other number returns null.
	    switch( level )
	    {
		    case 2:
				return "verbose";
		    case 3:
		    	return "debug";
		    case 6:
		    	return "error";
		    case 5:
		    	return "warn";
		    case 4:
		    	return "info";
		    case 7:
		    	return "assert";
	    }
	    return null;
	}
}
