/*
 * Requests the store's page list and turns the JSON reply into a list of page dictionaries for the
 * page view. The query's pageType comes from getAllPagesType. A transport failure reports -1, and
 * a JSON parse failure reports 2. A nonzero server result, a version other than "1.0", or a parse
 * error from parseData each report a null list with the server's result. Otherwise parseData's
 * list goes to getAllPagesResponce.
 */
package com.zenvitec.ui.library.item;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LibraryURLConnectionForGetAllPages extends LibraryURLConnectionBase{

	public LibraryURLConnectionForGetAllPages(LibraryStorePageView pageView) {
		super(pageView);
	}

	@Override
	protected String requestUrl() {
		// With getAllPagesType returning 1, the query is "?pageType=1".
		return LbInAppPurchaseUtils.storeURL("/GetAllPages")
				+ String.format("?pageType=%d", getAllPagesType());
	}

    /**
     * Sends nothing once destory has cleared the page view.
     */
    void getAllPagesResponce(List<Object> pageDicArray, int result, String message){
    	if (m_pageView != null) {
    		m_pageView.getAllPagesResponce(pageDicArray, result, message);
    	}
    }

    @Override
	protected void connectionDidFinishLoading(Map<String, Object> retMap) {
        if(retMap == null)
        {
            CmLog.debug("[GetAllPages] Not SuccessStatusCode...");
            // Transport-level failures report result -1, with the exception message when there is
            // one.
            getAllPagesResponce(null, -1, null);
            return;
        }
        else
        if((Boolean)retMap.get("error"))
        {
            CmLog.debug("[GetAllPages] Request FAILED!!");
            getAllPagesResponce(null, -1, (String)retMap.get("errorMessage"));
            return;
        }

        Map<String, Object> dic = null;
        String  jsonStr = (String)retMap.get("contents");

        try {
            JSONObject obj = new JSONObject(jsonStr);
            dic = CmJson.createMapFromJson(obj);

            CmLog.debug("[GetAllPages]responce============================================================");
            CmLog.debug(jsonStr);
            CmLog.debug("=================================================================================");
        }
        catch (Exception e)
        {
            CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
            getAllPagesResponce(null, 2, null);
            return;
        }

        // A missing "result" field counts as 2; when present, the string is parsed as an integer.
        int result = 2; //標準エラー
        String resultStr = (String)dic.get("result");
        if(resultStr != null)
        {
            result = Integer.parseInt(resultStr);
        }
        String message = (String)dic.get("message");

        if(result != 0)
        {
        	getAllPagesResponce(null, result, message);
            return;
        }

        String version = (String)dic.get("version");
        // Only version "1.0" is accepted. For example, result "0" with version "1.1" reports
        // (null, 0, message), so result 0 alone does not mean a list came back.
        if(version == null || !(version.equals("1.0")))
        {
        	getAllPagesResponce(null, result, message);
            return;
        }

        List<Object> pages = (List<Object>)dic.get("pages");
        List<Object> retPageDicArray = parseData(pages);
        if (retPageDicArray == null) {
        	getAllPagesResponce(null, result, message);
        	return;
        }

        getAllPagesResponce(retPageDicArray, result, message);
    }

	/**
	 * The returned list always starts with a store index entry. If pages is missing or empty, that
	 * entry has status PAGE_DATA_NOTHING and is the only one. Otherwise it has
	 * INDEX_DATA_COMPLETED, followed by one REQUESTING entry per page, with pageID, pageTitle,
	 * pageFormat and pageURL copied under g_ keys. Three pages give four entries. An element that
	 * is not a map makes the method return null.
	 */
	List<Object> parseData(List<Object> pages) {
		List<Object> retPageDicArray = new ArrayList<Object>();
		try {
	        if(pages == null || pages.size() == 0)
	        {
	        	Map<String, Object> pagedic = new HashMap<String, Object>();
	            pagedic.put("type", LbConstants.LbPageType.LbPageType_STORE);
	            pagedic.put("g_pageStatus", LbConstants.StorePageStatus.PAGE_DATA_NOTHING);
	            retPageDicArray.add(pagedic);
	            return retPageDicArray;
	        }
            // StoreIndexCellのデータ
            Map<String, Object> pagedic = new HashMap<String, Object>() {{
                put("type", LbConstants.LbPageType.LbPageType_STORE);
                put("g_pageStatus", LbConstants.StorePageStatus.INDEX_DATA_COMPLETED);
            }};
            retPageDicArray.add(pagedic);

            //倉庫ページ詳細のデータ
            for(Map<String, Object> page : (List<Map<String, Object>>)(List<?>)pages)
            {
                pagedic = new HashMap<String, Object>();
                pagedic.put("type", LbConstants.LbPageType.LbPageType_STORE);
                pagedic.put("g_pageStatus", LbConstants.StorePageStatus.PAGE_DATA_REQUESTING); //標準はまだリクエスト前
                pagedic.put("g_pageId", (String)page.get("pageID"));
                pagedic.put("g_pageTitle", (String)page.get("pageTitle"));
                pagedic.put("g_pageFormat", (String)page.get("pageFormat"));
                pagedic.put("g_pageURL", (String)page.get("pageURL"));
                retPageDicArray.add(pagedic);
            }

		} catch (Exception e) {
			CmLog.error(e, "[GetAllPages] :: parse ERROR.");
			return null;
		}

		return retPageDicArray;
	}

	/**
	 * Protected so a subclass can ask for another page type; the value goes straight into the
	 * query string.
	 */
	protected int getAllPagesType() {
		return 1;
	}

}
