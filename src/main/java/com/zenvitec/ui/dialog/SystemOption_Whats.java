/*
 * Shows an "about" dialog whose three buttons open the terms, privacy and company pages. Each
 * creation starts an asynchronous system-info refresh. jumpURL looks up each page's address in
 * that system info and opens it in a PreviewView, or shows an offline alert. Both windows use one
 * fragment tag, so only one can be open at a time.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiButton;

/**
 * What's についての設定ダイアログ
 */
public class SystemOption_Whats extends UiDialog {

	/**
	 * ダイアログを生成する。
	 *
	 * @param[in]    savedInstanceState    バンドルデータ
	 * @return ダイアログ
	 */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // コントロールの定義
        mViewId = R.layout.dialog_systemoption_whats;
        // Only the back button is shown; there is no done, cancel or close.
        mTitleId = R.string.MMJID_INFO_DLG_ABOUT_BTN;
        mDone = false;
        mCancel = false;
        mBack = true;
        mClose = false;
        // ダイアログを生成する
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // 利用規約
        UiButton btnTerm = (UiButton) dialog.findViewById(R.id.button_cabinetuser_term);
        // Buttons missing from the layout are skipped and get no listener.
        if (btnTerm != null) {
        	btnTerm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	jumpURL("tos", R.string.Cabinet_User_Button_Title_Term);
                }
            });
        }

        // プライバシーポリシー
        UiButton btnPrivacy = (UiButton) dialog.findViewById(R.id.button_cabinetuser_privacy);
        if (btnPrivacy != null) {
        	btnPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	jumpURL("privacy", R.string.Cabinet_User_Privacy);
                }
            });
        }

        // 会社情報
        UiButton btnAboutUs = (UiButton) dialog.findViewById(R.id.button_cabinetuser_aboutus);
        if (btnAboutUs != null) {
        	btnAboutUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	jumpURL("about", R.string.Cabinet_User_Button_Title_AboutUs);
                }
            });
        }

    	// システム情報の取得を毎回開始する。
    	NtSysInfoManager.updateStateAsync();

        // 状態の復元
        restoreInstanceStateIfAvailable(dialog);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * ＯＫが押された場合に呼ばれる。
     * @param[in]    view    ダイアログを構成するViewのインスタンス
     */
    @Override
    public void onDone(View view) {

        super.onDone(view);
    }

    /**
     * キャンセルが押された場合に呼ばれる。
     * @param[in]    view    ダイアログを構成するViewのインスタンス
     */
    @Override
    public void onCancel(View view) {

        super.onCancel(view);
    }
    
    /***
     * 指定された種類のWebページを開く。オフライン時はメッセージを表示する。
     */
    private void jumpURL(String kind, int kindTitle) {
    	
		FragmentManager fragMgr = getFragmentManager();
    	
    	// If a page or offline alert is already showing under the shared tag, the tap is ignored,
    	// which blocks double opens.
    	Fragment fragOld = fragMgr.findFragmentByTag("SystemOption_AboutUs");
		if(fragOld != null){
			return;
		}

    	// State 3 is treated as offline; in any other state the address comes from the system info
    	// by kind, for example "tos" for the terms button.
    	if(NtSysInfoManager.GetState() != 3){
    		String strUrl = NtSysInfoManager.GetStringData(kind);

    		// A null or empty address, for example before the system info has loaded, opens
    		// nothing and shows no message.
    		if(strUrl != null && strUrl.length() > 0){
				PreviewView wv = new PreviewView();
				wv.setHeaderButton(true);
				wv.setTitle(kindTitle);				
				wv.setUrl(strUrl);
				wv.show(fragMgr, "SystemOption_AboutUs");
    		}
    	}
    	else{
    		// オフライン時
    		AlertDialog.Builder ad = CmUtils.createAlertDialog(getActivity());
    		Resources res = getResources();
    		ad.setTitle(res.getString(kindTitle));
    		ad.setMessage(res.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
    		ad.setPositiveButton(res.getString(R.string.Msg_OK), null);
			// The alert is shown under the same tag as the page view, so further taps are ignored
			// until it is dismissed.
			UiAlertDialog fragAd = new UiAlertDialog(ad);
			fragAd.show(fragMgr, "SystemOption_AboutUs");
    	}
    }
}
