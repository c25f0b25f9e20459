/*
 * Uploads a shared document with a JPEG thumbnail to the gallery endpoint as a multipart form.
 * Unlike the other requests here, it sends no credential JSON: the room ID, product name and
 * version, title, text and time zone go as plain fields. Its URL comes from its own builder on the
 * digital cabinet base rather than from baseURL. sendRequest returns false when roomId, shareFile
 * or thumbnailData is missing, and otherwise returns the inherited postRequest result.
 */
package com.zenvitec.ns.service;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForPostGallery extends NsCollaboURLConnection {
	
	public String roomId; 
	public String shareFile;//filePath of shareAnytime
	public String title;
	public String text;
	public byte[] thumbnailData;

	public NsCollaboURLConnectionForPostGallery (NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}
	
    /**
     * Drops one leading slash, so a path given with or without it is appended the same way after
     * the base.
     */
    protected String baseURLForEditIt(String urlPath) {
        String availablePath = urlPath;
        if (urlPath.startsWith("/")) {
            availablePath = urlPath.substring(1);
        }
        return ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE() + availablePath;
    }
	
    @Override
    public boolean sendRequest (){
		// roomId, shareFile and thumbnailData are required, while title and text fall back to
		// empty fields below.
		if (roomId == null || roomId.length() == 0) {
			return false;
		}
    	if (shareFile == null || shareFile.length() == 0) {
    		return false;
    	}
		if (thumbnailData == null) {
			return false;
		}
    	// URLの準備.
    	String urlStr = baseURLForEditIt("gallery/PostForShareAnytime");

    	MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    	multiPartBuilder.addFormDataPart("cmd", "post");
    	multiPartBuilder.addFormDataPart("roomId", roomId);
    	multiPartBuilder.addFormDataPart("productName", "Android-Share-G-ClassRoom");
    	multiPartBuilder.addFormDataPart("productVersion", ModelInfo.getProductVersion());
    	//暗号化用の値.
        multiPartBuilder.addFormDataPart("encryptedHash",  "");
        multiPartBuilder.addFormDataPart("title",  (title != null ? title : ""));
        multiPartBuilder.addFormDataPart("text",  (text != null ? text : ""));
        multiPartBuilder.addFormDataPart("timezone",  LbInAppPurchaseUtils.systemTimeZone());

        // OkHttp reads the file when the body is written, not here, so a missing file passes the
        // checks above and only shows up during the post.
        File file = new File(shareFile);
        RequestBody requestBodyForFile = RequestBody.create(file, MediaType.get("application/vnd.zenvitec.btshare"));
        // The part's filename is the last path element of shareFile.
        multiPartBuilder.addFormDataPart("document", file.getName(), requestBodyForFile);

        // The bytes are sent as image/jpeg without inspection, and an empty array passes the null
        // check above.
        multiPartBuilder.addFormDataPart("image", null, RequestBody.create(thumbnailData, MediaType.get("image/jpeg")));

		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);
    }    
}
