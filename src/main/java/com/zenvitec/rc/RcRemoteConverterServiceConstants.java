/*
 * Collects the form parameter names, request paths, response keys and error codes used by the
 * remote converter requests. The groups follow the job flow: tentative registration, which returns
 * two job ids, then the conversion request and the fetch of the converted file, both of which send
 * those ids back.
 */
package com.zenvitec.rc;

// リモートコンバートサービス固有のパラメータ名や、パスです。

public class RcRemoteConverterServiceConstants {
	
	// リモートコンバートサービスのAPIです。
	public static String GENERAL_RESPONSE_ERROR_CODE_SUCCESS	= "0";		// 正常終了をあらわすエラーコードです。
		
	/**
	 * Form fields of the tentative registration request.
	 */
	public static String TENTATIVE_REGIST_PARAM_USER_ID			= "userId";
	public static String TENTATIVE_REGIST_PARAM_PASSWORD		= "password";
	public static String TENTATIVE_REGIST_PARAM_PRODUCT_NAME	= "productName";
	public static String TENTATIVE_REGIST_PARAM_PRODUCT_VERSION	= "productVersion";
	public static String TENTATIVE_REGIST_PARAM_TIME_ZONE		= "timeZone";
	public static String TENTATIVE_REGIST_RESPONSE_ERROR_CODE_NO_LICENSE = "14"; // 空きライセンスがありません。
	public static String TENTATIVE_REGIST_PATH					= "/convert/TentativeRegist";
	/**
	 * Response keys for the ids that the later conversion and fetch requests send as jobId1 and
	 * jobId2.
	 */
	public static String TENTATIVE_REGIST_RESPONSE_KEY_JOB_ID_1	= "jobId1";
	public static String TENTATIVE_REGIST_RESPONSE_KEY_JOB_ID_2	= "jobId2";
	
	/**
	 * Path and form fields of the conversion request; fileEntity names the uploaded file part.
	 */
	public static String CONVERT_REQUEST_PATH					= "/convert/ConvertRequest";
	public static String CONVERT_REQUEST_PARAM_JOB_ID_1			= "jobId1";
	public static String CONVERT_REQUEST_PARAM_JOB_ID_2			= "jobId2";
	public static String CONVERT_REQUEST_PARAM_FROM_MIME		= "fromMime";
	public static String CONVERT_REQUEST_PARAM_FROM_SUFFIX		= "fromSuffix";
	public static String CONVERT_REQUEST_PARAM_TO_MIME			= "toMime";
	public static String CONVERT_REQUEST_PARAM_TO_SUFFIX		= "toSuffix";
	public static String CONVERT_REQUEST_PARAM_FILE_ENTITY		= "fileEntity";

	/**
	 * Path, form fields and response keys of the converted-file fetch.
	 */
	public static String GET_CONVERTED_FILE_PATH							= "/convert/GetConvertedFile";
	public static String GET_CONVERTED_FILE_PARAM_JOB_ID_1					= "jobId1";
	public static String GET_CONVERTED_FILE_PARAM_JOB_ID_2					= "jobId2";
	/**
	 * Error code the server reports in its JSON body while the job is still running.
	 */
	public static String GET_CONVERTED_FILE_RESPONSE_ERROR_CODE_CONVERTING	= "100"; // ファイル変換ジョブ ＝実行中です。
	public static String GET_CONVERTED_FILE_RESPONSE_KEY_TIME				= "time";


}
