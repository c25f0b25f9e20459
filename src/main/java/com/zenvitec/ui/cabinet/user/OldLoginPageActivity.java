/*
 * Drives a login screen that accepts credentials in several ways. The user can type an
 * organization id, login name and password, or use a classroom "simple" mode that picks a class
 * and id number from lists fetched for the organization. QR codes scanned through the legacy
 * Camera preview and a Google account chooser are also accepted. Each login path blocks the screen
 * through a UIBlocker and hands the request to SmallLoginDriver, which reports back through
 * onLoginCompleted, onLoginFailed, selectFromLoginInfoList and downloadStateChanged. QR capture is
 * built on resume and torn down on pause: preview frames go to a QRCodeDecodeThread, and decoded
 * text returns to handleMessage, where parseQRCode fills the fields and may log in at once. Static
 * helpers keep the organization list in NtUserDefaults, split organization ids given as URLs, log
 * out and reopen this screen.
 */
package com.zenvitec.ui.cabinet.user;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsShowLoginDialogCallback;
import com.zenvitec.cs.dc.params.CsClassRoomLoginParam;
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.params.CsLogoutParam;
import com.zenvitec.cs.dc.response.CsLogoutResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.cs.dc.user.CsLoginInfo;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.lib.commonui.SpinnerEx;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtClientSettingsStore;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeCameraConfigurationManager;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeDecodeThread;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeFinderView;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeFinderViewResultPointCallback;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeFlipAnimation;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeOwner;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [カビネット]
 * ログインページアクティビティ
 */
public class OldLoginPageActivity extends AppCompatActivity implements TextWatcher,
        SurfaceHolder.Callback, Handler.Callback, Camera.PreviewCallback, IAddOrganizationListener, QRCodeOwner {
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to carry the
     * organization, class selection, panel, mode and blocking state across recreation of the
     * activity.
     */
    public final static String KEY_CO_LOGIN_ID = "coLoginId";
    public final static String KEY_CO_LOGIN_ID_NAME = "coLoginIdName";
    public final static String KEY_CO_LOGIN_ID_URL = "coLoginIdUrl";
    public final static String KEY_SCHOOL_CLASS_GROUP_ID = "schoolClassGroupId";

    // 現在のログイン情報戻る画面に戻るかを示すキー
    public final static String Key_isNeedStartup = "isNeedStartup";

    public final static String KEY_SCHOOL_CLASS_NAME = "schoolClassName";
    public final static String KEY_SCHOOL_ID_NUMBER = "schoolIdNumber";
    public final static String KEY_SCHOOL_EXPAND_OTHERS = "schoolExpandOthers";
    public final static String KEY_SCHOOL_SIMPLE_MODE = "schoolSimpleMode";
    public final static String KEY_SCHOOL_BLOCKING = "schoolBlocking";

    /**
     * Read from the launching intent in onCreate with a default of true; showLoginPage always
     * passes false.
     */
    private boolean m_isNeedStartup; //ログアウト後起動画面に戻るかどうか

    /**
     * Self reference used inside the anonymous listeners and when building adapters and dialogs;
     * it is set at the start of onCreate, before any listener can run.
     */
    OldLoginPageActivity _this;

    /**
     * ログイン画面の呼び出し元へ結果を伝えるためのコールバック
     */
    CsShowLoginDialogCallback m_callback;

    /**
     * ログイン画面に渡すパラメータ
     */
    public static class LoginPageParam implements Parcelable {
        /**
         * Written with writeSerializable and read back with readSerializable, so the stored
         * callback object must be Serializable for parceling to work.
         */
        public CsShowLoginDialogCallback callback;
        public LoginPageParam(){}
        /**
         * Rebuilds the parameter from a parcel in the same single-field order that writeToParcel
         * uses.
         */
        public LoginPageParam(Parcel in) {
            callback = (CsShowLoginDialogCallback)in.readSerializable();
        }

        public static final Parcelable.Creator<LoginPageParam> CREATOR = new Parcelable.Creator<LoginPageParam>() {
            public LoginPageParam createFromParcel(Parcel in) {
                return new LoginPageParam(in);
            }
            public LoginPageParam[] newArray(int size) {
                return new LoginPageParam[size];
            }
        };
        @Override
        public void writeToParcel(Parcel out, int flg) {
            out.writeSerializable(callback);
        }
        @Override
        public int describeContents() {
            return 0;
        }
    }
    /**
     * Filled only by the callback constructor; an instance created from an intent uses the
     * no-argument constructor and leaves its callback null.
     */
    LoginPageParam _param = new LoginPageParam();

    // [カビネット][先生]ログイン補助
    public static final String SIMPLE_LOGIN_KEY_ID = "id";
    /**
     * Keys into the per-class detail maps read by onClassSelected: the id number list feeds the
     * second spinner and the id becomes m_classGroupId.
     */
    public static final String SIMPLE_LOGIN_KEY_NAMELIST = "nameList";
    public static final String SIMPLE_LOGIN_KEY_IDNUMBERLIST = "idNumberList";
    public static final String SIMPLE_LOGIN_KEY_DETAILLIST = "detailList";

    /**
     * Simple-mode selections. m_className and m_idNumber hold the chosen class and id number and
     * are restored into the spinners when the class list arrives; m_classGroupId is the id sent
     * with a simple login.
     */
    String m_className;
    String m_idNumber;
    String m_classGroupId;
    boolean m_expandOtherPanel = false;
    boolean m_simpleLoginMode;

    /**
     * The organization as last chosen, stored or scanned, kept apart from the text field so that
     * switchLoginMode and handleSettingButtonTap can tell whether the user has since typed
     * something different.
     */
    private String m_coLoginId;
    private String m_coLoginIdName;
    private String m_coLoginIdUrl;

    private UiEditText m_txtCoLoginId;
    private UiEditText m_txtLoginName;
    private UiEditText m_txtPassword;
    private UiButton m_btnLogin;
    private ImageButton m_btnSetting;
    private Button m_btnChangeServer;
    private UiButton m_lblSwitchLoginMode;
    private UiTextView m_lblClassName;
    private SpinnerEx m_spnClassName;
    private UiTextView m_lblIdNumber;
    private SpinnerEx m_spnIdNumber;

    // QR Code Scanner
    private View m_qrCodeReader;
    private View m_qrCodeErrorLabel;
    private View m_qrCodePreviewBase;
    private QRCodeFinderView m_qrCodeFinderView;
    private View m_qrCodePreviewGuard;
    /**
     * Guards resizeQrCodePreview so the preview frame is resized only on the first camera open of
     * this instance.
     */
    private Boolean m_qrCodePreviewResized;
    private SurfaceView m_qrCodeSurfaceView;
    private ImageView m_cameraSwitchingBtn;

    /**
     * Shown in the password field in place of the real value whenever a QR code carries a qwd
     * entry.
     */
    private static final String DUMMY_QWD_STRING = "********";

    /**
     * Non-null only between openCamera and closeCamera; startQRCodeCapture checks it before
     * touching the camera.
     */
    private Camera m_qrCodeCamera = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether initializeQRCodeCapture
     * opens the camera at once or waits for the surface callback.
     */
    private Boolean m_qrCodeHasSurface;
    private Timer m_qrCodeFocusTimer;
    /**
     * Set by startQRCodeCapture and cleared by stopQRCodeCapture; decoded and retry messages in
     * handleMessage are ignored while it is false.
     */
    private boolean m_qrCodeCapturing = false;
    private Timer m_qrCodeHideErrorLabelTimer;
    private QRCodeCameraConfigurationManager m_qrCodeConfigManager;
    /**
     * Created together with m_qrCodeHandler in initializeQRCodeCapture and shut down in
     * finalizeQRCodeCapture, so the two are present or absent as a pair.
     */
    private QRCodeDecodeThread m_qrCodeDecodeThread = null;
    private Handler m_qrCodeHandler = null;
    /**
     * Value taken from a scanned qwd entry. While it is non-null, loginNormal sends it instead of
     * the password; clearQwd resets it.
     */
    private String m_qwd;

    /**
     * QR payload format: an optional leading "$" plus one character that replaces the default ","
     * separator, followed by key=value pairs using the keys below.
     */
    private static final String SEPARATOR_KEY = "$";
    private static final String SEPARATOR_PARAM = ",";
    private static final String QRCODE_KEY_COID = "cid";
    private static final String QRCODE_KEY_USERID = "uid";
    private static final String QRCODE_KEY_PASSWORD = "pwd";
    private static final String QRCODE_KEY_QWD = "qwd";
    private static final String QRCODE_KEY_ROOTSERVER = "rootServer";
    /**
     * Splits a key from its value at the first "="; parseParameter passes a limit of 2 so that
     * values may themselves contain "=".
     */
    private static Pattern s_regexValue = Pattern.compile("=");
    /**
     * Static so the chosen camera survives recreation of the activity; -1 means no camera has been
     * chosen yet and makes selectUseCamera pick one.
     */
    private static int s_currentCameraDeviceIndex = -1;
    /**
     * Static so the camera permission is requested at most once per process, however often the
     * screen resumes.
     */
    static boolean s_isAlreadyCheckedPermission = false;

    public OldLoginPageActivity() {
    }

    /**
     * Stores the callback both in m_callback and in _param.
     */
    public OldLoginPageActivity(CsShowLoginDialogCallback callback) {
        m_callback = callback;
        _param.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any listener is attached, since the listeners call through _this.
        _this = this;

        m_simpleLoginMode = false;
        // The simple-mode preference stored in NtUserDefaults; it is applied through
        // switchLoginMode only on a fresh start, while a restore takes the mode from the saved
        // bundle.
        m_simpleLoginMode = NtUserDefaults.getInstance().getBoolValue("forSchoolSimpleLoginMode", false);

        m_isNeedStartup = getIntent().getBooleanExtra(Key_isNeedStartup, true);

        // Registration lets showLoginPage fall back to the current activity; it is repeated in
        // onResume because onPause unregisters.
        UiCurrentActivityManager.getInstance().registerActivity(this);

        setContentView(R.layout.activity_login_page);

        m_btnChangeServer = (Button)findViewById(R.id.login_page_button_change_root_server);

        m_txtCoLoginId = (UiEditText) findViewById(R.id.login_page_text_co_login_id);
        m_txtLoginName = (UiEditText) findViewById(R.id.login_page_text_login_name);

        //保存されているカビネットのログイン情報で初期化を行う
        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings()
                .getUserInfo();
        if (userInfo != null) {
            //テキスト設定
            if (userInfo.coLoginId != null) {
                // Prefill from stored user info. The root server is kept only when non-empty, so
                // an empty stored value means the default server. The field is locked whenever a
                // non-empty organization id is stored.
                m_coLoginId = userInfo.coLoginId;
                m_coLoginIdName = userInfo.companyName;
                if (!TextUtils.isEmpty(userInfo.inputedRootServer)) {
                    m_coLoginIdUrl = userInfo.inputedRootServer;
                } else {
                    m_coLoginIdUrl = null;
                }
                m_txtCoLoginId.setText(createDisplayCoLoginId(m_coLoginId, m_coLoginIdName));
                //初回ログインは会社IDの入力を行う
                if (!userInfo.coLoginId.isEmpty()) {
                    m_txtCoLoginId.setEnabled(false);
                }
            }
            if (userInfo.loginName != null) {
                m_txtLoginName.setText(userInfo.loginName);
            }
            // The stored classGroupId goes into m_className, which onClassListChanged later looks
            // up in the class list to restore the selection.
            m_className = userInfo.classGroupId;
            m_idNumber = userInfo.idNumber;
        }

        m_txtPassword = (UiEditText)findViewById(R.id.login_page_text_password);
        m_txtPassword
        .setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the IME Done action or a hardware Enter key press. Login starts only
                // when every field the current mode needs is filled; in simple mode the stored
                // selections are checked rather than the spinners. Returning false otherwise
                // leaves default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN && 
                          (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
                    if(m_simpleLoginMode) {
                        if ((m_txtCoLoginId.getText().length() > 0)
                                && !TextUtils.isEmpty(m_className)
                                && !TextUtils.isEmpty(m_idNumber)
                                && (m_txtPassword.getText().length() > 0)) {
                            handleLoginButtonTap();
                            return true;
                        }
                    } else {
                        if((m_txtCoLoginId.getText().length() > 0)
                                && (m_txtLoginName.getText().length() > 0)
                                && (m_txtPassword.getText().length() > 0)) {
                            handleLoginButtonTap();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Both the button and the Enter key end in handleLoginButtonTap, which rejects a tap while
        // a login is still running.
        m_btnLogin = (UiButton)findViewById(R.id.login_page_button_login);
        m_btnLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                _this.handleLoginButtonTap();
            }
        });

        m_btnSetting = (ImageButton)findViewById(R.id.login_page_button_setting);
        m_btnSetting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                _this.handleSettingButtonTap();
            }
        });
        
        // All three text fields share this activity as TextWatcher, so any edit re-evaluates the
        // login button through onTextChanged.
        m_txtCoLoginId.addTextChangedListener(this);

        {
            m_txtLoginName.addTextChangedListener(this);
            m_txtPassword.addTextChangedListener(this);

            // QR state starts with no surface and an unsized preview; the camera itself is opened
            // later, from onResume.
            m_qrCodeHasSurface = false;
            m_qrCodePreviewResized = false;
            m_qrCodeReader = findViewById(R.id.qrCodeReader);
            m_qrCodeErrorLabel = findViewById(R.id.qrCodeErrorLabel);
            m_qrCodePreviewBase = findViewById(R.id.qrCodePreviewBase);
            m_qrCodeFinderView = (QRCodeFinderView) findViewById(R.id.qrCodeFinderView);
            m_qrCodePreviewGuard = findViewById(R.id.qrCodePreviewGuard);
            m_qrCodeSurfaceView = (SurfaceView) findViewById(R.id.qrCodePreview);
            // Tapping the preview or the switch icon both flip to the next camera;
            // changeCameraDevice ignores taps while the icon is hidden, which also blocks repeats
            // during the flip animation.
            m_qrCodeSurfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCameraDevice();
                }
            });
            m_cameraSwitchingBtn = (ImageView) findViewById(R.id.camera_switching_btn);
            m_cameraSwitchingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCameraDevice();
                }
            });

            m_lblClassName = (UiTextView) findViewById(R.id.login_page_label_class_name);
            m_spnClassName = (SpinnerEx) findViewById(R.id.login_page_text_class_name);
            // Spinner selections update the simple-mode state and the login button;
            // onNothingSelected leaves the state unchanged.
            m_spnClassName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    classNameComboBox_SelectionChanged(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            m_lblIdNumber = (UiTextView) findViewById(R.id.login_page_label_id_number);
            m_spnIdNumber = (SpinnerEx) findViewById(R.id.login_page_text_id_number);
            m_spnIdNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    idNumberComboBox_selectionChanged(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            TextView txtView = (TextView) findViewById(R.id.login_view_version);
            txtView.setText(CmUtils.getProductVersion());
            m_lblSwitchLoginMode = (UiButton) findViewById(R.id.switchLoginButton);
            m_lblSwitchLoginMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchLoginMode(!m_simpleLoginMode);
                }
            });
            // On recreation onRestoreInstanceState applies the saved mode instead, so the mode is
            // not switched twice.
            if (savedInstanceState == null) {
                switchLoginMode(m_simpleLoginMode);
            }

            ((Button) findViewById(R.id.expandPanelButton)).setOnClickListener(

                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideKeyboard();

                            // Toggles the extra login panel and records its state so
                            // onSaveInstanceState can restore it.
                            View panel = findViewById(R.id.otherPanel);
                            if (panel.getVisibility() == View.VISIBLE) {
                                panel.setVisibility(View.INVISIBLE);
                                m_expandOtherPanel = false;
                            } else {
                                panel.setVisibility(View.VISIBLE);
                                m_expandOtherPanel = true;
                            }
                        }
                    });
            ((UiButton) findViewById(R.id.googleLoginButton)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the system account chooser limited to the "com.google" account
                            // type; the choice comes back in onActivityResult under
                            // REQUEST_CHOOSE_ACCOUNT.
                            Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                            startActivityForResult(chooser, REQUEST_CHOOSE_ACCOUNT);
                        }
                    });
            //Googleログインが指定されている場合は、パネルを開いてアカウント選択を起動する
            if (savedInstanceState == null && NtUserDefaults.getInstance().getBoolValue("forSchoolIsGoogleLogin", false)) {
                // One-shot request: the preference is cleared before the chooser opens, so a later
                // start of the screen does not open it again. The panel is also marked expanded.
                NtUserDefaults.getInstance().setValue("forSchoolIsGoogleLogin", false);
                m_expandOtherPanel = true;
                Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                startActivityForResult(chooser, REQUEST_CHOOSE_ACCOUNT);
            }
            if (m_expandOtherPanel) {
                findViewById(R.id.otherPanel).setVisibility(View.VISIBLE);
            }

            LoginPageViewModel.registerObserversIfNeed(this);

        }

        UiButtonHeader progressCancelButton = (UiButtonHeader)findViewById(R.id.progressCancelButton);
        progressCancelButton.setTitle(R.string.Button_Cancel_J);
        progressCancelButton.setImageResource(R.drawable.control_button_header_blue);

        // Hides the logo in landscape when the width is under 540 dp, for example a phone held
        // sideways, leaving room for the fields.
        Configuration conf = getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                conf.screenWidthDp < 540) {
            View loginlogo = findViewById(R.id.login_logo);
            if (loginlogo != null) {
                loginlogo.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Request code for the Google account chooser; the camera permission request uses code 1.
     */
    private final int REQUEST_CHOOSE_ACCOUNT = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any non-OK result, including a cancelled chooser, releases the block if one is active;
        // blockEnd does nothing when no block exists.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_ACCOUNT && intent != null) {
                // ユーザが選択した Google アカウントのメールアドレス（かもしれない。ユーザ名かもしれない）
                String account = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                loginWithGoogleId(account);
            }
        } else {
            blockEnd(false);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume in the process checks the permission; when it is granted,
        // onRequestPermissionsResult starts a fresh instance of this screen.
        if (!s_isAlreadyCheckedPermission) {
            s_isAlreadyCheckedPermission = true;
            if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        UiCurrentActivityManager.getInstance().registerActivity(this);

        // Capture is rebuilt on every resume and torn down in onPause, so the camera is held only
        // while the screen is in front.
        initializeQRCodeCapture(false);
    }


    @Override
    protected void onPause() {

        super.onPause();

        // Dialogs are dismissed only when the activity is finishing, not on an ordinary pause.
        if(isFinishing()){
            UiDialog.dismissAllDialogs();
        }

        UiCurrentActivityManager.getInstance().unregisterActivity(this);

        finalizeQRCodeCapture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed without calling super, so the default back handling never runs on this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACKキー無効化
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    //
    // View State
    //
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the values saved in onSaveInstanceState, reapplies the mode with initializing
        // set so QR capture stays off when forbidden, and re-creates the UI block if a login was
        // in progress.
        super.onRestoreInstanceState(savedInstanceState);
        m_coLoginId = savedInstanceState.getString(KEY_CO_LOGIN_ID);
        m_coLoginIdName = savedInstanceState.getString(KEY_CO_LOGIN_ID_NAME);
        m_coLoginIdUrl = savedInstanceState.getString(KEY_CO_LOGIN_ID_URL);
        m_className = savedInstanceState.getString(KEY_SCHOOL_CLASS_NAME);
        m_idNumber = savedInstanceState.getString(KEY_SCHOOL_ID_NUMBER);
        m_classGroupId = savedInstanceState.getString(KEY_SCHOOL_CLASS_GROUP_ID);
        m_expandOtherPanel = savedInstanceState.getBoolean(KEY_SCHOOL_EXPAND_OTHERS);
        if (m_expandOtherPanel) {
            findViewById(R.id.otherPanel).setVisibility(View.VISIBLE);
        }
        m_simpleLoginMode = savedInstanceState.getBoolean(KEY_SCHOOL_SIMPLE_MODE);
        switchLoginMode(m_simpleLoginMode, true);

        if (savedInstanceState.getBoolean(KEY_SCHOOL_BLOCKING)) {
            blockStart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_CO_LOGIN_ID, m_coLoginId);
        outState.putString(KEY_CO_LOGIN_ID_NAME, m_coLoginIdName);
        outState.putString(KEY_CO_LOGIN_ID_URL, m_coLoginIdUrl);
        outState.putString(KEY_SCHOOL_CLASS_NAME, m_className);
        outState.putString(KEY_SCHOOL_ID_NUMBER, m_idNumber);
        outState.putString(KEY_SCHOOL_CLASS_GROUP_ID, m_classGroupId);
        outState.putBoolean(KEY_SCHOOL_EXPAND_OTHERS, m_expandOtherPanel);
        // Blocking is saved as whether a UIBlocker exists; the blocker itself is rebuilt through
        // blockStart on restore.
        outState.putBoolean(KEY_SCHOOL_BLOCKING, isBlocking());
        outState.putBoolean(KEY_SCHOOL_SIMPLE_MODE, m_simpleLoginMode);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    /**
     * Only onTextChanged reacts; the other two TextWatcher methods are required by the interface
     * and left empty.
     */
    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        setLoginButtonEnable();
    }

    //
    // View Actions
    //
    private void hideKeyboard() {
        // Hides the soft keyboard for whichever view has focus; nothing happens when no view is
        // focused.
        View foc = getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        
        if (foc != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(foc.getWindowToken(), 0);
        }
    }
    
    /**
     * Enabling rule: organization id and password must be non-empty, plus the login name in normal
     * mode or both spinner selections in simple mode. Example: in simple mode with a class
     * selected but the id spinner showing its placeholder "", the button stays disabled.
     */
    private void setLoginButtonEnable(){
        boolean enable = false;
        if ((m_txtCoLoginId.getText().length() > 0) && (m_txtPassword.getText().length() > 0)) {
            if (!m_simpleLoginMode) {
                enable = (m_txtLoginName.getText().length() > 0);
            } else {
                String s, n;
                s = (String)m_spnClassName.getSelectedItem();
                n = (String)m_spnIdNumber.getSelectedItem();
                enable = (s != null && s.length() > 0 && n != null && n.length() > 0);
            }
        }
        m_btnLogin.setEnabled(enable);
    }

    /**
     * Plain tap path; the overload's flag records whether a scanned QR code started the login.
     */
    private void handleLoginButtonTap() {
        handleLoginButtonTap(false);
    }

    /**
     * Covers the screen while a login, a Google lookup or an organization dialog is active.
     * block() shows the cover and ring and, in normal mode, stops QR capture behind a guard view.
     * release() undoes it, re-evaluates the login button, clears any scanned qwd and its stored
     * copies, and restarts capture. abort() only forgets the in-memory qwd.
     */
    private class UIBlocker {
        public void block() {
            findViewById(R.id.blockView).setVisibility(View.VISIBLE);
            findViewById(R.id.progressRing).setVisibility(View.VISIBLE);
            findViewById(R.id.downloadPanel).setVisibility(View.INVISIBLE);
            // Suppresses the task manager's own wait screen so only this cover is shown.
            CmTaskManager.getInstance().suppressWaitScreen(true);

            if (!m_simpleLoginMode) {
                stopQRCodeCapture();
                m_qrCodePreviewGuard.setVisibility(View.VISIBLE);
            }

            m_btnLogin.setEnabled(false);
        }

        /**
         * The GuruGuru methods touch only the progress ring, so a dialog can appear over the cover
         * without the ring while input stays blocked.
         */
        public void hideGuruGuru() {
            findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
        }

        public void showGuruGuru() {
            findViewById(R.id.progressRing).setVisibility(View.VISIBLE);
        }

        public void release() {
            findViewById(R.id.blockView).setVisibility(View.GONE);
            CmTaskManager.getInstance().suppressWaitScreen(false);
            setLoginButtonEnable();
            clearQwd(true);
            if (!m_simpleLoginMode) {
                startQRCodeCapture();
            }
        }

        public void abort() {
            clearQwd(false);
        }
    }
    /**
     * Non-null exactly while the screen is blocked; blockStart and blockEnd are its only writers.
     */
    private UIBlocker mUIBlocker;

    /**
     * Logs in with one CsLoginInfo through the driver already registered for this activity,
     * throwing AssertionError when there is none. A null loginInfo cancels the driver instead. It
     * calls the blocker directly, so a block must be active.
     */
    public void loginWithGoogleLoginInfo(final CsLoginInfo loginInfo) {
        mUIBlocker.showGuruGuru();
        final SmallLoginDriver driver = SmallLoginDriver.get(this);

        if (driver == null) {
            throw new AssertionError("driver must");
        }

        if (loginInfo == null) {
            driver.cancel();
            return;
        }

        CmLog.debug("loginWithGoogleLoginInfo: %S, %S", loginInfo.coLoginId, loginInfo.companyName);
        driver.login(loginInfo);
    }

    /**
     * Blocks the screen before creating the driver so further taps are ignored while the account
     * is looked up; results arrive through the driver callbacks.
     */
    private void loginWithGoogleId(final String googleId) {
        blockStart();
        SmallLoginDriver.create(this, false).tryGoogleLogin(googleId);
    }

    /**
     * Also saved in onSaveInstanceState, so a rotation in the middle of a login comes back
     * blocked.
     */
    private boolean isBlocking() {
        return mUIBlocker != null;
    }

    /**
     * Idempotent: a second call while already blocked keeps the existing blocker and does nothing.
     */
    private void blockStart() {
        if (mUIBlocker != null) {
            return;
        }
        hideKeyboard();
        mUIBlocker = new UIBlocker();
        mUIBlocker.block();
    }

    /**
     * Blockを終わらせる
     * @param aborting 画面を終了する場合は true
     */
    private void blockEnd(boolean aborting) {
        if (mUIBlocker == null) {
            return;
        }
        // aborting=true is used when the screen finishes after a successful login, so QR capture
        // is not restarted and stored qwd values are left alone.
        if (aborting) {
            mUIBlocker.abort();
        } else {
            mUIBlocker.release();
        }
        // Cleared last, so isBlocking still reports true while release or abort runs.
        mUIBlocker = null;
    }

    /**
     * 通常のログインをする。
     * パスワードを直接入力した場合と、QRコードを利用した場合で動作が変わる
     *
     * @param codeInputed : QRコードが入力されたかどうか。
     */
    private void loginNormal(boolean codeInputed) {
        // The password stays null while a QR qwd is held, so the placeholder text shown in the
        // field is never sent.
        final String password;
        if (m_qwd == null) { //QRコードではない場合はパスワード入力
            password = m_txtPassword.getText().toString();
        }
        else { //QRコードだった場合は値をもっている
            password = null;
        }

        // The raw field text may be a display string "Name(ID)", a plain id or a URL. It is passed
        // together with the stored id, name and URL, and param.coLoginId is taken from the driver
        // rather than from the field.
        final String coLoginId = m_txtCoLoginId.getText().toString();


        // Blocking starts before the driver exists so any early callback from the driver already
        // finds the blocker.
        blockStart();
        SmallLoginDriver driver = SmallLoginDriver.create(this, false,
                password, m_qwd, coLoginId, m_coLoginId, m_coLoginIdName, m_coLoginIdUrl);
        CsLoginParam param = new CsLoginParam();
        param.coLoginId = driver.getCoLoginId();
        param.loginName = m_txtLoginName.getText().toString();
        param.password = password;
        // Exactly one secret is sent: with a qwd the request carries it and param.password stays
        // null.
        if (m_qwd != null) {
            param.qwd = m_qwd;
        } else {
            param.password = password;
        }
        driver.normalLogin(param);
    }

    /**
     * A simple login sends the class group id and id number chosen from the spinners plus the
     * typed password; the login name field is ignored and no qwd is used.
     */
    private void loginSimple() {
        final String password = m_txtPassword.getText().toString();
        final String coLoginId = m_txtCoLoginId.getText().toString();

        blockStart();
        SmallLoginDriver driver = SmallLoginDriver.create(this, true,
                password, null, coLoginId, m_coLoginId, m_coLoginIdName, m_coLoginIdUrl);
        CsClassRoomLoginParam param = new CsClassRoomLoginParam();
        param.coLoginId = driver.getCoLoginId();
        param.classGroupId = m_classGroupId;
        param.idNumber = m_idNumber;
        param.password = password;
        driver.simpleLogin(param);
    }

    /**
     * SmallLoginDriverからのコールバックメソッドです。
     */
    public void onLoginCompleted() {
        // ログイン成功時に各ライセンスのライセンス取得を行う為フラグをセットする
        StartupActivity.onLogin = true;
        // Unregisters before starting StartupActivity so showLoginPage cannot pick this finishing
        // screen as current. The block ends with aborting set because the activity finishes right
        // after.
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
        startActivity(new Intent(this, StartupActivity.class));
        blockEnd(true);
        finish();
    }

    /**
     * SmallLoginDriverからのコールバックメソッドです。
     * @param errorInfo エラー情報
     */
    public void onLoginFailed(LoginPageViewModel.Error errorInfo) {
        // The error is shown first, then the block is released, which re-enables the login button
        // and restarts QR capture in normal mode.
        onError(errorInfo);
        blockEnd(false);
    }

    /**
     * A message carried by the error takes priority; otherwise the server response goes to
     * CabinetUserUtils for interpretation. A null error shows nothing.
     */
    private void onError(LoginPageViewModel.Error errorInfo) {
        if (errorInfo != null) {
            if (errorInfo.getMessage() != null) {
                CabinetUtils.showMsgDialog(this, errorInfo.getMessage());
            } else {
                CabinetUserUtils.analiseCabinetUserError(this, errorInfo.getResponse());
            }
        }
    }

    /**
     * Hides only the ring so the school selection dialog is visible while input stays blocked; it
     * calls the blocker directly, so a block must be active.
     */
    public void selectFromLoginInfoList(List<CsLoginInfo> loginInfoList) {
        mUIBlocker.hideGuruGuru();
        SelectSchoolDialog.openDialog(this, loginInfoList);
    }

    private void handleLoginButtonTap(boolean codeInputed) {
        // BUSYチェック
        if (SmallLoginDriver.isBusy(this)) {
            // Ignores the request while a SmallLoginDriver for this activity is busy, so repeated
            // taps or a QR scan during a login cannot start a second one.
            return;
        }

        if (!m_simpleLoginMode) {
            loginNormal(codeInputed);
        } else {
            loginSimple();
        }
    }

    /**
     * Blocks input without the ring while an organization dialog is open;
     * onOrganizationListChanged or onOrganizationSelected later releases it. With saved
     * organizations the selection dialog opens on the current one, otherwise the add dialog opens.
     */
    private void handleSettingButtonTap() {
        blockStart();
        mUIBlocker.hideGuruGuru();

        int orgSize = OrganizationItem.loadFromUserDefaults().size();
        if (orgSize > 0) {
            final String coId = m_txtCoLoginId.getText().toString();
            String coLoginId = m_coLoginId;
            String coLoginIdUrl = m_coLoginIdUrl;
            // When the field no longer matches the stored display string, the typed text is parsed
            // instead; for example "abc" becomes id "ABC" with no URL. That parse also sets the
            // root server in CsCloudServiceContext.
            if (!coId.equalsIgnoreCase(createDisplayCoLoginId(coLoginId, m_coLoginIdName))) {
                String[] coIdUrl = {"", ""};
                getRootServerUrlAndCoLoginId(coId, coIdUrl);
                coLoginId = coIdUrl[1];
                coLoginIdUrl = coIdUrl[0];
            }
            SelectOrganizationDialogEx.openDialog(this, coLoginId, coLoginIdUrl);
        }
        else {
            AddOrganizationDialogEx.openDialog(this);
        }
    }

    /**
     * ログイン情報クリア
     */
    public static void clearLoginResultFromUserInfo() {
        // Clears the server-side identity of the stored user but keeps the organization id, login
        // name and entered root server, so the next login screen is still prefilled.
        CsDCUserInfoSettings infoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = infoSettings.getUserInfo();
        userInfo.userId = null;
        userInfo.email = null;
        userInfo.nickname = null;
        userInfo.maintenanceCheckURL = null;
        userInfo.companyId = null;
        userInfo.restHost = null;
        userInfo.companyName = null;
        userInfo.isOnPremise = false;
        userInfo.isClassRoom = false;
        infoSettings.updateUserInfoForSettings(userInfo);
    }

    /**
     * Keeps the fields and the displayed text in step, so the field shows exactly the string the
     * other methods compare against.
     */
    private void setOrganization(String coLoginId, String coLoginIdName, String coLoginIdUrl) {
        m_coLoginId = coLoginId;
        m_coLoginIdName = coLoginIdName;
        m_coLoginIdUrl = coLoginIdUrl;

        m_txtCoLoginId.setText(createDisplayCoLoginId(coLoginId, coLoginIdName));
    }

    /**
     * Builds the display form used in the organization field: ("ABC", "Sample School") gives
     * "Sample School(ABC)", and a null or empty name gives the id alone. Other methods compare the
     * field against this string with equalsIgnoreCase.
     */
    public static String createDisplayCoLoginId(String coid, String coidname) {
        if (!TextUtils.isEmpty(coidname)) {
            return coidname + "(" + coid + ")";
        } else {
            return coid;
        }
    }

    /**
     * Looks up the display name saved for an id and URL pair in the "OrganizationIdList"
     * preference, whose entries are JSON strings with id, name and url. Both must match exactly.
     * Any malformed entry ends the search with null, as does a missing list.
     */
    private String getCoLoginIdName(String coLoginId, String coLoginIdUrl) {
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        List<String> dataList = (List<String>) defaults.getListValue("OrganizationIdList");
        if (dataList != null) {
            try {
                for (String data : dataList) {
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                        String id = json.getString("id");
                        if (id.equals(coLoginId) && json.getString("url").equals(coLoginIdUrl)) {
                            return json.getString("name");
                        }
                    } catch (JSONException e) {
                        CmLog.error(e);
                        return null;
                    }
                }
            } catch (ClassCastException e) {
                CmLog.error(e);
            }
        }

        return null;
    }

    /**
     * 学校ID、学校名URLのリストアイテムの更新及び登録を行う。
     * 無効な学校IDの場合、キーは作らない。
     * @param organizationId 学校ID
     * @param organizationName 学校名
     * @param Url URL
     */
    public static void updateOrganizationList(String organizationId, String organizationName, String Url) {
        if (TextUtils.isEmpty(organizationId)) {
            return;
        }
        // Ids are stored upper-cased, as getRootServerUrlAndCoLoginId produces them, and a missing
        // name or URL is stored as "" so every entry has all three fields.
        organizationId = organizationId.toUpperCase();
        if (TextUtils.isEmpty(organizationName)) {
            organizationName = "";
        }
        if (TextUtils.isEmpty(Url)) {
            Url = "";
        }

        String inputString = AddOrganizationDialog.createJSONStyleString(organizationId, organizationName, Url);
        // Tracks the position of the entry being examined so that a match is replaced in place and
        // the list order is kept.
        int index = 0;
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        List<String> dataList = (List<String>) defaults.getListValue("OrganizationIdList");
        if (dataList != null) {
            try {
                for (String data : dataList) {
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                        String id = json.getString("id");
                        // An entry with the same id and URL is overwritten, which updates its
                        // name; the same id under a different URL stays a separate entry.
                        if (id.equals(organizationId) && json.getString("url").equals(Url)) {
                            dataList.set(index, inputString);
                            defaults.setValue("OrganizationIdList", dataList);
                            return;
                        }
                        index++;
                    } catch (JSONException e) {
                        CmLog.error(e);
                    }
                }
                // With no match, the new entry is appended and the whole list is written back.
                dataList.add(inputString);
                defaults.setValue("OrganizationIdList", dataList);
            } catch (ClassCastException e) {
                CmLog.error(e);
            }
        } else {
            // No list stored yet: a new one is created holding only this entry.
            dataList = new ArrayList<String>();
            dataList.add(inputString);
            defaults.setValue("OrganizationIdList", dataList);
        }
    }

    // URLからサーバールートURLと個別IDを取り出す。
    // output[0] = サーバールートURL,      "cid="に指定されたパラメータがあれば、output[1] = 個別ID
    public static void getRootServerUrlAndCoLoginId(String inputString, String[] output) {
        if (inputString.startsWith("http://") || inputString.startsWith("https://")) {
            String[] array = inputString.split("\\?");
            if (array != null) {
                if (array.length > 0) {
                    output[0] = array[0];
                }
                if (array.length > 1) {
                    String prams = array[1];
                    String[] prammArray = prams.split("&");
                    for (String pram : prammArray) {
                        String[] siblingArray = pram.split("=");
                        // Pairs without exactly one "=" are skipped; when no cid pair is present,
                        // output[1] keeps what the caller put there, "" in the callers shown.
                        if ((siblingArray != null) && (siblingArray.length == 2)) {
                            if (siblingArray[0].equals(QRCODE_KEY_COID)) {
                                output[1] = siblingArray[1].toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        else {
            // A plain id means the default server: output[0] is null and the id is upper-cased, so
            // "abc" gives "ABC".
            output[0] = null;
            output[1] = inputString.toUpperCase();
        }
        // Side effect on every call: the shared root server is set to output[0], even when the
        // caller only wants to compare values.
        CsCloudServiceContext.getInstance().setRootServer(output[0]);
    }

    /**
     * The default teardown also hides the reader; changeCameraDevice uses the overload with false
     * so the reader stays visible during the flip.
     */
    void finalizeQRCodeCapture() {
        finalizeQRCodeCapture(true);
    }
    void finalizeQRCodeCapture(boolean hideReader) {

        // Preview and focus timer are stopped before the camera is released.
        stopQRCodeCapture();
        closeCamera();
        // Dropping the handler makes the next initializeQRCodeCapture create a new handler and
        // decode thread.
        m_qrCodeHandler = null;
        if (m_qrCodeDecodeThread != null) {
            // Message 5 is posted to the decode thread's handler, and the thread gets up to 500 ms
            // to end; the reference is dropped either way.
            Message.obtain(m_qrCodeDecodeThread.getHandler(), 5).sendToTarget();
            try {
                m_qrCodeDecodeThread.join(500L);
            } catch (InterruptedException ignored) {
            }
            finally {
                m_qrCodeDecodeThread = null;
            }
        }

        // The surface callback is removed only when no surface exists, that is, while
        // initializeQRCodeCapture was still waiting for surfaceCreated. With a live surface it
        // stays, so surfaceDestroyed can still clear the flag.
        if (!m_qrCodeHasSurface) {
            SurfaceHolder surfaceHolder = m_qrCodeSurfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        // The reader is hidden through safeRunOnUIThread so the view is touched on the UI thread.
        if (hideReader) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    m_qrCodeReader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens the camera when the first surface appears; a failure posts message 2, which
     * handleMessage turns into a full teardown.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!m_qrCodeHasSurface) {
            m_qrCodeHasSurface = true;
            try {
                openCamera(holder);

            } catch (Exception e) {
                CmLog.error(e, "[QRCode] openCamera at surfaceCreated Failed.");
                Message.obtain(m_qrCodeHandler, 2).sendToTarget();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera is released by finalizeQRCodeCapture from
        // onPause.
        m_qrCodeHasSurface = false;
    }

    /**
     * QRCodeOwner accessor; it returns null once capture has been finalized.
     */
    public Handler getQRCodeHandler() {
        return m_qrCodeHandler;
    }

    public boolean isQRCodeCapturing() {
        return m_qrCodeCapturing;
    }

    /**
     * UI-thread end of the decode pipeline. Message 3 carries decoded text in msg.obj and is
     * parsed only while capturing, with capture stopped first so one code is handled once. Message
     * 2 tears capture down. Message 4 requests another preview frame for a new attempt. Returning
     * false leaves the message unclaimed.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // gets QR data
            case 3: {
                if (m_qrCodeCapturing) {
                    stopQRCodeCapture();
                    String data = (String) msg.obj;
                    CmLog.info("[QRCode] decoded");
                    parseQRCode(data);
                }
                break;
            }

            // disables QR Capture
            case 2: {
                finalizeQRCodeCapture();
                break;
            }

            // retry QR Capture
            case 4: {
                // A retry is honoured only while capturing and with a camera open; otherwise the
                // message is dropped.
                if (m_qrCodeCapturing) {
                    if (null != m_qrCodeCamera) {
                        m_qrCodeCamera.setOneShotPreviewCallback(this);
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Each one-shot preview frame is forwarded as message 1 with the camera resolution width and
     * height in arg1 and arg2 and the bytes as obj; nothing is sent when no decode thread exists.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (null != m_qrCodeDecodeThread) {
            m_qrCodeDecodeThread.getHandler().obtainMessage(
                    1,
                    m_qrCodeConfigManager.getCameraResolution().x,
                    m_qrCodeConfigManager.getCameraResolution().y, data).
                    sendToTarget();
        }
    }

    /**
     * YUV420 format -> RGB format
     */
    public static final void decodeYUV420SP(int[] result, byte[] decodeData, int width, int height) {
        // Converts a frame laid out as width*height luma bytes followed by interleaved V,U byte
        // pairs, one pair per 2x2 block, into packed ARGB ints written to result. Example: for a
        // 4x2 frame both rows read chroma from byte 8, because (i >> 1) is 0 for rows 0 and 1.
        int i, j, rp = 0;
        int dy, du, dv;
        int r = 0, g = 0, b = 0;
        int frameSize = width * height;

        for (i = 0; i < height; ++i) {
            // U/V は2行ごとに1行分
            int offset_c = frameSize + (i >> 1) * width;
            // Chroma is reset per row and read only on even columns, so each V,U pair serves two
            // neighbouring pixels.
            du = 0;
            dv = 0;
            for (j = 0; j < width; ++j) {
                // Y
                dy = decodeData[rp] & 0xff;
                // Luma is offset by 16 and clamped at 0.
                dy -= 16;
                if (dy < 0) {
                    dy = 0;
                }

                // V/U
                if ((j & 1) == 0) {
                    dv = ((int)decodeData[offset_c++] & 0xff) - 128;
                    du = ((int)decodeData[offset_c++] & 0xff) - 128;
                }

                // YUV -> RGB (NVidia)

                r = (1192 * dy + 1634 * dv);
                g = (1192 * dy - 833 * dv - 400 * du);
                b = (1192 * dy + 2066 * du);

                // Each channel is clamped to 0..262143, that is 18 bits, before packing.
                if (r < 0) {
                    r = 0;
                }
                else if (262143 < r) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                }
                else if (262143 < g) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                }
                else if (262143 < b) {
                    b = 262143;
                }

                // Bits 10 to 17 of each 18-bit channel become the 8-bit red, green and blue bytes
                // through r<<6, g>>2 and b>>10, with alpha forced to 0xff. Example: r = 262143
                // gives a red byte of 0xff.
                result[rp++] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000;
            }
        }
    }

    /**
     * Sets up capture in a fixed order. It picks a camera, tearing down when there is none, and
     * shows or hides the reader for the mode. It then creates the handler and decode thread once
     * and opens the camera if the surface exists, or else registers for surfaceCreated. nextCamera
     * advances to the next device.
     */
    void initializeQRCodeCapture(boolean nextCamera)
    {
        if(!selectUseCamera(nextCamera)) {
            finalizeQRCodeCapture();
            return;
        }

        try {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    int vis = (m_simpleLoginMode ? View.INVISIBLE : View.VISIBLE);
                    m_qrCodeReader.setVisibility(vis);
                }
            });
            // A fresh configuration manager is built on every call, including camera switches,
            // because openCamera reads it for the newly selected device.
            m_qrCodeConfigManager = new QRCodeCameraConfigurationManager(this);
            // The handler and decode thread are created as a pair and only when absent;
            // finalizeQRCodeCapture clears both.
            if (null == m_qrCodeHandler) {
                m_qrCodeHandler = new Handler(this);
                m_qrCodeDecodeThread = new QRCodeDecodeThread(this, new QRCodeFinderViewResultPointCallback(m_qrCodeFinderView));
                m_qrCodeDecodeThread.start();
            }

            // if surface already exists, open camera; otherwise wait for surfaceCreated
            SurfaceHolder surfaceHolder = m_qrCodeSurfaceView.getHolder();
            if (m_qrCodeHasSurface) {
                try {
                    this.openCamera(surfaceHolder);
                } catch (IOException ioException) {
                    // An open failure is reported as message 2 so the teardown runs through
                    // handleMessage.
                    Message.obtain(m_qrCodeHandler, 2).sendToTarget();
                }
            }
            else {
                surfaceHolder.addCallback(this);
                // The push-buffer surface type is needed for camera preview on old platform
                // versions and ignored on newer ones.
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

        }
        catch (Exception e) {
            // Any other setup failure tears capture down completely, which also hides the reader.
            CmLog.error(e, "[QRCode] initializeQRCodeCapture Failed.");
            finalizeQRCodeCapture();
        }
    }

    /**
     * Opens the selected device once, turns the preview to match the display, attaches the surface
     * and applies camera parameters. The preview frame is sized the first time, and capture starts
     * unless LoginPageViewModel forbids QR codes. Failures propagate to the callers, which post
     * message 2 or finalize.
     */
    private void openCamera(SurfaceHolder surfaceHolder) throws IOException {

        if (null == m_qrCodeCamera) {
            m_qrCodeCamera = Camera.open(s_currentCameraDeviceIndex);
            // A null camera becomes IOException so callers handle it like any other open failure.
            if (null == m_qrCodeCamera) {
                throw new IOException();
            }
        }

        //カメラのプレビューを現在の画面のローテーションに合わせる
        setCameraDisplayOrientation();

        // Orientation is set before the preview display is attached, so the preview starts already
        // rotated.
        m_qrCodeCamera.setPreviewDisplay(surfaceHolder);
        m_qrCodeConfigManager.initFromCameraParameters(m_qrCodeCamera);
        m_qrCodeConfigManager.setDesiredCameraParameters(m_qrCodeCamera, false);

        if( !m_qrCodePreviewResized) {
            m_qrCodePreviewResized = true;
            resizeQrCodePreview();

        }
        m_qrCodeFinderView.setCameraResolution(m_qrCodeConfigManager.getCameraResolution());

        if(!LoginPageViewModel.isQRCodeForbidden(this)) {
            startQRCodeCapture();
        }
    }
    
    /**
     * Release errors are logged and swallowed; the field is cleared only after a successful
     * release.
     */
    private void closeCamera() {
        try {
            if (null != m_qrCodeCamera) {
                m_qrCodeCamera.release();
                m_qrCodeCamera = null;
            }
        } catch (Exception e) {
            CmLog.error(e, "[QRCode] closeCamera Failed.");
        }
    }

    /**
     * Switches camera with a two-stage flip. Capture stops, the switch icon is hidden and the
     * preview rotates from 0 to 90 degrees. The camera is swapped while the preview is edge-on,
     * then it rotates from 90 to 180. The icon returns 10 ms after the second half ends. The
     * hidden icon is what blocks further switches meanwhile.
     */
    void changeCameraDevice()
    {

        if (m_cameraSwitchingBtn.getVisibility() != View.VISIBLE) {
            return;
        }

        stopQRCodeCapture();
        m_cameraSwitchingBtn.setVisibility(View.INVISIBLE);
        // The flip pivots on the centre of the preview frame.
        float centerX = m_qrCodePreviewBase.getWidth() / 2.0f;
        float centerY = m_qrCodePreviewBase.getHeight() / 2.0f;
        final QRCodeFlipAnimation
                animation2 = new QRCodeFlipAnimation(90.0f, 180.0f, centerX, centerY);
        final QRCodeFlipAnimation
                animation = new QRCodeFlipAnimation(0.0f, 90.0f, centerX, centerY);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Teardown keeps the reader visible, and re-initialization with true advances to
                // the next device index.
                finalizeQRCodeCapture(false);
                initializeQRCodeCapture(true);

                // Hidden again because selectUseCamera, called during re-initialization, shows the
                // icon whenever more than one camera exists.
                m_cameraSwitchingBtn.setVisibility(View.INVISIBLE);
                m_qrCodePreviewBase.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(
                    new Runnable() {
                        @Override
                        public void run() {
                            m_cameraSwitchingBtn.setVisibility(View.VISIBLE);
                        }
                    }
                ,10L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        m_qrCodePreviewBase.startAnimation(animation);
    }

    /**
     * Returns false when the device has no camera. The first pick prefers the first front-facing
     * camera and falls back to index 0; a change then steps to the next index and wraps. Example:
     * with back camera 0 and front camera 1 the first pick is 1, and a switch gives 2, which wraps
     * to 0.
     */
    boolean selectUseCamera(boolean changeDevice)
    {
        // check camera device count
        int numberOfCameras = Camera.getNumberOfCameras();
        // The switch icon is visible only with two or more cameras.
        m_cameraSwitchingBtn.setVisibility(numberOfCameras > 1 ? View.VISIBLE : View.INVISIBLE);

        if (numberOfCameras < 1) {
            return false;
        }

        // initial camera selection
        if (s_currentCameraDeviceIndex == -1) {
            s_currentCameraDeviceIndex = 0; // Use Back on NG

            // try to find front facing camera
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int cameraIndex = 0; cameraIndex < numberOfCameras; ++cameraIndex) {
                Camera.getCameraInfo(cameraIndex, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    s_currentCameraDeviceIndex = cameraIndex;
                    break;
                }
            }
        }
        
        // if change camera, toggle camera index
        if (changeDevice) {
            if (++s_currentCameraDeviceIndex >= numberOfCameras) {
                s_currentCameraDeviceIndex = 0;
            }
        }
        
        return true;
    }


    /**
     * Combines display rotation with the sensor mounting angle. Front camera: (orientation +
     * degree) % 360, then mirrored as (360 − that) % 360, so orientation 270 at rotation 90 gives
     * 0. Back camera: (orientation − degree + 360) % 360, so orientation 90 at rotation 0 gives
     * 90. Requires m_qrCodeCamera to be open.
     */
    public void setCameraDisplayOrientation() {
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degree;
        switch (rotation) {
        case Surface.ROTATION_0:
            degree = 0;
            break;
        case Surface.ROTATION_90:
            degree = 90;
            break;
        case Surface.ROTATION_180:
            degree = 180;
            break;
        case Surface.ROTATION_270:
            degree = 270;
            break;
        default:
            degree = 0;
            break;
        }

        int result;
        boolean isFrontCamera;

        //カメラ向きとローテーションから表示方向に対する回転角を得る
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Uses the static device index, so it describes the camera chosen by selectUseCamera.
        Camera.getCameraInfo(s_currentCameraDeviceIndex, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            isFrontCamera = true;
            result = (info.orientation + degree) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            isFrontCamera = false;
            result = (info.orientation - degree + 360) % 360;
        }

        //カメラの向きを現在の画面の向き用に設定する。
        m_qrCodeCamera.setDisplayOrientation(result);

        // The finder view receives the facing and the same angle.
        m_qrCodeFinderView.setCameraInfo(isFrontCamera, result);
    }


    /**
     * Keeps the preview frame's layout height and derives its width from the display aspect ratio,
     * swapping the two in landscape. Example: a portrait 1080x1920 display (ratio 0.5625) with a
     * 200 dp height gives width ceil(112.5) = 113 dp. In landscape at 1920x1080 the width is
     * ceil(200 / 1.777…) = 113, and the swap gives height 113 dp and width 200 dp.
     */
    void resizeQrCodePreview()
    {
        // 画面情報を取得する。
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        // ほぼ全幅、ほぼ全高に使う場合は、アスペクト比を保つように注意
        double l = (double)disp.getWidth() / (double)disp.getHeight();
        int oriID = Configuration.ORIENTATION_LANDSCAPE;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            oriID = Configuration.ORIENTATION_PORTRAIT;
        }

        // 縦サイズは固定
        int lh, lw;
        lh = (int)CmUtils.pxToDip(m_qrCodePreviewBase.getLayoutParams().height);
        double w =  (double)lh;

        // 横サイズを計算する
        if (oriID == Configuration.ORIENTATION_PORTRAIT) {
            w = (int)Math.ceil((double)lh * l);
        }
        else {
            w = (int)Math.ceil((double)lh / l);
        }

        // 縦横を戻す。
        lw = (int)w;
        if (oriID != Configuration.ORIENTATION_PORTRAIT) {
            int tmp = lw;
            lw = lh;
            lh = tmp;
        }

        m_qrCodePreviewBase.getLayoutParams().height = (int)CmUtils.dipToPx(lh);
        m_qrCodePreviewBase.getLayoutParams().width  = (int)CmUtils.dipToPx(lw);
        m_qrCodePreviewBase.requestLayout();

    }

    /**
     * Under the instance lock it marks capturing and starts the preview. If no focus timer is
     * running, it starts one that autofocuses after 500 ms and then every 2 s. It removes the
     * guard view on the UI thread and asks for one preview frame. Nothing happens without an open
     * camera; errors are logged.
     */
    void startQRCodeCapture() {
        try {
            synchronized(this) {
                if(m_qrCodeCamera != null) {
                    m_qrCodeCapturing = true;
                    m_qrCodeCamera.startPreview();
                    if (m_qrCodeFocusTimer == null) {
                        // Timer(false) runs on a non-daemon thread; stopQRCodeCapture cancels and
                        // clears it.
                        m_qrCodeFocusTimer = new Timer(false);
                        m_qrCodeFocusTimer.schedule(new TimerTask() {
                            // auto focus
                            @Override
                            public void run() {
                                try {
                                    m_qrCodeCamera.autoFocus(null);
                                } catch (Exception e) {
                                    CmLog.warn("[QRCode] auto focus Failed.\n" + e.toString());
                                }
                            }
                        }, 500, 2000);
                    }
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            m_qrCodePreviewGuard.setVisibility(View.GONE);
                        }
                    });
                    // One-shot callback: each decode attempt gets exactly one frame, and message 4
                    // asks for the next.
                    m_qrCodeCamera.setOneShotPreviewCallback(this);
                }
            }
        } catch (Exception e) {
            CmLog.error(e, "[QRCode] startQRCodeCapture Failed.");
        }
    }

    /**
     * Uses the same lock as startQRCodeCapture so the flag, preview and timer change together; it
     * works with no camera or timer present.
     */
    void stopQRCodeCapture() {
        try {
            synchronized(this) {
                m_qrCodeCapturing = false;
                if (null != m_qrCodeCamera) {
                    m_qrCodeCamera.stopPreview();
                }
                if (m_qrCodeFocusTimer != null) {
                    m_qrCodeFocusTimer.cancel();
                    m_qrCodeFocusTimer = null;
                }
            }
        } catch (Exception e)  {
            CmLog.error(e , "[QRCode] stopQRCodeCapture Failed.");
        }
    }

    /**
     * Example: "$;cid=abc;uid=u1;pwd=p" uses ";" as separator and fills organization, login name
     * and password. Text without the "$" prefix is split on commas. Unknown keys and rootServer do
     * not count as handled.
     */
    void parseQRCode(String qrCodeText) {
        // check format
        String separator = SEPARATOR_PARAM;
        if (qrCodeText.length() >= 2 && qrCodeText.startsWith(SEPARATOR_KEY)) {
            separator = qrCodeText.substring(1, 2);
            qrCodeText = qrCodeText.substring(2);
        }

        // parse parameters
        Map<String, Object> tableData = this.parseParameter(qrCodeText, separator);
        // Stays true when no supported key was used, which leads to the error label and a capture
        // restart instead of a login.
        boolean noFieldsHandled = true;
        // Entries are applied in HashMap order, which is unspecified.
        for (Iterator<String> keyIterator = tableData.keySet().iterator(); keyIterator.hasNext();) {
            String keyString = keyIterator.next();
            String keyValue = (String) tableData.get(keyString);
            if (null == keyValue) {
                continue;
            }

            if (QRCODE_KEY_COID.equals(keyString)) {
                // コーポレートIDに入ってきた文字列をURLと同じ規則で処理し、
                //rootserverとcologinid に分解する
                String[] output = {"", ""};
                // A cid value goes through the same URL rule as a typed id, so it may carry a
                // server path. The display name comes from the saved organization list when a
                // matching entry exists.
                getRootServerUrlAndCoLoginId(keyValue, output);
                m_coLoginId = output[1];
                m_coLoginIdUrl = output[0];

                String corporateName = getCoLoginIdName(m_coLoginId, m_coLoginIdUrl);
                m_coLoginIdName = corporateName;

                String str = createDisplayCoLoginId(m_coLoginId, corporateName);

               setTextFieldValue(m_txtCoLoginId, str);
            }
            else if (QRCODE_KEY_USERID.equals(keyString)) {
                setTextFieldValue(m_txtLoginName, keyValue);
            }
            else if (QRCODE_KEY_PASSWORD.equals(keyString)) {
                setTextFieldValue(m_txtPassword, keyValue);
            }
            else if (QRCODE_KEY_QWD.equals(keyString)) {
                // The password field gets placeholder text so the login button can enable, while
                // the real value stays in m_qwd.
                setTextFieldValue(m_txtPassword, DUMMY_QWD_STRING);
                m_qwd = keyValue;
            }
            else if (QRCODE_KEY_ROOTSERVER.equals(keyString)) {
                // obsoleted
                continue;
            }
            else {
                // unsupported parameter
                continue;
            }
            // Reached only for handled keys; the continue statements above skip it.
            noFieldsHandled = false;
        }

        // 無効なQRコードの場合はエラーラベルを一定時間表示する
        if (noFieldsHandled) {
            // Shows the error label for 5 s; a new invalid scan cancels the pending timer and
            // starts the 5 s again.
            m_qrCodeErrorLabel.setVisibility(View.VISIBLE);
            if (null != m_qrCodeHideErrorLabelTimer) {
                m_qrCodeHideErrorLabelTimer.cancel();
            }
            m_qrCodeHideErrorLabelTimer = new Timer();
            m_qrCodeHideErrorLabelTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (null != m_qrCodeHideErrorLabelTimer) {
                                m_qrCodeHideErrorLabelTimer.cancel();
                            }
                            m_qrCodeHideErrorLabelTimer = null;
                            CmTaskManager.getInstance().safeRunOnUIThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            m_qrCodeErrorLabel.setVisibility(View.INVISIBLE);
                                        }
                                    });
                        }
                    },
                    5000
            );
        }

        // The button state decides the next step: when the scanned fields complete the form, the
        // login starts at once; otherwise a held qwd is cleared and scanning resumes.
        setLoginButtonEnable();

        if (noFieldsHandled || !m_btnLogin.isEnabled()) {
            clearQwd(true);
            startQRCodeCapture();
        }
        else {
            handleLoginButtonTap(true);
        }
    }

    /**
     * Writes only to visible fields, so a scan never changes fields hidden by simple mode.
     */
    void setTextFieldValue(EditText textField, String value) {
        if (textField.getVisibility() == EditText.VISIBLE) {
            textField.setText(value);
        }
    }

    /**
     * Splits into pairs on the separator, compiled as a regex, and each pair at its first "=".
     * Entries without "=" are skipped, and a repeated key keeps its last value. Example: "pwd=a=b"
     * gives key "pwd" and value "a=b", because the value starts one character after the key.
     */
    private Map<String, Object> parseParameter(String parameter, String separator) {
        final Map<String, Object> result = new HashMap<String, Object>();

        Pattern regexSplitParam = Pattern.compile(separator);
        final String[] tables = regexSplitParam.split(parameter, 0);

        for (String line : tables) {
            final String[] keyValue = s_regexValue.split(line, 2);
            if (keyValue.length < 2) {
                CmLog.debug("SKIP : no value...");
                continue;
            }
            String value = line.substring(keyValue[0].length() + separator.length());
            result.put(keyValue[0], value);
        }

        return result;
    }

    private void switchLoginMode(boolean simpleMode) {
        switchLoginMode(simpleMode, false);
    }

    /**
     * Simple mode needs an organization id. It takes the stored id when the field still shows its
     * display string and otherwise parses the typed text; either way the root server is set.
     * Without an id it shows a message and stays in normal mode. It then stops QR capture, swaps
     * controls and loads class data through SimpleLoginDataCache.
     */
    private void switchLoginMode(boolean simpleMode, boolean initializing) {
        m_simpleLoginMode = simpleMode;
        if (simpleMode) {
            CsGetClassRoomLoginInfoParam param = new CsGetClassRoomLoginInfoParam();
            CsCloudServiceContext context = CsCloudServiceContext.getInstance();
            {
                final String coId = m_txtCoLoginId.getText().toString();
                if (coId.equalsIgnoreCase(createDisplayCoLoginId(m_coLoginId, m_coLoginIdName))) {
                    param.coLoginId = m_coLoginId;
                    if (!TextUtils.isEmpty(m_coLoginIdUrl)) {
                        context.setRootServer(m_coLoginIdUrl);
                    } else {
                        context.setRootServer(null);
                    }
                } else {
                    // 手入力コーポレートIDが入力されている場合、コーポレートIDをURLと
                    // IDに分割して、IDをcoLoginIdとしてサーバーに渡す。
                    final String coLoginId = m_txtCoLoginId.getText().toString();
                    String[] output = {"", ""};
                    getRootServerUrlAndCoLoginId(coLoginId, output);
                    context.setRootServer(output[0]);
                    param.coLoginId = output[1];
                }
            }

            // Example: an empty field, or a URL without a cid pair, leaves the id empty here.
            if (param.coLoginId == null || param.coLoginId.length() == 0) {
                Resources rsc = getResources();
                CabinetUtils.showMsgDialog(_this, rsc.getString(R.string.School_SimpleLogin_Msg_Empty_Organization_Id));
                // Only the flag is reset; the controls were not switched yet, so the screen stays
                // in normal mode.
                m_simpleLoginMode = false;
                return;
            }

            stopQRCodeCapture();
            updateControls(true);
            setLoginButtonEnable();

            // When load returns true, the remembered class and id number are cleared, so they are
            // not restored into the new lists.
            if (SimpleLoginDataCache.load(this, param)) {
                m_className = null;
                m_idNumber = null;
            }
        } else {
            // Normal mode restarts capture, except while restoring with QR codes forbidden.
            if (!initializing || !LoginPageViewModel.isQRCodeForbidden(this)) {
                startQRCodeCapture();
            }
            updateControls(false);
            setLoginButtonEnable();
        }
    }

    /**
     * Fills the class spinner. With classes, a remembered class still in the list is reselected
     * and its id numbers loaded; otherwise the id spinner gets a single empty entry. Without
     * classes both spinners are disabled with an empty entry, and any error is shown before the
     * screen returns to normal mode.
     */
    public void onClassListChanged(List<String> classList, Map<String, Object> detailMap, LoginPageViewModel.Error error) {
        if ((classList != null) && (classList.size() != 0)) {
            ArrayAdapter<String> ca = new ArrayAdapter<String>(_this, android.R.layout.simple_spinner_item, classList);
            ca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spnClassName.setEnabled(true);
            m_spnClassName.setAdapter(ca); 

            // 以前に保存されたクラス名があれば復元する。
            if ((m_className != null) && (m_className.length() > 0) && classList.contains(m_className)) {
                int position = ca.getPosition(m_className);
                m_spnClassName.setSelection(position);
                onClassSelected(m_className, detailMap, m_idNumber);
            } else {
                ArrayAdapter<String> ia = new ArrayAdapter<String>(_this, android.R.layout.simple_spinner_item, Collections.singletonList(""));
                m_spnIdNumber.setAdapter(ia);
            }
        } else {
            m_spnClassName.setEnabled(false);
            m_spnIdNumber.setEnabled(false);
            ArrayAdapter<String> ca = new ArrayAdapter<String>(_this, android.R.layout.simple_spinner_item, Collections.singletonList(""));
            m_spnClassName.setAdapter(ca);
            ArrayAdapter<String> ia = new ArrayAdapter<String>(_this, android.R.layout.simple_spinner_item, Collections.singletonList(""));
            m_spnIdNumber.setAdapter(ia);

            if (error != null) {
                onError(error);
                switchLoginMode(false);
                return;
            }
        }
        setLoginButtonEnable();
    }

    /**
     * Clears the chosen id number, records the class and reads its detail map for the id number
     * list and the class group id. A previous id is reselected only if it appears in the new list.
     * With no list the id spinner is disabled with an empty entry. m_classGroupId keeps its old
     * value when the class has no detail map.
     */
    private void onClassSelected(String selectedClass, Map<String, Object> detailMap, String selectedId)
    {
        m_idNumber = null;
        m_className = selectedClass;

        List<String> idList = null;
        Map<String, String> detail = (Map<String, String>)NsCollaboUtils.GetValue(detailMap, selectedClass);
        if (detail != null) {
            idList = (List<String>)NsCollaboUtils.GetValue(detail, SIMPLE_LOGIN_KEY_IDNUMBERLIST);
            String id = (String)NsCollaboUtils.GetValue(detail, SIMPLE_LOGIN_KEY_ID);
            m_classGroupId = id;
        }
        if ((idList != null) && (idList.size() > 0)) {
            ArrayAdapter<String> ca = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, idList);
            ca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spnIdNumber.setEnabled(true);
            m_spnIdNumber.setAdapter(ca); 

            // 以前に保存された学籍番号があれば復元する。
            if ((selectedId != null) && (selectedId.length() > 0) && idList.contains(selectedId)) {
                int position = ca.getPosition(selectedId);
                if (position >= 0) {
                    m_idNumber = selectedId;
                    m_spnIdNumber.setSelection(position);
                }
            }
        } else {
            ArrayAdapter<String> ca = new ArrayAdapter<String>(_this, android.R.layout.simple_spinner_item, Collections.singletonList(""));
            m_spnIdNumber.setEnabled(false);
            m_spnIdNumber.setAdapter(ca); 
        }
    }

    /**
     * Toggles field groups by visibility. Simple mode hides the organization field, login name,
     * settings button and QR reader, and it shows the class and id spinners. The switch button's
     * title names the other mode. INVISIBLE rather than GONE keeps each view's space in the
     * layout.
     */
    private void updateControls(boolean simpleMode) {
        View lblComId = findViewById(R.id.login_page_label_co_login_id);
        if (lblComId != null) {
            lblComId.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
        }
        m_txtCoLoginId.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
        m_btnSetting.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
        View lblLoginId = findViewById(R.id.login_page_label_login_name);
        if (lblLoginId != null) {
            lblLoginId.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
        }
        m_txtLoginName.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
        if (m_lblClassName != null) {
            m_lblClassName.setVisibility(simpleMode ? View.VISIBLE : View.INVISIBLE);
        }
        m_spnClassName.setVisibility(simpleMode ? View.VISIBLE : View.INVISIBLE);
        if (m_lblIdNumber != null) {
            m_lblIdNumber.setVisibility(simpleMode ? View.VISIBLE : View.INVISIBLE);
        }
        m_spnIdNumber.setVisibility(simpleMode ? View.VISIBLE : View.INVISIBLE);
        String title = getResources().getString(simpleMode ?
            R.string.School_SimpleLogin_Go_Normal_Login : R.string.School_SimpleLogin_Go_Simple_Login);
        m_lblSwitchLoginMode.setMainTitle(title);
        m_qrCodeReader.setVisibility(simpleMode ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * クラス名ボックス選択変更
     * @param index 変更時の選択位置
     */
    private void classNameComboBox_SelectionChanged(int index) {
        // Ignores callbacks before an adapter is set and for the empty placeholder entry.
        if (m_spnClassName.getAdapter() == null) {
            return;
        }

        String className = (String)m_spnClassName.getSelectedItem();

        if ((className == null) || (className.length() == 0)) {
            return;
        }
        else {
            String oldId = null;
            // Reselecting the same class keeps the remembered id number; a different class starts
            // with none.
            if (className.equals(m_className)) {
                oldId = m_idNumber;
            }
            onClassSelected(className, SimpleLoginDataCache.getDetailMap(this), oldId);
            setLoginButtonEnable();
        }
    }

    /**
     * 学籍番号ボックス選択変更
     * @param index 変更時の選択位置
     */
    private void idNumberComboBox_selectionChanged(int index) {
        if (m_spnIdNumber.getAdapter() == null) {
            return;
        }
        // The placeholder "" can be stored here; setLoginButtonEnable reads the spinner itself and
        // keeps the button disabled in that case.
        m_idNumber = (String)m_spnIdNumber.getSelectedItem();
        setLoginButtonEnable();
    }

    /**
     * QRコードログインで受け取ったqwdを消す
     */
    private void clearQwd (boolean isResetField) {
        // With isResetField and a held qwd, the password field and the stored qwd values are
        // cleared too; otherwise only the in-memory value is dropped.
        if (m_qwd != null && isResetField) {
            setTextFieldValue(m_txtPassword, "");
            CsDCUserInfoSettings infoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = infoSettings.getUserInfo();
            userInfo.qwd = null;
            userInfo.loginedQwd = null;
            infoSettings.updateUserInfoForSettings(userInfo);
        }
        m_qwd = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the camera request from onResume; on grant a new instance of this
        // screen is started, while this instance is left running.
        if (requestCode == 1) {
            if (permissions.length > 0 && grantResults.length > 0 && Manifest.permission.CAMERA.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, OldLoginPageActivity.class));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onOrganizationListChanged(String organizationId, String url) {
        // A null id keeps the current organization. The ring is restored before the block ends;
        // this expects the block started by handleSettingButtonTap to be active.
        if (organizationId != null) {
            setOrganization(organizationId, "", url);
        }
        mUIBlocker.showGuruGuru();
        blockEnd(false);
    }

    /**
     * An organization chosen in the dialog replaces the current one, together with its name; a
     * null id leaves it unchanged. The same active block is expected here.
     */
    public void onOrganizationSelected(String organizationId, String organizationName, String Url) {
        //学校ID選択画面から登録されたIDがセットされるのでそのまま更新
        if (organizationId != null) {
            setOrganization(organizationId, organizationName, Url);
        }
        mUIBlocker.showGuruGuru();
        blockEnd(false);
    }

    /**
     * Does nothing unless a driver exists for this activity. INIT and END show the ring on a light
     * cover and hide the cancel button. Other events show the download panel on a dark cover with
     * the driver's message, percent and cancel listener; the cancel button appears only when the
     * download is cancellable.
     */
    public void downloadStateChanged(SmallLoginDriver.DLInfo.Event e) {
        final SmallLoginDriver sm = SmallLoginDriver.get(this);
        if (sm == null) {
            return;
        }
        SmallLoginDriver.DLInfo dlinfo = sm.getDlInfo();
        if (e == SmallLoginDriver.DLInfo.Event.INIT || e == SmallLoginDriver.DLInfo.Event.END){
            findViewById(R.id.progressRing).setVisibility(View.VISIBLE);
            findViewById(R.id.downloadPanel).setVisibility(View.INVISIBLE);
            findViewById(R.id.blockView).setBackgroundColor(Color.argb(192, 255, 255, 255));
            UiButtonHeader cancelButton = (UiButtonHeader) findViewById(R.id.progressCancelButton);
            cancelButton.setOnClickListener(null);
            cancelButton.setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.progressRing).setVisibility(View.GONE);
            findViewById(R.id.downloadPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.blockView).setBackgroundColor(Color.argb(192, 0, 0, 0));
            TextView tv = (TextView)findViewById(R.id.downloadMessage);
            tv.setVisibility(View.VISIBLE);
            setTextIfChanged(tv, dlinfo.getMessage());
            ProgressBar b = (ProgressBar) findViewById(R.id.downloadProgress);
            b.setProgress(dlinfo.getPercent());
            UiButtonHeader cancelButton = (UiButtonHeader) findViewById(R.id.progressCancelButton);
            cancelButton.setOnClickListener(dlinfo.getCancelListener());
            cancelButton.setVisibility(dlinfo.getCancellable() ?
                                               View.VISIBLE :
                                               View.INVISIBLE);
        }
    }

    /**
     * setText is skipped when CmUtils.equalsString reports the text unchanged, and a null view is
     * ignored.
     */
    private void setTextIfChanged(TextView tv, String s) {
        if (tv == null) {
            return;
        }
        CharSequence v = tv.getText();
        String a = (v != null) ? v.toString() : null;
        if (!CmUtils.equalsString(a, s)) {
            tv.setText(s);
        }
    }

    /**
     * Logged in means stored user info with a non-empty userId; clearLoginResultFromUserInfo sets
     * that field to null.
     */
    public static boolean isAlreadyLoggedIn() {
        CsDCUserInfo info = CsDCUserInfoSettings.getInstanceFromSystemSettings()
                                              .getUserInfo();
        return (info != null && info.userId != null && info.userId.length() > 0);
    }

    /**
     * Returns true when it opened the login page, that is, when no user is logged in.
     */
    static public boolean showLoginPageIfNeed() {
        boolean logined = isAlreadyLoggedIn();
        if (!logined) {
            showLoginPage();
        }
        return !logined;
    }

    /**
     * Stops sync and opens the page without logging out or clearing any stored data.
     */
    static public void showLoginPageWithoutLogout() {
        DmDCSyncManager.getInstance().stopSync();
        showLoginPage();
    }

    /**
     * Stops with a dialog when the network is unavailable or sync is running. After stopping sync,
     * pending local or drive changes lead to a three-way dialog: log out anyway, sync first, or
     * cancel. Without pending changes it goes straight to the confirmation.
     */
    public static void logoutWithMessage(final FragmentActivity activity) {
        if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
            CmUtils.confirmDialog(activity, R.string.Cabinet_User_Msg_Network_Error, 0, null);
            return;
        }

        DmDCSyncManager dmManager = DmDCSyncManager.getInstance();
        if (dmManager.isProcessing()) {
            CmUtils.confirmDialog(activity, R.string.Cabinet_Msg_Error_Sync_Stop, 0, null);
            return;
        }
        dmManager.stopSync();

        boolean quietly = false;
        // quietly=false is passed to both pending-change checks.
        if(dmManager.toDoSync(quietly) || CabinetUtils.toDoSyncDrive(quietly)){
            final Resources res = activity.getResources();
            final AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setMessage(res.getString(R.string.Cabinet_Will_Lost_Change_For_Logout));
            dlg.setPositiveButton(res.getString(R.string.Cabinet_Alert_Logout), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutWithMessageFinal(activity);
                }
            });
            dlg.setNeutralButton(res.getString(R.string.Cabinet_Alert_Sync), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.simpleAutoChangeSync(activity);
                }
            });
            dlg.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
            dlg.setCancelable(false);
            dlg.create().show();
        }
        else{
            logoutWithMessageFinal(activity);
        }
    }

    /**
     * Final yes/no confirmation; only "yes" logs out, with server communication.
     */
    private static void logoutWithMessageFinal(FragmentActivity activity){
        CmUtils.yesNoDialog(activity, R.string.ForBiz_Msg_Logout, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OldLoginPageActivity.logoutWithClearPasscode(true);
                    }
                },
                false);
    }

    /**
     * Runs as a background task. With communication it uploads client settings and logs out on the
     * server, closing the collaboration socket on success when the open document is collaborative.
     * It then resets client settings on the UI thread, clears the session and restores the
     * organization fields. Finally it wipes the local cache and opens the login page
     * asynchronously.
     */
    public static void logoutWithClearPasscode(final Boolean withCommunication) {
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                if (withCommunication) {
                    NtClientSettingsStore.storeClientSettingsToServer();
                    CsLogoutParam param = new CsLogoutParam();
                    CsLogoutResponse response = (CsLogoutResponse)CsCloudService.executeWithAutoLoginFor("executeLogoutWithParams", param);
                    if ((response != null) && (response.errorCode == 0)) {
                        NtEditorWindowController controller = NtEditorWindowController.getInstance();
                        if ((controller != null) && (controller.getDocument() != null) && (controller.getDocument().isCollabo())) {
                            NsCollaboManager.getInstance().logoutRoomSocket();
                        }
                    }
                }

                // Snapshot taken before clearSession, so company id, organization id, entered root
                // server and company name can be copied back afterwards and the next login screen
                // opens with the organization filled in.
                final CsDCUserInfo oldInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NtClientSettingsStore.resetClientSettings();
                    }
                });
                CsCloudService.clearSession();

                CsDCUserInfoSettings infoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                CsDCUserInfo userInfo = infoSettings.getUserInfo();

                userInfo.companyId = oldInfo.companyId;
                userInfo.coLoginId = oldInfo.coLoginId;
                userInfo.inputedRootServer = oldInfo.inputedRootServer;
                userInfo.companyName = oldInfo.companyName;
                infoSettings.updateUserInfoForSettings(userInfo);
                WipeLocalCache();

                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        showLoginPage();
                    }
                });
            }
        },null,null);

    }

    public static void WipeLocalCache() {
        CabinetUserUtils.WipeLocalCache();
    }

    /**
     * Starts this screen from the application context with FLAG_ACTIVITY_NEW_TASK, which a
     * non-activity context needs. If that start throws ActivityNotFoundException, or there is no
     * application context, the registered current activity starts it instead; with neither,
     * nothing happens. Every path sets Key_isNeedStartup to false.
     */
    public static void showLoginPage() {
        Context applicationContext = CmUtils.getApplicationContext();
        if (applicationContext != null) {
            Intent intent = new Intent(applicationContext, OldLoginPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(OldLoginPageActivity.Key_isNeedStartup, false);
            //Application ContextからActivityをstartさせるとエラーとなる場合があるので注意
            try {
                applicationContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ComponentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    intent = new Intent(currentActivity, OldLoginPageActivity.class);
                    intent.putExtra(OldLoginPageActivity.Key_isNeedStartup, false);
                    currentActivity.startActivity(intent);
                }
            }
        } else {
            ComponentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, OldLoginPageActivity.class);
                intent.putExtra(OldLoginPageActivity.Key_isNeedStartup, false);
                currentActivity.startActivity(intent);
            }
        }
    }

}
