/*
 * A UiDialog that asks the user to accept the EULA, with two buttons that open the terms and
 * privacy pages and Yes/No buttons that report to a CsShowRequiredEULADialogCallback. The callback
 * is held in a Parcelable RequiredEulaParam that is saved under TAG and read back in
 * onCreateDialog, which copies it into m_callback for the button handlers. Yes only disables the
 * inputs and notifies the callback. The dialog closes when onHandleAgreeEulaResponseSuccess calls
 * onDone, while onHandleAgreeEulaResponseFail re-enables input and reports the error. The done,
 * cancel and dismiss paths each notify the callback as well.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cs.dc.CsShowRequiredEULADialogCallback;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * Eula 確認画面
 */
public class RequiredEula extends UiDialog{

    /**
     * Used as the bundle key for the saved parameter, not as the fragment tag; showDialog uses
     * Tag_RequiredEula instead.
     */
    public static String	TAG	= "RequiredEula";	//!< フラグメントのタグ



    /**
     * Eulaを表示中のダイアログのパラメータ
     */
    public static class RequiredEulaParam implements Parcelable {

        public CsShowRequiredEULADialogCallback					callback		= null;

        /**
         * コンストラクタ。
         */
        public RequiredEulaParam(){
        }

        /**
         * パーセルからコンストラクト。
         * @param in	対応するparcelable
         */
        public RequiredEulaParam(Parcel in){
            // The callback travels through the parcel by Java serialization, so the object passed
            // in must be Serializable for both the write and this cast to succeed.
            callback			= (CsShowRequiredEULADialogCallback)in.readSerializable();
        }

        /**
         * パーセル化。
         */
        public int describeContents() {
            return 0;
        }

        /**
         * パーセルに保存。
         * @param out
         * @param flg
         */
        public void writeToParcel(Parcel out, int flg) {
            out.writeSerializable(callback);
        }

        /**
         * パーセル化するためのクリエータ。
         */
        public static final Parcelable.Creator<RequiredEulaParam> CREATOR = new Parcelable.Creator<RequiredEulaParam>() {
            public RequiredEulaParam createFromParcel(Parcel in) {
                return new RequiredEulaParam(in);
            }

            public RequiredEulaParam[] newArray(int size) {
                return new RequiredEulaParam[size];
            }
        };
    };

    /**
     * Non-null after construction; onCreateDialog replaces it with the restored copy when saved
     * state exists.
     */
    RequiredEulaParam										_param	= null;


    public static final String Tag_RequiredEula  = "RequiredEula";
    RequiredEula _this;
    UiButton m_aboutUsButton;
    UiButton m_privacyButton;
    UiButton m_YesButton;
    UiButton m_noButton;
    CsShowRequiredEULADialogCallback m_callback;

    /**
     * With this constructor the callback stays null until a saved parameter supplies one; until
     * then the Yes click and all callback notifications are skipped.
     */
    public RequiredEula(){
        _param		= new RequiredEulaParam();
    }

    public RequiredEula(CsShowRequiredEULADialogCallback callback){
        _param		= new RequiredEulaParam();
        m_callback = callback;
        _param.callback			= callback;
    }

    public void showDialog(FragmentManager fmgr){
        // Skips showing when a fragment with the same tag already exists, so repeated calls do not
        // stack dialogs; a null manager is ignored.
        if(fmgr!=null&&fmgr.findFragmentByTag(Tag_RequiredEula)==null){
            this.show(fmgr, Tag_RequiredEula);
        }
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        if(savedInstanceState!=null){
            // After recreation the parameter comes from the saved bundle, and that is what
            // restores the callback when the no-argument constructor was used.
            _param			= (RequiredEulaParam)(savedInstanceState.getParcelable(TAG));
        }
        // The layout and title ids are set before super.onCreateDialog, whose returned dialog is
        // then searched for the buttons below.
        mViewId = R.layout.dialog_required_eula;
        mTitleId = R.string.Cabinet_SystemOption_Eula_Confirm;
        mDone = false;
        mCancel = false;
        _this = this;

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // m_callback is re-read here so it matches the restored parameter rather than whatever the
        // constructor set.
        m_callback         = _param.callback;

        // ABOUT US ボタン
        m_aboutUsButton = (UiButton) dlg.findViewById(R.id.button_policy);
        if (m_aboutUsButton != null) {
            m_aboutUsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CabinetUserUtils.jumpURL(_this.getFragmentManager(), _this.getActivity(), "tos", R.string.Cabinet_User_Policy);
                }
            });
        }

        // PRIVACY ボタン
        m_privacyButton = (UiButton) dlg.findViewById(R.id.button_privacy);
        if (m_privacyButton != null) {
            m_privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CabinetUserUtils.jumpURL(_this.getFragmentManager(), _this.getActivity(), "privacy", R.string.Cabinet_User_Privacy);
                }
            });
        }

        //==========
        // Yes　ボタン

        m_YesButton = (UiButton) dlg.findViewById(R.id.button_yes);
        if (m_YesButton != null) {
            m_YesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(m_callback != null){
                        // The inputs stay disabled while the agree request is pending and come
                        // back only through onHandleAgreeEulaResponseFail; without a callback the
                        // click does nothing.
                        _this.setInputControlEnabled(false);
                        m_callback.OnClickYesButton_RequiredEulaTaskCallBack();
                    }
                }
            });
        }

        //==========
        // No　ボタン
        m_noButton = (UiButton) dlg.findViewById(R.id.button_no);
        if (m_noButton != null) {
            m_noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // No goes through onCancel, so the callback hears OnClickNoButton before the
                    // base cancel handling runs.
                    _this.onCancel(view);
                }
            });
        }

        //==========

        NtSysInfoManager.updateStateAsync();

        return dlg;
    }

    /**
     *   @see UiDialog#onDone(View)
     */
    @Override public void onDone(View view){
        // The callback is notified before the base done handling runs.
        if(m_callback!=null) m_callback.OnDone_RequiredEulaTaskCallBack();
        super.onDone(view);
    }

    @Override public void onCancel(View view){
        if(m_callback!=null) m_callback.OnClickNoButton_RequiredEulaTaskCallBack();
        super.onCancel(view);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback is notified only after the base dismiss handling has run.
        if(m_callback!=null) m_callback.OnDestroyView_RequiredEulaTaskCallBack();
    }

    @Override public void onDestroyView(){
        super.onDestroyView();
    }

    /**
     * eula agreeの結果受信時に呼び出される。
     * 失敗
     * @param response
     * @return default response
     */
    public boolean onHandleAgreeEulaResponseFail(CsAgreeEulaResponse response)
    {
        this.setInputControlEnabled(true);
        // Input is re-enabled before the error is reported through CabinetUserUtils, so the user
        // can retry or decline.
        CabinetUserUtils.analiseCabinetUserError(this.getActivity(), response);
        return true;
    }

    /**
     * eula agreeの結果受信時に呼び出される。
     * 正常通信
     * @param response
     * @return default response
     */
    public boolean onHandleAgreeEulaResponseSuccess(CsAgreeEulaResponse response)
    {
        // Success closes the dialog through onDone with the Yes button as the source view, which
        // also fires OnDone on the callback.
        this.onDone(m_YesButton);
        return true;
    }

    /**
     * 入力コントロールの有効・無効を設定。
     * @param bEnable
     */
    private void setInputControlEnabled(boolean bEnable){
        m_YesButton.setEnabled(bEnable);
        m_noButton.setEnabled(bEnable);
        m_aboutUsButton.setEnabled(bEnable);
        m_privacyButton.setEnabled(bEnable);
    }

    /**
     * インスタンス情報の保存。
     */
    @Override public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The parameter, including the callback, is saved under TAG so onCreateDialog can read it
        // back.
        outState.putParcelable(TAG, _param);

        if(outState != null) outState.putBoolean(UiDialog.Key_CancelDialogFlag, true);// ダイアログのキャンセルフラグを保存
    }


}
