/*
 * Shows the options dialog used before joining or during a sharing session, in one of two modes
 * chosen by m_isStartup before the dialog is created. In startup mode the dialog cannot be
 * cancelled and shows the guidance text and the startup EULA and privacy buttons; on confirm it
 * records the latest EULA version as confirmed. Otherwise it loads the login-message and sleep
 * switches from NtUserDefaults and writes them back in onDone. onSaveInstanceState copies widget
 * values into the m_save fields, and in startup mode also into the Bundle and the static s_action,
 * so onCreateDialog can put them back. When the dialog closes, m_action, if set, is told whether
 * it finished without completing.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * セッションを開始する場合のオプション設定用ダイアログ
 */
public class NsCollaboSettingsDialog extends UiDialog {
    
    /**
     * Assigned only on the full build path of onCreateDialog; the early return for a non-startup
     * restore leaves them as they were.
     */
    UiEditText m_nickNameEdit;
    UiSwitch m_dispMemberInOutSwitch;
    UiSwitch m_dispLoginMessageSwitch;
    UiSwitch m_dispPrivateModeTypeSwitch;
    UiSwitch m_sleepSwitch;
    UiSwitch m_openInPrivateModeSwitch;

    /**
     * Values held between onSaveInstanceState and the next onCreateDialog; null means nothing was
     * saved, so the switches fall back to NtUserDefaults and the nickname to its lookup chain.
     * Each is set back to null once it has been applied.
     */
    String m_saveNickName = null;
    Boolean m_saveDispMemberInOutSwitch = null;
    Boolean m_saveDispLoginMessageSwitch = null;
    Boolean m_saveDispPrivateModeTypeSwitch = null;
    Boolean m_saveSleepSwitch = null;
    Boolean m_saveOpenInPrivateModeSwitch = null;
    
    // アクションクラス
    public INsCollaboAction m_action = null;
    
    // 起動時生成ダイアログの場合
    public boolean m_isStartup = false;
    // ニックネーム入力画面
    public boolean m_inputNickName = true;

    // リストア時に引き継ぐアクションクラス
    static INsCollaboAction s_action = null;

    /**
     * Starts with no saved values, so the first build reads every switch from NtUserDefaults and
     * the nickname from its sources.
     */
    public NsCollaboSettingsDialog() {
        m_saveNickName = null;
        m_saveDispMemberInOutSwitch = null;
        m_saveDispLoginMessageSwitch = null;
        m_saveDispPrivateModeTypeSwitch = null;
        m_saveSleepSwitch = null;
        m_saveOpenInPrivateModeSwitch = null;
    }
    
    /**
     * Sets the layout and title for the base UiDialog, applies any restored Bundle state, sets the
     * startup restrictions, and only then builds the dialog and wires its widgets.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // View
        mViewId = R.layout.dialog_collabo_settings;

        // タイトルID
        mTitleId = m_isStartup ? R.string.ShareSettingsDlg_Title_For_Init : R.string.ShareSettingsDlg_Title;
        
        // リストア
        if (savedInstanceState != null) {
            // Member/NickName画面を通過したかどうか
            m_isStartup = savedInstanceState.getBoolean("m_isStartup");
            // These keys are written only by a startup-mode save; for a Bundle saved in
            // non-startup mode getBoolean returns false for the missing "m_isStartup" key.
            m_inputNickName = savedInstanceState.getBoolean("m_inputNickName");

            // 入力中のニックネーム
            m_saveNickName = savedInstanceState.getString("m_saveNickName");
            
            // Member/NickName画面のアクションクラス
            m_action = s_action;
        }
        // Cleared on every creation so an action handed over for one restore is not picked up by a
        // later dialog; it is set again only by a startup-mode onSaveInstanceState.
        s_action = null;

        // Applied after the restore above, so whatever the caller set or the Bundle held, the
        // nickname row is hidden below, the guidance and entry button get the EULA texts, onDone
        // skips nickname checks and onSaveInstanceState keeps no nickname.
        m_inputNickName = false;

        // No cancel or done action, modal, and not cancellable by back or an outside touch, so the
        // only way out is the entry button.
        if (m_isStartup) {
            // キャンセル不可
            this.mCancel = false;
            this.mDone = false;
            this.setModal(true);
            this.setCancelable(false);
            this.setCentering(true);
        }
        else {
            // システム情報の状態を更新
            NtSysInfoManager.updateStateAsync();
        }
        
        // ダイアログ生成
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        
        // リストアの場合の重複処理を防ぐ
        // 起動時ダイアログはリストア時にも構築を行ってよい
        if(!m_isStartup && savedInstanceState != null) {
            // On this path no widgets are looked up, no listeners are attached and no close
            // listener is set by this method.
            return dlg;
        }
        
        if (!m_isStartup) {
            dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        
        // 説明テキスト
        final TextView guidanceText = (TextView)dlg.findViewById(R.id.startupGuidance);
        // ニックネームラベル
        final TextView nicknameLabel = (TextView)dlg.findViewById(R.id.nicknameLabel);       
        // ニックネーム入力
        m_nickNameEdit = (UiEditText)dlg.findViewById(R.id.nickname);
        // 起動時固定部分
        final LinearLayout startupLayout = (LinearLayout)dlg.findViewById(R.id.startupLayout);
        
        // EULAボタン(起動時)
        final UiButton startupEulaBtn = (UiButton)dlg.findViewById(R.id.startupEulaBtn);
        // The startup and the regular EULA and privacy buttons share the same handlers; which pair
        // can be seen depends on startupLayout and on the hiding further below.
        startupEulaBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handlePolicyButtonTap();
            }
        });
        // PrivacyPolicyボタン(起動時)
        final UiButton startupPrivacyBtn = (UiButton)dlg.findViewById(R.id.startupPrivacyBtn);
        startupPrivacyBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handlePrivacyButtonTap();
            }
        });
        // 確定ボタン
        final Button entryBtn = (Button)dlg.findViewById(R.id.entryBtn);
        entryBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The entry button goes through onDone so validation and saving run before the
                // base completion.
                onDone(v);
            }
        });
        // システムオプション設定
        final LinearLayout systemOptionLayout = (LinearLayout)dlg.findViewById(R.id.systemOptionLayout);
        // 参加状況の表示
        m_dispMemberInOutSwitch = (UiSwitch)dlg.findViewById(R.id.dispMemberInOutSwitch);
        // The member in/out, private-mode type and open-in-private-mode rows are hidden whenever
        // found; the null check lets a layout without the row pass. Their switches are still
        // looked up, and the first two still get values below.
        View dispMemberInOut = dlg.findViewById(R.id.dispMemberInOut);
        if(dispMemberInOut != null) {
        	dispMemberInOut.setVisibility(View.GONE);
        }
            
        // ログインメッセージの表示
        m_dispLoginMessageSwitch = (UiSwitch)dlg.findViewById(R.id.dispLoginMessageSwitch);
        // プライベートモードの種類の表示
        m_dispPrivateModeTypeSwitch = (UiSwitch)dlg.findViewById(R.id.dispPrivateModeTypeSwitch);
        View dispPrivateModeType = dlg.findViewById(R.id.dispPrivateModeType);
        if(dispPrivateModeType != null) {
            dispPrivateModeType.setVisibility(View.GONE);
        }
            
        // スリープの抑止
        m_sleepSwitch = (UiSwitch)dlg.findViewById(R.id.sleepSwitch);
        
        // プライベートモードで開くの設定
        m_openInPrivateModeSwitch = (UiSwitch)dlg.findViewById(R.id.openInPrivateModeSwitch);
        View openInPrivateModeLayout = dlg.findViewById(R.id.openInPrivateModeLayout);
        if(openInPrivateModeLayout != null) {
            openInPrivateModeLayout.setVisibility(View.GONE);
        }
        
        // ライセンス情報ボタン
        UiButton licenseInfoBtn = (UiButton)dlg.findViewById(R.id.licenseInfoBtn);
        licenseInfoBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleLicenseButtonTap();
            }
        });
        
        // プロキシ設定ボタン
        UiButton proxyBtn = (UiButton)dlg.findViewById(R.id.proxyBtn);
        proxyBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleProxyButtonTap();
            }
        });
        
        // EULAボタン
        UiButton eulaBtn = (UiButton)dlg.findViewById(R.id.eulaBtn);
        eulaBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handlePolicyButtonTap();
            }
        });
        
        // PrivacyPolicyボタン
        UiButton privacyBtn = (UiButton)dlg.findViewById(R.id.privacyBtn);
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handlePrivacyButtonTap();
            }
        });

        if (m_isStartup) {
            // 起動時はシステムオプションは非表示
            systemOptionLayout.setVisibility(View.GONE);

            // 説明テキスト、起動時固定部分を表示
            guidanceText.setVisibility(View.VISIBLE);
            startupLayout.setVisibility(View.VISIBLE);

            // With m_inputNickName false at this point, the guidance shows the EULA-update text
            // and the entry button gets the policy confirm label.
            int resourceId = m_inputNickName ? R.string.ShareSettingsDlg_NickName_Guidance : R.string.Share_EULA_Update;
            guidanceText.setText(resourceId);

            resourceId = m_inputNickName ? R.string.Cabinet_User_Entry_Button : R.string.Share_Policy_Btn_Confirm;
            entryBtn.setText(resourceId);
        } else {
            // 値の復元
            NtUserDefaults userDef = NtUserDefaults.getInstance();
            boolean value;
            
            // Saved value first, else the stored preference with its default. Example: on a first
            // open m_saveSleepSwitch is null and MMJCollaboSleepMode is unset, so getBoolValue
            // returns true and the sleep switch starts checked.
            value = (m_saveDispMemberInOutSwitch != null) ? m_saveDispMemberInOutSwitch.booleanValue(): userDef.getBoolValue("CollaboDispMemberInOut", false);
            m_dispMemberInOutSwitch.setChecked(value);

            value = (m_saveDispLoginMessageSwitch != null) ? m_saveDispLoginMessageSwitch.booleanValue(): userDef.getBoolValue("CollaboDispLoginMessage", true);
            m_dispLoginMessageSwitch.setChecked(value);

            value = (m_saveDispPrivateModeTypeSwitch != null) ? m_saveDispPrivateModeTypeSwitch.booleanValue(): userDef.getBoolValue("CollaboDispPrivateModeType", true);
            m_dispPrivateModeTypeSwitch.setChecked(value);

            value = (m_saveSleepSwitch != null) ? m_saveSleepSwitch.booleanValue(): userDef.getBoolValue("MMJCollaboSleepMode", true);
            m_sleepSwitch.setChecked(value);

            // Cleared once applied, so a later build without a fresh save reads the preferences
            // again.
            m_saveDispMemberInOutSwitch = null;
            m_saveDispLoginMessageSwitch = null;
            m_saveDispPrivateModeTypeSwitch = null;
            m_saveSleepSwitch = null;
            m_saveOpenInPrivateModeSwitch = null;
        }

        if (m_inputNickName) {
            if (m_saveNickName != null) {
                m_nickNameEdit.setText(m_saveNickName);
                m_saveNickName = null;
            } else {
                String nickName = NsCollaboDeviceInfo.getInstance().getNickName();

                // Fallback order: device-info nickname, then the nickname in the system-settings
                // user info, then the cloud service device name; the first non-empty one wins.
                // Example: device-info nickname empty and user-info nickname "" leads to the
                // device name. The do/while(false) lets break skip the device-name lookup.
                if (nickName == null || nickName.isEmpty()) {
                    do { // NOTE: ループ文を使用してbreakで脱出する
                        // obtain nickname
                        CsDCUserInfoSettings dcuis = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                        CsDCUserInfo ui = dcuis.getUserInfo();
                        if(ui != null) {
                            if( ui.nickname != null && ui.nickname.length() > 0 ) 
                                nickName = ui.nickname;
                        }
                        if (nickName != null && !nickName.isEmpty()) break;

                        nickName = CsCloudServiceContext.getInstance().getDeviceName();
                    } while(false);
                }

                // null-check
                if (nickName!=null && !nickName.isEmpty()) {
                    // Left untouched when every source is empty, so the field keeps its layout
                    // content.
                    m_nickNameEdit.setText(nickName);
                }
            }
        } else {
            nicknameLabel.setVisibility(View.GONE);
            m_nickNameEdit.setVisibility(View.GONE);
        }

        // ライセンス関係のボタンを見えなくする
        licenseInfoBtn.setVisibility(View.GONE);
        eulaBtn.setVisibility(View.GONE);
        privacyBtn.setVisibility(View.GONE);

        // OnClosed リスナー
        this.setOnClosedListener(new OnClosedListener() {
            
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean done) {
                // The action receives the inverse of done, so its argument is true when the dialog
                // closed without completing.
                if (m_action != null) {
                    m_action.action(done == false);                     
                }
            }
        });
        return dlg;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values go into the m_save fields in both modes, but only startup mode writes the Bundle;
        // in non-startup mode the switch states survive only through these instance fields.
        if (m_inputNickName) {
            m_saveNickName = m_nickNameEdit.getText().toString();
        }
        if (!m_isStartup) {
            m_saveDispMemberInOutSwitch = new Boolean(m_dispMemberInOutSwitch.isChecked());
            m_saveDispLoginMessageSwitch = new Boolean(m_dispLoginMessageSwitch.isChecked());
            m_saveDispPrivateModeTypeSwitch = new Boolean(m_dispPrivateModeTypeSwitch.isChecked());
            m_saveSleepSwitch = new Boolean(m_sleepSwitch.isChecked());
        }
        
        // The action is handed over through the static s_action rather than the Bundle, and
        // onCreateDialog picks it up only when savedInstanceState is non-null.
        if (m_isStartup) {
            // 自身の再生成フラグ
            outState.putBoolean(Key_ReconstructDialogFlag, true);

            // Member/NickName画面を通過したかどうか
            outState.putBoolean("m_isStartup", m_isStartup);
            outState.putBoolean("m_inputNickName", m_inputNickName);

            // 入力中のニックネーム
            outState.putString("m_saveNickName", m_saveNickName);
            
            // Member/NickName画面のアクションクラス
            s_action = m_action;
        }

        super.onSaveInstanceState(outState);
    }

    /**
     *  OKボタン有効処理オーバーライド
     */
    @Override
    public void onDone(View v) {
        NsCollaboDeviceInfo info = NsCollaboDeviceInfo.getInstance();

        if (m_inputNickName) 
        {
            // ニックネームを取得
            String nickName = m_nickNameEdit.getText().toString();

            if(nickName == null || nickName.isEmpty()) {
                // ニックネームが未入力の場合
                CmUtils.confirmDialog(getActivity(),R.string.ShareSettingsDlg_Msg_No_NickName, 0, null);
                // Returning before super.onDone keeps the dialog open after the empty-nickname
                // message.
                return;
            }
            
            // The online warning only informs; the new nickname is stored either way.
            if(nickName.equals(info.getNickName()) == false) {
                // オンライン時は警告を出す
                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                if(collaboManager != null && collaboManager.connectStatus() != NsCollaboManager.ConnectStatus.OFFLINE) {
                    CmUtils.confirmDialog(getActivity(), R.string.ShareSettingsDlg_Msg_NickName_Changed, 0, null);
                }
            }
            info.setNickName(nickName);
        }

        // ログインメッセージの表示,　スリープの抑止を保存
        if(m_isStartup) {
            // ライセンス更新時のEULA更新
            info.setConfirmEULAVersion(info.getLatestEULAVersion());
        }
        else {
            // member/nickNameのOKが押された
            NtUserDefaults ud = NtUserDefaults.getInstance();

            // ログインメッセージの表示の設定を保存
            ud.setValue("CollaboDispLoginMessage", m_dispLoginMessageSwitch.isChecked());
            
            // Only the login-message and sleep switches are persisted here; the other switch
            // values loaded in onCreateDialog are not written back.
            final NsCollaboManager collaboManager = NsCollaboManager.getInstance();

            // プライベートモード時にViewのレイヤ色変更
            if(collaboManager != null){
                // Only in private mode: the current page of the editor's main sheet gets faint
                // layer colours. Any missing link in the controller, document, note and page chain
                // leaves everything unchanged.
                if( collaboManager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE) {
                    // 表示中のページController取得
                    NtEditorWindowController windowController = NtEditorWindowController.getInstance();
                    if(windowController != null){
                        // ドキュメント取得
                        NtDocument document = windowController.getDocument();
                        if(document != null){
                            // ノート取得
                            NtNoteController note = document.getMainSheet();
                            if(note != null){
                                // ページ取得
                                NtPageController page = note.getCurrentPage();
                                if(page != null){
                                    page.setLayersColorFaint(true);
                                }
                            }
                        }
                    }
                }
            }
            
            // スリープの抑止の設定を保存
            ud.setValue("MMJCollaboSleepMode", m_sleepSwitch.isChecked());

            if(collaboManager != null){            
                // Called after MMJCollaboSleepMode has been written, so the manager is updated
                // only once the new value is stored.
                collaboManager.updateIdleTimerDisabled();
            }
        }

        // Reached in both modes only after validation has passed and the settings above have been
        // stored.
        super.onDone(v);
    }
    
    /**
     *  ライセンス情報ボタンタップ処理
     */
    private void handleLicenseButtonTap() {
        // ライセンス情報表示
        new NsCollaboServiceInfoDialog().show(this.getFragmentManager(), "NsCollaboServiceInfoDialog");
    }

    
    /**
     *  プロキシ設定ボタンタップ処理
     */
    void handleProxyButtonTap() {
        // プロキシ設定
        NsCollaboProxySettingsDialog dlg = new NsCollaboProxySettingsDialog();
        dlg.show(this.getFragmentManager(), "NsCollaboProxySettingsDialog");
    }

    /**
     *  ポリシーボタンタップ処理
     */
    void handlePolicyButtonTap() {
        // EULA
        CabinetUserUtils.jumpURL(
                getFragmentManager(),
                this.getActivity(),
                "share_EULA",
                R.string.Share_EULA);
    }
    
    /**
     *  PrivacyPolicyボタンタップ処理
     */
    void handlePrivacyButtonTap() {
        // Privacy Policy
        CabinetUserUtils.jumpURL(
                getFragmentManager(),
                this.getActivity(),
                "privacy",
                R.string.Cabinet_User_Privacy);
    }

}
