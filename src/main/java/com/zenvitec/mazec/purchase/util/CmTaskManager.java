/*
 * Process-wide singleton that runs work on the thread that created it, treated as the UI thread,
 * through a Handler bound to that thread's Looper. initialize must run on that thread before
 * getInstance returns non-null, and terminate drops the instance. The synchronous runOnUIThread
 * variants post a latch-backed task and block the caller until it finishes, rethrowing its
 * exception. The async variants only post, and the safe variants log and swallow failures.
 */
package com.zenvitec.mazec.purchase.util;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class CmTaskManager {

    public static interface IOnIdleProcess
    {
        public void onIdle();
    }

    /*================================================================================
     * メンバ変数
    ================================================================================*/
    private static CmTaskManager _instance;

	private FragmentActivity _activity;

    /**
     * Captured at construction, so every UI-thread check compares against whichever thread called
     * initialize.
     */
    private Thread              _uiThread   = Thread.currentThread();
    /**
     * The no-arg Handler binds to the constructing thread's Looper, which must exist or
     * construction throws.
     */
    private Handler             _handler    = new Handler();

	/*===========================================================================
	 * public void setActivity( FragmentActivity activity )
	 *
	 * DESC	: アクティビティをセットする
	 *
	 * PARAM:	アクティビティ
	 * RET	:	なし
	===========================================================================*/
	public void
	setActivity( FragmentActivity activity )
	{
		synchronized( this ){

			CmLog.info( "CmTaskManager#setActivity:%s", activity );

			this._activity = activity;
		}
	}
	/*===========================================================================
	 * public FragmentActivity getActivity()
	 *
	 * DESC	: アクティビティを取得する
	 *
	 * PARAM:	なし
	 * RET	:	アクティビティ
	===========================================================================*/
	public FragmentActivity
	getActivity()
	{
		return this._activity;
	}

	/*================================================================================
     * コンストラクタ
    ================================================================================*/
    private CmTaskManager() {
    }

    public static void initialize() {
        // A repeated call keeps the existing instance, so the UI thread and handler stay those of
        // the first call.
        if ( _instance == null )
            _instance = new CmTaskManager();
    }

    public static void terminate() {
        if ( _instance != null ) {
            _instance = null;
        }
    }

    public static CmTaskManager getInstance() {
        return _instance;
    }

    /*================================================================================
     * ハンドラー取得
    ================================================================================*/
    public Handler getHandler() {
        // Goes through the current singleton rather than this object.
        return getInstance()._handler;
    }

    /*================================================================================
     * UIスレッド判定
    ================================================================================*/
    public boolean isUIThread() {
        return Thread.currentThread() == _uiThread;
    }

    /*================================================================================
     * UIスレッドで同期処理を実行
    ================================================================================*/
    public class SyncTask<V> implements Runnable {
        /**
         * _result and _ex are written on the UI thread and read after _latch.await; the countDown
         * and await pairing makes those writes visible to the waiting thread.
         */
        V               _result;
        Exception       _ex         = null;
        CountDownLatch  _latch      = new CountDownLatch( 1 );
        Callable<V>     _target;

        SyncTask( Callable<V> target ) {
            _target = target;
        }

        @Override
        public void run() {
            try {
                _result = _target.call();
            } catch( Exception ex ) {
                _ex = ex;
            } finally {
                // Counting down in finally releases the waiter even when the call throws; without
                // it, await would block forever.
                _latch.countDown();
            }
        }

        public V await() throws Exception {
            _latch.await();
            // Rethrows the exact exception the callable raised, now on the waiting thread.
            if ( _ex != null )
                throw _ex;
            return _result;
        }
    }

    /**
     * Adapts a Runnable to SyncTask by acting as its own Callable, which runs the Runnable and
     * returns null.
     */
    class SyncVoidTask extends SyncTask<Void> implements Callable<Void> {
        Runnable    _runnable;

        SyncVoidTask( final Runnable target ) {
            super( null );
            // this cannot be passed to super before the superclass constructor has run, so the
            // target is set right after.
            super._target   = this;
            _runnable       = target;
        }

        @Override
        public Void call() throws Exception {
            _runnable.run();
            return null;
        }
    }

    public void runOnUIThread( final Runnable target ) throws Exception {

        // Running inline on the UI thread avoids posting and then waiting for a task that could
        // only run after this call returns, which would deadlock.
        if ( Thread.currentThread() == _uiThread )
            target.run();
        else {
            SyncVoidTask    task = new SyncVoidTask( target );
            _handler.post( task );
            // Blocks with no timeout until the posted task has run.
            task.await();
        }
    }
    public <V> V runOnUIThread( final Callable<V> target ) throws Exception {

        if ( Thread.currentThread() == _uiThread )
            return target.call();
        else {
            SyncTask<V> task    = new SyncTask<V>( target );
            _handler.post( task );
            return task.await();
        }
    }

    public boolean safeRunOnUIThread( final Runnable target ) {
        try {
            runOnUIThread( target );
            return true;
        } catch ( Exception e ) {
            CmLog.error( e );
            return false;
        }
    }
    public <V> V safeRunOnUIThread( final Callable<V> target ) {
        try {
            return runOnUIThread( target );
        } catch ( Exception e ) {
            CmLog.error( e );
            // Null can also be a valid callable result, so it does not by itself mean failure.
            return null;
        }
    }

    /*================================================================================
     * UIスレッドで非同期処理を実行
    ================================================================================*/
    public void runOnUIThreadAsync( final Runnable runnable ) {
        // On the UI thread the runnable finishes before this returns; from other threads it is
        // queued and this returns at once.
        if ( Thread.currentThread() == _uiThread )
            runnable.run();
        else
            _handler.post( runnable );
    }
    public boolean safeRunOnUIThreadAsync( final Runnable runnable ) {
        try {
            runOnUIThreadAsync( runnable );
            return true;
        } catch ( Exception e ) {
            CmLog.error( e );
            return false;
        }
    }
    public boolean safeRunOnUIThreadAsync( Runnable runnable, long delayMillis ) {
        try {
            // Always posts, even from the UI thread, and returns Handler's false when the message
            // cannot be queued, as with a quitting Looper.
            return _handler.postDelayed( runnable, delayMillis );
        } catch ( Exception e ) {
            CmLog.error( e );
            return false;
        }
    }
}
