/*
 * Keeps a singleton whose creating thread is treated as the UI thread: the constructor binds a
 * Handler to that thread and starts a watcher thread. The watcher polls, starts the wait screen
 * once a background task has run longer than a delay, and ends it when tasks finish. When nothing
 * has been active for 3 seconds, it runs idle listeners on a background task. The package-private
 * hooks backgroundTaskBegining and backgroundTaskFinished record task start and end. Other methods
 * post work to the UI thread, with or without waiting, or pass it to CmBackgroundTaskManager,
 * including modal calls that block the caller.
 */
package com.zenvitec.cm;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;

public class CmTaskManager {
	
	/**
	 * Lets a running background task be checked for and asked for cancellation by key.
	 */
	public interface ICancellable{
		public boolean isCancellable(String key);
		public boolean cancel(String key);
	}
	
	/**
	 * Guarded by its own monitor, so listeners can be added or removed from any thread while the
	 * idle pass copies the list.
	 */
	final private  List<IOnIdleProcess> _onIdles;

	private CmBackgroundTaskManager _backgroundTaskManager;
	
	/**
	 * Watches background tasks to show or hide the wait screen and runs idle processes.
	 */
	class WaitScreenWatcherRunnable implements Runnable {

		/**
		 * Makes showOrHideWaitScreen and invokeWaitScreen exclusive, so a start and an end of the
		 * wait screen are never interleaved.
		 */
		private final Object mWaitScreenLock = new Object();

		/**
		 * Sleep period of the watcher loop: 500 ms normally and 100 ms while the wait screen is
		 * up, so the screen is ended soon after the last task finishes.
		 */
		long wInterval = _watchInterval;

		/**
		 * True from the wait screen's start call until its end call.
		 */
		private boolean mRequestWaitScreen = false;

		@Override
		public void run() {
			
			// _alive is checked only between cycles, so after terminate the thread can still
			// finish one sleep and one check.
			while( _alive ){
				try {
					Thread.sleep(wInterval);
					// Idle work runs only when showOrHideWaitScreen returns false, which means the
					// screen is hidden and either no task is running or the screen is suppressed.
					if( !showOrHideWaitScreen() && _isIdling() ){
						onIdle();
					}
				} catch (InterruptedException e) {
					CmLog.info("idle watcher was terminated.");
					// An interrupt is treated as shutdown: the singleton is dropped so getInstance
					// returns null.
					_instance = null;
					_alive = false;
					return;
				} catch (Throwable e) {
					// Any other failure is logged and the loop keeps running.
					CmLog.error(e,"watcher process caught an exception.");
				}
			}
		}
		
		/**
		 * Returns false only when the screen is hidden and nothing needs to be shown. For example,
		 * a task that started at 1000 ms with the default 2500 ms delay starts the screen at the
		 * first check past 3500 ms, and polling then drops to 100 ms.
		 */
		private boolean showOrHideWaitScreen() {
			boolean returnValue = true;
			
			synchronized(mWaitScreenLock) {
				if( mRequestWaitScreen ) {
					// 待機画面表示中
					if ( (_holdWaitScreen || _backgroundTaskTick != _nowait) && _suppressWaitScreen <= 0) {
						// OK 継続
					} else {
						mRequestWaitScreen = false;
						wInterval = _watchInterval;
						
						_waitScreen.end();
					}
				} else {
					// 待機画面非表示中
					if (_backgroundTaskTick == _nowait) {
						returnValue = false;
					} else if( _suppressWaitScreen != 0 ){
						returnValue = false;
					} else {
						if (System.currentTimeMillis() - _backgroundTaskTick > _waitScreenDelay){
							// The delay is reset after each use, because isBusy sets it to 0 to
							// show the screen at the next check.
							_waitScreenDelay = _waitDefaultScreenDelay;
							
							mRequestWaitScreen = true;
							wInterval = _watchIntervalFrequent;
							_waitScreen.start(true);
						}
					}
				}
			}
			
			return returnValue;
		}
		
		/**
		 * Starts the screen at once unless it is suppressed. When called off a task thread, the
		 * screen is held until revokeWaitScreenNow or backgroundTaskFinished clears the hold.
		 */
		public void invokeWaitScreen() {
			synchronized(mWaitScreenLock) {
				if(_suppressWaitScreen ==0 ){
					_waitScreenDelay = _waitDefaultScreenDelay;
					mRequestWaitScreen = true;
					if (!isBackgroundThread()) {
						_holdWaitScreen = true;
					}
					wInterval = _watchIntervalFrequent;
					
					_waitScreen.start(true);
				}
			}
		}
	}
	
	private ICmAppLowMemory _appLowMemory;

	private static CmTaskManager _instance;
	
	/**
	 * Only the first call creates the instance; later calls ignore their arguments. The calling
	 * thread becomes the UI thread and must have a Looper for the Handler.
	 */
	public static void initialize(IWaitingScreen waitScreen,ICmAppLowMemory appLowMemory){
		if( _instance == null ){
			_instance = new CmTaskManager();
			_instance._waitScreen = waitScreen;
			_instance._appLowMemory = appLowMemory;
		}
	}
	/**
	 * Clearing _alive stops the watcher loop; after this, getInstance returns null until
	 * initialize is called again.
	 */
	public static void terminate(){
		if( _instance != null ){
			_instance._alive = false;
			_instance._backgroundTaskManager.terminate();
			_instance._waitScreen = null;
			_instance = null;
		}
	}
	public static CmTaskManager getInstance(){
		return _instance;
	}
	public Handler getHandler() {
		return getInstance()._handler;
	}
	public CmBackgroundTaskManager getBackgroundTaskManager(){
		return _backgroundTaskManager;
	}
	
	 public void addOnIdleListener(IOnIdleProcess onIdle) {
		 synchronized (_onIdles) {
		   _onIdles.add(onIdle);
		 }
	 }
	 
	public void removeOnIdleListener(IOnIdleProcess onIdle) {
		synchronized (_onIdles) {
			_onIdles.remove(onIdle);
		}
	}
	 
	 public void invokeWaitScreenNow() {
			_watcherRunnable.invokeWaitScreen();
	 }
	 
	 public void revokeWaitScreenNow() {
		 // Clears only the hold. The watcher ends the screen at its next check if no task is
		 // running.
		 _holdWaitScreen = false;
	 }
	 
	/**
	 * When CmMemoryInfo reports low memory, the callback runs on the UI thread; this blocks the
	 * calling task thread until it is done.
	 */
	private void checkMemory() {
		if( !_memoryInfo.checkMemory() ){
			safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
					if( _appLowMemory != null ) _appLowMemory.onApplicationLowMemory();
				}
			});
		}
	}

	/**
	 * Time without touch, setBusy or a task start after which the watcher counts as idle.
	 */
	private static final long _idleInterval = 3000L;
	private static final long _watchInterval = 500L;
	private static final long _watchIntervalFrequent = 100L;
	private static final long _waitDefaultScreenDelay = 2500L;
	/**
	 * Marker for no running task; real values are current-time timestamps.
	 */
	private static final long _nowait = -1L;
	
	private final WaitScreenWatcherRunnable _watcherRunnable;
	
	private Thread _watcher;
	/**
	 * Nesting count of setBusy(true) calls not yet matched by setBusy(false).
	 */
	private int _busy;
	
	/**
	 * Start time of the running task, or _nowait.
	 */
	private long _backgroundTaskTick = _nowait;
	/**
	 * Last activity time used by _isIdling.
	 */
	private long _lastAccessed ;
	
	private final CmMemoryInfo _memoryInfo;
	private IWaitingScreen _waitScreen;
	/**
	 * Nesting count; any value other than zero keeps the wait screen from starting.
	 */
	private int _suppressWaitScreen = 0;
	private boolean _holdWaitScreen = false;
	/**
	 * Milliseconds a task must run before the screen appears.
	 */
	private long _waitScreenDelay = _waitDefaultScreenDelay;
	
	/**
	 * With no listeners, touch restarts the 3-second idle timer. Otherwise the watcher thread
	 * blocks until the UI thread runs the check, and the listeners then run on a background task.
	 */
	private void onIdle(){
		try{
			synchronized (_onIdles) {
				if( _onIdles.size() == 0 ){
					touch();
					return;
				}
			}
			final long since = System.currentTimeMillis();
			runOnUIThread(new Runnable(){
				@Override
				public void run() {
					// If the UI thread took over 500 ms (3000/6) to run this, it is treated as
					// busy and nothing is touched, so the watcher tries again on a later cycle.
					if( System.currentTimeMillis() - since > _idleInterval/6L ){
						CmLog.info("maybe busy... skip idle process.");
						return;
					}
					try {
						runOnBackground(new Runnable(){
							@Override
							public void run() {
								// Listeners run on a copy taken under the list lock: a listener that
								// waits for the UI thread must not hold the lock that the UI thread's
								// add or remove calls take. One failing listener does not stop the others.
								IOnIdleProcess[] listeners;
								synchronized (_onIdles) {
									listeners = _onIdles.toArray(new IOnIdleProcess[0]);
								}
								for( IOnIdleProcess listener : listeners ){
									try{
										listener.onIdle();
									}catch(Throwable e){
										CmLog.error(e,"onIdle caught an exception.");
									}
								}
								// touch comes after the listeners and the memory check, so the
								// next idle pass is at least 3 seconds later.
								checkMemory();
								touch();
							}
						});
					} catch (Throwable e) {
						// If the task cannot be started, the failure is logged and _lastAccessed
						// is left unchanged.
						CmLog.error(e,"onIdle cannot executed.");
					}
				}
			});
		}catch(Throwable e){
			CmLog.error(e,"onIdle could not be started.");
		}
	}
	
	/**
	 * Side effect: when busy, the wait-screen delay drops to 0, so a running task shows the screen
	 * at the watcher's next check.
	 */
	public boolean isBusy(){
		synchronized(this){
			if( _busy > 0 || getBackgroundTaskManager().isBusy() ) {
				_waitScreenDelay = 0;
				return true;
			}
			return false;
		}
	}
	
	public boolean isIdleOrCancellable(final String key){
		synchronized(this){
			// setBusy nesting blocks cancellation; otherwise CmBackgroundTaskManager decides for
			// the key.
			if( _busy > 0){
				return false;
			}
			return getBackgroundTaskManager().isIdleOrCancellable(key); 
		}
	}
	
	final private Handler _handler;
	private boolean _alive;
	private Thread _uiThread;

	private boolean _isIdling(){
		synchronized(this){
			return !isBusy() && System.currentTimeMillis() - _lastAccessed > _idleInterval;
		}
	}
	
	/**
	 * Calls nest. true, true, false leaves the count at 1, so the manager is still busy. An
	 * unmatched false stays at 0, and each call counts as activity.
	 */
	public void setBusy(boolean busy){
		synchronized(this){
			if(busy){
				_busy++;
			}else if( --_busy < 0 ) _busy = 0;
			_lastAccessed = System.currentTimeMillis();
		}
	}
	public void touch(){
		_lastAccessed = System.currentTimeMillis();
	}
	
	void backgroundTaskBegining() {
		// Both timestamps get the same value, so a task start also restarts the idle timer.
		_lastAccessed = _backgroundTaskTick = System.currentTimeMillis();
	}
	
	void backgroundTaskFinished() {
		_backgroundTaskTick = _nowait;
		// Clearing the hold here lets the watcher end the screen at its next check.
		_holdWaitScreen = false;
	}
	
	private CmTaskManager(){
		// Ties the UI thread to whichever thread runs the constructor, which is the caller of
		// initialize.
		_uiThread = Thread.currentThread();
		_lastAccessed = System.currentTimeMillis();
		_alive = true;
		_memoryInfo = new CmMemoryInfo();
		_handler = new Handler();
		_onIdles = new ArrayList<IOnIdleProcess>();
		this._backgroundTaskManager = new CmBackgroundTaskManager();
		
		_watcherRunnable = new WaitScreenWatcherRunnable();
		_watcher = new Thread(_watcherRunnable, "CmTaskManager.Watcher");
		// The watcher starts last, after the fields it reads are set; _waitScreen and
		// _appLowMemory are only assigned by initialize after construction.
		_watcher.start();
	}
	
	public boolean isUIThread() {
		return Thread.currentThread() == _uiThread;
	}
	
	public boolean isBackgroundThread() {
		return getBackgroundTaskManager().isBackgroundThread();
	}
	
	public void suppressWaitScreen(boolean suppress) {
		if(suppress) {
			_suppressWaitScreen++;
		} else if(--_suppressWaitScreen == 0 && isBackgroundThread()) {
			backgroundTaskBegining();
		}
	}
	
	public void setWaitScreen(IWaitingScreen waitScreen) {
		_waitScreen = waitScreen;
	}
	
	public interface IOnIdleProcess{
		void onIdle();
	}
	
	public interface IOnCompleted{
		void onCompleted(Throwable t);
	}
	
	public interface IWaitingScreen{
		void start(boolean isBG);
		void end();
	}
	
	/**
	 * Posted to the UI thread while the caller blocks in await. The latch publishes _result or _ex
	 * to the caller, and a checked or runtime exception from the callable is rethrown there.
	 */
	public class SyncTask<V> implements Runnable{
		V _result;
		Exception _ex = null;
		CountDownLatch _latch = new CountDownLatch(1);
		Callable<V> _target;
		SyncTask(Callable<V> target){
			_target = target;
		}
		
		@Override
		public void run() {
			try{
				_result = _target.call();
			} catch (Exception e){
					_ex = e;
			}finally{
				_latch.countDown();
			}
		}
		
		public V await() throws Exception{
			_latch.await();
			if( _ex != null ){
				throw _ex;
			}else {
				return _result;
			}
		}
	}
	
	class SyncVoidTask extends SyncTask<Void> implements Callable<Void> {
		Runnable _runnable;
		SyncVoidTask(final Runnable target){
			// The Callable cannot be passed to super because this object is the Callable, so
			// _target is set afterwards; run then calls call, which runs the Runnable and yields
			// null.
			super(null);
			_target = this;
			_runnable = target;
		}

		@Override
		public Void call() throws Exception {
			_runnable.run();
			return null;
		}
	}
	
	
	/**
	 * Runs inline on the UI thread, since posting and waiting there would never return. Otherwise
	 * it blocks until the Handler has run it.
	 */
	public void runOnUIThread(final Runnable runnable) throws Exception{
		if( Thread.currentThread() == _uiThread ){
			runnable.run();
		}else{
			SyncVoidTask ex = new SyncVoidTask(runnable);
			_handler.post(ex);
			ex.await();
		}
	} 
	
	public <V> V runOnUIThread(final Callable<V> callable) throws Exception{
		if( Thread.currentThread() == _uiThread ){
			return callable.call();
		}else{
			SyncTask<V> ex = new SyncTask<V>(callable);
			_handler.post(ex);
			return ex.await();
		}
	}
	
	/**
	 * Exceptions are logged and reported as false; the Callable variant returns null, which cannot
	 * be told apart from a null result.
	 */
	public boolean safeRunOnUIThread(final Runnable runnable){
		try{
			runOnUIThread(runnable);
			return true;
		} catch(Exception e){
			CmLog.error(e);
		}
		return false;
	}
	
	public <V> V safeRunOnUIThread(final Callable<V> callable){
		try{
			return runOnUIThread(callable);
		} catch(Exception e){
			CmLog.error(e);
		}
		return null;
	}
	
	/**
	 * Runs inline on the UI thread; otherwise it is posted and the caller does not wait.
	 */
	public void runOnUIThreadAsync(final Runnable runnable){
		if( Thread.currentThread() == _uiThread ){
			runnable.run();
		}else{
			_handler.post(runnable);
		}
	}
	
	public boolean safeRunOnUIThreadAsync(final Runnable runnable){
		try{
			runOnUIThreadAsync(runnable);
			return true;
		} catch(Exception e){
			CmLog.error(e);
		}
		return false;
	}
	
	/**
	 * Always posts, even on the UI thread. Returns false if the Handler's looper is exiting.
	 */
	public boolean safeRunOnUIThreadAsync(final Runnable runnable,long delay){
		try{
			return _handler.postDelayed(runnable, delay);
		} catch(Exception e){
			CmLog.error(e);
		}
		return false;
	}
	
	public void runOnBackground(Runnable target){
		getBackgroundTaskManager().beginTask(target,null,null);
	}
	
	public void runOnBackground(Runnable target,IOnCompleted onGotException){
		getBackgroundTaskManager().beginTask(target,null,onGotException);
	}
	
	public void runOnBackground(Runnable target,ICancellable cancellable,IOnCompleted onEnd){
		getBackgroundTaskManager().beginTask(target,cancellable,onEnd);
	}
	
	/**
	 * A CmTaskBusyException is returned as false without logging; any other failure is logged.
	 */
	public boolean safeRunOnBackground(Runnable target) {
		try{
			runOnBackground(target);
			return true;
		}catch( CmBackgroundTaskManager.CmTaskBusyException e) {
			
		}catch( Throwable t ) {
			CmLog.error(t,"safeRunOnBackground error.");
		}
		return false;
	}
	
	public void cancelAndRunOnBackground(String key, Runnable target,ICancellable cancellable,IOnCompleted onEnd){
		getBackgroundTaskManager().cancelAndRunOnBackground(key, target, cancellable, onEnd);
	}
	
	public void cancelAndRunOnBackground(String key, Runnable target,IOnCompleted onEnd){
		getBackgroundTaskManager().cancelAndRunOnBackground(key, target, null, onEnd);
	}
	
	public void cancelAndRunOnBackground(String key, Runnable target){
		getBackgroundTaskManager().cancelAndRunOnBackground(key, target, null, null);
	}
	
	
	public void ensureRunOnBackground(Runnable target,ICancellable cancellable,IOnCompleted onEnd){
		getBackgroundTaskManager().ensureBeginTask(target, cancellable, onEnd);
	}
	
	/**
	 * If cancelling and starting fails with CmTaskBusyException, ensureBeginTask is used instead.
	 */
	public void cancelAndEnsureRunOnBackground(String key, Runnable target,ICancellable cancellable,IOnCompleted onEnd){
		try{
			getBackgroundTaskManager().cancelAndRunOnBackground(key, target, cancellable, onEnd);
		}catch( CmBackgroundTaskManager.CmTaskBusyException e) {
			getBackgroundTaskManager().ensureBeginTask(target, cancellable, onEnd);
		}
	}
	
	
	/**
	 * Result or error slot plus a one-shot latch that releases the waiting caller.
	 */
	private static class ModalInfo<T> {
		public T result;
		public Throwable e;
		
		protected CountDownLatch countDownLatch;
		
		private ModalInfo() {
			result = null;
			e = null;
			
			countDownLatch = new CountDownLatch(1);
		}
		
		public void await() throws InterruptedException
		{
			countDownLatch.await();
		}
	}

	/**
	 * Refused on the UI thread, which would block. An error seen before waiting is thrown at once;
	 * otherwise the latch wait covers the rest.
	 */
	public <T> T runModalOnBackground(final Callable<T> callable) throws Throwable{
		if (isUIThread()) {
			throw new IllegalThreadStateException("runModalOnBackground called from ui thread.");
		}
		
		final ModalInfo<T> mi = new ModalInfo<T>();
	
		ensureRunOnBackground(new Runnable() {
			public void run() {
				try {
					mi.result = callable.call();
				} catch (Throwable e) {
					CmLog.error(e);
					mi.e = e;
				} finally {
					mi.countDownLatch.countDown();
				}
			}}, null, null);
		
		if (mi.e != null) {
			throw mi.e;
		}
		
		mi.await();
		if (mi.e != null) {
			throw mi.e;
		}
		return mi.result;
	}

	/**
	 * Returns true only if the runnable completed without throwing; an interrupt while waiting
	 * also gives false.
	 */
	public boolean runModalOnBackground(final Runnable runnable)
	{
		if (isUIThread()) {
			throw new IllegalThreadStateException("runModalOnBackground called from ui thread.");
		}
		
		final ModalInfo<Boolean> mi = new ModalInfo<Boolean>();
	
		ensureRunOnBackground(new Runnable() {
			public void run() {
				try {
					runnable.run();
					mi.result = true;
				}
				catch (Throwable e)
				{
					CmLog.error(e);
					mi.e = e;
				}
				finally {
					mi.countDownLatch.countDown();
				}
			}
		}, null, null);
		
		// A failure seen before waiting reports false. One that happens after this check is
		// reported as false once the latch opens.
		if (mi.e != null) {
			return false;
		}
		
		try {
			mi.await();
			return mi.e == null;
		} catch (InterruptedException e) {
			CmLog.error(e);
			return false;
		}
	}

	public interface IFinish {
		public void finish();
	}

	/**
	 * finish opens the latch, so whoever calls it releases the caller.
	 */
	private static class FinishModal<T> extends ModalInfo<T> implements IFinish {
		@Override
		public void finish() {
			countDownLatch.countDown();
		}
	}
	
	public interface IModal<T> {
		public T run(IFinish finish);
	}

	/**
	 * Completion is signalled by the modal calling finish(), not by run() returning. If run()
	 * throws, the caller is released and the exception is rethrown. Calling from a task thread is
	 * refused, since that task would wait on itself.
	 */
	public <T> T runModalUntilFinishedOnBackground(final IModal<T> modal) throws Throwable{
		if (isUIThread()) {
			throw new IllegalThreadStateException("runModalOnBackground called from ui thread.");
		}
		
		if (isBackgroundThread()) {
			throw new IllegalThreadStateException("runModalOnBackground called from taskManager thread.");
		}

		final FinishModal<T> mi = new FinishModal<T>();
	
		ensureRunOnBackground(new Runnable() {
				public void run() {
					try {
						mi.result = modal.run(mi);
					} catch (Throwable e) {
						CmLog.error(e);
						mi.e = e;
						mi.countDownLatch.countDown();
					}
				}}, null, null);
		
		if (mi.e != null) {
			throw mi.e;
		}
		
		mi.countDownLatch.await();
		if (mi.e != null) {
			throw mi.e;
		}
		return mi.result;
	}
	
	public ScheduledFuture<?> requestRunOnBackground(Runnable runnable){
		// Zero delay and no completion callback; the future comes from CmBackgroundTaskManager.
		return getBackgroundTaskManager().requestTask(runnable, 0, null);
	}
	
	public ScheduledFuture<?> requestRunOnBackground(Runnable runnable, long delayMilis, IOnCompleted onCompleted){
		return getBackgroundTaskManager().requestTask(runnable, delayMilis, onCompleted);
	}
	
	public ScheduledFuture<?> requestRunOnBackgroundEx(Runnable runnable, long delayMilis, IOnCompleted onCompleted){
		return getBackgroundTaskManager().requestTaskEx(runnable, delayMilis, onCompleted);
	}
}
