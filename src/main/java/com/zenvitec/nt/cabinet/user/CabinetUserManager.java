/*
 * Keeps one lazily created shared instance that passes each user-management request to a new
 * CsDigitalCabinetUserManager. UpdateUserInfoCacheAsync stores the caller's callback and also
 * hands it to the update. callBack later forwards a response to the stored callback once and then
 * clears it. With no callback stored, a response is dropped. setCallbak replaces the stored
 * callback directly, and the dialog opener passes a callback that ignores its response.
 */
package com.zenvitec.nt.cabinet.user;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public final class CabinetUserManager {
    private ICsCloudServiceExecutorCallBack m_Callback=null;

    private static CabinetUserManager _instance = null;
    private CabinetUserManager() {

    }
    public static CabinetUserManager getInstance()
    {
        if (_instance == null) {
            _instance = new CabinetUserManager();
        }
        return _instance;
    }

	/*	ユーザー追加・選択ダイアログを開く	*/
    public void OpenCabinetUserDialog(FragmentActivity activity)
    {
        CsDigitalCabinetUserManager manager = new CsDigitalCabinetUserManager();
        manager.openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
                activity,
				new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(CsResponseBaseAbstract csResponse) {

					}
				}
		);
    }
	/*	デジタルキャビネットのユーザー情報キャッシュを非同期で更新	*/
	public void UpdateUserInfoCacheAsync(ICsCloudServiceExecutorCallBack callback,final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, Context context)
	{
		// Stored so that a response routed through callBack below also reaches this caller.
		m_Callback=callback;
		CsDigitalCabinetUserManager manager = new CsDigitalCabinetUserManager();
		manager.updateUserInfoCache(callback,userInteractionMode,context);
	}

	public void callBack(final CsResponseBaseAbstract csResponse)
	{
		if (m_Callback!=null)
		{
			m_Callback.callBack(csResponse);
			// Cleared after delivery, so a repeated response is ignored until setCallbak or
			// UpdateUserInfoCacheAsync stores a callback again.
			m_Callback=null;
		}
	}

	public void setCallbak(final ICsCloudServiceExecutorCallBack callback)
	{
		m_Callback=callback;
	}
}
