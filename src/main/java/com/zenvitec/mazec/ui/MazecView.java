/*
 * Builds and drives the input-method panel: a menu bar of control buttons, a conversion-candidates
 * bar, a handwriting panel and a keyboard panel, stacked into upper, center and lower containers.
 * initView runs once after inflation; it subscribes to MazecIms events and takes the stroke model
 * that the button-state logic reads. starting then rebuilds every sub-view, slots them into the
 * panels, clears leftover popups and timers, and applies the current input mode through
 * onUIModeChanged; replacing and closing tear the transient state down again. Button touch
 * listeners share a few fields that hold one object each: the open PopupMenu (mPopupMenu), a
 * pending delayed popup (mDelayedPopupCreator_) and the running key repeater (mRepeater), all
 * scheduled on the IMS handler. updateButtonStates and its lighter variant recompute button
 * visibility and enablement whenever strokes, mode, language or conversion results change.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.CheckUpdateActivity;
import com.zenvitec.mazec.MazecAlertMessageActivity;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.MushProxyActivity;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.nt.share.NtPenStyle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implements MazecIms.OnBackListener so the IMS can offer it the Back key first; initView
 * registers it, and onBackPressed uses that chance to close an open menu window or candidates
 * popup.
 */
public class MazecView extends LinearLayout implements MazecIms.OnBackListener {

    /**
     * Selection levels for the delete-stroke popup. Only ONE, BLOCK and ALL are offered as levels;
     * any other value that reaches execute, NONE included, falls to its default branch, returns
     * false and plays no click.
     */
    private static final int DELETE_STROKE_NONE     = 0;
    private static final int DELETE_STROKE_ONE      = 1;
    private static final int DELETE_STROKE_BLOCK    = 2;
    private static final int DELETE_STROKE_ALL      = 3;

    /**
     * Selection levels for the enter/convert popup shown when stroke input is possible; NONE is
     * never offered and is ignored by that popup's execute.
     */
    private static final int ENTER_CONVERT_STROKE_NONE              = 0;
    private static final int ENTER_CONVERT_STROKE_FIRST_CANDIDATE   = 1;
    private static final int ENTER_CONVERT_STROKE_STROKES           = 2;

    /**
     * Selection levels for the expandable space buttons. The order of the levels array a button
     * receives decides its default: a short tap runs levels[0], and the popup offers the others.
     */
    private static final int ENTER_SPACE_NONE   = 0;
    private static final int ENTER_SPACE_HALF   = 1;
    private static final int ENTER_SPACE_FULL   = 2; // 0x3000 IDEOGRAPHIC SPACE

    /**
     * 長押し繰り返し実行の初期遅延時間.
     */
    private static final int REPEAT_INITIAL_DELAY = 700;
    /**
     * 長押し繰り返し実行の実行間隔.
     */
    private static final int REPEAT_INTERVAL = 50;

    /**
     * Repeat intervals in milliseconds for the cursor-key popups. The outer keys (the ...2 key
     * types) repeat every 200 ms and the inner keys every 400 ms; when the finger slides onto a
     * new key the same value is also used as the first delay.
     */
    private static final int CUR_KEY_REPEAT_DELAY_NORMAL = 400;
    private static final int CUR_KEY_REPEAT_DELAY_HIGH   = 200;

    /**
     * 長押しでポップアップ表示.
     */
    private static final int POPUP_DELAY = 300;

    /**
     * 消去キーの再有効化までの時間.
     */
    private static final int DELAY_ENABLE_DELETE_BACKWARD = 1250;

    /**
     * Menu popup levels. setupMenuPopupContent puts them into the levels array and
     * onDismissMenuBtns acts on the one that was selected.
     */
    public static final int MENU_BUTTON_NONE = 0;
    public static final int MENU_BUTTON_MENU = 1;
    public static final int MENU_BUTTON_TEXT = 2;
    public static final int MENU_BUTTON_STROKE = 3;
    public static final int MENU_BUTTON_KEYBOARD = 4;

    ////////////////////////////////////////////////////////////
    // カスタムウィジェット
    private DelayedPopupCreator mDelayedPopupCreator_;
    /**
     * Built anew by initKeyboardPanel on each starting call and null before that. It is
     * dereferenced without a check in keyboard mode by KeyRepeater, onUpdateSelection, onKeyDown
     * and the new-line button.
     */
    private KeyboardManager mKeyboardManager;
    /**
     * Stroke model owned by the IMS and taken in initView. updateButtonStates and
     * updateSpaceButtons call hasStrokes on it, so initView must run before any event that
     * triggers them.
     */
    private HwStrokesModel mViewData;

    ////////////////////////////////////////////////////////////
    // コントロールボタン群
    private ImageView mButtonMenu = null;
    /**
     * The control buttons are looked up by resource name in the freshly inflated menu bar. A
     * layout that lacks an id leaves that field null, which is why most uses check for null first.
     */
    private ImageView mButtonDeleteStroke = null;
    private ImageView mButtonNewLine = null;
    private ImageView mButtonAction = null;
    private ImageView mButtonEnterStroke = null;
    private ImageView mButtonEnterConvert = null;
    private ImageView mButtonSkip = null;
    private ImageView mButtonSpace = null;
    private ImageView mButtonSpaceHw = null;
    private ImageView mButtonSpaceFw = null;
    private ImageView mButtonBackspace = null;
    private ImageView mButtonCursor = null;
    private ImageView mButtonCursorLeft = null;
    private ImageView mButtonCursorRight = null;
    private ImageView mButtonHide = null;
    private ImageView mButtonSwitchIME = null;
    private View mButtonNext = null;
    private View mButtonPrev = null;
    /**
     * Replaced on every starting call. KeyboardManager receives it when it is constructed, so
     * initCnvCandidatesBar has to run before initKeyboardPanel.
     */
    private CnvCandidatesBar mCnvCandidatesBar = null;
    private ImageView mImStroke = null;
    private ImageView mImText = null;
    private ImageView mImKeyboard = null;
    private ImageView mImHandwriting = null;
    private SelectFilterView mSelectFilterView = null;
    private SelectColorView mSelectColorView = null;
    private SelectWidthView mSelectWidthView = null;
    /**
     * Only receives a change listener when the handwriting panel already exists, because the
     * listener resizes that panel.
     */
    private ToggleImageView mButtonHeightChanger = null;
    private ImageView mButtonMushroom = null;

    /**
     * ポップアップメニューオブジェクト.
     *
     * ほとんどのポップアップボタンは同時に一つしか使わないので併用することにします.
     */
    private PopupMenu mPopupMenu = null;
    /**
     * カーソルキーボタンのポップアップ.
     */
    private CursorKeysPopuper mPopupCurKeys = null;
    /**
     * メニューのポップアップ.
     */
    private MenuPopupWindow mMenuPopupWnd = null;

    /**
     * 変換候補のポップアップ.
     */
    private CnvCandidatesPopupWindow mPopupCnvCands = null;

    /**
     * 手描きパネル
     */
    private HandwritingPanel mHwPanel = null;
    /**
     * 手描きビュー
     */
    private HandWritingView mHwView = null;

    ////////////////////////////////////////////////////////////
    // メニューパネル類
    private View mMenuBar = null;

    ////////////////////////////////////////////////////////////
    // プログレスオーバーレイ
    private View mProgressOverlay;

    ////////////////////////////////////////////////////////////
    // レイアウトビュー群
    private LinearLayout mUpperPanel;
    /**
     * The center and lower panels, like the upper one, are resolved with findViewById on the first
     * setup and emptied with removeAllViews on each later setup.
     */
    private LinearLayout mCenterPanel;
    private LinearLayout mLowerPanel;

    ////////////////////////////////////////////////////////////
    // キーボードパネル
    private LinearLayout mKeyboardPanel;


    ////////////////////////////////////////////////////////////////////////////
    // 定型文用ダミー.
    /**
     * 定型文用ダミー.
     */
    private View mDummyCandidates = null;

    /**
     * ストローク削除後に無効化した消去キーを再度有効にします.
     */
    private Runnable mDeleteBackwardRestorer = new Runnable() {
        // Posted with a delay by disableDeleteBackward. When it runs it first removes any other
        // pending copies of itself, so one re-enable clears the whole queue, and then re-enables
        // the backspace button if that button exists.
        @Override
        public void run() {
            MazecIms.getInstance().getHandler().removeCallbacks(MazecView.this.mDeleteBackwardRestorer);
            if (mButtonBackspace != null) {
                mButtonBackspace.setEnabled(true);
            }
        }
    };

    /**
     * Both constructors call the init hook, which is empty here. Real setup needs a MazecIms and
     * happens in initView and starting.
     */
    public MazecView(Context context) {
        super(context);
        init();
    }

    public MazecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Empty hook called from the constructors; a subclass can override it to add setup that needs
     * no IMS.
     */
    protected void init() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // 初期化.

    /**
     * インスタンス生成後の初期化.
     */
    public void initView(MazecIms ims) {
        // Pushes the IMS language into HwrCandidateSelector before any listener can fire, so
        // candidate selection starts with the right language; onLanguageChanged keeps it current
        // afterwards.
        HwrCandidateSelector.setLang(ims.getLanguage());

        // Registers for Back-key handling through onBackPressed.
        ims.addOnBackListener(this);

        // The adapter keeps buttons in step with IMS events. Every callback except the filter
        // change and the empty onEvent ends in a button-state refresh.
        ims.addMazecEventListener(new MazecEventAdapter() {
            public void onFilterChanged(MazecIms mazecIms, int filter) {
                if (mSelectFilterView != null) {
                    mSelectFilterView.setSelectedFilter(filter);
                }
            }
            // After the contents are cleared, the candidates view stays requested only while
            // strokes or candidates remain; showHideCnvResult acts on this only in one vendor
            // build.
            public void onContentsCleared(MazecIms mazecIms) {
                updateButtonStates();
                showHideCnvResult((mViewData.hasStrokes() || mCnvCandidatesBar.hasCandidates()));
            }
            public void onConvertResultUpdated(MazecIms mazecIms, ConvertResult cnvResult) {
                updateButtonStates();
            }
            // A non-null language means the language data is ready, so the progress overlay that
            // onUIModeChanged shows in text mode without a language is hidden here.
            public void onLanguageChanged(MazecIms mazecIms, String lang, boolean isLatin) {
                HwrCandidateSelector.setLang(lang);
                updateButtonStates();
                if (lang != null) {
                    mProgressOverlay.setVisibility(View.GONE);
                }
            }
            // Chooses how much to refresh. One added stroke with nothing deleted takes the cheaper
            // updateButtonStatesInWriting path. Any deletion, or an added count other than one,
            // takes the full refresh. For example, added=1 and deleted=null is incremental, while
            // added=2, or deleted=1, is a full update.
            public void onStrokeUpdated(MazecIms mazecIms, List<HwStroke> added, List<HwStroke> deleted) {
                if (deleted == null || deleted.size() == 0) {
                    if (added!=null && added.size() == 1) {
                        updateButtonStatesInWriting();
                    } else {
                        updateButtonStates();
                    }
                } else {
                    updateButtonStates();
                }
            }
            public void onEvent(int evtId, Object param) {
            }
        });

        // Must be set before the first stroke or clear event arrives, since both refresh paths
        // read it.
        mViewData = ims.getHwStrokesModel();

        ////////////////////////////////////////////////////////////////////////////
        // 準備中ダイアログの制御

        mProgressOverlay = findViewById(RHelper.getResource("id.progress_overlay"));
        // Returning true consumes every touch, so nothing beneath the overlay reacts while it is
        // visible.
        mProgressOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    ////////////////////////////////////////////////////////////////////////////
    // starting() 内での初期化用メソッド群.

    /**
     * メニューバーの初期化.
     */
    private void initMenuBar(final MazecIms ims) {

        ////////////////////////////////////////////////////////////////////////////
        // 入力モードに倣わないメニューバーボタン群の設定.

        // ビューの生成.
        LayoutInflater li = ims.getLayoutInflater();

        // Inflated without a parent; setupUpperPanel attaches it later. Because starting calls
        // this method each time, a fresh menu bar with fresh listeners replaces the previous one.
        mMenuBar = li.inflate(RHelper.getResource("layout.menu_bar_na"), null);

        // 個別の操作.
        mButtonCursor = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_key"));
        // Two behaviours for the cursor key. The smartphone build uses a left/right popup, and the
        // tablet build uses a four-direction popup that also shows the dummy candidates view while
        // it is held. Other device types get no listener.
        if (mButtonCursor != null) {
            if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
                // ポップアップ
                mButtonCursor.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        MazecIms ims = MazecIms.getInstance();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Each press creates a new popup. Its dismiss listener stops any
                                // repeat and drops the reference, so a popup closed from outside,
                                // for example by clearPopup, cannot leave a key repeating.
                                notifyButtonClicked();

                                mPopupCurKeys = new CursorKeysPopupWindow(ims);
                                mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        stopRepeat();
                                        mPopupCurKeys = null;
                                    }
                                });
                                Rect globalVisibleRect = new Rect();
                                // The popup is shown only when part of the button is on screen. It
                                // receives both the button's screen location and the top-left of
                                // its visible rectangle, together with the button size.
                                if (view.getGlobalVisibleRect(globalVisibleRect)) {
                                    int locationOnScreen[] = new int[2];
                                    view.getLocationOnScreen(locationOnScreen);
                                    mPopupCurKeys.popup(MazecView.this, locationOnScreen[0], locationOnScreen[1], globalVisibleRect.left, globalVisibleRect.top, view.getWidth(), view.getHeight());
                                }

                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (mPopupCurKeys != null) {
                                    // touch() reports how the touch changed. KEEP means nothing
                                    // changed. OFF means the finger left all keys, so the repeat
                                    // is stopped and not restarted. CHANGE means the finger moved
                                    // onto a different key.
                                    int k = mPopupCurKeys.touch((int)event.getRawX(), (int)event.getRawY());
                                    // 0: タッチ状態は変化していない
                                    if (k != CursorKeysPopupWindow.TOUCH_RESULT_KEEP) {
                                        ims.notifyInputViewTouched();
                                        stopRepeat();

                                        // 3: リピートさせない
                                        if (k != CursorKeysPopupWindow.TOUCH_RESULT_OFF) {
                                            // keycode stays -1 for a key type that the switch does
                                            // not list, and the keycode > 0 check below then
                                            // starts no repeat for it.
                                            int keycode = -1;
                                            // Outer keys (LEFT2, RIGHT2) keep the faster 200 ms
                                            // interval; inner keys and unknown types switch to 400
                                            // ms.
                                            int rpt_delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            switch (mPopupCurKeys.getKeyType()) {
                                                case CursorKeysPopupWindow.CURSOR_KEY_LEFT2:
                                                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                                                    break;
                                                case CursorKeysPopupWindow.CURSOR_KEY_LEFT:
                                                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                                case CursorKeysPopupWindow.CURSOR_KEY_RIGHT:
                                                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                                case CursorKeysPopupWindow.CURSOR_KEY_RIGHT2:
                                                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                                    break;
                                                default:
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                            }

                                            if (keycode > 0) {
                                                // startRepeatKey sends the key once at once. The
                                                // first repeat then follows after rpt_delay if the
                                                // finger slid here from another key (CHANGE), and
                                                // otherwise after REPEAT_INITIAL_DELAY. Example:
                                                // sliding onto LEFT2 sends DPAD_LEFT at 0 ms and
                                                // then every 200 ms; a first touch on LEFT sends it
                                                // at 0 ms, again at 700 ms, and then every 400 ms.
                                                startRepeatKey(keycode, (k == CursorKeysPopupWindow.TOUCH_RESULT_CHANGE) ? rpt_delay : REPEAT_INITIAL_DELAY, rpt_delay);
                                            }
                                        }
                                    }
                                }
                                // Returning false from a touch listener lets the view's own
                                // onTouchEvent see the move as well.
                                return false;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Release or cancel always stops the repeat and closes the popup,
                                // whatever the last key state was.
                                stopRepeat();
                                if (mPopupCurKeys != null) {
                                    mPopupCurKeys.dismiss();
                                    mPopupCurKeys = null;
                                }
                                break;
                            default:
                                // Other actions are consumed without effect.
                                return true;
                        }
                        return true;
                    }
                });
            } else if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                // ポップアップ
                mButtonCursor.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        MazecIms ims = MazecIms.getInstance();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The dummy candidates view exists only after
                                // initEnterpriseOnlyUIParts; it is shown for as long as the cursor
                                // popup is held and hidden again on release.
                                if (mDummyCandidates != null) {
                                    ims.setCandidatesViewShown(true);
                                }
                                notifyButtonClicked();

                                mPopupCurKeys = new FullCursorKeysPopupWindow(ims);
                                mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        stopRepeat();
                                        mPopupCurKeys = null;
                                    }
                                });
                                Rect globalVisibleRect = new Rect();
                                if (view.getGlobalVisibleRect(globalVisibleRect)) {
                                    int locationOnScreen[] = new int[2];
                                    view.getLocationOnScreen(locationOnScreen);
                                    // Anchored in the same way as the smartphone popup: screen
                                    // location, then visible-rectangle origin, then button size.
                                    mPopupCurKeys.popup(MazecView.this, locationOnScreen[0], locationOnScreen[1], globalVisibleRect.left, globalVisibleRect.top, view.getWidth(), view.getHeight());
                                }

                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (mPopupCurKeys != null) {
                                    int k = mPopupCurKeys.touch((int)event.getRawX(), (int)event.getRawY());
                                    // 0: タッチ状態は変化していない
                                    if (k != FullCursorKeysPopupWindow.TOUCH_RESULT_KEEP) {
                                        ims.notifyInputViewTouched();
                                        stopRepeat();

                                        // 3: リピートさせない
                                        if (k != FullCursorKeysPopupWindow.TOUCH_RESULT_OFF) {
                                            int keycode = -1;
                                            int rpt_delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            switch (mPopupCurKeys.getKeyType()) {
                                                // Same scheme as the smartphone switch, extended to
                                                // up and down: the doubled key types repeat every
                                                // 200 ms and the single ones every 400 ms.
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_UP2:
                                                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_UP:
                                                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_LEFT2:
                                                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_LEFT:
                                                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_RIGHT:
                                                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_RIGHT2:
                                                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_DOWN:
                                                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                                case FullCursorKeysPopupWindow.CURSOR_KEY_DOWN2:
                                                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                                                    break;
                                                default:
                                                    rpt_delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                                    break;
                                            }

                                            if (keycode > 0) {
                                                // The first repeat follows after rpt_delay when the
                                                // finger slid here from another key, and after 700
                                                // ms on a fresh touch.
                                                startRepeatKey(keycode, (k == FullCursorKeysPopupWindow.TOUCH_RESULT_CHANGE) ? rpt_delay : REPEAT_INITIAL_DELAY, rpt_delay);
                                            }
                                        }
                                    }
                                }
                                return false;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Hides the dummy candidates view that was shown on ACTION_DOWN.
                                if (mDummyCandidates != null) {
                                    ims.setCandidatesViewShown(false);
                                }
                                stopRepeat();
                                if (mPopupCurKeys != null) {
                                    mPopupCurKeys.dismiss();
                                    mPopupCurKeys = null;
                                }
                                break;
                            default:
                                return true;
                        }
                        return true;
                    }
                });
            }
        }

        // Holding the key sends DPAD_LEFT at once, again after 700 ms and then every 50 ms. The
        // pressed look is set by hand because the listener consumes the events, so the view's own
        // pressed-state handling never runs.
        mButtonCursorLeft = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_left_key"));
        if (mButtonCursorLeft != null) {
            mButtonCursorLeft.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            MazecView.this.notifyButtonClicked();
                            startRepeatKey(KeyEvent.KEYCODE_DPAD_LEFT, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);
                            ((ImageView)view).setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            stopRepeat();
                            ((ImageView)view).setPressed(false);
                            break;
                        default:
                            return true;
                    }
                    return true;
                }
            });
        }

        // Mirror of the left key, using DPAD_RIGHT.
        mButtonCursorRight = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_right_key"));
        if (mButtonCursorRight != null) {
            mButtonCursorRight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            MazecView.this.notifyButtonClicked();
                            startRepeatKey(KeyEvent.KEYCODE_DPAD_RIGHT, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);
                            ((ImageView)view).setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            stopRepeat();
                            ((ImageView)view).setPressed(false);
                            break;
                        default:
                            return true;
                    }
                    return true;
                }
            });
        }

        // The delete-stroke button opens its popup immediately on touch; see
        // initDeleteStrokeButton.
        initDeleteStrokeButton(ims);

        // Asks the IMS to switch to one fixed other input method, named by the component string
        // passed below.
        mButtonSwitchIME = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.iwnn"));
        if (mButtonSwitchIME != null) {
            mButtonSwitchIME.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.switchInputMethod("com.sec.android.inputmethod.iwnnime.japan/.standardcommon.IWnnLanguageSwitcher");
                }
            });
        }

        // Vendor-only pair of buttons that switch between keyboard and handwriting. The mode
        // changes only on ACTION_UP, so a cancelled touch leaves the mode as it was and only
        // clears the pressed look.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            mImKeyboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mazec_keyboard"));
            mImKeyboard.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            MazecView.this.notifyButtonClicked();
                            ((ImageView)view).setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            MazecIms ims = MazecIms.getInstance();
                            ims.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
                            ((ImageView)view).setPressed(false);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            ((ImageView)view).setPressed(false);
                            break;
                    }
                    return true;
                }
            });

            mImHandwriting = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mazec_handwriting"));
            mImHandwriting.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            MazecView.this.notifyButtonClicked();
                            ((ImageView)view).setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            MazecIms ims = MazecIms.getInstance();
                            ims.setInputMode(MazecIms.INPUT_MODE_TEXT);
                            ((ImageView)view).setPressed(false);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            ((ImageView)view).setPressed(false);
                            break;
                    }
                    return true;
                }
            });
        }

        // In keyboard mode ENTER goes through the keyboard manager, as a typed key would; in the
        // other modes it goes to the IMS as a key event.
        mButtonNewLine = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.new_line"));
        if (mButtonNewLine != null) {
            mButtonNewLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecIms ims = MazecIms.getInstance();
                    MazecView.this.notifyButtonClicked();
                    if(ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
                        mKeyboardManager.keyPress(KeyEvent.KEYCODE_ENTER);
                    } else {
                        ims.onEvent(9, KeyEvent.KEYCODE_ENTER, null);
                    }
                }
            });
        }

        // Runs the editor's action. updateButtonStates sets this button's image level to the
        // action id and hides it when the editor has no action.
        mButtonAction = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_action"));
        if (mButtonAction != null) {
            mButtonAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.performEditorAction();
                }
            });
        }

        // Commits the pending strokes as they are. updateButtonStates shows this button only in
        // stroke mode while strokes exist.
        mButtonEnterStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_stroke"));
        if (mButtonEnterStroke != null) {
            mButtonEnterStroke.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.commitStrokes();
                }
            });
        }

        // The enter/convert button behaves differently depending on whether stroke input is
        // possible; see initEnterConvertButton.
        initEnterConvertButton(ims);

        // The button disables itself on click so that a second tap cannot skip twice.
        // updateButtonStates enables it again while re-editing is active.
        mButtonSkip = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.skip_reedit"));
        if (mButtonSkip != null) {
            mButtonSkip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    view.setEnabled(false);
                    MazecIms ims = MazecIms.getInstance();
                    ims.skipToNextReeditingTarget();
                }
            });
        }

        // Sets up the general, half-width and full-width space buttons; updateSpaceButtons later
        // decides which of them are shown.
        initSpaceButtons(ims);

        // Holding the key sends DEL at once, again after 700 ms and then every 50 ms. Image level
        // 1 is the held look and 0 the normal one.
        mButtonBackspace = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.delete_backward"));
        if (mButtonBackspace != null) {
            mButtonBackspace.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            MazecView.this.notifyButtonClicked();
                            startRepeatKey(KeyEvent.KEYCODE_DEL, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);
                            ((ImageView)view).setImageLevel(1);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            stopRepeat();
                            ((ImageView)view).setImageLevel(0);
                            break;
                        default:
                            return true;
                    }
                    return true;
                }
            });
        }

        ////////////////////////////////////////////////////////////////////////////
        // メニューボタンの設定

        initMenuButton(ims);

        /////////////////////////////////////////////////////////////////////////////
        // Samsung限定ボタン
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            ImageView btn = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.clipboard"));
            if (btn != null) {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MazecView.this.notifyButtonClicked();
                        final MazecIms ims = MazecIms.getInstance();
                        ims.handleClipboardButton();
                    }
                });
            }
        }
        /////////////////////////////////////////////////////////////////////////////
    }

    /**
     * Smartphone builds and one vendor build get press-and-hold behaviour: a tap opens the full
     * menu window, and a hold opens a popup for switching modes. The tablet build, outside that
     * vendor, opens the settings on a plain click.
     */
    private void initMenuButton(final MazecIms ims) {
        if ((mButtonMenu = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.menu"))) != null) {
            if ((BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) || (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG))
            {
                // ポップアップ＆長押しリピート
                mButtonMenu.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                MazecView.this.notifyButtonClicked();
                                ((ImageView)view).setPressed(true);
                                // Closes any other popup first, so only one PopupMenu is held in
                                // mPopupMenu.
                                clearPopup();
                                // 長押し実行
                                mDelayedPopupCreator_ = new DelayedPopupCreator(new PopupMenuCreator() {
                                    @Override
                                    public PopupMenu create(MazecIms ims) {
                                        return createMenuPopup(ims);
                                    }
                                }, mButtonMenu);
                                ims.getHandler().postDelayed(mDelayedPopupCreator_, POPUP_DELAY);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // While the popup is open, raw screen coordinates go to it so it
                                // can track which level is under the finger.
                                if (mPopupMenu != null) {
                                    ims.notifyInputViewTouched();
                                    mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                                }
                                return false;
                            case MotionEvent.ACTION_UP:
                                ((ImageView)view).setPressed(false);
                                // Cancelling the pending creator here means a release within 300
                                // ms is treated as a tap, and no popup appears afterwards.
                                if( mDelayedPopupCreator_ != null ) {
                                    ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                                    mDelayedPopupCreator_ = null;
                                }
                                if (mPopupMenu != null) {
                                    // リピートせずにアップした
                                    int mode = mPopupMenu.getSelectedLevel();
                                    mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                                    mPopupMenu.dismiss();
                                    mPopupMenu = null;
                                    onDismissMenuBtns(mode);
                                } else {

                                    // A tap without a popup: in that vendor build, keyboard mode
                                    // goes straight back to text mode; otherwise the full menu
                                    // window opens with an empty current text.
                                    if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG && ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
                                        // Samsung版では、キーボード入力中に
                                        // メニューボタンを押したら
                                        // 即テキストモードに変更します。
                                        ims.setInputMode(MazecIms.INPUT_MODE_TEXT);
                                    }
                                    else {
                                        showMenuPopupWindow("");
                                    }
                                }
                                break;
                            // Cancel discards the pending popup and any open popup without acting
                            // on a selection.
                            case MotionEvent.ACTION_CANCEL:
                                ((ImageView)view).setPressed(false);
                                if( mDelayedPopupCreator_ != null ) {
                                    ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                                    mDelayedPopupCreator_ = null;
                                }
                                if (mPopupMenu != null) {
                                    mPopupMenu.dismiss();
                                    mPopupMenu = null;
                                }
                                break;
                        }
                        return true;
                    }
                });

            } else if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                // ２値ボタン
                mButtonMenu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MazecView.this.notifyButtonClicked();
                        final MazecIms ims = MazecIms.getInstance();
                        ims.showSettings();
                    }
                });
            }
        }
    }

    /**
     * メニューボタン長押し時のポップアップ生成.
     */
    private PopupMenu createMenuPopup(MazecIms ims) {
        // Returns null, so nothing is shown, when there are fewer than two entries; the menu entry
        // alone offers no choice.
        PopupMenu menu = null;
        if (mButtonMenu != null) {
            int[] levels = new int[3];
            int count = setupMenuPopupContent(ims, levels);
            if (count < 2) {
                return null;
            }
            String imageName;
            String widthName;
            // With two entries the image depends on the one extra mode, and the width uses the
            // two-item dimension. With three entries the two extras are the modes other than the
            // current one, so the image depends on the current mode. Example: text mode, no stroke
            // input, not re-editing gives {MENU, KEYBOARD}, count 2, the keyboard image and the w2
            // width.
            if (count == 2) {
                switch (levels[1]) {
                    case MENU_BUTTON_TEXT:
                        imageName = "drawable.menu_expanded_image_na_c";
                        break;
                    case MENU_BUTTON_STROKE:
                        imageName = "drawable.menu_expanded_image_na_s";
                        break;
                    case MENU_BUTTON_KEYBOARD:
                        imageName = "drawable.menu_expanded_image_na_k";
                        break;
                    default:
                        imageName = null;
                        break;
                }
                widthName = "dimen.menu_buttons_image_na_w2";
            } else {
                switch (ims.getInputMode()) {
                    case MazecIms.INPUT_MODE_STROKE:
                        imageName = "drawable.menu_expanded_image_na_ck";
                        break;
                    case MazecIms.INPUT_MODE_TEXT:
                        imageName = "drawable.menu_expanded_image_na_sk";
                        break;
                    case MazecIms.INPUT_MODE_KEYBOARD:
                        imageName = "drawable.menu_expanded_image_na_cs";
                        break;
                    default:
                        imageName = null;
                        break;
                }
                widthName = "dimen.menu_buttons_image_na_w3";
            }
            // An unknown extra level or an unknown current mode leaves no image, and then no popup
            // is created.
            if (imageName == null) {
                return null;
            }
            Resources resources = ims.getResources();
            menu = new PopupMenu(ims, "layout.menu_buttons_popup_na", imageName,
                    resources.getDimensionPixelSize(    RHelper.getResource(widthName)),
                    resources.getDimensionPixelSize(    RHelper.getResource("dimen.menu_buttons_image_na_h")),
                    resources.getDimensionPixelSize(    RHelper.getResource("dimen.menu_buttons_image_offset_x")),
                    resources.getDimensionPixelSize(    RHelper.getResource("dimen.menu_buttons_image_offset_y")),
                    3,
                    levels,
                    count,
                    0 );
            // Drops the shared reference when the popup closes by any route, so clearPopup does
            // not work with a closed popup.
            menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupMenu = null;
                }
            });
        }
        return menu;
    }

    /**
     * メニューポップアップの項目を levels に設定し、項目数を返します.
     */
    private int setupMenuPopupContent(MazecIms ims, int[] levels) {
        // Fills levels from index 0 and returns how many entries were written. The menu entry
        // always comes first, and the button for the current mode is left out. For example, stroke
        // mode with a language set, not re-editing and outside that vendor build gives {MENU,
        // TEXT, KEYBOARD} and returns 3.
        levels[0] = MENU_BUTTON_MENU;
        int mode = ims.getInputMode();
        boolean isInReedit = ims.isInReedit();
        int count = 1;
        // The text entry needs a known language, the stroke entry needs stroke input to be
        // possible, and the keyboard entry is withheld while re-editing and in that vendor build.
        if (mode != MazecIms.INPUT_MODE_TEXT && ims.getLanguage() != null) {
            levels[count++] = MENU_BUTTON_TEXT;
        }
        if (mode != MazecIms.INPUT_MODE_STROKE && ims.canInputStroke()) {
            levels[count++] = MENU_BUTTON_STROKE;
        }
        if (mode != MazecIms.INPUT_MODE_KEYBOARD && !isInReedit && BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
            levels[count++] = MENU_BUTTON_KEYBOARD;
        }
        return count;
    }

    /**
     * ストローク削除ボタンの初期化.
     */
    private void initDeleteStrokeButton(final MazecIms ims) {
        // The popup opens at once on touch (setupPopupMenuButton), and the level under the finger
        // at release decides whether to delete the last stroke, the last block or all strokes.
        mButtonDeleteStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.delete_stroke"));
        if (mButtonDeleteStroke != null) {
            setupPopupMenuButton(ims, mButtonDeleteStroke, new PopupMenuHandler() {
                @Override
                public PopupMenu create(MazecIms ims) {
                    Resources resources = ims.getResources();
                    // Latin languages use their own popup layout; the size and offset dimensions
                    // are the same for both layouts.
                    return new PopupMenu(ims,
                            ims.isLatinLang() ? "layout.delete_stroke_popup_e_na" : "layout.delete_stroke_popup_na",
                            resources.getDimensionPixelSize(            RHelper.getResource("dimen.delete_stroke_image_na_w")),
                            resources.getDimensionPixelSize(            RHelper.getResource("dimen.delete_stroke_image_na_h")),
                            resources.getDimensionPixelSize(            RHelper.getResource("dimen.delete_stroke_image_offset_x")),
                            resources.getDimensionPixelSize(            RHelper.getResource("dimen.delete_stroke_image_offset_y")),
                            2,
                            new int[]{ DELETE_STROKE_ONE, DELETE_STROKE_BLOCK, DELETE_STROKE_ALL },
                            0 );
                }

                @Override
                public boolean execute(int act) {
                    // Each recognised level deletes strokes and then briefly disables backspace;
                    // any other level returns false, so nothing is deleted and no click sounds.
                    switch (act) {
                        case DELETE_STROKE_ONE:
                            ims.deleteLastStroke();
                            break;

                        case DELETE_STROKE_BLOCK:
                            ims.deleteLastStrokeBlock();
                            break;

                        case DELETE_STROKE_ALL:
                            ims.clearStrokes();
                            break;

                        default:
                            return false;
                    }
                    disableDeleteBackward();
                    return true;
                }

                /**
                 * ストローク削除直後の誤操作防止のため消去キーを一時的に無効にします.
                 */
                private void disableDeleteBackward() {
                    // Smartphone build only. Removing the pending restorer before posting it again
                    // restarts the 1250 ms window, so several deletions in a row keep backspace
                    // disabled until 1.25 s after the last one.
                    if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
                        mButtonBackspace.setEnabled(false);
                        Handler handler = ims.getHandler();
                        handler.removeCallbacks(mDeleteBackwardRestorer);
                        handler.postDelayed(mDeleteBackwardRestorer, DELAY_ENABLE_DELETE_BACKWARD);
                    }
                }
            });
        }
    }

    /**
     * The smartphone build adds only the hide button, which asks the IMS to hide the input view.
     */
    private void initSmartPhoneOnlyUIParts(MazecIms ims) {
        // 隠すボタン
        if ((mButtonHide = (ImageView) mMenuBar.findViewById(RHelper.getResource("id.hide_key"))) != null) {
            mButtonHide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.requestHideSelf(0);
                }
            });
        }
    }

    /**
     * The tablet build adds the hide button, one button per input mode, the panel-height toggle,
     * the filter, color and width selectors, and a mushroom button.
     */
    private void initTabletOnlyUIParts(MazecIms ims) {
        // 隠すボタン
        ImageView hideButton = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.hide_key"));
        if (hideButton != null) {
            hideButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.requestHideSelf(0);
                }
            });
        }

        // 入力モード切替 < ストローク
        mImStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_stroke"));
        if (mImStroke != null) {
            mImStroke.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.setInputMode(MazecIms.INPUT_MODE_STROKE);
                }
            });
        }

        // 入力モード切替 < テキスト
        mImText = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_text"));
        if (mImText != null) {
            mImText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.setInputMode(MazecIms.INPUT_MODE_TEXT);
                }
            });
        }

        // 入力モード切替 < キーボード
        mImKeyboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_keyboard"));
        if (mImKeyboard != null) {
            mImKeyboard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
                }
            });
        }

        // 予備
        View centerPos = mMenuBar.findViewById(RHelper.getResource("id.center_pos"));
        if (centerPos != null) {
            centerPos.setVisibility(View.INVISIBLE);
        }

        // パネルの高さ変更ボタン
        mButtonHeightChanger = (ToggleImageView) mMenuBar.findViewById(RHelper.getResource("id.panel_height_changer"));
        // starting calls initHandwritingPanel before this method, so on that path mHwPanel is
        // already set when the check runs.
        if ((mButtonHeightChanger != null) && (mHwPanel != null)) {
            mButtonHeightChanger.setOnChangeListener(new ToggleImageView.OnChangeListener() {
                @Override
                public void onChange(ToggleImageView view) {
                    MazecView.this.notifyButtonClicked();
                    boolean isHigherHwPanel = view.isChecked();
                    MazecIms ims = MazecIms.getInstance();
                    // 設定に保存し、設定オブジェクトにも反映しておく
                    PreferenceManager.getDefaultSharedPreferences(ims).edit().putBoolean("is_higher_hw_panel", isHigherHwPanel).commit();
                    ims.getPrefs().isHigherHwPanel = isHigherHwPanel;
                    mHwPanel.changePanelHeight(isHigherHwPanel);
                }
            });
        }

        // フィルタ選択ビュー
        if ((mSelectFilterView = (SelectFilterView) mMenuBar.findViewById(RHelper.getResource("id.select_filter_view"))) != null) {
            MazecPreferences prefs = ims.getPrefs();
            // Starts with the filter stored for the current language and with the saved
            // list-display flag.
            mSelectFilterView.initView(prefs.getFilter(ims.getLanguage()), prefs.dispFilterList);

            mSelectFilterView.setOnSelectFilterListener(new SelectFilterView.OnSelectFilterListener() {
                @Override
                public void onSelect(final int filter) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.setRecognizeFilter(filter);
                }

                @Override
                public void onDispChange(boolean isDispList) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    MazecPreferences prefs = ims.getPrefs();
                    PreferenceManager.getDefaultSharedPreferences(ims).edit().putBoolean("is_disp_filter_list", isDispList).commit();
                    prefs.dispFilterList = isDispList;
                    if (isDispList) {
                        if (mSelectColorView != null) {
                            mSelectColorView.setDispSelected();
                        }
                        if (mSelectWidthView != null) {
                            mSelectWidthView.setDispSelected();
                        }
                    }
                }
            });
        }

        // 色選択ビュー
        if ((mSelectColorView = (SelectColorView) mMenuBar.findViewById(RHelper.getResource("id.select_color_view"))) != null) {
            // Starts with the saved line color and list-display flag; a selection is sent to the
            // IMS through setLineColor.
            MazecPreferences prefs = ims.getPrefs();
            mSelectColorView.initView(prefs.lineColor, prefs.dispColorList);

            mSelectColorView.setOnSelectColorListener(new SelectColorView.OnSelectColorListener() {
                @Override
                public void onSelect(final int color) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.setLineColor(color);
                }

                @Override
                public void onDispChange(boolean isDispColorList) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    PreferenceManager.getDefaultSharedPreferences(ims).edit().putBoolean("is_disp_color_list", isDispColorList).commit();
                    ims.getPrefs().dispColorList = isDispColorList;
                    if (isDispColorList) {
                        if (mSelectWidthView != null) {
                            mSelectWidthView.setDispSelected();
                        }
                        if (mSelectFilterView != null) {
                            mSelectFilterView.setDispSelected();
                        }
                    }
                }
            });
        }

        // 線の太さ選択ビュー
        if ((mSelectWidthView = (SelectWidthView) mMenuBar.findViewById(RHelper.getResource("id.select_width_view"))) != null) {
            // Starts with the saved line-width type and list-display flag; a selection is sent to
            // the IMS through setLineWidthType.
            MazecPreferences prefs = ims.getPrefs();
            mSelectWidthView.initView(prefs.lineWidthType, prefs.dispWidthList);

            mSelectWidthView.setOnSelectWidthListener(new SelectWidthView.OnSelectWidthListener() {
                @Override
                public void onSelect(final int lineWidthType) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.setLineWidthType(lineWidthType);
                }

                @Override
                public void onDispChange(boolean isDispWidthList) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    MazecPreferences prefs = ims.getPrefs();
                    PreferenceManager.getDefaultSharedPreferences(ims).edit().putBoolean("is_disp_width_list", isDispWidthList).commit();
                    prefs.dispWidthList = isDispWidthList;
                    if (isDispWidthList) {
                        if (mSelectColorView != null) {
                            mSelectColorView.setDispSelected();
                        }
                        if (mSelectFilterView != null) {
                            mSelectFilterView.setDispSelected();
                        }
                    }
                }
            });
        }

        // Starts the mushroom flow with the top recognition candidate, or with an empty string
        // when there is no recognition result.
        mButtonMushroom = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mushroom"));
        if (mButtonMushroom != null) {
            mButtonMushroom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecIms ims = MazecIms.getInstance();
                    MazecView.this.notifyButtonClicked();
                    HwRecognitionResult hwrcRslt = ims.getHwrResult();
                    String curText = (hwrcRslt != null) ? hwrcRslt.getTopCandidateString() : "";
                    ims.startMushroom(curText);
                }
            });

        }
    }

    /**
     * Adds next and previous controls that send TAB through the IMS, the previous one with the
     * meta state 193, and creates a fresh dummy candidates view.
     */
    private void initEnterpriseOnlyUIParts(MazecIms ims) {
        mButtonNext = mMenuBar.findViewById(RHelper.getResource("id.next_ctrl"));
        View mButtonInputNext = mMenuBar.findViewById(RHelper.getResource("id.input_next"));
        if (mButtonInputNext != null) {
            mButtonInputNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.sendKeyEvent(KeyEvent.KEYCODE_TAB, 0);
                }
            });
        }

        mButtonPrev = mMenuBar.findViewById(RHelper.getResource("id.prev_ctrl"));
        ImageView mButtonInputPrev = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.input_prev"));
        if (mButtonInputPrev != null) {
            mButtonInputPrev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MazecView.this.notifyButtonClicked();
                    MazecIms ims = MazecIms.getInstance();
                    ims.sendKeyEvent(KeyEvent.KEYCODE_TAB, 193);
                }
            });
        }
        // 既存のダミー候補ビューは捨てます.
        if (mDummyCandidates != null) {
            ims.setCandidatesView(null);
            mDummyCandidates = null;
        }
        LayoutInflater li = ims.getLayoutInflater();
        mDummyCandidates = li.inflate(RHelper.getResource("layout.dummy_candidates_view"), null);
        if (mDummyCandidates != null) {
            // Registered with the IMS but hidden; the tablet cursor-key handler shows it only
            // while that key is held.
            ims.setCandidatesView(mDummyCandidates);
            ims.setCandidatesViewShown(false);
        }
    }

    /**
     * 入力確定ボタンの初期化.
     */
    private void initEnterConvertButton(final MazecIms ims) {
        // When stroke input is possible, touching opens a popup for choosing between committing
        // the first candidate and committing the raw strokes; otherwise a plain click commits the
        // current candidate.
        mButtonEnterConvert = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_convert"));
        if (mButtonEnterConvert != null) {
            if (ims.canInputStroke()) {

                ////////////////////////////////////////////////////////////////////////////
                // ポップアップを伴うボタン設定

                setupPopupMenuButton(ims, mButtonEnterConvert, new PopupMenuHandler() {
                    @Override
                    public PopupMenu create(MazecIms ims) {
                        Resources resources = ims.getResources();
                        return new PopupMenu(ims, "layout.enter_convert_stroke_popup_na",
                                resources.getDimensionPixelSize(            RHelper.getResource("dimen.enter_convert_stroke_image_na_w")),
                                resources.getDimensionPixelSize(            RHelper.getResource("dimen.enter_convert_stroke_image_na_h")),
                                resources.getDimensionPixelSize(            RHelper.getResource("dimen.enter_convert_stroke_image_offset_x")),
                                resources.getDimensionPixelSize(            RHelper.getResource("dimen.enter_convert_stroke_image_offset_y")),
                                2,
                                new int[]{ ENTER_CONVERT_STROKE_FIRST_CANDIDATE, ENTER_CONVERT_STROKE_STROKES },
                                0 );
                    }

                    @Override
                    public boolean execute(int act) {
                        switch (act) {
                            case ENTER_CONVERT_STROKE_FIRST_CANDIDATE:
                                // Commits the candidate selected in the bar; the bar, not this
                                // view, decides which one that is.
                                mCnvCandidatesBar.commitCurrentCandidate();
                                break;

                            case ENTER_CONVERT_STROKE_STROKES:
                                ims.commitStrokes();
                                break;

                            default:
                                return false;
                        }
                        return true;
                    }
                });

            } else {

                ////////////////////////////////////////////////////////////////////////////
                // シンプルなボタン設定

                mButtonEnterConvert.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MazecView.this.notifyButtonClicked();
                        mCnvCandidatesBar.commitCurrentCandidate();
                    }
                });
            }
        }
    }

    /**
     * 空白入力ボタンの初期化.
     */
    private void initSpaceButtons(MazecIms ims) {
        // Each of the three buttons is set up only if its id exists in the menu bar.
        initSpaceButton(ims);
        initHalfWidthSpaceButton(ims);
        initFullWidthSpaceButton(ims);
    }

    /**
     * 空白ボタンの初期化.
     */
    private void initSpaceButton(final MazecIms ims) {

        ////////////////////////////////////////////////////////////////////////////
        // 空白入力ボタンの設定

        mButtonSpace = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space_g"));
        // General space key with hold-to-repeat. In text mode any composing text is committed
        // first, so the space goes after the committed text.
        if (mButtonSpace != null) {
            mButtonSpace.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    MazecIms ims = MazecIms.getInstance();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            int imode = ims.getInputMode();
                            if ( imode == MazecIms.INPUT_MODE_TEXT  &&  ims.hasComposingText() ) {
                                // まず変換文字列を確定します.
                                // なお、このとき、スペースはコミットさせないようにします.
                                boolean saved_auto = ims.isEnableAutoSpace();
                                ims.setEnableAutoSpace( false );
                                mCnvCandidatesBar.commitCurrentCandidate();
                                ims.setEnableAutoSpace( saved_auto );
                            }
                            // While re-editing, the space is sent once without repeat and without
                            // the held image.
                            boolean is_rised_mode = ims.isInReedit();
                            MazecView.this.notifyButtonClicked();
                            // Passing " " makes non-keyboard modes insert the text itself; in
                            // keyboard mode KeyRepeater sends KEYCODE_SPACE through the keyboard
                            // manager instead.
                            startRepeatKey(KeyEvent.KEYCODE_SPACE, " ", ! is_rised_mode, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);
                            if ( ! is_rised_mode ) {
                                ((ImageView)view).setImageLevel(1);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            stopRepeat();
                            ((ImageView)view).setImageLevel(0);
                            break;
                        default:
                            return true;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * 半角空白ボタンの初期化.
     */
    private void initHalfWidthSpaceButton(final MazecIms ims) {
        // Levels {HALF, FULL}: a short tap inserts a half-width space, and the popup offers the
        // full-width one.
        mButtonSpaceHw = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space_hw"));
        if (mButtonSpaceHw != null) {
            initExpandableSpaceButton(ims, mButtonSpaceHw, "layout.enter_space_hw_popup_na", new int[]{ENTER_SPACE_HALF, ENTER_SPACE_FULL});
        }
    }

    /**
     * 全角空白ボタンの初期化.
     */
    private void initFullWidthSpaceButton(final MazecIms ims) {
        // Levels {FULL, HALF}: a short tap inserts the ideographic space, and the popup offers the
        // half-width one.
        mButtonSpaceFw = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space_fw"));
        if (mButtonSpaceFw != null) {
            initExpandableSpaceButton(ims, mButtonSpaceFw, "layout.enter_space_fw_popup_na", new int[]{ENTER_SPACE_FULL, ENTER_SPACE_HALF});
        }
    }

    /**
     * Shared setup for both width-specific space buttons. levels[0] is the default a short tap
     * runs, and the same array fills the popup.
     */
    private void initExpandableSpaceButton(final MazecIms ims, ImageView btn, final String layoutName, final int[] levels) {
        setupRepeatablePopupMenuButton(ims, btn, new PopupMenuHandler() {

            @Override
            public PopupMenu create(MazecIms ims) {

                Resources resources = ims.getResources();

                return new PopupMenu(ims, layoutName,
                        resources.getDimensionPixelSize(    RHelper.getResource("dimen.enter_spece_popup_image_na_w")),
                        resources.getDimensionPixelSize(    RHelper.getResource("dimen.enter_space_popup_image_na_h")),
                        resources.getDimensionPixelSize(    RHelper.getResource("dimen.enter_space_popup_image_offset_x")),
                        resources.getDimensionPixelSize(    RHelper.getResource("dimen.enter_space_popup_image_offset_y")),
                        2,
                        levels,
                        0 );
            }

            @Override
            public boolean execute(int act) {
                switch (act) {
                    case ENTER_SPACE_HALF:
                        // Sends the text through the same IMS event id that KeyRepeater uses for
                        // string input.
                        ims.onEvent(11, " ", null);
                        break;

                    case ENTER_SPACE_FULL:
                        ims.onEvent(11, "\u3000", null);
                        break;

                    default:
                        return false;
                }
                return true;
            }

            @Override
            boolean execute() {
                // The no-argument execute runs when the finger lifts before the popup appears, and
                // so performs the default levels[0].
                return execute(levels[0]);
            }

        });
    }

    /**
     * ポップアップメニューボタン設定.
     */
    private void setupPopupMenuButton(final MazecIms ims, ImageView targetView, final PopupMenuHandler handler) {

        ////////////////////////////////////////////////////////////////////////////
        // ポップアップを伴うボタン設定

        targetView.setOnTouchListener(new View.OnTouchListener() {
            // Popup-on-touch with no delay and no repeat: the popup opens on touch, and the item
            // under the finger at release is run once.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // handler.create must return a non-null popup here, since the result is
                        // used directly.
                        clearPopup();
                        MazecView.this.notifyButtonClicked();
                        mPopupMenu = handler.create(ims);
                        mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                mPopupMenu = null;
                            }
                        });
                        mPopupMenu.popup(MazecView.this, view);
                        ((ImageView)view).setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mPopupMenu != null) {
                            ims.notifyInputViewTouched();
                            mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                        }
                        // Returning false passes the move on to the view's own touch handling as
                        // well.
                        return false;
                    case MotionEvent.ACTION_UP:
                        // The final onTouch at the release point updates the selection before it
                        // is read, so the release position decides. The click sounds only when
                        // execute reports that something happened.
                        if (mPopupMenu != null) {
                            ims.notifyInputViewTouched();
                            mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                            int act = mPopupMenu.getSelectedLevel();
                            mPopupMenu.dismiss();
                            mPopupMenu = null;
                            if (handler.execute(act)) {
                                MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            }
                        }
                        ((ImageView)view).setPressed(false);
                        break;
                    // Cancel closes the popup without running any item.
                    case MotionEvent.ACTION_CANCEL:
                        if (mPopupMenu != null) {
                            mPopupMenu.dismiss();
                            mPopupMenu = null;
                        }
                        ((ImageView)view).setPressed(false);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Press-and-hold popup with repeat. A tap runs the default action, a hold shows a popup after
     * 300 ms, and keeping the finger on an item repeats it. Each button keeps one
     * PopupActionRepeater, reused on every press.
     */
    private void setupRepeatablePopupMenuButton(final MazecIms ims, final ImageView anchorView, final PopupMenuHandler handler) {
        anchorView.setOnTouchListener(new View.OnTouchListener() {
            PopupActionRepeater popupActionRepeater_ = new PopupActionRepeater(handler);
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        MazecView.this.notifyButtonClicked();
                        ((ImageView)view).setPressed(true);
                        clearPopup();
                        // Wraps the creator so that any dismissal of this popup also stops the
                        // repeat, including one started by clearPopup.
                        mDelayedPopupCreator_ = new DelayedPopupCreator(handler, anchorView) {
                            @Override
                            void onCreatePopup(PopupMenu popup) {
                                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        stopRepeat();
                                        mPopupMenu = null;
                                    }
                                });
                                super.onCreatePopup(popup);
                            }
                        };
                        ims.getHandler().postDelayed(mDelayedPopupCreator_, POPUP_DELAY);
                        // The counter is reset for each press, so ACTION_UP can tell whether the
                        // repeater executed anything during this press.
                        popupActionRepeater_.resetExecuteCount();
                        // The repeater first fires 700 ms after touch. Its exec does nothing until
                        // the popup exists (about 300 ms) and counts only executions that return
                        // true.
                        startRepeat(popupActionRepeater_);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mPopupMenu != null) {
                            // Compares the selection before and after the move. Moving from the
                            // non-select level onto an item restarts the repeat with a fresh 700
                            // ms delay; moving onto the non-select level stops it; moving between
                            // two items changes nothing, and the running repeat picks up the new
                            // item.
                            int lastSelectedLv = mPopupMenu.getSelectedLevel();
                            ims.notifyInputViewTouched();
                            mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                            int newSelectedLv = mPopupMenu.getSelectedLevel();
                            if (lastSelectedLv != newSelectedLv) {
                                // 選択項目が更新された
                                int nonSelectedLv = mPopupMenu.getNonSelectLevel();
                                if (lastSelectedLv == nonSelectedLv) {
                                    // リピート開始
                                    stopRepeat();
                                    startRepeat(popupActionRepeater_);
                                } else if (newSelectedLv == nonSelectedLv) {
                                    // リピート終了
                                    stopRepeat();
                                }
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        if( mDelayedPopupCreator_ != null ) {
                            ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                            mDelayedPopupCreator_ = null;
                        }
                        if (mPopupMenu != null) {
                            ims.notifyInputViewTouched();
                            // Count 0 means nothing repeated, so the release counts as a tap on
                            // the item under the finger. Example: the popup appears at 300 ms and
                            // the finger lifts on the other width at 500 ms, giving count 0 and
                            // one insertion; if the finger is held past 700 ms the repeater has
                            // already inserted, and the release adds nothing.
                            if (popupActionRepeater_.getExecuteCount() == 0) {
                                // 普通にテキストボタンタップされたとみなす
                                mPopupMenu.onTouch((int) event.getRawX(), (int) event.getRawY());
                                if (handler.execute(mPopupMenu)) {
                                    MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                                }
                            }
                            // The dismiss listener added in onCreatePopup stops the repeat on this
                            // path.
                            mPopupMenu.dismiss();
                            mPopupMenu = null;
                        } else {
                            // ポップアップ表示前にアップした
                            stopRepeat();
                            handler.execute();
                        }
                        ((ImageView)view).setPressed(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (mPopupMenu != null) {
                            mPopupMenu.dismiss();
                            mPopupMenu = null;
                        }
                        ((ImageView)view).setPressed(false);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 変換候補バーの初期化.
     */
    private void initCnvCandidatesBar(final MazecIms ims) {

        ////////////////////////////////////////////////////////////////////////////
        // 変換候補バー

        if (mCnvCandidatesBar != null) {
            // The old bar is unregistered before it is replaced. In one vendor build the bar is
            // installed as the IMS candidates view instead of being placed in the upper panel, so
            // the old one is detached from the IMS too.
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                ims.setCandidatesView(null);
            }
            mCnvCandidatesBar.unregisterFromLister(ims);
            mCnvCandidatesBar = null;
        }
        LayoutInflater li = ims.getLayoutInflater();
        mCnvCandidatesBar = (CnvCandidatesBar)li.inflate(RHelper.getResource("layout.cnv_candidates_bar"), null);
        if (mCnvCandidatesBar != null) {
            mCnvCandidatesBar.init(ims);
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                ims.setCandidatesView(mCnvCandidatesBar);
            }

            // Registered so that it receives IMS updates; the replaced bar was unregistered above,
            // so only the current bar listens.
            mCnvCandidatesBar.registerAsLister(ims);

            mCnvCandidatesBar.setListener(new CnvCandidatesBar.Listener() {
                @Override
                public void onConvertResultUpdate(ConvertResult convResult) {
                    // If the candidates popup is open, it is closed and reopened with the new
                    // result, but only when that result has candidates of the types in use.
                    // closeCandidatesView clears the field before dismissing, so this close
                    // commits nothing.
                    if (mPopupCnvCands != null) {
                        closeCandidatesView();
                        if (convResult != null) {
                            MazecIms ims = MazecIms.getInstance();
                            final int[] candidateTypes = MazecView.getCandidateTypes(ims.isInReedit());
                            if (convResult.getCandidates(candidateTypes).size() > 0) {
                                openCandidatesView(convResult);
                            }
                        }
                    }
                    updateButtonStates();
                }

                @Override
                public void onSelect(MmjiWord w) {
                    selectConvertCandidate(w);
                }

                @Override
                public void onCurrentCandidateChanged(int currentCandidateIndex) {
                    if (mPopupCnvCands != null) {
                        mPopupCnvCands.setCurrentCandidateIndex(currentCandidateIndex);
                    }
                }

                @Override
                public boolean onRequestCandidatesViewOpen() {
                    MazecIms ims = MazecIms.getInstance();
                    ConvertResult cr = ims.getCnvResult();
                    return openCandidatesView(cr);
                }

                @Override
                public boolean onRequestCandidatesViewClose() {
                    return closeCandidatesView();
                }
            });
        }

    }

    /**
     * The previous panel is disposed before it is replaced, and the cached handwriting view is
     * cleared with it; mHwView is then taken from the new panel.
     */
    private void initHandwritingPanel(final MazecIms ims) {
        if (mHwPanel != null) {
            mHwPanel.disposeView(ims);
            mHwPanel = null;
            mHwView = null;
        }
        LayoutInflater li = ims.getLayoutInflater();
        mHwPanel = (HandwritingPanel)li.inflate(RHelper.getResource("layout.handwriting_panel"), null);
        if (mHwPanel != null) {
            mHwPanel.initView(ims);
            mHwView = mHwPanel.getHwView();
        }
    }

    /**
     * The previous manager is detached from the IMS before it is replaced. The main keyboard view
     * is required; the two additional views are optional and are registered under fixed slot
     * numbers.
     */
    private void initKeyboardPanel(final MazecIms ims) {
        if (mKeyboardManager != null) {
            mKeyboardManager.removeOnKeyboardListener(ims);
            mKeyboardManager.unregisterFromLister(ims);
            mKeyboardManager = null;
        }
        LayoutInflater li = ims.getLayoutInflater();
        mKeyboardPanel = (LinearLayout)li.inflate(RHelper.getResource("layout.keyboard_panel"), null);
        if (mKeyboardPanel != null) {
            KeyboardView kv = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard"));
            if (kv != null) {
                // Receives the current candidates bar, which is why this step follows
                // initCnvCandidatesBar in starting.
                mKeyboardManager = new KeyboardManager(kv, this.mCnvCandidatesBar);
                mKeyboardManager.registerAsLister(ims);
                mKeyboardManager.addOnKeyboardListener(ims);

                KeyboardView kv_dt = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard_dt"));
                if (kv_dt != null) {
                    mKeyboardManager.setKeyboardView( kv_dt,  4);
                    mKeyboardManager.setKeyboardView( kv_dt,  5);
                }
                KeyboardView kv_mt = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard_mt"));
                if (kv_mt != null) {
                    mKeyboardManager.setKeyboardView( kv_mt,  6);
                }
            }
        }
    }

    /**
     * Amazon版では入力ビューのサイズ決定時にキーボードの幅も設定します.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // In that vendor build the keyboard width follows the width given to this view on each
        // measure pass, once the keyboard manager exists.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.AMAZON) {
            if (mKeyboardManager != null) {
                int visible_width = MeasureSpec.getSize(widthMeasureSpec);
                mKeyboardManager.setKeyboardWidth(visible_width);
            }
        }
    }

    /**
     * 上部パネルセットアップ.
     */
    private void setupUpperPanel(final MazecIms ims) {
        // The menu bar always comes first. The candidates bar follows at its preferred height
        // except in the one vendor build, where the bar lives in the IMS candidates view.
        if (mUpperPanel == null) {
            mUpperPanel = (LinearLayout)findViewById(RHelper.getResource("id.upper_panel"));
        } else {
            mUpperPanel.removeAllViews();
        }
        if (mMenuBar != null) {
            mUpperPanel.addView(mMenuBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG && mCnvCandidatesBar != null) {
            int height = mCnvCandidatesBar.getPreferableHeight();
            mUpperPanel.addView(mCnvCandidatesBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * 中央パネル(手描きパネル、キーボードパネル)セットアップ.
     */
    private void setupCenterPanel(final MazecIms ims) {
        // The handwriting panel uses its own panel height and the keyboard panel wraps its
        // content; onUIModeChanged shows only one of them at a time.
        if (mCenterPanel == null) {
            mCenterPanel = (LinearLayout)findViewById(RHelper.getResource("id.center_panel"));
        } else {
            mCenterPanel.removeAllViews();
        }
        if (mHwPanel != null) {
            mCenterPanel.addView(mHwPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHwPanel.getPanelHeight()));
        }
        if (mKeyboardPanel != null) {
            mCenterPanel.addView(mKeyboardPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * 下部パネルセットアップ.
     */
    private void setupLowerPanel(final MazecIms ims) {
        // The lower panel is emptied and stays hidden.
        if (mLowerPanel == null) {
            mLowerPanel = (LinearLayout)findViewById(RHelper.getResource("id.lower_panel"));
        } else {
            mLowerPanel.removeAllViews();
        }
        mLowerPanel.setVisibility(View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * ポップアップ表示中に入力ビューを覆うダミーViewの表示をON/OFFします.
     */
    protected void showBarrierView(boolean sw) {
        // Only the tablet form of one vendor build has the barrier. The visibility changes only
        // when it differs from the request. The height becomes the full height of this view when
        // shown and 1 px when hidden, and a relayout is requested.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG &&
                BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            TextView tv = (TextView) findViewById(RHelper.getResource("id.barrier_view"));
            if (tv != null) {
                int vo = tv.getVisibility();
                if ((sw && vo != View.VISIBLE) || (!sw && vo == View.VISIBLE)) {
                    tv.setVisibility(sw ? View.VISIBLE : View.GONE);
                    tv.getLayoutParams().height = sw ? getHeight() : 1;
                    tv.requestLayout();
                }
            }
        }
    }

    /**
     * The barrier comes up first and is removed by the dismiss listener. The client type decides
     * which menu-window class is built.
     */
    protected void showMenuPopupWindow(String curText) {
        MazecIms ims = MazecIms.getInstance();
        showBarrierView(true);
        if (ims.getClientType() == MazecIms.CLIENT_TYPE_NOTEANYTIME) {
            mMenuPopupWnd = new MenuPopupWindowNA(ims, curText);
        } else {
            mMenuPopupWnd = new MenuPopupWindow7N(ims, curText);
        }
        mMenuPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showBarrierView(false);
                mMenuPopupWnd = null;
            }
        });
        MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        mMenuPopupWnd.popup(MazecView.this);
    }

    ////////////////////////////////////////////////////////////////////////////

    protected void onDismissMenuBtns(int act) {
        // Handles the level chosen in the menu button's popup. MENU opens the full window only if
        // none is open, passing the top recognition candidate in text mode and an empty string
        // otherwise. The mode levels play a click and switch mode.
        MazecIms ims = MazecIms.getInstance();

        switch (act) {
            case MENU_BUTTON_MENU:
                if (mMenuPopupWnd == null) {
                    HwRecognitionResult hwrcRslt = ims.getHwrResult();
                    String curText = (ims.getInputMode() == MazecIms.INPUT_MODE_TEXT && hwrcRslt != null) ? hwrcRslt.getTopCandidateString() : "";
                    showMenuPopupWindow(curText);
                }
                break;
            case MENU_BUTTON_TEXT:
                MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ims.setInputMode(MazecIms.INPUT_MODE_TEXT);
                break;
            case MENU_BUTTON_STROKE:
                MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ims.setInputMode(MazecIms.INPUT_MODE_STROKE);
                break;
            case MENU_BUTTON_KEYBOARD:
                MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ims.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
                break;
            default:
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //

    public void onUIModeChanged(final MazecIms ims) {
        // Shows the progress overlay only in text mode while no language is set; onLanguageChanged
        // hides it once a language arrives.
        int mode = ims.getInputMode();

        // プログレスオーバーレイ
        mProgressOverlay.setVisibility(((mode == MazecIms.INPUT_MODE_TEXT) && (ims.getLanguage() == null)) ? View.VISIBLE : View.GONE);

        // メニューバーの表示/非表示を切り替えます
        // タブレット版のみ
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // On tablets the whole menu bar is hidden in keyboard mode.
            mMenuBar.setVisibility( ((mode == MazecIms.INPUT_MODE_KEYBOARD)) ? View.GONE : View.VISIBLE );
        }

        // 変換候補バーの表示状態
        if (mCnvCandidatesBar != null) {
            if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                // Outside the vendor build the candidates bar is visible only in text mode.
                int vo = (mode == MazecIms.INPUT_MODE_TEXT) ? View.VISIBLE : View.GONE;
                mCnvCandidatesBar.setVisibility(vo);
            }
        }

        // 手描きパネルの表示状態
        if (mHwPanel != null) {
            // The handwriting panel serves both stroke and text mode, and the keyboard panel only
            // keyboard mode, so exactly one of them is visible when both exist.
            if (mode != MazecIms.INPUT_MODE_KEYBOARD) {
                mHwPanel.setVisibility(View.VISIBLE);
                mHwPanel.onUIModeChanged(ims);
            } else {
                mHwPanel.setVisibility(View.GONE);
            }
        }

        // キーボードパネルの表示状態
        if (mKeyboardPanel != null) {
            if (mode == MazecIms.INPUT_MODE_KEYBOARD) {
                mKeyboardPanel.setVisibility(View.VISIBLE);
                mKeyboardManager.onUIModeChanged(mode);
            } else {
                mKeyboardPanel.setVisibility(View.GONE);
            }
        }

        ////////////////////////////////////////////////////////////////////////////
        // ボタン表示状態切り替え

        updateButtonStates();
    }

    /**
     * penSet must contain curPenIndex; the style is applied only once the handwriting view exists.
     */
    public void onPenStyleChanged(final List<NtPenStyle> penSet, final int curPenIndex) {
        if (mHwView != null) {
            mHwView.setPenStyle(penSet.get(curPenIndex));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //

    private void updateButtonStates() {

        // Full recomputation of every control button. It uses the current mode, the language type,
        // re-edit state, whether strokes exist and the editor action.
        MazecIms ims = MazecIms.getInstance();

        int mode = ims.getInputMode();
        final boolean isLatin = ims.isLatinLang();
        final boolean isInReedit = ims.isInReedit();
        // Keyboard mode counts as having no strokes for button purposes, since strokes cannot be
        // edited there.
        final boolean isNoStroke = mViewData.hasStrokes() ? false : true;
        final boolean isKeyboardOrNoStroke = (isNoStroke || mode == MazecIms.INPUT_MODE_KEYBOARD);

        // ストローク削除ボタン.
        if (mButtonDeleteStroke != null) {
            // Delete-stroke and backspace take turns: exactly one of the two is visible.
            mButtonDeleteStroke.setVisibility( isKeyboardOrNoStroke ? View.INVISIBLE : View.VISIBLE );
        }

        // バックスペースボタン
        if (mButtonBackspace != null) {
            mButtonBackspace.setVisibility( isKeyboardOrNoStroke ? View.VISIBLE : View.INVISIBLE );
        }

        //--------------------------------------------------------
        // 改行/実行キー

        int action = ims.getEditorAction();

        // 改行キー.
        if( mButtonNewLine != null) {
            // The new-line key is hidden while re-editing, while strokes are pending in stroke
            // mode, and whenever the editor has an action. Otherwise it is visible but enabled
            // only without strokes: in text mode with strokes it shows greyed out.
            if( isInReedit || (! isNoStroke && mode == MazecIms.INPUT_MODE_STROKE) ||  action != android.view.inputmethod.EditorInfo.IME_ACTION_NONE ) {
                mButtonNewLine.setVisibility( View.INVISIBLE );
            } else {
                mButtonNewLine.setEnabled(isKeyboardOrNoStroke);
                mButtonNewLine.setVisibility( View.VISIBLE );
            }
        }

        // 実行キー.
        if( mButtonAction != null ) {
            if( isInReedit || (! isNoStroke && mode == MazecIms.INPUT_MODE_STROKE) ) {
                mButtonAction.setVisibility(View.INVISIBLE);
            } else {
                // The action id itself becomes the image level, so the drawable chooses the icon;
                // with strokes pending in text mode the button is visible but disabled.
                if( action != android.view.inputmethod.EditorInfo.IME_ACTION_NONE ) {
                    mButtonAction.setImageLevel(action);
                    mButtonAction.setEnabled(isKeyboardOrNoStroke);
                    mButtonAction.setVisibility( View.VISIBLE );
                } else {
                    mButtonAction.setVisibility( View.INVISIBLE );
                }
            }
        }

        //--------------------------------------------------------

        // ストローク入力ボタン.
        if (mButtonEnterStroke != null) {
            // ストロークモードじゃないか元からなんにも入力されていない
            mButtonEnterStroke.setVisibility((isNoStroke || mode != MazecIms.INPUT_MODE_STROKE) ? View.INVISIBLE : View.VISIBLE);
        }

        // 変換入力ボタン.
        if (mButtonEnterConvert != null) {
            // 文字入力モードで、変換候補バーに現在の候補がある場合のみ表示
            mButtonEnterConvert.setVisibility( (mode == MazecIms.INPUT_MODE_TEXT && mCnvCandidatesBar.hasCurrentCandidate()) ? View.VISIBLE : View.INVISIBLE );
        }

        // 再編集スキップボタン.
        if (mButtonSkip != null) {
            // While re-editing, the skip button is enabled again after its own click disabled it.
            // In text mode it is always visible; in other modes only while no strokes are pending.
            if( isInReedit ) {
                mButtonSkip.setEnabled(true);
                if( mode == MazecIms.INPUT_MODE_TEXT  ) {
                    mButtonSkip.setVisibility( View.VISIBLE );
                } else {
                    mButtonSkip.setVisibility( isNoStroke ? View.VISIBLE : View.INVISIBLE );
                }

            } else {
                mButtonSkip.setVisibility( View.INVISIBLE );
            }
        }

        // 半角/全角空白キー.
        updateSpaceButtons(ims);

        // カーソルキー.
        if( mButtonCursor != null) {
            // In Latin languages the cursor key is disabled in text mode while strokes are
            // pending; in other languages it is always enabled.
            if (isLatin) {
                mButtonCursor.setEnabled(isNoStroke || mode != MazecIms.INPUT_MODE_TEXT);
            } else {
                mButtonCursor.setEnabled(true);
            }
        }

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // キーボード切替キー
            if( mImKeyboard != null ) {
                if( isInReedit ) {
                    mImKeyboard.setVisibility(View.GONE );
                } else {
                    mImKeyboard.setVisibility(View.VISIBLE);
                }
            }
            // Tablet mode bar: the current mode's button is disabled. Stroke mode shows the color
            // and width selectors, text mode shows the filter selector, and keyboard mode hides
            // all three and the height toggle. Before hiding, each selector is set to its selected
            // display.
            switch( mode ) {
                case MazecIms.INPUT_MODE_STROKE:    // ストローク入力モード
                    if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                        mImStroke.setEnabled(false);
                        mImText.setEnabled(true);
                        mImKeyboard.setEnabled(true);

                        mSelectFilterView.setDispSelected();
                        mSelectFilterView.setVisibility(View.INVISIBLE);
                        mSelectColorView.setEnabled(true);
                        mSelectColorView.setVisibility(View.VISIBLE);
                        mSelectWidthView.setEnabled(true);
                        mSelectWidthView.setVisibility(View.VISIBLE);
                    }
                    mButtonHeightChanger.setVisibility(View.VISIBLE);
                    break;

                case MazecIms.INPUT_MODE_TEXT:      // 文字入力モード
                    if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                        mImStroke.setEnabled(true);
                        mImText.setEnabled(false);
                        mImKeyboard.setEnabled(true);

                        mSelectColorView.setEnabled(true);
                        mSelectFilterView.setVisibility(View.VISIBLE);
                        mSelectColorView.setDispSelected();
                        mSelectColorView.setEnabled(false);
                        mSelectColorView.setVisibility(View.INVISIBLE);
                        mSelectWidthView.setDispSelected();
                        mSelectWidthView.setEnabled(false);
                        mSelectWidthView.setVisibility(View.INVISIBLE);
                    }
                    mButtonHeightChanger.setVisibility(View.VISIBLE);
                    break;

                case MazecIms.INPUT_MODE_KEYBOARD:  // キーボード入力モード
                    if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                        mImStroke.setEnabled(true);
                        mImText.setEnabled(true);
                        mImKeyboard.setEnabled(false);
                        mSelectFilterView.setDispSelected();
                        mSelectFilterView.setVisibility(View.INVISIBLE);
                        mSelectColorView.setDispSelected();
                        mSelectColorView.setVisibility(View.INVISIBLE);
                        mSelectWidthView.setDispSelected();
                        mSelectWidthView.setVisibility(View.INVISIBLE);
                    }
                    mButtonHeightChanger.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        // Samsung版のキーボード/手描き切替ボタンとメニューボタン
        if( BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ) {
            // Vendor build: in the handwriting modes the keyboard button is shown (enabled unless
            // re-editing) and the menu button is enabled; in keyboard mode the handwriting button
            // replaces it and the menu button is disabled.
            switch( mode ) {
                case MazecIms.INPUT_MODE_STROKE:
                case MazecIms.INPUT_MODE_TEXT:
                    mImKeyboard.setVisibility( View.VISIBLE );
                    mImKeyboard.setEnabled(! isInReedit );

                    mImHandwriting.setVisibility( View.GONE );
                    mImHandwriting.setEnabled(false);

                    mButtonMenu.setEnabled(true);
                    mButtonMenu.setPressed(false);
                    break;
                case MazecIms.INPUT_MODE_KEYBOARD:
                    mImKeyboard.setVisibility( View.GONE );
                    mImKeyboard.setEnabled(false);

                    mImHandwriting.setVisibility( View.VISIBLE );
                    mImHandwriting.setEnabled(true);

                    mButtonMenu.setEnabled(false);
                    mButtonMenu.setPressed(false);
                    break;
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    // ストロークが一本追加された場合の差分更新

    private void updateButtonStatesInWriting() {

        // Lighter refresh after exactly one stroke is added. It leaves the tablet mode bar and the
        // vendor buttons alone, uses plain no-stroke tests instead of the keyboard-or-no-stroke
        // test, and touches the enter-stroke and skip buttons only where one stroke can change
        // them.
        MazecIms ims = MazecIms.getInstance();

        int mode = ims.getInputMode();
        final String language = ims.getLanguage();
        final boolean isLatin = ims.isLatinLang();
        final boolean isInReedit = ims.isInReedit();
        final boolean isNoStroke = mViewData.hasStrokes() ? false : true;

        // ストローク削除ボタン.
        if (mButtonDeleteStroke != null) {
            // Delete-stroke and backspace again take turns, here decided only by whether strokes
            // exist.
            mButtonDeleteStroke.setVisibility(isNoStroke ?  View.INVISIBLE : View.VISIBLE );
        }

        // バックスペースボタン
        if (mButtonBackspace != null) {
            mButtonBackspace.setVisibility(isNoStroke ? View.VISIBLE : View.INVISIBLE);
        }

        //--------------------------------------------------------
        // 改行/実行キー

        int action = ims.getEditorAction();

        // 改行キー.
        if( mButtonNewLine != null) {
            // Same rule as in the full update; the enabled state follows whether strokes exist.
            if( isInReedit || (! isNoStroke && mode == MazecIms.INPUT_MODE_STROKE) ||  action != android.view.inputmethod.EditorInfo.IME_ACTION_NONE ) {
                mButtonNewLine.setVisibility( View.INVISIBLE );
            } else {
                mButtonNewLine.setVisibility( View.VISIBLE );
                mButtonNewLine.setEnabled(isNoStroke);
            }
        }

        // 実行キー.
        if( mButtonAction != null ) {
            if( isInReedit || (! isNoStroke && mode == MazecIms.INPUT_MODE_STROKE) ) {
                mButtonAction.setVisibility(View.INVISIBLE);
            } else {
                if( action != android.view.inputmethod.EditorInfo.IME_ACTION_NONE ) {
                    mButtonAction.setVisibility( View.VISIBLE );
                    mButtonAction.setImageLevel(action);
                    mButtonAction.setEnabled(isNoStroke);
                } else {
                    mButtonAction.setVisibility( View.INVISIBLE );
                }
            }
        }

        //--------------------------------------------------------

        // ストローク入力ボタン.
        if (mButtonEnterStroke != null) {
            // Only stroke mode shows the enter-stroke button, so it is left alone in the other
            // modes.
            if( mode == MazecIms.INPUT_MODE_STROKE ) {
                mButtonEnterStroke.setVisibility((isNoStroke) ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // 変換入力ボタン.
        if (mButtonEnterConvert != null) {
            // 文字入力モードで、変換候補バーに現在の候補がある場合のみ表示
            mButtonEnterConvert.setVisibility( (mode == MazecIms.INPUT_MODE_TEXT && mCnvCandidatesBar.hasCurrentCandidate()) ? View.VISIBLE : View.INVISIBLE );
        }

        // 再編集スキップボタン.
        if (mButtonSkip != null) {
            // Only visibility outside text mode is refreshed; the enabled state and text-mode
            // visibility from the last full update stay in place.
            if( isInReedit ) {
                if( mode != MazecIms.INPUT_MODE_TEXT  ) {
                    mButtonSkip.setVisibility( (isNoStroke) ? View.VISIBLE : View.INVISIBLE );

                }
            }
        }

        {
            // 半角/全角空白キー.
            updateSpaceButtons(ims);

            // カーソルキー.
            if( mButtonCursor != null) {
                // Only the Latin rule can change with a new stroke; other languages keep the state
                // from the full update.
                if (isLatin) {
                    mButtonCursor.setEnabled(isNoStroke || mode != MazecIms.INPUT_MODE_TEXT);
                } // 日本語では特に制御しません.
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    //

    private void updateSpaceButtons(MazecIms ims) {

        // Decides which space buttons appear. A null language counts as neither Japanese nor Latin
        // and so gets the general space button.
        int mode = ims.getInputMode();
        final MazecPreferences prefs = ims.getPrefs();
        final String language = ims.getLanguage();

        boolean is_ja = false;
        boolean is_latin = false;

        if(language  != null) {
            is_ja = language.equals("ja_JP");
            is_latin = LocaleUtil.isLatinLanguage(language);
        }

        final boolean isKeyboardOrNoStroke = ( ! mViewData.hasStrokes() || mode == MazecIms.INPUT_MODE_KEYBOARD );

        if (mButtonSpace != null) {
            // Japanese hides the general space key and uses the width-specific keys. Latin
            // languages keep the general key enabled in text mode even with strokes pending; other
            // languages enable it only in keyboard mode or without strokes.
            if (is_ja) {
                mButtonSpace.setVisibility(View.INVISIBLE);
            } else {
                mButtonSpace.setVisibility(View.VISIBLE);
                if (is_latin) {
                    mButtonSpace.setEnabled(isKeyboardOrNoStroke || mode == MazecIms.INPUT_MODE_TEXT);
                } else {
                    mButtonSpace.setEnabled(isKeyboardOrNoStroke);
                }
            }
        }

        // 半角空白キー.
        if (mButtonSpaceHw != null) {
            // The stored Japanese default picks a single key: 0 shows the half-width key and 1 the
            // full-width key. Example: ja_JP with value 1 shows only the full-width key, enabled
            // when no strokes are pending. Any other value shows neither.
            if (is_ja && prefs.getJpDefaultSpace() == 0) {
                mButtonSpaceHw.setVisibility(View.VISIBLE);
                mButtonSpaceHw.setEnabled(isKeyboardOrNoStroke);
            } else {
                mButtonSpaceHw.setVisibility(View.INVISIBLE);
            }
        }

        // 全角空白キー.
        if (mButtonSpaceFw != null) {
            if (is_ja && prefs.getJpDefaultSpace() == 1) {
                mButtonSpaceFw.setVisibility(View.VISIBLE);
                mButtonSpaceFw.setEnabled(isKeyboardOrNoStroke);
            } else {
                mButtonSpaceFw.setVisibility(View.INVISIBLE);
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    // オーバーライド可能なメソッド

    /**
     * 開始時の初期化処理
     */
    public void starting(final MazecIms ims) {
        // Rebuilds and resets the whole view for a new input session. The order matters: the menu
        // bar and candidates bar come before the keyboard that uses that bar, and the handwriting
        // panel before the tablet parts that need it. Panels are filled after all parts exist, and
        // the state is then reset.
        final MazecPreferences prefs = ims.getPrefs();

        ////////////////////////////////////////////////////////////////////////////
        //
        // 各種ビューの生成.
        //

        ////////////////////////////////////////////////////////////////////////////
        // ボタンバー類の生成.

        // メニューバー
        initMenuBar(ims);

        // 変換候補バー
        initCnvCandidatesBar(ims);

        // 手描きパネル
        initHandwritingPanel(ims);

        // キーボード
        initKeyboardPanel(ims);

        ////////////////////////////////////////////////////////////////////////////
        // 端末種別ごとのボタン類の生成

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
            // The device-specific parts look their buttons up in the menu bar created above.
            initSmartPhoneOnlyUIParts(ims);
        }

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            initTabletOnlyUIParts(ims);
        }

        ////////////////////////////////////////////////////////////////////////////
        //
        // 各種パネルの初期セットアップ.
        //
        setupUpperPanel(ims);
        // Setup adds the parts to the panels and empties any earlier content first.
        setupCenterPanel(ims);
        setupLowerPanel(ims);

        ////////////////////////////////////////////////////////////////////////////
        //
        // 各種ビューの状態初期化.
        //
        ////////////////////////////////////////////////////////////////////////////

        clearCallbacks();
        clearPopup();

        if (mCnvCandidatesBar != null) {
            mCnvCandidatesBar.onStarting();
        }

        // A useButtonType of 1 shows the cursor keys and hides the hide button; any other value
        // does the reverse.
        if (mButtonHide != null) {
            // 隠すボタン.
            mButtonHide.setVisibility((prefs.useButtonType != 1) ? View.VISIBLE : View.GONE);
        }

        // カーソルキー
        if(mButtonCursor != null) {
            mButtonCursor.setVisibility( (1      == prefs.useButtonType) ? View.VISIBLE : View.GONE);
        }
        if(mButtonCursorLeft != null) {
            mButtonCursorLeft.setVisibility( (1  == prefs.useButtonType) ? View.VISIBLE : View.GONE);
        }
        if(mButtonCursorRight != null) {
            mButtonCursorRight.setVisibility( (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE);
        }

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (mImStroke != null) {
                // The stroke mode button is removed from the tablet bar when stroke input is not
                // possible.
                mImStroke.setVisibility((ims.canInputStroke()) ? View.VISIBLE : View.GONE);
            }

            if (mButtonHeightChanger != null) {
                mButtonHeightChanger.setChecked(prefs.isHigherHwPanel);
            }
        }

        if (mHwPanel != null) {
            mHwPanel.onStarting(ims);
        }

        if (mKeyboardManager != null) {
            mKeyboardManager.onStarting();
        }

        // Applies the mode-dependent visibility, which also runs the full button update.
        onUIModeChanged(ims);

        final EditorInfo edit_info = ims.getEditorInfo();

        // Overrides the menu bar visibility from onUIModeChanged: it is hidden for date-time and
        // month editors whenever a keyboard manager exists, and in that vendor build it is shown
        // again for every other editor.
        if (mKeyboardManager != null  &&  ims.isInputAlphaNum( edit_info)) {
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                mMenuBar.setVisibility(View.VISIBLE);
            }
        } else if (mKeyboardManager != null  &&  ims.isInputDateTime( edit_info)) {
            mMenuBar.setVisibility(View.GONE);
        } else if (mKeyboardManager != null  &&  ims.isInputMonth( edit_info)) {
            mMenuBar.setVisibility(View.GONE);
        } else {
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                mMenuBar.setVisibility(View.VISIBLE);
            }
        }

        // Resets the held image levels, so that a press cut short by a restart does not leave a
        // button drawn as pressed.
        if (null != mButtonSpace) mButtonSpace.setImageLevel(0);
        if (null != mButtonBackspace) mButtonBackspace.setImageLevel(0);
        if (null != mButtonMenu) mButtonMenu.setImageLevel(0);

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (mButtonMushroom != null) {
                // The mushroom button appears only when there is something able to handle its
                // intents.
                mButtonMushroom.setVisibility((!MushProxyActivity.hasMushIntents(ims)) ? View.GONE : View.VISIBLE);
            }
            // An expired trial loses the text-mode button on tablets.
            if (BuildConfig.PRODUCT_TYPE==BuildOption.ProductType.TRIAL&&ims.isTrialExpired()) {
                if (mImText != null) {
                    // テキストモードボタンを非表示にする
                    mImText.setVisibility(View.GONE);
                }
            }
        }
        // Set last, so that selection updates and key events from the IMS are ignored until setup
        // has finished.
        mEnable = true;
    }

    /**
     * Leaves mEnable set; only transient repeats and popups are cleared, and the handwriting panel
     * is notified.
     */
    public void replacing() {
        clearCallbacks();
        clearPopup();
        if (mHwPanel != null) {
            mHwPanel.onReplacing();
        }
    }

    public void closing() {
        // Cleared first, so that keyboard-mode forwarding stops before the panels are cleaned up.
        mEnable = false;
        clearCallbacks();
        clearPopup();
        mHwPanel.onClosing();
    }

    /**
     * Stops the key or popup repeat and removes any popup still waiting to be created.
     */
    private void clearCallbacks() {
        MazecIms ims = MazecIms.getInstance();
        Handler handler = ims.getHandler();
        stopRepeat();
        if (mDelayedPopupCreator_ != null) {
            handler.removeCallbacks(mDelayedPopupCreator_);
            mDelayedPopupCreator_ = null;
        }
    }

    /**
     * Each reference is dismissed if it is showing and then dropped either way, so later code
     * never holds a closed popup. The barrier is hidden at the end in case a dismiss path did not
     * hide it.
     */
    public void clearPopup() {

        if (mPopupMenu != null) {
            if (mPopupMenu.isShowing()) {
                mPopupMenu.dismiss();
            }
            mPopupMenu = null;
        }

        if (mPopupCurKeys != null) {
            if (mPopupCurKeys.isShowing()) {
                mPopupCurKeys.dismiss();
            }
            mPopupCurKeys = null;
        }

        if (mPopupCnvCands != null) {
            if (mPopupCnvCands.isShowing()) {
                mPopupCnvCands.dismiss();
            }
            mPopupCnvCands = null;
        }

        if (mMenuPopupWnd != null) {
            if (mMenuPopupWnd.isShowing()) {
                mMenuPopupWnd.dismiss();
            }
            mMenuPopupWnd = null;
        }

        showBarrierView(false);

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // On becoming visible, trial builds, two vendor builds and tablet builds run gate checks
        // first. A failed check shows a message and skips the update check.
        if (visibility == View.VISIBLE) {
            if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL ||
                    BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.ONKYO ||
                    BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ||
                    BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                MazecIms ims = MazecIms.getInstance();
                if( BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.ONKYO ) {
                    String model = Build.MODEL;
                    // For one vendor build the device model must fully match the configured
                    // regular expression; on a mismatch an alert opens with IME switching
                    // disabled. A bad pattern is only logged, and the checks continue.
                    String pattern = ims.getString(RHelper.getResource("string.model_pattern"));
                    if (pattern != null) {
                        try {
                            if (!Pattern.matches(pattern, model)) {
                                // invalid device
                                showAlertDialog(RHelper.getResource("string.msg_invalid_device"), null, false);
                                return;
                            }
                        } catch (Exception e) {
                            Log.e("Mazec", "invalid model pattern", e);
                        }
                    }
                }
                // An expired trial shows a long toast on every appearance and skips the update
                // check.
                if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL && ims.isTrialExpired()) {
                    Toast.makeText(ims, RHelper.getResource("string.msg_trial_expired"), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Every other visible case goes on to the rate-limited language resource check.
            checkLangResourcesUpdate();
        }
    }

    /**
     * このクラス独自のトライアル期限切れアラート
     */
    public void showTrialExpiredAlert() {
        // Only trial builds show the expired alert; it carries a store link and allows switching
        // IME.
        if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
            showAlertDialog(RHelper.getResource("string.msg_trial_expired"), "market://details?id=com.zenvitec.mazec");
        }
    }

    /**
     * アラート画面を表示します.
     */
    private void showAlertDialog(int msgId, final String androidMarketUrl) {
        showAlertDialog(msgId, androidMarketUrl, true);
    }

    /**
     * アラート画面を表示します.
     */
    private void showAlertDialog(int msgId, final String androidMarketUrl, boolean enable_ime_switch) {
        // The activity is started from the IMS rather than from an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TOP reuses an alert already on top of that
        // task.
        Intent intent = new Intent(MazecIms.getInstance(), MazecAlertMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MazecAlertMessageActivity.KEY_MSG_ID, msgId);
        if (androidMarketUrl != null) {
            intent.putExtra(MazecAlertMessageActivity.KEY_MARKET_URI, androidMarketUrl);
        }
        intent.putExtra(MazecAlertMessageActivity.KEY_SWITCH_IME, enable_ime_switch);
        MazecIms.getInstance().startActivity(intent);
    }

    /**
     * ボタンのコールバックの各先頭でこのメソッドを呼び出して自動処理を取り消します.
     */
    private void notifyButtonClicked() {
        // mHwView is set by initHandwritingPanel, so button callbacks rely on starting having
        // built the handwriting panel. Cancelling the automatic actions keeps a pending automatic
        // step from firing during a button press.
        MazecIms.getInstance().notifyInputViewTouched();
        mHwView.cancelAutoActions();
    }

    @Override
    public boolean onBackPressed() {
        // The menu window is closed first, then the candidates popup. Returning true consumes
        // Back; otherwise the barrier is cleared and Back passes on.
        if (mMenuPopupWnd != null && mMenuPopupWnd.isShowing()) {
            mMenuPopupWnd.dismiss();
            return true;
        } else if (mPopupCnvCands != null && mPopupCnvCands.isShowing()) {
            mPopupCnvCands.dismiss();
            return true;
        } else {
            showBarrierView(false);
            return false;
        }
    }

    /**
     * Samsung版で、文字入力モードのときだけ変換候補ビューの表示を切り替えます.
     */
    public void showHideCnvResult(boolean y_n) {
        // Only in one vendor build, and only in text mode, is the candidates view shown; any other
        // mode hides it even when y_n is true.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            boolean b = y_n && (MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_TEXT);
            MazecIms.getInstance().setCandidatesViewShown(b);
        }
    }


    ////////////////////////////////////////////////////////////////////////////

    /**
     * 内部クラス : ポップアップメニューの生成と実行.
     */
    abstract class PopupMenuHandler implements PopupMenuCreator, PopupMenuExecutor {

        /**
         * Combines creation and execution for one popup button. The popup form runs its selected
         * level; the no-argument form runs when no popup appeared and does nothing unless a
         * subclass overrides it.
         */
        @Override
        public boolean execute(PopupMenu popupMenu) {
            return execute(popupMenu.getSelectedLevel());
        }

        abstract boolean execute(int t);

        boolean execute() {
            return false;
        }
    }

    interface PopupMenuExecutor {
        boolean execute(PopupMenu popupMenu);
    }

    interface PopupMenuCreator {
        PopupMenu create(MazecIms ims);
    }

    /**
     * A Runnable posted with a delay that builds and shows a popup if the press is still active.
     * ACTION_UP and clearCallbacks cancel it through mDelayedPopupCreator_.
     */
    class DelayedPopupCreator implements Runnable {

        private PopupMenuCreator creator_;
        private ImageView anchorView_;

        DelayedPopupCreator(PopupMenuCreator creator, ImageView anchorView) {
            creator_ = creator;
            anchorView_ = anchorView;
        }

        public void run() {
            // The shared field is cleared only if it still points here, so a newer pending creator
            // is not forgotten.
            if (mDelayedPopupCreator_ == this) {
                mDelayedPopupCreator_ = null;
            }

            final MazecIms ims = MazecIms.getInstance();

            PopupMenu popup = creator_.create(ims);
            // A null popup leaves any existing popups as they are; otherwise all other popups are
            // closed before this one is shown.
            if (popup != null) {
                clearPopup();
                onCreatePopup(popup);
            }
        }

        /**
         * Stores the popup as the shared mPopupMenu, so the move and release handlers can reach
         * it; subclasses add a dismiss listener before calling this.
         */
        void onCreatePopup(PopupMenu popup) {
            mPopupMenu = popup;
            mPopupMenu.popup(MazecView.this, anchorView_);
        }
    }

    /**
     * Repeatedly runs the popup's selected item while it is held, and counts the runs that
     * reported success so ACTION_UP can tell a hold from a tap.
     */
    class PopupActionRepeater extends Repeater {
        private PopupMenuExecutor executor_;
        private int execCounter_ = 0;

        PopupActionRepeater(PopupMenuExecutor executor) {
            executor_ = executor;
        }

        int getExecuteCount() {
            return execCounter_;
        }

        private void resetExecuteCount() {
            execCounter_ = 0;
        }

        @Override
        void exec() {
            // Does nothing before the popup exists or while the selection runs nothing, so the
            // first 300 ms of a hold and the non-select level neither count nor click.
            if (mPopupMenu != null && executor_.execute(mPopupMenu)) {
                ++execCounter_;
                MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            }
        }
    }

    /**
     * 定刻処理クラス.
     */
    abstract class Repeater implements Runnable {
        /**
         * Self-rescheduling task on the IMS handler. alive_ is read and written under the object's
         * lock, so stop can end the chain even when a run has already been taken from the queue.
         */
        private boolean alive_ = true;
        private int repeatInterval_;

        Repeater(int repeatInterval) {
            repeatInterval_ = repeatInterval;
        }

        /**
         * The default interval is REPEAT_INTERVAL, 50 ms.
         */
        Repeater() {
            this(REPEAT_INTERVAL);
        }

        abstract void exec();

        synchronized boolean isAlive() {
            return alive_;
        }

        synchronized void setAlive(boolean alive) {
            alive_ = alive;
        }

        /**
         * Each run does its work and then posts itself again after the interval, for as long as it
         * is alive.
         */
        public void run() {
            if (isAlive()) {
                exec();
                final MazecIms ims = MazecIms.getInstance();
                ims.getHandler().postDelayed(this, repeatInterval_);
            }
        }

        /**
         * Clears the flag before removing pending posts, so a run that has already started will
         * not post itself again.
         */
        public void stop() {
            setAlive(false);
            final MazecIms ims = MazecIms.getInstance();
            ims.getHandler().removeCallbacks(this);
        }
    }

    /**
     * Sends one key or string per tick. Keyboard mode always sends the key code through the
     * keyboard manager; other modes send the string if one was given, otherwise the key code,
     * through the IMS.
     */
    class KeyRepeater extends Repeater {
        private int keyCode_;
        private String str_;

        KeyRepeater(int keyCode) {
            this(keyCode, null);
        }

        KeyRepeater(int keyCode, String str) {
            keyCode_ = keyCode;
            str_ = str;
        }

        KeyRepeater(int keyCode, int repeatInterval) {
            this(keyCode, null, repeatInterval);
        }

        KeyRepeater(int keyCode, String str, int repeatInterval) {
            super(repeatInterval);
            keyCode_ = keyCode;
            str_ = str;
        }

        @Override
        void exec() {
            final MazecIms ims = MazecIms.getInstance();

            if( ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD ) {
                mKeyboardManager.keyPress(keyCode_);
            } else {
                if (str_ != null) {
                    ims.onEvent(11, str_, null);
                } else {
                    ims.onEvent(9, keyCode_, null);
                }
            }
        }
    }

    /**
     * 物理キー操作.
     */
    protected void startRepeatKey(int keyCode, int initDelay, int intervalTime) {
        // Plays a click and runs the key once at once, then repeats after initDelay at
        // intervalTime. Example with backspace: DEL at 0 ms, 700 ms, 750 ms, 800 ms and so on
        // until release.
        MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        final Repeater repeater = new KeyRepeater(keyCode, intervalTime);
        repeater.exec();
        startRepeat(repeater, initDelay);
    }

    /**
     * 文字列操作.
     */
    protected void startRepeatKey(int keyCode, String str, boolean has_repeat, int initDelay, int intervalTime) {
        // Like the key form, but with has_repeat false only the single immediate run happens and
        // nothing is scheduled.
        MazecView.this.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        final Repeater repeater = new KeyRepeater(keyCode, str, intervalTime);
        repeater.exec();
        if (has_repeat) {
            startRepeat(repeater, initDelay);
        }
    }

    /**
     * Starts after REPEAT_INITIAL_DELAY (700 ms).
     */
    protected void startRepeat(Repeater r) {
        startRepeat(r, REPEAT_INITIAL_DELAY);
    }

    /**
     * The repeater is stored as the one that stopRepeat will stop, and it is marked alive again so
     * a stopped repeater can be reused, as the popup repeater is on each press.
     */
    protected void startRepeat(Repeater r, int initDelay) {
        final MazecIms ims = MazecIms.getInstance();
        mRepeater = r;
        r.setAlive(true);
        ims.getHandler().postDelayed(mRepeater, initDelay);
    }

    /**
     * Stops and forgets the tracked repeater; with none running, this does nothing.
     */
    protected void stopRepeat() {
        if (mRepeater != null) {
            mRepeater.stop();
            mRepeater = null;
        }
    }

    /**
     * The one repeater that stopRepeat can reach.
     */
    private Repeater mRepeater;

    ////////////////////////////////////////////////////////////////////////////
    // 以下、キーボード入力モード用処理.

    public void onUpdateSelection(int selStart, int selEnd,
                                  int candidatesStart, int candidatesEnd) {
        // Forwarded only after starting has run and only in keyboard mode.
        if( mEnable ) {
            MazecIms ims = MazecIms.getInstance();
            int mode = ims.getInputMode();
            if( mode == MazecIms.INPUT_MODE_KEYBOARD) {
                mKeyboardManager.onUpdateSelection(selStart, selEnd,
                        candidatesStart, candidatesEnd);
            }
        }
    }
    /**
     * Returns false when not handled here, so the IMS can process the key itself.
     */
    public boolean onKeyDown(KeyEvent event) {
        if( mEnable ) {
            MazecIms ims = MazecIms.getInstance();
            int mode = ims.getInputMode();
            if( mode == MazecIms.INPUT_MODE_KEYBOARD) {
                return mKeyboardManager.onKeyDown(event);
            }
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // 変換候補パネル

    /**
     * 変換候補パネルを開きます. すでに開いている場合は何もしません.
     */
    protected boolean openCandidatesView(ConvertResult convResult) {
        // Returns false if a popup is already open. If the popup closes by itself (outside tap or
        // Back), the field is still set, so its selected word is committed through
        // selectConvertCandidate. Either way the bar's current candidate is reset and the buttons
        // are refreshed.
        if (mPopupCnvCands == null) {
            showBarrierView(true);
            MazecIms ims = MazecIms.getInstance();
            mPopupCnvCands = new CnvCandidatesPopupWindow(ims);
            mPopupCnvCands.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showBarrierView(false);

                    if (mPopupCnvCands != null) {
                        MmjiWord w = mPopupCnvCands.getSelectedWord();
                        mPopupCnvCands = null;
                        selectConvertCandidate(w);
                    }

                    mCnvCandidatesBar.resetCurrentCandidate();
                    updateButtonStates();
                }
            });
            MazecIms ims2 = MazecIms.getInstance();
            final int[] candidateTypes = MazecView.getCandidateTypes(ims2.isInReedit());
            mPopupCnvCands.popup(MazecView.this, convResult, candidateTypes);
            return true;
        }
        return false;
    }

    /**
     * Returns the candidate-type order used for both the bar and the popup; in re-edit mode two of
     * the middle entries change places.
     */
    static int[] getCandidateTypes(boolean isReedit) {
        return isReedit ?
                new int[] { 0, 3, 2, 1, 4 }
                : new int[] { 0, 3, 1, 2, 4 };
    }

    /**
     * The field is cleared before dismissing, so the dismiss listener sees null and commits
     * nothing. Returns whether a popup was open.
     */
    protected boolean closeCandidatesView() {
        if (mPopupCnvCands != null) {
            CnvCandidatesPopupWindow popupConvertCandidatesPanel = mPopupCnvCands;
            mPopupCnvCands = null;
            popupConvertCandidatesPanel.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Closes the popup before committing, so its dismiss listener cannot commit a second word; a
     * null word only closes the popup.
     */
    protected void selectConvertCandidate(MmjiWord w) {
        closeCandidatesView();
        if (w != null) {
            final MazecIms ims = MazecIms.getInstance();
            ims.commitConvertCandidate(w);
        }
    }

    /**
     * 自動確定設定の変更を手描きビューに反映します.
     */
    public void onUpdateAutoCommitSetting(boolean enable, int delay) {
        // Passed on only when the handwriting view exists.
        if(null != mHwView) {
            mHwView.onUpdateAutoCommitSetting(enable, delay);
        }
    }

    /**
     * True between the end of starting and closing; it gates keyboard-mode forwarding in
     * onUpdateSelection and onKeyDown.
     */
    private boolean mEnable;

    ////////////////////////////////////////////////////////////////////////////
    // 更新関連.

    private static final long VC_UPDATE_QUERY_INTERVAL = 6 * 60 * 60 * 1000L; // ミリ秒

    /**
     * last_update_query_version_code の値がこれ未満の場合に前回の確認日時を破棄して更新確認を行います.
     */
    private static final int VC_UPDATE_QUERY_TRIGER = 18;

    /**
     * 言語リソースの更新チェック.
     */
    private void checkLangResourcesUpdate() {
        // Rate-limited check for language resource updates. It is skipped when no language is set.
        // A stored version code below 18 discards the stored check dates, records 18 and checks
        // right away; otherwise a last check less than 6 hours ago (21,600,000 ms) skips it, so a
        // check 2 hours ago (7,200,000 ms) returns early.
        MazecIms ims = MazecIms.getInstance();
        final String lang = ims.getLanguage();

        Map result;

        if (lang == null) {
            // 言語未設定時は更新確認しない
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ims);

        if ( pref.getInt("last_update_query_version_code", 0) < VC_UPDATE_QUERY_TRIGER) {
            // 前回の確認日時を破棄
            SharedPreferences.Editor e = pref.edit();
            e.remove("last_update_query_date");
            e.remove("UpdateCheckedDate");
            e.putInt("last_update_query_version_code", VC_UPDATE_QUERY_TRIGER);
            e.commit();
        } else {
            // 前回の確認から間隔を詰めすぎないようにします
            String last_update_date = pref.getString("last_update_query_date", null);
            if(last_update_date!=null) {
                try {
                    // The fixed pattern with a zone offset and Locale.US parses the stored text
                    // the same way whatever the device locale; if it cannot be parsed, the error
                    // is logged and the check runs.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
                    Date lastDateTime = df.parse(last_update_date);
                    Date now = new Date();
                    long elapsed = now.getTime() - lastDateTime.getTime();
                    if (elapsed < VC_UPDATE_QUERY_INTERVAL) {
                        return;
                    }
                } catch (ParseException ex) {
                    Log.e("Mazec", "invalid date format", ex);
                }
            }

        }

        // A non-null, non-empty result means updates exist, and the update screen is opened for
        // them.
        result = PurchaseManager.checkUpdateInfo(ims);

        if (result != null && !result.isEmpty()) {
            CheckUpdateActivity.startActivityForStartUp(ims);
        }
    }
}
