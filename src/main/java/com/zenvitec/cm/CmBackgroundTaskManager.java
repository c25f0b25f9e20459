/*
 * Runs submitted Runnables one at a time on a single-thread scheduled executor, and records the
 * work in progress in _currentTask under the monitor of the CmTaskManager instance. beginTask
 * rejects new work while a task is current, and ensureBeginTask queues it and counts it in
 * _waitingCount. Both run the work inline when called from the background thread itself. Each
 * BGTask records its thread in _bgThread, reports begin and finish to CmTaskManager, and passes
 * any thrown exception to its completion callback. Cancellation asks the current task's
 * ICancellable by key before a replacement is submitted.
 */
package com.zenvitec.cm;

import java.security.InvalidParameterException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CmBackgroundTaskManager
{
	static final CmThreadFactory _threadFactory = new CmThreadFactory("TaskManager");
	static CmBackgroundTaskManager _instance;

	/**
	 * Set by BGTask.run to the executing thread and restored to its earlier value when that task
	 * ends, so a nested synchronous run leaves the outer value in place.
	 */
	Thread _bgThread;
	BGTask _currentTask;	// MUST change with synchronized(CmTaskManager.getInstance())
	ScheduledExecutorService _executor;
	/**
	 * Counts tasks queued by ensureBeginTask that have not started yet; each one decrements it as
	 * it begins running.
	 */
	int _waitingCount;

	
	//--------------------------------------------------------------------------------
	// CmBackgroundTaskManager singleton
	//--------------------------------------------------------------------------------

	public CmBackgroundTaskManager()
	{
		_currentTask = null;
		// A core pool of one thread means submitted and scheduled tasks never run at the same
		// time.
		_executor = Executors.newScheduledThreadPool(1, _threadFactory);
		_waitingCount = 0;
	}

	public void initialize()
	{
		_instance = new CmBackgroundTaskManager();
	}

	public void terminate()
	{
		_executor.shutdown();
		_instance = null;
	}

	//--------------------------------------------------------------------------------
	
	public boolean isBusy()
	{
		synchronized (CmTaskManager.getInstance())
		{
			if(_waitingCount != 0 || _currentTask != null) {	// MUST use synchronized(CmTaskManager.getInstance())
				// From the background thread the manager reports not busy, so a running task can
				// submit more work without seeing itself as busy.
				if(Thread.currentThread() != _bgThread)	{		// if current thread is not the background thread.
					return true;
				}
			}
		}
		return false;
	}

	public boolean isIdleOrCancellable( String cancelKey )
	{
		synchronized (CmTaskManager.getInstance())
		{
			// isBusy re-enters the same monitor, which Java allows; when only _waitingCount made it
			// busy, _currentTask is null and the queued work counts as not cancellable.
			return !isBusy() || (_currentTask != null && _currentTask.isCancellable(cancelKey));	// MUST use synchronized(CmTaskManager.getInstance())
		}
	}



	//--------------------------------------------------------------------------------

	public boolean isBackgroundThread()
	{
		synchronized (CmTaskManager.getInstance())
		{
			return _bgThread == Thread.currentThread();
		}
	}

	//--------------------------------------------------------------------------------

	public void cancelAndRunOnBackground( String cancelKey, Runnable runnable, CmTaskManager.ICancellable cancellable, CmTaskManager.IOnCompleted callback )
	{
		synchronized (CmTaskManager.getInstance())
		{
			// cancel succeeds only when the task has an ICancellable that accepts the key.
			// Clearing _currentTask lets beginTask below submit immediately. The cancelled task's
			// taskFinished later finds a different current task and leaves it alone. If
			// cancellation is refused, beginTask throws CmTaskBusyException unless this is the
			// background thread.
			if(_currentTask != null && _currentTask.cancel(cancelKey))
			{
				CmLog.info("request for background task was accepted.");
				_currentTask = null;
			}
		}
		beginTask(runnable, cancellable, callback);
	}
	
	/**
	 * Returns true when nothing is running, without counting down the latch, or when the current
	 * task accepted cancellation. In that case the latch drops once the replacement no-op runs on
	 * the executor.
	 */
	public boolean cancel( String cancelKey, final CountDownLatch latch )
	{
		synchronized (CmTaskManager.getInstance())
		{
			if(_currentTask == null) {
				return true;
			} else if( !_currentTask.isCancellable(cancelKey) ) {
				return false;
			}
		}
		
		// The lock is released before this call, so the current task can change in between; a
		// rejection arrives as CmTaskBusyException and is mapped to false.
		try {
			cancelAndRunOnBackground(cancelKey, new Runnable(){
				@Override
				public void run() {
					latch.countDown();
				}

			}, null, null);
			return true;

		} catch(CmTaskBusyException ex) {
			return false;
		}
	}
	
	//--------------------------------------------------------------------------------
	// Tasks
	//--------------------------------------------------------------------------------

	public static class CmTaskBusyException extends CmException
	{
		public CmTaskBusyException()
		{
			super("CmTaskManager: cannot accept the request.");
		}
	}
	
	private BGTask pushTask( BGTask task )
	{
		synchronized (CmTaskManager.getInstance())
		{
			BGTask ret = _currentTask;
			_currentTask = task;
			return ret;
		}
	}
	private void popTask(BGTask taskPrev)
	{
		synchronized (CmTaskManager.getInstance())
		{
			_currentTask = taskPrev;
		}
	}
	/**
	 * Runs on the caller's thread with the task made current. BGTask.run's taskFinished clears
	 * _currentTask, and popTask then restores the outer task, so this order must stay. With a
	 * callback, _ex is cleared after onCompleted and nothing is rethrown; without one, the
	 * exception is wrapped and thrown here.
	 */
	private void runSynchronous(BGTask task)
	{
		BGTask taskPrev = pushTask(task);
		task.run();
		popTask(taskPrev);

		if(task._ex != null) {
			throw new CmException("exception caught in a sub-task.", task._ex);
		}
	}

	private void runSynchronous(Runnable runnable, CmTaskManager.ICancellable cancellable, CmTaskManager.IOnCompleted callback)
	{
		runSynchronous(new BGTask(runnable, cancellable, callback, this));
	}

	//--------------------------------------------------------------------------------
	// Rejects the task when busy, unless called on the background thread (then runs it synchronously)
	//--------------------------------------------------------------------------------
	
	public void beginTask(Runnable runnable, CmTaskManager.ICancellable cancellable, CmTaskManager.IOnCompleted callback) 
	{
		if(runnable == null) {
			throw new InvalidParameterException();
		}

		CmTaskManager mm = CmTaskManager.getInstance();
		synchronized (mm)
		{
			if(_currentTask == null)
			{
				mm.touch();	// タスク投入したときに、アイドルタイマーをリセット
				_currentTask = new BGTask(runnable, cancellable, callback, this);
				_executor.execute(_currentTask);
				return ;
			} 
			else if(!isBackgroundThread())
			{
				CmLog.error("task rejected.");
				throw new CmTaskBusyException();
			} 
		}

		// Reached only on the background thread while a task is current: the work runs nested and
		// inline instead of being rejected.
		runSynchronous(runnable, cancellable, callback);
	}
	//--------------------------------------------------------------------------------
	// Queues the task when busy, unless called on the background thread (then runs it synchronously)
	//--------------------------------------------------------------------------------
	
	public void ensureBeginTask( Runnable runnable, CmTaskManager.ICancellable cancellable, CmTaskManager.IOnCompleted callback )
	{
		if(runnable == null) {
			throw new InvalidParameterException();
		}

		CmTaskManager mm = CmTaskManager.getInstance();
		synchronized (mm)
		{
			if(_currentTask == null)
			{
				mm.touch();	// タスク投入したときに、アイドルタイマーをリセット
				_currentTask = new BGTask(runnable, cancellable, callback, this);
				_executor.execute(_currentTask);
				return ;
			}
			else if(!isBackgroundThread())
			{
				_waitingCount += 1;
				// Queued work uses the constructor without an ICancellable, so it cannot be
				// cancelled. On starting it makes itself current and leaves the waiting count, so
				// isBusy stays true from enqueue to completion.
				BGTask task = new BGTask(runnable, callback, this) {
					public void run()
					{
						synchronized(CmTaskManager.getInstance())
						{
							_currentTask = this;
							_waitingCount -= 1;
						}
						super.run();
					}
				};
				_executor.execute(task);
				return ;
			}
		}
		
		runSynchronous(runnable, cancellable, callback);
	}
	
	//--------------------------------------------------------------------------------
	private void taskBegining(BGTask task)
	{
		CmTaskManager.getInstance().backgroundTaskBegining();
	}
	private void taskFinished(BGTask task)
	{
		CmTaskManager mm = CmTaskManager.getInstance();
		synchronized (mm)
		{
			if(_currentTask == task)		// cancelled and the current task may not be the task in taskFinished.
			{
				_currentTask = null;
			}
		}
		mm.backgroundTaskFinished();
	}
	
	/**
	 * Wraps one unit of work with its optional ICancellable and completion callback; _ex holds the
	 * exception thrown by the runnable until the callback has consumed it.
	 */
	class BGTask implements Runnable, CmTaskManager.ICancellable
	{
		Runnable _runnable;
		CmTaskManager.ICancellable _cancellable;
		CmTaskManager.IOnCompleted _completed;
		CmBackgroundTaskManager _taskManager;
		Throwable _ex;
		
		public BGTask(Runnable runnable, CmTaskManager.IOnCompleted completed, CmBackgroundTaskManager taskManager)
		{
			_runnable = runnable;
			_completed	= completed;
			_cancellable = null;
			_taskManager = taskManager;
			_ex	= null;
		}
		public BGTask(Runnable runnable, CmTaskManager.ICancellable cancellable, CmTaskManager.IOnCompleted completed, CmBackgroundTaskManager taskManager)
		{
			this(runnable, completed, taskManager);
			_cancellable = cancellable;;
		}
		@Override public void run()
		{
			// Saved so a task run synchronously inside another restores the outer thread marker
			// when it ends.
			Thread prev = _bgThread;
			try {
				_taskManager.taskBegining(this);
				_bgThread = Thread.currentThread();

				_ex = null;
				_runnable.run();

			}
			catch(Throwable ex)
			{
				_ex = ex;

				// Without a callback the exception stays in _ex, where runSynchronous rethrows it;
				// it is also logged here.
				if(_completed == null) {
					CmLog.error(ex, "CmBackgroundTaskManager caught an exception and it will not be handled.");
				}
			}
			finally
			{
				try {

					if(_completed != null)
					{
						_completed.onCompleted(_ex);
						// Clearing marks the exception as handled, so runSynchronous does not
						// rethrow it.
						_ex = null;
					}
				}
				catch(Throwable ex)
				{
					CmLog.error(ex, "CmBackgroundTaskManager-IOnCompleted caught an exception.");
				}
				finally {
					// Runs even when the callback throws, so the manager is always told the task
					// ended.
					_taskManager.taskFinished(this);
					_bgThread = prev;
				}
			}
		}

		/**
		 * A task without an ICancellable reports false for every key.
		 */
		@Override public boolean isCancellable(String key) {
			if( _cancellable == null ) {
				return false;
			}
			return _cancellable.isCancellable(key);
		}
		@Override public boolean cancel(String key) {
			if( _cancellable == null ) {
				return false;
			}
			return _cancellable.cancel(key);
		}
	}
	
	

	//--------------------------------------------------------------------------------
	// Scheduled Tasks
	//--------------------------------------------------------------------------------

	public ScheduledFuture<?> requestTask(final Runnable runnable, long delayMS, final CmTaskManager.IOnCompleted callback) {

		// The scheduled task never sets _currentTask, so it neither blocks beginTask nor shows in
		// isBusy, though it shares the single executor thread.
		synchronized (CmTaskManager.getInstance())
		{
			BGTask task = new BGTask(runnable, callback, this);
			return _executor.schedule(task, delayMS, TimeUnit.MILLISECONDS);
		}
	}
	public ScheduledFuture<?> requestTaskEx(final Runnable runnable, long delayMS, final CmTaskManager.IOnCompleted callback)
	{
		synchronized (CmTaskManager.getInstance())
		{
			final BGTask task = new BGTask(runnable, callback, this);
			return _executor.schedule(new Runnable(){
				public void run() 
				{
					// When the delay expires, the task claims _currentTask if it is free.
					// Otherwise it reschedules itself with zero delay behind the work already
					// queued, and retries until the slot is empty.
					synchronized (CmTaskManager.getInstance())
					{
						if(_currentTask != null)
						{
							requestTaskEx(runnable, 0, callback);
							return ;
						}
						_currentTask	= task;
					}
					
					task.run();
				}
			}, delayMS, TimeUnit.MILLISECONDS);		
		}
	}

}
