/*
 * Static helpers for the cabinet user account flow: they turn server error codes into localized
 * dialogs, gate the startup login prompt, toggle sync, build and parse SSO URLs, confirm password
 * resets, wipe local caches and queue operation logs. analiseCabinetUserError routes a response
 * either to a message dialog built by getCabinetUserErrorMessage or to the login page.
 * showLoginDlgWithAfterAction calls afterAction with false on each early exit. Past those exits it
 * configures the shared CsShowLoginDialogExecutor singleton around a synchronous user-info update
 * and then resets it. getSsoRequestURL and parseSsoResponse are paired through the same uuid, sent
 * out as the cooperation parameter and checked again when the response returns.
 */
package com.zenvitec.ui.cabinet.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.shareview.SdShareViewDocumentProxy;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.Map;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CabinetUserUtils {
    private static int[] convertKey = new int[] {
            R.string.Cabinet_User_Msg_Register_Failed_AddrOrPass, R.string.Cabinet_User_Disconnect_Error,
            R.string.Cabinet_User_Msg_Error_Login_Limit_Exeption,
            R.string.Cabinet_User_Msg_Register_Already, R.string.Cabinet_User_Msg_Not_Login_Exception,
            R.string.Cabinet_User_Msg_Register_Invalid_Email,
            R.string.Cabinet_User_Msg_Register_Input_Email,
            R.string.Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption,
    };
    /**
     * Matches convertKey by position, as the trailing comments show: entry i here is the alternate
     * message for entry i of convertKey, so both arrays must keep the same length and order.
     */
    private static int[] consumerMsgKey = new int[] {
            R.string.MMJID_CABINET_USER_MSG_REGISTER_FAILED_ADDRORPASS, // Cabinet_User_Msg_Register_Failed_AddrOrPass,
            R.string.MMJID_CABINET_USER_SYSOP_DISCONNECT_MSG2, // Cabinet_User_Disconnect_Error,
            R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_LOGIN, // Cabinet_User_Msg_Error_Login_Limit_Exeption,
            R.string.MMJID_CABINET_USER_MSG_REGISTER_ALREADY, // Cabinet_User_Msg_Register_Already,
            R.string.MMJID_CABINET_USER_MSG_NOT_LOGIN_EXCEPTION, // Cabinet_User_Msg_Not_Login_Exception,
            R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_EMAIL, // Cabinet_User_Msg_Register_Invalid_Email,
            R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL, // Cabinet_User_Msg_Register_Input_Email,
            R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_WITHDRAWAL, // Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption
    };

    private CabinetUserUtils() {
    }

    /**
     * Checks run in a fixed order. A null result becomes code 100, which falls to the general
     * error text. A maintenance flag shows the server's own message. Code 117 logs out with no
     * dialog. Any other code shows its message unless it is -200, and 106 or 159 then also open
     * the login page; for example, 159 first shows the logged-in-user-limit text and then opens
     * the login page.
     */
    public static void analiseCabinetUserError(FragmentActivity activity, CsResponseBaseAbstract result) {
        if (result == null) {
            // 不明なエラー
            showCabinetUserErrorAlertDialog(activity, 100);
        } else if (result.isUnderMaintenance) {
            // メンテナンス中
            CabinetUtils.showMsgDialog(activity, result.maintMessage);
        } else if (result.errorCode == 117) {
            LoginPageActivity.logoutWithClearPasscode(false);
        } else {
            if (result.errorCode != -200) {
                showCabinetUserErrorAlertDialog(activity, result.errorCode);
            }
            if (result.errorCode == 106 || result.errorCode == 159) {
                LoginPageActivity.showLoginPageWithoutLogout();
            }
        }
    }

    public static void showCabinetUserErrorAlertDialog(FragmentActivity activity, int errorID) {
        String message = getCabinetUserErrorMessage(activity, errorID);
        CabinetUtils.showMsgDialog(activity, message);
    }

    /**
     * Starts from the general error text and replaces it only for listed codes. -200, 100 and any
     * unlisted code, say 999, keep the general text. Some codes share one text: 109 and 110 both
     * map to the product-version message, and 141 and 142 both map to the locked-user message. The
     * context must be non-null because its resources resolve the final string.
     */
    public static String getCabinetUserErrorMessage(final Context context, final int errorID) {
        int id = R.string.Cabinet_User_Msg_General_Error;
        switch (errorID) {
        case -200:
            break;
        case -202:
            id = R.string.Cabinet_User_Msg_Register_Failed_AddrOrPass;
            break;
        case -101:
            id = R.string.Cabinet_User_Disconnect_Error;
            break;
        case -100:
            id = R.string.Cabinet_User_Msg_Network_Error;
            break;

        case 100:
            break;
        case 101:
            id = R.string.Cabinet_User_Msg_Unsupported_Version_Exception;
            break;
        case 103:
            id = R.string.Cabinet_User_Msg_Register_Invalid_Email;
            break;
        case 104:
            id = R.string.Cabinet_User_Msg_Register_Invalid_Password;
            break;
        case 106:
            id = R.string.Cabinet_User_Msg_Not_Login_Exception;
            break;
        case 107:
            id = R.string.Cabinet_User_Msg_Register_Already;
            break;
        case 108:
            id = R.string.Cabinet_User_Msg_Error_Invalid_Nickname;
            break;

        case 109:
        case 110:
            id = R.string.Cabinet_User_Msg_Error_Invalid_Productversion;
            break;
        case 113:
            id = R.string.Cabinet_User_Msg_Error_Access_Limit_Exeption;
            break;
        case 114:
            id = R.string.Cabinet_User_Msg_Error_Login_Limit_Exeption;
            break;
        case 117:
            id = R.string.Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption; // 解約済みユーザー
            break;
        case 121:
            id = R.string.Cabinet_User_Msg_Error_Invalid_New_Password;
            break;

        case 122:
            id = R.string.Cabinet_User_Msg_Too_New_ProductVersion;
            break;
        case 127:
            id = R.string.Cabinet_User_Msg_Not_Available_This_Account; // ユーザーロック中
            break;
        case 128:
            id = R.string.Cabinet_User_Msg_Server_Under_Maintenance; // メンテナンス中
            break;
        case 141:
        case 142:
            id = R.string.Cabinet_User_Msg_Error_Register_Invalid_LockUser; // 仮ユーザーロック中
            break;

        case 158:
            id = R.string.Cabinet_UserMsgInvalidDriveName; // ドライブ名が不正
            break;
        case 159:
            id = R.string.Cabinet_User_Msg_Logined_User_Limit_Over; // 同時ログインユーザー数超え
            break;

        case 150:
            id = R.string.CabinetSdGuestLimitOver_Msg;
            break;
        case 151:
            id = R.string.Cabinet_SdDriveMsgPermission;
            break;

        case 152:
            id = R.string.CabinetAnytimeLicenseInvalidException_Msg;
            break;
        case 153:
            id = R.string.CabinetAnytimeLicenseExpiredException_Msg;
            break;

        case 154:
            id = R.string.CabinetSdTrialCourseMaxDriveCount_Msg;
            break;
        case 155:
            id = R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text;
            break;
        case 156:
            id = R.string.Cabinet_SdParticipate_NotInvited_Msg_Error;
            break;

        case 222:
            id = R.string.Error_Msg_Class_Name_Already_Used;
            break;

        case 229:
            id = R.string.ForBiz_Msg_Invalid_License;
            break;
        case 233:
            id = R.string.ForBiz_Msg_Invalid_IpAddress;
            break;
        }

        id = convertConsumerMessage(id);
        return context.getResources().getString(id);
    }

    /**
     * Returns the id unchanged, so the resource chosen by the switch goes straight to getString.
     */
    private static int  convertConsumerMessage(int id) {
        return id;
    }

    /**
     * Linear search that returns the index of the first match in convertKey, or -1 when the id is
     * not present.
     */
    private static int checkConvertKey(final int id) {
        int count = convertKey.length;
        for (int i = 0; i < count; i++) {
            if (convertKey[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The address must be non-null because length is read directly. An empty address shows the
     * change-password prompt and returns false; any non-empty address passes with no format check
     * here.
     */
    public static boolean isCheckForgotPassword(FragmentActivity activity, String address) {

        if (address.length() <= 0) {

            Resources resource = activity.getResources();
            String message = resource.getString(R.string.SystemOption_Msg_CabinetUser_ChangePassword_1);
            CabinetUtils.showMsgDialog(activity, message);
            return false;
        }
        return true;
    }
    /**
     * The same fragment tag is used for both the web preview and the offline alert, so while
     * either is showing, a second call returns at once instead of stacking another dialog.
     */
    public static void jumpURL(FragmentManager fragmentManager, FragmentActivity activity, final String setkey, final int msgid) {
        if (fragmentManager.findFragmentByTag("SystemOption_AboutUs") != null) {
            return;
        }
        // 3: オフライン
        if (NtSysInfoManager.GetState() != 3) {
            // The URL is looked up from system info by setkey. When it is null or empty, nothing
            // is shown and no alert explains it.
            final String url_setting = NtSysInfoManager.GetStringData(setkey);
            if (url_setting != null && url_setting.length() > 0) {
                PreviewView previewView = new PreviewView();
                previewView.setHeaderButton(true);
                previewView.setTitle(msgid);
                previewView.setUrl(url_setting);
                previewView.show(fragmentManager, "SystemOption_AboutUs");
            }
        } else {
            AlertDialog.Builder dialog = CmUtils.createAlertDialog(activity);
            final Resources res = activity.getResources();
            dialog.setTitle(res.getString(msgid));
            dialog.setMessage(res.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
            dialog.setPositiveButton(res.getString(R.string.Msg_OK), null);
            UiAlertDialog aleatDialog = new UiAlertDialog(dialog);
            aleatDialog.show(fragmentManager, "SystemOption_AboutUs");
        }
    }

    // ログインダイヤログを表示し、ログインが成功するかキャンセルを通じて、afterActionにactionコールバック.
    public static void showLoginDlgWithAfterAction(final ICabinetUserAction afterAction, final FragmentActivity startupActivity) {
        // With no callback there is nothing to report back to, so the method does nothing at all.
        if (afterAction == null) {
            return;
        }

        if (startupActivity == null) {// activityがない場合はログインダイヤログを表示しない
            afterAction.action(false);
            return;
        }

        // A free user (type 4) never gets the login prompt. If the setup flag has not been set
        // yet, sync is switched on for that user first, and the callback still receives false.
        NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // 4: フリーユーザー
        if ((userInfo != null) && (userInfo.userType == 4)) {
            if ( ntUserDefaults.getBoolValue("isMMJIDSetupFinished", false) == false ) { // ZenviTec ID未設定の場合は同期を有効にする
                CabinetUserUtils.updateUserInfoUseSync(true);
            }

            afterAction.action(false);
            return;
        }
        // 起動時に一度ログインを促すが、それに失敗し、もう一度促さない選択した場合
        if (ntUserDefaults.getBoolValue("ZenviTec_ID_Guide_Hide", false)) {
            // Honors the stored choice to stop showing the guide after an earlier failed prompt.
            afterAction.action(false);
            return;
        }

        // 通信不可能な場合、ログインダイヤログを表示しない
        if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
            afterAction.action(false);
            return;
        }

        // メンテナンスチェックする
        CsGetMaintenanceInfoResponse maintenanceInfoRes = CsCloudService.executeGetMaitenanceInfoWitParams(new CsGetMaintenanceInfoParam(false));
        // The maintenance query is a blocking server call. A null response, an under-maintenance
        // flag or error code -100 all end with action(false), so the prompt is shown only when the
        // server answers normally.
        if (maintenanceInfoRes != null) {
            if (maintenanceInfoRes != null) {
                if (maintenanceInfoRes.isUnderMaintenance) {
                    // メンテナンス中
                    afterAction.action(false);
                    return;
                } else {
                    if (maintenanceInfoRes.errorCode == -100) {
                        // 通信不可能
                        afterAction.action(false);
                        return;
                    }
                }
            }
        } else {
            // サーバーに接続できない（メンテナンス中 or サーバーtimeout）
            afterAction.action(false);
            return;
        }

        // The executor is a shared singleton. The callback and startup mode are set before the
        // update so any login dialog raised during it uses them.
        CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
        executor.setAfterAction(afterAction);
        executor.setStartupMode(true);

        CsDigitalCabinetUserManager manager = new CsDigitalCabinetUserManager();
        // The resets below run only after this call returns. They stop later, unrelated login
        // dialogs from inheriting this callback and startup mode.
        manager.updateUserInfoCacheSync(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING);

        executor.setAfterAction(null);
        executor.setStartupMode(false);
    }

    /**
     * Returns true regardless of the stored useSync value on the user info.
     */
    public static boolean isUseSync() {
        return true;
    }

    /**
     * Does nothing when no user info is stored. Otherwise it saves the new flag and refreshes the
     * sync button, but only when the current activity implements CabinetActivityInterface.
     */
    public static void updateUserInfoUseSync(final boolean isSync) {
        CsDCUserInfoSettings dcUserInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = dcUserInfoSettings.getUserInfo();

        if (userInfo == null) {
            return;
        }

        userInfo.useSync = isSync;
        dcUserInfoSettings.updateUserInfoForSettings(userInfo);
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
        if (activity != null) {
            if (activity instanceof CabinetActivityInterface) {
                MainActivity.refreshSyncButton(activity);
            }
        }

        // Turning sync off removes drive data downloaded from the cloud and reloads every view.
        // Turning it on removes nothing.
        if (isSync == false) {
            // 同期しないユーザー用に、クラウドから落としてきたデータを削除
            CabinetUtils.clearAllDrive(true);
            CabinetUtils.reloadAllView(activity);
        }
    }
    /**
     * The root server is inserted directly in front of "sso/", so its value must already end with
     * a path separator. For example, root R, type Google and uuid U give R +
     * "sso/oidcidpinfo?authentication=Google&cooperation=U".
     */
    private static final String MMJ_SSO_REQUEST_URL_FORMAT = "%ssso/oidcidpinfo?authentication=%s&cooperation=%s";
    private static final String MMJ_SSO_OIDC_SUCCESS_PREFIX = "mmjsso://oidcsuccess?";
    private static final String MMJ_SSO_OIDC_KEY_COOPERATION = "cooperation";
    private static final String MMJ_SSO_OIDC_KEY_CODE = "code";
    private static final String MMJ_SSO_TYPE_STRING_GOOGLE = "Google";
    private static final String MMJ_SSO_TYPE_STRING_MICROSOFT = "Microsoft";

    /**
     * サーバーへSSO用のHTTPリクエストURLを取得する。
     *
     * @param ssoType SSO種別
     * @param uuid UUID
     * @return SSOリクエストURL
     */
    public static String getSsoRequestURL(SsoType ssoType, final String uuid) {
        // A null uuid returns null before the type is examined.
        if (uuid == null) {
            return null;
        }

        String requestURL = null;
        String authentication;
        // A null ssoType makes the switch throw NullPointerException. Any enum value other than
        // the two shown returns null.
        switch (ssoType) {
            case SSO_TYPE_GOOGLE: {
                authentication = MMJ_SSO_TYPE_STRING_GOOGLE;
                break;
            }
            case SSO_TYPE_MICROSOFT: {
                authentication = MMJ_SSO_TYPE_STRING_MICROSOFT;
                break;
            }
            default: {
                return null;
            }
        }

        requestURL = String.format(MMJ_SSO_REQUEST_URL_FORMAT, CsCloudServiceContext.getInstance().getRootServer(), authentication, uuid);
        return requestURL;
    }

    /**
     * サーバーからのSSO用HTTPレスポンスを解析する。
     *
     * @param responseURI レスポンスURI
     * @param uuid UUID
     * @return OIDC Authorization Codeを取得できたらそれ、取得できなければnull
     */
    public static String parseSsoResponse(String responseURI, final String uuid) {
        // Either argument being null yields null, and the same holds for every failed check below.
        if (responseURI == null || uuid == null) {
            return null;
        }

        // 先頭文字チェック
        if (responseURI.startsWith(MMJ_SSO_OIDC_SUCCESS_PREFIX) == false) {
            return null;
        }

        String queryPart = responseURI.substring(MMJ_SSO_OIDC_SUCCESS_PREFIX.length());
        Map<String, String> paramMap = CmUtils.parseURLQuery(queryPart);

        // uuid比較
        if (paramMap.containsKey(MMJ_SSO_OIDC_KEY_COOPERATION) == false || paramMap.get(MMJ_SSO_OIDC_KEY_COOPERATION).equals(uuid) == false) {
            return null;
        }

        // Even with a matching uuid, a response without a code parameter gives null.
        if (paramMap.containsKey(MMJ_SSO_OIDC_KEY_CODE) == false) {
            return null;
        }

        return paramMap.get(MMJ_SSO_OIDC_KEY_CODE);
    }

    /**
     * Empty input and input that fails the mail-address check each show their own alert and return
     * without touching the listener. Only a valid address reaches the yes/no dialog.
     */
    public static void forgetPassword(final String address, final FragmentActivity ac, final OnSuccessListener listener) {
        if (address == null || address.length() == 0) {
            // 未入力時
            CmUtils.confirmDialog(ac, R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL, 0, null);
            return;
        }

        // 文字種のチェック
        if (UserManagement.isMailaddress(address) == false) {
            // 不正文字がある
            CmUtils.confirmDialog(ac, R.string.MMJID_ALERT_NOT_SET_METAMOJIID, 0, null);
            return;
        }

        // パスワード再設定のための確認メッセージ
        CmUtils.yesNoDialog(ac, R.string.CabinetUserPasswordResetConfirmMessage, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On the positive button the address is checked again, which passes
                        // because it is already non-empty, and onSuccess fires. Any other button
                        // calls onClose. The listener must be non-null by the time a button is
                        // pressed.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (isCheckForgotPassword(ac, address)) {
                                listener.onSuccess();
                            }
                        } else {
                            listener.onClose();
                        }
                    }
                }, true);
    }
    /**
     * Every cleanup step runs inside a single try. An exception in one step skips all later steps
     * and is only logged, so the order decides which caches survive a failure.
     */
    public static void WipeLocalCache() {
        try {
            // 最終アクセスフォルダをクリア
            FolderTreeViewFragment.resetCurrentFolder();

            // クラウドにあるドライブ情報
            CabinetUtils.clearAllDrive(false);

            // share viewのローカルコピーを破棄する
            SdShareViewDocumentProxy.removeCachesDir();

            // 破棄したプライベートドライブのクリーンアップ
            SdPrivateDriveManager.getInstance().clearnupDiscardedPrivateDrives();
            // ドライブグループをクリア
            DvmDriveManager.getInstance().saveDriveGroupsInfo(null);
            // 各ドライブのデータをクリア
            DvmDriveManager.getInstance().clearnupDiscardedDrives();
            // 端末内（ストレージ上の）リソースデータ
            LbLibraryItemManager.getInstance().handleItemsForLogout();

            // MediaObject をクラウドへアップロードするためのリスト
            MediaUploadManager.SharedInstance().clearNeedsUploadDatas();
            // Both upload managers keep their own pending lists, so each one is cleared
            // separately.
            MediaUploadManager2.SharedInstance().clearNeedsUploadDatas();
            VcUtil.clearCache();

            // 動画ファイルの情報をクリア
            VfVideoFileManager.getInstance().cleanOnLogout();
        } catch (Exception e) {
            CmLog.error(e);
        }
    }
    /**
     * Does nothing unless the InspectionLog feature is available. With the feature on, the entry
     * is always queued locally. It is sent only when the network is available at this moment;
     * otherwise it waits in the queue for a later send.
     */
    public static void logOperation(int apiNo, String detail) {
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.InspectionLog)) {

            // APIの操作ログをログキューに登録
            DvmUtil.logOperation(apiNo, detail);

            // ネットワークが使える場合に、ログキューをサーバーに送る
            if (LbInAppPurchaseUtils.isNetworkAvailable()) {
                // The send runs on a background task so that network I/O stays off the caller's
                // thread.
                CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // ログキューに追加した操作ログをサーバーへ送信する
                        DvmUtil.sendOperationLog();
                    }
                }, null, null);
            }
        }
    }
    /**
     * Callbacks for forgetPassword: onSuccess after the reset is confirmed with a valid address,
     * onClose when the confirmation is answered with any other button.
     */
    public interface OnSuccessListener {
        void onSuccess();
        void onClose();
    }
}
