/*
 * Adds the flag holder's user and location ids and two Boolean flags, each of which may be null.
 */
package com.zenvitec.sd.cs.response;

/**
 * Result of taking an edit flag: who holds it, from where, and whether it was already held.
 */
public class SdTurnOnEditFlagResult extends SdResponseResult {
	public String userId;
	public String locationId;
	public Boolean editFlag;
	public Boolean hasEditFlag;
}
