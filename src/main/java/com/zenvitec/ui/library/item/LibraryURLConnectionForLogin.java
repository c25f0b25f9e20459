/*
 * Logs in by POSTing an empty form to the login URL, then reports success or failure to the page
 * view. The NextRequest given at construction goes back unchanged with every reply, so the page
 * view can carry on with the step that needed the login. Success means the server's result parsed
 * to 0.
 */
package com.zenvitec.ui.library.item;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.network.NwHttpClient;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONObject;

public class LibraryURLConnectionForLogin extends LibraryURLConnectionBase {

    /**
     * Not read here except to hand back in loginResponce.
     */
    LibraryStorePageView.NextRequest m_nextRequest;

    public LibraryURLConnectionForLogin(LibraryStorePageView pageView, LibraryStorePageView.NextRequest nextRequest) {
    	super(pageView);
        m_nextRequest = nextRequest;
	}

    @Override
    protected String requestUrl() {
        return LbInAppPurchaseUtils.loginURL();
    }

    @Override
    protected Call createCall(String url) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        return (NwHttpClient.getClient()).newCall(new Request.Builder().url(url).post(bodyBuilder.build()).build());
    }

    /**
     * Drops the reply once destory has cleared the page view.
     */
    void loginResponce(boolean success, int result, String message){
    	if (m_pageView != null) {
    		m_pageView.loginResponce(success, m_nextRequest, result, message);
    	}
    }

    @Override
    protected void connectionDidFinishLoading(Map<String, Object> retMap) {
        if(retMap == null)
        {
            CmLog.debug("[Login] Not SuccessStatusCode...");
            loginResponce(false, -1, null);
            return;
        }
        else
        if((Boolean)retMap.get("error"))
        {
            CmLog.debug("[Login] Request FAILED!!");
            loginResponce(false, -1, (String)retMap.get("errorMessage"));
            return;
        }

        Map<String, Object> dic = null;
        String  jsonStr = (String)retMap.get("contents");

        try {
            JSONObject obj = new JSONObject(jsonStr);
            dic = CmJson.createMapFromJson(obj);

            CmLog.debug("[Login]responce============================================================");
            CmLog.debug(jsonStr);
            CmLog.debug("=================================================================================");
        }
        catch (Exception e)
        {
            // Unlike the page requests, an unparsable reply reports -1 here, not 2.
            CmLog.error(e, "[Login] JSON parse FAILED!!");
            loginResponce(false, -1, null);
            return;
        }

        int result = 2; //標準エラー
        String resultStr = (String)dic.get("result");
        if(resultStr != null)
        {
            result = Integer.parseInt(resultStr);
        }
        String message = (String)dic.get("message");

        // A missing "result" counts as 2, so it reports failure; only a parsed 0 counts as
        // success.
        loginResponce(result==0, result, message);
    }
}
