/*
 * Switches the editor's text input between the system soft keyboard and an in-process MazecIms
 * input method service, checks for downloaded dictionaries, and converts MazecIms settings and
 * user dictionaries to and from maps and zip files. A switch is a chain of steps: hide the current
 * soft input, wait for its ResultReceiver (or go on at once if hiding fails), flip the stored
 * IsUseMazec flag, wait 100 ms, restart input and show the soft input again. The static
 * _duringToggleImeAndMazec flag blocks a new switch while a chain is running. Instance methods
 * post each MazecIms call to a shared main-looper Handler, so the calls run on the main thread in
 * the order they were posted. InputConnectionWrapper gives MazecIms an editor connection whose
 * reads run on the caller's thread and whose writes are queued on that same Handler.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.inputmethodservice.InputMethodService;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.WorkSettings;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;
import com.zenvitec.mazec.util.FileUtil;
import com.zenvitec.mazec.util.ZipUtil;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * The static members run the switch chains and the dictionary checks. The instance members own a
 * single MazecIms, created by getInstance(), together with the input method interface and the
 * session interface that MazecIms creates.
 */
public class NtMazecImsManager {

    /**
     * These names are the archive folder prefixes that backup() writes. restore() matches the
     * top-level unzipped folders against the same names, so both sides must use the same values.
     */
    static final String CONVERSION_DIC_DIR = "user-dic";
    static final String RECOGNITION_DIC_DIR = "user-recog";

    /**
     * Created by the first getInstance() call and reused after that.
     */
    public static NtMazecImsManager _instance;
    /**
     * Bound to the main looper. Every instance call to MazecIms, every write from
     * InputConnectionWrapper and the waits between switch steps are posted here. Posts made
     * without a delay run on the main thread in the order they were posted.
     */
    private static Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true when a switch chain starts. It is cleared in onShowReceiveResult or
     * onShowReceiveResult2, or when no text unit has focus after the delay. While it is true,
     * toggleImeAndMazec() and temporarilyChangeImeToMazec() return at once.
     * temporarilyChangeImeToMazecCore() does not read it.
     */
    private static boolean _duringToggleImeAndMazec;

    /**
     * Sets the stored flag straight to true and does not run a switch chain. It refreshes the
     * hover state only when a controller instance exists. The download listeners call it once a
     * language becomes available.
     */
    public static void onPurchasedMazec() {
        setUseMazecRaw(true);

        NtEditorWindowController con = NtEditorWindowController.getInstance();
        if (con != null) {
            con.hover_refresh();
        }
    }

    /**
     * Marks the language resource manager to reload, then clears the download manager's stored
     * check time. The next dictionary check therefore starts from cleared state on both sides.
     */
    public static void clearUpdateCheckFlag(final Context context) {
        LangResouceManager lrm = LangResouceManager.getInstance(context);
        lrm.setNeedReload();

        // Download managerの更新日時クリア
        NtDownloadManagerForMazecDic.clearUpdateCheckFlag(context);
    }

    /**
     * Entry point for app startup. It runs the check with no completion listener.
     */
    public static void dictionaryUpdateCheckOnStartup() {
        dictionaryUpdateCheckOnStartup(null);
    }

    /**
     * アプリ起動後に呼び出すこと。<br>
     * 本体辞書の更新チェックを行う。
     *
     * @param listener 完了時に呼ばれるリスナ (null 可)
     */
    private static void dictionaryUpdateCheckOnStartup(NtDownloadManagerForMazecDic.OnFinishedListener listener) {
        // Uses the application context, so the download does not depend on any activity. The three
        // flags differ for each entry point: startup passes false,false,true, the purchase path
        // passes true,false,false, and a user operation passes true,true,false. What the flags
        // mean is defined by NtDownloadManagerForMazecDic.
        NtDownloadManagerForMazecDic downloadManager = new NtDownloadManagerForMazecDic(CmUtils.getApplicationContext());
        downloadManager.performDownloadTaskInBackground(
                listener,
                false,
                false,
                true);
    }

    /**
     * 課金処理後に呼び出すこと。<br>
     * 本体辞書の更新チェックを行う。
     */
    public static void dictionaryUpdateCheckOnPurchaseOperation() {
        // Runs the same background check as startup but with the purchase-time flags and no
        // listener. The stored flag and the UI are left to the caller.
        NtDownloadManagerForMazecDic downloadManager = new NtDownloadManagerForMazecDic(CmUtils.getApplicationContext());
        downloadManager.performDownloadTaskInBackground(
                null,
                true,
                false,
                false);
    }

    /**
     * ユーザー操作時に呼び出すこと。<br>
     * 本体辞書の更新チェックを行う。
     */
    public static void dictionaryUpdateCheckOnUserOperation() {
        // The languages are counted once before the download and once inside the listener. A
        // listener is attached only when no language is available yet.
        final LangResouceManager lrm =  LangResouceManager.getInstance (CmUtils.getApplicationContext());

        NtDownloadManagerForMazecDic.OnFinishedListener listener = null;
        // Example: if zero languages are available before the check and one is available
        // afterwards, the listener calls onPurchasedMazec(). If a language was already present,
        // the listener stays null and nothing extra happens when the check finishes.
        if (lrm.getAvailableLanguages (false, true).size() <= 0) {
            listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
                @Override
                public void onFinish(boolean isSuccess) {
                    // Runs whether isSuccess is true or false. Only the language count decides
                    // whether the stored flag is set.
                    if (lrm.getAvailableLanguages (false, true).size() > 0) {
                        NtMazecImsManager.onPurchasedMazec();
                    }
                }
            };
        }

        NtDownloadManagerForMazecDic downloadManager = new NtDownloadManagerForMazecDic(CmUtils.getApplicationContext());
        downloadManager.performDownloadTaskInBackground(
                listener,
                true,
                true,
                false);
    }

    /**
     * ダウンロードされた辞書を削除します。
     */
    public static void clearDownloadedDictionaries() {
        // Deletes only the installed language packages. The stored IsUseMazec flag and the user
        // dictionaries are left as they are.
        final LangResouceManager lrm =  LangResouceManager.getInstance (CmUtils.getApplicationContext());

        lrm.deleteInstalledLanguagePackages();
    }

    /**
     * Callbacks for the toggleImeAndMazec() chain only. HideAfter runs after the soft input is
     * hidden and before the flag flips. ShowBefore runs just before the soft input is shown again.
     * The temporary switch path never calls either one.
     */
    public static interface ToggleListener {
        public void onToggleImeAndMazecHideAfter();
        public void onToggleImeAndMazecShowBefore();
    }

    /**
     * Holds a single listener. Setting a new one replaces the old one, and null turns the
     * callbacks off. Callers copy it into a local variable before use, so a change made during a
     * call does not affect that call.
     */
    private static ToggleListener _toggleListener;
    public static void setToggleListener(ToggleListener listener) {
        _toggleListener = listener;
    }

    /**
     * Switches to the other input method, runs runnableDuringIME there, then switches back and
     * runs completion. If MazecIms is not in use and no language is downloaded, it starts the
     * startup dictionary check and switches only if a language is present when that check
     * finishes. If the check brings nothing, neither runnable runs. A second call while a chain is
     * running is dropped.
     */
    public static void temporarilyChangeImeToMazec (
            final NtEditorWindowController.ViewForSoftInput viewForSI,
            final Runnable runnableDuringIME,
            final Runnable completion) {
        if (_duringToggleImeAndMazec) {
            return;
        }

        // When MazecIms is already in use, this branch is skipped, because the first leg moves
        // away from MazecIms and needs no dictionary.
        if (isUseMazec() == false) {
            final LangResouceManager lrm =  LangResouceManager.getInstance (CmUtils.getApplicationContext());
            if (lrm.getAvailableLanguages (false, true).size() <= 0) {
                // ダウンロード済の辞書がない

                NtDownloadManagerForMazecDic.OnFinishedListener listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
                    @Override
                    public void onFinish(boolean isSuccess) {
                        if (lrm.getAvailableLanguages (false, true).size() > 0) {
                            // ダウンロードできたら、切替えへ

                            temporarilyChangeImeToMazecCore (viewForSI, runnableDuringIME, completion);
                        }
                    }
                };

                // 本体辞書の更新チェックに行ってみて、後は流れに乗ってもらう

                dictionaryUpdateCheckOnStartup (listener);
                return;
            }
        }

        // 切替え

        temporarilyChangeImeToMazecCore (viewForSI, runnableDuringIME, completion);
    }

    /**
     * Runs one leg of a temporary switch. It turns off soft input detection on the EditorActivity
     * and marks the chain busy, then hides the current soft input on viewForSI. editorDelegate()
     * must return a delegate whose activity is an EditorActivity, or the cast fails.
     */
    private static void temporarilyChangeImeToMazecCore (
            final NtEditorWindowController.ViewForSoftInput viewForSI,
            final Runnable runnableDuringIME,
            final Runnable completion) {
        EditorActivity activity = (EditorActivity) NtEditorWindowController.editorDelegate().getActivity();
        activity.setSoftInputDetectable (false);
        _duringToggleImeAndMazec = true;


        // 1. IME を退場させてから次へ

        ResultReceiver rr = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onHideReceiveResult2 (viewForSI, runnableDuringIME, completion);
            }
        };

        // ポイント: hideSoftInput()が失敗 (既に無い) したら、そこまでの処理をする

        NtEditorWindowController con = NtEditorWindowController.getInstance();
        // A false return means no result will be delivered. Step 2 is called directly so that the
        // chain does not stall with the busy flag still set.
        boolean hook = con.hideSoftInput (viewForSI, rr);
        if (hook != true) {
            onHideReceiveResult2 (viewForSI, runnableDuringIME, completion);
        }
        return;
    }

    /**
     * Steps 2 to 4 of a temporary switch: end MazecIms input if it was the active side, restart
     * input, flip the stored flag, update the buttons, and after 100 ms start the new side and
     * show it.
     */
    private static void onHideReceiveResult2 (
            final NtEditorWindowController.ViewForSoftInput viewForSI,
            final Runnable runnableDuringIME,
            final Runnable completion) {

        // 2. Mazec を切るなら切る

        if (isUseMazec()) {
            // isUseMazec() is read before the flip, so here it tells which side is being left.
            // finishInput() is posted, so it runs before the delayed runnable below, which is
            // queued 100 ms later.
            getInstance().finishInput(); // Mazec を切る
        }

        // 3. restartInput() してから反転させる

        InputMethodManager imm = (android.view.inputmethod.InputMethodManager)viewForSI.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Restarted with a null view here. The real view is restarted only after the delay,
            // once the flag has flipped.
            imm.restartInput (null);
        }

        // Mazecの反転 !

        setUseMazecRaw (!isUseMazecRaw());

        // Runs after the flip, so the buttons show the new side. It is skipped when either the
        // controller or its delegate is missing.
        NtEditorWindowController con = NtEditorWindowController.getInstance();
        if (con != null && con.getEditorDelegate() != null) {
            con.getEditorDelegate().updateButtonStatus();
        }

        // 4. 少し待ってから使う方を立ち上げる

        _handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs 100 ms after the flip, on the main thread. The receiver carries the
                        // show result to onShowReceiveResult2.
                        ResultReceiver rr = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                onShowReceiveResult2 (viewForSI, runnableDuringIME, completion);
                            }
                        };

                        InputMethodManager imm = (android.view.inputmethod.InputMethodManager)viewForSI.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // Restarts input on the actual view, so it reconnects after the null
                            // restart above.
                            imm.restartInput (viewForSI);
                        }

                        // Mazec を走らせる

                        if (isUseMazec()) {
                            // isUseMazec() now gives the new side. The empty EditorInfo is filled
                            // by the view's createInputConnection. startInput() wraps the
                            // connection and posts it to MazecIms, so MazecIms sees it after this
                            // runnable returns.
                            EditorInfo ei = new EditorInfo();
                            ei.packageName = "";
                            InputConnection ic = viewForSI.createInputConnection (ei);
                            NtMazecImsManager.getInstance().startInput (ic, ei);
                        }

                        // showSoftInput()が失敗したら、そのまま次の処理をする

                        NtEditorWindowController con = NtEditorWindowController.getInstance();
                        // As with hiding, a false return means no callback will come, so the final
                        // step is called at once to clear the busy flag.
                        boolean hook = con.showSoftInput (viewForSI, rr);
                        if (hook != true) {
                            onShowReceiveResult2 (viewForSI, runnableDuringIME, completion);
                        }
                    }
                },
                100);
    }

    /**
     * Finishing step. The work is posted, so the receiver path and the direct fallback both finish
     * on a later main-loop turn. The pass with a non-null runnableDuringIME runs it and starts the
     * return leg. The pass with a null runnableDuringIME runs completion.
     */
    private static void onShowReceiveResult2 (
            final NtEditorWindowController.ViewForSoftInput viewForSI,
            final Runnable runnableDuringIME,
            final Runnable completion) {

        _handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // メインスレッドで呼び出す

                        EditorActivity activity = (EditorActivity) NtEditorWindowController.editorDelegate().getActivity();
                        // Detection comes back on and the busy flag clears before
                        // runnableDuringIME runs. The return leg calls the Core method, which does
                        // not check the flag, so clearing it here does not block that leg.
                        activity.setSoftInputDetectable (true);
                        _duringToggleImeAndMazec = false;

                        // 5. 追加処理

                        if (runnableDuringIME != null) {

                            // 敢えて1タイミング挟む

                            _handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the main thread while the other input method
                                            // is showing. Example: with MazecIms in use, this runs
                                            // while the system keyboard is up, and the return leg
                                            // then brings MazecIms back.
                                            runnableDuringIME.run();

                                            // The return leg starts only after a round trip
                                            // through CmTaskManager: to a background task, then
                                            // back to the UI thread. It passes a null runnable, so
                                            // the next pass of onShowReceiveResult2 takes the
                                            // completion branch and does not loop.
                                            CmTaskManager.getInstance().ensureRunOnBackground(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CmTaskManager.getInstance().safeRunOnUIThread(
                                                                    new Runnable() {
                                                                        public void run() {
                                                                            // 6. 反転を元に戻す流れを続ける

                                                                            temporarilyChangeImeToMazecCore (viewForSI, null, completion);
                                                                        }
                                                                    });
                                                        }
                                                    },
                                                    null, null);
                                        }
                                    });

                        } else if (completion != null) {
                            // 7. completion 処理

                            completion.run();
                        }
                    }
                });
    }

    /**
     * Permanent switch between the two input methods. It is dropped while any switch chain is
     * running.
     */
    public static void toggleImeAndMazec() {
        if (_duringToggleImeAndMazec) {
            return;
        }
        toggleImeAndMazecCore();
    }

    /**
     * Turns off soft input detection first. Only when the focused unit is an UnTextUnit does it
     * mark the chain busy and hide that unit's soft input view.
     */
    private static void toggleImeAndMazecCore() {
        EditorActivity activity = (EditorActivity) NtEditorWindowController.editorDelegate().getActivity();
        activity.setSoftInputDetectable (false);

        final NtUnitController unit = NtEditorWindowController.getInstance().getMainSheet().getFocusUnit();
        if (unit instanceof UnTextUnit) {
            _duringToggleImeAndMazec = true;

            // The receiver runs on the main looper and carries the hide result to
            // onHideReceiveResult.
            ResultReceiver rr = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    onHideReceiveResult();
                }
            };

            // ポイント: hideSoftInput()が失敗 (既に無い) したら、そこまでの処理をする

            NtEditorWindowController con = NtEditorWindowController.getInstance();
            boolean hook = con.hideSoftInput (((UnTextUnit)unit).getViewForSoftInput(), rr);
            // A failed hide gets no callback, so the next step runs directly.
            if (hook != true) {
                onHideReceiveResult();
            }
        }
        return;
    }

    /**
     * Notifies the listener, flips the stored flag, updates the buttons, then waits 100 ms before
     * showing the soft input again on whichever unit has focus at that moment.
     */
    private static void onHideReceiveResult() {

        ToggleListener listener = _toggleListener;
        if (listener != null) {
            listener.onToggleImeAndMazecHideAfter();
        }

        setUseMazecRaw (!isUseMazecRaw());

        NtEditorWindowController con = NtEditorWindowController.getInstance();
        if (con != null && con.getEditorDelegate() != null) {
            con.getEditorDelegate().updateButtonStatus();
        }

        // 少し待ってから次へ
        _handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        // The focus is read again after the wait because it may have moved during
                        // the 100 ms. If no text unit has focus, the chain ends here, clears the
                        // busy flag and does not show any soft input.
                        final NtUnitController unit = NtEditorWindowController.getInstance().getMainSheet().getFocusUnit();
                        if (unit instanceof UnTextUnit) {

                            ResultReceiver rr = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    onShowReceiveResult();
                                }
                            };

                            ToggleListener listener = _toggleListener;
                            if (listener != null) {
                                // Called only on the path that is about to show the soft input
                                // again, just before the show call.
                                listener.onToggleImeAndMazecShowBefore();
                            }
                            NtEditorWindowController con = NtEditorWindowController.getInstance();
                            // A false return means no result will arrive, so the final step runs
                            // directly.
                            boolean hook = con.showSoftInput (((UnTextUnit)unit).getViewForSoftInput(), rr);
                            if (hook != true) {
                                // showSoftInput()が失敗したら、そのまま後処理をする

                                onShowReceiveResult();
                            }

                        } else {
                            // おしまい
                            _duringToggleImeAndMazec = false;
                        }
                    }
                },
                100);
    }

    /**
     * Always posts, so both the receiver path and the direct fallback turn detection back on and
     * clear the busy flag on a later main-loop turn.
     */
    private static void onShowReceiveResult() {
        // メインスレッドで呼び出す

        _handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        EditorActivity activity = (EditorActivity) NtEditorWindowController.editorDelegate().getActivity();
                        activity.setSoftInputDetectable (true);
                        _duringToggleImeAndMazec = false;
                    }
                });
    }

    /**
     * Reads the stored IsUseMazec flag from user defaults. When it has never been set, the default
     * true is returned, so a first run treats MazecIms as selected.
     */
    private static boolean isUseMazecRaw() {
        // デフォルトは true (使用する)

        return NtUserDefaults.getInstance().getBoolValue ("IsUseMazec", true);
    }
    /**
     * Writes the stored flag only. Callers that flip it also update the buttons themselves.
     */
    private static void setUseMazecRaw (boolean isUse) {
        NtUserDefaults.getInstance().setValue ("IsUseMazec", isUse);
    }
    /**
     * Combines the stored flag with isPurchasedMazec(). Because that method returns true, the
     * result is the stored flag.
     */
    public static boolean isUseMazec() {
        return (isPurchasedMazec() && isUseMazecRaw());
    }

    /**
     * Builds the instance on the first call, which creates and starts MazecIms with the
     * application context. The method has no locking.
     */
    public static NtMazecImsManager getInstance() {
        if (_instance == null) {
            _instance = new NtMazecImsManager();
        }
        return _instance;
    }

    /**
     * Created once in the constructor. The input method interface handles starting input and
     * showing or hiding the soft input. The session interface handles finishing input, toggling
     * and private commands.
     */
    private MazecIms             _ims;
    private InputMethodService.InputMethodImpl        _imi;
    private InputMethodService.InputMethodSessionImpl _imsi;

    /**
     * Attaches the application context, runs onCreate and creates both interfaces on the calling
     * thread. onBindInput is posted, so it runs on a later main-loop turn. Calls that other
     * methods post without delay after construction run after it.
     */
    public NtMazecImsManager() {
        _ims = new MazecIms();
        _ims.attachBaseContext(CmUtils.getApplicationContext ());
        _ims.onCreate();
        _imi  = _ims.onCreateInputMethodInterface();
        _imsi = _ims.onCreateInputMethodSessionInterface();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _ims.onBindInput();
            }
        });
    }

    /**
     * These lifecycle hooks are passed to MazecIms directly on the caller's thread and are not
     * posted.
     */
    public void onCreateEditorActivity (EditorActivity editorActivity) {
        _ims.onCreateEditorActivity (editorActivity);
    }
    public void onDestroyEditorActivity (EditorActivity editorActivity) {
        _ims.onDestroyEditorActivity (editorActivity);
    }
    /** NAEditorActivity のdestroyが実行されたときにコールする */
    public void onNAEditorActivityExecDestory () {
        _ims.onNAEditorActivityExecDestory();
    }

    /**
     * Posted to the main handler, so the method returns before MazecIms has the connection. The
     * connection is wrapped, so MazecIms's writes are queued on the same handler.
     */
    public void startInput (final InputConnection ic, final EditorInfo attribute) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _imi.startInput(new InputConnectionWrapper(ic), attribute);
            }
        });
    }
    /**
     * Goes through the session interface. Because it is posted, it runs in posting order with the
     * other queued calls.
     */
    public void finishInput() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _imsi.finishInput();
            }
        });
    }
    /**
     * Posted to the input method interface. MazecIms reports the outcome through the given
     * ResultReceiver, not through a return value.
     */
    public void showSoftInput (final int flags, final ResultReceiver resultReceiver) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _imi.showSoftInput(flags, resultReceiver);
            }
        });
    }
    /**
     * Posted in the same way as showSoftInput, and the result also comes back through the
     * receiver.
     */
    public void hideSoftInput (final int flags, final ResultReceiver resultReceiver) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _imi.hideSoftInput(flags, resultReceiver);
            }
        });
    }
    /**
     * Goes through the session interface and is posted to the main handler.
     */
    public void toggleSoftInput (final int showFlags, final int hideFlags) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _imsi.toggleSoftInput(showFlags, hideFlags);
            }
        });
    }
    /**
     * The action and bundle are handed to MazecIms's session as a private command, posted to the
     * main handler.
     */
    public void sendAppPrivateCommand(final String action, final Bundle data) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _imsi.appPrivateCommand(action, data);
            }
        });
    }

    /**
     * Key events are sent to MazecIms synchronously. The return value tells the caller whether
     * MazecIms handled the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return _ims.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return _ims.onKeyUp(keyCode, event);
    }

    /**
     * Returns a new adapter on each call. The adapter converts MazecPreferences to and from a map
     * with 16 MMJWorkSettings keys, and writes made through it go back to MazecIms.
     */
    public IUserSettings getUserSettings() {
        final NtMazecImsManager self = this;
        return new IUserSettings() {
            // Booleans and the height rank are boxed. The conversion, kanji recognition and school
            // year modes are turned into strings by WorkSettings. The filters object is stored as
            // returned. set() reads back the same 16 keys.
            protected Map<String, Object> createWorkSettings(MazecPreferences pref) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("MMJWorkSettingsInputMode",
                        pref.getInputMode());
                map.put("MMJWorkSettingsLanguage",
                        pref.getInputLanguage());
                map.put("MMJWorkSettingsRecognitionFilter",
                        pref.getFilters());
                map.put("MMJWorkSettingsWordSplitSpaceRatio",
                        pref.getWordSpacingCoefficient());
                map.put("MMJWorkSettingsAutoInsert",
                        Boolean.valueOf(pref.isAutoCommitEnabled()));
                map.put("MMJWorkSettingsAutoInsertDelayInterval",
                        pref.getAutoCommitDelay());
                map.put("MMJWorkSettingsAutoScroll",
                        Boolean.valueOf(pref.isAutoScrollEnabled()));
                map.put("MMJWorkSettingsAutoScrollDelayInterval",
                        pref.getAutoScrollDelay());
                map.put("MMJWorkSettingsAutoScrollRegionWidth",
                        pref.getAutoScrollAreaWidth());
                map.put("MMJWorkSettingsJpSpaceDefault",
                        pref.getJpDefaultSpace());
                map.put("MMJWorkSettingsHandwritingHeight",
                        Integer.valueOf(pref.getMazecHeightRank()));
                map.put("MMJWorkSettingsImplicitRecogLearningEnabled",
                        Boolean.valueOf(pref.isLearnRecognitionEnabled()));
                map.put("MMJWorkSettingsConversionLearningEnabled",
                        Boolean.valueOf(pref.isLearnConversionEnabled()));
                map.put("MMJWorkSettingsConversionMode",
                        WorkSettings.conversinMode2string(pref.getConversionMode()));
                map.put("MMJWorkSettingsKanjiRecognitionMode",
                        WorkSettings.kanjiRecognitionMode2string(pref.getKanjiRecognitionMode()));
                map.put("MMJWorkSettingsSchoolYear",
                        WorkSettings.schoolYear2string(pref.getSchoolYear()));
                return map;
            }

            @Override
            public Map<String, Object> get() {
                // Reads the preferences from MazecIms on each call, so the map shows the current
                // values.
                return this.createWorkSettings(self._ims.getPrefs());
            }

            @Override
            public void set (final Map<String, Object> settings) {
                // A null map is ignored. An empty map still runs an empty transaction and calls
                // resetPrefs.
                if (settings == null) {
                    return;
                }

                MazecPreferences prefs = self._ims.getPrefs();
                // Every write happens inside one transaction. Keys missing from the map leave
                // their preference unchanged. Values are converted with CmUtils, and the filter
                // value is cast to a raw Map, so a value of another type would fail that cast.
                prefs.doTransaction(new MazecPreferences.Transactional() {
                    @Override
                    public void doInTransaction(MazecPreferences pref) {

                        if (settings.containsKey("MMJWorkSettingsInputMode")) {
                            pref.setInputMode(CmUtils.toInt(settings.get("MMJWorkSettingsInputMode")));
                        }
                        if (settings.containsKey("MMJWorkSettingsLanguage")) {
                            pref.setInputLanguage(CmUtils.toString(settings.get("MMJWorkSettingsLanguage")));
                        }
                        if (settings.containsKey("MMJWorkSettingsRecognitionFilter")) {
                            pref.setFilters((Map)settings.get("MMJWorkSettingsRecognitionFilter"));
                        }
                        if (settings.containsKey("MMJWorkSettingsWordSplitSpaceRatio")) {
                            pref.setWordSpacingCoefficient(CmUtils.toFloat(settings.get("MMJWorkSettingsWordSplitSpaceRatio")));
                        }
                        if (settings.containsKey("MMJWorkSettingsAutoInsert")) {
                            pref.setAutoCommitEnabled(CmUtils.toBool(settings.get("MMJWorkSettingsAutoInsert")));
                        }
                        if (settings.containsKey("MMJWorkSettingsAutoInsertDelayInterval")) {
                            pref.setAutoCommitDelay(CmUtils.toInt(settings.get("MMJWorkSettingsAutoInsertDelayInterval")));
                        }
                        if (settings.containsKey("MMJWorkSettingsAutoScroll")) {
                            pref.setAutoScrollEnabled(CmUtils.toBool(settings.get("MMJWorkSettingsAutoScroll")));
                        }
                        if (settings.containsKey("MMJWorkSettingsAutoScrollDelayInterval")) {
                            pref.setAutoScrollDelay(CmUtils.toInt(settings.get("MMJWorkSettingsAutoScrollDelayInterval")));
                        }
                        if (settings.containsKey("MMJWorkSettingsAutoScrollRegionWidth")) {
                            pref.setAutoScrollAreaWidth(CmUtils.toInt(settings.get("MMJWorkSettingsAutoScrollRegionWidth")));
                        }
                        if (settings.containsKey("MMJWorkSettingsJpSpaceDefault")) {
                            pref.setJpDefaultSpace(CmUtils.toInt(settings.get("MMJWorkSettingsJpSpaceDefault")));
                        }
                        if (settings.containsKey("MMJWorkSettingsHandwritingHeight")) {
                            pref.setMazecHeightRank(CmUtils.toInt(settings.get("MMJWorkSettingsHandwritingHeight")));
                        }
                        if (settings.containsKey("MMJWorkSettingsImplicitRecogLearningEnabled")) {
                            pref.setLearnRecognitionEnabled(CmUtils.toBool(settings.get("MMJWorkSettingsImplicitRecogLearningEnabled")));
                        }
                        if (settings.containsKey("MMJWorkSettingsConversionLearningEnabled")) {
                            pref.setLearnConversionEnabled(CmUtils.toBool(settings.get("MMJWorkSettingsConversionLearningEnabled")));
                        }
                        if (settings.containsKey("MMJWorkSettingsConversionMode")) {
                            // The stored string goes through WorkSettings back to the mode value,
                            // the reverse of the conversion in createWorkSettings.
                            pref.setConversionMode(WorkSettings.string2conversionMode(CmUtils.toString(settings.get("MMJWorkSettingsConversionMode"))));
                        }
                        if (settings.containsKey("MMJWorkSettingsKanjiRecognitionMode")) {
                            pref.setKanjiRecognitionMode(WorkSettings.string2kanjiRecognitionMode(CmUtils.toString(settings.get("MMJWorkSettingsKanjiRecognitionMode"))));
                        }
                        if (settings.containsKey("MMJWorkSettingsSchoolYear")) {
                            pref.setSchoolYear(WorkSettings.string2schoolYear(CmUtils.toString(settings.get("MMJWorkSettingsSchoolYear"))));
                        }
                    }
                });

                // Hands the updated preferences back to MazecIms after the transaction has
                // finished.
                self._ims.resetPrefs(prefs);
            }

            @Override
            public Map<String, Object> getDefault() {
                // Built from a newly constructed MazecPreferences instead of MazecIms's current
                // preferences.
                return this.createWorkSettings(new MazecPreferences());
            }
        };
    }

    /**
     * Returns a new adapter for the user dictionaries. backup() zips the existing dictionary files
     * under user-dic and user-recog. restore() unzips an archive and moves each file back to the
     * path for its language. clear() deletes the files.
     */
    public IUserDataStore getUserDataStore() {
        final NtMazecImsManager self = this;
        return new IUserDataStore() {
            /**
             * バックアップ (restore) する対象のファイルパスを取得する
             */
            SortedMap<String, File> getUserDataFiles() {
                // A TreeMap keeps the entries sorted by archive path. Example: a conversion
                // language xx gives the entry user-dic/user-xx.dic.
                SortedMap<String, File> files = new TreeMap<String, File>();
                Context context = CmUtils.getApplicationContext();

                // 変換エンジン

                for (String lang : MazecConfig.getConversionUserDictionaryAvailableLanguages()) {
                    File file = MazecConfig.getConversionUserDictionary(context, lang);
                    // Only files that exist are included. A null path or a missing file is
                    // skipped.
                    if (file != null && file.exists()) {
                        files.put(String.format("%s/%s", CONVERSION_DIC_DIR, String.format("user-%s.dic", lang)), file);
                    }
                }

                // 認識エンジン

                for (String lang : MazecConfig.RECOG_LEARN_ENABLE_LOCALES) {
                    File file;

                    // implicit learning
                    file = MazecConfig.getRecognitionImplicitLearningDictionary(context, lang);
                    if (file != null && file.exists()) {
                        // Example: a locale xx_YY gives user-recog/xx_YY_psw_impl.res, and its
                        // explicit file ends in _psw_expl.res. restoreRecognitionDics parses
                        // exactly this layout.
                        files.put(String.format("%s/%s", RECOGNITION_DIC_DIR, String.format("%s_psw_impl.res", lang)), file);
                    }

                    // explicit learning
                    file = MazecConfig.getRecognitionExplicitLearningDictionary(context, lang);
                    if (file != null && file.exists()) {
                        files.put(String.format("%s/%s", RECOGNITION_DIC_DIR, String.format("%s_psw_expl.res", lang)), file);
                    }
                }

                return files;
            }

            @Override
            public void clear() {
                // Deletes every collected file without checking the result of delete(), then tells
                // MazecIms to reset its user data.
                for (File file : this.getUserDataFiles().values()) {
                    file.delete();
                }
                self._ims.resetUserData();
            }

            @Override
            public File backup() throws IOException {
                // バックアップ対象のファイルが存在しない場合は、zipファイルを作成しない
                SortedMap<String, File> files = this.getUserDataFiles();
                // Returns null instead of an empty zip, so callers must handle null.
                if (files.isEmpty()) {
                    return null;
                }



                Context context = CmUtils.getApplicationContext();
                // The name is mazec-user-data followed by today's date in yyyyMMdd. The temp file
                // is created by FileUtil with a .zip suffix.
                String filename = String.format("mazec-user-data%s", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                File zip = FileUtil.createTempFile(context, filename, ".zip");
                ZipUtil.zip(context, files, zip);
                return zip;
            }

            @Override
            public void restore(File input) throws IOException {
                Context context = CmUtils.getApplicationContext();

                // 通常の user-data.zip に含まれるファイルを抽出する
                File userDataDir = ZipUtil.unzip(context, input);
                // Only top-level folders named user-dic or user-recog are processed. Loose files
                // and other folders are skipped.
                for (File file : userDataDir.listFiles()) {
                    if (!file.isDirectory()) {
                        continue; // とりあえず無視
                    }
                    String name = file.getName();

                    // 変換エンジン
                    if (name.equals(CONVERSION_DIC_DIR)) {
                        this.restoreConversionDics(context, file);
                    }
                    // 認識エンジン
                    else if (name.equals(RECOGNITION_DIC_DIR)) {
                        this.restoreRecognitionDics(context, file);
                    }
                }

                // Runs after every file has been moved, so MazecIms resets its user data only
                // once.
                self._ims.resetUserData();
            }

            /**
             * 変換エンジンのユーザー辞書を復帰する
             * @param context
             * @param directory 変換エンジンのユーザー辞書ファイルが存在するディレクトリ (user-dic)
             */
            void restoreConversionDics(Context context, File directory) {
                // Takes the language from the file name. Files that are folders, that have no dot,
                // or that have no hyphen are skipped, as are files whose language has no
                // destination path.
                File dst;

                for (File file : directory.listFiles()) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    String name = file.getName();
                    int pointIndex = name.lastIndexOf('.');
                    if (pointIndex == -1) {
                        continue;
                    }
                    // Example: user-xx.dic becomes user-xx, which splits into [user, xx], so the
                    // language is xx. The last piece is used, so a name like a-b-xx.dic also gives
                    // xx.
                    String[] pieces = name.substring(0, pointIndex).split("-", 0);
                    if (pieces.length < 2) {
                        continue;
                    }
                    String lang = pieces[pieces.length - 1];
                    dst = MazecConfig.getConversionUserDictionary(context, lang);
                    if (dst == null) {
                        continue;
                    }
                    FileUtil.move(context, file, dst);
                }
            }

            /**
             * 認識エンジンのユーザー辞書を復帰する
             * @param context
             * @param directory 認識エンジンのユーザー辞書ファイルが存在するディレクトリ (user-recog)
             */
            void restoreRecognitionDics(Context context, File directory) {
                // Takes the locale and the learning type from the file name. A name is used only
                // when it has a dot, at least four underscore-separated pieces, and an impl or
                // expl type with a known destination.
                File dst;

                for (File file : directory.listFiles()) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    String name = file.getName();
                    int pointIndex = name.lastIndexOf('.');
                    if (pointIndex == -1) {
                        continue;
                    }
                    // Example: xx_YY_psw_impl.res becomes [xx, YY, psw, impl]. The locale is
                    // rebuilt as xx_YY from the first two pieces and the fourth piece chooses
                    // implicit learning. This assumes a locale with exactly one underscore.
                    String[] pieces = name.substring(0, pointIndex).split("_", 0);
                    if (pieces.length < 4) {
                        continue;
                    }
                    String lang = new StringBuilder(pieces[0]).append('_').append(pieces[1]).toString();

                    // The fourth piece chooses the destination. Any value other than impl or expl
                    // sets it to null, so the file is skipped.
                    if (pieces[3].equals("impl")) {
                        dst = MazecConfig.getRecognitionImplicitLearningDictionary(context, lang);
                    }
                    else if (pieces[3].equals("expl")) {
                        dst = MazecConfig.getRecognitionExplicitLearningDictionary(context, lang);
                    }
                    else {
                        dst = null;
                    }
                    if (dst == null) {
                        continue;
                    }
                    FileUtil.move(context, file, dst);
                }
            }
        };
    }

    /**
     * Three possible results. It returns null when MazecIms is not in use, when feature is null,
     * or when the feature is not one of the two handled here. For support_reedit and
     * support_stroke2text it returns true only when MazecIms has a current language.
     */
    public Boolean isSupported(String feature) {
        if (isUseMazec() == false) {
            return null;
        }
        if (feature == null) {
            return null;
        }
        if (feature.equals("support_reedit") || feature.equals("support_stroke2text")) {
            return new Boolean(_ims.getLanguage() != null);
        }
        return null;
    }

    /**
     * Returns true with no further check, so isUseMazec() depends only on the stored flag.
     */
    public static boolean isPurchasedMazec() {
        return true;
    }

    /**
     * Settings adapter returned by getUserSettings(). get and getDefault return maps with the
     * MMJWorkSettings keys, and set writes only the keys that are present.
     */
    public static interface IUserSettings {
        public Map<String, Object> get();
        public void set (final Map<String, Object> settings);
        public Map<String, Object> getDefault();
    }

    /**
     * User dictionary adapter returned by getUserDataStore(). backup may return null when there is
     * nothing to save.
     */
    public static interface IUserDataStore {
        public void clear();
        public File backup() throws IOException;
        public void restore(File input) throws IOException;
    }

    /**
     * Read methods call the wrapped connection at once on the caller's thread. Write methods post
     * to the main handler and return true before the wrapped call runs, so its real result is
     * lost. The last few methods do not reach the wrapped connection.
     */
    private static class InputConnectionWrapper implements InputConnection {
        private InputConnection _ic;
        public InputConnectionWrapper (InputConnection ic) {
            _ic = ic;
        }

        /* synchronized call */
        public CharSequence getTextBeforeCursor(int n, int flags) {
            // Runs at once on the calling thread, so it may not yet see edits that are still
            // queued on the handler.
            return _ic.getTextBeforeCursor(n, flags);
        }
        /* synchronized call */
        public CharSequence getTextAfterCursor(int n, int flags) {
            return _ic.getTextAfterCursor(n, flags);
        }
        /* synchronized call */
        public CharSequence getSelectedText(int flags) {
            return _ic.getSelectedText(flags);
        }
        /* synchronized call */
        public int getCursorCapsMode(int reqModes) {
            return _ic.getCursorCapsMode(reqModes);
        }
        /* synchronized call */
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            return _ic.getExtractedText(request, flags);
        }

        /**
         * Queued in posting order with the other writes. The true return value does not reflect
         * what the wrapped connection returns.
         */
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.deleteSurroundingText(beforeLength, afterLength);
                }
            });
            return true;
        }
        public boolean setComposingText(final CharSequence text, final int newCursorPosition) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.setComposingText(text, newCursorPosition);
                }
            });
            return true;
        }
        public boolean setComposingRegion(final int start, final int end) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.setComposingRegion(start, end);
                }
            });
            return true;
        }
        public boolean finishComposingText() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.finishComposingText();
                }
            });
            return true;
        }
        /**
         * Commits from MazecIms reach the editor only when the main looper runs this post.
         */
        public boolean commitText(final CharSequence text, final int newCursorPosition) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.commitText(text, newCursorPosition);
                }
            });
            return true;
        }
        public boolean commitCompletion(final CompletionInfo text) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.commitCompletion(text);
                }
            });
            return true;
        }
        public boolean commitCorrection(final CorrectionInfo correctionInfo) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.commitCorrection(correctionInfo);
                }
            });
            return true;
        }
        public boolean setSelection(final int start, final int end) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.setSelection(start, end);
                }
            });
            return true;
        }
        public boolean performEditorAction(final int editorAction) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.performEditorAction(editorAction);
                }
            });
            return true;
        }
        public boolean performContextMenuAction(final int id) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.performContextMenuAction(id);
                }
            });
            return true;
        }
        /**
         * Begin and end are posted like every other write, so the edits posted between them run
         * between them in the same order.
         */
        public boolean beginBatchEdit() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.beginBatchEdit();
                }
            });
            return true;
        }
        public boolean endBatchEdit() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.endBatchEdit();
                }
            });
            return true;
        }
        public boolean sendKeyEvent(final KeyEvent event) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.sendKeyEvent(event);
                }
            });
            return true;
        }
        public boolean clearMetaKeyStates(final int states) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.clearMetaKeyStates(states);
                }
            });
            return true;
        }
        public boolean reportFullscreenMode(final boolean enabled) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.reportFullscreenMode(enabled);
                }
            });
            return true;
        }
        public boolean performPrivateCommand(final String action, final Bundle data) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _ic.performPrivateCommand(action, data);
                }
            });
            return true;
        }

        /**
         * Not forwarded. Cursor updates are always reported as unsupported.
         */
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            return false;
        }

        /**
         * Returns null and does not expose the wrapped connection's handler.
         */
        public Handler getHandler() {
            return null;
        }

        /**
         * Does nothing, so the wrapped connection is not closed through this wrapper.
         */
        public void closeConnection() {
        }

        /**
         * Content commits are always refused and are not passed to the wrapped connection.
         */
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, @Nullable Bundle opts) {
            return false;
        }

        /**
         * Not forwarded. It returns false and leaves the text unchanged.
         */
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength){
            return false;
        }
    }
}
