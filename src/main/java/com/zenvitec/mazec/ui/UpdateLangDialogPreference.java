/*
 * Dialog preference that keeps listeners and notifies them when a subclass calls fireUpdateEvent.
 * Listeners sit in a singly linked chain of cells with the newest at the head, so notification
 * runs recursively from newest to oldest.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class UpdateLangDialogPreference extends DialogPreference {
	private ListenerConsCell mListeners = null;
	
	/**
	 * One chain link: mCur is its listener and mCdr is the rest of the chain, null at the end.
	 */
	private class ListenerConsCell implements Listener {
		Listener mCur;
		ListenerConsCell mCdr;
		protected ListenerConsCell(Listener cur, ListenerConsCell cdr) {
			mCur = cur; mCdr = cdr;
		}
		public void languagesUpdated() {
			if (null != mCur) {
				mCur.languagesUpdated();
			}
			if (null != mCdr) {
				mCdr.languagesUpdated();
			}
		}
		/**
		 * Removes only the first cell whose listener is the same object (compared by ==),
		 * relinking cells as the recursion returns.
		 */
		public ListenerConsCell removeListener(Listener l) {
			if (this.mCur == l) {
				return this.mCdr;
			} else {
				this.mCdr = this.mCdr.removeListener(l);
				return this;
			}
		}
	}
	
	public UpdateLangDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpdateLangDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void addListener(Listener l) { mListeners = new ListenerConsCell(l, mListeners); }
	public void removeListener(Listener l) { mListeners = mListeners.removeListener(l); }
	
	protected void fireUpdateEvent() {
		if (null != mListeners) {
			mListeners.languagesUpdated();
		}
	}
	
	static public interface Listener {
		public void languagesUpdated();
	}
}
