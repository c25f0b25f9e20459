/*
 * Purchased-product mushroom: eat saves the expiry in NtUserDefaults under LIMIT_DAY, and detox
 * deletes it. Both also update a static cache that isMushroomEnabled consults instead of rereading
 * the setting. It mirrors the no-browsing mushroom but sends no change notification, and its cache
 * fields are public.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.nt.NtUserDefaults;

import java.util.Date;
import java.util.HashMap;

public class PmPurchasedProductMushroom extends PmPoisonousMushroom 
{
	// ==================================================================================================
	// CONST
	public static final String TYPE = "PMPCDPD";
	/**
	 * Same string as Key.EXPIRATION_DAY, so the user-defaults entry and the dictionary key share a
	 * name.
	 */
	public static final String LIMIT_DAY = "PMLM";
	
	// ==================================================================================================
	// STATIC MEMBER
	public static Date sCheckedExpirationDate = null;
	/**
	 * Stays true until the first isMushroomEnabled call or an eat or detox; after that, the cached
	 * date stands until one of those overwrites it.
	 */
	public static boolean sNeedCheck = true;
	
	// ==================================================================================================
	// CONSTRUCTOR
	public PmPurchasedProductMushroom()
	{
		super( TYPE );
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
			ntUserDefaults.setValue( LIMIT_DAY, PmPoisonousMushroom.getDateStr( mExpirationDate ) );
			
			sCheckedExpirationDate = mExpirationDate;
			sNeedCheck = false;
			isOk = true;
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
		// Unforced, only an expired mushroom is removed; force comes from an antidote through
		// PmCentre.detox.
		if ( force || isValid() == false )
		{
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			ntUserDefaults.removeValue( LIMIT_DAY );

			sCheckedExpirationDate = null;
			sNeedCheck = false;
			ok = true;
		}
		return ok;
	}
	
	@Override
	public HashMap<String,String> genom()
	{
		return super.genom();
	}
	
	public static boolean isMushroomEnabled()
	{
		if ( sNeedCheck )
		{
			NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
			sCheckedExpirationDate = PmPoisonousMushroom.parseDate( ntUserDefaults.getStringValue( LIMIT_DAY ) );
			sNeedCheck = false;
		}
		// Enabled only while the cached date is after now; no saved value means disabled.
		return ( isExpired( sCheckedExpirationDate ) == false );
	}
}
