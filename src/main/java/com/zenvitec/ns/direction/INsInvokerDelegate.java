package com.zenvitec.ns.direction;

/**
 * コラボ NsInvoker の処理の前後と破棄完了を受け取るインターフェイス．
 ******************************************************************/
public interface INsInvokerDelegate {
	/**
	 * 処理を一つ始める直前に、invoker のスレッドで呼ばれます．
	 ************************************************************/
	public void invokerWillBeginOperation(NsInvoker sender);

	/**
	 * 処理が一区切りついたときに、invoker のスレッドで呼ばれます．
	 ************************************************************/
	public void invokerDidEndOperation(NsInvoker sender);

	/**
	 * dispose の後、invoker のスレッドが止まったときに呼ばれます．
	 ************************************************************/
	public void onInvokerDisposed();
}
