/*
 * Wait indicator built on a background task that does no work. show stores a cancel callback and
 * starts the task, and hide reports completion through the base class.
 */
package com.zenvitec.nt.cabinet;

import com.zenvitec.ns.task.NsCollaboBgTaskBase;

public class cabinetWaitView extends NsCollaboBgTaskBase
{
	private ICancelAction	_cancelAction = null;
	
	public cabinetWaitView() {
		super(null);
	}

	@Override
	public boolean cancel() {
		// Runs the stored callback if there is one, and returns true either way.
		if (_cancelAction != null)
			_cancelAction.action();
		return true;
	}

	@Override
	protected void taskExec() {
	}

	@Override
	protected void onCompleted(boolean completed, Throwable aOptExp) {
	}
	
	public void show(ICancelAction cancelAction) {
		_cancelAction = cancelAction;
		doInBackground();
	}
		
	public void hide() {
		super.onCompleted(true, null);
	}
	
	public interface ICancelAction{
		public void	action();
	}
}
