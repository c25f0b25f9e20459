/*
 * Fetches one store page from the g_pageURL saved in the page view's dictionary and turns its
 * products into a list of product dictionaries. Error handling follows the page-list request: -1
 * for transport failures, 2 for unparsable JSON, and a null list for a nonzero result, a version
 * other than "1.0" or a parse failure. Each product dictionary holds its renamed fields, a list of
 * its parts, and the Google Play item id when one is listed.
 */
package com.zenvitec.ui.library.item;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LibraryURLConnectionForGetPage extends LibraryURLConnectionBase {

    public LibraryURLConnectionForGetPage(LibraryStorePageView pageView) {
    	super(pageView);
	}

    @Override
    protected String requestUrl() {
    	// g_pageURL is the key the page-list parser fills from each page's pageURL. After destory
    	// the empty string returned below makes building the request fail, and the task reports an
    	// error result.
    	if (m_pageView != null) {
    		return (String)m_pageView.m_pageDic.get("g_pageURL");
    	}
    	return "";
    }

    /**
     * Drops the result once destory has cleared the page view.
     */
    void getPageResponce(List<Object> pageDicArray, int result, String message){
    	if (m_pageView != null) {
        	m_pageView.getPageResponce(pageDicArray, result, message);
    	}
    }

    @Override
    protected void connectionDidFinishLoading(Map<String, Object> retMap) {
        if(retMap == null)
        {
            CmLog.debug("[GetPage] Not SuccessStatusCode...");
            getPageResponce(null, -1, null);
            return;
        }
        else
        if((Boolean)retMap.get("error"))
        {
            CmLog.debug("[GetPage] Request FAILED!!");
            getPageResponce(null, -1, (String)retMap.get("errorMessage"));
            return;
        }

        Map<String, Object> dic = null;
        String  jsonStr = (String)retMap.get("contents");

        try {
            JSONObject obj = new JSONObject(jsonStr);
            dic = CmJson.createMapFromJson(obj);

            CmLog.debug("[GetPage]responce============================================================");
            CmLog.debug(jsonStr);
            CmLog.debug("=================================================================================");
        }
        catch (Exception e)
        {
            CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
            getPageResponce(null, 2, null);
            return;
        }

        // A missing "result" field counts as 2; when present, the string is parsed as an integer.
        int result = 2; //標準エラー
        String resultStr = (String) dic.get("result");
        if (resultStr != null) {
            result = Integer.parseInt(resultStr);
        }
        String message = (String) dic.get("message");

        if(result != 0)
        {
        	getPageResponce(null, result, message);
            return;
        }

        String version = (String) dic.get("version");
        // Only version "1.0" is accepted; any other version reports a null list with result 0.
        if(version == null || !(version.equals("1.0")))
        {
        	getPageResponce(null, result, message);
            return;
        }

        List<Object> products = (List<Object>)dic.get("products");
        List<Object> retPageDicArray = parseData(products);
        if (retPageDicArray == null) {
        	getPageResponce(null, result, message);
            return;
        }

        getPageResponce(retPageDicArray, result, message);
    }

    /**
     * Unlike the page-list parser, an empty products list gives an empty list, with no placeholder
     * entry. A missing products or p_parts list makes the loop throw, and the whole parse returns
     * null. Each part keeps entityId, stores thumbnailURL as imagePath, and adds productURL and
     * title only when present. Product keys are renamed where they differ: p_URL becomes
     * productURL and p_creatorId becomes p_creatorID.
     */
    List<Object> parseData(List<Object> products) {
		List<Object> retPageDicArray = new ArrayList<Object>();
		try {

	        for(Map<String, Object> product : (List<Map<String, Object>>)(List<?>)products)
	        {
	            List<Map<String, Object>> p_piecesArray = new ArrayList<Map<String, Object>>();
	            for(Map<String, Object> p_parts : (List<Map<String, Object>>)product.get("p_parts"))
	            {
	                Map<String, Object> p_part = new HashMap<String, Object>();
	                p_part.put("entityId", (String)p_parts.get("entityId"));
	                p_part.put("imagePath", (String)p_parts.get("thumbnailURL"));
	                String strVal = (String)p_parts.get("productURL");
	                if(strVal != null)
	                    p_part.put("productURL", strVal);
	                strVal = (String)p_parts.get("title");
	                if(strVal != null)
	                    p_part.put("title", strVal);
	                p_piecesArray.add(p_part);
	            }

	            Map<String, Object> page = new HashMap<String, Object>();
	            page.put("p_id", (String)product.get("p_id"));
	            page.put("p_title", (String)product.get("p_title"));
	            page.put("p_comment", (String)product.get("p_comment"));
	            String strVal = (String)product.get("p_URL");
	            if(strVal != null)
	                page.put("productURL", strVal);
	            page.put("p_isFree", (String)product.get("p_isFree"));
	            strVal = (String)product.get("p_creatorId");
	            if(strVal != null)
	                page.put("p_creatorID", strVal);
	            strVal = (String)product.get("p_creatorName");
	            if(strVal != null)
	                page.put("p_creatorName", strVal);
	            page.put("p_partsArray", p_piecesArray);

                // p_market is optional. The m_itemID of an entry whose m_storeID is "GooglePlay"
                // becomes p_itemId; if several match, the last wins, and if none match, p_itemId
                // is absent.
                List<Map<String, Object>> p_market_list = (List<Map<String, Object>>) product.get("p_market");
                if (p_market_list != null)
                {
                    for (Map<String, Object> p_market : p_market_list)
                    {
                    	String value = (String)p_market.get("m_storeID");
                        if (value != null && "GooglePlay".equals(value))
                        {
                            page.put("p_itemId", (String)p_market.get("m_itemID"));
                        }
                    }
                }

	            retPageDicArray.add(page);
	        }

		}
		catch (Exception e)
		{
			CmLog.error(e, "[GetPage] :: parse ERROR.");
			return null;
		}

    	return retPageDicArray;
    }

}
