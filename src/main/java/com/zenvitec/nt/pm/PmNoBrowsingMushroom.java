/*
 * Stores an expiry under LIMIT_DAY in NtUserDefaults and reports, through the static
 * isMushroomEnabled, whether that expiry is still ahead. eat and detox write or delete the stored
 * value and refresh the static cache directly. They then tell NtFeatureManager that the condition
 * changed, so features gated on this check can re-evaluate.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;

import java.util.Date;

/**
 * ブラウザ機能有効・無効キノコ。<br>
 * 機能の属性にセットして使用します。<br>
 * キノコ型:  
 *  <dict>
 *       <key>PMTYPE</key> //キノコの種類（固定）
 *       <string>PMNOBRWS</string>  　
 *       <key>PMLM</key> //キノコの有効期限(100ナノ秒単位の16進数)
 *       <string>...</string>
 * 	</dict>
 * 
 */
public class PmNoBrowsingMushroom extends PmPoisonousMushroom
{
	// ==================================================================================================
	// CONST
	public static final String TYPE = "PMNOBRWS";
	public static final String LIMIT_DAY = "MMJPMNoBrowsingLimit";
	
	// ==================================================================================================
	// STATIC MEMBER
	private static Date		sCheckedExpirationDate = null;
	/**
	 * When true, the next isMushroomEnabled reads LIMIT_DAY once; eat and detox set it false
	 * because they have already put the current value into sCheckedExpirationDate.
	 */
	private static boolean	sNeedCheck = true;
	
	// ==================================================================================================
	// CONSTRUCTOR
	public PmNoBrowsingMushroom()
	{
		super(TYPE);
	}
	
	// ==================================================================================================
	// PUBLIC METHOD
	@Override
	public boolean eat()
	{
		boolean isOk = false;
		if ( true == this.isValid() )
		{
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			// Saved as the 100-ns hex string so that vomit and isMushroomEnabled can parse it back
			// with parseDate.
			ntUserDefaults.setValue( LIMIT_DAY, PmPoisonousMushroom.getDateStr( mExpirationDate ) );
			
			sCheckedExpirationDate = mExpirationDate;
			sNeedCheck = false;
			isOk = true;
			
			NtFeatureManager.getInstance().notifyConditionChanged();
		}
		return isOk;
	}
	
	@Override
	public void vomit()
	{
		NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
		mExpirationDate = PmPoisonousMushroom.parseDate( ntUserDefaults.getStringValue( LIMIT_DAY ) );
	}
	
	@Override
	public boolean detox( boolean force ) 
	{
		boolean ok = false;
		// Without force only an expired mushroom is cancelled; a valid one returns false and is
		// left in place.
		if ( force || isValid() == false )
		{
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			ntUserDefaults.removeValue( LIMIT_DAY );

			sCheckedExpirationDate = null;
			sNeedCheck = false;
			ok = true;
			
			NtFeatureManager.getInstance().notifyConditionChanged();
		}
		return ok;
	}

	public static boolean isMushroomEnabled()
	{
		if ( sNeedCheck )
		{
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			sCheckedExpirationDate = PmPoisonousMushroom.parseDate( ntUserDefaults.getStringValue( LIMIT_DAY ) );
			sNeedCheck = false;
		}

		// A missing or unparseable stored value gives null, which isExpired treats as expired, so
		// the feature reports disabled.
		return ( isExpired( sCheckedExpirationDate ) == false );
	}
}
