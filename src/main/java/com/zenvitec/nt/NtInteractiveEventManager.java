/*
 * Fans out the input events of one Viewport (taps, touches, long presses, context clicks, and
 * scroll, zoom and size changes) to any number of registered listeners. The constructor installs
 * five private forwarders on the viewport. Each forwarder callback calls the task manager's touch,
 * then walks the matching UiEventListeners collection and calls the same method with the same
 * arguments on every entry. A failure in one listener is logged with its class name and the loop
 * moves on, so later listeners still get the event. Callers register and unregister through the
 * add and remove methods, and dispose empties every collection and detaches the forwarders from
 * the viewport.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.sprite.ContextClickListener2;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ui.UiEventListeners;

import java.util.List;

public class NtInteractiveEventManager {

	/**
	 * There is one collection per event kind. Within this class, each is read only by the
	 * forwarder of the same kind and changed only by the add, remove and removeAll methods below,
	 * or through dispose.
	 */
	UiEventListeners<TapListener> _tapListenerList = new UiEventListeners<TapListener>();
	UiEventListeners<TouchListener> _touchListenerList = new UiEventListeners<TouchListener>();
	UiEventListeners<LongPressListener> _longPressListenerList = new UiEventListeners<LongPressListener>();
	UiEventListeners<ViewportListener> _viewportListenerList = new UiEventListeners<ViewportListener>();
	UiEventListeners<ContextClickListener2> _contextClickListenerList = new UiEventListeners<ContextClickListener2>();

	/**
	 * Set once in the constructor; dispose later passes null to its five listener setters.
	 */
	Viewport _viewport;
	/**
	 * Obtained from CmTaskManager.getInstance in the constructor. Every forwarded callback calls
	 * its touch first, even when no listener is registered for that kind.
	 */
	CmTaskManager _taskManager;
	
	/**
	 * Like every forwarder below, this is a field initializer, so it exists before the constructor
	 * body hands it to the viewport. It reads _taskManager only when an event arrives, and the
	 * constructor has set that field by then.
	 */
	private final TapListener _tapListener = new TapListener() {
		@Override
		public void tap(TouchEvent ev) {
			// This runs before the null check, so it happens on every tap whether or not anyone
			// listens.
			_taskManager.touch();
			// A null result from beginInvoke is treated as having no listeners, and the loop is
			// skipped.
			List<TapListener> list = _tapListenerList.beginInvoke();
			if (list != null) {
				// The count is read once before the loop, and indexes zero to len minus one are
				// then called in order, so listeners receive the tap in the order of the returned
				// list.
				int len = list.size();
				for (int i = 0; i < len; i++) {
					// Catching Throwable rather than only Exception keeps errors from stopping
					// dispatch. With three listeners where the second throws, the first and third
					// still get the tap and one log line names the second's class.
					try {
						list.get(i).tap(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.TapListener.tap : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
	};

	/**
	 * Forwards the four touch phases. Each method repeats the tap pattern (touch, beginInvoke,
	 * then a loop with a per-listener catch), and the log message names the phase, so a logged
	 * failure shows which callback threw.
	 */
	private final TouchListener _touchListener = new TouchListener() {
		@Override
		public void touchStart(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> list = _touchListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).touchStart(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchStart : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void touchMove(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> list = _touchListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).touchMove(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchMove : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void touchEnd(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> list = _touchListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).touchEnd(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchEnd : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void touchCancel(TouchEvent ev) {
			_taskManager.touch();
			List<TouchListener> list = _touchListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).touchCancel(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.TouchListener.touchCancel : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
	};

	/**
	 * Context clicks are dispatched exactly like taps, but to the ContextClickListener2
	 * collection.
	 */
	private final ContextClickListener2 _contextClickListener = new ContextClickListener2() {
		@Override
		public void contextClick(TouchEvent ev) {
			_taskManager.touch();
			List<ContextClickListener2> list = _contextClickListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).contextClick(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ContextClickListener.contextClick : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
	};

	/**
	 * Forwards the four long-press phases unchanged to every registered LongPressListener, logging
	 * each listener's failure separately.
	 */
	private final LongPressListener _longPressListener = new LongPressListener() {
		@Override
		public void longPressStart(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> list = _longPressListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).longPressStart(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressStart : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void longPressMove(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> list = _longPressListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).longPressMove(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressMove : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void longPressEnd(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> list = _longPressListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).longPressEnd(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressEnd : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void longPressCancel(TouchEvent ev) {
			_taskManager.touch();
			List<LongPressListener> list = _longPressListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).longPressCancel(ev);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.LongPressListener.longPressCancel : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
	};

	/**
	 * Forwards thirteen viewport callbacks covering scrolling, inertia, zoom, zoom rebound, size
	 * and the changed notices. Callbacks that carry arguments pass them through as received, and
	 * all of them share the same viewport collection.
	 */
	private final ViewportListener _viewportListener = new ViewportListener() {
		@Override
		public void scrollStart() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).scrollStart();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollStart : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void scrollChanging() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).scrollChanging();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollChanging : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void scrollEnd(boolean inertia) {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						// The inertia flag is handed on untouched; this forwarder never reads it.
						list.get(i).scrollEnd(inertia);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollEnd : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void scrollInertiaStart() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).scrollInertiaStart();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollInertiaStart : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void scrollInertiaEnd(boolean complete) {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						// The complete flag is passed as received; the forwarder does not branch
						// on it.
						list.get(i).scrollInertiaEnd(complete);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollInertiaEnd : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void zoomStart() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).zoomStart();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomStart : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void zoomChanging() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).zoomChanging();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomChanging : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void zoomEnd(boolean rebound) {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						// The rebound flag is passed straight through to each listener.
						list.get(i).zoomEnd(rebound);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomEnd : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void zoomReboundStart() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).zoomReboundStart();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomReboundStart : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void zoomReboundEnd(boolean complete) {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).zoomReboundEnd(complete);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomReboundEnd : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void sizeChanged(int width, int height) {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						// Width and height reach each listener exactly as the viewport reported
						// them, with no range check here.
						list.get(i).sizeChanged(width, height);
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.sizeChanged : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void scrollChanged() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).scrollChanged();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.scrollChanged : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
		@Override
		public void zoomChanged() {
			_taskManager.touch();
			List<ViewportListener> list = _viewportListenerList.beginInvoke();
			if (list != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					try {
						list.get(i).zoomChanged();
					}
					catch (Throwable e) {
						CmLog.error(e, "NtInteractiveEventManager.ViewportListener.zoomChanged : %s", list.get(i).getClass().getName());
					}
				}
			}
		}
	};

	/**
	 * The viewport must not be null, because the setter calls dereference it at once. _taskManager
	 * is assigned before any forwarder is registered, so even an event delivered during
	 * registration would find it set.
	 */
	public NtInteractiveEventManager(Viewport viewport) {
		_viewport = viewport;
		_taskManager = CmTaskManager.getInstance();
		// From here on the viewport delivers its events to these forwarders, which fan them out to
		// the collections.
		_viewport.setTapListener(_tapListener);
		_viewport.setTouchListener(_touchListener);
		_viewport.setLongPressListener(_longPressListener);
		_viewport.setViewportListener(_viewportListener);
		_viewport.setContextClickListener(_contextClickListener);
	}

	/**
	 * The collections are emptied first, and then the viewport's listeners are set to null, after
	 * which this manager receives no further events. Listeners added after dispose are stored but
	 * never called, because nothing reinstalls the forwarders.
	 */
	public void dispose() {
		removeAllTapListeners();
		removeAllTouchListeners();
		removeAllLongPressListeners();
		removeAllViewportListeners();
		removeAllContextClickListeners();
		// Null is passed to each setter to detach the forwarder that the constructor installed
		// there.
		_viewport.setTapListener(null);
		_viewport.setTouchListener(null);
		_viewport.setLongPressListener(null);
		_viewport.setViewportListener(null);
		_viewport.setContextClickListener(null);
	}

	/**
	 * Nothing is checked here, so whether a null or duplicate listener is accepted is decided by
	 * UiEventListeners.add.
	 */
	public void addTapListener(TapListener listener) {
		_tapListenerList.add(listener);
	}
	/**
	 * This delegates to UiEventListeners.remove with no checks of its own.
	 */
	public void removeTapListener(TapListener listener) {
		_tapListenerList.remove(listener);
	}
	/**
	 * dispose also calls this, alongside the four other removeAll methods.
	 */
	public void removeAllTapListeners() {
		_tapListenerList.removeAll();
	}
	/**
	 * Touch listeners receive all four touch phases, so one registration covers start, move, end
	 * and cancel.
	 */
	public void addTouchListener(TouchListener listener) {
		_touchListenerList.add(listener);
	}
	public void removeTouchListener(TouchListener listener) {
		_touchListenerList.remove(listener);
	}
	/**
	 * This empties the touch collection but leaves the forwarder on the viewport, so touch events
	 * still trigger the task manager's touch.
	 */
	public void removeAllTouchListeners() {
		_touchListenerList.removeAll();
	}
	/**
	 * Context-click listeners are kept apart from tap listeners, so registering for one kind does
	 * not deliver the other.
	 */
	public void addContextClickListener(ContextClickListener2 listener) {
		_contextClickListenerList.add(listener);
	}
	public void removeContextClickListener(ContextClickListener2 listener) {
		_contextClickListenerList.remove(listener);
	}
	/**
	 * dispose calls this before it detaches the context-click forwarder.
	 */
	public void removeAllContextClickListeners() {
		_contextClickListenerList.removeAll();
	}
	/**
	 * A long-press listener receives start, move, end and cancel through this one registration.
	 */
	public void addLongPressListener(LongPressListener listener) {
		_longPressListenerList.add(listener);
	}
	public void removeLongPressListener(LongPressListener listener) {
		_longPressListenerList.remove(listener);
	}
	/**
	 * Clearing this collection leaves the long-press forwarder installed, so events still arrive
	 * and loop over an empty collection.
	 */
	public void removeAllLongPressListeners() {
		_longPressListenerList.removeAll();
	}
	/**
	 * A viewport listener receives all thirteen forwarded scroll, zoom and size callbacks.
	 */
	public void addViewportListener(ViewportListener listener) {
		_viewportListenerList.add(listener);
	}
	public void removeViewportListener(ViewportListener listener) {
		_viewportListenerList.remove(listener);
	}
	/**
	 * This clears only the viewport collection; the other four kinds keep their listeners.
	 */
	public void removeAllViewportListeners() {
		_viewportListenerList.removeAll();
	}

}
