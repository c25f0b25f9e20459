/*
 * Asks for an organization ID and an optional server URL, checks the ID with the cloud service,
 * and records it in the stored organization list. Done, the keyboard Done action or Enter all run
 * onDone, which uppercases the ID, points the shared service context at the chosen server and runs
 * the lookup in the background. On success, addOrganization writes a JSON-style entry into the
 * "OrganizationIdList" user default, asking before replacing an entry with the same ID and URL,
 * and then closes through the base onDone on the UI thread. Callers then read the results through
 * the getters.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam;
import com.zenvitec.cs.dc.response.CsGetClassRoomLoginInfoResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 団体IDを追加するためのダイアログクラス
 */
public class AddOrganizationDialog extends UiDialog {

    /* member */
    private String _organizationID;
    /**
     * Server URL chosen in the sub-dialog. A non-empty value ends in a trailing slash, and an
     * empty value means none was chosen.
     */
    private String _serverURL;
    /**
     * false while a lookup is in flight. Done, Cancel and the URL button are all ignored until it
     * becomes true again. It is not saved, since a dialog restored in a new process has no lookup.
     */
    private boolean _processable = true;

    /**
     * Raw stored JSON string of the entry replaced by an overwrite. It stays null when the ID was
     * added as a new entry.
     */
    private String _previousOrganization = null;

    private EditText _txtOrganizationID;
    private UiButton _btnServerURL;
    private UiTextView _lblServerURL;

    /* 保存状態およびJSONStyleの文字列のキー文字定義 */
    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";

    private static final String CHAR_SLASH = "/";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A restored dialog gets back the typed text and the URL, while a new one starts empty.
        // When restoring, _processable is left at its field default.
        if (savedInstanceState != null) {
            _organizationID = savedInstanceState.getString(KEY_ID, "");
            _serverURL = savedInstanceState.getString(KEY_URL, "");
        } else {
            _organizationID = "";
            _serverURL = "";
            _processable = true;
        }

        // These base-class settings are assigned before super.onCreateDialog builds the dialog.
        mViewId = R.layout.cabinet_dialog_add_organization;
        mTitleId = R.string.ForBiz_Add_Organization_Title;

        mDone = true;
        mCancel = true;
        mClose = false;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // txtID
        _txtOrganizationID = (EditText)dialog.findViewById(R.id.add_organization_txt_id);
        _txtOrganizationID.setText(_organizationID);
        _txtOrganizationID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's Done action or on the key-down of either Enter key. The
                // key-up returns false and does nothing, so one press submits once.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
                    // Dialogを閉じる
                    onDone(v);
                    return true;
                }
                return false;
            }
        });

        // btnServerURL
        _btnServerURL = (UiButton)dialog.findViewById(R.id.add_organization_btn_url);
        _lblServerURL = (UiTextView) dialog.findViewById(R.id.add_organization_lbl_url);

        // The label shows the URL when one is set and otherwise shows a prompt text.
        if (!TextUtils.isEmpty(_serverURL)) {
            _lblServerURL.setText(_serverURL);
        } else {
            _lblServerURL.setText(getResources().getString(R.string.ForBiz_Add_Organization_Url_Comment));
        }

        _btnServerURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_processable) {
                    return;
                }

                // The sub-dialog is shown with its class name as tag. A fragment still found under
                // that tag means one is open, so a second tap is ignored.
                String tag = SetOnPremisesServerURLDialog.class.getName();
                if (getFragmentManager().findFragmentByTag(tag) != null) {
                    /* 無限連打対策 */
                    return;
                }

                final SetOnPremisesServerURLDialog subDlg = new SetOnPremisesServerURLDialog();
                subDlg.setServerURL(_serverURL);
                subDlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                    @Override
                    public void onDialogClosed(String tag, Bundle params, boolean done) {
                        // On Done, the URL is normalised to end in a slash, so a value ending in
                        // /app becomes one ending in /app/. An empty value restores the prompt. On
                        // cancel, nothing changes.
                        if (done) {
                            _serverURL = subDlg.getServerURL();
                            if (!TextUtils.isEmpty(_serverURL)) {

                                if (!_serverURL.endsWith(CHAR_SLASH)) {
                                    _serverURL = _serverURL + CHAR_SLASH;
                                }

                                _lblServerURL.setText(_serverURL);
                            } else {
                                _lblServerURL.setText(getResources().getString(R.string.ForBiz_Add_Organization_Url_Comment));
                            }
                        }
                    }
                });
                subDlg.show(getFragmentManager(), tag);
            }
        });

        this.restoreInstanceStateIfAvailable(dialog);
        return dialog;
    }

    @Override
    public void onDone(final View localView)
    {
        // The flag is cleared before any check, so a second Done, Cancel or URL tap during the
        // lookup returns at once. The empty-ID, failed-lookup and declined-overwrite paths set it
        // back to true.
        if (!_processable) {
            return;
        }

        _processable = false;

        // Uppercased with the default locale, so abc1 becomes ABC1. This is the form that is
        // stored and compared later.
        final String organizationID = _txtOrganizationID.getText().toString().toUpperCase();
        if (TextUtils.isEmpty(organizationID)) {
            // An empty ID shows a message, refocuses the field and returns without contacting the
            // server.
            CmUtils.confirmDialog(getActivity(), R.string.ForBiz_Add_Organization_Msg_No_Id, 0, null);
            _txtOrganizationID.requestFocus();
            _processable = true;
            return;
        }

        CsGetClassRoomLoginInfoParam tmpParam = new CsGetClassRoomLoginInfoParam();
        tmpParam.coLoginId = organizationID;

        // URLをセットする(空の場合にはデフォルトのURLが設定される)
        CsCloudServiceContext.getInstance().setRootServer(_serverURL);

        final CsGetClassRoomLoginInfoParam param = tmpParam;

        final CmTaskManager tm = CmTaskManager.getInstance();

        // The server lookup runs off the UI thread. Only an errorCode of 0 adds the entry. A null
        // response is reported as a network error.
        tm.ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread. On success, addOrganization also runs here, so
                // its yes/no prompt, which returns the answer as a boolean, makes this thread wait
                // instead of the UI thread.
                final CsGetClassRoomLoginInfoResponse response = CsCloudService.executeGetClassRoomLoginInfoWithParam(param);
                if (response != null && response.errorCode == 0) {
                    addOrganization(localView, organizationID, _serverURL);
                } else {
                    tm.safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 103 shows the invalid-ID message and -102 shows the network
                            // message. Any other code is passed, together with the response, to
                            // the shared cabinet user error handler. After each of these the field
                            // is refocused and the dialog accepts input again.
                            switch(response != null ? response.errorCode : -102) {
                                case 103:
                                    CabinetUtils.showCabinetAlertDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
                                            CmUtils.loadString(R.string.School_SimpleLogin_Msg_Invalid_Organization_Id));
                                    break;
                                case -102:
                                    CabinetUtils.showCabinetAlertDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
                                            CmUtils.loadString(R.string.ForBiz_Add_Organization_Msg_Network_Error));
                                    break;
                                default:
                                    CabinetUserUtils.analiseCabinetUserError(UiCurrentActivityManager.getInstance().getCurrentActivity(), response);
                                    break;
                            }
                            _txtOrganizationID.requestFocus();
                            _processable = true;
                        }
                    });
                }
            }
        }, null, null);
    }

    /**
     * Runs on the background thread. An entry matches only when both its id and its url equal the
     * new ones exactly, so the same ID under a different URL is added as a separate entry.
     */
    private void addOrganization(final View view, final String organizationID, final String organizationURL)
    {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        List organizationList = userDefaults.getListValue("OrganizationIdList");
        if (organizationList != null) {
            try {
                Iterator iterator = organizationList.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    String organization = (String) iterator.next();
                    try {
                        JSONObject jsonObject = new JSONObject(organization);
                        if ((jsonObject.getString(KEY_ID).equals(organizationID)) &&
                                (jsonObject.getString(KEY_URL).equals(organizationURL))) {

                            // If the prompt itself throws, the exception is logged and the answer
                            // counts as No.
                            boolean confirmOverwire = false;
                            try {
                                confirmOverwire = CmUtils.modalYesNoDialog(getActivity(),
                                        CmUtils.getApplicationContext().getResources().getString(R.string.ForBiz_Add_Organization_Msg_Same_Id_And_Url),
                                        "");
                            } catch (Exception e) {
                                CmLog.error(e);
                            }
                            // Yes replaces the matching entry in place, saves the list and closes
                            // the dialog. No leaves the list unchanged and keeps the dialog open
                            // with input enabled.
                            if (confirmOverwire) {
                                _previousOrganization = organization;
                                // The replacement entry is written with an empty name.
                                organizationList.set(index, createJSONStyleString(organizationID, "", organizationURL));
                                userDefaults.setValue("OrganizationIdList", organizationList);
                                _organizationID = organizationID;
                                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callSuperOnDone(view);
                                    }
                                });
                            } else {
                                _processable = true;
                            }
                            return;
                        }
                        // index advances for every entry; an unparsable entry advances it in
                        // the catch below, so set() always hits the matching slot.
                        index++;
                    } catch (JSONException e) {
                        CmLog.error(e);
                        index++;
                    }
                }
                // Reached only when no entry matched: the new entry is appended and the list is
                // saved before the dialog closes.
                organizationList.add(createJSONStyleString(organizationID, "", organizationURL));
                userDefaults.setValue("OrganizationIdList", organizationList);
                _organizationID = organizationID;
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callSuperOnDone(view);
                    }
                });
            } catch (ClassCastException e) {
                // A list element that is not a String ends the scan here. It is only logged, and
                // nothing is saved or closed.
                CmLog.error(e);
            }

        } else {
            // With no stored list yet, a new list holding only this entry is saved.
            organizationList = new ArrayList<String>();
            organizationList.add(AddOrganizationDialog.createJSONStyleString(organizationID, "", organizationURL));
            userDefaults.setValue("OrganizationIdList", organizationList);
            _organizationID = organizationID;
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AddOrganizationDialog.this.callSuperOnDone(view);
                }
            });
        }
    }
    /**
     * Calls the base onDone directly. Going through this class's override would return at once,
     * because _processable is still false at this point.
     */
    private void callSuperOnDone(View localView)
    {
        super.onDone(localView);
    }

    @Override
    public void onCancel(View localView) {
        // Cancel is ignored while a lookup is running.
        if (!_processable) {
            return;
        }

        super.onCancel(localView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the field's current text rather than _organizationID, so a restored dialog shows
        // what was typed.
        outState.putString(KEY_ID, _txtOrganizationID.getText().toString());
        outState.putString(KEY_URL, _serverURL);

        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }

    /** 追加された団体IDの取得
     * @return 追加された団体ID
     */
    public String getOrganizationID() {
        // Holds the uppercased ID only after it has been stored. Before that it holds the initial
        // empty text or the restored typed text.
        return _organizationID;
    }

    /** 追加されたサーバURLの取得
     * @return 追加されたサーバURL(未設定の場合は空)
     */
    public String getServerURL() {
        // A non-empty value ends in a slash, added when the sub-dialog closed.
        return _serverURL;
    }

    /** 上書きされた団体IDを取得
     * @return 上書きされた団体ID(nullの場合は存在しない)
     */
    public String getPreviousOrganization() {
        return _previousOrganization;
    }

    /**
     * Builds the entry by plain concatenation, writing null arguments as empty strings and
     * inserting values as given. For example, ("ABC1", null, null) gives {"id" : "ABC1", "name" :
     * "", "url" : ""}. The id and url keys are the same constants that addOrganization reads back.
     */
    public static String createJSONStyleString(String org_id, String org_name, String org_url) {

        String tmp_id;
        if (org_id == null) {
            tmp_id = "";
        } else {
            tmp_id = org_id;
        }

        String tmp_name;
        if (org_name == null) {
            tmp_name = "";
        } else {
            tmp_name = org_name;
        }

        String tmp_url;
        if (org_url == null) {
            tmp_url = "";
        } else {
            tmp_url = org_url;
        }

        String dest = "";
        dest += "{";
        dest += "\"" + KEY_ID + "\"";
        dest += " : ";
        dest += "\"" + tmp_id + "\"";
        dest += ",";
        dest += " ";
        dest += "\"name\"";
        dest += " : ";
        dest += "\"" + tmp_name + "\"";
        dest += ",";
        dest += " ";
        dest += "\"" + KEY_URL + "\"";
        dest += " : ";
        dest += "\"" + tmp_url + "\"";
        dest += "}";

        return dest;
    }

}
