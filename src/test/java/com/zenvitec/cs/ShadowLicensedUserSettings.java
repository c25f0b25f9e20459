/*
 * Robolectric shadow of CsDCUserInfoSettings that intercepts updateUserInfoForSettings. It puts
 * the test licence into user info that has a userId, then hands the call to the real method
 * through a reflector, so the storing and the licence check stay the app's own.
 */
package com.zenvitec.cs;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow: the test's own app licence, given where the client stores the user info. Whenever the app keeps the
 * user info of a signed-in user (also after re-reading it from the server, which grants none), the test's "CR"
 * licence is put in it first (StubCloud.grantTestLicence); the app's licence check itself runs unchanged.
 */
@Implements(CsDCUserInfoSettings.class)
public class ShadowLicensedUserSettings {
	@RealObject private CsDCUserInfoSettings real;

	@Implementation
	protected boolean updateUserInfoForSettings(CsDCUserInfo userInfo) {
		// User info without a userId passes through untouched, so only signed-in users get the
		// licence.
		if (userInfo != null && userInfo.userId != null) StubCloud.grantTestLicence(userInfo);
		return reflector(Real.class, real).updateUserInfoForSettings(userInfo);
	}

	@ForType(CsDCUserInfoSettings.class)
	interface Real {
		@Direct
		boolean updateUserInfoForSettings(CsDCUserInfo userInfo);
	}
}
