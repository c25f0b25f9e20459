/*
 * Holds, in one process-wide instance, which FragmentActivity is current, and tells registered
 * listeners about every change. registerActivity and unregisterActivity update mCurrent and mPrev
 * under mLock and fire a shared ActivityInfo. runWithActivity runs work at once when an activity
 * is current. Otherwise it queues the work, and a later registerActivity drains the queue,
 * optionally only for an activity of a given class. Listener callbacks and queued work both run
 * while mLock is held.
 */
package com.zenvitec.ui;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;

import java.util.ArrayList;
import java.util.Iterator;

//====================================================
//! <PRE>
//! CurrentActivity管理クラス
//! </PRE>
//====================================================
public class UiCurrentActivityManager
{
    /**
     * One instance, mInfo, is reused for every event, so its fields are overwritten on the next
     * change. Listeners should read it during the fire call instead of keeping it.
     */
    public class ActivityInfo
    {
        private FragmentActivity mOrg = null;
        private FragmentActivity mNew = null;

        //----------------------------------------------------
        //! 変化前のActivityクラス（初期起動時の場合はnull）を返す。
        //!
        //! @return Activity クラス（初期起動時の場合はnull）
        //----------------------------------------------------
        public FragmentActivity getPrevActivity()
        {
            return mOrg;
        }

        //----------------------------------------------------
        //! 変化後のActivityクラスを返す。
        //!
        //! @return Activity クラス（登録解除時の場合はnull）
        //----------------------------------------------------
        public FragmentActivity getNewActivity()
        {
            return mNew;
        }
    }

    public interface ICallWithActivity
    {
        void run(FragmentActivity activity);
    }
    public class ActivityCallInfo
    {
        private ICallWithActivity mCall;
        private Class mClazz;

        public ActivityCallInfo(ICallWithActivity call, Class clazz)
        {
            mCall = call;
            mClazz = clazz;
        }

        /**
         * Returns true when the entry should leave the queue: either it ran, or it threw and the
         * error was logged, so a failing call is not retried. Returns false to keep waiting for a
         * matching activity.
         */
        public boolean run(FragmentActivity activity){
            try{
                // The class test is exact identity of getClass(), so a subclass of mClazz does not
                // match. A null mClazz accepts any activity.
                if(mClazz == null || mClazz == activity.getClass()){
                    mCall.run(activity);
                    CmLog.debug("UiCurrentActivityManager.runWithActivity (delayed execution) done.");
                    return true;
                }else{
                    CmLog.debug("UiCurrentActivityManager.runWithActivity (delayed execution) waiting for next chance.");
                    return false;
                }
            }
            catch(Throwable e){
                CmLog.error(e, "UiCurrentActivityManager.runWithActivity (delayed execution) error.");
                return true;
            }
        }
    }

    // Activity登録待ちの処理
    private ArrayList<ActivityCallInfo> mPausingProcesses = new ArrayList<>();

    // The current activity
    private FragmentActivity mCurrent = null;
    // The previous activity (of current)
    private FragmentActivity mPrev        = null;
    //! シングルトンインスタンス
    private static UiCurrentActivityManager sInstance = new UiCurrentActivityManager();
    // Activityの変化をハンドリングするリスナー
    private CmEventListener<ActivityInfo> mListeners = null;
    /**
     * Shared event object; see ActivityInfo.
     */
    private ActivityInfo mInfo = new ActivityInfo();
    /**
     * Guards mCurrent, mPrev, the pending queue and listener registration. Java monitors are
     * reentrant, so a listener or queued call on the same thread may call back into this manager.
     */
    private Object mLock = new Object();

    //----------------------------------------------------
    //! コンストラクタ
    //!
    //! シングルトンなのでprivate
    //----------------------------------------------------
    private UiCurrentActivityManager()
    {
        mListeners = new CmEventListener<ActivityInfo>();
    }

    //----------------------------------------------------
    //! インスタンスを取得する
    //!
    //! @return  インスタンス
    //----------------------------------------------------
    public static UiCurrentActivityManager getInstance()
    {
        // Created eagerly when the class is initialised.
        return sInstance;
    }

    //----------------------------------------------------
    //! Activityを登録する
    //!
    //! @param FragmentActivity クラス
    //----------------------------------------------------
    public void registerActivity(FragmentActivity activity)
    {
        synchronized(mLock)
        {
            FragmentActivity org = mCurrent;
            // Registering the activity that is already current does nothing: no event is fired and
            // the queue is not drained.
            if(org != activity)
            {
                mCurrent = activity;
                // Clearing mPrev means getCurrentActivity falls back to a previous activity only
                // after an unregister.
                mPrev = null;
                // 直前のアクティビティとの変化情報を発行する
                if (null != mListeners)
                {
                    mInfo.mNew = mCurrent;
                    mInfo.mOrg = org;
                    // Listeners hear about the change before any queued work runs on the new
                    // activity.
                    mListeners.fire(mInfo);
                }

                // 保留中の処理を実行する
                if(0 < mPausingProcesses.size()){
                    CmLog.debug("#2692 run paused processes.");
                    // Matching entries are removed through the iterator, and the others stay
                    // queued. Example: the queue holds [call for class A, call with no class] and
                    // a B registers; the second call runs and is removed, and the first waits.
                    for(Iterator<ActivityCallInfo> itr = mPausingProcesses.iterator(); itr.hasNext();){
                        ActivityCallInfo info = itr.next();
                        if(info.run(mCurrent)){
                            itr.remove();
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------
    //! Activityを登録解除する
    //!
    //! @param FragmentActivity クラス
    //----------------------------------------------------
    public void unregisterActivity(FragmentActivity activity)
    {
        synchronized(mLock)
        {
            FragmentActivity org = mCurrent;
            // Only the current activity can unregister. After register A, register B, unregister
            // A, B stays current and no event fires.
            if(org == activity)
            {
                // Kept so that getCurrentActivity can still return something between an unregister
                // and the next register.
                mPrev = mCurrent;
                mCurrent = null;
                // 直前のアクティビティとの変化情報を発行する
                if (null != mListeners)
                {
                    mInfo.mNew = null;
                    mInfo.mOrg = mPrev;
                    mListeners.fire(mInfo);
                }
            }
        }
    }

    //----------------------------------------------------
    //! カレントのフラグメントアクティビティを返す。
    //! カレントが未定義の場合は、直前のフラグメントアクティビティを返す。
    //! カレントのフラグメントアクティビティを要するものは
    //! できるだけ runWithActivity() を使う。
    //----------------------------------------------------
    public FragmentActivity getCurrentActivity()
    {
        synchronized(mLock)
        {
            if (null != mCurrent)
            {
                return mCurrent;
            }
            else
            {
                // The error is logged with a fresh exception's stack trace to locate the caller.
                // mPrev is null if no activity has been unregistered since the last registration,
                // so the caller may still get null.
                CmLog.error(new Exception("getCurrentActivity() \"bad timing! there is no current activity now."), "use runWithActivity() instead.");
                return mPrev;
            }
        }
    }

    //----------------------------------------------------
    //! カレントのフラグメントアクティビティを取得する。
    //! 存在しない場合は null を返す。
    //!
    //! @return   カレントのフラグメントアクティビティ
    //----------------------------------------------------
    public FragmentActivity getCurrentActivityOrNull()
    {
        synchronized(mLock)
        {
            return (null != mCurrent) ? mCurrent : null;
        }
    }

    //----------------------------------------------------
    //! Activityとの変化情報に関する指定IDに関するリスナーを登録する。
    //!
    //! @param id リスナーの識別ID
    //! @param listener リスナー
    //----------------------------------------------------
    public void addActivityChangeListener(Object id, ICmEventHandler<ActivityInfo> listener)
    {
        synchronized(mLock)
        {
            mListeners.add(id, listener);
        }
    }

    //----------------------------------------------------
    //! Activityとの変化情報に関する指定IDのリスナーを削除する。
    //!
    //! @param id リスナーの識別ID
    //----------------------------------------------------
    public void removeActivityChangeListener(Object id)
    {
        // Unlike addActivityChangeListener, this does not take mLock.
        mListeners.remove(id);
    }

    //----------------------------------------------------
    //! カレントフラグメントアクティビティを操作する。
    //! カレントがない場合は、フラグメントアクティビティが登録されるまで処理を保留する。
    //! 
    //! @param proc Activity上で操作を行うラムダ
    //----------------------------------------------------
    public void runWithActivity(ICallWithActivity proc)
    {
        // A null class lets queued work run on whichever activity registers next.
        runWithActivity(null, proc);
    }

    //----------------------------------------------------
    //! カレントフラグメントアクティビティを操作する。
    //! カレントがない場合は、フラグメントアクティビティが登録されるまで処理を保留する。
    //! activityClassを指定すると、保留した処理はこのクラスのactivityが登録されるまで待って実行する。
    //! 
    //! @param activityClass Activityクラスの指定
    //! @param proc Activity上で操作を行うラムダ
    //----------------------------------------------------
    public void runWithActivity(Class activityClass, ICallWithActivity proc)
    {
        FragmentActivity activity;
        // Only the read of mCurrent and the queueing hold the lock. A direct call runs outside it,
        // on an activity that may be unregistered meanwhile. Queued calls run inside the lock
        // during registerActivity.
        synchronized(mLock){
            activity = mCurrent;
            if(activity == null){
                CmLog.debug("#2692 push pausing processes.");
                // Queued work is never dropped by unregisterActivity. It waits until
                // registerActivity supplies a matching activity.
                mPausingProcesses.add(new ActivityCallInfo(proc, activityClass));
                return;
            }
        }
        try{
            proc.run(activity);
        }
        catch(Throwable e){
            // Errors from a direct call are logged and swallowed, as they are for queued calls.
            CmLog.error(e, "UiCurrentActivityManager.runWithActivity (direct execution) error.");
        }
    }
}
