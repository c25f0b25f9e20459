/*
 * Turns a View's raw MotionEvent stream into tap, hold, drag, pan and pinch callbacks with a state
 * machine whose current node is held in state. onTouchEvent maps each action to down, move, up,
 * cancel, plus (second finger arrives) or minus (second finger lifts), and the current State
 * returns the next one, so every transition is a return value. One finger starts in _1Tap; enough
 * travel leads to _1Drag, the hold timer to _1Hold, and a second finger to _2Tap, which chooses
 * pan or pinch from how the fingers move. Hold and double-tap timers are posted on the owner
 * View's Handler, so they only run while the view is attached and dispose has not been called.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * アプリケーションでそのまま使えるタッチ ジェスチャ ディスパッチャ.
 */
class AllInOneGesture {
    private static String TAG = "AllInOneGesture";
    
    int holdTimeout = 1000; // hold が作動し始めるまでの時間 (msec)
    
    float dragThreshold = 25; // drag とみなす累積移動距離
    float panThreshold = 100; // pan が固定されるまでの移動距離
    float zoomMinThreshold = 0.99f; // scale がこの値未満のとき pinch が起きる
    float zoomMaxThreshold = 1.01f; // scale がこの値を超えると pinch が起きる
    
    boolean sensitive = true; // false で tap 判定中に dragMove を通知しない
    boolean useHistory = true; // drag のとき過去の最後から current までのイベントを補完する
    
    interface TapListener {
	void tap(TouchEvent evt);
    }
    
    interface HoldListener {
	void holdStart(TouchEvent evt); // タップしたまま放置したとき
	void holdMove(TouchEvent evt);
	void holdCancel(TouchEvent evt);
	void holdEnd(TouchEvent evt);
    }
    
    interface DragListener {
	void dragStart(TouchEvent evt);
	void dragMove(TouchEvent evt);
	void dragEnd(TouchEvent evt);
	void dragCancel(TouchEvent evt);
    }
      
    interface PanListener {
	void panStart(TouchEvent evt);
	void panMove(TouchEvent evt);
	void panEnd(TouchEvent evt);
	void panCancel(TouchEvent evt);
    }
      
    interface PinchListener {
	void pinchStart(TouchEvent evt);
	void pinchMove(TouchEvent evt);
	void pinchEnd(TouchEvent evt);
	void pinchCancel(TouchEvent evt);
	void pinchSingleStart(TouchEvent evt);
	void pinchSingleMove(TouchEvent evt);
	void pinchSingleEnd(TouchEvent evt);
    }
    
    /**
     * The listeners are called without null checks, so every listener that a reachable state calls
     * must be assigned before touches arrive.
     */
    TapListener tapListener;
    HoldListener holdListener;
    DragListener dragListener;
    PanListener panListener;
    PinchListener pinchListener;
    
    /**
     * The base state ignores each event by returning itself, so each state overrides only the
     * events it reacts to; a hold timeout arriving in any state but _1Tap changes nothing.
     */
    static class State {
	State down(MotionEvent ev) { return this; } 
	State move(MotionEvent ev) { return this; } 
	State up(MotionEvent ev) { return this; } 
	State cancel(MotionEvent ev) { return this; } 

	State plus(MotionEvent ev) { return this; } 
	State minus(MotionEvent ev) { return this; } 
	State timeout() { return this; } 
	State setup(MotionEvent ev) { return this; }
    }

    /**
     * Idle state: a new touch clears dragCanceled so one dragCancel can be sent for this gesture,
     * reports dragStart, arms the hold timer and lets _1Tap record the start point.
     */
    private final State _0 = new State() {
	    @Override
	    State down(MotionEvent ev) {
		dragCanceled = false;
		dragListener.dragStart(TouchEvent.WithID.init(ev.getPointerId(0)).update(ev));
		startHoldTimeout();
		return _1Tap.down(ev);
	    }
	};
    
    /**
     * One finger down and not yet classified; prevX and prevY hold the last position and trip the
     * summed path length since the finger went down.
     */
    private final State _1Tap = new State() {
	    private float prevX;
	    private float prevY;
	    private float trip;
	    
	    @Override	
	    State down(MotionEvent ev) {
		prevX = ev.getX();
		prevY = ev.getY();
		trip = 0;
		return this;
	    }
	    
	    @Override
	    State plus(MotionEvent ev) {
		cancelHoldTimeout();
		return _2Tap.plus(ev);
	    }
	    
	    @Override
	    State move(MotionEvent ev) {
		float dx = ev.getX() - prevX;
		float dy = ev.getY() - prevY;
		prevX = ev.getX();
		prevY = ev.getY();
		
		// trip sums path length, not net displacement: moves of 10, 10 and 6 pixels give 26, which
		// reaches the default 25 and hands this same event to _1Drag even if the finger has come
		// back to where it started.
		float dist = (float)Math.sqrt(dx*dx + dy*dy); 
		trip += dist;
		if (trip >= dragThreshold) {
		    cancelHoldTimeout();
		    return _1Drag.move(ev);
		}
		
		 // 閾値未満の移動は全く動いていないとみなす
		
		if (sensitive)
		    dragListener.dragMove(TouchEvent.WithID.update(ev));
		
		return this;
	    }
	    
	    @Override
	    State minus(MotionEvent ev) {
		// Re-bases the last position when the second finger lifts, so the next move does not count
		// the jump between pointers as travel; trip keeps its value.
		prevX = ev.getX();
		prevY = ev.getY();
		return this;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		cancelHoldTimeout();
		TouchEvent.OnMotion out = TouchEvent.MOTION.init(ev);
		// doubleTapped is read before startDoubleTapTimeout sets it, so a first tap reports false
		// and a second tap within doubleTapTimeout of it reports true.
		out.doubleTapped = doubleTapped;
		dragListener.dragEnd(out);
		tapListener.tap(out);
		startDoubleTapTimeout();
		return _0;
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		cancelHoldTimeout();
		dragCancel(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	    
	    @Override
	    State timeout() {
		// The timer carries no MotionEvent, so the hold is reported at the last recorded position.
		TouchEvent.OnPoint evt = new TouchEvent.OnPoint(prevX, prevY);
		dragCancel(evt);
		holdListener.holdStart(evt);
		return _1Hold;
	    }
	};
    
    /**
     * Entered only from _1Tap.timeout; it ignores a second finger, so the hold runs until up or
     * cancel.
     */
    private final State _1Hold = new State() {
	    @Override
	    State move(MotionEvent ev) {
		holdListener.holdMove(TouchEvent.MOTION.init(ev));
		return this;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		holdListener.holdEnd(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		TouchEvent.OnMotion evt = TouchEvent.MOTION.init(ev);
		dragCancel(evt);
		holdListener.holdCancel(evt);
		return _0;
	    }
	};
    
    private boolean dragCanceled = false;
    
    /**
     * Sends dragCancel at most once between two downs, however many paths reach it, for example a
     * timeout in _1Tap followed by cancel in _1Hold.
     */
    void dragCancel(TouchEvent evt) {
	if (!dragCanceled) {
	    dragCanceled = true;
	    dragListener.dragCancel(evt);
	}
    }
    
    private final State _1Drag = new State() {
	    @Override
	    State move(MotionEvent ev) {
		// Replays the batched historical samples oldest first and then the current one, so the
		// listener sees every sampled point instead of one per event.
		if (useHistory) {
		    final int N = ev.getHistorySize();
		    for (int i = 0; i < N; i++)
			dragListener.dragMove(TouchEvent.WithHistory.update(ev, i));
		}
		dragListener.dragMove(TouchEvent.WithID.update(ev));
		return this;
	    }
	    
	    @Override
	    State plus(MotionEvent ev) {
		// A second finger ends the drag as cancelled and restarts classification in _2Tap with
		// both fingers as the new baseline.
		dragListener.dragCancel(TouchEvent.WithID.update(ev));
		return _2Tap.plus(ev);
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		dragListener.dragEnd(TouchEvent.WithID.update(ev));
		return _0;
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		dragCancel(TouchEvent.WithID.update(ev));
		return _0;
	    }
	};
    
    private final State _2Tap = new State() {
	    // Baseline taken when the second finger lands: the position of pointer index 0 and the
	    // distance between the two pointers.
	    private float x0, y0, d0;
	    
	    @Override
	    State plus(MotionEvent ev) {
		x0 = ev.getX();
		y0 = ev.getY();
		
		float dx = ev.getX(1) - ev.getX(0);
		float dy = ev.getY(1) - ev.getY(0);
		d0 = (float)Math.sqrt(dx*dx + dy*dy);
		
		return this;
	    }
	    
	    @Override
	    State move(MotionEvent ev) {
		int metaState = ev.getMetaState();
		
		// Two pointers at exactly the same coordinates are handled as a vertical scroll: each move
		// emits a complete pan start, move and end from two synthetic points 64 pixels apart,
		// shifted by 16 per stage up or down from the change in y, or a complete pinch when Ctrl
		// is held. This runs before the division, so a current distance of zero never reaches d1 /
		// d0.
		if (ev.getX(1) == ev.getX(0) && ev.getY(1) == ev.getY(0)) {
		    final float step = 16; // 縦スクロールのステップ
		    final float span = 32; // 縦スクロールのためのダミースパン
		    
		    float x = ev.getX();
		    float y = ev.getY();
		    
		    float direction = ev.getY() - y0 > 0 ? +1 : -1;
		    if ((metaState & KeyEvent.META_CTRL_ON) == 0) {
			float offset = direction * step;
			panListener.panStart(new TouchEvent.OnTwoPoints(new PointF(x-span, y), new PointF(x+span, y)));
			panListener.panMove(new TouchEvent.OnTwoPoints(new PointF(x-span, offset + y), new PointF(x+span, offset + y)));
			panListener.panEnd(new TouchEvent.OnTwoPoints(new PointF(x-span, offset + offset + y), new PointF(x+span, offset + offset + y)));
		    } else {
			// The synthetic pinch changes the half-width by one pixel per stage: with span 32 and
			// direction +1 it goes 32, 33, 34; with -1 it goes 32, 31, 30.
			float ds = direction + span;
			float dw = direction + ds;
			pinchListener.pinchStart(new TouchEvent.OnTwoPoints(new PointF(x-span, y), new PointF(span+x, y)));
			pinchListener.pinchMove(new TouchEvent.OnTwoPoints(new PointF(x-ds, y), new PointF(ds+x, y)));
			pinchListener.pinchEnd(new TouchEvent.OnTwoPoints(new PointF(x-dw, y), new PointF(x+dw, y)));
		    }
		    
		    // Moving the reference y makes the next direction relative to this event rather than
		    // to where the second finger landed.
		    y0 = y;
		    return this;
		}
		
		float dx = ev.getX() - x0;
		float dy = ev.getY() - y0;
		
		float length = (float)Math.sqrt(dx*dx + dy*dy);
		// Travel is checked before spread, so pan wins when both change: pointer 0 moving 25
		// pixels from the baseline starts a pan even if the spread also changed.
		if (length >= dragThreshold) {
		    TouchEvent.OnMotion out = TouchEvent.MOTION.init(ev);
		    dragCancel(out);
		    panListener.panStart(out);
		    return _2Pan.setup(ev);
		}
		
		dx = ev.getX(1) - ev.getX(0);
		dy = ev.getY(1) - ev.getY(0);
		
		float d1 = (float)Math.sqrt(dx*dx + dy*dy);
		
		// Example: fingers 200 apart at plus and 203 now give 1.015, above 1.01, so a pinch
		// starts; 201 gives 1.005 and the state stays. If d0 was 0 and the fingers have since
		// separated, the quotient is infinity and a pinch starts.
		float scale = d1 / d0;
		if (scale < zoomMinThreshold || zoomMaxThreshold < scale) {
		    TouchEvent.OnMotion out = TouchEvent.MOTION.init(ev);
		    dragCancel(out);
		    pinchListener.pinchStart(out);
		    return _2Pinch.setup(ev);
		}
		
		return this;
	    }
	    
	    @Override
	    State minus(MotionEvent ev) {
		// With the gesture still unclassified, lifting, ending or cancelling falls back to
		// one-finger handling; up therefore reports dragEnd and tap as in _1Tap.
		return _1Tap.minus(ev);
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		return _1Tap.up(ev);
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		return _1Tap.cancel(ev);
	    }
	};
    
    /**
     * Two-finger pan that can still turn into a pinch; its baseline comes from the event that
     * started the pan.
     */
    private final State _2Pan = new State() {
	    private float x0, y0, d0;
	    
	    @Override
	    State setup(MotionEvent ev) {
		x0 = ev.getX();
		y0 = ev.getY();
		
		float dx = ev.getX(1) - ev.getX(0);
		float dy = ev.getY(1) - ev.getY(0);
		d0 = (float)Math.sqrt(dx*dx + dy*dy);
		
		return this;
	    }
	    
	    @Override
	    State move(MotionEvent ev) {
		float dx = ev.getX() - x0;
		float dy = ev.getY() - y0;
		
		float length = (float)Math.sqrt(dx*dx + dy*dy);
		// Once pointer 0 travels panThreshold (100 by default) from the baseline, the pan is
		// locked in _2PanFixed and spread changes no longer switch to a pinch.
		if (length >= panThreshold) {
		    return _2PanFixed.move(ev);
		}
		
		dx = ev.getX(1) - ev.getX(0);
		dy = ev.getY(1) - ev.getY(0);

		float d1 = (float)Math.sqrt(dx*dx + dy*dy);
		float scale = d1 / d0;
		
		TouchEvent.OnMotion out = TouchEvent.MOTION.init(ev);
		// Spread is compared with the distance at the start of the pan, not at the previous move.
		if (scale < zoomMinThreshold || zoomMaxThreshold < scale) {
		    panListener.panCancel(out);
		    pinchListener.pinchStart(out);
		    return _2Pinch.setup(ev);
		}
		
		panListener.panMove(out);
		return this;
	    }
	    
	    @Override
	    State minus(MotionEvent ev) {
		// Lifting one finger continues the same pan in _1Pan without any callback.
		return _1Pan;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		return _1Pan.up(ev);
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		panListener.panCancel(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	};
    
    private final State _2PanFixed = new State() {
	    @Override
	    State move(MotionEvent ev) {
		panListener.panMove(TouchEvent.MOTION.init(ev));
		return this;
	    }
	    
	    @Override
	    State minus(MotionEvent ev) {
		return _1Pan;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		return _1Pan.up(ev);
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		return _1Pan.cancel(ev);
	    }
	};
    
    /**
     * One finger left in a pan; a returning second finger goes to _2PanFixed, never back to pinch
     * detection.
     */
    private final State _1Pan = new State() {
	    @Override
	    State plus(MotionEvent ev) {
		return _2PanFixed;
	    }
	    
	    @Override
	    State move(MotionEvent ev) {
		panListener.panMove(TouchEvent.MOTION.init(ev));
		return this;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		panListener.panEnd(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		panListener.panCancel(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	};
    
    private final State _2Pinch = new State() {
	    @Override
	    State move(MotionEvent ev) {
		pinchListener.pinchMove(TouchEvent.MOTION.init(ev));
		return this;
	    }
	    
	    @Override
	    State minus(MotionEvent ev) {
		// pinchSingleStart marks one finger lifted and pinchSingleEnd in _1Pinch marks it
		// returned; pinchEnd comes only when the last finger leaves.
		pinchListener.pinchSingleStart(TouchEvent.MOTION.init(ev));
		return _1Pinch;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		return _1Pinch.up(ev);
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		return _1Pinch.cancel(ev);
	    }
	    
	    @Override
	    State setup(MotionEvent ev) {
		return this;
	    }
	};
    
    private final State _1Pinch = new State() {
	    @Override
	    State plus(MotionEvent ev) {
		pinchListener.pinchSingleEnd(TouchEvent.MOTION.init(ev));
		return _2Pinch;
	    }
	    
	    @Override
	    State move(MotionEvent ev) {
		pinchListener.pinchSingleMove(TouchEvent.MOTION.init(ev));
		return this;
	    }
	    
	    @Override
	    State up(MotionEvent ev) {
		pinchListener.pinchEnd(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	    
	    @Override
	    State cancel(MotionEvent ev) {
		pinchListener.pinchCancel(TouchEvent.MOTION.init(ev));
		return _0;
	    }
	};
    
    AllInOneGesture(View owner) {
	this.owner = owner;
    }
    
    public void dispose() {
	owner = null;
    }
    
    /**
     * Posted on the owner's Handler. cancel only clears the back reference, so a job already
     * queued still runs but does nothing; a firing job also clears holdTimeoutJob through
     * cancelHoldTimeout.
     */
    static class HoldTimeoutJob implements Runnable {
	private AllInOneGesture gesture;
	
	HoldTimeoutJob(AllInOneGesture gesture) {
	    this.gesture = gesture;
	}
	
	@Override
	public void run() {
	    if (gesture != null) {
		gesture.fireHoldTimeout();
		gesture.cancelHoldTimeout();
		gesture = null;
	    }
	}
	
	void cancel() {
	    gesture = null;
	}
    }
    
    /**
     * The timeout is delivered to whatever state is current; only _1Tap acts on it.
     */
    private void fireHoldTimeout() {
	// ダウンしてから holdTimeout ミリ秒経過したら発火
	state = state.timeout();
    }
    
    /**
     * Supplies the Handler for both timers; null after dispose, after which no new timer is armed.
     */
    private View owner;
    
    private HoldTimeoutJob holdTimeoutJob;
    
    private void startHoldTimeout() {
	// getHandler returns null while the view is not attached; then no timer is armed and no hold
	// can start.
	if (owner != null) {
	    Handler h = owner.getHandler();
	    if (h != null) {
		// Disarms any earlier job first so only the newest timer can fire.
		cancelHoldTimeout();
		holdTimeoutJob = new HoldTimeoutJob(this);
		h.postDelayed(holdTimeoutJob, holdTimeout);
	    }
	}
    }
    
    private void cancelHoldTimeout() {
	if (holdTimeoutJob != null) {
	    holdTimeoutJob.cancel();
	    holdTimeoutJob = null;
	}
    }
    
    /**
     * Same pattern as HoldTimeoutJob: when it fires it clears doubleTapped, ending the window in
     * which the next tap counts as a double tap.
     */
    static class DoubleTapTimeoutJob implements Runnable {
	private AllInOneGesture gesture;
	
	DoubleTapTimeoutJob(AllInOneGesture gesture) {
	    this.gesture = gesture;
	}
	
	@Override
	public void run() {
	    if (gesture != null) {
		gesture.fireDoubleTapTimeout();
		gesture.cancelDoubleTapTimeout();
		gesture = null;
	    }
	}
	
	void cancel() {
	    gesture = null;
	}
    }
    
    /**
     * Defaults to the platform's double-tap interval in milliseconds.
     */
    int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    boolean doubleTapped = false; // tap されたとき TouchEvent.OnMotion で渡す
    
    private DoubleTapTimeoutJob doubleTapTimeoutJob;
    
    private void fireDoubleTapTimeout() {
	doubleTapped = false;
    }
    
    private void startDoubleTapTimeout() {
	if (owner != null) {
	    Handler h = owner.getHandler();
	    if (h != null) {
		// doubleTapped is set only when a timer can be armed to clear it again; without a Handler
		// it keeps its current value.
		doubleTapped = true;
		cancelDoubleTapTimeout();
		doubleTapTimeoutJob = new DoubleTapTimeoutJob(this);
		h.postDelayed(doubleTapTimeoutJob, doubleTapTimeout);
	    }
	}
    }
    
    private void cancelDoubleTapTimeout() {
	if (doubleTapTimeoutJob != null) {
	    doubleTapTimeoutJob.cancel();
	    doubleTapTimeoutJob = null;
	}
    }
    
    /**
     * Starts idle and is replaced on every dispatched event and on the hold timeout.
     */
    private State state = _0;
    
    /**
     * Always returns true so the view keeps receiving the rest of the gesture, including actions
     * that are only logged.
     */
    public boolean onTouchEvent(MotionEvent ev) {
	switch (ev.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
	// Mouse button press and release take the same paths as a finger going down and up.
	case MotionEvent.ACTION_BUTTON_PRESS:
	    state = state.down(ev);
	    return true;
	case MotionEvent.ACTION_MOVE:
	    state = state.move(ev);
	    return true;
	case MotionEvent.ACTION_UP:
	case MotionEvent.ACTION_BUTTON_RELEASE:
	    state = state.up(ev);
	    return true;
	case MotionEvent.ACTION_CANCEL:
	    state = state.cancel(ev);
	    return true;
	case MotionEvent.ACTION_POINTER_DOWN:
	    // On POINTER_DOWN the count includes the new pointer and on POINTER_UP the leaving one, so
	    // 2 means a change between one and two fingers; a third finger is logged and ignored.
	    if (ev.getPointerCount() == 2) {
		state = state.plus(ev);
	    } else {
		Log.w(TAG, "ev=" + ev + " count=" + ev.getPointerCount());
	    }
	    return true;
	case MotionEvent.ACTION_POINTER_UP:
	    if (ev.getPointerCount() == 2) {
		state = state.minus(ev);
	    } else {
		Log.w(TAG, "ev=" + ev + " count=" + ev.getPointerCount());
	    }
	    return true;
	default:
	    Log.w(TAG, "UNKNOWN ev=" + ev);
	    return true;
	}
    }
}
