/*
 * Asks the server for servlet information for one company with a POST. The company ID travels in
 * the query string and there is no body. The method returns false when companyId is null.
 */
package com.zenvitec.ns.service;

import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import okhttp3.RequestBody;

public class NsCollaboURLConnectionForGetServletInfo extends NsCollaboURLConnection {
	
	public String companyId;
	
	public NsCollaboURLConnectionForGetServletInfo (NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}
	
    @Override
    public boolean sendRequest (){
    	if (companyId == null) {
    		return false;
    	}
    	
    	// URLの準備.
		String urlStr = baseURL(String.format("cosmos/GetServletInfo?companyID=%s", companyId));

    	// request body.
    	RequestBody requestBody = null;
		// Everything this request needs is in the URL, so no body is built.
		return postRequest(urlStr, requestBody);
    }
    
}
