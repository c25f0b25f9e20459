/*
 * Scrolls the current page while a unit is dragged near the viewport edges. autoScrollingBegan
 * must run first: it sizes the edge zone and the step from dp constants and the top app bar
 * height, and records whether the drag started inside an edge zone. autoScrollingMoved then sets
 * the direction and starts or stops a repeating UiTimer. Each tick runs scrollTimerFired, which
 * shifts the page's viewport offset and notifies the Listener before and after the shift.
 * autoScrollingEnded cancels the timer.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.UiTimer;

/**
 * ユニット編集時に、画面端でコンテンツスクロール
 */
public class NtAutoScroller implements IAutoScrollSupporter {

    //ドラッグによる自動スクロール
    private static final float AUTOSCROLL_INSET = 50;
    private static final float AUTOSCROLL_VELOCITY = 50; // points per second
    private static final long AUTOSCROLL_TIMER_INTERVAL = 300;// msec

    public interface Listener {
        public void willAutoScroll(float viewportAdjustX, float viewportAdjustY);

        public void didAutoScroll(float viewportAdjustX, float viewportAdjustY);
    }

    NtNoteController _noteController;
    boolean _canScroll;
    UiTimer _scrollTimer;
    /**
     * Per-tick scroll in screen pixels on each axis, set to minus _step, zero or plus _step on
     * every move and read by the timer.
     */
    float _dx;
    float _dy;
    float _inset;
    /**
     * Pixels per tick; this stays zero until autoScrollingBegan runs, so no scroll moves anything
     * before then.
     */
    float _step;
    float _topMargin;

    private NtAutoScroller.Listener _listener;


    public NtAutoScroller(NtNoteController nc) {
        _noteController = nc;
        _canScroll = false;
        _scrollTimer = null;
        _dx = 0;
        _dy = 0;
        _inset = 0;
        _step = 0;
        _topMargin = 0;
    }

    @Override
    public void autoScrollingBegan(PointF pt, View view) {
        _inset = CmUtils.dipToPx(AUTOSCROLL_INSET);
        // dipToPx(50) × 300 / 1000: if 50 dp is 100 px, each 300 ms tick moves 30 px, which
        // matches 50 dp per second.
        _step = CmUtils.dipToPx(AUTOSCROLL_VELOCITY) * AUTOSCROLL_TIMER_INTERVAL / 1000;

        // The top zone starts below the app bar. With a 50 px inset and a 120 px bar, any y below
        // 170 px counts as the top edge.
        _topMargin = _noteController.getEditorDelegate().getTopAppBarHeight();

        View viewport = _noteController.getViewport();

        pt = CmUtils.transformPoint(pt, view, viewport);

        // _canScroll is false when the drag starts inside an edge zone, so scrolling waits until
        // the pointer first leaves every zone.
        _canScroll = !((pt.x < _inset) ||
                (pt.x > (viewport.getWidth() - _inset)) ||
                (pt.y < _inset + _topMargin) ||
                (pt.y > (viewport.getHeight() - _inset)));
    }

    @Override
    public void autoScrollingMoved(PointF pt, View view) {
        boolean doScroll = false;

        View viewport = _noteController.getViewport();

        pt = CmUtils.transformPoint(pt, view, viewport);

        if (pt.x < _inset) {
            _dx = -_step;
            doScroll = true;
        } else if (pt.x > (viewport.getWidth() - _inset)) {
            _dx = _step;
            doScroll = true;
        } else {
            _dx = 0;
        }
        if (pt.y < _inset + _topMargin) {
            _dy = -_step;
            doScroll = true;
        } else if (pt.y > (viewport.getHeight() - _inset)) {
            _dy = _step;
            doScroll = true;
        } else {
            _dy = 0;
        }
        // A drag that began at an edge is armed only when a move lands outside every zone, and
        // that move does not start the timer.
        if (!_canScroll) {
            if (!doScroll) {
                _canScroll = true;
            }
        }else {
            if (doScroll) {
                // The timer is created once and reused while the pointer stays in a zone; changes
                // to _dx and _dy take effect on the next tick.
                if (_scrollTimer == null) {
                    _scrollTimer = new UiTimer();
                    _scrollTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            scrollTimerFired();
                        }
                    }, AUTOSCROLL_TIMER_INTERVAL, AUTOSCROLL_TIMER_INTERVAL);
                }
            } else {
                // Leaving all zones stops the timer, so a later entry into a zone creates a fresh
                // one.
                if (_scrollTimer != null) {
                    _scrollTimer.cancel();
                    _scrollTimer = null;
                }
            }
        }
    }

    @Override
    public void autoScrollingEnded() {
        if (_scrollTimer != null) {
            _scrollTimer.cancel();
            _scrollTimer = null;
        }
    }

    void scrollTimerFired() {
        NtCommandManager commandManager = _noteController.getCommandManager();
        // While view-location changes are disabled the tick does nothing, but the timer keeps
        // firing.
        if (!commandManager.isCommandEnabled(NtCommand.CMD_CHANGE_VIEW_LOCATION)) return;

        NtPageController pageController = _noteController.getCurrentPage();

        float shareScale = _noteController.getStage().getZoom();//倍率を考慮しないと、倍率が高くなると早すぎる動きになってしまう

        PointF viewportOffset = new PointF();
        // Dividing by the zoom keeps the on-screen speed constant: at zoom 2, a 30 px step moves
        // the offset by 15.
        float dx = _dx / shareScale;
        float dy = _dy / shareScale;
        viewportOffset.x = pageController.getViewportOffsetX() + dx;
        viewportOffset.y = pageController.getViewportOffsetY() + dy;

        // Listeners receive the adjustment in offset units both before and after setViewportOffset
        // is applied.
        willAutoScroll(dx, dy);

        pageController.setViewportOffset(viewportOffset, false);

        didAutoScroll(dx, dy);
    }

    @Override
    public void setListener(Listener listener) {
        this._listener = listener;
    }

    private void willAutoScroll(float viewportAdjustX, float viewportAdjustY) {
        if (_listener != null) {
            _listener.willAutoScroll(viewportAdjustX, viewportAdjustY);
        }
    }

    private void didAutoScroll(float viewportAdjustX, float viewportAdjustY) {
        if (_listener != null) {
            _listener.didAutoScroll(viewportAdjustX, viewportAdjustY);
        }
    }
}
