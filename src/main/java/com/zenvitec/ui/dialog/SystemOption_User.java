/*
 * Builds the cloud account settings dialog, which holds a use-cloud switch, an auto-sync switch, a
 * cellular switch, a sync-interval radio group, plan, usage and expiry texts, and recalc and
 * upgrade buttons. onCreateDialog finds the views and starts almost every control disabled or
 * hidden, then fills them from the saved bundle or from the stored user info. For user types 2 or
 * 4 it starts an asynchronous user-info refresh, and its callback runs updateUserInfo on the UI
 * thread to enable or reveal controls by account type and feature availability. Switch listeners
 * copy choices into fields that onSaveInstanceState keeps across recreation, and onDone writes the
 * choices back into the stored user info.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetStorageUsageParam;
import com.zenvitec.cs.dc.response.CsGetStorageUsageResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCPremiumUserAutoSyncInterval;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

/**
 * 環境設定：ＤＣユーザ情報
 */
public class SystemOption_User extends UiDialog {

    /** ログ識別子 */
    public static String TAG = "SystemOptionUser";

    /** 自分自身のインスタンス */
    private static SystemOption_User _instance;
    SystemOption_User _this;

    // Dialog のviewIdに紐ずくviewのインスタンス変数
    private UiTextView m_useCloudLabel;
	private UiSwitch m_useCloud;
    private UiTextView m_autoSyncIntervalLabel;
    private UiSwitch m_cellular;
    private UiTextView m_cellularLabel;

    private UiSwitch m_autoSync;
	private UiTextView m_autoSyncLabel;
	private UiRadioGroup m_autoSyncIntervalGroup;
	private View m_autoSyncIntervalControls;

	private UiTextView m_expires;
	private View m_expiresGroup;

    private UiTextView m_course;
    private UiTextView m_accountspec;
    private UiButton m_buttonRecalc;
    private UiButton m_buttonUpgrade;
    // システム設定の値を保持しておく

    private boolean _isReadFlg;
	/**
	 * These mirror the switch and interval state so that onSaveInstanceState can store them; they
	 * are overwritten from the stored user info on a fresh creation.
	 */
	private boolean _autoSync;
	private boolean _cellular;
	private double _autoSyncInterval;

    /**
     * Bundle keys written in onSaveInstanceState and read back at the top of onCreateDialog.
     */
    private static String TAG_ISREADFLG = "tag_isReadFlg";
    private static String TAG_AUTOSYNC = "tag_autoSync";
    private static String TAG_CELLULAR = "tag_cellular";
    private static String TAG_AUTOSYNCINTERVAL = "tag_autoSyncInterval";

    /** キャンセル判定 **/
    private boolean _cancel = false;

    /**
     * コンストラクタ
     */
    public SystemOption_User () {
        // Each new dialog becomes the one getInstance returns, which is how GetUserInfoCallback
        // reaches the live dialog's activity.
        _instance = this;
    }

    /**
     * 自分自身のインスタンスを取得する。インスタンスが生成されていない場合は新しく生成する。
     *
     * @return 生成されたSystemOption_Userオブジェクト
     */
    public static SystemOption_User getInstance() {
        // If no dialog is live, for example after onDismiss, this returns a new instance that has
        // not been shown.
        if(_instance == null) { _instance = new SystemOption_User(); }
        return _instance;
    }

    /**
     * ダイアログが閉じられる際に呼び出される。
     *
     * @param[in]    dialog    DialogInterface
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // Clearing the instance means a later getInstance creates a fresh dialog instead of
        // returning the dismissed one.
        _instance = null;
    }

    /**
     * ダイアログを生成する。onCreateView または onCreateDialog
     * が最初に呼ばれる。どちらを使用する
     * ケースも同じ処理が行える。そのCreate メソッドは、
     * 戻り値の型が異なる
     * ので下位クラスで呼び分けるようにした。
     * ここで実装されているメソッドは、ダイアログ
     * のレイアウトを決定すること、ならびにイベントリスナを設定すること
     * を行う。
     *
     * @param[in]    savedInstanceState    バンドルデータ
     * @return ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On first creation the bundle is null, so the fields keep their defaults (false and 0)
        // and _isReadFlg stays false.
        if (savedInstanceState != null) {
        	_isReadFlg   = savedInstanceState.getBoolean(TAG_ISREADFLG);
            _autoSync = savedInstanceState.getBoolean(TAG_AUTOSYNC);
            _cellular = savedInstanceState.getBoolean(TAG_CELLULAR);
            _autoSyncInterval = savedInstanceState.getDouble(TAG_AUTOSYNCINTERVAL);
        }

        // Sets the layout, the title and which header buttons the base dialog builds: done and
        // back are shown, cancel and close are not.
        mViewId = R.layout.dialog_systemoption_user;
        mTitleId = R.string.SystemOption_DigitalCabinet;
        mDone = true;
        mCancel = false;
        mBack = true;
        mClose = false;

        _this = this;

        // The flag is reset before the base class builds the dialog, so the early return below
        // only happens if _cancel is set during that build.
        _cancel = false;

        // ダイアログを生成する
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(_cancel){
			return dialog;
		}
        // コントロールファインド
		m_useCloudLabel = (UiTextView) dialog.findViewById(R.id.textview_useCloud);
		// The use-cloud switch and its label start disabled and unchecked, and only updateUserInfo
		// can enable them.
		if (m_useCloudLabel != null) {
			m_useCloudLabel.setEnabled(false);
		}
        m_useCloud = (UiSwitch) dialog.findViewById(R.id.switch_useCloud);
        if (m_useCloud != null) {
            m_useCloud.setChecked(false);
            m_useCloud.setEnabled(false);
            m_useCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Turning cloud use on or off enables or disables the auto-sync switch, and
					// through it the interval and cellular controls.
					updateSyncEtcEnable(isChecked);
				}
            	
            });
        }

        boolean isCellular = false;
        if(_isReadFlg){
        	isCellular = _cellular;
        }
        m_cellular = (UiSwitch) dialog.findViewById(R.id.switch_autosync_cellular);
        if (m_cellular != null) {
            m_cellular.setChecked(isCellular);
            m_cellular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Keeps _cellular in step with the switch so the choice survives recreation.
					_cellular = isChecked;
				}
            	
            });
        }
        
        m_cellularLabel = (UiTextView) dialog.findViewById(R.id.autosync_cellular_label);
        
        // 初期化
        double retval = 0;
        if(_isReadFlg){
        	retval = _autoSyncInterval;
        }
        else{
            // NEVER matches none of the four intervals in getIntervalCtrlId, so it becomes -1
            // before being passed to setCurrentButton.
            retval = CsDCPremiumUserAutoSyncInterval.NEVER;
        }
        m_autoSyncIntervalGroup = (UiRadioGroup) dialog.findViewById(R.id.autosync_interval_group);
        int id = getIntervalCtrlId(retval);
        m_autoSyncIntervalGroup.setCurrentButton(id);
        
        m_autoSyncIntervalLabel = (UiTextView) dialog.findViewById(R.id.autosync_interval_label);
        m_autoSyncIntervalControls = dialog.findViewById(R.id.autosync_interval_controls);
        // The interval controls stay hidden until updateUserInfo finds the AnyTrialOrGold feature
        // available.
        m_autoSyncIntervalControls.setVisibility(View.GONE);

        // Auto-sync defaults to checked, but the switch itself is disabled just below.
        boolean isAutoSync = true;
        if(_isReadFlg){
        	isAutoSync = _autoSync;
        }
        
        m_autoSync = (UiSwitch) dialog.findViewById(R.id.switch_autosync);
        if (m_autoSync != null) {
            m_autoSync.setChecked(isAutoSync);
            m_autoSync.setEnabled(false);
            m_autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 選択状態をUI上でも反映。
					setAutoSyncControlsEnabled(isChecked);
					// Mirrors the switch into _autoSync for onSaveInstanceState and onDone.
					_autoSync = isChecked;
				}
            	
            });
        }

		m_autoSyncLabel = (UiTextView) dialog.findViewById(R.id.autosync_sutosync_label);
		if (m_autoSyncLabel != null) {
			m_autoSyncLabel.setEnabled(false);
		}
		// All dependent controls start disabled whatever the switch shows; updateSyncEtcEnable
		// later recomputes them as use-cloud enabled and auto-sync checked.
		setAutoSyncControlsEnabled(false);

		m_expires = (UiTextView) dialog.findViewById(R.id.textview_accountexpires_label);
		m_expiresGroup = (View) dialog.findViewById(R.id.textview_accountexpires_group);
		// The expiry row stays hidden until updateUserInfo decides whether to show it.
		if (m_expiresGroup != null) {
			m_expiresGroup.setVisibility(View.GONE);
		}

        m_accountspec = (UiTextView) dialog.findViewById(R.id.textview_accountspec_label);
        m_buttonRecalc = (UiButton) dialog.findViewById(R.id.button_cabinetuser_recalc);
        if (m_buttonRecalc != null) {
        	// The recalc and upgrade buttons start hidden; updateUserInfo shows them depending on
        	// account and features.
        	m_buttonRecalc.setVisibility(View.GONE);
            m_buttonRecalc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRecalcButtonTap();
                }
            });
        }
        
        m_course = (UiTextView) dialog.findViewById(R.id.textview_accountkind_label);
        m_buttonUpgrade = (UiButton) dialog.findViewById(R.id.button_cabinetuser_upgrade);

        if (m_buttonUpgrade != null) {
            m_buttonUpgrade.setVisibility(View.GONE);
            m_buttonUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleUpgradeButtonTap();
                }
            });
        }

		// On a fresh creation the stored user info seeds the fields and controls. setChecked fires
		// the listeners above when the state changes, so unchecking auto-sync here also disables
		// its dependent controls.
		if(!_isReadFlg){
			CsDCUserInfoSettings userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			CsDCUserInfo info = userInfo.getUserInfo();
			if(info != null){
				_autoSync = info.autoSync;
				_cellular = info.syncWithCellular;
				_autoSyncInterval = info.autoSyncInterval;
				m_autoSync.setChecked(_autoSync);
				m_cellular.setChecked(_cellular);
				m_autoSyncIntervalGroup.setCurrentButton(getIntervalCtrlId(_autoSyncInterval));
			}
			// A missing user or type 1 leaves every control disabled or hidden; types 2 and 4
			// start a refresh; any other type also does nothing further.
			if (info == null || info.userType == 1) {
				// ユーザー取得してない or Ｆｒｅｅユーザーだったら、表示しない。
			} else if (info != null && (info.userType == 2 || info.userType == 4)) {
				// Ｐｒｅｍｉｕｍログインしていれば、ユーザー情報を更新取得
				GetUserInfoCallback callback = new GetUserInfoCallback();
				// The refresh runs asynchronously; GetUserInfoCallback later updates the screen
				// through updateUserInfo.
				CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(callback, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE, getActivity());
				
				// ユーザー情報取得は、非同期通信なので、レジュームできない可能性あり。レジューム判定もしておく。
				restoreInstanceStateIfAvailable(dialog);
			}
		}

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // This flag is always written as true, before the dialog's own four fields.
        outState.putBoolean(Key_CancelDialogFlag, true);	// キャンセル時のダイアログ表示許可フラグ

        outState.putBoolean(TAG_ISREADFLG, _isReadFlg);
        outState.putBoolean(TAG_AUTOSYNC, _autoSync);
        outState.putBoolean(TAG_CELLULAR, _cellular);
        outState.putDouble(TAG_AUTOSYNCINTERVAL, _autoSyncInterval);
    }

    /**
     * 画面を更新する。
     *
     */
    private void updateUserInfo() {

        // Reads the stored user info again, which the asynchronous refresh may have updated. Only
        // type 4 fills the plan and usage texts and counts as premium; any other type clears both
        // texts.
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();

        boolean display = false;
        boolean premium = false;
        if (userInfo != null && userInfo.userType == 4) {
            m_course.setText(userInfo.dcPlanName);
            m_accountspec.setText(userInfo.userUsageDiskSpace);
            premium = true;
        } else {
            m_course.setText("");
            m_accountspec.setText("");
        }

    	// The use-cloud enabled state changes only when no editor delegate exists; otherwise it
    	// stays disabled as created.
    	if( NtEditorWindowController.editorDelegate() == null ) {
            m_useCloud.setEnabled(premium);
            m_useCloudLabel.setEnabled(premium);
    	}
        
        // Cloud use is shown as on only for a premium account with sync in use, and that result
        // drives updateSyncEtcEnable. For example, a type 2 user gets display false here, so the
        // auto-sync controls stay disabled.
        if (premium && CabinetUserUtils.isUseSync()) {
            m_useCloud.setChecked(true);
            display = true;
        }

        updateSyncEtcEnable(display);

        // display is reused here with a new meaning: any loaded user other than type 1. It now
        // decides whether the upgrade button is shown.
        if (userInfo == null || userInfo.userType == 1) {
            display = false;
        } else {
            display = true;
        }

        if (NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold) == true ) {
        	m_expiresGroup.setVisibility(View.VISIBLE);	// 現状表示する。
        	// Shows the expiry date when it is available, or an empty text when the user info is
        	// null.
        	m_expires.setText(userInfo != null ? userInfo.expireDateStr : "");
        } else {
			m_expiresGroup.setVisibility(View.GONE);
			m_expires.setText("");
        }

        // Upgrade is offered to non-free users who lack Gold, and recalc is shown exactly when
        // Gold is available, so Gold users see recalc and not upgrade.
        if (display && NtFeatureManager.getInstance().isAvailable(NtFeature.Gold) == false) {
            m_buttonUpgrade.setVisibility(View.VISIBLE);
        } else {
            m_buttonUpgrade.setVisibility(View.GONE);
        }

        if (NtFeatureManager.getInstance().isAvailable(NtFeature.Gold) == true) {
        	m_buttonRecalc.setVisibility(View.VISIBLE);
        } else {
        	m_buttonRecalc.setVisibility(View.GONE);
        }

        if (NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold) == true ) {
        	m_autoSyncIntervalControls.setVisibility(View.VISIBLE);
        } else {
        	m_autoSyncIntervalControls.setVisibility(View.GONE);
        }
    }

    /**
     * 画面を更新する。
     *
     */
    private void updateSyncEtcEnable(boolean enabledflg) {

		// Enables the auto-sync switch and its label; the dependent controls need the switch
		// checked as well. For example, with true passed and auto-sync unchecked, the interval and
		// cellular controls stay disabled.
		m_autoSyncLabel.setEnabled(enabledflg);
		m_autoSync.setEnabled(enabledflg);

		setAutoSyncControlsEnabled(enabledflg && m_autoSync.isChecked());

    }
    
    /**
     * ログイン中にキャビネットに接続可能にした場合のコントロール更新
     */
    public void updateLoginUserCoontrols() {

        // A null upgrade button means the dialog views were never looked up, so nothing is
        // refreshed.
        if (m_buttonUpgrade != null) {

            updateUserInfo();

            FragmentActivity activity = UiCurrentActivityManager.getInstance()
                    .getCurrentActivity();
            // The sync button is refreshed only when the current activity is a cabinet activity.
            if(activity instanceof CabinetActivityInterface){
            	MainActivity.refreshSyncButton(activity);
            }
        }
    }

    /**
     * ＯＫが押された場合に呼ばれる。
     * @param[in]    view    ダイアログを構成するViewのインスタンス
     */
    @Override
    public void onDone(View view) {
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();

        // While a sync is running the settings are not saved; an alert is shown and the return
        // skips super.onDone, leaving the dialog open.
        if (DmDCSyncManager.getInstance().isProcessing()) {
            CabinetUtils.showCabinetAlertDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop));

            return ;
        }

        // Cloud use is persisted only while its switch is enabled, that is for a premium account
        // with no editor delegate.
        if(m_useCloud.isEnabled()){
            CabinetUserUtils.updateUserInfoUseSync(m_useCloud.isChecked());
        }

        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = settings.getUserInfo();
        if (userInfo != null) {
            userInfo.autoSync = m_autoSync.isChecked();
            // Cellular and interval are written only when auto-sync is on, so turning it off keeps
            // their previously stored values. With no stored user info, only the use-cloud choice
            // above is saved.
            if (userInfo.autoSync) {
                userInfo.syncWithCellular = m_cellular.isChecked();
                // An unselected or unknown button id maps back to NEVER.
                userInfo.autoSyncInterval = getIntervalType(m_autoSyncIntervalGroup.getCurrentButton());
            }

            settings.updateUserInfoForSettings(userInfo);
        }

        super.onDone(view);
    }

    /**
     * データと連動したＵＩコントロールのＩＤを取得する。
     * @param autoSyncInterval 自動同期間隔の設定値
     * @return autoSyncIntervalに対するコントロールID
     */
    int getIntervalCtrlId(double autoSyncInterval)
    {
    	// Compares the value exactly against each interval constant; any other value, NEVER
    	// included, returns -1. Round trip example: INTERVAL30MIN gives autosync_interval_30min,
    	// and getIntervalType turns that back into INTERVAL30MIN.
    	if (autoSyncInterval == CsDCPremiumUserAutoSyncInterval.INTERVAL15MIN) {
    		return R.id.autosync_interval_15min;
    	}
    	else if(autoSyncInterval == CsDCPremiumUserAutoSyncInterval.INTERVAL30MIN) {
    		return R.id.autosync_interval_30min;
    	}
    	else if(autoSyncInterval == CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN) {
    		return R.id.autosync_interval_60min;
    	}
    	else if(autoSyncInterval == CsDCPremiumUserAutoSyncInterval.INTERVAL01DAY) {
    		return R.id.autosync_interval_1day;
    	}
    	else {
    		return -1;
    	}
    }

    /**
     * ＵＩコントロールのＩＤから設定値に変換する。
     * @param id autoSyncIntervalに対するコントロールID
     */
    double getIntervalType(int id)
    {
    	// This is the inverse of getIntervalCtrlId for the four interval buttons.
    	switch(id) {
    	case R.id.autosync_interval_15min:
    		return CsDCPremiumUserAutoSyncInterval.INTERVAL15MIN;
    	case R.id.autosync_interval_30min:
    		return CsDCPremiumUserAutoSyncInterval.INTERVAL30MIN;
    	case R.id.autosync_interval_60min:
    		return CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;
    	case R.id.autosync_interval_1day:
    		return CsDCPremiumUserAutoSyncInterval.INTERVAL01DAY;
    	default:
    		return CsDCPremiumUserAutoSyncInterval.NEVER;
    	}
    }
    
    /**
     * キャンセルが押された場合に呼ばれる。
     * @param[in]    view    ダイアログを構成するViewのインスタンス
     */
    @Override
    public void onCancel(View view) {
        super.onCancel(view);
        // Marks the dialog as cancelled after the base handling, which the check in onCreateDialog
        // reads.
        _cancel = true;
    }
    
    /**
     * These four controls depend on auto-sync being checked and are always enabled or disabled
     * together.
     */
    private void setAutoSyncControlsEnabled(boolean enabled) {
		m_autoSyncIntervalLabel.setEnabled(enabled);
		m_autoSyncIntervalGroup.setEnabled(enabled);
        m_cellular.setEnabled(enabled);
        m_cellularLabel.setEnabled(enabled);
    }

    void handleRecalcButtonTap() {
        // The button is disabled while the request runs to block repeat taps, and re-enabled on
        // the UI thread whatever the outcome.
        m_buttonRecalc.setEnabled(false);

        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                // The storage-usage request runs on a background thread with automatic login, and
                // its result is cast to the usage response.
                final CsGetStorageUsageResponse result = (CsGetStorageUsageResponse) CsCloudService.executeWithAutoLoginFor("executeGetStorageUsageWithParams", new CsGetStorageUsageParam());

                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_buttonRecalc.setEnabled(true);

                        // Error code 0 updates the usage text; a null or failed result goes to the
                        // shared cabinet error handler.
                        if (result != null && result.errorCode == 0) {
                            
                            m_accountspec.setText(result.amountUsage);

                        } else {
                            CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
                        }
                    }
                });
            }
        });
    }

    void handleUpgradeButtonTap() {
        // Opens the add-on store from the dialog's activity.
        NtAnytimeNotifyButton.handleAddonStore(getActivity());
    }
    
    /**
     * ユーザー情報取得完了時に呼ばれる。
     */
    private class GetUserInfoCallback implements ICsCloudServiceExecutorCallBack {

        public GetUserInfoCallback() {
        }

        @Override
        public void callBack(final CsResponseBaseAbstract csResponse) {
            // The callback may arrive off the UI thread, so screen updates and error dialogs are
            // posted through safeRunOnUIThread.
            if (csResponse != null && csResponse.errorCode == 0) {
                // 画面更新
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUserInfo();
                    }
                });
            } else {
                // エラー処理
            	if(csResponse != null && csResponse.errorCode != 106){
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                		// Uses the activity of whatever instance getInstance returns at that
                		// moment, rather than the enclosing dialog; a null response and error code
                		// 106 produce no message.
                		CabinetUserUtils.analiseCabinetUserError(SystemOption_User.getInstance().getActivity(), csResponse);                        
                    }
                });
                }
            }
        }
    }
}
