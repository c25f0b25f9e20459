/*
 * Defines integer error codes as static constants in bands: zero for success, -100 to -102, 10000,
 * 11000 to 11011, and 11020 to 11021.
 */
package com.zenvitec.sd.cs;

public class SdCloudServiceErrorCode {
	/**
	 * The private constructor keeps this holder from being instantiated, so callers only read the
	 * constants.
	 */
	private SdCloudServiceErrorCode() {
		super();
	}

	/**
	 * Zero also equals the initial errorCode of SdResponseResult, so a result whose code is never
	 * set reads as no error.
	 */
	public static final int NO_ERROR = 0;

	public static final int NETWORK_ERROR = -100;
	public static final int SERVER_UNDER_MAINTENANCE = -101;
	public static final int REQUEST_CANCELED = -102;

	public static final int SERVER_EXCEPTION = 10000;

	public static final int INVALID_USER_OR_PASSWORD_EXCEPTION = 11000;
	public static final int NOT_LOGIN_EXCEPTION = 11001;
	public static final int DOCUMENT_REVISION_CONFLICT_EXCEPTION = 11002;
	public static final int DUPLICATE_DOCUMENT_ID_EXCEPTION = 11003;
	public static final int DOCUMENT_NOT_FOUND_EXCEPTION = 11004;
	public static final int FILE_NOT_FOUND_EXCEPTION = 11005;
	public static final int OUT_OF_SPACE_EXCEPTION = 11006;
	public static final int ACCESS_DENIED_EXCEPTION = 11007;
	public static final int OPERATION_DENIED_EXCEPTION = 11008;
	public static final int TRAFFIC_QUOTA_EXCEED_EXCEPTION = 11009;
	public static final int LICENSE_EXPIRY_DATE_EXCEPTION = 11010;
	public static final int DRIVE_ALREADY_DELETED_EXCEPTION = 11011;

	/**
	 * Values 11012 to 11019 are not assigned in this class, so a new code placed there would not
	 * clash with an existing one.
	 */
	public static final int CLASSBOX_NOTE_CREATION_NOT_ALLOWED_EXCEPTION = 11020;
	public static final int CLASSBOX_NOTE_EDITING_NOT_ALLOWED_EXCEPTION = 11021;
}
