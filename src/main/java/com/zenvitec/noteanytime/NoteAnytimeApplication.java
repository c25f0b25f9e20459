/*
 * Process-wide Application object that sets up the shared libraries in onCreate and hands out
 * hooks for low memory and fatal errors. The constructor stores the instance in a static field
 * that getInstance returns. onLowMemory and onApplicationLowMemory both fire the same
 * LowMemoryEvent, which calls every registered ILowMemoryListener. FatalErrorEvent becomes the
 * default uncaught-exception handler: its listeners get the first chance, then the error is
 * written through ErrorInfo and passed to the handler that was installed before it.
 */
package com.zenvitec.noteanytime;

import android.app.Application;
import android.content.Context;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ErrorInfo;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.cm.TempFileRef;
import com.zenvitec.df.model.ModelModuleInfo;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.lib.dialog.UtStandardString;
import com.zenvitec.lib.utils.IUtExternalLogger;
import com.zenvitec.lib.utils.UtLib;
import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.network.NwHttpClient;
import com.zenvitec.network.NwLib;
import com.zenvitec.network.NwWebDAVRequest;
import com.zenvitec.nt.NtProxyAuthDriver;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDialogProvider;
import com.zenvitec.ui.dialog.UiProgressRing;
import com.zenvitec.video.AmvSettings;
import com.zenvitec.lib.utils.AmvStringPool;
import com.zenvitec.video.IAmvHttpClientSource;

import java.io.File;
import java.util.LinkedList;

import okhttp3.OkHttpClient;

public class NoteAnytimeApplication extends Application implements ICmAppLowMemory, ICmApplication {

    // Static Variable -------------------------------------------------------------------------
    /** シングルトンインスタンス */
    private static NoteAnytimeApplication sInstance;

    /** アプリケーションの低メモリイベント */
    private static LowMemoryEvent onLowMemoryEvent = LowMemoryEvent.getInstance();

    public static NoteAnytimeApplication getInstance () {
        return sInstance;
    }

    public NoteAnytimeApplication () {
        sInstance = this;
    }

    /**
     * UIProviderを取得するメソッド
     * @return UIProvider
     */
    public ICmUIProvider getUIProvider() {
        return UiDialogProvider.getInstance();
    }

    /**
     * 指定したContextが所属するGUI環境が、タブレットサイズで表示される環境か否か？
     * @param context 判定対象のContext。
     * 				  nullを指定した場合は現在のActivityのコンテキストを利用する。
     *                現在のActivityが無い場合はアプリケーションのコンテキストを利用する。
     * @return タブレットサイズか否か
     */
    public boolean isTabletSize(Context context) {
        // A null context falls back to the current activity, then to the application context. The
        // boolean is read from the chosen context's resources, so an activity context reflects
        // that activity's own configuration.
        if (context == null) {
            context = UiCurrentActivityManager.getInstance().getCurrentActivity();
            if (context == null) {
                context = getApplicationContext();
            }
        }
        return context.getResources().getBoolean(R.bool.isTabletSize);
    }

    @Override
    public void onApplicationLowMemory() {
        CmLog.info("NoteAnytimeApp:applicationLowMemory");

        // アプリケーションのLowMemoryイベントを発火
        onLowMemoryEvent.invoke();
    }

    @Override
    public void addLowMemoryEventListener(ILowMemoryListener listener) {
        onLowMemoryEvent.add(listener);
    }

    @Override
    public void removeLowMemoryEventListener(ILowMemoryListener listener) {
        onLowMemoryEvent.remove(listener);
    }

    @Override
    public void onCreate() {
        // CmUtils and CmLog are set up before the other libraries, which later log through CmLog
        // by way of the UtLib adapter below.
        UtStandardString.setContext(this);
        CmUtils.initialize(this, getApplicationContext());

        CmLog.initialize(false, "Android-Share-G-ClassRoom", getResources().getString(R.string.app_name), getPackageName() + ".log.ctrl");

        NtUserDefaults.initialize(this);

        // The fatal-error handler is installed early, so failures in the later steps reach its
        // listeners.
        FatalErrorEvent.initialize();

        NtUserDefaults.initialize(this);
        CmTaskManager.initialize(new UiProgressRing.UiWaitingScreen(), this);

        CmByteBuffer.initialize(this);

        SerializableClasses.initialize();

        // Temporary file references are reset at each process start.
        TempFileRef.clear();

        ModelModuleInfo dmModuleInfo = ModelModuleInfo.getDefaultModelModuleInfo();
        // 製品名とバージョンを設定する
        dmModuleInfo.setProductName(ModelInfo.BuildOptions.BUILD_PRODUCT_NAME);
        // The model module reports the product name from BuildOptions and the version from
        // ModelInfo.
        dmModuleInfo.setProductVersion(ModelInfo.getProductVersion());

        // Each log level of the utility library is forwarded to the CmLog method of the same name.
        UtLib.initialize(new IUtExternalLogger() {
            @Override
            public void debug(String msg) {
                CmLog.debug(msg);
            }

            @Override
            public void warn(String msg) {
                CmLog.warn(msg);
            }

            @Override
            public void error(String msg) {
                CmLog.error(msg);
            }

            @Override
            public void info(String msg) {
                CmLog.info(msg);
            }

            @Override
            public void verbose(String msg) {
                CmLog.verbose(msg);
            }
        });

        // The network library gets the proxy authentication driver, and its WebDAV temp files are
        // created through DmUtils with the requested prefix and suffix.
        NwLib.initialize(NtProxyAuthDriver.INSTANCE,
                new NwWebDAVRequest.ITempFileCreator() {
                    @Override
                    public File createTempFile(String prefix, String suffix) {
                        return DmUtils.createTempFileWithPrefix(prefix, suffix);
                    }
                });

        // Localized texts are registered under the R ids for cancel and error so the video library
        // can look them up.
        AmvStringPool.setString(R.string.cancel, this.getResources().getString(R.string.Msg_CANCEL));
        AmvStringPool.setString(R.string.error, this.getResources().getString(R.string.MMJNT_LSTR_VIDEO_UNTREATABLE_FOR_THIS_DEVICE));
        // The video settings get the temporary data directory and a client source that returns the
        // medium-timeout HTTP client each time it is asked.
        AmvSettings.initialize(getApplicationContext(), CmUtils.getTemporaryDataDirectory(),
                705, false, new IAmvHttpClientSource() {
                    @Override
                    public OkHttpClient getHttpClient() {
                        return NwHttpClient.getMediumTimeoutClient();
                    }
                });
        VfVideoFileManager.startup();
        CmLog.info("NoteAnytimeApp:onCreate");
        // The base class onCreate runs last, after every library has been initialized.
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // アプリケーション終了。
        CmLog.info("NoteAnytimeApp:onTerminate");

        // Video, then the byte buffer, then the task manager are shut down.
        VfVideoFileManager.shutdown();
        CmByteBuffer.terminate();
        CmTaskManager.terminate();

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CmLog.info("NoteAnytimeApp:onLowMemory");

        // LowMemoryイベントを発火
        onLowMemoryEvent.invoke();
    }

    @Override
    public ICmAppLowMemory getLowMemoryManager() {
        // The application itself serves as the low-memory manager.
        return this; // 本クラスはLowMemoryイベントをサポートします
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    // Class -------------------------------------------------------------------------------------
    /**
     * アプリケーションのLowMemoryイベントを捕捉するためのクラス
     * @see NoteAnytimeApplication#onApplicationLowMemory
     */
    private static class LowMemoryEvent {
        /**
         * All access to the list is synchronized on the list itself.
         */
        private final LinkedList<ILowMemoryListener> _listeners = new LinkedList<ILowMemoryListener>();
        private static LowMemoryEvent _instance;

        /**
         * Created lazily on the first call. The static field of the outer class makes that call
         * during class loading.
         */
        public static LowMemoryEvent getInstance() {
            if (_instance == null) {
                _instance = new LowMemoryEvent();
            }
            return _instance;
        }

        private LowMemoryEvent() {
        }

        public void add(ILowMemoryListener listener) {
            synchronized(_listeners) {
                _listeners.add(listener);
            }
        }

        public void remove(ILowMemoryListener listener) {
            synchronized(_listeners) {
                _listeners.remove(listener);
            }
        }

        /**
         * Listeners are called while the lock is held. A Throwable from any listener is logged and
         * ends that round, so the listeners after it are not called.
         */
        public void invoke() {
            synchronized(_listeners) {
                try {
                    for (ILowMemoryListener listener : _listeners) {
                        listener.didReceiveMemoryWarning();
                    }
                } catch (Throwable t) {
                    CmLog.error(t);
                }
            }
        }
    }

    public interface IFatalErrorListener {
        /**
         * Returning true claims the error and stops further handling.
         */
        public boolean onFatalError(Thread t, Throwable e);
    }

    public static class FatalErrorEvent implements Thread.UncaughtExceptionHandler {
        private final LinkedList<IFatalErrorListener> _listeners = new LinkedList<IFatalErrorListener>();
        private static FatalErrorEvent _instance;
        private static Thread.UncaughtExceptionHandler _orgHandler;

        private FatalErrorEvent() {
        }

        /**
         * This returns null until initialize has run.
         */
        static FatalErrorEvent getInstance () {
            return _instance;
        }

        /**
         * Only the first call installs the handler and records the previous default handler. Later
         * calls do nothing.
         */
        static void initialize () {
            if (_instance == null) {
                _instance = new FatalErrorEvent();
                _orgHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(_instance);
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            synchronized(_listeners) {
                for (IFatalErrorListener listener : _listeners) {
                    // Once a listener returns true, neither ErrorInfo nor the previous handler
                    // sees the error.
                    if (listener.onFatalError(thread, e)) {
                        // リスナーが処理した場合は以降の探索を打ち切る。
                        return;
                    }
                }
            }
            ErrorInfo.writeError(e, "uncaughtException" );
            // The error is passed on only if a default handler existed before initialize.
            if (_orgHandler != null) {
                _orgHandler.uncaughtException(thread, e);
            }
        }

        public void add (IFatalErrorListener listener) {
            synchronized(_listeners) {
                _listeners.add(listener);
            }
        }

        public void remove (IFatalErrorListener listener) {
            synchronized(_listeners) {
                _listeners.remove(listener);
            }
        }
    }
}
