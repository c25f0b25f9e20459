/*
 * Posts a URL-encoded form login to the tool endpoint, sending email, one secret, company ID,
 * locale and time zone. sendRequest returns false if email or companyId is missing, or if both
 * secrets are. It builds the URL through baseURLForMMJEditor2 and returns the inherited
 * postRequest result; it never reads device info.
 */
package com.zenvitec.ns.service;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForToolLogin extends NsCollaboURLConnection {
    public String email;
    public String password;
    public String qwd;
    public String companyId;

    public NsCollaboURLConnectionForToolLogin (NsCollaboBgTaskBase bgTask) {
        super(bgTask);
    }

    @Override
    public boolean sendRequest() {
        if (email == null) {
            return false;
        }
        if (password == null && qwd == null) {
            return false;
        }
        if (companyId == null) {
            return false;
        }

        // URLの準備.
        String urlStr = baseURLForMMJEditor2("mmjeditor2/CosmosToolLogin");

        // A plain form body is used here rather than multipart, and each value is added as is with
        // no JSON wrapper.
        FormBody.Builder formBuilder = new FormBody.Builder();

        formBuilder.add("email",  email);
        // Exactly one secret field is sent: qwd when it is set, otherwise password.
        if (qwd == null) {
            formBuilder.add("password",  password);
        } else {
            formBuilder.add("qwd",  qwd);
        }
        formBuilder.add("companyID", companyId);
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
        formBuilder.add("locale", locale);
        formBuilder.add("timezone",  LbInAppPurchaseUtils.systemTimeZone());

        RequestBody requestBody = formBuilder.build();

        return postRequest(urlStr, requestBody);
    }
}
