package com.zenvitec.ns;

import android.util.Base64;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmThreadFactory;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsDirectionReceiveInfo;
import com.zenvitec.ns.socket.INsCollaboSocketHandler;
import com.zenvitec.ns.socket.NsCollaboSocket;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.ns.ui.NsCollaboProgressView;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiToast;
import com.zenvitec.un.text.model.TextModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Used as a singleton through getInstance; the private constructor blocks other instances, and the
 * socket calls back into this object because openSocket registers it as the socket's handler.
 */
public class NsCollaboManager implements INsCollaboSocketHandler {
	// Runs doit() and logs anything it throws, so that background tasks
	//     never die with an uncaught exception.
	public static abstract class SafeRunnable implements Runnable {
		/**
		 * Subclasses put their work here; run() calls it on the executor thread, so any throwable
		 * is logged instead of ending that thread.
		 */
		public abstract void doit();

		@Override
		public final void run() {
			try {
				this.doit();
			} catch (Throwable ex) {
				CmLog.error(ex, "NsCollaboManager.SafeRunnable.run");
			}
		}
	}

	/**
	 * インジケータの表示状態
	 */
	public static class IndicatorCommand {
		// 表示なし
		public static final int INDICATOR_NONE = 0;
		// インジケータを点灯
		public static final int INDICATOR_START = 1;
		// インジケータを消灯
		public static final int INDICATOR_END = 2;
	}

	// ユーザモード
	public static class CollaboUserMode {
		// 見学者
		public static final int MODE_VISITOR = 1 << 0;
		// 教室のオーナー
		public static final int MODE_OWNER = 1 << 1;
		// 板書モード
		public static final int MODE_PRESENTER = 1 << 2;
		// 発表モード
		public static final int MODE_SPEAKER = 1 << 3;
		// 事務局権限
		public static final int MODE_CLERK = 1 << 4;
		// 傍聴者
		public static final int MODE_GUEST = 1 << 5;
		// 教師
		public static final int MODE_SCHOOL_TEACHER = 1 << 6;
	}
	
	// ユーザ権限
	public static class CollaboUserRole {
		// 権限なし
		public static final int ROLE_NONE = 0;
		// 板書権限あり
		public static final int ROLE_PRESENTER = 1 << 0;
		// 発表権限あり
		public static final int ROLE_SPEAKER = 1 << 1;
	}
	

	// 共有種別
	public static enum CollaboType {
		// 共有していない
		COLLABO_NONE,

		// カジュアルミーティング
		COLLABO_CASUAL,

		// 正式な会議
		COLLABO_FORMAL,
		
		// 限定利用
		COLLABO_LIMITED,
	}

	// 共有モード
	public static enum CollaboMode {
		// 共有モード
		COLLABO,

		// プライベートモード
		PRIVATE,
		
		// オフライン編集モード
		OFFLINE_EDIT,
	}

	// ネットワークの接続状態
	public static enum ConnectStatus {
		// 共有サーバに接続し、接続完了した
		ONLINE,

		// 共有サーバへ接続中
		CONNECTING,

		// 共有サーバから切断された状態
		OFFLINE,
	}

	/**
	 * Created by the first initialize() or getInstance() call and kept for the life of the
	 * process; no method here sets it back to null.
	 */
	private static NsCollaboManager sInstance = null;

	/**
	 * Guards the connection fields and m_collaboSocket. Queued tasks take it before touching the
	 * socket, so a send cannot overlap with openSocket or a logout replacing or clearing the
	 * socket.
	 */
	private static final Object m_lockObject = new Object();
	/**
	 * Pairs the sending flag written on the socket callback thread with the UI task that reads it;
	 * 156 does the same for receiving.
	 */
	private static final Object m_lockObjectForSending = new Object();
	private static final Object m_lockObjectForReceiving = new Object();
	/**
	 * The indicator command fields are only reset here, in onLoginRoom, each under its own lock.
	 */
	private static final Object m_lockObjectForSendingIndicatorCommand = new Object();
	private static final Object m_lockObjectForRevceivingIndicatorCommand = new Object();
	/**
	 * Guards m_userInfoHandlerList for add, remove and the notification loop.
	 */
	private static final Object m_lockObjectForUserInfoHandler = new Object();

	/**
	 * Maps key2 to value for the "#ClassRoom" entries built by parseRoomSetting. It is replaced on
	 * each LoginRoomResult and on each SettingChanged when a handler is set.
	 */
	private Map<String, Object> m_roomSetting = null;
	// 再ログイン時に板書・事務局モードを復帰させるためのフラグ
	boolean m_isPresenter;
	/**
	 * Kept through a logout that continues collaboration mode and cleared only by a full logout,
	 * so onLoginRoom can ask for clerk mode again after a reconnect.
	 */
	boolean m_isClerk;
	/**
	 * The four distribution fields are always written together by setDistributeCommandInfo and
	 * cleared together by clearDistributeCommandInfo.
	 */
	String m_distributePackage;
	String m_distributeClass;
	NtCommand m_distributeCommand;
	String[] m_distributeAddressArray;
	// 共有種別
	CollaboType m_collaboType;
	// ルーム種別
	String m_roomMode;
	// 共有モード
	CollaboMode m_collaboMode;
	// ネットワークの接続状態
	ConnectStatus m_connectStatus;
	// 共有ソケット
	NsCollaboSocket m_collaboSocket;

	// 送信インジケータの表示状態
	int m_sendingIndicatorCommand;
	/**
	 * Latest isStart value reported by the socket. The posted UI task rechecks it, so an indicator
	 * start that was already followed by an end is not drawn.
	 */
	boolean m_isDataSending;

	// 受信インジケータの表示状態
	int m_receivingIndicatorCommand;
	/**
	 * Same role as m_isDataSending, for incoming data and the input indicator.
	 */
	boolean m_isDataReceiving;

	// 共有ユーザー情報のハッシュ
	int m_userInfoArrayHash;

	// セキュアルームのパスワード
	String m_secureRoomPassword;

	// 遅延して移動するページのID
	String m_delayJumpPageId;

	/**
	 * The single outside listener. Most call sites check for null first, so an unset handler just
	 * mutes those notifications.
	 */
	INsCollaboHandler m_handler;
	/**
	 * Created on the first add and set back to null when the last listener is removed, so null
	 * means there are no listeners.
	 */
	private ArrayList<INsCollaboUserInfo> m_userInfoHandlerList;

	/**
	 * -1 means no version has been accepted. checkProtocolVersion and checkDirectionVersion set
	 * these fields, and a full logout resets both to -1.
	 */
	int m_protocolVersion;
	int m_directionVersion;
	/**
	 * Bit set of CollaboUserMode flags. Every assignment in this class starts from MODE_VISITOR or
	 * only sets or clears other bits, so the visitor bit stays set.
	 */
	int m_userMode;
	// 授業モードでのユーザーモード
	int m_schoolUserMode;
	/**
	 * Bit set of CollaboUserRole flags, taken from the login "role" list and then changed bit by
	 * bit by RoleChanged.
	 */
	int m_userRole;
	/**
	 * Room members in the order made by sortUserInfoArray, with this user inserted at index 0.
	 * initUserInfoArray empties it on each login and logout.
	 */
	List<NsCollaboUserInfo> m_userInfoArray;
	/**
	 * Connection info. hasConnectInfo needs room id, host, a non-zero port and the session id, and
	 * a logout that continues collaboration mode keeps them so a relogin can reuse them.
	 */
	String m_roomId;
	String m_host;
	int m_port;
	boolean m_withSSL;
	String m_sessionId;
	String m_nickName;
	String m_userId;
	/**
	 * Set only through setRoomClosed and cleared by every logout.
	 */
	boolean m_roomClosed;
	/**
	 * While true, log-mode start notices show no progress view; every logout resets it to false.
	 */
	boolean m_logModeProgressDisabled;
	/**
	 * Booth ids whose log mode is on. The direction manager's log mode stays on while this set is
	 * not empty.
	 */
	HashSet<String> m_logModeBoothSet;
	/**
	 * Progress toast currently shown for each key; 218 holds the pending hide Timer for each key,
	 * which showProgressView can cancel.
	 */
	HashMap<String, Object> m_progressViewDic;
	HashMap<String, Object> m_progressViewHideTimerDic;
	// チャットモデル配列
	List<Object> m_chatModelArray;

	/**
	 * Booth id to packet number of the latest attach request. Only a result carrying that same
	 * packet number counts, and both collections are guarded by synchronizing on m_attachBoothSet.
	 */
	final HashMap<String, Object> m_attachBoothRequestingDic = new HashMap<String, Object>();
	/**
	 * Booth ids whose attach succeeded. handleReceiveDirection drops data for any booth not in
	 * this set.
	 */
	final HashSet<String> m_attachBoothSet = new HashSet<String>();
	/**
	 * True while this class has added FLAG_KEEP_SCREEN_ON to the editor window, so
	 * updateIdleTimerDisabled knows to clear it.
	 */
	boolean m_idleTimerDisabled;
	// 送信解析
	int m_analysisPostDirectionCount;
	Date m_analysisStartTime;
	Timer m_analysisTimer;

	/**
	 * Non-null for 5 seconds after a socket close starts a relogin. While it is set, further close
	 * callbacks only log out and do not try to log in again.
	 */
	Timer m_retryLoginTimer;

	/**
	 * Keys for m_progressViewDic and m_progressViewHideTimerDic; each key can show at most one
	 * progress view at a time.
	 */
	private static final String PROGRESSVIEW_LOGMODE_ROOM = "logModeRoom";
	private static final String PROGRESSVIEW_LOGMODE_PAGE = "logModePage";
	private static final String PROGRESSVIEW_LOGMODE_CHAT = "logModeChat";
	private static final String PROGRESSVIEW_LOGMODE_RECORDING = "logModeRecording";
	private static final String PROGRESSVIEW_CONNECTING = "connecting";
	
	/**
	 * Guards creation and handover of mExecutor. The executor is created lazily by runOnBackground
	 * and shut down in terminateOnCloseCollaboDocument.
	 */
	private static final Object mExecutorLock = new Object();
	private static ExecutorService mExecutor;
	/**
	 * Thread factory for the executor's worker threads.
	 */
	public static final CmThreadFactory mThreadFactory = new CmThreadFactory("CollaboManager");

	public INsCollaboHandler getHandler() {
		return m_handler;
	}

	public void setHandler(INsCollaboHandler value) {
		m_handler = value;
	}

	/**
	 * Ignores null and listeners that are already registered, so each listener is called at most
	 * once per event.
	 */
	public void addUserInfoHandler(INsCollaboUserInfo userInfoHandler) {
		synchronized (m_lockObjectForUserInfoHandler) {
			if (userInfoHandler == null) {
				return;
			}

			if (m_userInfoHandlerList == null) {
				m_userInfoHandlerList = new ArrayList<INsCollaboUserInfo>();
			}

			if (m_userInfoHandlerList.contains(userInfoHandler)) {
				return;
			}

			m_userInfoHandlerList.add(userInfoHandler);
		}
	}

	/**
	 * Does nothing for null or unknown listeners; removing the last one drops the list back to
	 * null.
	 */
	public void removeUserInfoHandler(INsCollaboUserInfo userInfoHandler) {
		synchronized (m_lockObjectForUserInfoHandler) {
			if (userInfoHandler == null) {
				return;
			}

			if (m_userInfoHandlerList == null) {
				return;
			}

			if (!m_userInfoHandlerList.contains(userInfoHandler)) {
				return;
			}

			m_userInfoHandlerList.remove(userInfoHandler);

			if (m_userInfoHandlerList.size() <= 0) {
				m_userInfoHandlerList = null;
			}
		}
	}

	/**
	 * Calls each listener in registration order while holding the list lock, so add and remove
	 * calls from other threads wait until every listener has run.
	 */
	private void fireUpdateCollaboUserInfoEvent() {
		synchronized (m_lockObjectForUserInfoHandler) {
			if (m_userInfoHandlerList != null) {
				for (INsCollaboUserInfo userInfoHandler : m_userInfoHandlerList) {
					userInfoHandler.updateCollaboUserInfo();
				}
			}
		}
	}

	public String getDelayJumpPageId() {
		return m_delayJumpPageId;
	}

	public void setDelayJumpPageId(String value) {
		m_delayJumpPageId = value;
	}

	// ==============================================
	// getInstance
	// ==============================================
	private NsCollaboManager() {// new 不可
		ScSchoolManager.sharedInstance().initMode2InfoOnDisconnect();
		m_roomSetting = null;
		m_handler = null;
		m_userInfoHandlerList = null;
		m_sendingIndicatorCommand = IndicatorCommand.INDICATOR_NONE;
		m_isDataSending = false;
		m_receivingIndicatorCommand = IndicatorCommand.INDICATOR_NONE;
		m_isDataReceiving = false;
		m_userInfoArrayHash = 0;
		m_secureRoomPassword = null;
		m_protocolVersion = -1;
		m_directionVersion = -1;
		m_userMode = CollaboUserMode.MODE_VISITOR;
		m_schoolUserMode = CollaboUserMode.MODE_VISITOR;
		m_userRole = CollaboUserRole.ROLE_NONE;
		m_roomId = null;
		m_host = null;
		m_port = 0;
		m_sessionId = null;
		m_nickName = null;
		m_isPresenter = false;
		m_isClerk = false;
		m_userId = null;
		m_roomClosed = false;
		m_logModeProgressDisabled = false;
		m_idleTimerDisabled = false;

		// collaboType
		m_collaboType = CollaboType.COLLABO_NONE;
		// roomMode
		m_roomMode = null;
		// collaboMode
		m_collaboMode = CollaboMode.COLLABO;
		// connectStatus
		m_connectStatus = ConnectStatus.OFFLINE;
		// collaboSocket
		m_collaboSocket = null;

		m_logModeBoothSet = new HashSet<String>();
		m_progressViewDic = new HashMap<String, Object>();
		m_progressViewHideTimerDic = new HashMap<String, Object>();

		clearDistributeCommandInfo();
		m_retryLoginTimer = null;

		m_analysisTimer = null;
	}

	/**
	 * Creates the instance on the first call only; later calls change nothing.
	 */
	public static void initialize() {
		if (sInstance == null) {
			sInstance = new NsCollaboManager();
		}
	}

	/**
	 * Never returns null, because it calls initialize first.
	 */
	public static NsCollaboManager getInstance() {
		NsCollaboManager.initialize();
		return sInstance;
	}

	// 共有ノートを開く前の初期化
	public void initializeOnOpeningCollaboDocument() {
		// collaboType
		synchronized (m_lockObject) {
			m_collaboType = CollaboType.COLLABO_CASUAL;
			// roomMode
			m_roomMode = null;
			// collaboMode
			m_collaboMode = CollaboMode.COLLABO;
			// connectStatus
			m_connectStatus = ConnectStatus.OFFLINE;
		}

		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		// Enabling or disabling editor features and the mode bar must happen on the UI thread, so
		// that work is posted there.
		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// 共有・非共有の状況に応じて各機能の有効・無効を設定し直す。
					editorViewController.collaboModeChanged(true);

					// 上部ツールバー関連
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (collaboModeViewBase != null) {
						collaboModeViewBase.initForShareNoteMode();
					}
				}
			});
		}

	}

	// 共有ノートを開いた後の初期化
	public void initializeOnOpenedCollaboDocument() {
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// チャットペインの表示制御.
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (collaboModeViewBase != null) {
						collaboModeViewBase.initializeChatInputView();
					}

					NtNoteController note = editorViewController.getMainSheet();
					// In OFFLINE_EDIT mode reloginRoomSocketInner still allows a reconnect, just
					// as in COLLABO mode.
					if (note.isOfflineEditMode()) {
						NsCollaboManager.this
								.changeMode(CollaboMode.OFFLINE_EDIT);
					}
				}
			});
		}

		// チャットモデル配列の生成
		initChatModelArray();
	}

	// 共有ノートの読み込み完了時の処理
	public void initializeOnLoadedCollaboDocument() {
		NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null
				&& editorViewController.getDocument() != null) {

			final NsCollaboSettings settings = (NsCollaboSettings) editorViewController
					.getDocument().getDocumentSettingsForType(
							"MMJNsShareSettings");
			final EditorActivity editorDelegate = (EditorActivity) editorViewController
					.getEditorDelegate();
			if (settings != null
					&& editorViewController.getDocumentEditor() != null
					&& editorDelegate != null) {

				// セキュアルームと期限付き授業の場合は編集画面を表示しない.
				if (!settings.getSecureRoom()
						&& !"forSchoolWithDeadline"
								.equals(settings.getShareType())) {
					editorDelegate.setEditAreaVisibility(true);
				}
			}
		}

		startAnalysis();
	}

	// 共有ノートを閉じる際に必要な処理
	public void terminateOnCloseCollaboDocument() {
		logoutRoomSocketWithContinueCollaboMode(false, false);
		releaseChatModelArray();
		// collaboType
		synchronized (m_lockObject) {
			m_collaboType = CollaboType.COLLABO_NONE;
			// roomMode
			m_roomMode = null;
		}
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// 共有・非共有の状況に応じて各機能の有効・無効を設定し直す。
					editorViewController.collaboModeChanged(false);
					// 上部ツールバー関連
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (collaboModeViewBase != null) {
						// Guidance Menu ボタン表示
						collaboModeViewBase.initForGuidanceMode();
					}
					{
						INtEditor editor = editorViewController
								.getEditorDelegate();
						if (editor != null) {
							editor.updatePageButtonInfoIcon(View.INVISIBLE);
						}
					}
				}
			});
		}

		// 送信解析の停止
		endAnalysis();

		// The executor is taken and the field nulled under the lock, so a later runOnBackground
		// starts a fresh one. The logout task queued by closeSocket gets up to 500 ms to finish
		// before running tasks are interrupted.
		ExecutorService executor;
		synchronized (mExecutorLock) {
			executor = mExecutor;
			mExecutor = null;
		}
		if (executor != null) {
			try {
				executor.shutdown();
				if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
					executor.shutdownNow(); // Cancel currently executing tasks
				}
			} catch (InterruptedException e) {
				CmLog.error(e, "NsCollaboManager.terminateOnCloseCollaboDocument");
				executor.shutdownNow();
			}
		}
	}

	// 共有ルームからの切断・ログインのリクエストはキューで処理.
	public void didChangeConnectionMode(boolean isOnline) {
		if (isOnline) {
			reloginRoomSocketWithDelay(true);
		} else {
			runOnBackground(new SafeRunnable() {
				@Override
				public void doit() {
					if (m_connectStatus == ConnectStatus.ONLINE) {
						logoutRoomSocketWithContinueCollaboMode(true);
					}
				}
			});
		}
	}

	// ==============================================
	// Private
	// ==============================================
	public static boolean isShare() {
		NsCollaboManager sharedNsCollaboManager = NsCollaboManager
				.getInstance();
		return (sharedNsCollaboManager != null
				&& sharedNsCollaboManager.isCollabo() && sharedNsCollaboManager
				.collaboMode() == CollaboMode.COLLABO);
	}

	public CollaboType collaboType() {
		return m_collaboType;
	}

	/**
	 * True for every type other than COLLABO_NONE, including while disconnected.
	 */
	public boolean isCollabo() {
		return (this.collaboType() != CollaboType.COLLABO_NONE);
	}

	// roomMode
	public String roomMode() {
		return m_roomMode;
	}

	public CollaboMode collaboMode() {
		return m_collaboMode;
	}

	public ConnectStatus connectStatus() {
		return m_connectStatus;
	}

	/**
	 * Same as changeMode(newMode, true), which updates the mode bar and shows a toast.
	 */
	public void changeMode(CollaboMode newMode) {
		changeMode(newMode, true);
	}

	/**
	 * A request for PRIVATE returns at once, so this method only moves m_collaboMode between
	 * COLLABO and OFFLINE_EDIT. The handler is told of every real change, while the mode bar and
	 * toast update only when isToast is true.
	 */
	public void changeMode(final CollaboMode collaboMode, boolean isToast) {
		if (collaboMode == CollaboMode.PRIVATE) {
			return;
		}

		synchronized (m_lockObject) {
			if (m_collaboMode == collaboMode) {
				return;
			}

			m_collaboMode = collaboMode;

			final NtEditorWindowController editorViewController = NtEditorWindowController
					.getInstance();
			if (editorViewController != null && isToast) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {

						/* -------------------------- */
						// 上部ツールバー関連
						/* -------------------------- */
						NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
								.getCollaboModeBar();
						if (collaboModeViewBase != null) {
							collaboModeViewBase.updateStatusBtn();
						}

						/* -------------------------- */
						// 機能の有効・無効の制御
						/* -------------------------- */
						boolean isShare = (m_collaboMode == CollaboMode.COLLABO);
						editorViewController.collaboModeChanged(isShare);

						/* -------------------------- */
						// トースト表示
						/* -------------------------- */
						int msgId;
						if (m_collaboMode == CollaboMode.COLLABO) {
							msgId = R.string.ToastMsg_Change_ShareLayer;
						} else if (m_collaboMode == CollaboMode.OFFLINE_EDIT) {
							msgId = R.string.MMJNT_LSTR_STARTED_OFFLINE_EDIT;
						} else {
							msgId = R.string.ToastMsg_Change_PrivateLayer;
						}
						NsCollaboProgressView.toast(msgId);
					}
				});
			}

			if (m_handler != null) {
				m_handler.collaboModeChanged(m_collaboMode);
			}
		}
	}

	public int collaboUserMode() {
		return this.collaboUserModeWithDependCurrentPageOrLayer(true);
	}

	// dependCurrentPageOrLayer が true の場合は現在のページ・レイヤに依存した判定を行う
	public int collaboUserModeWithDependCurrentPageOrLayer(
			boolean dependCurrentPageOrLayer) {
		ScSchoolManager scSchoolManager = ScSchoolManager.sharedInstance();
		// スクール対応（先生以外のオーナーは見学者扱い）
		int userMode = m_userMode;
		if ((userMode & CollaboUserMode.MODE_OWNER) != 0 && !scSchoolManager.isTeacher()) {
			userMode = CollaboUserMode.MODE_VISITOR | CollaboUserMode.MODE_OWNER;
		}

		// スクール対応 フリーモードのレイヤーに書き込みできる用
		if ((connectStatus() == ConnectStatus.ONLINE)
				&& ((dependCurrentPageOrLayer) ? scSchoolManager
						.isEditablePersonalLayerMode() : ScSchoolUtils
						.isBelongClassStudent()) && (m_roomMode != null)
				&& (m_roomMode.equals("free"))) {
			userMode |= CollaboUserMode.MODE_SPEAKER;
			// フリーモードかつ自分が生徒で先生のレイヤーに入っている場合は、書き込み不可
			if (dependCurrentPageOrLayer && !scSchoolManager.isTeacher()
					&& scSchoolManager.isFeaturedPersonalMode()
					&& ScSchoolUtils.isTeacherPersonalLayer()) {
				userMode &= (~CollaboUserMode.MODE_SPEAKER);
			}
		}

		// スクール対応
		// editableLayerForTeacherが無効な場合は、teacherの書き込みを不可にする
		if (dependCurrentPageOrLayer
				&& (connectStatus() == ConnectStatus.ONLINE)
				&& scSchoolManager.isTeacher()
				&& scSchoolManager.isFeaturedPersonalMode()
				&& !scSchoolManager.isEditablePersonalLayerForTeacher()) {
			userMode &= (~CollaboUserMode.MODE_SPEAKER);
		}

		// 授業の場合は専用userModeへ差し替え
		userMode = ScSchoolManager.sharedInstance().userModeDependOnMode2(
				userMode);

		return userMode;
	}

	/**
	 * Raw role bits; no school adjustment is applied.
	 */
	public int collaboUserRole() {
		return m_userRole;
	}

	/**
	 * Reads raw m_userMode, not the school-adjusted mode used by enableCommand.
	 */
	public boolean isPresenter() {
		return (m_userMode & CollaboUserMode.MODE_PRESENTER) != 0;
	}

	// 板書モードのユーザーがいるかどうか
	boolean m_existPresenter;

	public boolean existPresenter() {
		return m_existPresenter;
	}

	public String roomId() {
		return m_roomId;
	}

	public String userId() {
		return m_userId;
	}

	public boolean isRoomClosed() {
		return m_roomClosed;
	}

	/**
	 * Only sets the flag; every logout clears it again.
	 */
	public void setRoomClosed() {
		synchronized (m_lockObject) {
			m_roomClosed = true;
		}
	}

	public void setLogModeProgressDisabled(boolean value) {
		synchronized (m_lockObject) {
			m_logModeProgressDisabled = value;
		}
	}

	public boolean isLogModeProgressDisabled() {
		return m_logModeProgressDisabled;
	}

	// ==============================================
	// ユーザーモードチェック
	// ==============================================

	public boolean enableCommand(boolean inOffline, boolean presenterCommand,
			boolean clerkCommand, boolean speakerCommand,
			boolean visitorCommand, boolean clerkCommandExistPresenter,
			boolean speakerCommandExistPresenter, boolean visitorCommandExistPresenter) {
		return this.enableCommandDependCurrentPageOrLayer(true, inOffline,
				presenterCommand, clerkCommand, speakerCommand,
				visitorCommand, clerkCommandExistPresenter,
				speakerCommandExistPresenter, visitorCommandExistPresenter);
	}

	/**
	 * Outside sharing every command is allowed. Offline only commands with inOffline pass. The
	 * presenter check comes first, then one flag set applies depending on whether any presenter
	 * exists. Example: with mode VISITOR|SPEAKER = 9 and no presenter, speakerCommand true allows
	 * the command. Once a presenter exists, only speakerCommandExistPresenter counts for that
	 * user.
	 */
	public boolean enableCommandDependCurrentPageOrLayer(
			boolean dependCurrentPageOrLayer, boolean inOffline,
			boolean presenterCommand, boolean clerkCommand,
			boolean speakerCommand, boolean visitorCommand,
			boolean clerkCommandExistPresenter,
			boolean speakerCommandExistPresenter, boolean visitorCommandExistPresenter) {
		if (this.collaboType() == CollaboType.COLLABO_NONE) {
			return true;
		}

		if (!inOffline
				&& this.connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
			return false;
		}

		int userMode = collaboUserModeWithDependCurrentPageOrLayer(dependCurrentPageOrLayer);

		// 最優先チェック
		if (presenterCommand && (userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
			// 板書中でも、先生でなく発表権限もない場合はここでtrueを返さない
			if ((ScSchoolManager.sharedInstance().isTeacher())
					|| ((userMode & CollaboUserMode.MODE_SPEAKER) != 0)) {
				return true;
			}
		}

		if (!this.existPresenter()) {
			// 板書者がいない
			// 事務局モードのコマンド使用可能時？
			if (clerkCommand
					&& (userMode & CollaboUserMode.MODE_CLERK) != 0) {
				if ((ScSchoolManager.sharedInstance().isTeacher())
						|| ((userMode & CollaboUserMode.MODE_SPEAKER) != 0)) {
					return true;
				}
			}
			// 発表者コマンド使用可能時？
			if (speakerCommand
					&& (userMode & CollaboUserMode.MODE_SPEAKER) != 0) {
				return true;
			}

			// ユーザコマンド使用可能時？
			if (visitorCommand && (userMode & CollaboUserMode.MODE_VISITOR) != 0) {
				return true;
			}
		} else {
			// 板書者がいる
			// 事務局モード時 かつ 事務局モード時のコマンド使用可能
			if (clerkCommandExistPresenter
					&& (userMode & CollaboUserMode.MODE_CLERK) != 0) {
				return true;
			}

			// 発表者時 かつ 発表者時のコマンド使用可能
			if (speakerCommandExistPresenter
					&& (userMode & CollaboUserMode.MODE_SPEAKER) != 0) {
				return true;
			}

			// ユーザコマンド使用可能時？
			if (visitorCommandExistPresenter
					&& (userMode & CollaboUserMode.MODE_VISITOR) != 0) {
				return true;
			}
		}

		return false;
	}

	// ==============================================
	// Room Login
	// ==============================================
	boolean hasConnectInfo() {
		if (m_roomId == null || m_host == null || m_port == 0
				|| m_sessionId == null) {
			return false;
		}
		return true;
	}

	/**
	 * Runs entirely under m_lockObject. Any old socket is closed first, and mode is forced to
	 * COLLABO without a toast. True means the connection started and the login command is queued,
	 * not that the room accepted it.
	 */
	public boolean loginRoomSocket(String roomId, String host, int port,
			String sessionId, String dcNickName, boolean withSSL) {
		synchronized (m_lockObject) {
			if (m_collaboSocket != null) {
				this.logoutRoomSocketWithContinueCollaboMode(false);
			}
			this.changeMode(CollaboMode.COLLABO, false);

			m_roomId = roomId;
			m_host = host;
			m_port = port;
			m_sessionId = sessionId;
			m_withSSL = withSSL;
			m_nickName = dcNickName;

			// The do/while(false) only lets break skip the later branch. A null name falls back to
			// the device nickname, and an empty one to a localized default.
			do {
				if (dcNickName == null) {
					m_nickName = NsCollaboDeviceInfo.getInstance().m_nickName;
					break;
				} else if (dcNickName.length() == 0) {
					// ニックネームが空の場合は既定の名前を使う
					m_nickName = CmUtils
							.loadString(R.string.Cabinet_SdMemberNoNickname);
					break;
				}
			} while (false);

			// On failure the stored connection info is cleared, but the mode does not switch to
			// private.
			if (!this.openSocket()) {
				this.logoutRoomSocketWithContinueCollaboMode(false, false);
				return false;
			}

			// Clears the member list and bumps m_userInfoArrayHash, so member notices queued for
			// an earlier session are dropped.
			this.initUserInfoArray();

			NtEditorWindowController editorViewController = NtEditorWindowController
					.getInstance();
			if (editorViewController != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// 上部Tool表示
						NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
								.getCollaboModeBar();
						if (collaboModeViewBase != null) {
							// ルーム上のユーザーの初期化
							collaboModeViewBase.initializePanel();
						}

					}
				});
			}
			return true;
		}
	}

	// Utils
	public static void runOnBackground(SafeRunnable action) {
		synchronized (mExecutorLock) {
			if (mExecutor == null) {
				mExecutor = Executors.newSingleThreadExecutor(mThreadFactory);
			}
		}
		mExecutor.execute(action);
	}

	/**
	 * Returns null when no editor window exists; callers check before using it.
	 */
	private NsCollaboModeViewBase getCollaboModeBar() {
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (null == editorViewController) {
			return null;
		}

		NsCollaboModeViewBase collaboModeViewBase = editorViewController
				.getCollaboModeBar();
		return collaboModeViewBase;
	}

	/**
	 * Reads the "MMJNsShareSettings" entry of the open document; null when there is no editor or
	 * document.
	 */
	private NsCollaboSettings getCollaboSettings() {
		NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			if (editorViewController.getDocument() != null) {
				NsCollaboSettings collaboSettings = (NsCollaboSettings) editorViewController
						.getDocument().getDocumentSettingsForType(
								"MMJNsShareSettings");
				return collaboSettings;
			}
		}
		return null;
	}

	// Socket
	boolean openSocket() {
		synchronized (m_lockObject) {
			CmLog.debug("[MMJNsCollaboManager] openSocket --------------------------------");
			closeSocket();

			m_connectStatus = ConnectStatus.CONNECTING;

			try {
				m_collaboSocket = new NsCollaboSocket();
				m_collaboSocket.setHandler(this);

				// ソケット接続
				m_collaboSocket.connect(m_host, m_port, m_withSSL);
			} catch (Throwable ex) {
				CmLog.error(ex, "[MMJNsCollaboManager] Socket Connect Failed! ERROR : ");
				m_connectStatus = ConnectStatus.OFFLINE;
				return false;
			}

			try {
				// 文字セットを指定して Base64 化し、前後の空白を除去
				final String encodedNickName = Base64.encodeToString(
						m_nickName.getBytes("UTF-8"), Base64.NO_WRAP).trim();

				final NtEditorWindowController editorViewController = NtEditorWindowController
						.getInstance();
				if (editorViewController != null) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							// 上部Tool表示
							NsCollaboModeViewBase collaboModeViewBase = getCollaboModeBar();
							if (collaboModeViewBase != null) {
								// Logo部分の初期化
								collaboModeViewBase.updateStatusBtn();
							}

							editorViewController
									.collaboModeChanged((m_collaboMode == CollaboMode.COLLABO) ? true
											: false);

							if (NtUserDefaults
									.getInstance()
									.getBoolValue(
											"CollaboDispLoginMessage",
											true)) {
								showProgressView(
										R.string.ToastMsg_ShareServer_Connecting,
										PROGRESSVIEW_CONNECTING);
							}

						}
					});
				}

				// The login is sent on the executor under the lock, and only if the socket is
				// still set, so a logout that runs first cancels the send.
				runOnBackground(new SafeRunnable() {
					@Override
					public void doit() {
						synchronized (NsCollaboManager.m_lockObject) {
							if (m_collaboSocket != null) {
								NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo
										.getInstance();
								// ログイン処理実行
								m_collaboSocket.postCommandLoginWithRoomId(
										m_roomId, deviceInfo.getDeviceId(),
										m_sessionId, encodedNickName);
							}
						}
					}
				});

				return true;
				
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsCollaboManager.openSocket");
				return false;
			}
		}
	}

	/**
	 * Callers here call it while holding m_lockObject. The socket's handler is detached before the
	 * field is cleared so late callbacks from the old socket no longer reach this manager. Logout
	 * and disconnect then run on the executor with the room id saved at close time.
	 */
	void closeSocket() {
		// Copy the socket object and clear the member, so that the
		//     logout and disconnect are done only once for this socket.
		final NsCollaboSocket closeSocket = m_collaboSocket;
		if (null != closeSocket) {
			closeSocket.setHandler(null);
			final String closeRoomId = m_roomId;
			m_collaboSocket = null;

			runOnBackground(new SafeRunnable() {
				@Override
				public void doit() {
					// ログアウトのコマンドを送信してから切断.
					closeSocket.postCommandLogoutWithRoomId(closeRoomId);
					closeSocket.disconnect();					
				}
			});
		}

		// Attach state belongs to the closed connection, so it is cleared even when no socket was
		// open.
		synchronized (m_attachBoothSet) {
			m_attachBoothRequestingDic.clear();
			m_attachBoothSet.clear();
		}

		m_logModeBoothSet.clear();
	}

	@Override
	public void collaboSocketClose() {
		// 切断してから再ログインを試みる.
		logoutRoomSocketWithContinueCollaboMode(true);

		if (m_retryLoginTimer != null) {
			return;
		}

		m_retryLoginTimer = new Timer();
		TimerTask retryTimerTask = new TimerTask() {
			@Override
			public void run() {
				m_retryLoginTimer.cancel();
				m_retryLoginTimer = null;
			}
		};

		m_retryLoginTimer.schedule(retryTimerTask, 5000);

		// 再ログインを試みる.
		reloginRoomSocketWithDelay(true);
	}

	// 受信したコマンドごとに処理を振り分ける
	@Override
	public void collaboSocketReceivedData(Map<String, Object> paramDic,
			String boothId, String packetNo) {
		if (paramDic == null) {
			return;
		}

		String cmd = (String) GetValue(paramDic, "cmd");
		if ("OpenConnection".equals(cmd)) {// 処理なし
		} else if ("LoginRoomResult".equals(cmd)) {
			handleLoginRoomResult(paramDic);
		} else if ("AttachBoothResult".equals(cmd)) {
			handleAttachBoothResult(paramDic, packetNo);
		} else if ("DetachBoothResult".equals(cmd)) {
			handleDetachBoothResult(paramDic);
		} else if ("AddNotifyBoothUpdatedResult".equals(cmd)) {// 処理なし

		} else if ("ChangeModeResult".equals(cmd)) {// 処理なし

		} else if ("ChangePropertyResult".equals(cmd)) {// 処理なし

		} else if ("ChangeMembersModeResult".equals(cmd)) {// 処理なし

		} else if ("ChangeMembersPropertyResult".equals(cmd)) {// 処理なし

		} else if ("ChangeMembersModeResult".equals(cmd)) {// 処理なし

		} else if ("PostDataResult".equals(cmd)) {
			handlePostDirectionResult(paramDic, boothId, packetNo);
		} else if ("PostData".equals(cmd)) {
			handleReceiveDirection(paramDic, boothId);
		} else if ("RoomUpdated".equals(cmd)) {
			handleRoomUpdated(paramDic);
		} else if ("ModeChanged".equals(cmd)) {
			handleModeChanged(paramDic);
		} else if ("RoleChanged".equals(cmd)) {
			handleRoleChanged(paramDic);
		} else if ("PropertyChanged".equals(cmd)) {// 処理なし

		} else if ("Ping".equals(cmd)) {
			handlePing();
		} else if ("PostMessage".equals(cmd)) {
			handlePostMessage(paramDic);
		} else if ("BoothUpdated".equals(cmd)) {
			handleBoothUpdated(paramDic);
		} else if ("SettingChanged".equals(cmd)) {
			handleSettingChanged(paramDic);
		} else if ("Mode2Changed".equals(cmd)) {
			handleMode2Changed(paramDic);
		} else if ("ScoreChanged".equals(cmd)) {
			handleScoreChanged(paramDic);
		} else {
			CmLog.info("[MMJNsCollaboManager] --- Unknown Result! ---");
		}
	}

	/**
	 * The "status" string counts as success when it parses to 0 or more; for example "0" succeeds
	 * and "-1" fails. A missing status counts as failure.
	 */
	boolean isSuccess(Map<String, Object> paramDic) {
		String status = (String) GetValue(paramDic, "status");
		if (status == null) {
			return false;
		}
		return (CmUtils.toInt(status) >= 0);
	}

	@Override
	public void collaboSocketSendingData(final boolean isStart) {
		synchronized (m_lockObjectForSending) {
			m_isDataSending = isStart;
		}

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						synchronized (m_lockObjectForSending) {
							// 開始通知の後に既に終了している場合は表示しない
							if (isStart && m_isDataSending == false) {
								return;
							}

							NtEditorWindowController editorViewController = NtEditorWindowController
									.getInstance();
							if (editorViewController != null) {
								// 上部Tool表示
								NsCollaboModeViewBase collaboModeViewBase = getCollaboModeBar();
								if (collaboModeViewBase != null) {
									collaboModeViewBase
											.outputIndicator(isStart);
								}
							}
						}
					}
				});
	}

	@Override
	public void collaboSocketReceivingData(final boolean isStart) {
		synchronized (m_lockObjectForReceiving) {
			m_isDataReceiving = isStart;
		}

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						synchronized (m_lockObjectForReceiving) {
							// 開始通知の後に既に終了している場合は表示しない
							if (isStart && m_isDataReceiving == false) {
								return;
							}

							NtEditorWindowController editorViewController = NtEditorWindowController
									.getInstance();
							if (editorViewController != null) {
								// 上部Tool表示
								NsCollaboModeViewBase collaboModeViewBase = getCollaboModeBar();
								if (collaboModeViewBase != null) {
									collaboModeViewBase.inputIndicator(isStart);
								}
							}
						}
					}
				});
	}

	@Override
	public void collaboSocketConnectServerFailed(boolean isConnecting,
			String proxyInfo) {
		final CountDownLatch latch;
		if (isConnecting) {
			// 接続中の場合はメッセージが閉じられるまで待つ
			latch = new CountDownLatch(1);
		} else {
			this.logoutRoomSocket();
			final NtEditorWindowController editorViewController = NtEditorWindowController
					.getInstance();
			if (editorViewController != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// 上部Tool表示
						NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
								.getCollaboModeBar();
						if (collaboModeViewBase != null) {
							collaboModeViewBase.updateStatusBtn();
						}

						editorViewController
								.collaboModeChanged((m_collaboMode == CollaboMode.COLLABO) ? true
										: false);
					}
				});
			}
			latch = null;
		}

		String message = CmUtils.loadString(R.string.Msg_ShareServer_Connect_Failed);
		// Proxy details, when given, are appended to the localized failure text.
		if (proxyInfo != null) {
			message = message + proxyInfo;
		}
		NsCollaboUtils.showAlertMessage(message, new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				if (latch != null) {
					latch.countDown();
				}
			}
		});

		if (latch != null) {
			try {
				latch.await();
			} catch (InterruptedException e) {
				// 割り込まれた場合は待たずに戻る
			}
		}
	}

	/**
	 * The result counts only when the status succeeds and "rid" matches the room being joined; any
	 * other result logs out fully and shows an error. On success the type, mode, user id, role,
	 * room settings and school info are stored, then onLoginRoom goes ONLINE, all under
	 * m_lockObject.
	 */
	void handleLoginRoomResult(Map<String, Object> paramDic) {
		synchronized (m_lockObject) {
			if (!isSuccess(paramDic) || !m_roomId.equals(GetValue(paramDic, "rid"))) {
				this.logoutRoomSocket();
				final NtEditorWindowController editorViewController = NtEditorWindowController
						.getInstance();
				if (editorViewController != null) {
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							// 上部Tool表示
							NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
									.getCollaboModeBar();
							if (collaboModeViewBase != null) {
								// Logo部分の初期化
								collaboModeViewBase.updateStatusBtn();
							}

							editorViewController
									.collaboModeChanged((m_collaboMode == CollaboMode.COLLABO) ? true
											: false);
						}
					});
				}

				// A status code the utility recognizes gets its own message. Otherwise the generic
				// failure text is shown, with the server's "msg" in parentheses when present.
				if (!NsCollaboUtils.showLoginRoomErrorMessageForSocket((String) GetValue(paramDic, "status"))) {
					String message = CmUtils.loadString(R.string.Msg_ShareServer_Connect_Failed);
					String detail = (String) GetValue(paramDic, "msg");
					NsCollaboUtils.showAlertMessage(detail != null ? message
							+ String.format("\n(%s)", detail) : message);
				}
				return;
			}

			// Only "casual", "formal" and "limited" are accepted; any other room type logs out and
			// shows the protocol version error.
			String roomType = (String) GetValue(paramDic, "rtype");
			if (roomType.equals("casual")) {
				m_collaboType = CollaboType.COLLABO_CASUAL;
			} else if (roomType.equals("formal")) {
				m_collaboType = CollaboType.COLLABO_FORMAL;
			} else if (roomType.equals("limited")) {
				m_collaboType = CollaboType.COLLABO_LIMITED;
			} else {
				// Unknown
				this.logoutRoomSocket();
				final NtEditorWindowController editorViewController = NtEditorWindowController
						.getInstance();
				if (editorViewController != null) {
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							// 上部Tool表示
							NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
									.getCollaboModeBar();
							if (collaboModeViewBase != null) {
								// Logo部分の初期化
								collaboModeViewBase.updateStatusBtn();
							}
							editorViewController
									.collaboModeChanged((m_collaboMode == CollaboMode.COLLABO) ? true
											: false);

						}
					});
				}
				NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Protocol);
				return;
			}
			m_roomMode = (String) GetValue(paramDic, "rmode");
			m_userId = (String) GetValue(paramDic, "uid");
			m_userMode = parseUserMode((String) GetValue(paramDic, "mode"));
			// The school mode starts equal to the raw mode; updateSchoolUserMode later replaces it
			// with the adjusted value.
			m_schoolUserMode = m_userMode;
			m_userRole = parseUserRole((String) GetValue(paramDic, "role"));

			m_roomSetting = parseRoomSetting((String) GetValue(paramDic, "setting"));

			ScSchoolManager scSchoolManager = ScSchoolManager.sharedInstance();
			scSchoolManager.parseScoreList(paramDic);
			// Read before parseMode2Info changes the class state, so updateEditAreaView can
			// compare the old and new visibility.
			boolean oldCanShowEditAreaView = scSchoolManager.canShowEditAreaView();

			// 授業のモード情報も復帰
			scSchoolManager.parseMode2Info(paramDic);

			onLoginRoom();

			scSchoolManager.updateEditAreaView(oldCanShowEditAreaView);
		}
	}

	/**
	 * Reads "key=value" items separated by commas and adds a flag for each known key set to
	 * "enable". Example: "owner=enable,presenter=disable,speaker=enable" gives 1|2|8 = 11. Items
	 * without exactly one "=", or ending with "=", fail KeyValue.parse and are skipped.
	 */
	int parseUserMode(String src) {
		int dst = CollaboUserMode.MODE_VISITOR;

		if (src == null) {
			return dst;
		}

		KeyValue kv = new KeyValue();
		StringTokenizer st = new StringTokenizer(src, ",");
		while (st.hasMoreTokens()) {
			if (!kv.parse(st.nextToken())) {
				continue;
			}

			if (kv.value.equals("enable")) {
				if ("owner".equals(kv.key)) {
					dst |= CollaboUserMode.MODE_OWNER;
				} else if ("guest".equals(kv.key)) {
					dst |= CollaboUserMode.MODE_GUEST;
				} else if ("presenter".equals(kv.key)) {
					dst |= CollaboUserMode.MODE_PRESENTER;
				} else if ("clerk".equals(kv.key)) {
					dst |= CollaboUserMode.MODE_CLERK;
				} else if ("speaker".equals(kv.key)) {
					dst |= CollaboUserMode.MODE_SPEAKER;
				} else if ("teacher".equals(kv.key)) {
					dst |= CollaboUserMode.MODE_SCHOOL_TEACHER;
				}
			}
		}
		return dst;
	}

	/**
	 * Items are bare names, not key=value pairs. Example: "presenter,speaker" gives 1|2 = 3, and
	 * unknown names are ignored.
	 */
	int parseUserRole(String src) {
		int dst = CollaboUserRole.ROLE_NONE;

		if (src == null) {
			return dst;
		}

		StringTokenizer st = new StringTokenizer(src, ",");
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			if ("presenter".equals(item)) {
				dst |= CollaboUserRole.ROLE_PRESENTER;
			} else if ("speaker".equals(item)) {
				dst |= CollaboUserRole.ROLE_SPEAKER;
			}
		}
		return dst;
	}

	// ==============================================
	// RoomLogin
	// ==============================================
	void onLoginRoom() {
		CmLog.debug("[MMJNsCollaboManager] -----||||| onLoginRoom |||||-----");
		m_connectStatus = ConnectStatus.ONLINE;

		this.updateIdleTimerDisabled();

		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {			
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					// 上部Tool表示
					NsCollaboModeViewBase collaboModeViewBase = getCollaboModeBar();
					if (collaboModeViewBase != null) {
						// Logo部分の初期化
						collaboModeViewBase.updateStatusBtn();

						// 共有ルームへの接続が完了したことを視覚的に表示.
						editorViewController
								.collaboModeChanged((m_collaboMode == CollaboMode.COLLABO) ? true
										: false);

						// Direction handlerの設定
						collaboModeViewBase.registerDirectionHandler();
					}

					hideAllProgressView();

					if (NtUserDefaults.getInstance().getBoolValue(
							"CollaboDispLoginMessage", true)) {
						NsCollaboProgressView.toast(R.string.ToastMsg_ShareServer_Connect_Success);
					}
				}
			});

			// インジケータのアクセス排他
			synchronized (m_lockObjectForSendingIndicatorCommand) {
				m_sendingIndicatorCommand = IndicatorCommand.INDICATOR_NONE;
			}

			synchronized (m_lockObjectForRevceivingIndicatorCommand) {
				m_receivingIndicatorCommand = IndicatorCommand.INDICATOR_NONE;
			}
		}

		if (m_handler != null) {
			m_handler.connectStatusChanged(m_connectStatus);
		}

		// 切断前の事務局・板書モードを復帰
		if (m_isClerk) {
			NtCommandManager commandManager = editorViewController
					.getCommandManager();
			if (commandManager
					.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_BECOME_CLERK)) {
				// Only sends a request. The mode bits change when the server's ModeChanged
				// arrives.
				this.changeClerk(true);
			} else {
				m_isClerk = false;
			}
		}
		if (m_isPresenter) {
			NtCommandManager commandManager = editorViewController
					.getCommandManager();
			if (commandManager
					.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_BECOME_PRESENTER)) {
				this.changePresenter(true);
			} else {
				m_isPresenter = false;
			}
		}
	}

	// ==============================================
	// RoomLogout
	// ==============================================
	public void logoutRoomSocket() {
		logoutRoomSocketWithContinueCollaboMode(false);// 共有モードはプライベートへ
	}

	/**
	 * Same as the three-argument form with changeToPrivateRoom true.
	 */
	void logoutRoomSocketWithContinueCollaboMode(boolean continueCollaboMode) {
		logoutRoomSocketWithContinueCollaboMode(continueCollaboMode, true);
	}

	// ログイン失敗/切断時のログアウト
	void logoutRoomSocketWithContinueCollaboMode(boolean continueCollaboMode,
			boolean changeToPrivateRoom)
	{
		synchronized (m_lockObject) {
			// Socket 閉じる
			closeSocket();

			// ユーザモード初期化
			m_userId = null;
			m_userMode = CollaboUserMode.MODE_VISITOR;
			m_schoolUserMode = CollaboUserMode.MODE_VISITOR;
			ScSchoolManager.sharedInstance().endPersonalMode();
			ScSchoolManager.sharedInstance()
					.clearUpdatedPersonalBoothIdSet(null);
			m_userRole = CollaboUserRole.ROLE_NONE;
			m_roomClosed = false;
			m_logModeProgressDisabled = false;

			// スクール専用の初期化
			ScSchoolManager.sharedInstance().initMode2InfoOnDisconnect(true);

			onLogoutRoom();

			if (!continueCollaboMode) {
				if (changeToPrivateRoom) {
					this.changeMode(CollaboMode.PRIVATE, false);
				}
				m_protocolVersion = -1;
				m_directionVersion = -1;

				// 接続情報をクリア
				m_roomId = null;
				m_host = null;
				m_port = 0;
				m_sessionId = null;
				m_nickName = null;
				m_isPresenter = false;
				m_isClerk = false;
			}
		}
	}

	/**
	 * isConnected is read before the status is overwritten, so the disconnect toast appears only
	 * after a real ONLINE session, not after a failed CONNECTING attempt.
	 */
	void onLogoutRoom() {
		CmLog.debug("[MMJNsCollaboManager] |||||----- onLogoutRoom -----|||||");
		final boolean isConnected = (m_connectStatus == ConnectStatus.ONLINE);
		m_connectStatus = ConnectStatus.OFFLINE;

		this.updateIdleTimerDisabled();

		this.initUserInfoArray();

		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					// 上部Tool表示
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (collaboModeViewBase != null) {
						// ルームユーザリストの初期化
						collaboModeViewBase.initializePanel();
						// Direction handlerの削除
						collaboModeViewBase.unregisterDirectionHandler();
					}

					hideAllProgressView();

					if (!isConnected) {
						return;
					}

					if (NtUserDefaults.getInstance().getBoolValue(
							"CollaboDispLoginMessage", true)) {
						NsCollaboProgressView.toast(R.string.ToastMsg_ShareServer_Disconnect);
					}
				}
			});
		}

		if (m_handler != null) {
			m_handler.connectStatusChanged(m_connectStatus);
		}
	}

	// ==============================================
	// RoomRelogin
	// delay が true の場合は 100msec 後にバックグラウンドで再ログインを試みる
	// ==============================================
	public void reloginRoomSocketWithDelay(boolean delay) {
		if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
			return;
		}

		// 共有中でなければ何もしない
		if (!this.isCollabo()) {
			return;
		}

		if (delay) {
			final Timer relogInTimer = new Timer();
			TimerTask relogInTimerTask = new TimerTask() {
				@Override
				public void run() {
					relogInTimer.cancel();

					runOnBackground(new SafeRunnable() {
						@Override
						public void doit() {
							reloginRoomSocketInner();
						}
					});
				}
			};
			relogInTimer.schedule(relogInTimerTask, 100);
		} else {
			reloginRoomSocketInner();
		}
	}

	/**
	 * Reconnects only while sharing, fully OFFLINE (so a CONNECTING or ONLINE session is never
	 * doubled) and in COLLABO or OFFLINE_EDIT mode. Without stored connection info it starts the
	 * collaboration mode switch on the UI thread instead.
	 */
	void reloginRoomSocketInner() {
		if (m_collaboType == CollaboType.COLLABO_NONE) {
			return;
		}
		if (m_connectStatus != ConnectStatus.OFFLINE) {
			return;
		}
		if (m_collaboMode != CollaboMode.COLLABO
				&& m_collaboMode != CollaboMode.OFFLINE_EDIT) {
			return;
		}

		if (hasConnectInfo()) {
			// 接続情報を持っている場合はそのまま接続
			openSocket();
		} else {
			// 接続情報がない場合は共有モードの切り替えから行う.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					NsCollaboCommand.changeCollaboMode();
				}
			});
		}
	}

	// ==============================================
	// RoomRequest
	// ==============================================
	public String attachBooth(String boothId, long seqNo) {
		if (m_collaboSocket == null) {
			return null;
		}
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return null;
		}

		String packetNo;
		synchronized (m_attachBoothSet) {
			packetNo = m_collaboSocket.postCommandAttachBooth(boothId, seqNo);
			if (packetNo != null) {
				m_attachBoothRequestingDic.remove(boothId);
				m_attachBoothRequestingDic.put(boothId, packetNo);
			}
		}
		return packetNo;
	}

	/**
	 * A failed attach is handled as a lost connection and logs out fully. A success counts only
	 * when "bid" and the packet number match the pending request, and the handler is told outside
	 * the lock.
	 */
	void handleAttachBoothResult(Map<String, Object> paramDic, String packetNo) {
		if (this.isSuccess(paramDic) == false) {
			// サーバとのコネクションが切れたものとして扱う
			this.logoutRoomSocket();
			return;
		}

		String bid = (String) GetValue(paramDic, "bid");
		if (bid != null) {
			boolean notify = false;
			synchronized (m_attachBoothSet) {
				String requestPacketNo = (String) m_attachBoothRequestingDic.get(bid);
				if (requestPacketNo != null && requestPacketNo.equals(packetNo)) {
					m_attachBoothSet.add(bid);
					m_attachBoothRequestingDic.remove(bid);
					notify = true;
				}
			}

			if (notify) {
				m_handler.collaboBoothAttached(bid, packetNo);
			}
		}
	}

	/**
	 * Removes both the pending request and the attached state, so later data for the booth is
	 * dropped and a late attach result is ignored.
	 */
	public void preDetachBooth(String boothId) {
		synchronized (m_attachBoothSet) {
			m_attachBoothRequestingDic.remove(boothId);
			m_attachBoothSet.remove(boothId);
		}
	}

	/**
	 * Local state is cleared before sending, so the booth counts as detached even if the send
	 * returns null.
	 */
	public String detachBooth(String boothId) {
		if (m_collaboSocket == null) {
			return null;
		}
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return null;
		}

		preDetachBooth(boothId);
		return m_collaboSocket.postCommandDetachBooth(boothId);
	}

	/**
	 * Only failures matter here; they log out fully, just as for attach.
	 */
	void handleDetachBoothResult(Map<String, Object> paramDic) {
		if (this.isSuccess(paramDic) == false) {
			// サーバとのコネクションが切れたものとして扱う
			this.logoutRoomSocket();
			return;
		}
	}

	/**
	 * Returns the socket's packet number, or null when there is no socket or the status is not
	 * ONLINE.
	 */
	public String addNotifyBoothUpdated(Map<String, Long> notifyBoothIdDic) {
		if (m_collaboSocket == null) {
			return null;
		}
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return null;
		}

		return m_collaboSocket
				.postCommandAddNotifyBoothUpdated(notifyBoothIdDic);
	}

	/**
	 * Posts are counted before the checks, so the analysis also counts posts dropped while
	 * offline. disposable is passed inverted to the socket. A send exception is logged and gives
	 * null, just like the offline case.
	 */
	public String postDirection(byte[] blockData, String boothId,
			boolean disposable, boolean bySendBack, String ripOffSize) {
		this.analysis();// 送信回数を集計

		if (m_collaboSocket == null) {
			return null;
		}
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return null;
		}

		try {
			return m_collaboSocket.postCommandDirectionBinary(blockData,
					boothId, bySendBack, !disposable, ripOffSize);

		} catch (Exception e) {
			CmLog.error(e, "[MMJNsCollaboManager] postDirection Failed! ERROR : ");
		}

		return null;
	}

	/**
	 * Unlike attach and detach, a failed post result does not log out; the handler gets success
	 * false with the booth and packet number.
	 */
	void handlePostDirectionResult(Map<String, Object> paramDic,
			String boothId, String packetNo) {
		boolean success = this.isSuccess(paramDic);
		if (m_handler != null) {
			m_handler.collaboPostDirectionResult(success, boothId, packetNo);
		}
	}

	// ブースに接続済みかどうかを返す
	public boolean isAcceptingBooth(String boothId) {
		synchronized (m_attachBoothSet) {
			return m_attachBoothSet.contains(boothId);
		}
	}

	/**
	 * Drops data for booths not attached. Binary "binaryData" is used first, then Base64 "data",
	 * and a message with neither is ignored. "seq" defaults to 0, and "self" equal to 1 marks an
	 * echo of this device's own post.
	 */
	void handleReceiveDirection(Map<String, Object> paramDic, String boothId) {
		if (m_handler == null) {
			return;
		}

		if (this.isAcceptingBooth(boothId) == false) {
			return;
		}

		byte[] blockData;
		ByteData byteData = (ByteData) GetValue(paramDic, "binaryData");
		if (byteData != null) {
			blockData = byteData.getByteArray();
		} else {
			String base64 = (String) GetValue(paramDic, "data");
			if (base64 == null) {
				return;
			}

			blockData = android.util.Base64.decode(base64,
					android.util.Base64.DEFAULT);
		}

		NsDirectionReceiveInfo directionInfo = new NsDirectionReceiveInfo();
		directionInfo.boothId = boothId;
		directionInfo.sequenceNo = CmUtils.toInt(GetValue(paramDic, "seq"), 0);
		directionInfo.bySendBack = (CmUtils.toInt(GetValue(paramDic, "self"), 0) == 1);
		directionInfo.timestamp = CmUtils.toString(GetValue(paramDic, "date"));

		m_handler.collaboDirectionReceived(blockData, directionInfo);
	}

	/**
	 * Asks the server to change another member's presenter mode. The ONLINE check runs on the
	 * caller's thread, and the socket is checked again on the executor because a logout may run in
	 * between.
	 */
	public void changePresenter(final boolean enabled, final String userId) {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}
		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket.postCommandChangeMembersMode(userId,
								"presenter", (enabled) ? "enable" : "disable");
					}
				}
			}
		});
	}

	/**
	 * Requests this user's own presenter mode; the local flags change only when ModeChanged
	 * arrives.
	 */
	public void changePresenter(final boolean enabled) {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}

		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket.postCommandChangeMode("presenter",
								(enabled) ? "enable" : "disable");
					}
				}
			}
		});
	}

	/**
	 * Same pattern for clerk mode.
	 */
	public void changeClerk(final boolean enabled) {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}

		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket.postCommandChangeMode("clerk",
								(enabled) ? "enable" : "disable");
					}
				}
			}
		});
	}

	/**
	 * Property changes are sent without local changes; the server's room update later refreshes
	 * member info.
	 */
	public void changeProperty(final String key, final String value) {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}

		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket.postCommandChangeProperty(key, value);
					}
				}
			}
		});
	}

	public void changeMembersProperty(final String userId, final String key,
			final String value) {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}

		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket.postCommandChangeMembersProperty(
								userId, key, value);
					}
				}
			}
		});
	}

	// ==============================================
	// Room Events
	// ==============================================
	void handleRoomUpdated(final Map<String, Object> paramDic) {
		String key = (String) GetValue(paramDic, "key");
		final String value = (String) GetValue(paramDic, "value");
		if (key == null || value == null) {
			return;
		}

		boolean needHandle = true;
		if ("user".equals(key)) {
			if (m_connectStatus != ConnectStatus.ONLINE) {
				return;
			}

			final int nowHash = m_userInfoArrayHash;
			// ユーザー情報が初期化された後の古い通知は無視する
			CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
				@Override
				public void run() {
					do {
						if (m_connectStatus != ConnectStatus.ONLINE) {
							break;
						}
						if (nowHash != m_userInfoArrayHash) {
							break;
						}

						if ("login".equals(value)) {
							updateUserInfo(paramDic, true, true);
						} else if ("logout".equals(value)) {
							roomUpdateByUserLogout(paramDic);
						} else if ("prop".equals(value)) {
							updateUserInfo(paramDic, false, true);
						} else if (value.contains("mode")) {
							updateUserInfo(paramDic, true, false);
						}
					} while (false);
				}
			});
			return;
		}

		// Room type and room mode changes notify the handler unless the user is a teacher. An
		// unknown type logs out fully and skips the notice.
		if ("rtype".equals(key)) {
			synchronized (m_lockObject) {
				if (value.equals("casual")) {
					m_collaboType = CollaboType.COLLABO_CASUAL;
				} else if (value.equals("formal")) {
					m_collaboType = CollaboType.COLLABO_FORMAL;
				} else if (value.equals("limited")) {
					m_collaboType = CollaboType.COLLABO_LIMITED;								
				} else {
					// Unknown
					this.logoutRoomSocket();
					needHandle = false;
				}				
			}
		} else if ("rmode".equals(key)) {
			synchronized (m_lockObject) {
				m_roomMode = value;
			}
		} else {
			needHandle = false;
		}

		// スクール対応 先生の場合は通知しない
		if (needHandle && !ScSchoolManager.sharedInstance().isTeacher()) {
			if (m_handler != null) {
				m_handler.userModeChanged(m_userMode, m_existPresenter);
			}
		}
	}

	/**
	 * Applies changes to this user's own modes; unknown keys are ignored.
	 */
	void handleModeChanged(Map<String, Object> paramDic) {
		String key = (String) GetValue(paramDic, "key");
		String value = (String) GetValue(paramDic, "value");
		if (key == null || value == null) {
			return;
		}

		if ("log".equals(key)) {
			this.modeChangeForLog(value, (String) GetValue(paramDic, "bid"));
		} else if ("presenter".equals(key)) {
			this.modeChangeForPresenter("enable".equals(value));
		} else if ("clerk".equals(key)) {
			this.modeChangeForClerk("enable".equals(value));
		} else if ("speaker".equals(key)) {
			this.modeChangeForSpeaker("enable".equals(value));
		}
	}

	/**
	 * Sets or clears one role bit. Example: role 3 with "speaker" and "disable" becomes 3 & ~2 =
	 * 1, and any key other than presenter or speaker is ignored.
	 */
	void handleRoleChanged(Map<String, Object> paramDic) {
		String key = (String) GetValue(paramDic, "key");
		String value = (String) GetValue(paramDic, "value");
		if (key == null || value == null) {
			return;
		}

		int role = CollaboUserRole.ROLE_NONE;
		if ("presenter".equals(key)) {
			role = CollaboUserRole.ROLE_PRESENTER;
		} else if ("speaker".equals(key)) {
			role = CollaboUserRole.ROLE_SPEAKER;
		} else {
			return;
		}

		boolean enabled = ("enable".equals(value));
		synchronized (m_lockObject) {
			if (enabled) {
				m_userRole |= role;
			} else {
				m_userRole &= ~(role);
			}
		}
	}

	/**
	 * Tracks booths with log mode on. The direction manager stays in log mode while any remain:
	 * with ROOM and CHAT on, disabling CHAT leaves it on, and disabling ROOM then turns it off. An
	 * unknown value changes nothing but is still passed to the handler as LOGMODE_NONE.
	 */
	void modeChangeForLog(final String value, final String boothId) {
		if (value == null || boothId == null || boothId.length() == 0) {
			return;
		}

		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController == null) {
			return;
		}
		boolean isDirectionVersionLogMode = true;
		final INsCollaboHandler.CollaboLogModeStatus logModeStatus;
		if (value.equals("enable")) {
			logModeStatus = INsCollaboHandler.CollaboLogModeStatus.LOGMODE_START;
			m_logModeBoothSet.add(boothId);
			isDirectionVersionLogMode = true;// 1つでも起動している
		} else if (value.equals("disable")) {
			logModeStatus = INsCollaboHandler.CollaboLogModeStatus.LOGMODE_END;
			m_logModeBoothSet.remove(boothId);
			if (m_logModeBoothSet.size() > 0)
				isDirectionVersionLogMode = true;// まだ残っている
			else
				isDirectionVersionLogMode = false;// ゼロでLogModeない
		} else {
			logModeStatus = INsCollaboHandler.CollaboLogModeStatus.LOGMODE_NONE;
		}

		if (logModeStatus != INsCollaboHandler.CollaboLogModeStatus.LOGMODE_NONE) {
			final NsDirectionManager directionManager = editorViewController
					.getMainSheet().getDirectionManager();
			if (directionManager != null) {
				final boolean logModeEnabled = isDirectionVersionLogMode;
				// Runs on the direction manager's receive invoker so the log mode switch is
				// ordered with incoming directions, and only then updates the progress view on the
				// UI thread.
				directionManager.receiveInvoker().invoke(new Runnable() {
					@Override
					public void run() {
						directionManager.setLogMode(logModeEnabled);

						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								int msgId;
								final String progressKey;
								// ROOM, CHAT and RECORDING each have their own progress key; any
								// other booth id is treated as a page.
								if (boothId.equals("ROOM")) {
									msgId = R.string.ToastMsg_LogMode_NoteData;
									progressKey = PROGRESSVIEW_LOGMODE_ROOM;
								} else if (boothId.equals("CHAT")) {
									msgId = R.string.ToastMsg_LogMode_ChatData;
									progressKey = PROGRESSVIEW_LOGMODE_CHAT;
								} else if (boothId.equals("RECORDING")) {
									msgId = R.string.ToastMsg_LogMode_RecordingData;
									progressKey = PROGRESSVIEW_LOGMODE_RECORDING;
								} else {
									msgId = R.string.ToastMsg_LogMode_PageData;
									progressKey = PROGRESSVIEW_LOGMODE_PAGE;
								}

								if (logModeStatus == INsCollaboHandler.CollaboLogModeStatus.LOGMODE_START) {
									if (!m_logModeProgressDisabled) {
										showProgressView(msgId, progressKey);
									}
								} else {
									// すぐに消すと見えないので遅らせる.
									hideProgressViewForKeyDelay(progressKey);
								}
							}
						});
					}
				});
			}
		}

		if (m_handler != null) {
			m_handler.logModeChanged(boothId, logModeStatus);
		}
	}

	/**
	 * Enabling always sets m_existPresenter. Disabling clears it only when this user had the
	 * presenter bit; otherwise the flag is left as is. The school toast variants are used only for
	 * teachers while the screen is locking or unlocking.
	 */
	void modeChangeForPresenter(final boolean enabled) {
		synchronized (m_lockObject) {
			if (enabled) {
				m_userMode |= CollaboUserMode.MODE_PRESENTER;
				m_existPresenter = true;
			} else {
				if ((m_userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
					m_existPresenter = false;
				}
				m_userMode &= ~(CollaboUserMode.MODE_PRESENTER);
			}
			m_schoolUserMode = m_userMode;
			m_isPresenter = enabled;
		}
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				int msgId = 0;
				ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
				if (schoolManager.isTeacher()
						&& ((enabled && schoolManager.isScreenLocking()) || (!enabled && schoolManager
								.isScreenUnlocking()))) {
					msgId = (enabled) ? R.string.School_ToastMsg_Become_Chair
							: R.string.School_ToastMsg_Resign_Chair;
				} else {
					msgId = (enabled) ? R.string.ToastMsg_Become_Chair
							: R.string.ToastMsg_Resign_Chair;
				}
				NsCollaboProgressView.toast(msgId);
			}
		});

		if (m_handler != null) {
			m_handler.userModeChanged(m_userMode, m_existPresenter);
		}
	}

	/**
	 * Same flow as presenter mode for the clerk bit, with a toast and handler notice but no effect
	 * on m_existPresenter.
	 */
	void modeChangeForClerk(final boolean enabled) {
		synchronized (m_lockObject) {
			if (enabled) {
				m_userMode |= CollaboUserMode.MODE_CLERK;
			} else {
				m_userMode &= ~(CollaboUserMode.MODE_CLERK);
			}
			m_schoolUserMode = m_userMode;
			m_isClerk = enabled;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				int msgId = (enabled) ? R.string.ToastMsg_Become_Clerk
						: R.string.ToastMsg_Resign_Clerk;
				NsCollaboProgressView.toast(msgId);
			}
		});

		if (m_handler != null) {
			m_handler.userModeChanged(m_userMode, m_existPresenter);
			
		}
	}

	/**
	 * No toast. The new mode is copied inside the lock so the handler gets a consistent value.
	 */
	void modeChangeForSpeaker(boolean enabled) {
		int newMode;
		synchronized (m_lockObject) {
			if (enabled) {
				m_userMode |= CollaboUserMode.MODE_SPEAKER;
			} else {
				m_userMode &= ~(CollaboUserMode.MODE_SPEAKER);
			}
			m_schoolUserMode = m_userMode;
			newMode = m_userMode;
		}
		if (m_handler != null) {
			m_handler.userModeChanged(newMode, m_existPresenter);
		}
	}

	// key ごとにプログレスを1つ表示する。非表示待ちのタイマーがあればそれを取り消す
	void showProgressView(int msgId, String key) {
		Object object1 = GetValue(m_progressViewHideTimerDic, key);
		if (object1 != null) {
			m_progressViewHideTimerDic.remove(key);
			Timer timer = (Timer) object1;
			timer.cancel();
			return;
		}

		UiToast toast = (UiToast) GetValue(m_progressViewDic, key);
		if (toast == null) {
			toast = NsCollaboProgressView.progress(msgId);
			if (toast != null) {
				m_progressViewDic.put(key, toast);
			}
		}
	}

	/**
	 * Hides and forgets the toast; a missing key does nothing.
	 */
	void hideProgressViewForKey(String key) {
		UiToast toast = (UiToast) GetValue(m_progressViewDic, key);
		if (toast != null) {
			toast.hide();
			m_progressViewDic.remove(key);
		}
	}

	/**
	 * Keys are copied to an array first because hideProgressViewForKey removes entries from the
	 * map during the loop.
	 */
	void hideAllProgressView() {
		Object[] keyArray = m_progressViewDic.keySet().toArray();
		String key;
		for (Object item : keyArray) {
			key = (String) item;
			this.hideProgressViewForKey(key);
		}
	}

	/**
	 * True while any key has a progress toast stored.
	 */
	public boolean isVisibleProgressView() {
		if (m_progressViewDic.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public String getDeviceId() {
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		return deviceInfo.getDeviceId();
	}

	public String getNickName() {
		return m_nickName;
	}

	/**
	 * Clears the keep-screen-on flag first if this class set it. It sets the flag again only when
	 * ONLINE and the "MMJCollaboSleepMode" setting (default true) allows, so a call after logout
	 * leaves it cleared. The flag changes are posted to the UI thread.
	 */
	public void updateIdleTimerDisabled() {
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor == null) {
			return;
		}

		FragmentActivity fragmentActivity = editor.getActivity();
		if (fragmentActivity == null) {
			return;
		}

		final Window window = fragmentActivity.getWindow();
		if (window == null) {
			return;
		}

		if (m_idleTimerDisabled) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			m_idleTimerDisabled = false;
		}

		final NtUserDefaults ntUserDefaults = NtUserDefaults.getInstance();
		if (m_connectStatus == ConnectStatus.ONLINE && ntUserDefaults.getBoolValue("MMJCollaboSleepMode", true)) {
			m_idleTimerDisabled = true;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	/**
	 * Replies through the executor so the answer keeps its order with other queued commands.
	 */
	void handlePing() {
		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket.postCommandPingResult();
					}
				}
			}
		});
	}

	/**
	 * Message and optional title are Base64 UTF-8 text. A missing message is ignored, and a title
	 * that fails to decode shows the message without a title.
	 */
	void handlePostMessage(Map<String, Object> paramDic) {
		String b64Message = (String) GetValue(paramDic, "message");
		if (b64Message == null) {
			return;
		}

		byte[] data = android.util.Base64.decode(b64Message,
				android.util.Base64.DEFAULT);
		String message;
		try {
			message = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CmLog.error(e, "NsCollaboManager.handlePostMessage");
			return;
		}

		String title = null;
		String b64Title = (String) GetValue(paramDic, "title");
		if (b64Title != null && b64Title.length() > 0) {
			data = android.util.Base64.decode(b64Title,
					android.util.Base64.DEFAULT);
			try {
				title = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsCollaboManager.handlePostMessage");
			}
		}
		
		final String messageText = message;
		final String titleText = title;

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				NsCollaboUtils.showAlertMessage(messageText, titleText);
			}
		});
	}

	/**
	 * Passes the "bid" on to the handler; nothing is tracked here.
	 */
	void handleBoothUpdated(Map<String, Object> paramDic) {
		if (m_handler == null) {
			return;
		}

		String bid = (String) GetValue(paramDic, "bid");
		if (bid != null) {
			m_handler.boothUpdated(bid);
		}
	}

	/**
	 * Returns without parsing when no handler is set, so the stored room setting and document
	 * settings stay as they were.
	 */
	void handleSettingChanged(Map<String, Object> paramDic) {
		if (m_handler == null) {
			return;
		}

		synchronized (m_lockObject) {
			m_roomSetting = this.parseRoomSetting((String) GetValue(paramDic, "setting"));
		}
	}

	// 対応しているプロトコルバージョンは 3
	public boolean checkProtocolVersion(int ver) {
		if (ver == 3) {
			m_protocolVersion = ver;
			return true;
		} else {
			m_protocolVersion = -1;
			m_directionVersion = -1;
			return false;
		}
	}

	// directionVersion は 1 以下に対応
	public boolean checkDirectionVersion(int ver) {
		// Any value of 1 or less is accepted, including 0 and negatives. A larger value resets
		// both versions.
		if ((ver <= 1)) {
			m_directionVersion = ver;
			return true;
		} else {
			m_protocolVersion = -1;
			m_directionVersion = -1;
			return false;
		}
	}

	public int protocolVersion() {
		return m_protocolVersion;
	}

	public int directionVersion() {
		return m_directionVersion;
	}

	/**
	 * With the field at -1, every requested version of 0 or more returns false.
	 */
	public boolean isSupportedProtocolVersion(int version) {
		if (m_protocolVersion >= version) {
			return true;
		} else {
			return false;
		}
	}

	// ==============================================
	// ユーザ情報
	// ==============================================
	public static Object GetValue(Map<?, ?> dic, String key) {
		if (dic != null && dic.containsKey(key)) {
			return dic.get(key); 
		}
		return null;
	}

	/**
	 * Bumps the hash first so queued member notices become stale. The mode bar removes old entries
	 * from the last index down so the remaining indices stay valid. Listeners are told only if the
	 * list had entries, and m_existPresenter is reset without a userModeChanged call.
	 */
	void initUserInfoArray() {
		++m_userInfoArrayHash;

		if (m_userInfoArray != null) {
			final NtEditorWindowController editorWindowController = NtEditorWindowController
					.getInstance();
			if (editorWindowController != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						NsCollaboModeViewBase collaboModeViewBase = editorWindowController
								.getCollaboModeBar();
						if (collaboModeViewBase != null) {

							for (int i = m_userInfoArray.size() - 1; i >= 0; i--) {
								collaboModeViewBase.removeUserInfo(
										m_userInfoArray.get(i), i);
							}
							collaboModeViewBase.reloadUserList();
						}
					}
				});
			}
		}

		if (m_userInfoArray == null) {
			m_userInfoArray = new ArrayList<NsCollaboUserInfo>();
		} else {
			int count = m_userInfoArray.size();
			m_userInfoArray.clear();
			if (count > 0) {
				// ユーザ情報がクリアされたことを通知
				fireUpdateCollaboUserInfoEvent();
			}
		}
		m_existPresenter = false;

		if (m_handler != null) {
			m_handler.userPropertyInitialized(null);
		}
	}

	public List<NsCollaboUserInfo> userInfoArray() {
		return m_userInfoArray;
	}

	// see also userInfoArrayIndexByUserId()
	int removeUserInfoByUserId(String userId) {
		for (int index = 0; index < m_userInfoArray.size(); index++) {
			NsCollaboUserInfo info = m_userInfoArray
					.get(index);
			if (userId.equals(info.userId)) {
				m_userInfoArray.remove(index);
				return index;
			}
		}
		return -1;
	}

	// see also removeUserInfoByUserId()
	int userInfoArrayIndexByUserId(String userId) {
		for (int index = 0; index < m_userInfoArray.size(); index++) {
			NsCollaboUserInfo info = m_userInfoArray
					.get(index);
			if (userId.equals(info.userId)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Finds or appends the member (this user at index 0, others at the end), resets its mode to
	 * visitor and rebuilds it from "mode" and "prop". The list is re-sorted when the entry is new
	 * or its mode changed. The mode bar, handler and listeners are then updated.
	 */
	void updateUserInfo(final Map<String, Object> paramDic, boolean withModes,
			boolean withProps) {
		final String userId = (String) GetValue(paramDic, "uid");
		final boolean isMyself = (CmUtils
				.toInt((String) GetValue(paramDic, "self"), 0) == 1);
		final String nickName = decodeNickName(paramDic);

		// A one-element array lets the posted UI task read whether the entry was appended.
		final boolean[] isAppend = new boolean[1];
		boolean modeChanged = false;
		int userIndex = userInfoArrayIndexByUserId(userId);
		isAppend[0] = false;
		NsCollaboUserInfo userInfo;
		int userModeOld = CollaboUserMode.MODE_VISITOR;
		if (userIndex < 0) {
			// append new user
			userInfo = new NsCollaboUserInfo();
			if (isMyself) {
				m_userInfoArray.add(0, userInfo);
				userIndex = 0;
			} else {
				m_userInfoArray.add(userInfo);
				userIndex = m_userInfoArray.size() - 1;
			}
			isAppend[0] = true;
		} else {
			userInfo = m_userInfoArray.get(userIndex);
			userModeOld = userInfo.userMode;
		}
		userInfo.isMyself = isMyself;
		userInfo.userId = userId;
		userInfo.userMode = CollaboUserMode.MODE_VISITOR;
		userInfo.nickName = nickName;
		userInfo.isPrivateLayer = false;
		userInfo.timestamp = (String) GetValue(paramDic, "date");

		userInfo.dcUserId = (String) GetValue(paramDic, "dcid");

		// 板書モード変更時のトーストとルームメッセージ
		int presentModeMsgId = 0;
		boolean presentModeEnabled = false;
		int presentModeMsgForInfo = 0;
		boolean hasPresentMode = false;

		Map<String, Object> modeDic = this.parseString((String) GetValue(paramDic, "mode"));
		Set<String> modeDicKeys = modeDic.keySet();
		String key;
		boolean flag;
		for (Object obj : modeDicKeys) {
			key = (String) obj;
			flag = ("enable".equals((String) GetValue(modeDic, key)));

			if ("owner".equals(key)) {
				if (flag) {
					userInfo.userMode |= CollaboUserMode.MODE_OWNER;
				}
			} else if ("guest".equals(key)) {
				if (flag) {
					userInfo.userMode |= CollaboUserMode.MODE_GUEST;
				}
			} else if ("presenter".equals(key)) {
				if (flag) {
					userInfo.userMode |= CollaboUserMode.MODE_PRESENTER;
				}

				// Presenter changes are detected only when withModes is true. A new presenter
				// always gets messages; a resignation gets them only while the screen is not
				// locked.
				if (withModes) {
					boolean flag2 = ((userModeOld & CollaboUserMode.MODE_PRESENTER) != 0);
					if (flag2 != flag) {
						ScSchoolManager scSchoolManager = ScSchoolManager
								.sharedInstance();

						if (flag) {
							presentModeMsgId = R.string.ToastMsg_Become_Chair_With_Name;
							presentModeMsgForInfo = R.string.ToastMsg_Become_Chair_With_Name_For_Info;
						}
						// 画面ロック中は解除のメッセージを出さない
						else if (!scSchoolManager.screenLocked()) {
							presentModeMsgId = R.string.ToastMsg_Resign_Chair_With_Name;
							presentModeMsgForInfo = R.string.ToastMsg_Resign_Chair_With_Name;
						}

						modeChanged = true;
						presentModeEnabled = flag;
						hasPresentMode = true;
					}
				}
			} else if ("clerk".equals(key)) {
				if (flag) {
					userInfo.userMode |= CollaboUserMode.MODE_CLERK;
				}
			} else if ("speaker".equals(key)) {
				if (flag) {
					userInfo.userMode |= CollaboUserMode.MODE_SPEAKER;
				}
			} else if ("teacher".equals(key)) {
				if (flag) {
					userInfo.userMode |= CollaboUserMode.MODE_SCHOOL_TEACHER;
				}
			}
		}

		Map<String, Object> propDic = this.parseString((String) GetValue(paramDic, "prop"));
		Set<String> propDicKeys = propDic.keySet();
		for (Object obj : propDicKeys) {
			key =(String) obj;

			if ("privateLayer".equals(key)) {
				flag = "true".equals((String) GetValue(propDic, key));
				userInfo.isPrivateLayer = flag;
			} else if ("schoolPersonalStatus".equals(key)) {
				userInfo.schoolPersonalStatus = (String) GetValue(propDic, key);
			}
		}

		final int finalUserIndex;
		
		// Sorting only when the entry is new or its mode bits differ keeps its place for
		// property-only updates.
		if (isAppend[0] || userModeOld != userInfo.userMode) {
			finalUserIndex = this.sortUserInfoArray(userIndex);// Sort
		} else {
			finalUserIndex = userIndex;
		}

		// ui
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		final NsCollaboUserInfo finalUserInfo = userInfo;
		final int finalUserIndexToRun = finalUserIndex;
		final boolean finalIsMyself = isMyself;
		final int finalUserIndex2 = userIndex;
		final boolean finalModeChanged = modeChanged;
		final int finalPresentModeMsgForInfo = presentModeMsgForInfo;
		final boolean finalPresentModeEnabled = presentModeEnabled;
		final int finalPresentModeMsgId = presentModeMsgId;

		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (isAppend[0]) {
						if (collaboModeViewBase != null) {
							collaboModeViewBase.appendUserInfo(finalUserInfo,
									finalUserIndexToRun);
							
							if (!finalIsMyself) {
								// ログインしたユーザのメッセージ
								String infoMsg = CmUtils
										.loadString(R.string.Msg_LoginUser_With_Name)
										.replace("%@", "%s");
								String message = String.format(infoMsg,
										nickName);
								collaboModeViewBase.appendRoomUpdateMessage(
										message, finalUserInfo.timestamp);
							}
						}

						NsCollaboSettings collaboSettings = getCollaboSettings();
						if (collaboSettings != null) {
							collaboSettings.addNickName(nickName, userId,
									m_roomId);

							if ((finalUserInfo.userMode & CollaboUserMode.MODE_OWNER) != 0) {
								collaboSettings.setOwnerNickName(nickName);
							}
						}
					} else {
						if (collaboModeViewBase != null) {
							collaboModeViewBase.updateUserInfo(finalUserInfo,
									finalUserIndexToRun, finalUserIndex2);

							if (finalModeChanged) {
								{
									if (finalPresentModeMsgForInfo != 0) {
										String infoMsg = CmUtils
												.loadString(
														finalPresentModeMsgForInfo)
												.replace("%@", "%s");
										String message = String.format(
												infoMsg, nickName);
										collaboModeViewBase
												.appendRoomUpdateMessage(message,
														finalUserInfo.timestamp);
									}

									// 他のユーザの板書モード変更をトースト表示
									{
										if (finalIsMyself) {
										} else {
											// Toasts are shown only for other members: always when
											// they become presenter, and on resignation only when
											// this user is not the presenter.
											if (finalPresentModeEnabled
													|| !isPresenter()) {
												final String toastText;
												
												if (finalPresentModeMsgId != 0) {
													toastText = CmUtils
															.loadString(finalPresentModeMsgId);
												} else {
													toastText = null;
												}

												if (toastText != null) {
													NsCollaboProgressView.toast(
															String.format(
																toastText
																		.replace(
																				"%@",
																				"%s"),
																nickName));
												}
											}
										}
									}
								}
							}
						}
					}

					if (collaboModeViewBase != null && finalIsMyself) {
						collaboModeViewBase.updateModeArea();
					}
				}
			});
		}

		// Recomputed only when a presenter change was seen, which may notify the handler.
		if (hasPresentMode) {
			updateExistPresenter();

			if (editorViewController != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
								.getCollaboModeBar();
						if (collaboModeViewBase != null) {
							// Logo部分の更新
							collaboModeViewBase.updateStatusBtn();
						}
					}
				});
			}
		}

		// handler
		if (withProps && m_handler != null) {
			// With no properties the handler still gets one call with empty key and value.
			if (propDic == null || propDic.size() == 0) {
				m_handler.userPropertyChanged(userInfo, "", "");
			} else {
				Set<String> propKeys = propDic.keySet();
				for (Object obj2 : propKeys) {
					final String propKey =(String) obj2;
					final String propValue = (String) GetValue(propDic,
							propKey);
					m_handler.userPropertyChanged(userInfo, propKey, propValue);
				}
			}
		}

		fireUpdateCollaboUserInfoEvent();

		final NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
				.getCollaboModeBar();
		if (collaboModeViewBase != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					collaboModeViewBase.updateSchoolEditLayerBtn();
				}
			});
		}
	}

	// index のユーザをモードに応じた位置へ移動し、移動後の位置を返す
	int sortUserInfoArray(int index) {
		if (index == 0) {
			return index;
		}

		NsCollaboUserInfo info = m_userInfoArray.get(index);
		final int userMode = info.userMode;
		int index2 = index;
		if ((userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
			m_userInfoArray.remove(index);
			NsCollaboUserInfo owner = m_userInfoArray.get(0);
			if (owner.isMyself) {
				index2 = 1;
				m_userInfoArray.add(1, info);
			} else {
				index2 = 0;
				m_userInfoArray.add(0, info);
			}
		} else if ((userMode & CollaboUserMode.MODE_CLERK) != 0) {
			// An owner clerk rises above plain clerks but stays below this user, presenters and
			// other owner clerks.
			if ((userMode & CollaboUserMode.MODE_OWNER) != 0) {
				index2 = index;
				// 上へ
				for (int i = index; i > 0; i--) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i - 1);
					if (obj.isMyself) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_CLERK) != 0
							&& (obj.userMode & CollaboUserMode.MODE_OWNER) != 0) {
						break;
					}
					index2--;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
				}
				return index2;
			} else {
				index2 = index;
				// 上へ
				for (int i = index; i > 0; i--) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i - 1);
					if (obj.isMyself) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_CLERK) != 0) {
						break;
					}
					index2--;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
					return index2;
				}
				// Moving down, a plain clerk passes owner clerks and stops at the first other
				// clerk, speaker or visitor.
				index2 = index;
				// 下へ
				for (int i = index; i < m_userInfoArray.size() - 1; i++) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i + 1);
					if (((obj.userMode & CollaboUserMode.MODE_CLERK) != 0 && (obj.userMode & CollaboUserMode.MODE_OWNER) == 0)
							|| (obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0
							|| isVisitor(obj.userMode)) {
						break;
					}
					index2++;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
				}
				return index2;
			}
		} else if ((userMode & CollaboUserMode.MODE_SPEAKER) != 0) {
			// Owner speakers sit below every clerk and above other speakers.
			if ((userMode & CollaboUserMode.MODE_OWNER) != 0) {
				index2 = index;
				// 上へ
				for (int i = index; i > 0; i--) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i - 1);
					if (obj.isMyself) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_CLERK) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0
							&& (obj.userMode & CollaboUserMode.MODE_OWNER) != 0) {
						break;
					}
					index2--;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
					return index2;
				}
				index2 = index;
				// 下へ
				for (int i = index; i < m_userInfoArray.size() - 1; i++) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i + 1);
					if (((obj.userMode & CollaboUserMode.MODE_CLERK) == 0 && (obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0)
							|| isVisitor(obj.userMode)) {
						break;
					}
					index2++;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
				}
				return index2;
			} else if ((userMode & CollaboUserMode.MODE_GUEST) == 0) {
				index2 = index;
				// 上へ
				for (int i = index; i > 0; i--) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i - 1);
					if (obj.isMyself) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_CLERK) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0
							&& (obj.userMode & CollaboUserMode.MODE_OWNER) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0
							&& (obj.userMode & CollaboUserMode.MODE_GUEST) == 0) {
						break;
					}
					index2--;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
					return index2;
				}
				index2 = index;
				// 下へ
				for (int i = index; i < m_userInfoArray.size() - 1; i++) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i + 1);
					if (((obj.userMode & CollaboUserMode.MODE_CLERK) == 0
							&& (obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0
							&& (obj.userMode & CollaboUserMode.MODE_OWNER) == 0)
							|| isVisitor(obj.userMode)) {
						break;
					}
					index2++;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
				}
				return index2;
			} else {
				index2 = index;
				// 上へ
				for (int i = index; i > 0; i--) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i - 1);
					if (obj.isMyself) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_CLERK) != 0) {
						break;
					}
					if ((obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0) {
						break;
					}
					index2--;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
					return index2;
				}
				index2 = index;
				// 下へ
				for (int i = index; i < m_userInfoArray.size() - 1; i++) {
					NsCollaboUserInfo obj = m_userInfoArray.get(i + 1);
					if ((obj.userMode & CollaboUserMode.MODE_CLERK) == 0
							&& (obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0
							&& (obj.userMode & CollaboUserMode.MODE_GUEST) != 0) {
						break;
					}
					if (isVisitor(obj.userMode)) {
						break;
					}
					index2++;
				}
				if (index2 != index) {
					m_userInfoArray.remove(index);
					m_userInfoArray.add(index2, info);
				}
				return index2;
			}
		} else if ((userMode & CollaboUserMode.MODE_GUEST) != 0) {
			index2 = index;
			// 下へ
			for (int i = index; i < m_userInfoArray.size() - 1; i++) {
				NsCollaboUserInfo obj = m_userInfoArray.get(i + 1);
				if (isVisitor(obj.userMode)
						&& (obj.userMode & CollaboUserMode.MODE_GUEST) != 0) {
					break;
				}
				index2++;
			}
			if (index2 != index) {
				m_userInfoArray.remove(index);
				m_userInfoArray.add(index2, info);
			}
			return index2;
		} else {
			// A plain visitor rises above guest visitors but stays below any presenter, clerk,
			// speaker or other plain visitor.
			index2 = index;
			// 上へ
			for (int i = index; i > 0; i--) {
				NsCollaboUserInfo obj = m_userInfoArray.get(i - 1);
				if (obj.isMyself) {
					break;
				}
				if ((obj.userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
					break;
				}
				if ((obj.userMode & CollaboUserMode.MODE_CLERK) != 0) {
					break;
				}
				if ((obj.userMode & CollaboUserMode.MODE_SPEAKER) != 0) {
					break;
				}
				if (isVisitor(obj.userMode)
						&& (obj.userMode & CollaboUserMode.MODE_GUEST) == 0) {
					break;
				}
				index2--;
			}
			if (index2 != index) {
				m_userInfoArray.remove(index);
				m_userInfoArray.add(index2, info);
				return index2;
			}
			index2 = index;
			// 下へ
			for (int i = index; i < m_userInfoArray.size() - 1; i++) {
				NsCollaboUserInfo obj = m_userInfoArray.get(i + 1);
				if (isVisitor(obj.userMode)) {
					break;
				}
				index2++;
			}
			if (index2 != index) {
				m_userInfoArray.remove(index);
				m_userInfoArray.add(index2, info);
			}
			return index2;
		}
		return index2;
	}

	/**
	 * An unknown user id is ignored. The removed entry keeps its data, gets the logout time, and
	 * is passed to the handler and the mode bar with its old index.
	 */
	void roomUpdateByUserLogout(Map<String, Object> paramDic) {
		final String userId = (String) GetValue(paramDic, "uid");
		final int userIndex = userInfoArrayIndexByUserId(userId);
		if (userIndex < 0) {
			return;
		}

		final NsCollaboUserInfo userInfo = m_userInfoArray.get(userIndex);
		if (userId.equals(userInfo.userId) == false) {
			return;
		}

		m_userInfoArray.remove(userIndex);
		userInfo.timestamp = (String) GetValue(paramDic, "date");

		updateExistPresenter();

		if (m_handler != null) {
			m_handler.userPropertyInitialized(userInfo);
		}

		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (collaboModeViewBase != null) {
						collaboModeViewBase.removeUserInfo(userInfo, userIndex);

						if (!userInfo.isMyself) {
							// ログアウトしたユーザのメッセージ
							String infoMsg = CmUtils
									.loadString(R.string.Msg_LogoutUser_With_Name)
									.replace("%@", "%s");
							String message = String.format(infoMsg,
									userInfo.nickName);
							collaboModeViewBase.appendRoomUpdateMessage(
									message, userInfo.timestamp);
						}
					}
				}
			});
		}

		fireUpdateCollaboUserInfoEvent();
	}

	/**
	 * "name" is Base64 UTF-8 text. A missing name, or one that fails to decode, becomes "".
	 */
	String decodeNickName(Map<String, Object> paramDic) {
		String nickName = (String) GetValue(paramDic, "name");
		if (nickName != null && nickName.length() > 0) {
			byte[] data = android.util.Base64.decode(nickName,
					android.util.Base64.DEFAULT);
			try {
				nickName = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsCollaboManager.decodeNickname");
				nickName = null;
			}
		}

		if (nickName == null) {
			return "";
		}
		return nickName;
	}

	/**
	 * One instance is reused for every token. parse clears both fields first, so a failed parse
	 * leaves them null.
	 */
	class KeyValue {
		Pattern pattern = Pattern.compile("=");
		String key;
		String value;

		void clear() {
			key = null;
			value = null;
		}

		boolean parse(String text) {
			this.clear();

			boolean ret = false;
			// split drops trailing empty strings, so "a=" gives one item and is rejected; "a=b=c"
			// gives three and is rejected too.
			String[] items = this.pattern.split(text);
			if (items != null && items.length == 2) {
				key = items[0];
				value = items[1];
				ret = true;
			}
			return ret;
		}
	}

	// "key=value,key=value" 形式の文字列を Map にする
	Map<String, Object> parseString(String src) {
		Map<String, Object> dst = new HashMap<String, Object>();

		StringTokenizer st = new StringTokenizer(src, ",");
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			int separator = item.indexOf("=");
			if (separator < 0) {
				continue;
			}

			dst.put(item.substring(0, separator), item.substring(separator + 1));
		}

		return dst;
	}

	/**
	 * The handler is notified only when the result differs from the stored flag.
	 */
	void updateExistPresenter() {
		synchronized (m_lockObject) {
			boolean existPresenter = false;

			NsCollaboUserInfo userInfo;
			int userMode;
			Iterator<NsCollaboUserInfo> it = m_userInfoArray.iterator();
			while (it.hasNext()) {
				userInfo = it.next();
				userMode = userInfo.userMode;
				if (!((userMode & CollaboUserMode.MODE_PRESENTER) != 0)) {
					continue;
				}

				existPresenter = true;
				break;
			}

			if (m_existPresenter != existPresenter) {
				m_existPresenter = existPresenter;
				if (m_handler != null) {
					m_handler.userModeChanged(m_userMode, m_existPresenter);
				}
			}
		}
	}

	/**
	 * Returns the first member with the presenter bit in list order, or null when there is none or
	 * the list was never created.
	 */
	public NsCollaboUserInfo presenterUserInfo() {
		if (m_userInfoArray != null) {
			synchronized (m_userInfoArray) {
				Iterator<NsCollaboUserInfo> it = m_userInfoArray.iterator();
				NsCollaboUserInfo userInfo;
				int userMode;
				while (it.hasNext()) {
					userInfo = it.next();
					userMode = userInfo.userMode;
					if ((userMode & CollaboUserMode.MODE_PRESENTER) != 0) {
						return userInfo;
					}
				}
			}
		}
		return null;
	}

	// ==============================================
	// チャットモデル配列
	// ==============================================
	void initChatModelArray() {
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController == null) {
			return;
		}
		List<?> modelArray = editorViewController.getMainSheet().getChatData();
		if (modelArray == null) {
			m_chatModelArray = new ArrayList<Object>();
		} else {
			m_chatModelArray = new ArrayList<Object>(modelArray);
		}

		if (m_chatModelArray.size() > 0) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					NsCollaboModeViewBase collaboModeViewBase = NsCollaboManager.this
							.getCollaboModeBar();
					if (collaboModeViewBase != null) {
						// チャット履歴ボタンの表示
						collaboModeViewBase
								.showChatHistoryButton(m_chatModelArray.size());
					}
				}
			});
		}
	}

	/**
	 * After this, appendChatModel returns -1 until initChatModelArray runs again.
	 */
	void releaseChatModelArray() {
		m_chatModelArray = null;
	}

	public List<Object> chatModelArray() {
		return m_chatModelArray;
	}

	/**
	 * Returns the new model's index, or -1 when the list, editor or note is missing. indexOf
	 * returns the first equal element, so a model equal to an earlier one reports that earlier
	 * index.
	 */
	public int appendChatModel(TextModel textModel) {
		if (m_chatModelArray == null) {
			return -1;
		}
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController == null) {
			return -1;
		}
		NtNoteController ntNoteController = editorViewController.getMainSheet();
		if (ntNoteController == null) {
			return -1;
		}
		m_chatModelArray.add(textModel);
		ntNoteController.setChatData(m_chatModelArray);

		return m_chatModelArray.indexOf((Object) textModel);
	}

	// ==============================================
	// 配布
	// ==============================================
	public void clearDistributeCommandInfo() {
		this.setDistributeCommandInfo(null, null, null, null);
	}

	public void setDistributeCommandInfo(NtCommand bgDistributeCommand,
			String[] distributeAddressArray, String distributePackage,
			String distributeClass) {
		m_distributeCommand = bgDistributeCommand;
		m_distributeAddressArray = distributeAddressArray;
		m_distributePackage = distributePackage;
		m_distributeClass = distributeClass;
	}

	/**
	 * Returns null unless a command is set; the other three values may be null in the map.
	 */
	public Map<String, Object> getDistributeCommandInfo() {
		if (m_distributeCommand == null) {
			return null;
		}

		Map<String, Object> dic = new HashMap<String, Object>() {
			{
				put("distributeCommand", m_distributeCommand);
				put("distributeAddressArray", m_distributeAddressArray);
				put("distributePackage", m_distributePackage);
				put("distributeClass", m_distributeClass);
			}
		};
		return dic;
	}

	public void setSecureRoomPassword(String pw) {
		m_secureRoomPassword = pw;
	}

	public String getSecureRoomPassword() {
		return m_secureRoomPassword;
	}

	/**
	 * Forwards the device id to the handler, if one is set.
	 */
	public void deviceIdInitialized(String deviceId) {
		if (m_handler != null) {
			m_handler.deviceIdInitialized(deviceId);
		}
	}

	// NsCollaboSettings の値を参照する
	public boolean allowToJoinNote() {
		NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			if (editorViewController.getDocument() != null) {
				NsCollaboSettings collaboSettings = (NsCollaboSettings) editorViewController
						.getDocument().getDocumentSettingsForType(
								"MMJNsShareSettings");
				return collaboSettings.allowToJoinNote();
			}
		}
		return true;
	}

	/**
	 * Unlike joining, page operations default to false when there is no editor or document.
	 */
	public boolean allowToOperationPage() {
		NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null) {
			if (editorViewController.getDocument() != null) {
				NsCollaboSettings collaboSettings = (NsCollaboSettings) editorViewController
						.getDocument().getDocumentSettingsForType(
								"MMJNsShareSettings");
				return collaboSettings.allowToOperationPage();
			}
		}
		return false;
	}

	/**
	 * Teachers and offline edit mode always allow edits. While sharing, the document's share
	 * setting decides; in every other case edits are allowed.
	 */
	public boolean allowToEditOthersWritings() {
		if (ScSchoolManager.sharedInstance().isTeacher()) {
			return true;
		}

		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null
				&& editorViewController.getMainSheet().isOfflineEditMode()) {
			// オフライン編集モードの場合は常に可
			return true;
		}

		if (editorViewController != null
				&& editorViewController.getDocument() != null) {
			if (isCollabo()) {
				NsCollaboSettings collaboSettings = (NsCollaboSettings) editorViewController
						.getDocument().getDocumentSettingsForType(
								"MMJNsShareSettings");
				return collaboSettings.allowToEditOthersWritings();
			}
		}
		return true;
	}

	// Base64 化された JSON のルーム設定を解析し、ドキュメントの共有設定へ反映する
	Map<String, Object> parseRoomSetting(String roomSettingBase64) {
		Map<String, Object> retDic = new HashMap<String, Object>();

		String pars = null;
		if (roomSettingBase64 != null) {
			byte[] data = android.util.Base64.decode(roomSettingBase64,
					android.util.Base64.DEFAULT);
			try {
				pars = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "NsCollaboManager.parseRoomSetting");
				pars = null;
			}

			if (pars != null) {
				List<Object> settingList = null;
				try {
					// The array is wrapped under "roomSettingList" in an object so it can be
					// turned into a map first.
					JSONObject job = new JSONObject("{\"roomSettingList\":"
							+ pars + "}");
					Map<String, Object> map = CmJson.createMapFromJson(job);
					if (map != null) {
						settingList = (List<Object>) NsCollaboUtils.GetValue(
								map, "roomSettingList");
					}

					CmLog.debug("[MMJNsCollaboManager]parseRoomSetting JSON=\n%s",
							pars);

				} catch (Exception e) {
					CmLog.error(e, "MMJNsCollaboManager#parseRoomSetting Failed!");
				}

				Map<String, Object> item;
				if (settingList != null) {
					final String SETTING_KEY1 = "#ClassRoom";
					int length = settingList.size();
					for (int i = 0; i < length; i++) {
						item = null;
						try {
							item = (Map<String, Object>) settingList.get(i);
						} catch (Exception ex) {
							item = null;
						}
						if (item == null) {
							continue;
						}
						String key1 = (String) GetValue(item, "key1");
						if (SETTING_KEY1.equals(key1)) {
							String key2 = (String) GetValue(item, "key2");
							Object value = GetValue(item, "value");
							if (key2 != null && value != null) {
								retDic.put(key2, value);
							}
						}
					}// loop
				}// if
			}// if
		}// if

		// Writes the results into the document's share settings, using defaults for missing keys:
		// join true, page operations false, editing others' writing true. Only changed values are
		// written. A non-teacher also gets the page command refreshed or an edit-permission event
		// sent down the note.
		final NtEditorWindowController editorViewController = NtEditorWindowController
				.getInstance();
		if (editorViewController != null
				&& editorViewController.getDocument() != null) {

			final NsCollaboSettings collaboSettings = (NsCollaboSettings) editorViewController
					.getDocument().getDocumentSettingsForType(
							"MMJNsShareSettings");
			if (collaboSettings != null) {
				boolean enable;
				// ノートへの参加の許可
				boolean allowToJoinNote = getBoolValueWithRoomSetting(retDic,
						"allowToJoinNote", true);
				if (allowToJoinNote != collaboSettings.allowToJoinNote()) {
					collaboSettings.setAllowToJoinNote(allowToJoinNote);
				}

				// ページ操作の許可
				boolean allowToOpePage = getBoolValueWithRoomSetting(retDic,
						"allowToOpePage", false);
				if (allowToOpePage != collaboSettings.allowToOperationPage()) {
					collaboSettings.setAllowToOperationPage(allowToOpePage);
					// 先生の場合はコマンド状態を更新しない
					if (!ScSchoolManager.sharedInstance().isTeacher()) {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								// 新規ページコマンドの有効・無効を更新
								NtCommandManager commandManager = editorViewController
										.getCommandManager();
								if (commandManager != null) {
									commandManager
											.enableCommand(
													NtCommand.CMD_NEW_PAGE,
													NtCommandManager.Grayout.AUTO);
								}
							}
						});
					}
				}

				// 他の人の書き込みに対する修正
				enable = getBoolValueWithRoomSetting(retDic,
						"allowToEditOths", true);
				if (enable != collaboSettings.allowToEditOthersWritings()) {
					collaboSettings.setAllowToEditOthersWritings(enable);
					// 先生の場合は通知しない
					if (!ScSchoolManager.sharedInstance().isTeacher()) {
						final boolean allowToEditOthersWritings = enable;
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								NtNoteController ntNoteController = editorViewController
										.getMainSheet();
								// テキストモードの場合はセレクトモードに変更.
								if (ntNoteController.getNoteMode() == NtNoteController.NoteMode.TEXT) {
									editorViewController
											.changeToSelectModeIfNoteSelectMode();
								}

								// ルーム設定の変更を通知
								NsRoomSettingChangedEventContext context = new NsRoomSettingChangedEventContext();
								context.allowToEditOthersWritings = allowToEditOthersWritings;
								ntNoteController.broadcastEventToDescendent(context, false);
							}
						});
					}
				}
			}
		}

		return retDic;
	}

	/**
	 * The map from the latest login or SettingChanged; null before any login.
	 */
	public Map<String, Object> getRoomSetting() {
		return m_roomSetting;
	}

	/**
	 * Boolean.parseBoolean does not throw and gives true only for "true" in any letter case. So a
	 * present value such as "yes" yields false even when the default is true.
	 */
	public static boolean getBoolValueWithRoomSetting(
			Map<String, Object> roomSetting, String key2, boolean defValue) {
		String value = getStringValueWithRoomSetting(roomSetting, key2,
				(defValue) ? "true" : "false");
		boolean enabled;
		try {
			enabled = Boolean.parseBoolean(value);
		} catch (Exception e) {
			enabled = defValue;
		}
		return enabled;
	}

	/**
	 * A null map or missing key gives the default; a present value is cast to String.
	 */
	public static String getStringValueWithRoomSetting(
			Map<String, Object> roomSetting, String key2, String defValue) {
		String value = defValue;
		if (roomSetting != null) {
			String defValue2 = value;
			String value2 = (String) GetValue(roomSetting, key2);
			if (value2 != null) {
				value = value2;
			} else {
				value = defValue2;
			}
		}
		return value;
	}

	/**
	 * List form of getBoolValueWithRoomSetting; it also turns any present value other than "true"
	 * into false.
	 */
	public static boolean getBoolValueWithRoomSettingList(
			List<Object> roomSettingList, String key2, boolean defValue) {
		String value = getStringValueWithRoomSettingList(roomSettingList, key2, (defValue) ? "true" : "false");
		boolean enabled;
		try {
			enabled = Boolean.parseBoolean(value);
		} catch (Exception e) {
			enabled = defValue;
		}
		return enabled;
	}

	/**
	 * Uses the first entry whose key2 matches, without checking key1, and returns its "value" or
	 * the default.
	 */
	public static String getStringValueWithRoomSettingList(List<Object> roomSettingList, String key2, String defValue) {
		String value = defValue;
		if (roomSettingList != null && key2 != null) {
			for (Iterator<Object> settingIterator = roomSettingList.iterator(); settingIterator.hasNext();) {
				Map<String, Object> roomSetting = (Map<String, Object>) settingIterator.next();
				if (roomSetting != null && key2.equals((String) GetValue(roomSetting, "key2"))) {
					value = getStringValueWithRoomSetting(roomSetting, "value", defValue);
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Stores true or false as the strings "true" and "false".
	 */
	public static List<Object> setBoolValueRoomSettingList(
			List<Object> roomSettingList, String key2, boolean value) {
		return setStringValueRoomSettingList(roomSettingList, key2,(value) ? "true" : "false");
	}

	/**
	 * Updates the first entry with a matching key2, or appends a new one; either way key1 is set
	 * to "#ClassRoom". A null list becomes a new list, and a null key2 returns the list unchanged,
	 * which may be null.
	 */
	public static List<Object> setStringValueRoomSettingList(
			List<Object> roomSettingList, String key2, String value) {
		if (key2 == null) {
			return roomSettingList;
		}

		if (roomSettingList == null) {
			roomSettingList = new ArrayList<Object>();
		}

		Map<String, Object> roomSetting = null;
		for (Object item : roomSettingList) {
			Map<String, Object> json = (Map<String, Object>) item;
			if (json != null && key2.equals((String) GetValue(json, "key2"))) {
				roomSetting = json;
				break;
			}
		}

		if (roomSetting == null) {
			roomSetting = new HashMap<String, Object>();
			roomSettingList.add(roomSetting);
		}

		roomSetting.put("key1", "#ClassRoom");
		roomSetting.put("key2", key2);
		roomSetting.put("value", value);
		return roomSettingList;
	}

	/**
	 * Shows a debug alert with the room id and the attached booth ids, copied while holding the
	 * booth lock.
	 */
	void handleDevRoomInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("[接続中のroomID]\n");
		builder.append(m_roomId);
		builder.append("[接続中のboothID]\n");
		synchronized (m_attachBoothSet) {
			Iterator<String> iterator = m_attachBoothSet.iterator();
			while (iterator.hasNext()) {
				String boothId = iterator.next();
				builder.append(boothId);
				builder.append("\n");
			}
		}
		NsCollaboUtils.showAlertMessage(builder.toString());
	}

	// 授業用のユーザーモードを更新して通知する
	public void updateSchoolUserMode() {
		m_schoolUserMode = this.collaboUserMode();
		if (m_handler != null) {
			m_handler.schoolUserModeChanged(m_schoolUserMode, m_existPresenter);
		}
	}

	/**
	 * Only one hide timer runs per key. It is stored under the key so showProgressView can cancel
	 * it. After 500 ms it removes itself and hides the toast on the UI thread.
	 */
	private void hideProgressViewForKeyDelay(final String key) {
		Object o = GetValue(m_progressViewHideTimerDic, key);
		if (o != null) {
			// すでに削除予定のタイマーが動いている場合はスキップ.
			return;
		}

		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				m_progressViewHideTimerDic.remove(key);
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						hideProgressViewForKey(key);
					}
				});
			}
		};

		timer.schedule(timerTask, 500);
		m_progressViewHideTimerDic.put(key, timer);
	}

	// 送信解析：1秒ごとに送信回数を集計する
	private void startAnalysis() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				m_analysisStartTime = new Date();
				m_analysisPostDirectionCount = 0;

				m_analysisTimer = new Timer();
				TimerTask analysisTimerTask = new TimerTask() {
					@Override
					public void run() {
						onAnalysisTimer();
					}
				};
				m_analysisTimer.schedule(analysisTimerTask, 1000, 1000);
			}
		});
	}

	// 送信解析の停止
	private void endAnalysis() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {

				if (m_analysisTimer != null) {
					m_analysisTimer.cancel();
					m_analysisTimer = null;
				}
			}
		});
	}

	// 送信解析：送信回数をカウント
	private void analysis() {
		Timer analysisTimer = m_analysisTimer;
		if (analysisTimer == null) {
			return;
		}

		synchronized (analysisTimer) {
			++m_analysisPostDirectionCount;
		}
	}

	// 送信解析：集計結果を通知
	private void onAnalysisTimer() {
		if (m_analysisTimer == null) {
			return;
		}

		int postDirectionCount;
		Date startTime;
		Date endTime = new Date();

		synchronized (m_analysisTimer) {
			postDirectionCount = m_analysisPostDirectionCount;
			m_analysisPostDirectionCount = 0;

			startTime = m_analysisStartTime;
			m_analysisStartTime = endTime;
		}

		if (m_handler != null) {
			m_handler.postDirectionAnalysis(postDirectionCount, startTime,
					endTime);
		}
	}

	
	/**
	 * The edit area visibility is read before parsing so the update can compare old and new. The
	 * school user mode is then refreshed and sent to the handler.
	 */
	private void handleMode2Changed(Map<String, Object> paramDic) {
		ScSchoolManager scSchoolManager = ScSchoolManager.sharedInstance();
		boolean oldCanShowEditAreaView = scSchoolManager
				.canShowEditAreaView();

		scSchoolManager.parseMode2Info(paramDic);
		
		scSchoolManager.updateEditAreaView(oldCanShowEditAreaView);
		scSchoolManager.updateDeadlineInfoViewStatus();
		
		this.updateSchoolUserMode();
	}

	/**
	 * Parses the score list and refreshes the score view; no state is kept here.
	 */
	private void handleScoreChanged(Map<String, Object> paramDic) {
		ScSchoolManager scSchoolManager = ScSchoolManager.sharedInstance();
		scSchoolManager.parseScoreList(paramDic);
		scSchoolManager.updateScoreInfoViewStatus();
	}

	// 手動開始の要求（isCancel が true の場合は -3 を送る）
	public void changeMode2Start(final boolean isCancel) {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}

		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						if (isCancel) {
							m_collaboSocket
									.postCommandChangeMode2("manualStartTime:-3");
						} else {
							m_collaboSocket
									.postCommandChangeMode2("manualStartTime:-2");
						}
					}
				}
			}
		});
	}

	// 手動終了の要求
	public void changeMode2End() {
		if (m_connectStatus != ConnectStatus.ONLINE) {
			return;
		}

		runOnBackground(new SafeRunnable() {
			@Override
			public void doit() {
				synchronized (m_lockObject) {
					if (m_collaboSocket != null) {
						m_collaboSocket
								.postCommandChangeMode2("manualEndTime:-2");
					}
				}
			}
		});
	}

	/**
	 * True when none of the presenter, clerk or speaker bits is set; owner and guest bits do not
	 * count. Example: OWNER|VISITOR = 3 is a visitor, and VISITOR|SPEAKER = 9 is not.
	 */
	boolean isVisitor(int userMode) {
		if ((userMode & CollaboUserMode.MODE_PRESENTER) == 0
				&& (userMode & CollaboUserMode.MODE_CLERK) == 0
				&& (userMode & CollaboUserMode.MODE_SPEAKER) == 0) {
			return true;
		} else {
			return false;
		}
	}
}
