/*
 * Carries collaboration directions both ways for one open document and also manages booth
 * subscriptions, shared viewing positions and mode changes. Outgoing directions are wrapped in a
 * versioned model and serialized. Non-disposable ones are stored in the document settings until a
 * post succeeds, and every post runs on the send invoker. Incoming bytes are checked and unwrapped
 * on the receive invoker, then batched by target handler and booth and handed to the registered
 * handler, and receiving stays paused until the handler reports completion. A booth counts as
 * attached only after the attach reply carries the request number that was stored for it;
 * directions for unattached booths are dropped. The constructor registers this instance as the
 * collaboration manager's handler, and dispose unregisters it and waits for the receive invoker to
 * shut down.
 */
package com.zenvitec.ns.direction;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.RectF;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmBackgroundTaskManager;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ErrorInfo;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.forSchool.task.ScCollaboBgTaskForReflectOfflineEdit;
import com.zenvitec.forSchool.ui.ScMonitorList;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboHandler;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboSettingsSendingDataHandle;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskForReceiveAllData;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.flexible.FxManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the collaboration handler, the receive invoker's delegate and the anomaly detectors'
 * delegate, so most public methods below are callbacks from those objects rather than calls from
 * the editor.
 */
public class NsDirectionManager
        implements
            INsCollaboHandler,
            INsInvokerDelegate,
            INsDirectionObserver,
            NsSendingAnomalyDetector.IDelegate {
    public static final long MMJNS_DIRECTION_MANAGER_RECEIVE_OPERATION_TIMEOUT = 1000;
    /**
     * Milliseconds between presenter position broadcasts while scrolling; viewingPositonChanged
     * compares it with the gap since the last send.
     */
    public static final int MMJNS_DIRECTION_MANAGER_PRESENTER_SEND_INTERVAL = 250;
    /**
     * Milliseconds, used both as the initial delay and period of the follow-presenter Timer and as
     * the minimum gap before userPropertyChanged follows at once.
     */
    public static final int MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL = 250;

    /**
     * Model type, version and property keys of the envelope that wraps every direction;
     * makeDirectionData writes them and extractDirectionData rejects data whose type or version
     * differs.
     */
    class ModelDef {
        public static final String MMJNS_MODELTYPE_DIRECTION = "direction";
        public static final int MMJNS_MODELPROPVALUE_DIRECTION_VERSION_LATEST = 1;
        public static final String MMJNS_MODELPROP_DIRECTION_TARGET = "target";
        public static final String MMJNS_MODELPROP_DIRECTION_DATA = "data";
    }

    NtDocument m_document = null;

    /**
     * Monitor for the handler map, the pending received batch and the reset of mDirectionAwaiter,
     * so queuing, dispatching and handler registration do not interleave.
     */
    final Object m_directionHandlerLock = new Object();
    /**
     * Handlers keyed by getDirectionHandlerID; registering a second handler with the same ID
     * replaces the first. dispose sets the map to null, after which registration is ignored and
     * batches find no handler.
     */
    HashMap<String , INsDirectionHandler> m_directionHandlers;
    NsSendInvoker m_sendInvoker;
    NsRecvInvoker m_receiveInvoker;
    int m_pauseDispaching;
    /**
     * True from the moment a batch is handed to a handler until its completion callback runs;
     * while it is true the receive invoker is paused.
     */
    boolean m_waitingForHandler;
    /**
     * Directions received but not yet dispatched, all for one target handler and one booth; it is
     * null rather than empty when nothing is pending.
     */
    ArrayList<NsReceivedDirection> m_receivedDirections;
    /**
     * Target handler and booth of the previously received direction; a new direction that differs
     * in either one forces the pending batch to be dispatched first.
     */
    String m_lastHandlerID;
    String m_lastBoothID;
    /**
     * Maps the event ID returned by postDirection to the settings handle of a non-disposable
     * direction, so collaboPostDirectionResult can remove the stored copy once the post succeeds.
     */
    final HashMap<String , Object> m_sendingDataTable = new HashMap<>();
    /**
     * Booth ID to the request number of an attach still waiting for its reply; an entry moves into
     * m_attachedBoothSet only in collaboBoothAttached, and only when the numbers match.
     */
    HashMap<String , String> m_attachBoothRequestingDic;
    /**
     * Booths whose attach has been confirmed; this set is also the monitor that guards both booth
     * collections.
     */
    HashSet<String> m_attachedBoothSet;

//---------------------------------------------------- 現在の表示位置
    String m_myViewingPage;
    /**
     * Last viewing position this device broadcast (page, rect, zoom). A null page means nothing
     * has been sent since follow mode was turned off, and onUserModeChanged uses it as that
     * marker.
     */
    RectF m_myViewingRect;
    float m_myViewingScale;
    /**
     * Time in milliseconds of the last broadcast, used to throttle sends while scrolling.
     */
    long m_lastMyViewingSentDate;

    /**
     * User ID whose personal layer is currently featured; it is set once the viewingLayer property
     * has been sent, and it stops the same user from being sent again.
     */
    String m_featuredDcUserId = null;

//---------------------------------------------------- 発表者の位置
    final Object m_presentersViewingInfoLock  = new Object();
    /**
     * Presenter's last reported page, rect and zoom, written in userPropertyChanged and read by
     * followPresenter; the lock above guards them together with the changed flag.
     */
    String m_presentersViewingPage;
    RectF m_presentersViewingRect;
    float m_presentersViewingScale;
    /**
     * Set when a new presenter position arrives or a follow attempt has to be retried;
     * followPresenter clears it before moving the view, so each position is applied once unless
     * the move fails.
     */
    boolean m_presentersViewingPositionChanged;
    /**
     * Non-null only while this device follows the presenter; created in collaboModeChanged or
     * onUserModeChanged and cancelled when following stops or on dispose.
     */
    Timer m_followPresenterTimer;
    long m_lastFollowPresenterDate;

    /**
     * Weak references keep finished background tasks from being held by this manager; all access
     * goes through the synchronized getter and setter.
     */
    WeakReference<NsCollaboBgTaskForReceiveAllData> m_bgTaskForReceiveAllData;
    Object m_bgTaskForReceiveAllDataLock = new Object();

    /**
     * Created in dispose just before the receive invoker is disposed and counted down in
     * onInvokerDisposed, which lets dispose wait for the shutdown.
     */
    CountDownLatch mDisposalAwaiter = null;

    WeakReference<ScCollaboBgTaskForReflectOfflineEdit> m_bgTaskForReflectOfflineEdit;
    Object m_bgTaskForReflectOfflineEditLock = new Object();

    /**
     * Held while a booth is pre-detached and its detach is queued, and while an incoming direction
     * is checked and queued, so these two sequences cannot interleave.
     */
    private final Object mDetachBoothLock = new Object();

    private CmEventListener<NsUserPropertyChangedEvent> mUserPropertyChangedListener = new CmEventListener<>();
    private CmEventListener<NsDeviceIdInitializedEvent> mDeviceIdInitializedListener = new CmEventListener<>();
    private CmEventListener<NsUserModeChangedEvent> mUserModeChangedListener = new CmEventListener<>();
    private CmEventListener<NsUserPropertyInitializedEvent> mUserPropertyInitializedListener = new CmEventListener<>();

    /**
     * Scratch rectangle reused by viewingPositonChanged to read the viewport without allocating on
     * each call.
     */
    private RectF mViewingRect = new RectF();

    private NsSendingAnomalyDetector[] m_sendingAnomalyDetectors;

    /**
     * Latches the first anomaly report so the document is closed only once.
     */
    boolean m_isAnomalyDetected;

    /**
     * Set by unknownDataFound. While it is true new attaches are refused, and the next completed
     * batch takes the shutdown path in dispatchedDirectionCompleted.
     */
    boolean m_isUnknownDataFound;
    NsReceivedDirection m_unknownDataDirection;

    /**
     * Builds the invokers and detectors and sets all state before registering with the
     * collaboration manager, so every field is ready by the time this instance becomes the
     * handler.
     */
    public NsDirectionManager(NtDocument document) {
        super();

        m_document = document;

        m_directionHandlers = new HashMap<>();
        m_sendInvoker = new NsSendInvoker();
        m_receiveInvoker = new NsRecvInvoker(MMJNS_DIRECTION_MANAGER_RECEIVE_OPERATION_TIMEOUT);
        m_receiveInvoker.setDelegate(this);
        m_pauseDispaching = 0;
        m_waitingForHandler = false;
        m_receivedDirections = null;
        m_lastHandlerID = null;

        m_lastBoothID = null;
        m_attachBoothRequestingDic = new HashMap<>();
        m_attachedBoothSet = new HashSet<>();

//---------------------------------------------------- 現在の表示位置
        m_myViewingPage = null;
        m_myViewingRect = new RectF();
        m_myViewingScale = 0;
        m_lastMyViewingSentDate = 0;

//---------------------------------------------------- 発表者の位置
        m_presentersViewingPage = null;
        m_presentersViewingRect = new RectF();
        m_presentersViewingScale = 0;
        m_presentersViewingPositionChanged = false;
        m_followPresenterTimer = null;
        m_lastFollowPresenterDate = 0;

        m_bgTaskForReceiveAllData = null;
        m_bgTaskForReflectOfflineEdit = null;

        // Two detectors with different parameters; postDirectionAnalysis feeds both the same
        // samples, and either one may call didDetect.
        m_sendingAnomalyDetectors = new NsSendingAnomalyDetector[] {
                new NsSendingAnomalyDetector(5.0, 10.0, 180),
                new NsSendingAnomalyDetector(30.0, 10.0, 60)
        };
        for (NsSendingAnomalyDetector detector : m_sendingAnomalyDetectors)
            detector.setDelegate(this);

        m_isAnomalyDetected = false;

        // With a pause count of zero and no handler waiting, this only unpauses the receive
        // invoker if it started out paused.
        updateReceiveInvokerPausing();

        // Shows or hides the sending-velocity readout according to the DirectionVelocity feature;
        // dispose turns it off again.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                EditorActivity editorActivity = (EditorActivity) NtEditorWindowController.getCurrentActivity();
                if (editorActivity != null)
                    editorActivity.setDirectionVelocityEnabled(NtFeatureManager.getInstance().isAvailable(NtFeature.DirectionVelocity));
            }
        });

        m_isUnknownDataFound = false;

        NsCollaboManager.initialize();
        NsCollaboManager.getInstance().setHandler(this);
    }

    public NsRecvInvoker receiveInvoker() {
        return m_receiveInvoker;
    }

    /**
     * Tears down in an order that releases waiters: the follow timer stops, the handler map is
     * dropped, the collaboration manager forgets this handler, and any thread blocked in
     * dispatchDirections is released before the invokers are disposed.
     */
    public void dispose() {
        if (m_followPresenterTimer != null) {
            m_followPresenterTimer.cancel();
            m_followPresenterTimer = null;
        }

        synchronized (m_directionHandlerLock) {
            // With the map null, registerHandler and unregisterHandler do nothing, and
            // internalDispatchDirections finds no handler, so pending batches are discarded.
            m_directionHandlers = null;
        }

        NsCollaboManager nsCollaboManager = NsCollaboManager.getInstance();
        // Clears the handler only if it is still this instance, which leaves a newer manager's
        // registration in place.
        if (nsCollaboManager.getHandler() == this)
            nsCollaboManager.setHandler(null);

        for (NsSendingAnomalyDetector detector : m_sendingAnomalyDetectors)
            detector.setDelegate(null);

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                EditorActivity editorActivity = (EditorActivity) NtEditorWindowController.getCurrentActivity();
                if (editorActivity != null)
                    editorActivity.setDirectionVelocityEnabled(false);
            }
        });

        // Releases any thread waiting in dispatchDirections for a dispatch to finish before the
        // invokers are torn down.
        mDirectionAwaiter.set();

        if (null != m_sendInvoker) {
            m_sendInvoker.dispose();
            m_sendInvoker = null;
        }

        if (null != m_receiveInvoker) {
            // The latch must exist before dispose is called so that onInvokerDisposed finds it
            // when the invoker reports shutdown.
            mDisposalAwaiter = new CountDownLatch(1);

            m_receiveInvoker.dispose();
            m_receiveInvoker = null;

            try {
                // Waits at most five seconds. On timeout the method simply returns, and an
                // interrupt is only logged.
                mDisposalAwaiter.await(5000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                CmLog.error(e, "NsDirectionManager.dispose");
            }
        }
    }

// 同期が無いとbgTaskForReceiveAllDataのset/getがスレッドアンセーフになるため同期を取る
    public NsCollaboBgTaskForReceiveAllData bgTaskForReceiveAllData() {
        // Returns null when no task was set, when null was set, or when the task has been
        // garbage-collected.
        synchronized (m_bgTaskForReceiveAllDataLock) {
            return (m_bgTaskForReceiveAllData != null) ? m_bgTaskForReceiveAllData.get() : null;
        }
    }
    /**
     * Passing null stores a reference to nothing, so the getter returns null afterwards.
     */
    public void setBgTaskForReceiveAllData(NsCollaboBgTaskForReceiveAllData value) {
        synchronized (m_bgTaskForReceiveAllDataLock) {
            m_bgTaskForReceiveAllData = new WeakReference(value);
        }
    }

    // 同期が無いとbgTaskForReflectOfflineEditのset/getがスレッドアンセーフになるため同期を取る
    public ScCollaboBgTaskForReflectOfflineEdit bgTaskForReflectOfflineEdit() {
        // Same weak-reference behaviour as bgTaskForReceiveAllData; followPresenter and
        // onUserModeChanged skip work while this returns non-null.
        synchronized (m_bgTaskForReflectOfflineEditLock) {
            return (m_bgTaskForReflectOfflineEdit != null) ? m_bgTaskForReflectOfflineEdit.get() : null;
        }
    }
    public void setBgTaskForReflectOfflineEdit(ScCollaboBgTaskForReflectOfflineEdit value) {
        synchronized (m_bgTaskForReflectOfflineEditLock) {
            m_bgTaskForReflectOfflineEdit = new WeakReference(value);
        }
    }

    /**
     * Before the current page changes, the previous page's own booth and its school layer booths
     * are detached at once.
     */
    public void currentPageChangingFrom(NtPageController prev) {
        detachBoothViolentlyForSchool(prev, null);
    }
    /**
     * After the change, the new page's booths are attached through the overlap-checked school
     * path.
     */
    public void currentPageChangedTo(NtPageController page) {
        attachBoothForSchool(page);
    }

    /**
     * Runs on the send invoker and passes along the last received sequence number stored in the
     * settings for that booth.
     */
    public void attachBooth(final String boothId) {
        m_sendInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                NsCollaboSettings setting = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
                long seqNo = setting.lastReceivedSequenceNoForBooth(boothId);

                attachBooth(boothId, seqNo);
            }
        });
    }
    /**
     * Sends the attach request and remembers its request number; the booth counts as attached only
     * when collaboBoothAttached reports the same number.
     */
    private void attachBooth(String boothId, long lastSequence) {
        // Once unknown data has been found, no booth is attached again.
        if (m_isUnknownDataFound)
            return;

        synchronized (m_attachedBoothSet) {
            String requestNo = NsCollaboManager.getInstance().attachBooth(boothId, lastSequence);
            CmLog.debug("[DirectionManager] attach booth requested: %s, %s", boothId, requestNo);
            // A null request number leaves nothing pending, so a later attachBoothWithOverlapCheck
            // will try again.
            if (requestNo != null)
                m_attachBoothRequestingDic.put(boothId, requestNo);
        }
    }
    /**
     * When now is true, detachBoothViolently queues the server detach on the send invoker right
     * away; otherwise detachBoothGracefully first waits for its turn on the receive invoker.
     */
    public void detachBooth(boolean now, final String boothId, final Runnable onCompleted) {
        if (now) {
            detachBoothViolently(boothId, onCompleted);
        } else {
            detachBoothGracefully(boothId, onCompleted);
        }
    }
    /**
     * Forgets the booth locally at once, so pushReceivedDirection starts dropping its directions,
     * then queues the real detach behind receive work that is already queued.
     */
    public void detachBoothGracefully(final String boothId, final Runnable onCompleted) {
        synchronized (m_attachedBoothSet) {
            m_attachBoothRequestingDic.remove(boothId);
            m_attachedBoothSet.remove(boothId);
        }

        boolean sent = false;
        try {
            // invoke reports whether the task was queued; if it was not, or if it throws, the
            // finally block runs onCompleted so the caller is still notified.
            sent = m_receiveInvoker.invoke(new Runnable() {
                @Override
                public void run() {
                    detachBoothViolently(boothId, null);

                    // onCompleted runs once, here, after the detach has been posted.
                    if (onCompleted != null)
                        onCompleted.run();
                }
            });
        } catch (Throwable e) {
            CmLog.error(e, "detachBooth");
        } finally {
            if (!sent && onCompleted != null)
                onCompleted.run();
        }
    }
    /**
     * Removes the local attachment state, then under mDetachBoothLock pre-detaches the booth and
     * queues the actual detach on the send invoker. onCompleted runs after that detach, or in the
     * finally block if queuing fails.
     */
    public void detachBoothViolently(final String boothId, final Runnable onCompleted) {
        synchronized (m_attachedBoothSet) {
            m_attachBoothRequestingDic.remove(boothId);
            m_attachedBoothSet.remove(boothId);
        }

        boolean sent = false;
        try {
            // collaboDirectionReceived takes the same lock, so its accepting-booth check cannot
            // run between preDetachBooth and the queuing of the detach.
            synchronized (mDetachBoothLock) {
                NsCollaboManager.getInstance().preDetachBooth(boothId);

                sent = m_sendInvoker.invoke(new Runnable() {
                    @Override
                    public void run() {
                        NsCollaboManager.getInstance().detachBooth(boothId);

                        if (onCompleted != null)
                            onCompleted.run();
                    }
                });
            }
        } catch (Exception e) {
            CmLog.error(e, "detachBoothNow");
        } finally {
            if (!sent && onCompleted != null)
                onCompleted.run();
        }
    }
    /**
     * True only for confirmed attaches; a booth with a request still pending reports false.
     */
    public boolean isAttachedBooth(String boothId) {
        synchronized (m_attachedBoothSet) {
            return m_attachedBoothSet.contains(boothId);
        }
    }

    /**
     * Works only for the presenter in collaboration mode. It publishes whose personal layer is
     * shown as the viewingLayer property, encoded as the JSON array [pageId, dcUserId, userName,
     * isGroup, isTeacherPersonal], which userPropertyChanged reads back by position.
     */
    public void viewingLayerChanged(final NtPageController page, final String dcUserId, String userName, boolean isGroup, boolean isTeacherPersonal) {
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        boolean isCollabo = NsCollaboManager.CollaboMode.COLLABO == collaboManager.collaboMode();
        boolean isPresenter = collaboManager.isPresenter();

        if (   !isCollabo
                   ||     (!isPresenter))
            return;

        // Calling again for the user who is already featured sends nothing.
        if (null != m_featuredDcUserId) {
            if (m_featuredDcUserId.equals(dcUserId)) {
                return;
            }
        }

        String pageId = page.getPageId();
        JSONArray info = new JSONArray();
        info.put(pageId);
        info.put(dcUserId);
        info.put(userName);
        info.put(isGroup);
        info.put(isTeacherPersonal);

        // The JSON text is URL-encoded before it is stored as a property value; receivers decode
        // it with safeURLDecode.
        final String encodedInfo = CmUtils.safeURLEncode(info.toString());

        m_sendInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                NsCollaboManager.getInstance().changeProperty("viewingLayer", encodedInfo);
                // Recorded on the send invoker after the property has been changed.
                m_featuredDcUserId = dcUserId;
            }
        });
    }

    /**
     * Clears the featured user locally and, in collaboration mode, sends a viewingLayer value
     * holding only [pageId]. Receivers see one element, fewer than two, and end featured personal
     * mode.
     */
    public void resetViewingLayer(NtPageController page) {
        m_featuredDcUserId = null;

        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        boolean isCollabo = NsCollaboManager.CollaboMode.COLLABO == collaboManager.collaboMode();

        if (!isCollabo)
            return;

        String pageId = page.getPageId();
        JSONArray info = new JSONArray();
        info.put(pageId);

        final String encodedInfo = CmUtils.safeURLEncode(info.toString());

        m_sendInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                NsCollaboManager.getInstance().changeProperty("viewingLayer", encodedInfo);
            }
        });
    }

    /**
     * Works only for the presenter. It broadcasts the viewport as the viewingPosition property,
     * encoded as [pageId, left, top, width, height, zoom], whenever the page, rect or zoom differs
     * from the last broadcast.
     */
    public void viewingPositonChanged(NtPageController page, boolean scrolling) throws JSONException, UnsupportedEncodingException {
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        boolean isCollabo = (NsCollaboManager.CollaboMode.COLLABO == collaboManager.collaboMode());
        boolean isPresenter = collaboManager.isPresenter();

        if (   !isCollabo
                   ||     (!isPresenter))
            return;

        String pageId = page.getPageId();
        // Fills the scratch rect; it is compared with m_myViewingRect and then copied into it, so
        // the shared field never points at the scratch object.
        page.getViewportRect(mViewingRect);
        final float zoom = page.getZoom();

        // A null last page means nothing has been sent yet, so the first call always passes this
        // check.
        if (   (m_myViewingPage == null)
                   ||     (!m_myViewingPage.equals(pageId))
                   ||     (!mViewingRect.equals(m_myViewingRect))
                   ||     (m_myViewingScale != zoom)) {
            long now = System.currentTimeMillis();

            // While scrolling, sends are limited to one per 250 ms. Example: last sent at 1000, a
            // change at 1200 is skipped (gap 200) and a change at 1260 is sent. A skipped change
            // leaves the last-sent fields untouched so the next call still sees it, and a
            // non-scrolling call is never throttled.
            if (   (!scrolling)
                           ||      (now - m_lastMyViewingSentDate > MMJNS_DIRECTION_MANAGER_PRESENTER_SEND_INTERVAL)) {
                final String pageIdForJson = pageId;
                // CmJson turns the list into a JSONArray; the double-brace initializer is an
                // anonymous ArrayList filled from the scratch rect and zoom.
                JSONArray location = (JSONArray) CmJson.createJsonValue(new ArrayList<Object>(6) {
                    {
                        add(pageIdForJson);
                        add(mViewingRect.left);
                        add(mViewingRect.top);
                        add(mViewingRect.width());
                        add(mViewingRect.height());
                        add(zoom);
                    }
                });

                final String encodedLocation = CmUtils.safeURLEncode(location.toString());

                m_sendInvoker.invoke(new Runnable() {
                    @Override
                    public void run() {
                        NsCollaboManager.getInstance().changeProperty("viewingPosition", encodedLocation);
                    }
                });

                // Stored only when a send was queued; these values become the reference for the
                // next comparison and the next throttle check.
                m_myViewingPage = pageId;
                m_myViewingRect.set(mViewingRect);
                m_myViewingScale = zoom;
                m_lastMyViewingSentDate = now;
            }
        }
    }

    /**
     * Wraps viewingPositonChanged, logs JSON and encoding errors, and returns false when one
     * occurs.
     */
    public boolean safeViewingPositonChanged(NtPageController page, boolean scrolling) {
        try {
            viewingPositonChanged(page, scrolling);
            return true;
        }
        catch (JSONException ex) {
            CmLog.error(ex, "NsDirectionManager.safeViewingPositonChanged");
            return false;
        } catch (UnsupportedEncodingException e) {
            CmLog.error(e, "NsDirectionManager.safeViewingPositonChanged");
            return false;
        }
    }

    /**
     * Marks the position as changed only while the follow timer runs; the next tick then reapplies
     * the presenter's last known view.
     */
    public void followPresenterNextTime() {
        if (m_followPresenterTimer != null) {
            synchronized (m_presentersViewingInfoLock) {
                m_presentersViewingPositionChanged = true;
            }
        }
    }

    /**
     * Posts any user property through the send invoker, so it is queued behind earlier sends.
     */
    public void changeUserProperty(final String key, final String value) {
        m_sendInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                NsCollaboManager.getInstance().changeProperty(key, value);
            }
        });
    }

    /**
     * Directions may target any layer except the private and offline-personal system layers.
     */
    public boolean directableLayer(NtLayerController layer) {
        String layerType = layer.getLayerType();
        return (   !("system:private".equals(layerType))
                           &&     !("system:offline_personal".equals(layerType)));
    }

    public String getDeviceId() {
        return NsCollaboManager.getInstance().getDeviceId();
    }

    public String presentersViewingPage() {
        return m_presentersViewingPage;
    }

    /**
     * The overloads resolve a booth ID (from the current page, from a page and layer, or passed
     * directly), and all of them end in the six-argument form with a null ripOffSize unless one is
     * given.
     */
    public void sendDirection(Object direction, String targetHandlerID, boolean isDispoable, boolean ifSendLog) {
        sendDirection(direction, targetHandlerID, isDispoable, ifSendLog, m_document.getMainSheet().getCurrentPage());
    }
    public void sendDirection(Object direction, String targetHandlerID, boolean isDispoable, boolean ifSendLog, NtPageController fromPage) {
        String boothID = NsCollaboUtils.currentBoothId(fromPage, targetHandlerID);
        sendDirection(direction, targetHandlerID, isDispoable, ifSendLog, boothID);
    }
    public void sendDirection(Object direction, String targetHandlerID, boolean isDispoable, boolean ifSendLog, NtPageController page, NtLayerController layer) {
        String boothID = NsCollaboUtils.boothIdWithPageId(page.getPageId(), layer.getLayerType(), layer.getLayerId());
        sendDirection(direction, targetHandlerID, isDispoable, ifSendLog, boothID);
    }
    public void sendDirection(Object direction, String targetHandlerID, final boolean isDispoable, final boolean ifSendLog, final String inBoothID) {
        sendDirection(direction, targetHandlerID, isDispoable, ifSendLog, null, inBoothID);
    }
    /**
     * Serializes on the calling thread, stores non-disposable data in the document settings before
     * posting, and posts on the send invoker; the returned event ID links the stored copy to its
     * later post result.
     */
    public void sendDirection(Object direction, String targetHandlerID, final boolean isDispoable, final boolean ifSendLog, final String ripOffSize, final String inBoothID) {
        final byte[] data = makeDirectionData(direction, targetHandlerID);
        final boolean sendBack = ifSendLog;

        NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
        final String boothID = inBoothID;
        final NsCollaboSettingsSendingDataHandle handle;
        // Disposable directions are never stored, so the reconnect resend in connectStatusChanged
        // does not include them.
        if (isDispoable) {
            handle = null;
        } else {
            // Storing before posting keeps the data in the settings through a failed post or a
            // disconnection; connectStatusChanged reposts every stored entry when the connection
            // comes back online.
            handle = collaboSettings.addSendingData(data, boothID, sendBack, ripOffSize);
        }

        m_sendInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                // A null ripOffSize is sent as the string 0.
                String eventId = collaboManager.postDirection(data, boothID, isDispoable, sendBack, (ripOffSize != null) ? ripOffSize : "0");

                // Without an event ID the handle is not tracked, so the stored copy stays in the
                // settings until a reconnect reposts it.
                if (   (null != eventId)
                               &&     (null != handle)) {
                    synchronized (m_sendingDataTable) {
                        m_sendingDataTable.put(eventId, handle);
                    }
                }
            }
        });
    }

    /**
     * Builds a temporary in-memory model manager whose root is a direction model of the latest
     * version, stores the payload under data and the handler ID under target, saves compactly and
     * returns the bytes; it returns null if no manager could be created.
     */
    private byte[] makeDirectionData(Object direction, String targetHandlerID) {
        byte[] data = null;
        IModelManager modelManager = ModelManagerFactory.newOnMemoryModelManager();
        try {
            if (modelManager != null) {
                IModel model = modelManager.newModel(ModelDef.MMJNS_MODELTYPE_DIRECTION);
                model.setVersion(ModelDef.MMJNS_MODELPROPVALUE_DIRECTION_VERSION_LATEST);
                modelManager.replaceRootModel(model);

                // Payloads that are not models, including null, are stored as plain property
                // objects; model payloads are deep-imported into the temporary manager instead.
                if (   (null == direction)
                               ||      !(direction instanceof IModel)) {
                    model.setPropertyWithObject(ModelDef.MMJNS_MODELPROP_DIRECTION_DATA, direction);
                } else {
                    IModel directionModel = (IModel) direction;

                    ModelManagerImportContext modelManagerImportContext = new ModelManagerImportContext(directionModel.getModelManager(), modelManager);
                    modelManagerImportContext.setIgnorePropNames(new ArrayList<String>(1) {
                        {
                            add("?editstatus");
                        }
                    });
                    IModel importedModel = modelManager.importModel(directionModel, true, modelManagerImportContext);
                    model.setProperty(ModelDef.MMJNS_MODELPROP_DIRECTION_DATA, importedModel);
                }

                model.setProperty(ModelDef.MMJNS_MODELPROP_DIRECTION_TARGET, targetHandlerID);

                ModelManagerSaveContext context = new ModelManagerSaveContext();
                context.setCramped(true);
                modelManager.ensureSavedToStateData(context);

                data = modelManager.getOnMemoryModelAsByteArray();
            }
        } finally {
            // Closing in finally releases the temporary manager even when import or save throws.
            if (modelManager != null)
                modelManager.close();
        }

        return data;
    }

    public void registerHandler(INsDirectionHandler handler) {
        synchronized (m_directionHandlerLock) {
            if (m_directionHandlers != null) {
                String handlerID = handler.getDirectionHandlerID();
                m_directionHandlers.put(handlerID, handler);
            }
        }
    }

    public void unregisterHandler(INsDirectionHandler handler) {
        synchronized (m_directionHandlerLock) {
            if (m_directionHandlers != null) {
                String handlerID = handler.getDirectionHandlerID();
                m_directionHandlers.remove(handlerID);
            }
        }
    }

    /**
     * Pauses are counted: two calls to pauseDispatching need two calls to resumeDispatching before
     * receiving continues.
     */
    public void pauseDispatching() {
        m_pauseDispaching++;
        updateReceiveInvokerPausing();
    }

    /**
     * Extra resumes are ignored once the count reaches zero.
     */
    public void resumeDispatching() {
        if (m_pauseDispaching > 0)
            m_pauseDispaching--;
        updateReceiveInvokerPausing();
     }

    public void setLogMode(boolean isMode) {
        if (null != m_receiveInvoker)
            m_receiveInvoker.setLogMode(isMode);

    }

    /**
     * Reverses makeDirectionData: restores the bytes into a temporary manager, checks type and
     * version, imports a model payload into the document's own model manager, and pairs the
     * payload with its receive info and target handler ID.
     */
    private NsReceivedDirection extractDirectionData(byte[] data, NsDirectionReceiveInfo receiveInfo) {
        NsReceivedDirection nsReceivedDirection = null;
        // Malformed input raises a CmException with its own code instead of returning null; the
        // receive task in collaboDirectionReceived has only a finally block, so the exception
        // leaves that task.
        IModelManager modelManager = ModelManagerFactory.restoreOnMemoryModelManager(data, true);
        if (null == modelManager) {
            throw new CmException("AP0061", "unsupported direction data (isn't a model?).");
        }

        try {
            IModel rootModel = modelManager.getRootModel();
            if (null == rootModel) {
                throw new CmException("AP0062", "direction data root model is not found.");
            }

            if (!(ModelDef.MMJNS_MODELTYPE_DIRECTION.equals(rootModel.getModelType()))) {
                throw new CmException("AP0063", "type of direction data root model is not supported.");
            }

            if (!(ModelDef.MMJNS_MODELPROPVALUE_DIRECTION_VERSION_LATEST == rootModel.getVersion())) {
                throw new CmException("AP0064", "direction data version is not supported.");
            }


            Object directionData = rootModel.getPropertyAsObject(ModelDef.MMJNS_MODELPROP_DIRECTION_DATA);

            // A model payload is copied into the document's model manager before the temporary
            // manager is closed in finally, so handlers get a model that outlives it.
            if (directionData instanceof IModel) {
                IModel model = (IModel) directionData;
                IModelManager modelManagerOfTarget = m_document.getModelManager();
                ModelManagerImportContext modelManagerImportContext = new ModelManagerImportContext(model.getModelManager(), modelManagerOfTarget);
                directionData = modelManagerOfTarget.importModel(model, true, modelManagerImportContext);
            }
            String targetHandlerID = rootModel.getPropertyAsString(ModelDef.MMJNS_MODELPROP_DIRECTION_TARGET);

            nsReceivedDirection = new NsReceivedDirection(directionData, receiveInfo, targetHandlerID);
        } finally {
            modelManager.close();
        }

        return nsReceivedDirection;
    }

    /**
     * Queues a direction only if its booth is confirmed attached; otherwise the direction is
     * dropped and the drop is only logged.
     */
    private void pushReceivedDirection(NsReceivedDirection receivedDirection) {
        boolean attached;
        synchronized (m_attachedBoothSet) {
            attached = m_attachedBoothSet.contains(receivedDirection.receiveInfo().boothId);
        }
        if (attached) {
            synchronized (m_directionHandlerLock) {
                if (null == m_receivedDirections) {
                    m_receivedDirections = new ArrayList<NsReceivedDirection>();
                }

                m_receivedDirections.add(receivedDirection);
            }

        } else {
            CmLog.debug("[DirectionManager] pushReceivedDirection: directions dropped.");
        }
    }

    /**
     * Event that dispatchDirections waits on; it is reset before each background dispatch and set
     * when that dispatch returns or when the manager is disposed.
     */
    ResetableEvent mDirectionAwaiter = new ResetableEvent(false, true);
    /**
     * Shared task for ensureRunOnBackground; it sets the awaiter after dispatching, including when
     * internalDispatchDirections found nothing to do.
     */
    Runnable mDispatchDirections = new Runnable() {
        @Override
        public void run() {
            internalDispatchDirections();
            mDirectionAwaiter.set();
        }
    };

    /**
     * Runs the pending batch on a background thread and blocks the caller until that run finishes,
     * so receive processing waits for the handoff to the handler; it returns at once when nothing
     * is queued.
     */
    private void dispatchDirections() {
        synchronized (m_directionHandlerLock) {
            if (null == m_receivedDirections) {
                return;
            }

            // Reset under the handler lock so the reset is paired with the batch seen as pending.
            mDirectionAwaiter.reset();
        }

        CmTaskManager.getInstance().ensureRunOnBackground(mDispatchDirections, null, null);

        try {
            mDirectionAwaiter.waitOne();
        }
        catch (InterruptedException ex) {
            CmLog.error(ex, "NsDirectionManager.dispatchDirections interrupted.");
        }
    }

    /**
     * Takes the whole pending batch, clears it, and hands it to the handler registered for the
     * first direction's target. Each batch holds one target and one booth because
     * collaboDirectionReceived flushes whenever either changes.
     */
    private void internalDispatchDirections() {
        INsDirectionHandler handler;
        ArrayList<NsReceivedDirection> directions = null;
        String targetHandlerID;
        synchronized (m_directionHandlerLock) {
            if (null == m_receivedDirections) {
                return;
            }

            if (m_receivedDirections.size() > 0) {
                targetHandlerID = m_receivedDirections.get(0).targetHandlerID();
                handler = (m_directionHandlers != null)
                                          ? m_directionHandlers.get(targetHandlerID)
                                          : null;
                directions = m_receivedDirections;
            } else {
                targetHandlerID = null;
                handler = null;
            }
            // The queue is cleared even when no handler exists, so directions for an unregistered
            // target are dropped.
            m_receivedDirections = null;
        }

        if (null != handler) {
            final ArrayList<NsReceivedDirection> directions_ = directions;
            boolean attached;
            NsReceivedDirection firstDirection = directions.get(0);
            synchronized (m_attachedBoothSet) {
                attached = m_attachedBoothSet.contains(firstDirection.receiveInfo().boothId);
            }
            boolean accepting = NsCollaboManager.getInstance().isAcceptingBooth(firstDirection.receiveInfo().boothId);
            // Also drops the batch when its booth was detached or stopped being accepted after
            // queuing; a booth that is accepted but not attached is logged as a mismatch.
            if (!attached || !accepting) {
                CmLog.debug("[DirectionManager] discard unattached booth directions (count=%d, target=%s)", directions.size(), targetHandlerID);
                if (!attached && accepting)
                    CmLog.warn("[DirectionManager] different status between CollaboManager and DirectionManager.");
            } else {
                // Pauses the receive invoker until dispatchedDirectionCompleted clears this flag.
                m_waitingForHandler = true;
                updateReceiveInvokerPausing();

                // The handler receives the batch, this manager as observer, and a completion
                // callback; until the callback runs, m_waitingForHandler stays true and receiving
                // stays paused.
                handler.handleDirections(directions, this, new Runnable() {
                    @Override
                    public void run() {
                        dispatchedDirectionCompleted(directions_);
                    }
                });
            }
        }
    }

    /**
     * Runs when a handler finishes a batch. It saves the sequence number of the last direction
     * handled, clears the waiting flag and resumes receiving; after unknown data it detaches every
     * booth and shuts down instead.
     */
    private void dispatchedDirectionCompleted(ArrayList<NsReceivedDirection> directions) {
        NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
        if (null != collaboSettings) {
            NsReceivedDirection lastDirection = null;
            // After unknown data, the saved position is the direction just before the unknown one.
            // Example: in a batch [a, b, c] with c unknown (index 2) it is b; if the unknown one
            // is first or not in the batch, nothing is saved.
            if (m_isUnknownDataFound) {
                if (null != m_unknownDataDirection) {
                    int index = directions.indexOf(m_unknownDataDirection);
                    lastDirection = (index > 0) ? directions.get(index - 1) : null;
                    m_unknownDataDirection = null;
                }
            } else {
                lastDirection = directions.get(directions.size() - 1);
            }

            if (null != lastDirection) {
                // The saved sequence number is what later attaches pass for this booth, and the
                // document is flagged to save when it ends.
                collaboSettings.setLastReceivedSequenceNo(lastDirection.receiveInfo().sequenceNo, lastDirection.receiveInfo().boothId);

                CmTaskManager.getInstance().touch();
                m_document.setSaveOnEnd(true);
            }
        }

        // Cleared before the unknown-data branch; updateReceiveInvokerPausing at the end applies
        // the change.
        m_waitingForHandler = false;

        if (m_isUnknownDataFound) {
            final List<String> connectedBooth;
            synchronized (m_attachedBoothSet) {
                // Copies and clears the booth collections under the lock, then detaches the copied
                // booths on the send invoker.
                connectedBooth = new ArrayList(m_attachedBoothSet);
                m_attachBoothRequestingDic.clear();
                m_attachedBoothSet.clear();
            }
            m_sendInvoker.invoke(new Runnable() {
                @Override
                public void run() {
                    NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                    for (String boothId : connectedBooth) {
                        collaboManager.detachBooth(boothId);
                    }
                }
            });

            // Without a receive-all task, the close dialog is queued on the receive invoker and
            // then shown on the UI thread; with one, that task is notified instead.
            NsCollaboBgTaskForReceiveAllData taskForReceiveAllData = bgTaskForReceiveAllData();
            if (taskForReceiveAllData == null) {
                m_receiveInvoker.invoke(new Runnable() {
                    @Override
                    public void run() {
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                closeDocumentDueToUnknownData();
                            }
                        });
                    }
                });
            } else {
                taskForReceiveAllData.unknownDataFound();
            }
        }

        updateReceiveInvokerPausing();
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button closes the current editor document.
     */
    public static void closeDocumentDueToUnknownData() {
        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        Resources resources = CmUtils.getApplicationContext().getResources();

        AlertDialog.Builder builder = CmUtils.createAlertDialog(activity);
        builder.setMessage(resources.getString(R.string.DIRECTION_UNSUPPORTED));
        builder.setPositiveButton(resources.getString(R.string.Msg_CLOSE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditorActivity editorActivity = (EditorActivity) NtEditorWindowController.getCurrentActivity();
                if (editorActivity != null) {
                    editorActivity.closeDocument();
                }
            }
        });
        builder.setCancelable(false);

        UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show(activity.getSupportFragmentManager(), "closeDocumentDueToUnknownData");
    }

    /**
     * Receiving is paused while any pause is counted or a handler is busy, and pause is called
     * only when that state actually changes.
     */
    private void updateReceiveInvokerPausing() {
        boolean isPausing = (m_pauseDispaching > 0) || m_waitingForHandler;

        if (m_receiveInvoker != null) {
            if (m_receiveInvoker.isPausing() != isPausing) {
                m_receiveInvoker.pause(isPausing);
            }
        }
    }

    /**
     * Adjusts layers, edit mode and following for the new collaboration mode; the COLLABO and
     * PRIVATE branches return early when the document has no main sheet.
     */
    @Override
    public void collaboModeChanged(NsCollaboManager.CollaboMode mode) {
        if (NsCollaboManager.CollaboMode.COLLABO == mode) {
            final NtNoteController note = m_document.getMainSheet();
            if (null == note) {
                return;
            }

            NsCollaboManager nsCollaboManager = NsCollaboManager.getInstance();

            int userMode = nsCollaboManager.collaboUserMode();

            // Following starts only when a presenter exists and neither user-mode bit 4 nor bit 16
            // is set; the flag makes the first tick apply the presenter's position.
            if (   nsCollaboManager.existPresenter()
                           &&      ((userMode & 4) == 0)           // 共通カメラで無い
                           &&     ((userMode & 16) == 0)) {     // 表明同期しない

                synchronized (m_presentersViewingInfoLock) {
                    m_presentersViewingPositionChanged = true;
                }
                if (m_followPresenterTimer == null) {
                    m_followPresenterTimer = new Timer();
                    m_followPresenterTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            onFollowPresenterTimer();
                        }
                    }, MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL, MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL);
                }
            }

//          共通カメラモードなら共通カメラに強制的に同期させる
            if ((userMode & 4) != 0) {
                // viewingPositonChanged returns early unless this device is the presenter, so only
                // the presenter republishes here, and with scrolling false the send is not
                // throttled.
                safeViewingPositonChanged(note.getCurrentPage(), false);
            }

//          Viewモードに切り替え
            if (   ((userMode & 8) == 0)
                           &&     (note.getEditMode() != NtDocument.EditMode.VIEWMODE)) {
                // When bit 8 is clear, the note is forced into view mode.
                note.changeToViewMode();
            }

//          共通レイヤーに切り替え
            note.changeTargetLayer(NtNoteController.TargetLayerType.COMMON);

//          privateLayerをfalseにする
            nsCollaboManager.changeProperty("privateLayer", "false");

//          ステータスバー更新
            updateViewLocationRelatedCommandStatus();

//          ステータスバー更新
            updateNoteModeRelatedCommandStatus();
        } else if (NsCollaboManager.CollaboMode.PRIVATE == mode) {
            // Leaving collaboration mode stops following the presenter.
            if (m_followPresenterTimer != null) {
                m_followPresenterTimer.cancel();
                m_followPresenterTimer = null;
            }

            final NtNoteController note = m_document.getMainSheet();
            if (null == note) {
                return;
            }

//          プライベートレイヤーに切り替え
            note.changeTargetLayer(NtNoteController.TargetLayerType.PRIVATE);

//          privateLayerをtrueにする
            NsCollaboManager nsCollaboManager = NsCollaboManager.getInstance();
            nsCollaboManager.changeProperty("privateLayer", "true");

//          レーザーポインタモードは、権限がなくなったらここで戻す
            if (note.getEditMode() == NtDocument.EditMode.LASERMODE) {
                // Laser mode is dropped only if the command manager no longer reports the laser
                // command as enabled.
                NtCommandManager commandManager = m_document.getCommandManager();
                if (commandManager != null) {
                    if (!(commandManager.isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER))) {
                        note.changeToViewMode();
                    }
                }
            }

//          ステータスバ−更新
            updateViewLocationRelatedCommandStatus();

//          ステータスバ−更新
            updateNoteModeRelatedCommandStatus();
        } else if (NsCollaboManager.CollaboMode.OFFLINE_EDIT == mode) {
            final NtNoteController note = m_document.getMainSheet();
            final NtPageController currentPage = note.getCurrentPage();

//          オフライン編集個人レイヤーに切り替え
            note.changeTargetLayer(NtNoteController.TargetLayerType.PERSONAL_OFFLINE_EDIT);

//          オフライン編集には、レーザーポインタモードはない。
            if (note.getEditMode() == NtDocument.EditMode.LASERMODE) {
                note.changeToViewMode();
            }

//          ステータスバー更新
            updateViewLocationRelatedCommandStatus();

//          ステータスバー更新
            updateNoteModeRelatedCommandStatus();

            // In offline edit mode the edit layer is editable only on pages the offline edit
            // manager enables.
            if (ScOfflineEditManager.sharedInstance().isOfflineEditEnabledPage(currentPage)) {
                note.setEditLayerEditable(true);
            } else {
                note.setEditLayerEditable(false);
            }
        }
    }

    /**
     * Any change of connection status first forgets all booth attachments. Going online rebuilds
     * the state on the receive invoker, and going offline withdraws edit rights.
     */
    @Override
    public void connectStatusChanged(NsCollaboManager.ConnectStatus status) {
        synchronized (m_attachedBoothSet) {
            m_attachBoothRequestingDic.clear();
            m_attachedBoothSet.clear();
        }

        if (NsCollaboManager.ConnectStatus.ONLINE == status) {
            // Reconnect work runs on the receive invoker and queues each server call on the send
            // invoker in the order written here.
            m_receiveInvoker.invoke(new Runnable() {
                @Override
                public void run() {
                    NsCollaboManager collaboManager = NsCollaboManager.getInstance();

                    NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");

//          送信中データテーブルを２重に持たないようにクリアする。
                    synchronized (m_sendingDataTable) {
                        // Clearing first keeps entries from before the disconnection from sitting
                        // alongside the event IDs of the reposted data.
                        m_sendingDataTable.clear();
                    }

//          送信中/未送信データがあれば、データを再投入する。
                    NsCollaboSettingsSendingDataHandle sendingDataHandle = collaboSettings.nextSendingData(null);
                    // Checks whether any stored entry exists; the send task then walks the whole
                    // list from the start, reposts each entry as non-disposable and tracks the new
                    // event IDs.
                    if (null != sendingDataHandle) {
                        m_sendInvoker.invoke(new Runnable() {
                            @Override
                            public void run() {
                                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                                NsCollaboSettingsSendingDataHandle handle = collaboSettings.nextSendingData(null);
                                while (null != handle) {
                                    byte[] data = handle.getData();
                                    String boothID = handle.getBoothID();
                                    boolean ifSendID = handle.isSendBack();
                                    String ripOffSize = handle.getRipOffSize();

                                    ripOffSize = (ripOffSize != null) ? ripOffSize : "0";
                                    String eventId = collaboManager.postDirection(data, boothID, false, ifSendID, ripOffSize);

                                    if (null != eventId) {
                                        synchronized (m_sendingDataTable) {
                                            m_sendingDataTable.put(eventId, handle);
                                        }

                                    }
                                    handle = collaboSettings.nextSendingData(handle);
                                }
                            }
                        });
                    }

                    // The ROOM, CHAT and RECORDING booths are attached with their last stored
                    // sequence numbers.
                    m_sendInvoker.invoke(new Runnable() {
                        @Override
                        public void run() {
                            long seqNo = collaboSettings.lastReceivedSequenceNoForBooth("ROOM");
                            attachBooth("ROOM", seqNo);
                        }
                    });

//          チャットの接続
                    m_sendInvoker.invoke(new Runnable() {
                        @Override
                        public void run() {
                            long seqNo = collaboSettings.lastReceivedSequenceNoForBooth("CHAT");
                            attachBooth("CHAT", seqNo);
                        }
                    });

//          録画の接続
                    m_sendInvoker.invoke(new Runnable() {
                        @Override
                        public void run() {
                            long seqNo = collaboSettings.lastReceivedSequenceNoForBooth("RECORDING");
                            attachBooth("RECORDING", seqNo);
                        }
                    });

//          現在表示ページの接続
                    final NtPageController pageController = m_document.getMainSheet().getCurrentPage();
                    String boothId = null;
                    // A purged current page is neither attached nor excluded, so boothId stays
                    // null and the notify list covers every page.
                    if (!pageController.isPurged()) {
                        boothId = pageController.getPageId();
                        boolean attached = false;
                        synchronized (m_attachedBoothSet) {
                            if (   (m_attachedBoothSet.contains(boothId))
                                           ||      (m_attachBoothRequestingDic.containsKey(boothId)))
                                attached = true;
                        }
                        // Skips a page already attached or requested; attachBoothForSchool checks
                        // each booth again.
                        if (!attached) {
                            m_sendInvoker.invoke(new Runnable() {
                                @Override
                                public void run() {
                                    attachBoothForSchool(pageController);
                                }
                            });
                        }
                    }

                    // Asks to be told about updates to every other page's page, common-layer and
                    // own personal-layer booths, each with its last sequence number.
                    Map<String, Long> notifyBoothUpdatedDic = makeNotifyBoothIdDic(
                            m_document.getMainSheet(),
                            collaboSettings,
                            null,
                            boothId,
                            false);

                    if (notifyBoothUpdatedDic.size() > 0) {
                        m_sendInvoker.invoke(new Runnable() {
                            @Override
                            public void run() {
                                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                                collaboManager.addNotifyBoothUpdated(notifyBoothUpdatedDic);
                            }
                        });
                    }

//          ステータスバ−更新
                    m_document.getMainSheet().setEditLayerEditable(true);
                    updateViewLocationRelatedCommandStatus();
                    updateNoteModeRelatedCommandStatus();

                    int userMode = collaboManager.collaboUserMode();
                    boolean existPresenter = collaboManager.existPresenter();

                    // Reapplies the current user mode and presenter state, which restarts
                    // following when the mode calls for it.
                    onUserModeChanged(userMode, existPresenter);

                    // Users who are not teachers check joined class notes, and only when the
                    // collaboration manager allows joining.
                    if ((!ScSchoolManager.sharedInstance().isTeacher()) &&
                            NsCollaboManager.getInstance().allowToJoinNote())
                        m_document.getMainSheet().checkJoinedClassNote();

                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            ScOfflineEditManager offlineEditManager = ScOfflineEditManager.sharedInstance();
                            if (offlineEditManager.isOfflineEditMode()) {
                                offlineEditManager.endOfflineEditMode();
                            } else {
                                offlineEditManager.updateOfflineEditModeInfo(false);
                            }
                        }
                    });

                    // In private mode the privateLayer property is sent again after reconnecting.
                    NsCollaboManager nsCollaboManager = NsCollaboManager.getInstance();
                    if (nsCollaboManager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE) {
                        nsCollaboManager.changeProperty("privateLayer", "true");
                    }
                }
            });

        } else if (NsCollaboManager.ConnectStatus.OFFLINE == status) {
            synchronized (m_attachedBoothSet) {
                m_attachBoothRequestingDic.clear();
                m_attachedBoothSet.clear();
            }

            // Stored sending data stays in the settings, so it is reposted on the next online
            // transition.
            synchronized (m_sendingDataTable) {
                m_sendingDataTable.clear();          // 送信中データがあればクリア
            }

            // On the receive invoker the edit layer is locked and the target layer reapplied; it
            // becomes editable again only on an offline-edit page that the offline edit manager
            // enables.
            m_receiveInvoker.invoke(new Runnable() {
                @Override
                public void run() {
                    final NtNoteController note = m_document.getMainSheet();
                    if (null != note) {
                        note.setEditLayerEditable(false);

//                  編集レイヤー設定
                        note.changeTargetLayer(note.getTargetLayerType());

//                  ステータスボタンとページ情報アイコン更新
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                                if (editorWindowController != null) {
                                    NsCollaboModeViewBase collaboModeViewBase = editorWindowController.getCollaboModeBar();
                                    if (collaboModeViewBase != null) {
                                        collaboModeViewBase.updateSchoolStatusBtn("notyet");
                                    }
                                }
                                NsCollaboCommand.updatePageInfoIcon();
                            }
                        });

//                  オフライン編集モードで編集可能なページなら変更可能にする
                        final ScOfflineEditManager offlineEditManager = ScOfflineEditManager.sharedInstance();
                        NtNoteController noteController = m_document.getMainSheet();
                        if ((noteController.isOfflineEditMode()) &&
                                (offlineEditManager.isOfflineEditEnabledPage(noteController.getCurrentPage()))) {
                            noteController.setEditLayerEditable(true);
                        }

//                  オフライン編集モードだがサーバー接続状態が変わったことを知らせる
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                offlineEditManager.updateOfflineEditModeInfo(true);
                            }
                        });
                    }

                    updateViewLocationRelatedCommandStatus();
                    updateNoteModeRelatedCommandStatus();
                }
            });

            // A running receive-all task is told that the connection dropped; the getter takes the
            // same lock again, which Java allows.
            synchronized (m_bgTaskForReceiveAllDataLock) {
                if (m_bgTaskForReceiveAllData != null) {
                    NsCollaboBgTaskForReceiveAllData taskForReceiveAllData = bgTaskForReceiveAllData();
                    if (taskForReceiveAllData != null)
                        taskForReceiveAllData.connectionDisconnected();
                }
            }
        }
    }

    /**
     * Applies a user-mode change in four steps: follow mode from bit 4, view or note mode from bit
     * 8, following the presenter, then the target layer and school controls. It is called from the
     * receive invoker and, through schoolUserModeChanged, from the UI thread.
     */
    private void onUserModeChanged(int userMode, boolean existPresenter) {
        final NtNoteController note = m_document.getMainSheet();
        // When bit 4 turns on and nothing has been broadcast yet, this device's view is published
        // once. When bit 4 turns off and a broadcast is on record, the record is cleared so the
        // next turn-on sends again, and any featured personal mode ends.
        final NtPageController page = note.getCurrentPage();

//  追従モードの変化
        if (((userMode & 4) != 0) && m_myViewingPage == null) {
//      追従モードON
            safeViewingPositonChanged(page, false);
        } else if (((userMode & 4) == 0) && m_myViewingPage != null) {
//      追従モードOFF
            m_myViewingPage = null;
            m_myViewingRect = new RectF();
            m_myViewingScale = 0;

            if (null != m_featuredDcUserId) {
                ScSchoolManager.sharedInstance().endFeaturedPersonalMode(true);
            }
            m_featuredDcUserId = null;
        }

//  ViewMode関与
        NsCollaboManager.CollaboMode collaboMode = NsCollaboManager.getInstance().collaboMode();

        int collaboUserMode = NsCollaboManager.getInstance().collaboUserMode();

        // Outside private mode with bit 8 clear, editing is withdrawn. Ordinary pages (school page
        // type 0) that are not already in view mode switch to it; class note pages switch only
        // when online and either the room is readonly or the user is a student who is not
        // presenter.
        if (   (NsCollaboManager.CollaboMode.PRIVATE != collaboMode)
                       &&     (0 == (collaboUserMode & 8))) {
            if (null != note) {
//              すでにViewModeのときは何もしない
                if (note.getEditMode() == NtDocument.EditMode.VIEWMODE) {
                } else {
                    if (page.getSchoolPageType() == 0) {
//                      クラスノートページ以外の場合
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                note.changeToViewMode();
                            }
                        });
                    } else {
//                      クラスノートページの場合
                        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                        NsCollaboManager.ConnectStatus status = collaboManager.connectStatus();
                        if (status == NsCollaboManager.ConnectStatus.ONLINE) {
                            boolean readonly = collaboManager.roomMode().equals("readonly");
                            if ((!ScSchoolManager.sharedInstance().isTeacher() && !collaboManager.isPresenter()) || readonly) {
                                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        note.changeToViewMode();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (   (NsCollaboManager.CollaboMode.PRIVATE != collaboMode)
                              &&      (0 != (collaboUserMode & 8))) {
            // With bit 8 set, class note pages follow the room mode unless
            // bgTaskForReflectOfflineEdit is set: a null or readonly room forces view mode, and
            // any other room restores the school note mode.
            if (   (null == bgTaskForReflectOfflineEdit())
                           &&     (page.getSchoolPageType() != 0)) {
                String roomMode = NsCollaboManager.getInstance().roomMode();

                if (   (null != roomMode)
                               &&     (!(roomMode.equals("readonly")))) {
                    final NtNoteController.NoteMode mode = note.getNoteModeForSchool();
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            note.changeToNoteMode(mode);
                        }
                    });
                } else {
//                  readonlyに変更されたのでViewModeへ
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            note.changeToViewMode();
                        }
                    });
                }
            }
        }

//  ステータスバ−更新
        updateViewLocationRelatedCommandStatus();

//  ステータスバ−更新
        updateNoteModeRelatedCommandStatus();

//  Presenter関与
        if (   (existPresenter)
                       &&     ((userMode & 4) == 0)
                       &&      ((userMode & 16) == 0)) {
//      presenterいる
//      共通カメラOFF
//      表明同期OFF
            if (NsCollaboManager.CollaboMode.PRIVATE != collaboMode) {
                // Following starts only outside private mode, and the flag makes the first timer
                // tick apply the last known position.
                synchronized (m_presentersViewingInfoLock) {
                    m_presentersViewingPositionChanged = true;
                }
                if (m_followPresenterTimer == null) {
                    m_followPresenterTimer = new Timer();
                    m_followPresenterTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            onFollowPresenterTimer();
                        }
                    }, MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL, MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL);
                }
            }
        } else {
//      presenterいない OR　共通カメラON OR　表明同期ON
            if (   (!(existPresenter))
                           ||      ((userMode & 4) != 0)) {
                // Forgets the presenter's position when there is no presenter or bit 4 is set;
                // when only bit 16 is set the position is kept, but the timer still stops below.
                synchronized (m_presentersViewingInfoLock) {
                    m_presentersViewingPage = null;
                    m_presentersViewingRect = new RectF();
                    m_presentersViewingScale = 0;
                    m_presentersViewingPositionChanged = false;
                }

                // With no presenter and bit 4 clear, any featured personal mode is ended.
                if (   (!(existPresenter))
                               &&     ((userMode & 4) == 0)
                               &&     (null != m_featuredDcUserId)) {
//              共通カメラモード解除
                    ScSchoolManager.sharedInstance().endFeaturedPersonalMode(false);
                }
            }

            if (m_followPresenterTimer != null) {
                m_followPresenterTimer.cancel();
                m_followPresenterTimer = null;
            }
        }

        // Reapplies the current target layer type unless bgTaskForReflectOfflineEdit is set.
        if (null == bgTaskForReflectOfflineEdit()) {
            NtNoteController noteController = m_document.getMainSheet();
            noteController.changeTargetLayer(noteController.getTargetLayerType());
        }

//  学校機能のあれこれ
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                if (editorWindowController != null) {
                    NsCollaboModeViewBase collaboModeViewBase = editorWindowController.getCollaboModeBar();
                    if (collaboModeViewBase != null) {
                        collaboModeViewBase.updateSchoolPageTypeBtn(page);
                        collaboModeViewBase.updateSchoolTeacherModeBtn();
                    }
                }
                if (!ScSchoolManager.sharedInstance().isTeacher()) {
                    ScSchoolManager.sharedInstance().updateScoreInfoViewStatus();
                }
            }
        });
    }
    /**
     * Handles the change on the receive invoker, then re-attaches the current page's booths, ends
     * offline edit mode when the room is free, and notifies listeners last.
     */
    @Override
    public void userModeChanged(final int userMode, final boolean existPresenter) {
        m_receiveInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                onUserModeChanged(userMode, existPresenter);

                final NtPageController page = m_document.getMainSheet().getCurrentPage();
                attachBoothForSchool(page);
//              OfflineEditModeでroomModeがfreeならオフライン編集を終了
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ScOfflineEditManager offlineEditManager = ScOfflineEditManager.sharedInstance();
                        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                        if (      (offlineEditManager.isOfflineEditMode())
                                       &&     (collaboManager.roomMode().equals("free"))) {
                            offlineEditManager.endOfflineEditMode();
                        }
                    }
                });

                if (null != mUserModeChangedListener)
                    mUserModeChangedListener.fire(new NsUserModeChangedEvent(userMode, existPresenter));
            }
        });
    }

    /**
     * Processes property changes on the receive invoker; viewingPosition and viewingLayer values
     * are acted on only for certain user modes, and every change is then passed to listeners.
     */
    @Override
    public void userPropertyChanged(final NsCollaboUserInfo collaboUserInfo, final String key, final String val) {
        m_receiveInvoker.invoke(new Runnable() {
            @Override
            public void run() {
//          位置情報
                if (key.equals("viewingPosition")) {
                    // Only a sender with bit 4 set is followed; its value must decode to a JSON
                    // array of at least six entries (page, left, top, width, height, zoom), or it
                    // is logged and ignored.
                    if ((collaboUserInfo.userMode & 4) != 0) {
//                      共通カメラモード中
                        final String encodedInfo = val;
                        String decodedInfo = CmUtils.safeURLDecode(encodedInfo);
                        List<Object> obj = null;
                        try {
                            Object jsonValue = CmJson.jsonValueToObject(new JSONArray(decodedInfo));
                            obj = (jsonValue instanceof List)
                                          ? (List<Object>) jsonValue
                                          : null;
                        } catch (Throwable e) {
                            CmLog.error(e, "NsDirectionManager.userPropertyChanged");
                        }
                        if (   (null != obj)
                                       &&     (obj.size() >= 6)) {
                            String prevPresenterPage = m_presentersViewingPage;

                            synchronized (m_presentersViewingInfoLock) {
                                m_presentersViewingPage = CmUtils.toString(obj.get(0));
                                // The rect is rebuilt from origin and size, matching the encoding
                                // in viewingPositonChanged.
                                m_presentersViewingRect = RectUtils.RectBySize(CmUtils.toFloat(obj.get(1)), CmUtils.toFloat(obj.get(2)), CmUtils.toFloat(obj.get(3)), CmUtils.toFloat(obj.get(4)));
                                m_presentersViewingScale = CmUtils.toFloat(obj.get(5));

                                m_presentersViewingPositionChanged = true;
                            }
                        } else {
                            CmLog.warn("invalid viewing position %s", val);
                        }

                        // Queued behind the current task. It follows at once if the last follow is
                        // more than 250 ms old; otherwise the timer picks up the changed flag.
                        m_receiveInvoker.invoke(new Runnable() {
                            @Override
                            public void run() {
                                if (m_followPresenterTimer != null) {
                                    if (System.currentTimeMillis() - m_lastFollowPresenterDate > MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL) {
                                        followPresenter(); // 本体は同期つき
                                    }
                                }
                            }
                        });
                    }
                }

//          カメラ
                if (key.equals("viewingLayer")) {
                    // For a sender with bit 4 set, a value with fewer than two entries (as sent by
                    // resetViewingLayer) ends featured personal mode, and a full value starts it
                    // from entries 1 to 4. Either happens only while this device features no one.
                    if ((collaboUserInfo.userMode & 4) != 0) {
//                      common cameraモード中
                        final String encodedInfo = val;
                        String decodedInfo = CmUtils.safeURLDecode(encodedInfo);

                        List<Object> obj = null;
                        try {
                            Object jsonValue = CmJson.jsonValueToObject(new JSONArray(decodedInfo));
                            obj = (jsonValue instanceof List)
                                          ? (List<Object>) jsonValue
                                          : null;
                        } catch (Throwable e) {
                            CmLog.error(e, "NsDirectionManager.userPropertyChanged");
                        }

                        if (   (null == obj)
                                       ||      (obj.size() < 2)) {
                            if (null == m_featuredDcUserId) {
                                // The condition is checked again inside the queued task because
                                // m_featuredDcUserId can be set by viewingLayerChanged in the
                                // meantime.
                                m_receiveInvoker.invoke(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == m_featuredDcUserId) {
                                            ScSchoolManager.sharedInstance().endFeaturedPersonalMode(false);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (null == m_featuredDcUserId) {
                                final String dcUserId = (String) obj.get(1);
                                final String userName = (String) obj.get(2);
                                final boolean isGroup = (boolean) obj.get(3);
                                final boolean isTeacherPersonal = (boolean) obj.get(4);

                                m_receiveInvoker.invoke(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == m_featuredDcUserId) {
                                            ScSchoolManager.sharedInstance().startFeaturedPersonalMode(isGroup, dcUserId, userName, isTeacherPersonal);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // For other senders only a short value matters: it ends featured personal
                        // mode when no presenter is known and this device features no one.
                        final String encodedInfo = val;
                        String decodedInfo = CmUtils.safeURLDecode(encodedInfo);

                        List<Object> obj = null;
                        try {
                            Object jsonValue = CmJson.jsonValueToObject(new JSONArray(decodedInfo));
                            obj = (jsonValue instanceof List)
                                          ? (List<Object>) jsonValue
                                          : null;
                        } catch (Throwable e) {
                            CmLog.error(e, "NsDirectionManager.userPropertyChanged");
                        }

                        if (   ((null == obj)
                                       ||      (obj.size() < 2))
                                       &&      (null == m_featuredDcUserId)) {
                            m_receiveInvoker.invoke(new Runnable() {
                                @Override
                                public void run() {
                                    NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                                    if (   (null == collaboManager.presenterUserInfo())
                                                   &&     (null == m_featuredDcUserId)) {
                                        ScSchoolManager.sharedInstance().endFeaturedPersonalMode(false);
                                    }
                                }
                            });
                        }
                    }
                }

//  変更通知
                if (null != mUserPropertyChangedListener)
                    mUserPropertyChangedListener.fire(new NsUserPropertyChangedEvent(collaboUserInfo, key, val));
            }
        });
    }
    /**
     * Forwarded to listeners immediately on the calling thread, unlike userPropertyChanged, which
     * goes through the receive invoker.
     */
    @Override
    public void userPropertyInitialized(final NsCollaboUserInfo collaboUserInfo) {
        if (null != mUserPropertyInitializedListener)
            mUserPropertyInitializedListener.fire(new NsUserPropertyInitializedEvent(collaboUserInfo));
    }

    /**
     * On success, removes the stored copy linked to this event ID and flags the document to save;
     * failures and unknown event IDs change nothing, so the data stays stored for a later resend.
     */
    @Override
    public void collaboPostDirectionResult(boolean success, final String boothId, final String eventId) {
        if (success) {
            NsCollaboSettingsSendingDataHandle handle = null;
            synchronized (m_sendingDataTable) {
                if (m_sendingDataTable.containsKey(eventId)) {
                    handle = CmUtils.as(m_sendingDataTable.get(eventId), NsCollaboSettingsSendingDataHandle.class);
                    m_sendingDataTable.remove(eventId);
                }
            }
            if (null != handle) {
                NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
                collaboSettings.removeSendingData(handle);
                m_document.setSaveOnEnd(true);

            }
        }
    }

    /**
     * Entry point for incoming data. Under mDetachBoothLock, booths that are not accepted are
     * ignored; for the others the monitor list is marked as receiving, and decoding is queued on
     * the receive invoker, which checks acceptance again because the booth may be detached in
     * between.
     */
    @Override
    public void collaboDirectionReceived(final byte[] data, final NsDirectionReceiveInfo receiveInfo) {
        synchronized (mDetachBoothLock) {
            if (!NsCollaboManager.getInstance().isAcceptingBooth(receiveInfo.boothId))
                return;

            try {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ScMonitorList.startReceivingData(receiveInfo.boothId);
                    }
                });

                m_receiveInvoker.invoke(new Runnable() {
                    @Override
                    public void run() {
                        String boothId = receiveInfo.boothId;

                        try {
                            if (!NsCollaboManager.getInstance().isAcceptingBooth(boothId))
                                return;

                            NsReceivedDirection receivedDirection = extractDirectionData(data, receiveInfo);
                            String targetHandlerID = receivedDirection.targetHandlerID();

                            // Example: after directions for handler A on booth X, one for handler
                            // B or booth Y first flushes the A/X batch and is then queued, so each
                            // batch has one target and one booth. The very first direction sees
                            // null last values and never flushes.
                            boolean targetChange = ((m_lastHandlerID != null) && (!m_lastHandlerID.equals(targetHandlerID)))
                                       || ((null != m_lastBoothID) && !m_lastBoothID.equals(boothId));

                            m_lastHandlerID = targetHandlerID;
                            m_lastBoothID = boothId;

                            if (targetChange) {
                                dispatchDirections();
                            }

                            // Dropped here if its booth has not been confirmed attached.
                            pushReceivedDirection(receivedDirection);
                        } finally {
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ScMonitorList.endReceivingData(m_lastBoothID);
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                CmLog.error(e, "couldn't receive direction!");
            }
        }
    }

    /**
     * When a booth's log mode ends or is none, pending directions are flushed, and any running
     * receive-all or offline-edit reflection task is told that the booth's log data is done.
     */
    @Override
    public void logModeChanged(final String boothId, CollaboLogModeStatus status) {
        // Each task is checked under its own lock when the event arrives and again when the queued
        // work runs, since it may have finished in between.
        synchronized (m_bgTaskForReceiveAllDataLock) {
            if (bgTaskForReceiveAllData() != null) {
                if ((CollaboLogModeStatus.LOGMODE_END == status)
                            || (CollaboLogModeStatus.LOGMODE_NONE == status)) {
                    m_receiveInvoker.invoke(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dispatchDirections();
                            } catch (Throwable e) {
                                CmLog.error(e, "NsDirectionManager.logModeChanged: error in dispatchDirections.");
                            }

                            synchronized (m_bgTaskForReceiveAllDataLock) {
                                NsCollaboBgTaskForReceiveAllData taskForReceiveAllData = bgTaskForReceiveAllData();
                                if (taskForReceiveAllData != null) {
                                    taskForReceiveAllData.logDataDoneAtBoothId(boothId);
                                }
                            }
                        }
                    });
                }
            }
        }

        synchronized (m_bgTaskForReflectOfflineEditLock) {
            if (bgTaskForReflectOfflineEdit() != null) {
                if ((CollaboLogModeStatus.LOGMODE_END == status)
                            || (CollaboLogModeStatus.LOGMODE_NONE == status)) {
                    m_receiveInvoker.invoke(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dispatchDirections();
                            } catch (Throwable e) {
                                CmLog.error(e, "NsDirectionManager.logModeChanged: error in dispatchDirections.");
                            }

                            synchronized (m_bgTaskForReflectOfflineEditLock) {
                                ScCollaboBgTaskForReflectOfflineEdit taskForReflectOfflineEdit = bgTaskForReflectOfflineEdit();
                                if (taskForReflectOfflineEdit != null) {
                                    taskForReflectOfflineEdit.logDataDoneAtBoothId(boothId);
                                }
                            }
                        }
                    });
                }
            }
        }

        // Runs for every such booth whether or not a task exists: it clears the booth's updated
        // mark and, if that changed anything, saves and refreshes the page icon.
        if ((CollaboLogModeStatus.LOGMODE_END == status)
                    || (CollaboLogModeStatus.LOGMODE_NONE == status)) {
            m_receiveInvoker.invoke(new Runnable() {
                @Override
                public void run() {
                    NsCollaboSettings documentSettings =
                            (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");

                    if (ScSchoolManager.sharedInstance().removeUpdatedBoothId(boothId, documentSettings)) {
                        CmTaskManager.getInstance().touch();
                        m_document.setSaveOnEnd(true);
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Resolves the booth to a page ID through its common-layer form,
                                // then its personal-layer form, and otherwise uses the booth ID
                                // itself as the page ID.
                                String pageId = NtPageController.getPageIdFromCommonLayerId(boothId);
                                if (pageId != null) {
                                    NsCollaboCommand.updatePageInfoIcon(pageId);
                                } else {
                                    pageId = NtPageController.getPageIdFromPersonalLayerId(boothId);
                                    if (pageId != null) {
                                        NsCollaboCommand.updatePageInfoIcon(pageId);
                                    } else {
                                        NsCollaboCommand.updatePageInfoIcon(boothId);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * For a booth that is not attached, marks an update on the page it belongs to: the booth ID
     * itself if it is a page of this note, otherwise the page derived from a common-layer or
     * personal-layer ID. Booths that map to no page here are ignored.
     */
    @Override
    public void boothUpdated(final String boothId) {
        m_receiveInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                if (isAttachedBooth(boothId)) {
                    return;
                }

                String pageId = boothId;

                List<String> pageIds = m_document.getMainSheet().pageIds();
                if (!pageIds.contains(boothId)) {
                    pageId = NtPageController.getPageIdFromCommonLayerId(boothId);
                    if ((pageId == null) || !pageIds.contains(pageId)) {
                        pageId = NtPageController.getPageIdFromPersonalLayerId(boothId);
                        if ((pageId == null) || !pageIds.contains(pageId)) {
                            return;
                        }
                    }
                }

                NsCollaboSettings documentSettings =
                        (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");

                ScSchoolManager.sharedInstance().addUpdatedBoothId(boothId, documentSettings);
                CmTaskManager.getInstance().touch();
                m_document.setSaveOnEnd(true);

                final String finalPageId = pageId;
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NsCollaboCommand.updatePageInfoIcon(finalPageId);
                    }
                });
            }
        });
    }

    /**
     * Confirms an attach only if the reply's request ID matches the one stored for the booth; a
     * reply for a booth that was detached or requested again is logged and ignored.
     */
    @Override
    public void collaboBoothAttached(final String boothId, final String requestId) {
        m_receiveInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                boolean attached = false;
                synchronized (m_attachedBoothSet) {
                    String rNo = m_attachBoothRequestingDic.get(boothId);
                    if ((rNo != null) && (rNo.equals(requestId))) {
                        m_attachedBoothSet.add(boothId);
                        m_attachBoothRequestingDic.remove(boothId);
                        attached = true;
                    }
                }
                CmLog.debug(attached ? "[DirectionManager] attached to booth %s" : "[DirectionManager] attached booth is not requested anymore: %s", boothId);
            }
        });
    }

    /**
     * Fires the event only when at least one listener is registered.
     */
    @Override
    public void deviceIdInitialized(final String deviceId) {
        if ((null != mDeviceIdInitializedListener) && !mDeviceIdInitializedListener.isEmpty()) {
            mDeviceIdInitializedListener.fire(new NsDeviceIdInitializedEvent(deviceId));
        }
    }

    /**
     * Updates the velocity readout and feeds every anomaly detector. Example: 50 directions with
     * start and end two seconds apart give 50 / 2.0 = 25 per second. Equal times make the double
     * division yield Infinity, or NaN when the count is zero.
     */
    @Override
    public void postDirectionAnalysis(int count, Date startTime, Date endTime) {
        // 1秒あたりの送信数
        final double velocity = count / ((endTime.getTime() - startTime.getTime()) / 1000.0);
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.DirectionVelocity)) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    EditorActivity editorActivity = (EditorActivity) NtEditorWindowController.getCurrentActivity();
                    if (editorActivity != null)
                        editorActivity.setDirectionVelocity(velocity);
                }
            });
        }

        for (NsSendingAnomalyDetector detector : m_sendingAnomalyDetectors)
            detector.monitor(count, startTime, endTime);
    }

    @Override
    public void invokerWillBeginOperation(NsInvoker sender) {
        CmTaskManager.getInstance().touch();
    }

    /**
     * After each receive invoker operation, dispatches whatever batch has built up; errors are
     * logged here rather than passed back to the invoker.
     */
    @Override
    public void invokerDidEndOperation(NsInvoker sender) {
        try {
            dispatchDirections();
        } catch (Exception ex) {
            CmLog.error(ex, "couldn't dispatch direction 2!");
        }
    }

    /**
     * Releases dispose, which waits on this latch; outside dispose the latch is null and nothing
     * happens.
     */
    @Override
    public void onInvokerDisposed() {
        if (mDisposalAwaiter != null)
            mDisposalAwaiter.countDown();
    }

    @Override
    public void documentModified() {
        m_document.setSaveOnEnd(true);
    }

    /**
     * Marks the page's thumbnail for update and refreshes the detail window when it is the current
     * page; a null page is ignored.
     */
    @Override
    public void pageContentsChanged(NtPageController page) {
        if (page != null) {
            page.setNeedsUpdateThumbnail();

            if (page.isCurrentPage())
                NtEditorWindowController.getInstance().refreshDetailWindow();
        }
    }

    /**
     * Records that a handler met data it cannot handle; dispatchedDirectionCompleted acts on it
     * when the batch completes.
     */
    @Override
    public void unknownDataFound(NsReceivedDirection unknownDataDirection) {
        m_isUnknownDataFound = true;
        m_unknownDataDirection = unknownDataDirection;
    }

    @Override
    public boolean isUnknownDataFound() {
        return m_isUnknownDataFound;
    }

// NsSendingAnomalyDetector.IDelegate
    @Override
    public void didDetect(NsSendingAnomalyDetector detector, List<NsSendingAnomalyDetector.SectionInfo> lastSections) {
        // Responds only once per manager: it logs each reported section, then shows a toast and
        // closes the editor document on the UI thread.
        if (m_isAnomalyDetected)
            return;

        m_isAnomalyDetected = true;

        StringBuilder builder = new StringBuilder();
        builder.append("[Direction Manager Anomaly Detected\n");
        for (NsSendingAnomalyDetector.SectionInfo sectionInfo : lastSections) {
            builder.append(String.format("start=%s, end=%s, count=%d", sectionInfo.startTime, sectionInfo.endTime, sectionInfo.count));
        }

        String detail = builder.toString();
        ErrorInfo.writeLog(detail);
        CmLog.error(detail);

        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                EditorActivity editorActivity = (EditorActivity) NtEditorWindowController.getCurrentActivity();
                if (null == editorActivity)
                    return;

                android.widget.Toast.makeText(editorActivity,
                                                CmUtils.getApplicationContext().getResources().getString(R.string.MMJNT_LSTR_SENDING_DIRECTION_ANOMALY_DITECTED),
                                                Toast.LENGTH_LONG).show();

                editorActivity.closeDocument();
            }
        }, 10);
    }

    /**
     * Registration pairs for the four events fired by the callbacks above; each listener object is
     * created with the manager and never replaced.
     */
    public void addUserPropertyChangedEventListener(ICmEventHandler<NsUserPropertyChangedEvent> eventHandler) {
        mUserPropertyChangedListener.add(eventHandler);
    }
    public void removeUserPropertyChangedEventListener(ICmEventHandler<NsUserPropertyChangedEvent> eventHandler) {
        mUserPropertyChangedListener.remove(eventHandler);
    }

    public void addDeviceIdInitializedEventListener(ICmEventHandler<NsDeviceIdInitializedEvent> eventHandler) {
        mDeviceIdInitializedListener.add(eventHandler);
    }
    public void removeDeviceIdInitializedEventListener(ICmEventHandler<NsDeviceIdInitializedEvent> eventHandler) {
        mDeviceIdInitializedListener.remove(eventHandler);
    }

    public void addUserModeChangedEventListener(ICmEventHandler<NsUserModeChangedEvent> eventHandler) {
        mUserModeChangedListener.add(eventHandler);
    }
    public void removeUserModeChangedEventListener(ICmEventHandler<NsUserModeChangedEvent> eventHandler) {
        mUserModeChangedListener.remove(eventHandler);
    }

    public void addUserPropertyInitializedEventListener(ICmEventHandler<NsUserPropertyInitializedEvent> eventHandler) {
        mUserPropertyInitializedListener.add(eventHandler);
    }
    public void removeUserPropertyInitializedEventListener(ICmEventHandler<NsUserPropertyInitializedEvent> eventHandler) {
        mUserPropertyInitializedListener.remove(eventHandler);
    }

    /**
     * Asks the command manager to re-evaluate the navigation, jump, tool, view-location, list and
     * search commands after the collaboration state changes.
     */
    public void updateViewLocationRelatedCommandStatus() {
        NtCommandManager commandManager = m_document.getCommandManager();
        if (commandManager != null) {
            commandManager.enableCommand(NtCommand.CMD_PAGE_BACKW, NtCommandManager.Grayout.AUTO);               // ページ遷移（前へ）
            commandManager.enableCommand(NtCommand.CMD_PAGE_FORW, NtCommandManager.Grayout.AUTO);               // ページ遷移（次へ）
            commandManager.enableCommand(NtCommand.CMD_PAGE_JUMP, NtCommandManager.Grayout.AUTO);               // ページ遷移（ジャンプ）
            commandManager.enableCommand(NtCommand.CMD_NEW_PAGE, NtCommandManager.Grayout.AUTO);                // ページ追加
            commandManager.enableCommand(NtCommand.CMD_JUMP_BACKW, NtCommandManager.Grayout.AUTO);              // ジャンプ遷移（前へ）
            commandManager.enableCommand(NtCommand.CMD_JUMP_FORW, NtCommandManager.Grayout.AUTO);               // ジャンプ遷移（次へ）
            commandManager.enableCommand(NtCommand.CMD_JUMP_JUMP, NtCommandManager.Grayout.AUTO);               // ジャンプ遷移（ジャンプ）

            commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);            // ツール：VIEW <-> PEN <-> LASER <-> ERASER <-> SELECT

            commandManager.enableCommand(NtCommand.CMD_CHANGE_VIEW_LOCATION, NtCommandManager.Grayout.AUTO);    // 現在の表示位置同期

            commandManager.enableCommand(NtCommand.CMD_JUMP_LIST_MODE, NtCommandManager.Grayout.AUTO);           // リスト表示・縮小

            commandManager.enableCommand(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, NtCommandManager.Grayout.AUTO);     // 検索バーの表示
        }
    }

    /**
     * Re-evaluates the tool, recording and offline-edit commands, then lets the floating controls
     * update themselves; each step is skipped when its object is missing.
     */
    public void updateNoteModeRelatedCommandStatus() {
        NtCommandManager commandManager = m_document.getCommandManager();
        if (commandManager != null) {
            // 自動グレーアウトする系
            commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);            // ツール：VIEW <-> PEN <-> LASER <-> ERASER <-> SELECT
            commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_VIEW, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_LASER, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_PEN, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_ERASER, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_SELECT, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_TEXT, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_VC_START_RECORDING, NtCommandManager.Grayout.AUTO);      // 録画の開始・終了
            commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);            // 録画：インデックス追加

            commandManager.enableCommand(NtCommand.CMD_START_OFFLINE_EDIT, NtCommandManager.Grayout.AUTO);      // オフライン編集開始
            commandManager.enableCommand(NtCommand.CMD_END_OFFLINE_EDIT, NtCommandManager.Grayout.AUTO);        // オフライン編集終了
        }

        // フローティング系は個別に更新
        NtEditorWindowController windowController = NtEditorWindowController.getInstance();
        if (windowController != null) {
            INtEditor editor = windowController.getEditorDelegate();
            if (editor != null) {
                FxManager fxManager = editor.getFxmanager();
                if (fxManager != null) {
                    fxManager.updateEnable();
                }
            }
        }
    }

    /**
     * Timer-thread entry point; followPresenter does its own locking.
     */
    private void onFollowPresenterTimer() {
        followPresenter(); // 本体は同期つき
    }

    /**
     * Moves the view to the presenter's last position on a background thread. It does nothing
     * while a receive-all or offline-edit reflection task exists or when no new position has
     * arrived.
     */
    private void followPresenter() {
        synchronized (m_bgTaskForReceiveAllDataLock) {
            if (bgTaskForReceiveAllData() != null) {
                return;
            }
        }

        synchronized (m_bgTaskForReflectOfflineEditLock) {
            if (bgTaskForReflectOfflineEdit() != null) {
                return;
            }
        }

        synchronized (m_presentersViewingInfoLock) {
            if (   (!(m_presentersViewingPositionChanged))
                           ||      (m_presentersViewingPage == null)) {
                return;
            }

            // Cleared before the move, so a position arriving during it sets the flag again and is
            // applied on the next tick.
            m_presentersViewingPositionChanged = false;
        }

        try {
            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                @Override
                public void run() {
                    final NtNoteController note = m_document.getMainSheet();
                    if (null != note) {
                        // On success the time is stored for the 250 ms gate in
                        // userPropertyChanged; on failure the flag is set again so the next tick
                        // retries.
                        if (note.followPresenterWithPage(m_presentersViewingPage, m_presentersViewingRect, m_presentersViewingScale)) {
                            m_lastFollowPresenterDate = System.currentTimeMillis();
                        } else {
                            synchronized (m_presentersViewingInfoLock) {
                                m_presentersViewingPositionChanged = true;
                            }
                        }
                    }
                }
            }, null, null);
        }
        catch (CmBackgroundTaskManager.CmTaskBusyException ex) {
            // A busy background queue is treated like a failed move, and the flag is restored so
            // the move is retried.
            synchronized (m_presentersViewingInfoLock) {
                m_presentersViewingPositionChanged = true;
            }
        }
        catch (Throwable e) {
            CmLog.error(e, "cannot follow presenter.");
        }
    }

    /**
     * Queues the school attachment on the send invoker.
     */
    public void attachBoothForSchool(final NtPageController page) {
        m_sendInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                attachBoothInnerForSchool(page);
            }
        });
    }

    /**
     * Creates the page's school layers and refreshes the school user mode on the UI thread, then
     * attaches the page and common-layer booths and the personal-layer booths chosen by role, each
     * through the overlap check.
     */
    private void attachBoothInnerForSchool(final NtPageController page) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                //      学校用のレイヤーを作る
                page.makeLayersForSchool();

                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                collaboManager.updateSchoolUserMode();
            }
        });

        NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
        attachBoothWithOverlapCheck(page.getPageId(), collaboSettings);
        attachBoothWithOverlapCheck(page.getCommonLayerId(), collaboSettings);

        // Teachers attach every personal layer listed on the page, their own teacher-personal
        // layer and the featured layer.
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            List<Map<String, Object>> personalLayerInfoList = page.getPersonalLayerInfoList();
            if (personalLayerInfoList != null) {
                for (Map<String, Object> personalLayerInfo : personalLayerInfoList) {
                    String layerId = (String) NsCollaboUtils.GetValue(personalLayerInfo, "layerId");
                    if (layerId != null) {
                        attachBoothWithOverlapCheck(layerId, collaboSettings);
                    }
                }
            }

            String teacherPersonalLayerId = NtPageController.getTeacherPersonalLayerId(page.getPageId(), ScSchoolUtils.getUserId());
            if (teacherPersonalLayerId != null) {
                attachBoothWithOverlapCheck(teacherPersonalLayerId, collaboSettings);
            }

            Map<String, Object> featuredPersonalLayerInfo = ScSchoolManager.sharedInstance().featuredPersonalModePersonalLayerInfo();
            if (featuredPersonalLayerInfo != null) {
                String layerId = (String) NsCollaboUtils.GetValue(featuredPersonalLayerInfo, "layerId");
                if (layerId != null) {
                    attachBoothWithOverlapCheck(layerId, collaboSettings);
                }
            }
        } else {
//          重複チェック用に自分の個人レイヤーIDを保持する
            String presenterPersonalLayerId = null;

//          自分のPersonalLayerID
            Map<String, Object> ownPersonalLayerInfo = page.getPersonalLayerInfo();
            // Students attach their own personal layer and, when the ID differs from it, the
            // presenter's layer, the personal-mode layer when personalModeType is non-zero, and
            // the featured layer; duplicates among those are caught by the overlap check.
            if (ownPersonalLayerInfo != null) {
                String layerId = (String) NsCollaboUtils.GetValue(ownPersonalLayerInfo, "layerId");
                if (layerId != null) {
                    attachBoothWithOverlapCheck(layerId, collaboSettings);
                    presenterPersonalLayerId = layerId;
                }
            }

//          Presenterもいればやる
            Map<String, Object> presenterPerLayerInfo = ScSchoolManager.sharedInstance().presenterPersonalLayerInfo();
            if (presenterPerLayerInfo != null) {
                String layerId = (String) NsCollaboUtils.GetValue(presenterPerLayerInfo, "layerId");
                if ((layerId != null) && !layerId.equals(presenterPersonalLayerId)) {
                    attachBoothWithOverlapCheck(layerId, collaboSettings);
                }
            }

//          いじられている個人メモがあればやる
            if (m_document.getMainSheet().personalModeType() != 0) {
                Map<String, Object> personalModePerLayerInfo = ScSchoolManager.sharedInstance().personalModePersonalLayerInfo();
                if (personalModePerLayerInfo != null) {
                    String layerId = (String) NsCollaboUtils.GetValue(personalModePerLayerInfo, "layerId");
                    if ((layerId != null) && !layerId.equals(presenterPersonalLayerId)) {
                        attachBoothWithOverlapCheck(layerId, collaboSettings);
                    }
                }
            }

//          Featuredの人が違う場合はやる
            Map<String, Object> featuredPersonalModePersonalLayerInfo = ScSchoolManager.sharedInstance().featuredPersonalModePersonalLayerInfo();
            if (featuredPersonalModePersonalLayerInfo != null) {
                String layerId = (String) NsCollaboUtils.GetValue(featuredPersonalModePersonalLayerInfo, "layerId");
                if ((layerId != null) && !layerId.equals(presenterPersonalLayerId)) {
                    attachBoothWithOverlapCheck(layerId, collaboSettings);
                }
            }
        }
    }
    /**
     * Attaches only when the booth is neither confirmed nor waiting for a reply, using its last
     * stored sequence number; once one call has stored a request, later calls send nothing until
     * the booth is detached or its state is cleared.
     */
    private void attachBoothWithOverlapCheck(String boothId, NsCollaboSettings collaboSettings) {
        boolean notFound = false;
        synchronized (m_attachedBoothSet) {
            if (   (!(m_attachedBoothSet.contains(boothId)))
                    && (m_attachBoothRequestingDic.get(boothId) == null))
                notFound = true;
        }
        if (notFound) {
            long seqNo = collaboSettings.lastReceivedSequenceNoForBooth(boothId);
            attachBooth(boothId, seqNo);
        }
    }

    /**
     * Detaches the page booth and its common, personal-template, teacher-personal and personal
     * layer booths at once; onCompleted runs as soon as these detaches are queued, not when they
     * finish.
     */
    private void detachBoothViolentlyForSchool(NtPageController page, final Runnable onCompleted) {
        detachBoothViolently(page.getPageId(), null);
        for (int i = 0; i < page.getNumberOfLayers(); i++) {
            NtLayerController layer = page.getLayer(i);
            String layerType = layer.getLayerType();
            if ("system:common".equals(layerType) ||
                    "system:personal_template".equals(layerType) ||
                    "system:teacher_personal".equals(layerType) ||
                    "system:personal".equals(layerType)) {
                detachBoothViolently(layer.getLayerId(), null);
            }
        }
        if (onCompleted != null) {
            onCompleted.run();
        }
    }

    /**
     * Runs the user-mode update on the UI thread, without the booth re-attach and listener
     * notification that userModeChanged adds.
     */
    @Override
    public void schoolUserModeChanged(final int userMode, final boolean existPresenter) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                onUserModeChanged(userMode, existPresenter);
            }
        });
    }

    /**
     * Maps booth IDs to last received sequence numbers for pages that match targetPageId (null
     * means all) and differ from excludePageId (null excludes none). Example: with pages P1 and
     * P2, P1 excluded and personalLayerOnly false, the result holds P2, P2's common layer and this
     * user's P2 personal layer if it exists.
     */
    private Map<String, Long> makeNotifyBoothIdDic(NtNoteController notebook, NsCollaboSettings collaboSettings, String targetPageId, String excludePageId, boolean personalLayerOnly) {
        String userId = ScSchoolUtils.getUserId();

        Map<String, Long> notifyBoothIdDic = new HashMap<>();
        for (int i = 0; i < notebook.getNumberOfPages(); i++) {
            NtPageController page = notebook.getPage(i);
            if ((targetPageId == null) || page.getPageId().equals(targetPageId)) {
                if ((excludePageId == null) || !page.getPageId().equals(excludePageId)) {
                    List<String> boothIds = boothIdArrayOnPage(page, userId, personalLayerOnly);

                    for (String boothId : boothIds) {
                        long seqNo = collaboSettings.lastReceivedSequenceNoForBooth(boothId);
                        notifyBoothIdDic.put(boothId, seqNo);
                    }
                }
            }
        }
        return notifyBoothIdDic;
    }

    /**
     * Lists a page's booths: the page ID and its common-layer ID unless personalLayerOnly is set,
     * plus this user's personal layer when the page has one.
     */
    private List<String> boothIdArrayOnPage(NtPageController page, String userId, boolean personalLayerOnly) {
        List<String> array = new ArrayList<>();

        String pageId = page.getPageId();
        if (!personalLayerOnly) {
            array.add(pageId);          // PageLayer
            array.add(NtPageController.getCommonLayerId(pageId));
        }

        String myPersonalLayerId = page.getPersonalLayerId(userId);
        if (myPersonalLayerId != null) {  // 自分の個人メモ
            array.add(myPersonalLayerId);
        }

        return array;
    }

    /**
     * Registers update notifications for the chosen pages on the send invoker; nothing is sent
     * when no booth matches.
     */
    public void addNotifyBoothUpdated(NtNoteController notebook, String targetPageId, String excludePageId, boolean personalLayerOnly) {
        NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
        final Map<String, Long> notifyBoothIdDic = makeNotifyBoothIdDic(notebook, collaboSettings, targetPageId, excludePageId, personalLayerOnly);

        if (notifyBoothIdDic.size() > 0) {
            m_sendInvoker.invoke(new Runnable() {
                @Override
                public void run() {
                    NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                    collaboManager.addNotifyBoothUpdated(notifyBoothIdDic);
                }
            });
        }
    }
}
