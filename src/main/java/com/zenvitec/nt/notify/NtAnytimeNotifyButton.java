/*
 * Provides an action-bar button whose image reflects editor collaboration mode and a
 * pending-notice flag, and static handlers for the entries of its menu and command set. The
 * handlers look up data by key in NtSysInfoManager, which they treat as a URL opened in a browser
 * or a PreviewView. When NtSysInfoManager reports state 3 they show an offline message instead.
 * Menu builders add an item only when its key has non-empty data. handlePopupCommand and
 * handleCommandExec send their commands to the same static handlers. openweb builds a login URL
 * from cloud host and user settings and opens it on the UI thread.
 */
package com.zenvitec.nt.notify;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.ActionBarButton;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.ContactUs;
import com.zenvitec.ui.dialog.PreviewView;

import java.util.ArrayList;

public class NtAnytimeNotifyButton extends ActionBarButton {

	/**
	 * The order is what the index math relies on: 0 normal, 1 normal with notice, 2 collaboration,
	 * 3 collaboration with notice.
	 */
	final int[] _bar_btn = {
        R.drawable.bar_btn_menu,
        R.drawable.bar_btn_menu_i,
        R.drawable.bar_btn_menu_share,
        R.drawable.bar_btn_menu_i_share
	};
	
	/**
	 * Kept so updateImage can tell whether the button sits in an EditorActivity.
	 */
	Context _context = null;

	public NtAnytimeNotifyButton(Context context) {
		super(context);
        this._context = context;

	}

	public NtAnytimeNotifyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        this._context = context;
	}

    void makeManual(ArrayList<UiMenuItem> items){

        // Added only when the "manual" key has non-empty data.
        if(menuEnabled("manual")) {
            UiMenuItem item = new UiMenuItem
            (PopupCommand.MENU_MANUAL, null, R.string.Menu_Manual, R.drawable.menu_anytime_about_manual, R.drawable.menu_anytime_about_manual);
            items.add(item);
        }
    }

    /**
     * Items are appended in this order, support then "supen", and each is gated on its own key.
     */
    void setMenus(ArrayList<UiMenuItem> items) {
        // サポート
        if(menuEnabled("support")) {
            UiMenuItem itemSupport = new UiMenuItem
                (PopupCommand.MENU_SUPPORT, null, R.string.Menu_Support,  R.drawable.menu_anytime_support_n, R.drawable.menu_anytime_support_n);
            items.add(itemSupport);
        }

        // SuPen
        if(menuEnabled("supen")) {
            UiMenuItem itemSuPen = new UiMenuItem
            (PopupCommand.MENU_SUPEN, null, R.string.Menu_SuPen,  R.drawable.menu_anytime_supen_n, R.drawable.menu_anytime_supen_n);
            items.add(itemSuPen);
        }

    }

	/**
	 * The dialog title is the fixed offline string, and the resource id supplies the body. It is
	 * shown on whichever activity is current.
	 */
	public static void showOfflineMsg(Context context, int id){
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		String multiTxt = context.getResources().getString(id);
		CmUtils.confirmDialog
        (activity, 
         context.getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline), 
         multiTxt, null);
	}

    protected void updateImage(){

    	// エディタで共有モード中なら共有用の画像を使う
    	int indx = 0;
        boolean logined = false;
        // The collaboration image base (2) is chosen only inside an EditorActivity whose manager
        // reports isCollabo and COLLABO mode; every other case uses 0.
        if(_context instanceof EditorActivity){
        	NsCollaboManager manager = NsCollaboManager.getInstance();
        	if(manager != null) {
        		logined = manager.isCollabo();
        		if( logined && manager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO ){
        			indx = 2;
        		}else{
        			indx = 0;
        		}
        	}else{
           		indx = 0;
        	}
        }else{
        	indx = 0;
        }

        int resid = _bar_btn[indx];
        // The notice flag moves to the next image. For example, collaboration with a notice gives
        // 2, then 3.
        if(NtSysInfoManager.existNotifyFlag()) resid = _bar_btn[++indx];
        setImageResource(resid);
        invalidate();
    }

    public static boolean menuEnabled(final String dicKey) {
    	// Asks for a refresh on every call, then tests the key's data. Null or empty data disables
    	// the entry.
    	NtSysInfoManager.updateStateAsync();

        String jsonData = NtSysInfoManager.GetStringData(dicKey);
        return (jsonData != null && jsonData.length() > 0);
    }

    /**
     * Returns false for commands it doesn't list, so the caller can handle them.
     */
    public boolean  handlePopupCommand(final FragmentActivity act, PopupCommand popupCommand) {

    	if(popupCommand == PopupCommand.MENU_NOTICE) {				// お知らせ
            handleNotify(act);
        }
        else if (popupCommand == PopupCommand.MENU_ADDONSTORE) {	// アドオンストア
            handleAddonStore(act);
        }
        else if (popupCommand == PopupCommand.MENU_MANUAL) {		// 取り扱い説明書
            showURLByBrowserWithDicKey(act, "manual", R.string.Menu_Manual);
        }
        else if(popupCommand == PopupCommand.MENU_SUPPORT) {		// サポート
            showURLByBrowserWithDicKey(act, "support", R.string.Menu_Support);
        }
        else if(popupCommand == PopupCommand.MENU_SUPEN) {			// SuPen
            showURLByBrowserWithDicKey(act, "supen", R.string.Menu_SuPen);
        }
        else if(popupCommand == PopupCommand.MENU_CONTACTUS) {		// お問い合わせ
            handleContactUs(act);
        } else {
        	return false;
        }
        return true;
    }

    /**
     * Commands not listed are ignored silently.
     */
    public static void handleCommandExec(final FragmentActivity act, NtCommand ptb) {
    	if(ptb == NtCommand.CMD_LOOK_NOTIFY) {			// お知らせ
            handleNotify(act);
        }
        else if (ptb == NtCommand.CMD_LOOK_STORE) {		// アドオンストア
            handleAddonStore(act);
        }
        else if (ptb == NtCommand.CMD_LOOK_MANUAL) {		// 取り扱い説明書
            showURLByBrowserWithDicKey(act, "manual", R.string.Menu_Manual);
        }
        else if(ptb == NtCommand.CMD_LOOK_SUPPORT) {		// サポート
            showURLByBrowserWithDicKey(act, "support", R.string.Menu_Support);
        }
        else if(ptb == NtCommand.CMD_LOOK_SUPEN) {		// SuPen
            showURLByBrowserWithDicKey(act, "supen", R.string.Menu_SuPen);
        }
        else if(ptb == NtCommand.CMD_LOOK_LEGAL_NOTICES) {	// 著作権表示
            String tag = "SystemOption_LegalNotices";
            // Skips if a fragment with this tag is already present, so repeated taps don't stack a
            // second view.
            if(act.getFragmentManager().findFragmentByTag(tag) != null) return;
            PreviewView previewView = new PreviewView();
            previewView.setHeaderButton(true);
            previewView.setTitle(R.string.SystemOption_LegalNotices);
            previewView.setUrl("file:///android_asset/webview/LegalNotices.html");
            previewView.show(act.getSupportFragmentManager(), tag);
        }
    }

    public static void handleAddonStore(FragmentActivity act) {
    }

	public static void handleNotify(FragmentActivity act) {

        // 3: オフライン
        if(NtSysInfoManager.GetState() != 3){
        	// Passing -1 leaves the preview untitled, because showPreviewViewWithDicKey sets a
        	// title only for ids above zero. After showing it, the notice flag is cleared and the
        	// editor's indicator is refreshed.
        	showPreviewViewWithDicKey(act, "notify", -1);
	        NtSysInfoManager.clearNotifyFlag();
	        if(act instanceof EditorActivity){
	        	((EditorActivity)act).getFxmanager().updateNotify();
	        }
        }
        else {
        	showOfflineMsg(act, R.string.Menu_Notice);
        }
	}

	void handleContactUs(FragmentActivity act) {
	    // The ja locale gets the in-app ContactUs dialog, with the same duplicate-tag check as
	    // above. Other locales open the URL from the ContactUs_URL resource.
	    if(NtLocaleUtils.getCurrentLocale().equals(NtLocale.ja)) {
            final String tag = "ContactUs";
            if(act.getFragmentManager().findFragmentByTag(tag) != null) return;
	        ContactUs contactUs = new ContactUs();
            contactUs.show(act.getSupportFragmentManager(), tag);
	    } else {
            Uri uri  = Uri.parse(act.getResources().getString(R.string.ContactUs_URL));
	        act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	    }
	}

    public static void showURLByBrowserWithDicKey(FragmentActivity act, final String dicKey, int menuSupportResId) {
        // URL取得
        if(NtSysInfoManager.GetState() != 3) {
            // The key's stored data string is parsed directly as the URL to view.
            Uri uri = Uri.parse(NtSysInfoManager.GetStringData(dicKey));
            act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        else {
            showOfflineMsg(act, menuSupportResId);
        }
    }
    
    static void showPreviewViewWithDicKey(FragmentActivity act, final String dicKey, int titleResourceKey) {
    	if(NtSysInfoManager.GetState() != 3) {
            String url = NtSysInfoManager.GetStringData(dicKey);
            PreviewView previewView = new PreviewView();
            if(titleResourceKey > 0) previewView.setTitle(titleResourceKey);
            previewView.setUrl(url);
            // The key doubles as the fragment tag.
            previewView.show(act.getSupportFragmentManager(), dicKey);
        }
        else {
            showOfflineMsg(act, titleResourceKey);
        }
    }

    public void updateBtnImage() {
    	updateImage();
	}

    /**
     * The path segment is combined with the cloud host and language in openweb.
     */
    public static void openAdminWeb(){
        openweb("mmjeditor2/usradm/");
    }
    public static void openShareCordinator() {
        openweb("mmjCloudWeb/mypage/");
    }

    private static void openweb(String command){
        CsDCUserInfo _userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Any locale other than ja falls back to "en".
        String lang = (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) ? "ja":"en";

        // Builds host + command + lang + "/login.html?cuid=…&uuid=…". For example, host "H/",
        // command "mmjCloudWeb/mypage/", lang "en", coLoginId "C" and loginName "U" give
        // "H/mmjCloudWeb/mypage/en/login.html?cuid=C&uuid=U".
        final String url = String.format("%s%s%s/login.html?cuid=%s&uuid=%s",
                CsCloudServiceContext.getInstance().getRestHost(),
                command,
                lang,
                _userInfo.coLoginId,
                _userInfo.loginName
        );
        try{
            // The activity is looked up when the runnable runs, and nothing is opened if none is
            // current. Exceptions raised while posting are logged.
            CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    if(activity != null){
                        activity.startActivity(intent);
                    }
                }
            });
        }catch(Exception e){
            CmLog.error(e);
        }
    }
}
