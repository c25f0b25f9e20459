/*
 * Single sign-on provider choices, Google or Microsoft.
 */
package com.zenvitec.ui.cabinet.user;

public enum SsoType {
	SSO_TYPE_GOOGLE,
	SSO_TYPE_MICROSOFT,	
}
