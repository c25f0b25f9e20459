/*
 * Adds the logged-in user's id to the common result fields.
 */
package com.zenvitec.sd.cs.response;

/**
 * Result of a drive-server login.
 */
public class SdLoginResult extends SdResponseResult {
	public String userId;
}
