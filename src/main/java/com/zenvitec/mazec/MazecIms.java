/*
 * Runs a handwriting input method service. It reads the editor's privateImeOptions to decide which
 * client is attached and what that client allows, keeps the handwritten strokes in an
 * HwStrokesModel, and sends recognition and conversion requests as messages to the
 * BackgroundTaskHandler thread. Replies come back through mHandler, which forwards each one to the
 * MessageParam's replyTo; handleMessage then drops replies stamped before
 * mReRecognitionRequestTime or arriving outside INPUT_MODE_TEXT. Committed text goes to the
 * InputConnection, with automatic spaces added and removed for Latin languages, while stroke data
 * and mode changes are exchanged with attached clients through private commands. Listeners hear of
 * changes through MazecEventListener callbacks, which fire only while mIsAvailable is true, that
 * is between onStartInputView and onFinishInputView.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.inputmethodservice.InputMethodService;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.RecognitionSegmentation;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.ui.HwStrokeAdapter;
import com.zenvitec.mazec.ui.HwStrokesModel;
import com.zenvitec.mazec.ui.KeyboardManager;
import com.zenvitec.mazec.ui.MazecView;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazec.util.MessageParam;
import com.zenvitec.mazec.util.StringChecker;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.nt.share.NtPenStyle;
import com.velrelor.common.stroke.MMJHandwriteStrokes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The constructor stores the instance in the static mSelf so getInstance can reach it.
 * onCreateInputView and onStartInputView do nothing for any instance other than mSelf, and
 * onDestroy clears mSelf as its last step.
 */
public class MazecIms extends InputMethodService 
	implements MessageHandler, KeyboardManager.OnKeyboardListener
{
	/**
	 * Input modes are kept in MazecPreferences, with one stored value for normal input and another
	 * used while re-editing; getInputMode picks between them according to mInReedit.
	 */
	public static final int INPUT_MODE_STROKE = 1;		// 入力モード: 手書き
	public static final int INPUT_MODE_TEXT   = 2;		// 入力モード: 変換候補一覧
	public static final int INPUT_MODE_KEYBOARD = 3;	// 入力モード: キーボード
	
	/**
	 * Set only in parseEditorInfo, from the privateImeOptions prefix. The private command paths
	 * branch on it, and commands arriving while it is CLIENT_TYPE_UNKNOWN are ignored by
	 * onAppPrivateCommandUN.
	 */
	public static final int CLIENT_TYPE_UNKNOWN = 0;	// 未接続
	public static final int CLIENT_TYPE_7NOTES  = 1;	// 7notesから接続中
	public static final int CLIENT_TYPE_NOTEANYTIME = 2;// NoteAnytimeから接続中

	// MazecViewから通知されるコマンド
	public static final int MAZEC_CMD_SELECT_HWR_CANDIDATE = 5;
	/**
	 * Command ids are handled in onEvent. MAZEC_CMD_SET_GUIDELINES,
	 * MAZEC_CMD_SET_HW_CAND_LETTER_SELECTION and MAZEC_CMD_VIEW_TOUCHED have no case there, so
	 * they fall through to returning true with no effect.
	 */
	public static final int MAZEC_CMD_DELETE_HWR_CANDIDATES = 6;
	public static final int MAZEC_CMD_COMMIT_KEY_EVENT = 9;
	public static final int MAZEC_CMD_COMMIT_KEY_TEXT = 11;
	public static final int MAZEC_CMD_RECOGNIZE = 12;
	public static final int MAZEC_CMD_PREDICT = 13;
	public static final int MAZEC_CMD_CONVERT = 14;
	public static final int MAZEC_CMD_SET_GUIDELINES = 15;
	public static final int MAZEC_CMD_SET_HW_CAND_LETTER_SELECTION = 16;
	public static final int MAZEC_CMD_RERECOGNIZE = 20;
	public static final int MAZEC_CMD_CLEAR_CNV_RESULT = 21;
	public static final int MAZEC_CMD_REGISTER_HWR_CHAR = 23;
	public static final int MAZEC_CMD_VIEW_TOUCHED = 50;
	
	private int mClientType;		// 接続先の種別
	/**
	 * Set to 0 by parseImeOptions and by an unknown "ver" option, and to 1 or 2 by
	 * parseImeOptionsNA. A value of 0 or less makes onStartInput downgrade the client to unknown,
	 * and values of 2 or more enable the convert_strokes command and stroke-to-text support.
	 */
	private int mClientVer;			// 接続先のバージョン(同じ種別でもバージョンが違う場合がある)
	private boolean mCanInputStroke;// 接続先との関係で、ストローク入力が可能か否か

	private boolean mUserCharFormRegisterEnabled;	// 文字形状登録を許可するかどうか
	private boolean mSettingsEnabled;				// [設定]ボタンにより設定画面を表示を許可するかどうか
	
	private boolean mInReedit = false;				// 再編集中フラグ
	
	private String mLang;			// 入力言語
	private boolean mIsLatinLang;	// Latin文字種言語が選ばれているか否か
	
	protected MazecView mInputView = null;			// Mazecのビュー
	
	private MazecPreferences mPrefs = null;			// 参照するプリファレンス
	
	protected EditorInfo mEditorInfo = null;		// エディタ情報
	/**
	 * Together with the next two fields, this keeps the strokes left in one app while this
	 * package's own editor has focus, and restores them when that app's editor starts again (see
	 * onStartInputView).
	 */
	private String mEditingPackageName = "";		// 編集中のアプリケーションのパッケージ名
	private String mLastEditingPackageName = "";	// 最後に編集していたのアプリケーションのパッケージ名
	private List<HwStrokes> mLastEditingSrokesList = null;
	private boolean mIsLandscapeMode = false;		// 横画面モード
	
	// mush連携時に使用する変数
	private String mMushResult = null;		// mushから返された文字列(本文中に入れる)
	private String mMushRequestPkg = null;	// mushを起動したクライアントのパッケージ名

	// スペース自動補完に使う変数
	private int mCommitStartCursor = -1;		// commitTextを呼んだ時のカーソル位置
	private String mPrevCommitText = "";		// 直前にcommitTextで確定した文字列
	private boolean mDeletedAutoSpace = false;	// スペースの自動補完による自動削除を行ったフラグ

	// 候補がある時の入力確定で使う変数
	private SpannableStringBuilder mComposingText = null;
	private CharacterStyle mComposingStyleBg = null;	// 背景色
	private CharacterStyle mComposingStyleFg = null;	// 文字色
	private int mComposingTextChangedLength = 0;		// setComposingText複数回に対応

	// the backkey listener.
	protected ArrayList<OnBackListener> mOnBackListeners = new ArrayList<OnBackListener>();

	// the mazec event listeners.
	protected ArrayList<MazecEventListener> mMazecEventListeners = new ArrayList<MazecEventListener>();
	
	public static final int DEFAULT_MAZEC_JP_SPACE   = 0;	// ペタ／フリック共通の、半角空白を入力する
	public static final int DEFAULT_MAZEC_HEIGHT_RANK= 4;	// フリック用の入力ボタンの高さ
	public static final int MAZEC_JP_SPACE_HALF   = 0;		// ペタ用の、半角空白を入力する
	public static final int MAZEC_JP_SPACE_FULL   = 1;		// ペタ用の、全角空白を入力する
	public static final int MAZEC_HEIGHT_LOW      = 2;		// フリック用の、入力ボタンの高さ＝低い
	public static final int MAZEC_HEIGHT_MIDDLE   = 4;		// フリック用の、入力ボタンの高さ＝中くらい
	public static final int MAZEC_HEIGHT_HIGH     = 6;		// フリック用の、入力ボタンの高さ＝高い
	
	private boolean mAppendSpace = false;		// 文末のスペース補完中フラグ
	private boolean mEnableAutoSpace = false;	// スペース自動補完が有効か否か
	public float density = 1f;				// 画面密度(実寸計算用)
	public int screenSizeType = 2;			// 画面サイズ種別
	public int screenMinSize = 320;			// 幅か高さの小さい方のpixel値

	// 7notesの広告表示を許可するか否か
	public boolean mShowAdv7notes = true;
	
	/**
	 * Created in setLanguage once a language exists. sendMessage drops every request while it is
	 * null, so recognition and conversion need a language first.
	 */
	private RACContext mRacContext = null;				// 認識・変換のコンテキスト
	private HwStrokesModel mHwStrokesModel = null;
	private HwRecognitionResult mHwrResult = null;		// 手書き認識結果
	private ConvertResult mCnvResult = null;			// 変換結果
	private HwStrokes mRefStrokes = null;				// 7notes/NoteAnytime(紙面編集)で編集された紙面の筆記データ
	private boolean mIsLearning = false;				// 日本語認識学習中か否か
	private MessageParam mLastConvReq = null;			// 最後に投げた変換リクエスト
	private RACExecContext mLastConvReqCtx = null;		// mLastConvReq内部のRACExecContext
	private MessageParam mLastRecogReq = null;			// 最後に投げた手書き認識リクエスト
	private RACExecContext mLastRecogReqCtx = null;		// mLastRecogReq内部のRACExecContext
	/**
	 * Threshold used by handleMessage. It is raised to the current stroke action time whenever a
	 * new request supersedes older ones, so replies stamped before it are discarded.
	 */
	private long mReRecognitionRequestTime = -1; 		// Actionからの手書き認識リクエストの発行時間
	private Strokes2TextConverter mStrokes2Text = null;	// Strokes→Text変換コンバータ
	private boolean mIsAvailable = false;
	private boolean mIsInputModeChangedFromApp = false;	// アプリ側から入力モードを指定したフラグ

	/**
	 * Starts as the five built-in styles and can be replaced by a client's pen_set. Both kinds of
	 * list are wrapped unmodifiable, so change the list by replacing it, not by editing it.
	 */
	private List<NtPenStyle> mPenStyles = defaultPenStyles();	// ペンスタイル群
	private int mCurPenIndex = 0;						// 選択中のペンスタイル
	private int mBgColor = Color.WHITE;					// 背景色
	
	private String mLangDicDir = null;  //言語辞書を保存するフォルダ
	private RecognitionSegmentation mRecogSegmentation = null;
	/**
	 * Stroke action time captured when a delayed recognition is posted; -1 means none is pending.
	 * cancelRecognition removes the callback only when this value is positive.
	 */
	private long mHwRecognitionRequesterPostTime = -1;
	/**
	 * Runs a delayed recognition only if no stroke action happened after it was posted. For
	 * example, if it was posted at action time 100 and a new stroke moved the model to 120, the
	 * run is skipped and the newer posting fires instead.
	 */
	private Runnable mHwRecognitionRequester = new Runnable() {
		@Override
		public void run() {
			if (mHwRecognitionRequesterPostTime == mHwStrokesModel.getLastStrokeRelatedActionTime()) {
				BackgroundTaskHandler handler = BackgroundTaskHandler.getHandler();
				if (handler != null && mRacContext != null) {
					HwRecognitionContext.RecognitionParam param = getRecognitionParam();
					// The MessageParam is built here instead of through sendMessage, so earlier
					// requests are not cancelled. The new request still becomes mLastRecogReq, so
					// a later cancelRecognition reaches it. It is stamped with the posting time,
					// which the check above made equal to the current action time.
					MessageParam mp = new MessageParam(mRacContext, MazecIms.this, param, mHwRecognitionRequesterPostTime);
					mLastRecogReq = mp;
					mLastRecogReqCtx = param.execContext();
					handler.sendMessage(handler.obtainMessage(53, mp));
				}
			}
		}
	};

	/** this's instance. */
	private static MazecIms mSelf;
	/**
	 * Returns null before the service is constructed and after onDestroy.
	 */
	public static MazecIms getInstance() { return mSelf; }
	
	public MazecIms() {
		mSelf = this;
		// mPrefs exists from construction on, so setLanguage and the getters can use it before
		// restorePrefs loads the stored values in onCreate.
		mPrefs = new MazecPreferences(this);							// プリファレンスのインスタンス
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}
	
	protected void disposeContext() {
		if (mRacContext == null) {
			return;
		}
		// sendMessage drops every message once mRacContext is null, so code 22 must be sent before
		// the field is cleared.
		sendMessage(22, null);
		mRacContext = null;
	}

	/** 現在試用期間が切れているか否か */
	public boolean isTrialExpired() {
		// 試用版のみ対象とする。
		if (BuildConfig.PRODUCT_TYPE != BuildOption.ProductType.TRIAL) {
			return false;
		}
		// Expired means now is before the start date, or on or after the end date. A null date
		// skips its bound, so when both dates are null the result is false.
		Calendar now = Calendar.getInstance();
		return (mTrialStartDate != null && mTrialStartDate.compareTo(now) > 0) ||
				(mTrialEndDate != null && mTrialEndDate.compareTo(now) <= 0);
	}
	/** 試用期間終了日。取得出来なかった場合は null */
	public Calendar getTrialEndDate() { 
		// Returns a copy, so callers cannot shift the stored end date.
		return (mTrialEndDate != null) ? (Calendar)mTrialEndDate.clone() : null; 
	}

	/** 現在の入力言語を取得 */
	public String getLanguage() {
		return mLang;
	}
	/** 入力言語を設定 */
	public void setLanguage(String language) {
		setLanguage(language, false);
	}
	/**
	 * Without force, three cases are ignored: a null language, the current language, or a language
	 * whose resources are not available. restoreLanguage passes force, so even null reaches the
	 * state updates below.
	 */
	protected void setLanguage(String language, boolean force) {
		if (!force) {
			if (language == null) {
				return;
			}
			if (mLang != null && mLang.equals(language)) {
				return;
			}
			if (!LangResouceManager.getInstance(this).isAvailable(language, true, true)) {
				return;
			}
		}
		mLang = language;
		mIsLatinLang = LocaleUtil.isLatinLanguage(mLang);
		// Auto-space follows the language: a Latin language enables it, and any other language
		// clears it through setEnableAutoSpace's guard.
		setEnableAutoSpace(mIsLatinLang);
		if (language != null && !language.equals(mPrefs.getInputLanguage())) {
			mPrefs.setInputLanguage(language);
		}
		// The context is created once. Later language changes only send the new language with code
		// 58 on the existing context, followed by the editor-specific options from
		// setupRACContextForEditorInfo.
		if (mRacContext == null && language != null) {
			mRacContext = BackgroundTaskHandler.getHandler().createContext(
					null, new MessageParam.ContextConfig(language, mPrefs.getKanjiRecognitionMode(), mPrefs.getSchoolYear()));
		}
		if (mRacContext != null) {
			sendMessage(58, language);
			setupRACContextForEditorInfo();
		}
		if (mStrokes2Text != null) {
			mStrokes2Text.setLanguage(language);
		}
		if (mLangChangedEventShooter == null) {
			mLangChangedEventShooter = new EventShooter() {
				@Override
				public void shoot(MazecEventListener l) {
					l.onLanguageChanged(MazecIms.this, mLang, mIsLatinLang);
				}
			};
		}
		// A nonzero filter stored for the language is first reset to 0. This lets
		// setRecognizeFilter, which returns early when the new filter equals the stored one, see a
		// change and apply the filter again.
		int filter = mPrefs.getFilter(mLang);
		if (filter != 0) {
			mPrefs.setFilter(mLang, 0, false);
			setRecognizeFilter(filter);
		}
		// Segmentation exists only for languages that support markers. It is recreated on every
		// language change, which drops any split and join positions collected before.
		mRecogSegmentation = MazecConfig.isSegmentationMarkerAvailable(mLang) ? 
				new RecognitionSegmentation() : null;
		// The cached characters are cleared so that values from the previous language or school
		// year are not used. handleGetLearnedKanjiCharacters refills the cache from a reply with
		// code 271.
		_classRoomLearnedKanjiCharacters = null;
		if (mPrefs.getSchoolYear() != RACConfig.SCHOOL_YEAR_UNSPECIFIED) {
			sendMessage(71,
					new MessageParam.ContextConfig(language, mPrefs.getKanjiRecognitionMode(), mPrefs.getSchoolYear()));
		}
		fireEvent(this, mLangChangedEventShooter);
		// Re-recognizes the existing strokes under the new language. rerecognize does nothing
		// until the input view is active.
		rerecognize(0);
	}
	
	/** Latin文字言語か否か取得 */
	public boolean isLatinLang() {
		return mIsLatinLang;
	}
	
	/**
	 * 空白の自動投入と削除の機能の ON/OFFを設定する。
	 * @param b true の場合はスペースの自動補完が有効になる。
	 */
	public void setEnableAutoSpace(boolean b) {
		if(!mIsLatinLang){
			//Latin文字言語以外の場合、必ずfalseにする。
			mEnableAutoSpace = false;
			return;
		}
		mEnableAutoSpace = b;
	}
	/**
	 * 空白の自動投入と削除の機能が ON かどうかを得る。
	 * @return 空白の自動補完が有効になっているなら true を、そうでないなら false を返す。
	 */
	public boolean isEnableAutoSpace() {
		return mEnableAutoSpace;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLangDicDir = MazecConfig.getLanguageBaseDirectory(this).getAbsolutePath();

		// 言語初期化
		LangResouceManager.getInstance(this).checkInitialLanguages();
		
		// 試用期間情報取得
		initTrialPeriod();
		
		// 画面情報を取得する。
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);
		this.density = dm.density;
		this.screenSizeType = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The shorter side of the default display, for example 1080 on a 1080x1920 screen.
		this.screenMinSize = Math.min(display.getWidth(), display.getHeight());
		
		mHwStrokesModel = new HwStrokesModel();
		// The background handler must be running before restoreLanguage, because setLanguage asks
		// it for a context through BackgroundTaskHandler.getHandler().
		BackgroundTaskHandler.startHandler(this, "handwriting recognition and conversion handler", mHandler);
		BackgroundTaskHandler handler = BackgroundTaskHandler.getHandler();
		// Message 11 carries this service as its object, with no context and no reply target.
		handler.sendMessage(handler.obtainMessage(11,
				new MessageParam(null, null, (Object)this)));

		// 前回保存した情報を反映
		restorePrefs();
		restoreLanguage(mPrefs.getInputLanguage());
	}
	
	/** get handler */
	public Handler getHandler() { return mHandler; }
	
	/** バックグラウンド処理からの応答を返信先へ渡す Handler */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)  {
			MessageParam mp = (MessageParam)msg.obj;
			if (mp == null || mp.replyTo == null) {
				return;
			}
			mp.replyTo.handleMessage(msg.what, mp.msgTime, mp.obj);
		}
	};
	
	/** get input view */
	public View getInputView() { return mInputView; } 
	
	/** get client type */
	public int getClientType() { return mClientType; }
	
	/** can input stroke */
	public boolean canInputStroke() { return mCanInputStroke; }
	
	/** is user char form register enabled */
	public boolean isUserCharFormRegisterEnabled() { return mUserCharFormRegisterEnabled; }
	
	/** is settings enabled */
	public boolean isSettingsEnabled() { return mSettingsEnabled; }

	/** is landscape mode */
	public boolean isLandscapeMode() { return mIsLandscapeMode; }
	
	/** パスワード入力か否か */
	public static boolean isInputPassword(EditorInfo editorInfo) {
		// Only the text class is checked, so a field of the number class with a password variation
		// is not treated as a password.
		if (editorInfo == null) {
			return false;
		}
		// パスワードかどうかを判定
		if ((editorInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
			if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || 
					variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				return true;
			}
		}
		return false;
	}
	/** 英数字入力か否か */
	public static boolean isInputAlphaNum(EditorInfo editorInfo) {
		// Always false on the SAMSUNG vendor build. Elsewhere, URI, email and password text fields
		// count, as do all datetime, phone and number fields; parseEditorInfo forces keyboard mode
		// for them.
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			return false;
		}
		if (editorInfo != null) {
			int inputClass = editorInfo.inputType & InputType.TYPE_MASK_CLASS;
			switch (inputClass) {
			case InputType.TYPE_CLASS_TEXT:
				int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
				if (variation == InputType.TYPE_TEXT_VARIATION_URI ||
						variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
						variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
						variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
					return true;
				}
				break;
			case InputType.TYPE_CLASS_DATETIME:
			case InputType.TYPE_CLASS_PHONE:
			case InputType.TYPE_CLASS_NUMBER:
				return true;
			}
		}
		return false;
	}
	/** SGS 日付入力か否か */
	public static boolean isInputDateTime(EditorInfo editorInfo) {
		if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
			return false;
		}
		return (editorInfo.privateImeOptions != null &&
				editorInfo.privateImeOptions.equals("inputType=YearDateTime_edittext"));
	}
	/** SGS 月入力か否か */
	public static boolean isInputMonth(EditorInfo editorInfo) {
		if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
			return false;
		}
		// Matches only when the default locale's language string equals that of Locale.ENGLISH.
		return (editorInfo.privateImeOptions != null &&
				editorInfo.privateImeOptions.equals("inputType=month_edittext") &&
				Locale.ENGLISH.toString().equals(Locale.getDefault().getLanguage()));
	}

	/** isInReedit() */
	public boolean isInReedit() { return mInReedit; }

	/** set reedit mode. */
	private void setReeditMode(boolean newMode) {
		// Ignored when no language is set or when the mode does not change. Entering re-edit
		// overwrites the re-edit input mode: stroke for an expired trial, text otherwise. The
		// effective mode is read before and after the flag flips, because getInputMode switches to
		// the other preference as soon as mInReedit changes.
		if(this.getLanguage() == null) {
			return;
		}
		if (mInReedit == newMode) {
			return;
		}
		int oldInputMode = getInputMode();
		mInReedit = newMode;
		if (newMode) {
			// 再編集開始時は、設定に依らず下記を初期モードとして扱う。
			// ・試用期間が切れているときは手書きモード
			// ・それ以外のときはテキストモード(候補一覧)
			if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
				if (isTrialExpired()) {
					mPrefs.setInputModeInReedit(MazecIms.INPUT_MODE_STROKE);
				} else {
					mPrefs.setInputModeInReedit(MazecIms.INPUT_MODE_TEXT);
				}
			} else {
				mPrefs.setInputModeInReedit(MazecIms.INPUT_MODE_TEXT);
			}
		}
		int newInputMode = getInputMode();
		if (oldInputMode != newInputMode) {
			// 入力モード設定
			onInputModeChanged(newInputMode, false);
		}
		onReeditModeChanged();
		if (!newMode) {
			mHwStrokesModel.clear(); // 再編集を終了するときに筆記データが残っていたらクリアする
		}
	}
	
	/** 再編集モード変更時呼び出し中継 */
	private void onReeditModeChanged() {
		mInputView.onUIModeChanged(this);
	}

	/** 最後に保存したの入力モードを取得 */
	public int getInputMode() {
		return mInReedit ? 
				(mPrefs.getInputModeInReedit()) :
				(mPrefs.getInputMode());
	}
	
	/** setInputMode() */
	public void setInputMode(int newInputMode) {
		// Before onStartInputView, when mIsAvailable is false, the mode is only stored. After
		// that, an expired trial shows an alert, stroke mode needs mCanInputStroke, and text mode
		// needs a language.
		int oldInputMode = getInputMode();
		if (oldInputMode == newInputMode) {
			return;
		}

		if(!mIsAvailable) {
			mPrefs.setInputMode(newInputMode);
			return;
		}
		
		// 無料期間を過ぎた場合は、アラートを表示して抜ける
		if (isTrialExpired()) {
			mInputView.showTrialExpiredAlert();
			return;
		}

		switch (newInputMode) {
		case INPUT_MODE_STROKE:
			// ストローク入力可能な場合のみ。
			if (!mCanInputStroke) { return; }
			break;
		case INPUT_MODE_TEXT:
			// 言語が選択されていない場合は、テキストモードには遷移しない。
			if(this.getLanguage() == null) { return; }
			break;
		case INPUT_MODE_KEYBOARD:
			break; // 常に入力可能
		}

		// シーケンスを中断
		breakSequence();
		// LastStrokesActionTime の更新
		mHwStrokesModel.updateLastStrokeRelatedActionTime();
		
		// breakSequence and the time update above have already run when re-edit refuses the
		// keyboard mode.
		if (isInReedit()) {
			if (newInputMode == INPUT_MODE_KEYBOARD) {
				return; // 再編集中はキーボードモードにならないように保護する
			}
			// 入力モードを記憶
			mPrefs.setInputModeInReedit(newInputMode);
		} else {
			mPrefs.setInputMode(newInputMode);
		}

		// UI構成を組み替え
		onInputModeChanged(newInputMode, true);
		if (newInputMode == INPUT_MODE_TEXT) {
			// Entering text mode starts recognition of any existing strokes at once, with no
			// delay.
			recognize(0);
		}
	}
	
	/** getBackgroundColor() */
	public int getBackgroundColor() { return mBgColor; }
	
	/** getHwStrokesModel() */
	public HwStrokesModel getHwStrokesModel() {
		return mHwStrokesModel;
	}
	
	/** 文字認識結果を取得 */
	public HwRecognitionResult getHwrResult() {
		return mHwrResult;
	}

	/** 文字変換結果を取得 */
	public ConvertResult getCnvResult() { return mCnvResult; }

	/** 7notes/NoteAnytime(紙面編集)で編集された紙面の筆記データ */
	public HwStrokes getRefStrokes() { return mRefStrokes; }


	/** MazecIms管理下の入力バッファを保持しているか否か */
	public boolean hasComposingText() {
		return mComposingText != null &&  mComposingText.length() > 0;
	}
	
	/** EditorInfoを取得 */	
	public EditorInfo getEditorInfo() { return mEditorInfo; }

	/** 参照するプリファレンス取得 */
	public MazecPreferences getPrefs() { return mPrefs; }

	/** 参照するプリファレンス差し替え PUBLIC API */
	public void resetPrefs(MazecPreferences prefs) {
		mPrefs = prefs;
		// Until setLanguage runs again, sendMessage drops every request because mRacContext is
		// null; the next setLanguage then builds a context from the new prefs.
		disposeContext();
	}

	/** ユーザーデータをリセットする PUBLIC API */
	public void resetUserData() {
		disposeContext();
		clearStrokes();
	}
	
	/** 選択されているペンスタイルを取得 */
	public NtPenStyle getCurrentPenStyle() {
		List<NtPenStyle> styles = mPenStyles;
		// Returns null when the list is missing or the index is out of range.
		if (styles != null && mCurPenIndex >= 0 && mCurPenIndex < styles.size()) {
			return styles.get(mCurPenIndex);
		}
		return null;
	}
	
	/** ペンスタイルを取得 */
	public List<NtPenStyle> getPenStyles() { return mPenStyles; }

	/** 選択されているペインデックスを取得 */
	public int getCurrentPenIndex() { return mCurPenIndex; }

	/** 選択されているペンインデックスを設定 */
	public void setCurrentPenIndex(int curPenIndex) {
		List<NtPenStyle> styles = mPenStyles;
		// Out-of-range indices are ignored. For the NOTEANYTIME client, a changed index is
		// reported as properties_changed, while choosing the index that is already current asks
		// the client to open its pen style editor.
		if (styles == null || curPenIndex < 0 || curPenIndex >= styles.size()) {
			return;
		}
		boolean changeStatus = false;
		changeStatus = mCurPenIndex != curPenIndex;
		if (changeStatus) {
			mCurPenIndex = curPenIndex;
			if (mInputView != null) {
				mInputView.onPenStyleChanged(mPenStyles, curPenIndex);
			}
		}
		if (mClientType == CLIENT_TYPE_NOTEANYTIME) {
			String action = changeStatus ?
					"com.zenvitec.mazecapi.client_notify.properties_changed"
					: "com.zenvitec.mazecapi.client_action.edit_pen_style";
			Bundle data = new Bundle();
			data.putInt("cur_pen_index", curPenIndex);
			performPrivateCommand(action, data);
		}
	}
	
	@Override
	public View onCreateInputView() {
		// Returns null for any instance other than mSelf. An earlier view is told it is being
		// replaced. Listener lists and model listeners are cleared before the new view is
		// inflated, so listeners from the old view do not stay registered, and one fresh
		// HwStrokeListenerImpl is attached to the model.
		if (mSelf != this) {
			return null;
		}
		// 再作成時の対策
		if (mInputView != null) {
			mInputView.replacing();
			mInputView = null;
		}
		clearMazecEventListener();
		clearOnBackListeners();
		mHwStrokesModel.clearListeners();
		mHwStrokesModel.addListener(new HwStrokeListenerImpl());
		mInputView = (MazecView)getLayoutInflater().inflate(
				RHelper.getResource(getViewResId()),null);
		mInputView.initView(this);
		return mInputView;
	}
	
	@Override
	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);
		// SAMSUNG以外のタブレットでは、VISIBLE領域の上端をコンテンツ領域の上端に合わせる。
		if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG && 
				BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			// Moving the visible top to the content top makes the framework treat the whole input
			// view as covering the app.
			outInsets.visibleTopInsets = outInsets.contentTopInsets;
		}
	}

	protected void restorePrefs() {
		// Implicit recognition learning for ja_JP follows the preference: it is reset to its
		// default limit when learning is enabled, and set to 0 otherwise.
		mPrefs.load();
		if (mPrefs.isLearnRecognitionEnabled()) {
			MazecConfig.resetRecognitionImplicitLearningLimit("ja_JP");
		} else {
			MazecConfig.setRecognitionImplicitLearningLimit("ja_JP", 0);
		}
	}

	protected boolean restoreLanguage(String language) {
		LangResouceManager resourceManager = LangResouceManager.getInstance(this);
		// A requested language whose resources are unavailable is treated like null. Null falls
		// back to the first available language. When none is available, the initial language check
		// runs and false is returned, but setLanguage is still called with null and force.
		if (language != null &&
				!resourceManager.isAvailable(language, true, true)) {
			language = null;
		}
		boolean loaded = true;
		if (language == null) {
			List<String> available = resourceManager.getAvailableLanguages(true, true);
			if (available.size() <= 0) {
				resourceManager.checkInitialLanguages();
				loaded = false;
			} else {
				language = available.get(0);
			}
		}
		setLanguage(language, true); // 言語が無い場合も必ず呼び出す
		return loaded;
	}

	/**
	 * 指定された言語のリソースを開放する
	 * @param language 開放する言語
	 * @return 開放した場合は true
	 */
	public boolean freeLanguageResource(String language) {
		// Acts only for the current language and a live context. It sends code 58 with null
		// instead of disposing the context; reloadLanguageResource later restores the language
		// through restoreLanguage, whose force flag gets past setLanguage's same-language check.
		if (mLang == null || !mLang.equals(language) || mRacContext == null) {
			return false; // 存在しない
		}
		sendMessage(58, null);
		if (mStrokes2Text != null) {
			mStrokes2Text.setLanguage(null);
		}
		return true;
	}
	
	/**
	 * 言語リソースをリロードする
	 */
	public void reloadLanguageResource() {
		// Posting defers the reload until the current work on the service thread has finished.
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				restoreLanguage(mLang);
			}
		});
	}
	
	private void parseEditorInfo(EditorInfo attribute) {
		// Alphanumeric fields, and the SAMSUNG date-time and month fields, force keyboard mode
		// first. An input_mode option parsed below can still replace that mode.
		if (isInputAlphaNum(attribute) || isInputDateTime(attribute) || isInputMonth(attribute)) {
			mPrefs.setInputMode(MazecIms.INPUT_MODE_KEYBOARD, false);
		}
		// Client state is reset to the unknown defaults for every new editor, so options from an
		// earlier client never carry over.
		mClientType = CLIENT_TYPE_UNKNOWN;
		mCanInputStroke = false;
		mUserCharFormRegisterEnabled = true;
		mSettingsEnabled = true;
		mIsInputModeChangedFromApp = false;
		setBackgroundColor(Color.WHITE);
		boolean isNmi = true; // 新形式のオプション("ver"等)を解釈するか否か
		if (attribute.privateImeOptions != null) {
			// Each prefix must end the string or be followed by '?' (or by '&' for the last form).
			// For example, the mazecapi prefix followed by "?input_mode=text" gives NOTEANYTIME
			// parsed without the newer keys, while the mazec-api prefix followed by any other
			// character matches no client.
			if (attribute.privateImeOptions.startsWith("com.zenvitec.mazec-api") && (
					attribute.privateImeOptions.length() == "com.zenvitec.mazec-api".length() || 
					attribute.privateImeOptions.charAt("com.zenvitec.mazec-api".length()) == '?')) {
				mClientType = CLIENT_TYPE_NOTEANYTIME;
			} else if (attribute.privateImeOptions.startsWith("com.zenvitec.mazecapi") && (
					attribute.privateImeOptions.length() == "com.zenvitec.mazecapi".length() || 
					attribute.privateImeOptions.charAt("com.zenvitec.mazecapi".length()) == '?')) {
				mClientType = CLIENT_TYPE_NOTEANYTIME;
				isNmi = false;
			} else if (attribute.privateImeOptions.startsWith("com.velrelor.mazec=0.8") && (
					attribute.privateImeOptions.length() == "com.velrelor.mazec=0.8".length() || 
					attribute.privateImeOptions.charAt("com.velrelor.mazec=0.8".length()) == '&')) {
				mClientType = CLIENT_TYPE_7NOTES;
			}
			if(mClientType == CLIENT_TYPE_NOTEANYTIME) {
				parseImeOptionsNA(attribute.privateImeOptions, isNmi);
			}else{
				parseImeOptions(attribute.privateImeOptions);
			}
		}
	}

	private void parseImeOptionsNA(String optStr, boolean optNew) {
		// Options follow the first '?' as '&'-separated key=value pairs. Pairs without exactly one
		// '=' are skipped, and bad values are ignored silently. Boolean.valueOf returns true only
		// for "true", ignoring case.
		mClientVer = 1;
		mCanInputStroke = true;
		if (optStr != null) {
			int qmIdx = optStr.indexOf('?');
			if (qmIdx >= 0) {
				optStr = optStr.substring(qmIdx + 1);
				if(optStr.length() > 0){
					String[] opts = optStr.split("&");
					Integer im = null;
					for (String opt : opts) {
						String[] kv = opt.split("=");
						if (kv.length == 2) {
							String k = kv[0];
							String v = kv[1];
							if (k.equals("stroke_input")) {
								mCanInputStroke = Boolean.valueOf(v);
							} else if (k.equals("input_mode")) {
								try {
									im = string2inputMode(v);
								} catch (IllegalArgumentException e) {
								}
							} else if (k.equals("filter")) {
								try {
									mPrefs.setFilter(mLang, string2filter(v), false);
								} catch (IllegalArgumentException e) {
								}
							} else if (k.equals("acs")) {
								mPrefs.setAutoCommitEnabled(Boolean.valueOf(v), false);
							} else if (k.equals("acs_delay")) {
								try {
									int delay = Integer.valueOf(v);
									if (delay >= 0) {
										mPrefs.setAutoCommitDelay(delay, false);
									}
								} catch (NumberFormatException e) {
								}
							} else if (optNew) {
								// Only the newer option form reads these keys. A "ver" of 1 or 2
								// is kept; a value above 2 sets version 0 and disables stroke
								// input; a value below 1, or one that is not a number, is ignored.
								if (k.equals("ver")) {
									try {
										int ver = Integer.valueOf(v);
										if (ver >= 1) {
											if (ver <= 2) {
												mClientVer = ver;
											} else { // 未知のバージョン
												mClientVer = 0;
												mCanInputStroke = false;
											}
										}
									} catch (NumberFormatException e) {
									}
								} else if (k.equals("user_char_form_register")) {
									mUserCharFormRegisterEnabled = Boolean.valueOf(v);
								} else if (k.equals("settings")) {
									mSettingsEnabled = Boolean.valueOf(v);
								}
							}
						}
					}
					// The mode is applied after the loop, so a stroke_input option placed after
					// input_mode is still honoured. A requested stroke mode falls through to the
					// shared case only when strokes are allowed; otherwise the stored mode stays.
					if(im != null) {
						switch (im) {
						case INPUT_MODE_STROKE :
							if(!mCanInputStroke) {
								break;
							}
						case INPUT_MODE_TEXT :
						case INPUT_MODE_KEYBOARD :
							mPrefs.setInputMode(im, false);
							mIsInputModeChangedFromApp = true;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Throws for any other name; every caller in this class catches the exception and ignores the
	 * option.
	 */
	public int string2inputMode(String str) {
		if (str.equals("stroke")) {
			return INPUT_MODE_STROKE;
		} else if (str.equals("text")) {
			return INPUT_MODE_TEXT;
		} else if (str.equals("keyboard")) {
			return INPUT_MODE_KEYBOARD;
		} else {
			throw new IllegalArgumentException("!!!INVALID INPUT MODE!!!");
		}
	}

	public String inputMode2string(int inputMode) {
		switch (inputMode) {
		case INPUT_MODE_STROKE:
			return "stroke";
		case INPUT_MODE_TEXT:
			return "text";
		case INPUT_MODE_KEYBOARD:
			return "keyboard";
		}
		throw new IllegalArgumentException("!!!INVALID INPUT MODE!!!");
	}

	/**
	 * Maps option names to the numeric filter ids stored in preferences. Unknown names throw, and
	 * callers catch the exception.
	 */
	public int string2filter(String str) {
		if (str.equals("all")) {
			return 0;
		} else if (str.equals("kanji")) {
			return 8;
		} else if (str.equals("hiragana")) {
			return 1;
		} else if (str.equals("katakana")) {
			return 2;
		} else if (str.equals("alpha")) {
			return 3;
		} else if (str.equals("uppercase")) {
			return 9;
		} else if (str.equals("lowercase")) {
			return 10;
		} else if (str.equals("number")) {
			return 4;
		} else if (str.equals("alnum")) {
			return 11;
		} else if (str.equals("symbol")) {
			return 7;
		} else {
			throw new IllegalArgumentException("!!!INVALID FILTER!!!");
		}
	}
	
	private void parseImeOptions(String optStr) {
		// Legacy options are read only for the 7NOTES client. The whole string is split on '&', so
		// the leading prefix token is itself a key=value pair whose key matches none of the names
		// below.
		mClientVer = 0;
		mCanInputStroke = mClientType == CLIENT_TYPE_7NOTES;
		if (optStr != null && mClientType == CLIENT_TYPE_7NOTES) {
			String[] opts = optStr.split("&");
			for (String opt : opts) {
				String[] kv = opt.split("=");
				if (kv.length == 2) {
					if ("input_mode".equals(kv[0])) {
						try {
							int inputMode = Integer.parseInt(kv[1]);
							switch (inputMode) {
							case INPUT_MODE_STROKE :
								if(!mCanInputStroke) {
									break;
								}
							case INPUT_MODE_TEXT :
							case INPUT_MODE_KEYBOARD :
								mPrefs.setInputMode(inputMode, false);
								mIsInputModeChangedFromApp = true;
								break;
							}
						} catch (NumberFormatException e) {
						}
					} else if ("filter".equals(kv[0])) {
						try {
							// Numeric filters pass through getFilterFromApp, which turns ids
							// outside its accepted set into -1 so they are skipped.
							int filter = getFilterFromApp(Integer.parseInt(kv[1]));
							if (filter >= 0) {
								mPrefs.setFilter(mLang, filter, false);
							}
						} catch (NumberFormatException e) {
						}
					} else if(mCanInputStroke) {
						if ("acs".equals(kv[0])) {
							mPrefs.setAutoCommitEnabled(kv[1].equals("1"), false);
						} else if ("acs_delay".equals(kv[0])) {
							try {
								int delay = Integer.parseInt(kv[1]);
								if (delay >= 0) {
									mPrefs.setAutoCommitDelay(delay, false);
								}
							} catch (NumberFormatException e) {
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		// A fresh start reloads prefs and language and parses the editor. Strokes whose pen types
		// the new client cannot take are then discarded, together with the reference strokes.
		if (!restarting) {
			restorePrefs();
			restoreLanguage(mPrefs.getInputLanguage());
			parseEditorInfo(attribute);
			if (hasIncompatibleStroke(mClientType, canInputStroke())) {
				mHwStrokesModel.clear();
				mRefStrokes = null;
			}
		}
		mEditorInfo = attribute;
		// When the starting editor belongs to mMushRequestPkg, a pending mMushResultCommitter is
		// replaced by mMushResultCommitter2, posted 300 ms later, which commits the stored result
		// itself.
		if (mMushRequestPkg != null && mMushRequestPkg.equals(attribute.packageName)) {
			// 少し遅らせてmushの結果を反映する
			mHandler.removeCallbacks(mMushResultCommitter);
			mHandler.removeCallbacks(mMushResultCommitter2);
			mHandler.postDelayed(mMushResultCommitter2, 300);
		}

		switch(mClientType) {
		case CLIENT_TYPE_UNKNOWN:
			// 未接続の場合は再編集状態を解除する。
			mInReedit = false;
			break;
		case CLIENT_TYPE_NOTEANYTIME:
			String language = getLanguage();
			Bundle data = new Bundle();
			data.putInt("ver", 2);
			// Re-edit support is advertised from version 1 and stroke-to-text from version 2; both
			// also need a language.
			data.putBoolean("support_reedit", mClientVer >= 1 && language != null);
			data.putBoolean("support_stroke2text", mClientVer >= 2 && language != null);
			performPrivateCommand("com.zenvitec.mazecapi.client_notify.input_start", data);
			if (mClientVer <= 0) {
				// 不正なバージョンのときには、クライアントタイプを未接続状態に設定する。
				mClientType = CLIENT_TYPE_UNKNOWN;
			}
			break;
		case CLIENT_TYPE_7NOTES:
			commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", true);
			break;
		}

		super.onStartInput(attribute, restarting);
	}
	
	@Override
	public void onFinishInput() {
		if (mStrokes2Text != null) {
			mStrokes2Text.dispose();
			mStrokes2Text = null;
		}
		switch (mClientType) {
		case CLIENT_TYPE_NOTEANYTIME:
			performPrivateCommand("com.zenvitec.mazecapi.client_notify.input_finish", null);
			break;
		}
		super.onFinishInput();
	}
	
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		// Stops for a stale instance or before the view exists, so the mode checks and client
		// notifications below assume mInputView is set.
		if(mSelf != this || mInputView == null) {
			return;
		}
		// 入力モード取得。ここでも再チェック
		int inputMode = mPrefs.getInputMode();
		// The stored mode is corrected for the current session. For example, stroke mode with a
		// client that does not allow strokes becomes text mode. With no language, the result is
		// stroke or keyboard mode whatever was stored before.
		int newInputMode = inputMode;
		if (!mCanInputStroke && inputMode == INPUT_MODE_STROKE) {
			newInputMode = INPUT_MODE_TEXT; // ストローク入力できなければ候補一覧モード
		}
		if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL && isTrialExpired() && inputMode == INPUT_MODE_TEXT) {
			newInputMode = INPUT_MODE_KEYBOARD;
		}
		// 言語が選ばれていない場合は手書きモードかキーボードモードへ遷移する。
		if(this.getLanguage() == null) {
			newInputMode = mCanInputStroke ? INPUT_MODE_STROKE : INPUT_MODE_KEYBOARD ;
		}
		if (inputMode != newInputMode) {
			mPrefs.setInputMode(newInputMode, false);
		}

		// 変数初期化
		mCommitStartCursor = -1;
		mPrevCommitText = "";
		mDeletedAutoSpace = false;
		mAppendSpace = false;

		// シーケンスを中断
		breakSequence();

		mEditorInfo = attribute;

		// mush連携関係情報をリセット
		if (reflectMushResult(attribute.packageName)) {
			mHandler.removeCallbacks(mMushResultCommitter);
			mHandler.removeCallbacks(mMushResultCommitter2);
		}

		boolean isLandscapeMode = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		mIsLandscapeMode = isLandscapeMode;
		// 全画面入力モード切替を行う。
		if (isLandscapeMode && isFullscreenMode() != mPrefs.fullscreenEnabled) {
			updateFullscreenMode();
		}
		setupRACContextForEditorInfo();
		
		// 入力モード設定
		onInputModeChanged(getInputMode(), true);

		// 編集アプリが変わった場合、データの保存・復帰を行う
		if ( !mEditingPackageName.equals(attribute.packageName) ) {
			// Mazec自身が編集対象になった場合だけ、残っている筆記を保存する
			if("com.zenvitec.mazec".equals(attribute.packageName)) {
				// 筆記を保存
				mLastEditingPackageName = mEditingPackageName;
				if (!mHwStrokesModel.hasStrokes()) {
					mLastEditingSrokesList = null;
				} else {
					mLastEditingSrokesList = getStrokesList();
				}
			}
			// 筆記消去
			setReeditMode(false);
			mHwStrokesModel.clear();
			// 編集中パッケージ名を設定
			mEditingPackageName = attribute.packageName;
			// 編集前のパッケージに戻った場合は、前回の入力データを復帰させる
			if( mEditingPackageName.equals(mLastEditingPackageName) ) {
				mLastEditingPackageName = "";
				if( mLastEditingSrokesList != null ) {
					onAppPrivateActionSetStrokes(mLastEditingSrokesList);
					mLastEditingSrokesList = null;
				}
			}
		}

		switch(mClientType) {
		case CLIENT_TYPE_UNKNOWN:
			// 7notes/NoteAnytime以外と接続の場合は紙面を非表示にする。
			mRefStrokes = null;
			break;
		}

		// View反映
		mInputView.starting(this);
		mIsAvailable = true;

		switch(mClientType) {
		case CLIENT_TYPE_7NOTES:
			commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", true);
			commitPrivateCommand("com.velrelor.mazec.action.mazec_start", null);
			break;
		}

		super.onStartInputView(attribute, restarting);
		// When the view starts in text mode with strokes waiting, they are recognized at once.
		if(getInputMode() == INPUT_MODE_TEXT && mHwStrokesModel.hasStrokes()) {
			sendMessage(53, getRecognitionParam());
		}
	}
	
	private void setupRACContextForEditorInfo() {
		if (mRacContext != null) {
			boolean isLearnConversionEnabled = mPrefs.isLearnConversionEnabled();
			boolean contextConversionFlag = mPrefs.getConversionMode() == 0;
			// Password fields turn off conversion learning and the context-conversion flag before
			// the three option codes are sent.
			if (isInputPassword(mEditorInfo)) {
				isLearnConversionEnabled = false;
				contextConversionFlag = false;
			}
			sendMessage(109, null);
			sendMessage(110, isLearnConversionEnabled);
			sendMessage(111, contextConversionFlag);
		}
	}
	
	@Override
	public void onFinishInputView(boolean finishingInput) {

		// 変数初期化
		mCommitStartCursor = -1;
		// Commit tracking is reset first. Results are then cleared while mIsAvailable is still
		// true, because fireEvent sends nothing once it turns false, and listeners must see the
		// cleared results.
		mPrevCommitText = "";
		mDeletedAutoSpace = false;
		mAppendSpace = false;

		// composingテキスト削除
		if (hasComposingText()) {
			mComposingText.clear();
			mHwStrokesModel.setStrokes(null);
		}

		// キャンセル
		cancelRecognition();
		cancelConversion();
		setHwrResult(null);
		setCnvResult(null);

		switch (mClientType) {
		case CLIENT_TYPE_7NOTES:
			commitPrivateCommand("com.velrelor.mazec.action.mazec_finish", null);
			break;
		}
		// View反映
		if (mInputView != null) {
			mInputView.closing();
		}
		mIsAvailable = false;

		super.onFinishInputView(finishingInput);
	}
	
	@Override
	public void hideWindow() {
		super.hideWindow();
	}
	
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd,
				newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);

		// With no composing region, the new caret is compared with mCommitStartCursor to tell the
		// echo of this service's own commit from a move by the user. For example, with the start
		// at 5 and "abc " committed, a caret at 9 (5 + 4) is treated as the echo and clears
		// mPrevCommitText.
		if (candidatesStart < 0 && candidatesEnd < 0) {	// 未確定文字が無い場合
			if (hasComposingText()) {
				clearStrokes();
			}
			// 自動挿入したスペースが削除された場合は削除記録をリセット
			if (	mDeletedAutoSpace && newSelStart == newSelEnd &&
					newSelStart == mCommitStartCursor - mPrevCommitText.length()) {
				mDeletedAutoSpace = false;
			}
			else if (mCommitStartCursor >= 0) {
				int commitStartCursor = mCommitStartCursor;
				if (mComposingTextChangedLength != 0 && newSelStart == newSelEnd) {
					commitStartCursor += mComposingTextChangedLength;
				}
				// commitTextした後カーソルを移動操作した場合、入力モードをリセット
				if (mComposingTextChangedLength != 0 &&
						newSelStart == newSelEnd &&
						newSelStart == commitStartCursor) {
					mComposingTextChangedLength = 0;
				}
				else if (mPrevCommitText.length() != 0 &&
						newSelStart == newSelEnd &&
						newSelStart == commitStartCursor + mPrevCommitText.length()) {
					mComposingTextChangedLength = 0;
					mPrevCommitText = "";
				}
				// カーソルが移動操作された場合、入力モードをリセット
				else if (newSelStart != mCommitStartCursor ||
						newSelEnd != mCommitStartCursor) {
					contextChanged();		
					mComposingTextChangedLength = 0;
					mPrevCommitText = "";
					mDeletedAutoSpace = false;
					mAppendSpace = false;
				}
			}
			// The caret becomes the new reference point for the next selection update.
			mCommitStartCursor = newSelStart;
		}
		else {
			// 未確定文字があるが、カーソルがずれている場合
			if (mComposingText != null && mComposingText.length() > 0 &&
					(newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
				// The caret left the end of the composing region, so the buffer is applied again
				// to keep the editor's composing span equal to mComposingText.
				InputConnection ic = getCurrentInputConnection();
				if (ic != null) {
					// 未確定文字を設定しなおす
					ic.setComposingText(mComposingText, 1);
				}
			}
			mCommitStartCursor = candidatesEnd;
		}
		if (mInputView != null) {
			mInputView.onUpdateSelection(
					newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		//未確定文字を削除してから画面ローテーションする。
		if (mComposingText != null && mComposingText.length() > 0) {
			setComposingText("");
			mComposingText.clear();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		if(mClientType != CLIENT_TYPE_UNKNOWN) {
			// 7notes/NoteAnytimeと接続している場合はフルスクリーンにしない。
			return false;
		}

		if (mPrefs != null &&
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
				mPrefs.fullscreenEnabled) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onEvaluateInputViewShown() {
		super.onEvaluateInputViewShown();
		// The super result is ignored, so the input view is shown whenever the framework asks.
		return true;
	}

	/**
	 * commitText、スペース補完を行う。
	 * 
	 * @param string
	 *            挿入する文字列
	 */
	public void commitText(String string) {
		// With a connection, the text first goes through prevCommitText, which may add or remove a
		// space. Editors whose class is TYPE_NULL, or cases with no connection, receive the text
		// as separate key characters instead.
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			string = prevCommitText(ic, string);
		}
		if (ic != null && (mEditorInfo.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_NULL) {
			ic.commitText(string, 1);
		}
		else {
			for (char c : string.toCharArray()) {
				sendKeyChar(c);
			}
		}
		postCommitText(string);
	}
	/**
	 * commitText前の、スペース補完など伴なう前処理を行う。
	 * @param ic InputConnection
	 * @param string 挿入する文字列
	 * @return 前処理後の文字列
	 */
	private String prevCommitText(InputConnection ic, String string) {
		// 未確定文字のクリアを行う
		setComposingText("");
		// スペース自動補完を行う場合
		if (mEnableAutoSpace) {
			string = complementSpaceFoInput(string, ic);
		}
		// The text is recorded after auto-space has been applied, so onUpdateSelection and
		// deleteAutoInsertedSpace see its final length and any trailing space.
		mPrevCommitText = string;
		return string;
	}
	/**
	 * commitText後の後処理を行う。
	 * @param string 挿入した文字列
	 */
	private void postCommitText(String string){
		if (mComposingText != null) {
			mComposingText.clear();
		}
	}
	
	
	/**
	 * 入力文字列を ic に入力するにあたり、空白の自動投入・削除を行なう。	
	 * 	
	 * @param str 入力する文字列
	 * @param ic 文字列の入力先
	 * @return ic に入力してよい文字列
	 */
	private String complementSpaceFoInput(String str, InputConnection ic) {
		// Password fields get the text unchanged, and the auto-space state is left as it was.
		if (isInputPassword(mEditorInfo)) {
			return str;
		}

		// スペース自動補完が有効な場合
		mDeletedAutoSpace = false;
		// A lone space commits the composing buffer followed by one space, after first removing a
		// space added earlier if StringChecker.headWordString rejects the buffer's start.
		if (str.equals(" ")) {
			// 入力文字列がスペースであれば、半角スペースを入力する
			if (mComposingText != null && mComposingText.length() > 0) {
				String strText = mComposingText.toString();
				if (!StringChecker.headWordString(strText)) {
					deleteAutoInsertedSpace(ic);
				}
				str = strText + " ";
			}
			mAppendSpace = false;
		} 
		else {
			if (!StringChecker.headWordString(str)) {
				deleteAutoInsertedSpace(ic);
			}
			mAppendSpace = false;
			// 文末が単語の終わりで、次の文字が補完を許す場合は半角空白を補完する。
			if (StringChecker.tailWordString(str) && checkNextCharForSpaceComplement(ic)) {
				str = str + " ";
				mAppendSpace = true;
			}
		}
		return str;
	}
	
	/**
	 * commitText前に、自動補完した半角スペースを削除する。
	 * 
	 * @param ic
	 *            文字列の入力先
	 */
	private void deleteAutoInsertedSpace(InputConnection ic) {
		if (mAppendSpace && mCommitStartCursor >= 0) {
			// Reads the composing length plus one characters before the caret and checks the first
			// of them. With no composing text, that is the single character just before the caret.
			// For example, after "cat " is committed, the character read is ' ', so one character
			// is deleted and mCommitStartCursor moves back by one.
			int length = (mComposingText == null) ? 1 : mComposingText.length() + 1;
			CharSequence str = ic.getTextBeforeCursor(length, 0);
			if (str != null && str.length() > 0 && str.charAt(0) == ' '
					&& mPrevCommitText.endsWith(" ")) {
				ic.deleteSurroundingText(1, 0);
				--mCommitStartCursor;
				mDeletedAutoSpace = true;
			}
		}
	}

	/**
	 * 次に挿入する文字列を参照し、半角スペースを補完するかチェックする
	 * 
	 * @param ic
	 *            参照するInputConnection
	 * @return 補完するならtrue
	 */
	private boolean checkNextCharForSpaceComplement(InputConnection ic) {

		// 次の文字を取得
		CharSequence nextChar = ic.getTextAfterCursor(1, 0);

		// 次の文字が取得できない場合
		if (nextChar == null) {
		    return true;
		}

		// 次の文字が空の場合
		if (nextChar.length() == 0) {
			return true;
		}

		// 取得した次の文字が空白の場合
		char c = nextChar.charAt(0);
		if (Character.isWhitespace(c)) {
			return true;
		}
		
		// 取得した次の文字が句読点・全角記号の場合
		if(StringChecker.isPuncChar(c)) {
			return false;
		}

		// それ以外の文字の場合は、再編集中のみスペース補完を行う
		if(mInReedit) {
			return true;
		}
		
		return false;
	}
	
	/** キーイベントを送出する */
	public void commitKeyEvents(int keyEventCode) {
		// Enter removes a trailing space added earlier. Tracking is then reset to -1 so the next
		// onUpdateSelection skips its comparison against the last commit.
		if (mEnableAutoSpace) {
			InputConnection ic = getCurrentInputConnection();
			if (ic != null && keyEventCode == KeyEvent.KEYCODE_ENTER) {
				deleteAutoInsertedSpace(ic);
			}
		}
		mPrevCommitText = "";
		mCommitStartCursor = -1;
		sendDownUpKeyEvents(keyEventCode);
	}

	public void commitPrivateCommand(String action, Object obj) {
		if (mClientType != CLIENT_TYPE_7NOTES) {
			return;
		}
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			Bundle arg = new Bundle();
			// The type of obj must match the action: a List of HwStrokes for commit_strokes, an
			// Integer for the two int actions, and a Boolean for reedit_supported. skip_reedit and
			// unlisted actions send an empty Bundle.
			if ("com.velrelor.mazec.action.commit_strokes".equals(action)) {
				List<HwStrokes> strokesList = (List<HwStrokes>) obj;
				ArrayList<MMJHandwriteStrokes> array = 
					new ArrayList<MMJHandwriteStrokes>();
				int i = 0;
				for (int size = strokesList.size(); i < size; ++i) {
					array.add(StrokeUtil.convertStrokesTo7note(strokesList.get(i)));
				}
				arg.putParcelableArrayList("data", array);
			} else if ("com.velrelor.mazec.action.result_of_set_strokes".equals(action)) {
				arg.putInt("data", (Integer) obj);
			} else if ("com.velrelor.mazec.action.input_mode_changed".equals(action)) {
				arg.putInt("data", (Integer) obj);
			} else if ("com.velrelor.mazec.action.skip_reedit".equals(action)) {
			} else if ("com.velrelor.mazec.action.reedit_supported".equals(action)) {
				arg.putBoolean("data", (Boolean) obj);
			}
			ic.performPrivateCommand(action, arg);
		}
	}
	
	public int getEditorAction() {
		// Returns the editor's action only when the enter action is not suppressed and the action
		// is one of the six listed. For example, IME_ACTION_SEARCH is returned as is, while
		// IME_ACTION_UNSPECIFIED gives IME_ACTION_NONE.
		int action = EditorInfo.IME_ACTION_NONE;
		if (mEditorInfo != null) {
			if ((mEditorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
				action = mEditorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
				switch (action) {
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_SEND:
				case EditorInfo.IME_ACTION_PREVIOUS:
				case EditorInfo.IME_ACTION_DONE:
					break; // 上記以外の場合は IME_ACTION_NONE へフォールバック。
				default:
					action = EditorInfo.IME_ACTION_NONE;
					break;
				}
			}
		}
		return action;
	}

	/** 単純なEnterではないエディタアクションを実行する */
	public void performEditorAction() {
		int actionId = getEditorAction();
		if (actionId != EditorInfo.IME_ACTION_NONE) {
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) {
				ic.performEditorAction(actionId);
			}
		}
	}

	private boolean performPrivateCommand(String action, Bundle data) {
		// Returns false when there is no connection or when the connection reports the command as
		// not handled.
		boolean isProced = false;
		final InputConnection ic = getCurrentInputConnection();
		if(ic != null) { 
			isProced = ic.performPrivateCommand(action, data);
		}
		return isProced;
	}
	
	public void notifyHandwritingStart() {
		switch (mClientType) {
		case CLIENT_TYPE_7NOTES:
			performPrivateCommand("com.velrelor.mazec.action.handwriting_began", null);
			break;
		case CLIENT_TYPE_NOTEANYTIME:
			performPrivateCommand("com.zenvitec.mazecapi.client_notify.handwriting_began", null);
			break;
		}
	}
	
	public void notifyHandwritingEnd() {
		switch (mClientType) {
		case CLIENT_TYPE_7NOTES:
			performPrivateCommand("com.velrelor.mazec.action.handwriting_ended", null);
			break;
		case CLIENT_TYPE_NOTEANYTIME:
			performPrivateCommand("com.zenvitec.mazecapi.client_notify.handwriting_ended", null);
			break;
		}
	}

	/** notifyInputViewTouched(). */
	public void notifyInputViewTouched() {
		switch (mClientType) {
		case CLIENT_TYPE_7NOTES:
			performPrivateCommand("com.velrelor.mazec.action.mazec_touched", null);
			break;
		}
	}

	@Override
	public void onAppPrivateCommand(String action, Bundle data) {
		if (data != null) {
			// Bundle から独自パーセライザブルオブジェクトを解凍するため必要。
			// MazecIms のクラスローダーでパーセライザブルオブジェクトが Bundle から
			// 作成されるようにする。
			data.setClassLoader(getClassLoader());
		}
		// Each client type has its own command set; the handler is chosen by the client detected
		// in parseEditorInfo, not by the action prefix.
		switch (mClientType) {
		case CLIENT_TYPE_NOTEANYTIME:
			onAppPrivateCommandNA(action, data);
			break;
		case CLIENT_TYPE_7NOTES:
			onAppPrivateCommand7N(action, data);
			break;
		default:
			onAppPrivateCommandUN(action, data);
			break;
		}
	}

	/* 未接続のクライアントからのコマンドは処理しない。 */
	private void onAppPrivateCommandUN(String action, Bundle data) {
	}

	private void onAppPrivateCommand7N(String action, Bundle data) {
		// is_reedit_supported and set_input_mode are answered even before the view exists; the
		// commands after the mInputView check need a view.
		if ("com.velrelor.mazec.action.is_reedit_supported".equals(action)) {
			commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", true);
			return;
		}
		if ("com.velrelor.mazec.action.set_input_mode".equals(action)) {
			if (data != null) {
				onAppPrivateActionSetInputMode(data.getInt("data"));
			}
			return;
		}
		if (mInputView == null) {
			return; // 未接続
		}
		if ("com.velrelor.mazec.action.start_reedit".equals(action)) {
			setReeditMode(true);
			return;
		}
		if ("com.velrelor.mazec.action.end_reedit".equals(action)) {
			setReeditMode(false);
			return;
		}
		if ("com.velrelor.mazec.action.set_strokes".equals(action)) {
			List<HwStrokes> strokesList = null;
			if (data != null) {
				List<MMJHandwriteStrokes> list = data
						.getParcelableArrayList("data");
				if (list != null) {
					int i = 0;
					strokesList = new ArrayList<HwStrokes>(list.size());
					for (int size = list.size(); i < size; ++i) {
						MMJHandwriteStrokes mmss = list.get(i);
						HwStrokes hwss = StrokeUtil.convertStrokesFrom7notes(mmss);
						strokesList.add(hwss);
					}
				}
			}
			// A bundle without a list still passes null to setStrokes, but a reply is sent only
			// when a list arrived.
			int errorCode = onAppPrivateActionSetStrokes(strokesList);
			if (strokesList != null) {
				// 戻り値を返さなければならない
				commitPrivateCommand("com.velrelor.mazec.action.result_of_set_strokes", errorCode);
			}
			return;
		}
		if ("com.velrelor.mazec.action.cursor_changed".equals(action) || 
			"com.velrelor.mazec.action.text_changed".equals(action)) {
			HwStrokes hwss = null;
			if (data != null) {
				MMJHandwriteStrokes mmss = data.getParcelable("data");
				if (mmss != null) {
					hwss = StrokeUtil.convertStrokesFrom7notes(mmss);
				}
			}
			onAppPrivateNotifyCursorChanged(hwss);
		}
	}

	private void onAppPrivateCommandNA(String action, Bundle data) {
		// set_properties is accepted before the view exists; the other commands need mInputView.
		if (action.equals("com.zenvitec.mazecapi.action.set_properties")) {
			onAppPrivateActionSetProperties(data);
			return;
		}
		if (mInputView == null) {
			return; // 未接続
		}
		if (action.equals("com.zenvitec.mazecapi.action.reediting")) {
			if (data != null) {
				setReeditMode(data.getBoolean("reediting"));
			}
			return;
		}
		if (action.equals("com.zenvitec.mazecapi.action.set_strokes")) {
			int errorCode;
			if (data != null) {
				StrokesAndStyles saStrokes = data.getParcelable("stroke_data");
				// Converted strokes replace the model's strokes, and the client gets the model's
				// return value back under "count".
				List<HwStrokes> localStrokesList = StrokeUtil.convertStrokesListFromNA(saStrokes.getStrokesList());
				errorCode = onAppPrivateActionSetStrokes(localStrokesList);
			} else {
				mHwStrokesModel.clear();
				errorCode = 0;
			}
			// 戻り値を返さなければならない
			Bundle reply = new Bundle();
			reply.putInt("count", errorCode);
			performPrivateCommand("com.zenvitec.mazecapi.action_reply.set_strokes", reply);
			return;
		}
		if (action.equals("com.zenvitec.mazecapi.notify.cursor_changed") || 
			action.equals("com.zenvitec.mazecapi.notify.text_changed")) {
			HwStrokes hwss = null;
			if (data != null) {
				StrokesAndStyles sas = data.getParcelable("stroke_data");
				// Only the first converted stroke group becomes the reference strokes.
				List<HwStrokes> localStrokesList = sas != null ? StrokeUtil.convertStrokesListFromNA(sas.getStrokesList()) : null;
				if (localStrokesList != null && localStrokesList.size() > 0) {
					hwss = localStrokesList.get(0);
				}
			}
			onAppPrivateNotifyCursorChanged(hwss);
			return;
		}
		// Commands below this check need client version 2 or higher.
		if (mClientVer < 2) {
			return;
		}
		if (action.equals("com.zenvitec.mazecapi.action.convert_strokes")) {
			if (data != null) {
				StrokesAndStyles sas = data.getParcelable("stroke_data");
				List<HwStrokes> hwStrokesList = StrokeUtil.convertStrokesListFromNA(sas.getStrokesList());
				if (hwStrokesList.size() > 0) {
					// The converter gets a separate HwStrokes object: a clone of the model's
					// strokes, emptied with removeAllStrokes and then filled with the client's
					// list, so the model's own strokes stay as they are.
					HwStrokes allStrokes = mHwStrokesModel.getHwStrokes().clone();
					allStrokes.removeAllStrokes();
					allStrokes.mergeStrokesArray(hwStrokesList, -1.0f);
					if (mStrokes2Text == null) {
						mStrokes2Text = new Strokes2TextConverter();
					}
					mStrokes2Text.addStrokes(allStrokes);
				}
			}
			return;
		}
	}

	private void onAppPrivateActionSetProperties(Bundle data) {
		if (data != null) {
			String inputModeStr = data.getString("input_mode");
			if (inputModeStr != null) {
				try {
					onAppPrivateActionSetInputMode(string2inputMode(inputModeStr));
				} catch (IllegalArgumentException e) {
				}
			}

			String filterStr = data.getString("filter");
			if (filterStr != null) {
				try {
					onAppPrivateActionSetFilter(string2filter(filterStr));
				} catch (IllegalArgumentException e) {
				}
			}

			// Missing auto-commit keys default to the current preferences, so only a real
			// difference is written. A negative delay is clamped to 0 before the comparison.
			boolean isAutoCommit = data.getBoolean("auto_commit_stroke", mPrefs.isAutoCommitEnabled());
			int isAutoCommitDelay = data.getInt("auto_commit_stroke_delay", mPrefs.getAutoCommitDelay());
			isAutoCommitDelay = isAutoCommitDelay >= 0 ? isAutoCommitDelay : 0;
			if ( isAutoCommitDelay != mPrefs.getAutoCommitDelay() || isAutoCommit != mPrefs.isAutoCommitEnabled() ) {
				mPrefs.setAutoCommitEnabled(isAutoCommit, false);
				mPrefs.setAutoCommitDelay(isAutoCommitDelay, false);
				// クライアントから設定が更新された場合には、UI に反映する。
				if (mInputView != null) {
					mInputView.onUpdateAutoCommitSetting(isAutoCommit, isAutoCommitDelay);
				}
			}

			boolean isChangePenStyle = false;
			if (data.containsKey("pen_set")) {
				ArrayList<NtPenStyle> penStyles = data.getParcelableArrayList("pen_set");
				// A non-empty pen_set always replaces the list, but the view hears of it only when
				// the size or any element differs from the previous list.
				if (penStyles != null && penStyles.size() > 0) {
					isChangePenStyle = 
						(mPenStyles.size() != penStyles.size());
					if (!isChangePenStyle) {
						for (int i = 0, size = penStyles.size(); i < size; ++i) {
							if (!mPenStyles.get(i).equals(penStyles.get(i))) {
								isChangePenStyle = true;
								break;
							}
						}
					}
					mPenStyles = Collections.unmodifiableList(penStyles);
				}
			}
			if (data.containsKey("cur_pen_index")) {
				int curPenIndex = data.getInt("cur_pen_index");
				if (mCurPenIndex != curPenIndex) {
					mCurPenIndex = curPenIndex;
					isChangePenStyle = true;
				}
				// An index at or beyond the list size falls back to 0 and counts as a change.
				if (mPenStyles.size() <= mCurPenIndex) {
					mCurPenIndex = 0;
					isChangePenStyle = true;
				}
			}
			if (isChangePenStyle && mInputView != null) {
				mInputView.onPenStyleChanged(mPenStyles, mCurPenIndex);
			}
			
			if (data.containsKey("back_color")) {
				setBackgroundColor(data.getInt("back_color"));
			}
		}
	}
	
	private void setBackgroundColor(int bgColor) {
		// The cached shooter reads mBgColor when it fires, so one instance serves every colour
		// change.
		if (mBgColor != bgColor) {
			mBgColor = bgColor;
			if (mBgColorChangeEventShooter == null) {
				mBgColorChangeEventShooter = new EventShooter() {
					@Override
					public void shoot(MazecEventListener l) {
						l.onBackgroundColorChanged(MazecIms.this, mBgColor);
					}
				};		
			}
			fireEvent(this, mBgColorChangeEventShooter);
		}
	}

	private void onAppPrivateActionSetInputMode(Integer inputMode) {
		// Modes other than the three known ones are ignored. mIsInputModeChangedFromApp is set
		// even when setInputMode declines the change, for example because the trial has expired.
		if (inputMode != null) {
			switch (inputMode) {
			case INPUT_MODE_STROKE :
				if(!mCanInputStroke) {
					return;
				}
				break;
			case INPUT_MODE_TEXT :
			case INPUT_MODE_KEYBOARD :
				break;
			default:
				return;
			}
			setInputMode(inputMode);
			mIsInputModeChangedFromApp = true;
		}
	}

	private void onAppPrivateActionSetFilter(Integer filter) {
		if (filter != null) {
			filter = getFilterFromApp(filter);
			if (filter >= 0) {
				setRecognizeFilter(filter);
			}
		}
	}
	
	private int onAppPrivateActionSetStrokes(List<HwStrokes> strokesList) {
		// Results from the previous strokes are dropped, and the model's return code is passed
		// back to the caller for the client reply.
		int errorCode = mHwStrokesModel.setStrokes(strokesList);
		setHwrResult(null);
		setCnvResult(null);
		return errorCode;
	}
	
	private void onAppPrivateNotifyCursorChanged(HwStrokes refStrokes) {
		// Event 24 fires only when the reference strokes change from or to non-null, but
		// contextChanged and the auto-space reset run on every notification.
		if(mRefStrokes != null || refStrokes != null ) {
			mRefStrokes = refStrokes;
			fireMazecEvent(24, refStrokes, null);
		}
		contextChanged();
		mCommitStartCursor = -1;
		mPrevCommitText = ""; 
		mDeletedAutoSpace = false;
		mAppendSpace = false;
	}

	/** 設定画面を表示 */
	public void showSettings() {
		showSettingsCore();
	}
	
	public void showSettingsCore() {
		requestHideSelf(0);
		// The keyboard is hidden before the settings activity is started.
		showSettingsCore(this);
	}
	
	public static void showSettingsCore(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MazecPreferenceActivity.class);
		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP and
		// SINGLE_TOP reuse a settings screen that is already open.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public boolean isShowAdv7notes() {
		return mShowAdv7notes && mPrefs.showAdvertisement;
	}
	public void setShowAdv7notes(boolean isShowAdvertisement) {
		// The value is written synchronously with commit; this method does not touch
		// mPrefs.showAdvertisement.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("is_show_advertisement", isShowAdvertisement).commit();
	}
	
	public void handleClipboardButton() {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			long now = SystemClock.uptimeMillis();
			KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, 221, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD);
			ic.sendKeyEvent(event);
		}
	}

	/** IMEのスイッチを表示する */
	public void switchInputMethod() {
		// Exceptions from the picker are ignored, and nothing happens without a current
		// connection.
		try {
			if (getCurrentInputConnection() != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showInputMethodPicker();
			}
		}
		catch (Exception e) {
		}
	}
	
    public void sendKeyEvent(int keyCode, int metaState) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0, metaState, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            ic.sendKeyEvent(event);
        }
    }

	@Override
	public void onDestroy() {
		// 完全に終わるまで待つ
		BackgroundTaskHandler handler = BackgroundTaskHandler.getHandler();
		// Code 12 goes to the front of the queue and join waits on the background handler. After
		// that, queued replies with codes 2, 3 and 4 are removed from mHandler; mSelf is cleared
		// only after super.onDestroy.
		handler.sendMessageAtFrontOfQueue(handler.obtainMessage(
				12, 
				new MessageParam(null,  null)));
		handler.join();

		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		mHandler.removeMessages(4);
		clearMazecEventListener();
		mOnBackListeners.clear();
		mInputView = null;
		PurchaseManager.disposeIfExists();
		super.onDestroy();
		mSelf = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The view gets the first chance at every key-down event.
		if (mInputView != null && mInputView.onKeyDown(event)) {
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean handledAll = false;
		    // Using |= calls every listener even after one has handled the key; the key counts as
		    // handled if any listener returns true.
		    for (int i = 0, size = mOnBackListeners.size(); i < size; i++) {
		    	// 全てのリスナーに通知する。
		        handledAll |= mOnBackListeners.get(i).onBackPressed();
		    }
			if (handledAll) {
		    	return true;
		    }
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public void startMushroom(String replaceKey) {
		// Remembers the requesting package and clears any old result before hiding the keyboard
		// and starting MushProxyActivity; the result arrives later through setMushResult.
		if (!MushProxyActivity.hasMushIntents(this)) {
			return;
		}
		if (mEditorInfo != null) {
			mMushRequestPkg = mEditorInfo.packageName;
			mMushResult = null;
			Intent intent = new Intent();
			intent.setClass(this, MushProxyActivity.class);
			intent.putExtra("replace_key", replaceKey);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			requestHideSelf(0);
			startActivity(intent);
		}
	}

	/** result of mushroom. */
	public void setMushResult(String result) {
		// A null result becomes "", which reflectMushResult treats as a cancel: nothing is
		// committed, but the pending request is still cleared.
		mMushResult = (result == null) ? "" : result;
		// 少し遅らせて確定する。
		mHandler.postDelayed(mMushResultCommitter, 300);
	}
	
	private Runnable mMushResultCommitter = new Runnable() {
		@Override
		public void run() {
			// Presses DPAD_CENTER only while the requesting package's editor is still current; the
			// text itself is committed by reflectMushResult.
			if (mMushRequestPkg != null && 
				mEditorInfo != null && 
				mMushRequestPkg.equals(mEditorInfo.packageName)) { 
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
			}
		}
	};

	private Runnable mMushResultCommitter2 = new Runnable() {
		@Override
		public void run() {
			if (mEditorInfo != null && reflectMushResult(mEditorInfo.packageName)) {
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
			}
		}
	};

	/** @return return true if selected mushroom results. */
	public boolean reflectMushResult(String curPackageName) {
		// Returns true whenever the package matches, even if no result has arrived yet. The
		// request then stays pending until a result, possibly empty, is used.
		if (mMushRequestPkg != null && 
			mMushRequestPkg.equals(curPackageName)) {
			if (mMushResult != null) {
				if (0 < mMushResult.length()) { // キャンセル時は何も送出しない
					commitText(mMushResult);
				}
				mMushResult = null;
				mMushRequestPkg = null;
			}
			return true;
		}
		return false;
	}

	public boolean onEvent(int evtId, Object param1, Object param2) {
		switch (evtId) {
		// Choosing the text that is already the most probable candidate does nothing. Otherwise
		// the choice is applied, code 60 receives a clone of the candidates with the chosen text,
		// and the new top string is sent for conversion with code 102.
		case MAZEC_CMD_SELECT_HWR_CANDIDATE :
			int idx = (Integer)param1;
			String candiStr = (String)param2;
			HwRecognitionResult currentResults = mHwrResult;
			if (currentResults != null) {
				HwCandidates candi;
				candi = currentResults.getCandidates(idx);
				if (candi != null) {
					if (candi.getMostProbableCandidate().text.equals(candiStr)) {
						// 選択前と同じ候補の時は何もしない
						break;
					}
					if (currentResults.selectCandidate(idx, candiStr)) {
						sendMessage(60, 
								new Object[] { candi.clone(), candiStr });
						String targetStr = currentResults.getTopCandidateString();
						if (targetStr.length() > 0) {
							sendMessage(102, 
									createConversionParam(targetStr, currentResults));
						}
						fireHwRecognitionResultUpdateEvnet();
					}
				}
			}
			break;
		case MAZEC_CMD_DELETE_HWR_CANDIDATES :
			idx = (Integer)param1;
			currentResults = mHwrResult;
			// Indices outside the result are ignored. The strokes behind the candidate are deleted
			// from the model.
			if (currentResults != null && 0 <= idx && idx < currentResults.getCount()) {
				HwCandidates candidate = currentResults.getCandidates(idx);
				HwStrokes targetStrokes = candidate.getTargetStrokes(mHwStrokesModel.getHwStrokes());
				mHwStrokesModel.deleteStrokes(targetStrokes, false);
			}
			break;
		case MAZEC_CMD_COMMIT_KEY_EVENT:
			sendKeyEvents((Integer)param1);
			break;
		case MAZEC_CMD_COMMIT_KEY_TEXT:
			sendKeyText((String)param1);
			break;
		case MAZEC_CMD_RERECOGNIZE:
			// A null index defaults to 0 for both recognize commands.
			idx = (param1 != null) ? (Integer) param1 : 0;
			rerecognize(idx);
			break;
		case MAZEC_CMD_RECOGNIZE:
			idx = (param1 != null) ? (Integer) param1 : 0;
			recognize(idx);
			break;
		case MAZEC_CMD_PREDICT:
			// An empty or typed string can be sent for prediction or conversion with no
			// recognition result attached.
			sendMessage(
					102, 
					createConversionParam((String)param1, null));
			break;
		case MAZEC_CMD_CONVERT:
			sendMessage(
					104, 
					createConversionParam((String)param1, null));
			break;
		case MAZEC_CMD_CLEAR_CNV_RESULT:
			setCnvResult(null);
			break;
		case MAZEC_CMD_REGISTER_HWR_CHAR:
			idx = (Integer)param1;
			HwRecognitionResult hwrResult = mHwrResult;
			// Indices outside the result are ignored. The candidate's strokes are wrapped for the
			// client format and handed to the registration activity in a new task, because the
			// caller is a service.
			if (hwrResult != null && 0 <= idx && idx < hwrResult.getCount()) {
				HwCandidates candidates = hwrResult.getCandidates(idx);
				HwStrokes targetStrokes = candidates.getTargetStrokes(
						mHwStrokesModel.getHwStrokes());
				List<HwStrokes> strokesArray = new ArrayList<HwStrokes>();
				strokesArray.add(targetStrokes);
				StrokesAndStyles strokesAndStyles = new StrokesAndStyles(StrokeUtil.convertStrokesListToNA(strokesArray));
				Intent intent = new Intent(this, RecognizeUserDictionaryAddCharFormActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("strokes", strokesAndStyles);
				this.startActivity(intent);
			}
			break;
		}
		return true;
	}

	public void deleteLastStroke() {
		// Passes the language type through, so the model can choose between Latin and non-Latin
		// deletion.
		mHwStrokesModel.deleteLastStroke(mIsLatinLang, false);
	}

	public void deleteLastStrokeBlock() {
		// listをstrokeBlockの参照にセット
		List<StrokeBlock> strokeBlocks = null;
		// Text mode uses the blocks of the last recognition and deletes nothing when there is no
		// result. Other modes split the model with the word-spacing coefficient for Latin
		// languages, and with 0 otherwise.
		if (getInputMode() == INPUT_MODE_TEXT) {
			HwRecognitionResult result = mHwrResult;
			strokeBlocks = result != null ? result.getStrokeBlocks() : null;
		} else {
			strokeBlocks = mHwStrokesModel.getStrokeBlocks(mIsLatinLang ? mPrefs.getWordSpacingCoefficient() : 0.0f);
		}
		if (strokeBlocks == null) {
			return;
		}
		mHwStrokesModel.deleteLastStrokeBlock(strokeBlocks, false);
	}
		
	public void setLineColor(int newColor) {
		// The preference field is updated before listeners fire, since the cached shooter reads
		// mPrefs.lineColor when it runs.
		if(newColor == mPrefs.lineColor){
			return;
		}
		mPrefs.lineColor = newColor;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = sp.edit();
		editor.putInt("selected_color", newColor);
		editor.commit();
		if (mLineColorChangedEventShooter == null) {
			mLineColorChangedEventShooter = new EventShooter() {
				@Override
				public void shoot(MazecEventListener l) {
					l.onInputLineColorChanged(MazecIms.this, mPrefs.lineColor);
				}
			};
		}
		fireEvent(this, mLineColorChangedEventShooter);
	}

	public void setLineWidthType(int newLwt) {
		if(newLwt == mPrefs.lineWidthType){
			return;
		}
		mPrefs.lineWidthType = newLwt;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = sp.edit();
		editor.putInt("selected_lwt", newLwt);
		editor.commit();
		if (mLineWidthTypeChangedEventShooter == null) {
			mLineWidthTypeChangedEventShooter = new EventShooter() {
				@Override
				public void shoot(MazecEventListener l) {
					l.onInputLineWidthTypeChanged(MazecIms.this, mPrefs.lineWidthType);
				}
			};
		}
		fireEvent(this, mLineWidthTypeChangedEventShooter);
	}

	/** filter の変更 */
	public void setRecognizeFilter(int newFilter) {
		// The preference is always updated, but the background and listeners hear of it only while
		// the view is active. Otherwise the stored value is picked up by the next
		// getRecognitionParam.
		int oldFilter = mPrefs.getFilter(mLang);
		if(newFilter == oldFilter){
			return;
		}
		mPrefs.setFilter(mLang, newFilter);
		if(mIsAvailable) {
			sendMessage(59, Integer.valueOf(newFilter));
			if (mFilterChangedEventShooter == null) {
				mFilterChangedEventShooter = new EventShooter() {
					@Override
					public void shoot(MazecEventListener l) {
						l.onFilterChanged(MazecIms.this, mPrefs.getFilter(mLang));
					}
				};		
			}
			fireEvent(this, mFilterChangedEventShooter);
			rerecognize(0);
		}
	}

	public void selectAltHwrCandidate(List<HwCandidates> altCandis) {
		HwRecognitionResult currentResult = mHwrResult;
		if (currentResult == null) {
			return;
		}
		// 候補文字列を変更
		if (currentResult.setActive(altCandis) && altCandis != null) {
			int i = 0, size = altCandis.size();
			ArrayList<HwCandidates> commitAlt = new ArrayList<HwCandidates>(size);
			for (; i < size; ++i) {
				commitAlt.add(altCandis.get(i).clone());
			}
			// 選択したのを学習
			sendMessage(61, commitAlt);
			// 変換
			String targetStr = currentResult.getTopCandidateString();
			if (targetStr.length() > 0) {
				sendMessage(102, 
						createConversionParam(targetStr, currentResult));
			}
			fireHwRecognitionResultUpdateEvnet();
		}
	}

	public void clearStrokes() {
		mHwStrokesModel.clear();
	}
	
	public void skipToNextReeditingTarget() {
		// Strokes are cleared before the client is asked to move to the next re-edit target.
		mHwStrokesModel.clear();
		switch (mClientType) {
		case CLIENT_TYPE_7NOTES:
			commitPrivateCommand("com.velrelor.mazec.action.skip_reedit", null);
			break;
		case CLIENT_TYPE_NOTEANYTIME:
			performPrivateCommand("com.zenvitec.mazecapi.client_action.skip_reedit", null);
			break;
		}
	}
	
	List<HwStrokes> getStrokesList() {
		// In text mode with a result, strokes are split along the recognized blocks; otherwise the
		// model's own split with the spacing coefficient is used.
		if (getInputMode() == INPUT_MODE_TEXT) {
			HwRecognitionResult currentRecog = mHwrResult;
			
			if (currentRecog != null) {
				return mHwStrokesModel.diviededStrokesListByStrokeBlocks(currentRecog.getStrokeBlocks());
			}
		}
		return mHwStrokesModel.diviedeStrokesListForKakinagashi(mIsLatinLang ? mPrefs.getWordSpacingCoefficient() : 0.0f);
	}
	
	public void commitStrokes() {
		// Requires a client that accepts strokes. The list is built before the model is cleared
		// because it comes from the model's strokes, and the last group becomes the reference
		// strokes announced with event 24.
		if(!mCanInputStroke) {
			return;
		}
		List<HwStrokes> strokesList = getStrokesList();
		mHwStrokesModel.clear();
		commitStrokes(strokesList);
		int size = strokesList.size();
		HwStrokes lastStrokes = size > 0 ? strokesList.get(size - 1) : null;
		mRefStrokes = lastStrokes;
		fireMazecEvent(24, lastStrokes, null);
	}
	private void commitStrokes(List<HwStrokes> strokesList) {
		switch(mClientType) {
		case CLIENT_TYPE_7NOTES:
			commitPrivateCommand("com.velrelor.mazec.action.commit_strokes", strokesList);
			break;
		case CLIENT_TYPE_NOTEANYTIME:
			commitTextAndStrokes(null, strokesList);
			break;
		}
	}
	public void commitConvertCandidate(MmjiWord candidate) {
		if (candidate != null) {
			// A stroke-capable NOTEANYTIME client with strokes gets text and strokes in one commit
			// command; other cases get a plain commitText.
			if (mClientType == CLIENT_TYPE_NOTEANYTIME && mCanInputStroke && mHwStrokesModel.hasStrokes()) {
				HwRecognitionResult currentRecog = mHwrResult;
				List<HwStrokes> strokesList = currentRecog != null ? 
						mHwStrokesModel.diviededStrokesListByStrokeBlocks(
								currentRecog.getStrokeBlocks()) : 
						mHwStrokesModel.diviedeStrokesListForKakinagashi(mIsLatinLang ? mPrefs.getWordSpacingCoefficient() : 0.0f);
				commitTextAndStrokes(candidate.getCandidate(), strokesList);
			} else {
				commitText(candidate.getCandidate());
			}
			// Code 64 is sent before the model is cleared below, because its condition needs
			// hasStrokes to be true. Code 106 carries the candidate and the conversion-learning
			// flag, and mIsLearning makes the next breakSequence send 107.
			if (getInputMode() == INPUT_MODE_TEXT && mHwStrokesModel.hasStrokes() &&
				MazecConfig.isRecognitionLearningAvailable(mLang) &&
				MazecConfig.isRecognitionImplicitLearningEnabled(mLang)){
				sendMessage(64, 
						MazecConfig.getRecogLearningDeviceTag(this));
			}
			sendMessage(106, 
					new Object[] {
						candidate, 
						Boolean.valueOf(mPrefs.isLearnConversionEnabled())
					});
			mIsLearning = true;
		}
		if(mRefStrokes != null){
			mRefStrokes = null;
			fireMazecEvent(24, null, null);
		}
		mHwStrokesModel.clear();
		// An empty conversion request follows every commit, so the background starts a fresh
		// conversion with no input.
		sendMessage(102, createConversionParam("", null));
	}
	private void commitTextAndStrokes(String text, List<HwStrokes> strokesList) {
		Bundle data = new Bundle();
		// The text goes through prevCommitText, so auto-space applies here as well. Strokes are
		// packed with mClientVer so the client receives its own format version.
		if(text != null) {
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) {
				text = prevCommitText(ic, text);
			}
			data.putString("text", text);
		}
		if (strokesList != null && strokesList.size() > 0) {
			StrokesAndStyles saStrokes = new StrokesAndStyles(
					mClientVer, StrokeUtil.convertStrokesListToNA(strokesList));
			data.putParcelable("stroke_data", saStrokes);
		}
		performPrivateCommand("com.zenvitec.mazecapi.client_action.commit", data);
		if (text != null) {
			postCommitText(text);
		}
	}
	public void requestEditPenStyle(int index) {
		// 編集画面の呼び出し
		String action = "com.zenvitec.mazecapi.client_action.edit_pen_style";
		Bundle data = new Bundle();
		data.putInt("cur_pen_index", index);
		performPrivateCommand(action, data);
	}
	
	private void recognize(int delay) {
		// Needs an active view. An empty model clears both results and raises
		// mReRecognitionRequestTime, so late replies are dropped. A positive delay posts the
		// requester keyed by the current action time; zero sends the request at once.
		if (!mIsAvailable) {
			return;
		}
		// Removing the callback first leaves at most one delayed recognition pending.
		mHandler.removeCallbacks(mHwRecognitionRequester);
		if (mHwStrokesModel.getHwStrokes().strokeCount() == 0) {
			mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();
			setHwrResult(null);
			setCnvResult(null);
		} else if (delay > 0) {
			mHwRecognitionRequesterPostTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
			mHandler.postDelayed(mHwRecognitionRequester, delay);
		} else {
			mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();
			sendMessage(53, getRecognitionParam());
		}
	}
	
	private void rerecognize(int delay) {
		// Unlike recognize, this always raises the threshold, sends code 55 and drops the current
		// recognition result before deciding between empty, delayed and immediate.
		if (!mIsAvailable) {
			return;
		}
		mHandler.removeCallbacks(mHwRecognitionRequester);
		mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();
		sendMessage(55, null);
		HwStrokes hwss = mHwStrokesModel.getHwStrokes();
		setHwrResult(null);
		if (hwss.strokeCount() == 0) {
			setCnvResult(null);
			setComposingText(null);
		} else if (delay > 0) {
			mHwRecognitionRequesterPostTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
			mHandler.postDelayed(mHwRecognitionRequester, delay);
		} else {
			sendMessage(53, getRecognitionParam());
		}
	}
	
	/** 認識中か否かを判定 */
	public boolean isRequesingRecognize() {
		// True while code 53 is still queued or a recognition is being handled; false without a
		// handler or context.
		BackgroundTaskHandler handler = BackgroundTaskHandler.getHandler();
		if(handler == null) {
			return false;
		}
		if(mRacContext == null) {
			return false;
		}
		// 認識要求が残っている or すでに認識中の場合
		return handler.hasMessages(53) 
			|| handler.isHandlingRecognizeString();
	}
	
	private void onInputModeChanged(int inputMode, boolean needReset) {
		// Auto-space is switched on in text mode for Latin languages and off in the other modes,
		// where any composing text is also cleared.
		switch (inputMode) {
		case INPUT_MODE_TEXT:
			if(mIsLatinLang) {
				setEnableAutoSpace(true);
			}
			break;
		case INPUT_MODE_STROKE:
		case INPUT_MODE_KEYBOARD:
			setEnableAutoSpace(false);
			if(this.hasComposingText()) {
				setComposingText("");
			}
			break;
		}
		if (needReset) {
			// needReset requires mInputView to be set, because the view is rebuilt here.
			mInputView.onUIModeChanged(this);
		}
		if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			setCandidatesViewShown(false);
		}
		switch (mClientType) {
		case CLIENT_TYPE_7NOTES:
			commitPrivateCommand("com.velrelor.mazec.action.input_mode_changed", inputMode);
			break;
		case CLIENT_TYPE_NOTEANYTIME:
			Bundle data = new Bundle();
			data.putString("input_mode", inputMode2string(inputMode));
			performPrivateCommand("com.zenvitec.mazecapi.client_notify.properties_changed", data);
			break;
		}
	}

	private void setHwrResult(HwRecognitionResult hwrResult) {
		// The previous result is destroyed unless it is the same object, so callers must not keep
		// old results.
		if (mHwrResult == null && hwrResult == null) {
			return;
		}
		if (mHwrResult != null && mHwrResult != hwrResult) {
			mHwrResult.destroy();
		}
		mHwrResult = hwrResult;
		// With segmentation active, each recognized block is rebuilt as an HwStrokes holding that
		// block's strokes, using the model's guidelines, and passed to mRecogSegmentation together
		// with the result.
		if (mRecogSegmentation != null && mHwStrokesModel != null) {
			HwStrokes hwStrokes = mHwStrokesModel.getHwStrokes();
			if (hwStrokes != null && hwrResult != null) {
				List<StrokeBlock> blocks = hwrResult.getStrokeBlocks();
				if (blocks != null && blocks.size() > 0) {
					List<HwStrokes> strokesList = new ArrayList<HwStrokes>(blocks.size());
					for (int j = 0, size = blocks.size(); j < size; ++j) {
						StrokeBlock block = blocks.get(j);
						HwStrokes strokes = new HwStrokes();
						strokes.setGuidelinesWithTop(hwStrokes.topLine(), hwStrokes.baseLine());
						for (long strokeOrder : block.strokeOrders) {
							strokes.addStroke(hwStrokes.getStrokeByStrokeOrder(strokeOrder));
						}
						strokesList.add(strokes);
					}
					mRecogSegmentation.setRecogResult(hwrResult, strokesList);
				}
			}
		}
		fireHwRecognitionResultUpdateEvnet();
	}
	
	private void setCnvResult(ConvertResult cnvResult) {
		// Like setHwrResult, the replaced result is destroyed unless it is the same object, and
		// listeners are notified on every actual change.
		if (mCnvResult == null && cnvResult == null) {
			return;
		}
		if (mCnvResult != null && mCnvResult != cnvResult) {
			mCnvResult.destroy();
		}
		mCnvResult = cnvResult;
		if (mConvResultUpdatedEventShooter == null) {
			mConvResultUpdatedEventShooter = new EventShooter() {
				@Override
				public void shoot(MazecEventListener l) {
					l.onConvertResultUpdated(MazecIms.this, mCnvResult);
				}
			};		
		}
		fireEvent(this, mConvResultUpdatedEventShooter);
	}

	private void sendKeyEvents(int keyCode) {
		// send key
		commitKeyEvents(keyCode);
		// シーケンスを中断
		breakSequence();
		if (!mHwStrokesModel.hasStrokes()) {
			setCnvResult(null);
		}
		if(mRefStrokes != null) {
			mRefStrokes = null;
			fireMazecEvent(24, null, null);
		}
	}
	
	private void sendKeyText(String text) {
		// commit text
		commitText(text);
		// シーケンスを中断
		breakSequence();
		if (!mHwStrokesModel.hasStrokes() && mCnvResult != null) {
			setCnvResult(null);
		}
		if(mRefStrokes != null){
			mRefStrokes = null;
			fireMazecEvent(24, null, null);
		}
	}

	/**
	 * カーソル周辺の文脈が変わった場合に呼ぶ。
	 */
	public void contextChanged() {
		// シーケンスを中断
		breakSequence();
		// Ends the learning sequence and drops a conversion result that has no strokes behind it.
		if (mCnvResult != null && !mHwStrokesModel.hasStrokes()) {
			setCnvResult(null);
		}
	}

	private void clear() {
		// Runs when the last stroke is removed. In keyboard mode the results and background state
		// are kept. mReRecognitionRequestTime is raised to the current action time, so replies for
		// the erased strokes are dropped.
		cancelRecognition();
		cancelConversion();
		if(getInputMode() != INPUT_MODE_KEYBOARD) {
			setHwrResult(null);
			setCnvResult(null);
			setComposingText("");
		}
		if (mClearEventShooter == null) {
			mClearEventShooter = new EventShooter() {
				@Override
				public void shoot(MazecEventListener l) {
					l.onContentsCleared(MazecIms.this);
				}
			};		
		}
		fireEvent(this, mClearEventShooter);
		if(getInputMode() != INPUT_MODE_KEYBOARD) {
			sendMessage(55, null); // 再認識要求キャンセル
			sendMessage(62, null);
		}
		mReRecognitionRequestTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
	}

	public void cancelConversion() {
		// Both the message parameter and its exec context are cancelled, so a request already
		// running in the background is told to stop as well.
		if (mLastConvReq != null) {
			mLastConvReq.cancel();
			if (mLastConvReqCtx != null) {
				mLastConvReqCtx.cancel();
				mLastConvReqCtx = null;
			}
			mLastConvReq = null;
		}
	}
	public void cancelRecognition() {
		if (mLastRecogReq != null) {
			mLastRecogReq.cancel();
			if (mLastRecogReqCtx != null) {
				mLastRecogReqCtx.cancel();
				mLastRecogReqCtx = null;
			}
			mLastRecogReq = null;
		}
		// Also removes a delayed recognition that has not been posted to the background yet.
		if (mHwRecognitionRequesterPostTime > 0) {
			mHandler.removeCallbacks(mHwRecognitionRequester);
			mHwRecognitionRequesterPostTime = -1;
		}
	}
	
	private void breakSequence() {
		// Code 107 is sent only after a commit set mIsLearning, and only once per commit.
		if (mIsLearning) {
			sendMessage(107, null);
			mIsLearning = false;
		}
	}
	
	public void addMazecEventListener(MazecEventListener l)
	{
		mMazecEventListeners.add(l);
	}
	
	public void removeMazecEventListener(MazecEventListener l)
	{
		mMazecEventListeners.remove(l);
	}
	
	public void clearMazecEventListener()
	{
		mMazecEventListeners.clear();
	}

	public void fireMazecEvent(int evtId, Object param1, Object src) {
		if(!mIsAvailable) { return; }
		// With a null src every listener receives the event; otherwise the source listener is
		// skipped. Nothing is sent while the view is inactive.
		if (src == null) {
			// 自分、他の人問わずすべてにおくる
			for (MazecEventListener l : mMazecEventListeners) {
				l.onEvent(evtId, param1);
			}
		} else {
			// 自分は除外
			for (MazecEventListener l : mMazecEventListeners) {
				if(l != src) {
					l.onEvent(evtId, param1);
				}
			}
		}
	}
	public void fireEvent(Object src, EventShooter es) {
		// Shooters read the current field values when they fire, so one cached instance per kind
		// serves every firing.
		if(!mIsAvailable) { return; }
		for (MazecEventListener l : mMazecEventListeners) {
			if(l != src) {
				es.shoot(l);
			}
		}
	}
	/**
	 * Each shooter is created on first use and then reused.
	 */
	private EventShooter mClearEventShooter;
	private EventShooter mHwRecogResultUpdateEventShooter;
	private EventShooterWithParam mStroeUpdatedEventShooter;
	private EventShooter mLineColorChangedEventShooter;
	private EventShooter mLineWidthTypeChangedEventShooter;
	private EventShooter mBgColorChangeEventShooter;
	private EventShooter mFilterChangedEventShooter;
	private EventShooter mLangChangedEventShooter;
	private EventShooter mConvResultUpdatedEventShooter;

	private void fireHwRecognitionResultUpdateEvnet() {
		if (mHwRecogResultUpdateEventShooter == null) {
			mHwRecogResultUpdateEventShooter = new EventShooter() {
				@Override
				public void shoot(MazecEventListener l) {
					l.onRecognitionResultUpdated(MazecIms.this, mHwrResult);
				}
			};		
		}
		fireEvent(this, mHwRecogResultUpdateEventShooter);
	}
	
	public interface EventShooter {
		void shoot(MazecEventListener l);
	}
	/**
	 * Parameters are stored in the shooter before it fires; because the instance is reused, they
	 * stay until the next setEventParams call.
	 */
	public interface EventShooterWithParam extends EventShooter {
		void setEventParams(Object... params);
	}
	
	/**
	 * A single added stroke with nothing deleted schedules a delayed recognition: 200 ms up to 10
	 * strokes and 400 ms beyond that, so the 11th stroke waits 400 ms. Any other change in text
	 * mode re-recognizes at once. Outside text mode only the stroke event is fired.
	 */
	private class HwStrokeListenerImpl extends HwStrokeAdapter {
		private static final int DELAY_REQUEST_HWR = 200;
		private static final int DELAY_REQUEST_HWR2= 400;
		@Override
		public void notifyStrokeUpdated(List<HwStroke> addedStrokes, List<HwStroke> deletedStrokes) {
			if (mHwStrokesModel == null) {
				return;
			}
			// 全ての筆記が削除された時
			if (!mHwStrokesModel.hasStrokes()) {
				MazecIms.this.clear();
			} else {
				fireStrokeUpdateEvent(addedStrokes, deletedStrokes);
				if (getInputMode() == INPUT_MODE_TEXT) {
					if (deletedStrokes == null || deletedStrokes.size() == 0) {
						if (addedStrokes != null && addedStrokes.size() == 1) {
							// ストローク追加時は遅延して認識
							int delay = mHwStrokesModel.getHwStrokes().strokeCount() > 10 ? DELAY_REQUEST_HWR2 : DELAY_REQUEST_HWR;
							MazecIms.this.recognize(delay);
							return;
						}
					}
					MazecIms.this.rerecognize(0);
				}
			}
			// Strokes that were deleted and not added back, for example a stroke that was replaced
			// and so appears in both lists, are removed from the segmentation; when the model is
			// empty, all segmentation data is cleared.
			if (mRecogSegmentation != null &&
					deletedStrokes != null && deletedStrokes.size() > 0 && mHwStrokesModel != null) {
				if (mHwStrokesModel.hasStrokes()) {
					HwStrokes hwStrokes = mHwStrokesModel.getHwStrokes();
					// 削除されたストロークに関する分割情報をクリア
					HwStrokes strokes = new HwStrokes();
					strokes.setGuidelinesWithTop(hwStrokes.topLine(), hwStrokes.baseLine());
					for (HwStroke stroke : deletedStrokes) {
						if (addedStrokes == null || (addedStrokes.indexOf(stroke) < 0)) {
							// 削除されたストロークだけを含むHwStrokesオブジェクトを作成
							strokes.addStroke(stroke);
						}
					}
					mRecogSegmentation.ClearWithStrokes(strokes);
				}
				else {
					mRecogSegmentation.Clear();
				}
			}
		}
		@Override
		public void notifyStrokeShifted(float xposition, float distance, HwStrokes strokes) {
			// A split or join marker is added only when the shifted strokes are as many as the
			// model holds and the shift lies between 1/30 of 1.5 times the guideline gap and that
			// full height. With a gap of 40 the height is 60, so a shift must be larger than 2 and
			// smaller than 60.
			if (distance != 0 && !Float.isNaN(distance)) {
				List<Float> addedSplit = new ArrayList<Float>();
				if (strokes.strokeCount() == mHwStrokesModel.getHwStrokes().strokeCount()) {
					HwStrokes localStrokes = mHwStrokesModel.getHwStrokes();
					double strokeHeight = (localStrokes.baseLine() - localStrokes.topLine()) * 1.5f;
					if (strokeHeight / 30 < Math.abs(distance) && Math.abs(distance) < strokeHeight * 1) {
						float splitPosition = xposition;
						// A rightward shift adds a split at its midpoint, and a leftward one adds
						// a join at its end. With x at 100, a distance of 20 gives a split at 110,
						// and a distance of -20 gives a join at 80.
						if (distance >= 0) {
							splitPosition = xposition + distance / 2;
						} else {
							splitPosition = xposition + distance;
						}
						setRecognitionSegmentationPosition(splitPosition, (distance > 0 ? 1 : 0), strokes);
						addedSplit.add(splitPosition);
					}
				}
				if(mRecogSegmentation != null){
					mRecogSegmentation.shift(distance, xposition, addedSplit);
				}
			}
		}
		@Override
		public void notifyGuidelineUpdated() {
			float[] top_baseline = mHwStrokesModel.getGuidelines();
			// Event 26 carries the model's current guidelines to every listener.
			fireMazecEvent(26, top_baseline, null);
		}
	}
	
	private void fireStrokeUpdateEvent(List<HwStroke> added, List<HwStroke> removed) {
		if (mStroeUpdatedEventShooter == null) {
			mStroeUpdatedEventShooter = new EventShooterWithParam() {
				private List<HwStroke> added = null;
				private List<HwStroke> removed = null;
				@Override
				public void shoot(MazecEventListener l) {
					l.onStrokeUpdated(MazecIms.this, added, removed);
				}
				@Override
				public void setEventParams(Object... params) {
					added = (List<HwStroke>)params[0];
					removed = (List<HwStroke>)params[1];
				}
			};		
		}
		// The parameters are set on the shared shooter just before firing; fireEvent runs
		// synchronously, so each listener sees this update's lists.
		mStroeUpdatedEventShooter.setEventParams(added, removed);
		fireEvent(MazecIms.this, mStroeUpdatedEventShooter);
	}
	
	private void sendMessage(int what, Object obj) {
		// Replies to this service, so they pass through the staleness filter in handleMessage.
		sendMessage(what, obj, this);
	}

	public void sendMessage(int what, Object obj, MessageHandler replyTo) {
		// The message is dropped when there is no handler or no mRacContext. Each message is
		// stamped with the current stroke action time. Code 53, whose obj must be a
		// RecognitionParam, cancels pending recognition and conversion and becomes the tracked
		// request. Codes 102 and 104 cancel the previous conversion; for 102, the third array
		// element built by createConversionParam is kept as the exec context.
		BackgroundTaskHandler handler = BackgroundTaskHandler.getHandler();
		if (handler != null) {
			if (mRacContext != null) {
				MessageParam mp = new MessageParam(mRacContext, 
						replyTo, obj, mHwStrokesModel.getLastStrokeRelatedActionTime());
				if (what == 53) {
					cancelRecognition();
					cancelConversion();
					mLastRecogReq = mp;
					mLastRecogReqCtx = ((HwRecognitionContext.RecognitionParam)obj).execContext();
				}
				else if (what == 102 || what == 104){
					cancelConversion();
					mLastConvReq = mp;
					if (what == 102){
						Object[] ary = (Object[])obj;
						if (ary.length > 2) {
							mLastConvReqCtx = (RACExecContext)ary[2];
						}
					}
				}
				handler.sendMessage(handler.obtainMessage(what, mp));
			}
		}
	}
	
	public void handleHwRecognized(Object obj, long msgTime) {
		// Cancels the previous conversion and installs the result only if it is not older than the
		// last stroke action. Its top string is still sent for conversion in either case.
		cancelConversion();
		HwRecognitionResult result = (HwRecognitionResult)obj;
		String recognizedString = result == null ? null : result.getTopCandidateString();
		if (msgTime >= mHwStrokesModel.getLastStrokeRelatedActionTime()) {
			setHwrResult(result);
		}
		// "!showseg" と書くと分割位置のデバッグ表示を有効にする
		if (recognizedString != null && recognizedString.indexOf('!') == 0 && recognizedString.substring(1).equalsIgnoreCase("showseg")) {
			MazecConfig.setDebugShowRecognitionSegmentationPoints(true);
		}
		if (recognizedString != null) {
			sendMessage(102, 
					createConversionParam(recognizedString, result));
		}
	}
	
	public void handleConverted(Object obj) {
		ConvertResult cnvResult = (ConvertResult)obj;
		setCnvResult(cnvResult);
		// obj must be a non-null ConvertResult, because getInput is called on it directly.
		setComposingText(cnvResult.getInput());
	}
	
	public void handleGetLearnedKanjiCharacters(Object obj) {
		setClassRoomLearnedKanjiCharacters((String)obj);
	}
	
	public void handleGetFilterCharacters(Object obj) {
		// ここでは何もしない
	}
	
	@Override
	public void handleMessage(int what, long msgTimestamp, Object obj) {
		// Code 271 is applied before the staleness check, so learned characters are accepted in
		// any mode and at any age.
		if (what == 271) {
			handleGetLearnedKanjiCharacters(obj);
			return;
		}
		// Other replies stamped before the last re-recognition request, or arriving outside text mode,
		// are dropped, so a slow background result cannot overwrite newer input.
		if (msgTimestamp < mReRecognitionRequestTime || getInputMode() != INPUT_MODE_TEXT) {
			// 破棄された認識・変換要求に対する応答は無視する
			return;
		}
		switch (what) {
		case 2:
			handleHwRecognized(obj, msgTimestamp);
			break;
		case 3:
		case 4:
			handleConverted(obj);
			break;
		case 270:
			handleGetFilterCharacters(obj);
			break;
		case 271:
			handleGetLearnedKanjiCharacters(obj);
			break;
		}
	}
	
	/**
	 * キーボードでキーが押された際に呼ばれる。
	 * 参照中の紙面の筆記データをクリアする。
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if(mRefStrokes != null) {
			mRefStrokes = null;
			fireMazecEvent(24, null, null);
		}
	}
	/** add an OnBackListener. */
	public void addOnBackListener(OnBackListener listener) {
		mOnBackListeners.add(listener);
	}
	public void removeOnBackListener(OnBackListener listener) {
		mOnBackListeners.remove(listener);
	}
	public void clearOnBackListeners() {
		mOnBackListeners.clear();
	}
	public interface OnBackListener {
		/**
		 * called when mazec view focused and backkey pressed.
		 * @return true if the backkey have been handled.
		 */
		boolean onBackPressed();
	}
	
	/**
	 * アプリ側から入力モードが指定された時にtrueを返す。
	 * @return　true　= アプリ側から指定された。
	 * 			false =　指定されていない。
	 */
	public boolean isInputModeChangedFromApp(){
		return mIsInputModeChangedFromApp;
	}

	private boolean hasIncompatibleStroke(int clientType, boolean canInputStroke) {
		// Strokes are kept when the client cannot take strokes at all; otherwise each client type
		// is checked for the pen types it cannot handle.
		boolean result = false;
		if(!canInputStroke) {
			result = false; // ストローク入力できない場合は、どの種類の筆記データの場合でも保持する。
		} else {
			// 7notes/NoteAnytimeとの接続の場合、接続先で扱えないペン種別の
			// ストロークがあるか調べる。
			switch (clientType) {
			case CLIENT_TYPE_NOTEANYTIME:
				result = hasStrokeOfPenType(StrokeConstants.PENTYPE_7NOTES1AGE);
				break;
			case CLIENT_TYPE_7NOTES:
				result = hasStrokeOfPenType(StrokeConstants.PENTYPE_CALLIGRAPHY) || hasStrokeOfPenType(StrokeConstants.PENTYPE_STANDARD) || hasStrokeOfPenType(StrokeConstants.PENTYPE_FOUNTAIN);
				break;
			}
		}
		return result;
	}
	private boolean hasStrokeOfPenType(int penType) {
		// Scans every stroke in the model and stops at the first match.
		HwStrokes strokes = mHwStrokesModel.getHwStrokes();
		for (int j = 0, size = strokes.strokeCount(); j < size; ++j) {
			HwStroke s = strokes.getStroke(j);
			if (s.getStrokeStyle().getPenType() == penType) {
				return true;
			}
		}
		return false;
	}
		
	/** 言語辞書を保存するフォルダを取得 */
	public String getLangDicDir() {
		return mLangDicDir;
	}
	
	private void setRecognitionSegmentationPosition(float position, int distance, HwStrokes strokes) {
		if (mRecogSegmentation == null) {
			return;
		}
		// Markers that fall in a space region are skipped. A nonzero distance flag adds a split;
		// zero adds a join.
		if (mRecogSegmentation.isPositionContainedInSpace(position)) {
			// 分割位置がスペース領域に含まれる場合には処理しない
		    return;
		}
		if (distance != 0) {
			mRecogSegmentation.addSplitPosition(position, strokes);
		} else {
			mRecogSegmentation.addJoinPosition(position, strokes);
		}
	}

	/** get recognition segmentation. */
	public RecognitionSegmentation getRecognitionSegmentation() {
		return mRecogSegmentation;
	}
	
	private HwRecognitionContext.RecognitionParam getRecognitionParam() {
		// Each call creates a new exec context, which sendMessage records for code 53 so the
		// request can be cancelled later.
		RACExecContext ctx = new RACExecContext();
		List<Float> splitPos = null;
		List<Float> joinPos = null;
		if (mRecogSegmentation != null) {
			splitPos = mRecogSegmentation.getSplitPosition();
			joinPos = mRecogSegmentation.getJoinPosition();
		}
		int filter = mPrefs.getFilter(getLanguage());
		return new HwRecognitionContext.RecognitionParam(mHwStrokesModel.getHwStrokes(), filter, mHwStrokesModel.getGuidelines(), 
				LocaleUtil.wordSpaceCoefficientForLanguage(getLanguage(), mPrefs), splitPos, joinPos, ctx);
	}
	private Object[] createConversionParam(String candidate, HwRecognitionResult currentResults) {
		// The array layout, candidate then result then context, is relied on by sendMessage, which
		// reads index 2 for code 102.
		RACExecContext ctx = new RACExecContext();
		return new Object[] { candidate, currentResults, ctx };
	}
	
	/** 入力ビューのレイアウトリソース名。差し替える場合はオーバーライドする。 */
	protected String getViewResId() { return "layout.mazec_view"; }
	
	public static void setClassRoomLearnedKanjiCharacters(String string) {
		// Static, so the cached characters are shared by every instance and survive until
		// setLanguage clears them.
		_classRoomLearnedKanjiCharacters = string;
	}

	public static String getClassRoomLearnedKanjiCharacters() {
		return _classRoomLearnedKanjiCharacters;
	}
	public String getClassroomLearnedKanjiCharactersIfLearnedPreced() {
		// Returns the cached characters only in the learned-preced kanji recognition mode, and
		// null otherwise.
		if (mPrefs == null) {
			return null;
		}
		if (mPrefs.getKanjiRecognitionMode() != RACConfig.KANJI_RECOGNITION_MODE_LEARNED_PRECED) {
			return null;
		}
		return getClassRoomLearnedKanjiCharacters();
	}
	
	private static String _classRoomLearnedKanjiCharacters = null;

	/** for onNAEditorActivityExecDestory.
	 * MazecView needs not to be destroyed, 
	 * but popup has to be destroyed because popup is belonged to an activity. */
	public void onNAEditorActivityExecDestory() {
		if (mInputView != null) {
			mInputView.clearPopup();
		}
	}

	public void setComposingText(String text){
		// ここでは何もしない
	}

	private int getFilterFromApp(int filter) {
		// Accepts only the ids 0, 1, 2, 3, 4, 7 and 8, and returns -1 for any other id, so 5 gives
		// -1 and callers skip it.
		return filter != 0 && filter != 1 && filter != 2 && filter != 3 && filter != 4 && filter != 7 && filter != 8
				? -1 : filter;
	}

	/* 試用期間が定義されている場合、設定を行う。 */
	private void initTrialPeriod() {
	}
	
	private Calendar mTrialEndDate; // 試用期間満了日
	private Calendar mTrialStartDate; // 試用期間開始日

	/**
	 * Five styles: a standard black pen of width 5, three black calligraphy pens differing in
	 * width (1.5 or 5) or angle (45 or 175), and a half-transparent reddish calligraphy pen of
	 * width 10. The list is unmodifiable, and index 0 is the initial selection.
	 */
	static List<NtPenStyle> defaultPenStyles() {
		List<NtPenStyle> penStyles = new ArrayList<NtPenStyle>();
		NtPenStyle defStyle;
		defStyle = new NtPenStyle();
		defStyle.setType("standard");
		defStyle.setLineColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		defStyle.setLineWidth(5f);
		defStyle.setPenAngle(0f);
		defStyle.setPenRate(0f);
		penStyles.add(defStyle);
		defStyle = new NtPenStyle();
		defStyle.setType("calligraphy");
		defStyle.setLineColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		defStyle.setLineWidth(1.5f);
		defStyle.setPenAngle(45f);
		defStyle.setPenRate(2f);
		penStyles.add(defStyle);
		defStyle = new NtPenStyle();
		defStyle.setType("calligraphy");
		defStyle.setLineColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		defStyle.setLineWidth(5f);
		defStyle.setPenAngle(45f);
		defStyle.setPenRate(2f);
		penStyles.add(defStyle);
		defStyle = new NtPenStyle();
		defStyle.setType("calligraphy");
		defStyle.setLineColor(Color.argb(0xff, 0x00, 0x00, 0x00));
		defStyle.setLineWidth(5f);
		defStyle.setPenAngle(175f);
		defStyle.setPenRate(2f);
		penStyles.add(defStyle);
		defStyle = new NtPenStyle();
		defStyle.setType("calligraphy");
		defStyle.setLineColor(Color.argb(0xff, 0xee, 0x33, 0x33));
		defStyle.setLineAlpha(0.5f);
		defStyle.setLineWidth(10f);
		defStyle.setPenAngle(45f);
		defStyle.setPenRate(2f);
		penStyles.add(defStyle);
		return Collections.unmodifiableList(penStyles);
	}

	/** クライアントから渡された筆記を順に認識し、テキストと筆記を返信する */
	private class Strokes2TextConverter implements MessageHandler {
		private RACContext mRacCtx = null;
		private List<HwStrokes> mStrokes = new ArrayList<HwStrokes>();

		public Strokes2TextConverter() {
			if (mRacContext != null && mLang != null) {
				setLanguage(mLang);
			}
		}

		public void dispose() {
			if (mRacCtx != null) {
				// Code 22 goes out before the context reference is cleared, because the
				// converter's sendMessage sends whatever context it holds.
				sendMessage(22, null);
				mRacCtx = null;
			}
			mStrokes.clear();
		}

		@Override
		public void handleMessage(int what, long msgTimestamp, Object obj) {
			if (what == 2) {
				recognized((HwRecognitionResult)obj);
			}
		}

		public void addStrokes(HwStrokes strokes) {
			mStrokes.add(strokes);
			// Recognition starts only when the queue grows from empty to one entry; later entries
			// wait until recognized reaches them.
			if (mRacCtx != null && mStrokes.size() == 1) {
				recognize();
			}
		}

		public void setLanguage(String language) {
			boolean created = false;
			// The context is created once. Each call then sends the language and fixed options:
			// conversion learning off and context conversion on.
			if (mRacCtx == null && language != null) {
				mRacCtx = BackgroundTaskHandler.getHandler().createContext(null, new MessageParam.ContextConfig(language));
				created = true;
			}
			if (mRacCtx != null) {
				sendMessage(58, language);
				sendMessage(109, null);
				sendMessage(110, false);
				sendMessage(111, true);
				// A newly created context starts on strokes that were queued before a language was
				// available.
				if (created && !mStrokes.isEmpty()) {
					recognize();
				}
			}
		}

		protected void recognize() {
			if (!mStrokes.isEmpty()) {
				List<Float> splitPos = null;
				List<Float> joinPos = null;
				if (mRecogSegmentation != null) {
					splitPos = mRecogSegmentation.getSplitPosition();
					joinPos = mRecogSegmentation.getJoinPosition();
				}
				// The head group is recognized with the model's guidelines and the current filter
				// and segmentation markers, not with values taken from the client's strokes.
				sendMessage(53,
						new HwRecognitionContext.RecognitionParam(mStrokes.get(0),
						mPrefs.getFilter(mLang),
						mHwStrokesModel.getGuidelines(),
						LocaleUtil.wordSpaceCoefficientForLanguage(mLang, mPrefs),
						splitPos, joinPos, new RACExecContext()));
			}
		}

		protected void recognized(HwRecognitionResult recogResult) {
			Bundle data = new Bundle();
			// Text is added only when non-empty. The head group is removed here and split along
			// the recognized blocks before it is sent.
			String text = recogResult.getTopCandidateString();
			if (text != null && text.length() > 0) {
				data.putString("text", text);
			}
			List<HwStrokes> strokesList = mHwStrokesModel.diviededStrokesListByStrokeBlocks(mStrokes.remove(0),
					recogResult.getStrokeBlocks());
			if (strokesList != null && strokesList.size() > 0) {
				data.putParcelable("stroke_data",
						new StrokesAndStyles(mClientVer, StrokeUtil.convertStrokesListToNA(strokesList)));
			}
			MazecIms.this.performPrivateCommand("com.zenvitec.mazecapi.action_reply.convert_strokes", data);
			// Continues with the next queued group, so a queue of three groups yields three
			// replies in order.
			if (!mStrokes.isEmpty()) {
				recognize();
			}
		}

		protected void sendMessage(int what, Object obj) {
			BackgroundTaskHandler handler = BackgroundTaskHandler.getHandler();
			// Unlike the outer sendMessage, this one adds no timestamp and does not check for a
			// missing handler or context; replies come back to the converter, which handles only
			// code 2.
			handler.sendMessage(handler.obtainMessage(what, new MessageParam(mRacCtx, this, obj)));
		}
	}

}
