/*
 * Runs one job through a Handler from CmTaskManager, once after a delay or repeatedly at a period.
 * Each instance holds at most one pending job, and scheduling again first removes the previous
 * one.
 */
package com.zenvitec.cm;

import android.os.Handler;

public class UiTimer {
	private Handler _handler;
	private Runnable _job;
	private long _period;
	
	public UiTimer() {
		_handler = CmTaskManager.getInstance().getHandler();
		_job = null;
	}
	
	public void schedule(Runnable job, long delay) {
		if(_job != null)
			_handler.removeCallbacks(_job);
		
		_job = job;		
		_handler.postDelayed(job, delay);
	}

	public void schedule(final Runnable job, long delay, long period) {
		if(_job != null)
			_handler.removeCallbacks(_job);
		
		_period = period;
		_job = new Runnable() {			
			@Override
			public void run() {
				job.run();				
				// Re-posts after the job returns and reads _period each time, so setPeriod changes
				// the next interval and runs are spaced by period plus run time.
				_handler.postDelayed(_job, _period);
			}
		};

		_handler.postDelayed(_job, delay);
	}
	
	public long getPeriod() {
		return _period;
	}
	
	public void setPeriod(long period) {
		_period = period;
	}
	
	public void cancel() {
		if(_job != null) {
			_handler.removeCallbacks(_job);
			_job = null;
		}
	}
	
	public boolean isEnabled() {
		// A one-shot job leaves _job set after it fires, so this stays true until cancel.
		return (_job != null);
	}
	
}
