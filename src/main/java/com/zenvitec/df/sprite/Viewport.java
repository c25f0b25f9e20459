/*
 * Hosts a main layer and up to two overlay layers as stacked child views, and turns touch,
 * mouse-button and scroll-wheel input into pan, pinch, tap, hold, drag and context-click handling.
 * Pan and pinch move one shared scrollTranslate offset and the stage zoom; when a gesture ends,
 * the code tries in order a page turn, a rebound into the allowed range (computed by align) and an
 * inertia scroll, each queued as a 200 ms Tween on the shared tweener. A loop thread, started when
 * a main layer is set, calls tick about every 33 ms; tick advances the main layer, runs queued
 * repaint callbacks and steps the tweener. A monitor thread, started when an overlay is set, polls
 * the overlays on the same period. Each change to scrollTranslate invalidates the cached viewport
 * matrix and its inverse, which are rebuilt lazily under the instance lock for coordinate
 * conversion; stopThread or dispose ends both threads.
 */
package com.zenvitec.df.sprite;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointUtils;

import java.util.ArrayList;

//*****************************************************************************
/**
 * ビューポートを実装するためのビューです。
 */
public class Viewport extends ViewGroup
{
    /** ループの待ち時間(ミリ秒) */
    private static final long TIMEOUT = 33L;

    //*****************************************************************************
    /**
     * {@link Viewport} のメインループ
     */
    static class TickRunnable implements Runnable
    {
        /**
         * Target of every tick call; it is set to null once run returns, so the finished thread no
         * longer holds the Viewport.
         */
        Viewport viewport;
        
        /**
         * Read once per pass; after stop() the loop still completes the tick and sleep it is in
         * before it exits.
         */
        boolean loop = true;
        
        /**
         * Binds the runnable to one viewport; startLoop creates a new instance each time it starts
         * a thread.
         */
        TickRunnable(Viewport vp) 
        {
            viewport = vp;
        }

        @Override
        public void run() 
        {
            // Each pass runs one tick and then sleeps TIMEOUT, so the real period is 33 ms plus
            // however long tick takes.
            while (loop)
            {
                // メイン処理
                viewport.tick();
                
                // 一定間隔で待つ
                try
                {
                    // An interrupt does not end the loop; only stop() clearing the flag does.
                    Thread.sleep(TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    // After the stack trace is printed, the loop goes on to its next pass.
                    e.printStackTrace();
                }
            }
            
            // leak対象を解放
            viewport = null;
        }
        
        /** ループを終了させます */
        public void stop()
        {
            // Called by stopThread, which also drops the viewport's reference to this runnable.
            loop = false;
        }
    }

    /** メインのループ */
    private TickRunnable loop;
    
    //-------------------------------------------------------------------------
    // 番号
    
    /** viewportID:vidの連番 */
    private static int vid = 0;
    
    //-------------------------------------------------------------------------
    // レイヤ
    
    /** メインのレイヤ */
    private Layer mainLayer;
    
    /** オーバーレイのレイヤ */
    private Layer overlay;
    
    /** 2番目のオーバーレイのレイヤ */
    private Layer overlay2;
    
    //-------------------------------------------------------------------------
    
    /**
     * スクロールの移動量
     * (クライアント位置からコンテント位置へのオフセット)
     */
    private PointF scrollTranslate = new PointF();

    /** パンに使う指の数 */
    private int numberOfTouchesPanGesture = 2;        // scroll with multi finger

    /** 縮小の限界スケール */
    private float minZoomScale = 0.1f;

    /** 拡大の限界スケール */
    private float maxZoomScale = 10.0f;

    /** アニメーション用の {@link Tweener} */
    private Tweener tweener = new Tweener();

    /** スクロールの向きをロックする {@link DirectionalLock} */
    private DirectionalLock dirLock = new DirectionalLock();
    
    /** スクロール範囲のマージン(単位:pixel) */
    private RectF margin = new RectF(0, 0, 0, 0);
    
    /** パン・ピンチ中にスクリーンショットを使うか */
    public boolean useScreenShotPanPinch = true;
    
    /** ターンオーバーが有効か */
    private boolean enabledTurnOver = true;

    //-------------------------------------------------------------------------

	/** ビューポート行列 */
	private Matrix matrix = new Matrix();

	/** ビューポート行列の逆行列 */
	private Matrix inverseMatrix = new Matrix();

	//-------------------------------------------------------------------------

	/** {@link AllInOneGesture} */
	private AllInOneGesture gesture;

    //==========================================
    // drag に対するユーザー定義コール

    /**
     * ドラッグを {@link TouchListener} へ渡す
     */
    private AllInOneGesture.DragListener _GESTURE_DRAG = new AllInOneGesture.DragListener()
    {
        // Forwards straight to touchListener, which the setters keep non-null by replacing null
        // with TouchListener.Nil.
        @Override
        public void dragStart(TouchEvent event)
        {
            // Reached through _GESTURE_DRAG_PAN only for plain single-pointer drags while the pan
            // finger count is above 1.
            touchListener.touchStart(event);
        }

        @Override
        public void dragMove(TouchEvent event)
        {
            touchListener.touchMove(event);
        }

        @Override
        public void dragEnd(TouchEvent event)
        {
            touchListener.touchEnd(event);
        }

        @Override
        public void dragCancel(TouchEvent event)
        {
            touchListener.touchCancel(event);
        }
    };

    // パン・ピンチを無効にした時に使う空のリスナ
    private static final AllInOneGesture.PanListener PAN_EMPTY = new AllInOneGesture.PanListener()
    {
        // Installed by setPanEnabled(false); isPanEnabled tests identity against this exact
        // instance.
        @Override
        public void panStart(TouchEvent event)
        {
        }
        @Override
        public void panMove(TouchEvent event)
        {
        }

        @Override
        public void panEnd(TouchEvent event)
        {
        }
        
        @Override
        public void panCancel(TouchEvent event)
        {
        }
    };

    /**
     * Installed by setPinchEnabled(false); isPinchEnabled tests identity against this exact
     * instance, so the pinch handlers are skipped entirely.
     */
    private static final AllInOneGesture.PinchListener PINCH_EMPTY = new AllInOneGesture.PinchListener()
    {
        @Override
        public void pinchStart(TouchEvent event)
        {
        }

        @Override
        public void pinchMove(TouchEvent event)
        {
        }

        @Override
        public void pinchEnd(TouchEvent event)
        {
        }
        
        @Override
        public void pinchCancel(TouchEvent event)
        {
        }
        
        @Override
        public void pinchSingleStart(TouchEvent event)
        {
            
        }
        
        @Override
        public void pinchSingleMove(TouchEvent event)
        {
            
        }
        
        @Override
        public void pinchSingleEnd(TouchEvent event)
        {
            
        }
    };

    /**
     * ページターンのための状態
     */
    private Glimpse glimpse;
    /**
     * Asked for a page turn at the end of a pan when enabledTurnOver is true; null turns the
     * feature off.
     */
    private TurnOverMediator turnOver;

    /**
     * Two pointers are tracked by id: the first drives scrolling, and the velocity of whichever
     * pointer moved last feeds inertia.
     */
    private AllInOneGesture.PanListener _GESTURE_PAN = new AllInOneGesture.PanListener()
    {
        // Pointer ids taken from indices 0 and 1 at pan start; later events are matched against
        // them by id, not by index.
        private int idA,idB;
        // One velocity tracker per pointer; panEnd picks the tracker with the later last time.
        private Velocity vA = new Velocity(3);
        private Velocity vB = new Velocity(3);
        // Stays false unless panMove runs, so a pan that ends without moving gets zero velocity
        // and no inertia.
        private boolean moved;
        
        @Override
        public void panStart(TouchEvent e)
        {
            moved = false;
            
            int count = e.getPointerCount();
            
            // The first pointer always becomes idA and is the only pointer whose position moves
            // the content.
            int id = e.getPointerId(0);
            PointF tI = e.getPointer(id);
            idA = id;
            vA.start(tI.x, tI.y, e.getEventTime());

            // With a single pointer, idB and vB keep whatever they held from an earlier pan.
            if (1 < count)
            {
                id = e.getPointerId(1);
                PointF tJ = e.getPointer(id);
                idB = id;
                vB.start(tJ.x, tJ.y, e.getEventTime());
            }
            
            // The direction lock starts from the first pointer and the current offset; panMove
            // reads the locked position back from dirLock.x and dirLock.y as the new
            // scrollTranslate.
            dirLock.begin(tI.x, tI.y, scrollTranslate);

            // While the pan runs, the main layer is asked for a screenshot; each end path calls
            // endScreenShot, either at once or in an animation's end handler.
            if (useScreenShotPanPinch)
            {
                if (mainLayer != null) mainLayer.beginScreenShot();
            }
            
            // A new Glimpse is attached as the main layer's over renderer for every pan; it is
            // removed on cancel, on an end with no animation, or after the end animation.
            if (enabledTurnOver && turnOver != null)
            {
                // ここで開始
                glimpse = new Glimpse(turnOver);
                mainLayer.setOverRenderer(glimpse);
            }
            
            // Sent after the screenshot and the glimpse are set up, so the listener sees the pan
            // state already in place.
            viewportListener.scrollStart();
        }
        
        @Override
        public void panMove(TouchEvent e)
        {
            moved = true;
            
            PointF tI = null;
            long eventTime = e.getEventTime();
            
            // With one pointer, only idA scrolls. If the remaining pointer is idB, its velocity is
            // still updated but tI is set to null, so after the first finger of a two-finger pan
            // lifts, the content stops moving.
            if (1 == e.getPointerCount())
            {
                int id = e.getPointerId(0);
                tI = e.getPointer(id);
                if (id == idA) vA.move(tI.x, tI.y, eventTime);
                else
                {
                    if (id == idB) vB.move(tI.x, tI.y, eventTime);
                    tI = null;
                }
            }
            else
            {
                // With two or more pointers, idA still drives scrolling; getPointer can return
                // null for an id that is no longer down, and both calls are null-checked.
                tI = e.getPointer(idA);
                if (tI != null) vA.move(tI.x, tI.y, eventTime);

                PointF pt = e.getPointer(idB);
                if (pt != null) vB.move(pt.x, pt.y, eventTime);
            }
                
            // The listener is only told of a change when a driving point existed. The NaN check
            // matters because setScrollTranslate throws an Error on NaN.
            if (tI != null)
            {
                dirLock.move(tI.x, tI.y);
                if (!Float.isNaN(dirLock.x) && !Float.isNaN(dirLock.y)) setScrollTranslate(dirLock.x, dirLock.y);
                
                viewportListener.scrollChanging();
            }
        }
        
        @Override
        public void panEnd(TouchEvent e)
        {
            long eventTime = e.getEventTime();

            // The tracker whose id matches the last remaining pointer receives the end sample; a
            // pointer matching neither id is ignored.
            if (1 == e.getPointerCount())
            {
                int id = e.getPointerId(0);
                PointF tI = e.getPointer(id);
                if (id ==idA) vA.end(tI.x, tI.y, eventTime);
                else if (id ==idB) vB.end(tI.x, tI.y, eventTime);
            }
            else
            {
                PointF ptA = e.getPointer(idA);
                PointF ptB = e.getPointer(idB);
                // With two or more pointers at the end, both tracked ids are dereferenced without
                // a null check.
                vA.end(ptA.x, ptA.y, eventTime);
                vB.end(ptB.x, ptB.y, eventTime);
            }
            
            // On equal last times vB wins. For example, if both trackers stopped at the same event
            // time, vB's value is used.
            Velocity velocity = (vA.getLastTime() > vB.getLastTime()) ? vA : vB;
            PointF v = velocity.value;
            
            // v is the tracker's own value object, so this zeroing also changes the stored
            // velocity.
            if (!moved) v.set(0, 0);
            
            // まずターンオーバーを試し、駄目ならリバウンド、慣性スクロールの順
            Glimpse.Required req = turnOverPage();
            // A non-null request means a turn tween is already queued; scrollEnd(true) tells the
            // listener an animation follows, and the turn reports no inertia events of its own.
            if (req != null)
            {
                viewportListener.scrollEnd(true);
                turnOver.turnOverStart(req.next);
                // すべて turnOverEndを待って後始末される
            }
            else if (panScrollRebound())
            {
                // Rebound and inertia both report scrollInertiaStart; both end handlers later
                // report scrollInertiaEnd with the canceled flag.
                viewportListener.scrollEnd(true);
                viewportListener.scrollInertiaStart();
            }
            else if (decelerate(v))
            {
                viewportListener.scrollEnd(true);
                viewportListener.scrollInertiaStart();
            }
            else
            {
                // Nothing animates on this path, so the screenshot and the glimpse are released at
                // once and scrollEnd(false) reports that no animation follows.
                if (mainLayer != null) mainLayer.endScreenShot();

                if (glimpse != null)
                {
                    mainLayer.setOverRenderer(null);
                    glimpse = null;
                }
                
                viewportListener.scrollEnd(false);
            }
        }

        @Override
        public void panCancel(TouchEvent e)
        {
            // Cancel always releases everything immediately and never tries a turn, rebound or
            // inertia.
            if (mainLayer != null) mainLayer.endScreenShot();
            
            if (glimpse != null)
            {
                mainLayer.setOverRenderer(null);
                glimpse = null;
            }
            viewportListener.scrollEnd(false);
        }
    };

    /**
     * Keeps the previous pointer positions and computes each zoom or translate step from the
     * difference since the last event.
     */
    private AllInOneGesture.PinchListener _GESTURE_PINCH = new AllInOneGesture.PinchListener()
    {
        // Ids and positions are captured at pinch start and refreshed by pinchSingleEnd whenever
        // the pinch returns to two pointers.
        private int idA,idB;
        private PointF prevA,prevB;
        private PinchSolver.ScaleTranslate st1 = new PinchSolver.ScaleTranslate();
        private PinchSolver.ScaleTranslate st2 = new PinchSolver.ScaleTranslate();
        private PointF prevPos;
        
        @Override
        public void pinchStart(TouchEvent e)
        {
            // Any running rebound, inertia or turn tween is cancelled, so it no longer writes
            // scrollTranslate or zoom under the fingers.
            tweener.cancel();
            
            Stage stage = getStage();
            // Without a stage, no ids are recorded and pinchMove also returns early.
            if (stage == null) return;

            // Assumes at least two pointers are present at pinch start.
            idA = e.getPointerId(0);
            idB = e.getPointerId(1);
            prevA = e.getPointer(idA);
            prevB = e.getPointer(idB);

            if (useScreenShotPanPinch)
            {
	            if (mainLayer != null) mainLayer.beginScreenShot();
            }
            
            viewportListener.zoomStart();
        }

        @Override
        public void pinchMove(TouchEvent e)
        {
            Stage stage = getStage();
            if (stage == null) return;

            PointF tA = e.getPointer(idA);
            if (tA == null) return;

            PointF tB = e.getPointer(idB);
            if (tB == null) return;
            
            PinchSolver s = PinchSolver.getInstance();
            // A positive result is handled as a parallel two-finger drag: translation by the
            // average finger movement with zoom unchanged. Otherwise the solver returns a new
            // scale and offset. For example, finger moves of (+10,0) and (+20,0) give a delta of
            // (15,0).
            float distance = s.detect(tA, tB, prevA, prevB);
            if (0 < distance) 
            {
                // 2点の移動量の平均で平行移動
                PointF delta = Geometry.div(Geometry.plus(Geometry.minus(tA, prevA), Geometry.minus(tB, prevB)), 2);
                
                // The averaged delta is added to the current offset, and the NaN check guards
                // setScrollTranslate's Error.
                PointF translate = Geometry.plus(scrollTranslate, delta);
                if (!Float.isNaN(translate.x) && !Float.isNaN(translate.y)) setScrollTranslate(translate.x, translate.y);
            }
            else
            {
                // st1 is filled with the current zoom and offset, so solve produces st2 as the
                // state after this incremental step.
                st1.scale = stage.getZoom();
                st1.tx = scrollTranslate.x;
                st1.ty = scrollTranslate.y;

                // scale translate
                s.solve(st2, tA, tB, prevA, prevB, st1);

                // The zoom is not clamped here; minZoomScale and maxZoomScale only apply at
                // pinchEnd through the rebound.
                stage.setZoom(st2.scale);
                
                // NaN でなければ移動量を反映
                if (!Float.isNaN(st2.tx) && !Float.isNaN(st2.ty)) setScrollTranslate(st2.tx, st2.ty);
            }

            // Updated after every move, so each event is measured against the previous event
            // rather than the pinch start.
            prevA = tA;
            prevB = tB;

            // change-notify
            viewportListener.zoomChanging();
        }

        @Override
        public void pinchEnd(TouchEvent e)
        {
            // 範囲外なら戻す
            PointF center = Geometry.div(Geometry.plus(prevA, prevB), 2);
            // The rebound pivots on the midpoint of the last recorded positions. For example,
            // prevA (100,200) and prevB (300,200) give a center of (200,200).
            if (pinchZoomRebound(center))
            {
                // zoomEnd(true) tells the listener an animation follows; zoomReboundEnd comes
                // later from onEndOfPinchZoomRebound.
                viewportListener.zoomEnd(true);
                viewportListener.zoomReboundStart();
            }
            else
            {
                // Zoom and offset are already in range, so the screenshot is released here.
                if (mainLayer != null) mainLayer.endScreenShot();

                viewportListener.zoomEnd(false);
            }
        }
        
        @Override
        public void pinchCancel(TouchEvent e)
        {
            if (mainLayer != null) mainLayer.endScreenShot();
            
            viewportListener.zoomEnd(false);
        }
        
        // Clears the anchor, so the first single-pointer move only records a position and moves
        // nothing.
        @Override
        public void pinchSingleStart(TouchEvent event)
        {
            prevPos = null;
        }
        
        @Override
        public void pinchSingleMove(TouchEvent event)
        {
            // While one pointer remains in a pinch, it pans by its own movement but reports
            // zoomChanging. For example, moving from (50,50) to (60,45) adds (10,-5) to
            // scrollTranslate.
            float x = event.getX();
            float y = event.getY();
            
            if (prevPos == null)
            {
                prevPos = new PointF(x, y);
            }
            else
            {
                float tx = scrollTranslate.x + (x - prevPos.x);
                float ty = scrollTranslate.y + (y - prevPos.y);

                if (!Float.isNaN(tx) && !Float.isNaN(ty))
                {
                    setScrollTranslate(tx, ty);
                }
                
                // change-notify
                viewportListener.zoomChanging();

                // The anchor is updated in place, so the next move is again measured against this
                // event.
                prevPos.set(x,y);
            }
        }
        
        @Override
        public void pinchSingleEnd(TouchEvent event)
        {
            // Captures both pointers again when a second finger returns, so the next pinchMove
            // starts from current positions rather than from positions before the single-pointer
            // phase; this assumes two pointers are present.
            idA = event.getPointerId(0);
            idB = event.getPointerId(1);
            prevA = event.getPointer(idA);
            prevB = event.getPointer(idB);
        }
    };

    //==========================================
    // タップイベント まとめ

    private final AllInOneGesture.TapListener _GESTURE_TAP = new AllInOneGesture.TapListener()
    {
        // Forwards to tapListener, which the setter keeps non-null.
        @Override
        public void tap(TouchEvent e)
        {
            tapListener.tap(e);
        }
    };

    // 1本指パンでなければ、右ボタンのドラッグのみパンとみなし、それ以外はドラッグとして渡す。右クリックも扱う。

    private final AllInOneGesture.DragListener _GESTURE_DRAG_PAN = new AllInOneGesture.DragListener()
    {
        // Set only when a drag starts with the secondary button alone; end and cancel then route
        // to the pan handler and clear it.
        boolean _buttonSecondary = false;
        // Start point of a secondary-button drag, used to measure how far the pointer has moved.
        PointF _tempMoveStartPos = new PointF();
        // Stays true until the pointer moves more than 9 dp from the start; if it is still true at
        // dragEnd, a context click fires after the pan ends.
        boolean _contextClick = false;


        public void dragStart(TouchEvent e)
        {
            tweener.cancel();

            // With a pan finger count above 1, single-pointer drags go to the user's drag handler
            // unless only the secondary button is held; with a count of 1 or less, every drag
            // pans.
            if (numberOfTouchesPanGesture > 1)
            {
                // An equality test, so the secondary button combined with any other button counts
                // as a normal drag.
                if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY)
                {
                    _buttonSecondary = true;
                    _contextClick = true;
                    PointUtils.set(_tempMoveStartPos, e.getPoint());
                    // Goes through gesture.panListener, so while pan is disabled, PAN_EMPTY
                    // swallows the right-button pan.
                    gesture.panListener.panStart(e);
                }
                else
                {
                    _GESTURE_DRAG.dragStart(e);
                }
            }
            else
            {
                gesture.panListener.panStart(e);
            }
        }

        public void dragMove(TouchEvent e)
        {
            if (numberOfTouchesPanGesture > 1)
            {
                // dragMove tests the button state of each event, while dragEnd and dragCancel rely
                // on the flag set at dragStart.
                if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY)
                {
                    float dx = e.getX() - _tempMoveStartPos.x;
                    float dy = e.getY() - _tempMoveStartPos.y;
                    // Straight-line distance from the start point. For example, dx=6 and dy=8 give
                    // dR=10 px, which cancels the click only if 9 dp converts to less than 10 px
                    // on the device.
                    float dR = (float) Math.sqrt((dx * dx) + (dy * dy));
                    if (dR > CmUtils.dipToPx(9.0f)) _contextClick = false;
                    gesture.panListener.panMove(e);
                }
                else
                {
                    _GESTURE_DRAG.dragMove(e);
                }
            }
            else
            {
                gesture.panListener.panMove(e);
            }
        }

        public void dragEnd(TouchEvent e)
        {
            if (numberOfTouchesPanGesture > 1)
            {
                if (_buttonSecondary)
                {
                    // The pan ends first, so its scrollEnd notifications come before the context
                    // click.
                    gesture.panListener.panEnd(e);
                    if (_contextClick)
                    {
                        contextClickListener.contextClick(e);
                    }
                    _buttonSecondary = false;
                }
                else
                {
                    _GESTURE_DRAG.dragEnd(e);
                }
            }
            else
            {
                gesture.panListener.panEnd(e);
            }
        }

        public void dragCancel(TouchEvent e)
        {
            if (numberOfTouchesPanGesture > 1)
            {
                if (_buttonSecondary)
                {
                    gesture.panListener.panCancel(e);
                    _buttonSecondary = false;
                }
                else
                {
                    _GESTURE_DRAG.dragCancel(e);
                }
            }
            else
            {
                gesture.panListener.panCancel(e);
            }
        }
    };

    /**
     * Each hold phase maps one-to-one onto longPressListener, which the setter keeps non-null.
     */
    private final AllInOneGesture.HoldListener _GESTURE_HOLD = new AllInOneGesture.HoldListener()
    {
        @Override
        public void holdStart(TouchEvent ev)
        {
            longPressListener.longPressStart(ev);
        }

        @Override
        public void holdMove(TouchEvent ev)
        {
            longPressListener.longPressMove(ev);
        }

        @Override
        public void holdEnd(TouchEvent ev)
        {
            longPressListener.longPressEnd(ev);
        }

        @Override
        public void holdCancel(TouchEvent ev)
        {
            longPressListener.longPressCancel(ev);
        }
    };

    //-------------------------------------------------------------------------
    // interface listeners まとめ

    /**
     * ユーザー定義 タップを処理するリスナー (設定しなくてもOK)
     */
    private TapListener tapListener = TapListener.Nil;
    
    /**
     * ユーザー定義 タッチを処理するリスナー (設定しなくてもOK)
     */
    private TouchListener touchListener = TouchListener.Nil;

    /**
     * ユーザー定義 ロングタップを処理するリスナー (設定しなくてもOK)
     */
    private LongPressListener longPressListener = LongPressListener.Nil;
    
    /**
     * ユーザー定義 ビューポートイベントを処理するリスナー (設定しなくてもOK)
     */
    private ViewportListener viewportListener = ViewportListener.Nil;

    /**
     * Starts as ContextClickListener2.Nil; the setter maps null back to Nil, so the drag router
     * calls it without a null check.
     */
    private ContextClickListener2 contextClickListener = ContextClickListener2.Nil;
    
    //-------------------------------------------------------------------------
    // constractures
    
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public Viewport(Context context)
    {
        // Every constructor runs setup after the superclass constructor, so the gesture and its
        // listeners exist before any input arrives.
        super(context);
        setup(context);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 設定値
     */
    public Viewport(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 設定値
     * @param defStyle 設定値
     */
    public Viewport(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup(context);
    }

    //-------------------------------------------------------------------------
    
    /**
     * 破棄します
     */
    public void dispose()
    {
        // Each existing layer is removed and disposed; overlay2 is disposed and dropped. The
        // listeners then go back to Nil so late posted callbacks reach no user code, and finally
        // both threads are stopped.
        if (mainLayer != null)
        {
            removeLayer(mainLayer);
            mainLayer.dispose();
            mainLayer = null;
        }
        
        if (overlay != null)
        {
            removeLayer(overlay);
            overlay.dispose();
            overlay = null;
        }
        
        if (overlay2 != null)
        {
            overlay2.dispose();
            overlay2 = null;
        }

        tapListener = TapListener.Nil;
        touchListener = TouchListener.Nil;
        longPressListener = LongPressListener.Nil;
        viewportListener = ViewportListener.Nil;
        contextClickListener = ContextClickListener2.Nil;
        
        // Stopping last means a tick already running may still see the cleared layers, and tick
        // checks mainLayer for null.
        stopThread();
    }
    
    /**
     * スレッドを止めます。
     */
    public void stopThread()
    {
        // The loop thread exits after its current tick and sleep; with loop null, onTouchEvent
        // stops consuming touch events.
        if (loop != null)
        {
            loop.stop();
            loop = null;
        }
        // monitorLoop exits when this field is null, and monitorNotify wakes it from its wait so
        // it sees that at once instead of after TIMEOUT.
        if (monitorThread != null)
        {
            monitorThread = null;
            monitorNotify();
        }
    }

    
    //-------------------------------------------------------------------------
    // android core
    
    private int flags;
    /**
     * Bit 8 of flags stores the detail setting; bits 16 and 32 mark the cached matrix and the
     * inverse matrix as valid.
     */
    private boolean IS_DETAIL()
    {
        return (flags & 8) != 0;
    }
    /**
     * Sets or clears bit 8 and returns the whole flag word.
     */
    private int SET_DETAIL(boolean x)
    {
        flags = x ? (flags | 8) : (flags & ~8);
        return flags;
    }

    /** 行列が有効か */
    private boolean IS_ENABLED_MATRIX()
    {
        // Bit 16 is cleared by clearViewportMatrix whenever scrollTranslate changes, and set again
        // by getViewportMatrix when it rebuilds.
        return (flags & 16) != 0;
    }
    private int SET_ENABLED_MATRIX(boolean x)
    {
        flags = x ? (flags | 16) : (flags & ~16);
        return flags;
    }
    
    /** 逆行列が有効か */
    private boolean IS_ENABLED_INVERSE_MATRIX()
    {
        // Bit 32 marks inverseMatrix as derived from the current matrix; it is cleared together
        // with bit 16.
        return (flags & 32) != 0;
    }
    private int SET_ENABLED_INVERSE_MATRIX(boolean x)
    {
        flags = x ? (flags | 32) : (flags & ~32);
        return flags;
    }
    
    /**
     * Holds a fixed screen point so that a zoom animation keeps the content under that point in
     * place.
     */
    static class Target 
    {
        private Viewport viewport;
        private Stage stage;
        private PointF center;

        Target(Viewport viewport, Stage stage, PointF center) 
        {
            this.viewport = viewport;
            this.stage = stage;
            this.center = center;
        }

        void setZoom(float newScale)
        {
            // The ratio is taken against the zoom before this step, so successive tween steps
            // compose. For example, zoom 2 to 2.5 about center (200,200) from offset (0,0) gives
            // ratio 1.25 and a new offset of 200-(200-0)*1.25 = -50 on each axis.
            float oldScale = stage.getZoom();
            stage.setZoom(newScale);
            PointF scrollTranslate = viewport.getScrollTranslate();
            PointF np = translatePosition(center, newScale / oldScale, scrollTranslate);
            if (!Float.isNaN(np.x) && !Float.isNaN(np.y)) viewport.setScrollTranslate(np.x, np.y);
        }
    }
    
    /**
     * 初期化
     * 
     * @param context コンテキスト
     */
    private void setup(Context context)
    {
        // The static counter is shared by all instances and only serves as a suffix for thread
        // names.
        vid++;
        
        // Makes the view focusable, in touch mode as well.
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        // All five gesture listeners are wired here; drags go through _GESTURE_DRAG_PAN, which
        // decides between user drag and pan.
        gesture = new AllInOneGesture(this);
        
        gesture.tapListener = _GESTURE_TAP;
        gesture.dragListener = _GESTURE_DRAG_PAN;
        gesture.holdListener = _GESTURE_HOLD;
        gesture.panListener = _GESTURE_PAN;
        gesture.pinchListener = _GESTURE_PINCH;
    }
    
    /**
     * 層を追加
     * 
     * @param x 層
     */
    private void addLayer(final Layer x)
    {
        // The layer is linked to this viewport at once; only adding its view may be deferred.
        x.setViewport(this);
        
        // getHandler is null while the view is detached; when attached, addView is posted to the
        // UI thread, so the child appears after this method returns.
        Handler h = getHandler();
        if (h != null)
        {
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    View view = x.getView();
                    if (view != null) addView(view);
                }
            });
        }
        else
        {
            View view = x.getView();
            if (view != null) addView(view);
        }
    }

    /**
     * 層を挿入
     * @param i インデックス
     * @param x 層
     */
    private void insertLayer(final int i, final Layer x)
    {
        // The index lets setMainLayer put the main layer below existing overlays.
        x.setViewport(this);
        
        Handler h = getHandler();
        if (h != null)
        {
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    View view = x.getView();
                    if (view != null) addView(view, i);
                }
            });
        }
        else
        {
            View view = x.getView();
            if (view != null) addView(view, i);
        }
    }
    
    /**
     * 層を外す
     * 
     * @param x 層
     */
    private void removeLayer(final Layer x)
    {
        // The link is cut at once; getViewNoCreate is used here, unlike getView in addLayer and
        // insertLayer, and a null view leaves nothing to remove.
        x.setViewport(null);
        
        Handler h = getHandler();
        if (h != null)
        {
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    View view = x.getViewNoCreate();
                    if (view != null) removeView(view);
                }
            });
        }
        else
        {
            View view = x.getViewNoCreate();
            if (view != null) removeView(view);
        }
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * メインレイヤーのステージを取得します
     * 
     * @return {@link Stage}
     */
    public Stage getStage()
    {
        // Null when there is no main layer; the gesture and rebound paths check for this before
        // using a stage.
        return mainLayer != null ? mainLayer.getStage() : null;
    }

    /**
     * ステージからメインレイヤーを作ってセットします
     * 
     * @param stage ステージ
     */
    public void setStage(Stage stage)
    {
        // Wraps the stage in a new Layer and replaces the main layer; the old one is removed but
        // not disposed.
        setMainLayer(new Layer(stage));
    }
    
    //-------------------------------------------------------------------------
    // contentsize
    
    /**
     * コンテントオフセット
     * 
     * @return Viewportのコンテントオフセット
     */
    public PointF getContentOffset()
    {
        // The content offset is the negated scroll translation. For example, a translation of
        // (-100,-40) gives an offset of (100,40).
        return new PointF(-scrollTranslate.x, -scrollTranslate.y);
    }
    
    /**
     * コンテントオフセット
     * 
     * @param contentOffset コンテントオフセット
     */
    public void setContentOffset(PointF contentOffset)
    {
        // Jumps without animation and posts scrollChanged.
        setContentOffset(contentOffset.x, contentOffset.y, false);
    }
    
    /**
     * 何もしません
     * 
     * @param contentWidth コンテンツの横幅
     */
    public void setContentWidth(float contentWidth)
    {
    }

    /**
     * 何もしません
     * 
     * @param contentHeight コンテンツの縦幅
     */
    public void setContentHeight(float contentHeight)
    {
    }

    /**
     * パンに使う指の数
     * 
     * @return 指の数
     */
    public int getNumberOfTouchesPanGesture()
    {
        // Values above 1 make single-pointer drags user drags, except secondary-button drags.
        return numberOfTouchesPanGesture;
    }
    
    /**
     * パンに使う指の数
     * 
     * @param n 指の数
     */
    public void setNumberOfTouchesPanGesture(int n)
    {
        // gesture.sensitive is only updated when the count actually changes, and it is true for
        // every count except 1.
        if (numberOfTouchesPanGesture != n)
        {
            numberOfTouchesPanGesture = n;
            gesture.sensitive = numberOfTouchesPanGesture != 1;
        }
    }
    
    /**
     * 履歴も使ってtouchMoveのポイントとして補正するか
     * 
     * @return 履歴も使ってtouchMoveのポイントとして補正するか
     */
    public boolean isUseHistorycalTouchMovePoints()
    {
        // Stored on the gesture object; this viewport keeps no copy.
        return gesture.useHistory;
    }

    /**
     * 履歴も使ってtouchMoveのポイントとして補正するか
     * 
     * @param value 真または偽
     */
    public void setUseHistorycalTouchMovePoints(boolean value)
    {
        gesture.useHistory = value;
    }
    
    /**
     * ダブルタップの判定時間
     * 
     * @return ダブルタップと判定する時間
     */
    public int getDoubleTapTimeout() {
        // Stored on the gesture object, which does the double-tap timing.
        return gesture.doubleTapTimeout;
    }

    /**
     * ダブルタップの判定時間
     * 
     * @param t ダブルタップと判定する時間
     */
    public void setDoubleTapTimeout(int t) {
        gesture.doubleTapTimeout = t;
    }
    
    /**
     * 縮小の限界倍率。デフォルトは 0.1f
     * 
     * @return 縮小の限界倍率
     */
    public float getMinZoomScale()
    {
        // Only applied by the zoom rebound at the end of a pinch or in startReboundZoom.
        return this.minZoomScale;
    }
    
    /**
     * 縮小の限界倍率。デフォルトは 0.1f
     * 
     * @param minZoomScale 縮小の限界倍率
     */
    public void setMinZoomScale(float minZoomScale)
    {
        // Not checked against maxZoomScale; the rebound tests the lower bound first.
        this.minZoomScale = minZoomScale;
    }
    
    /**
     * 拡大の限界倍率。デフォルトは 10.0f
     * 
     * @return 拡大の限界倍率
     */
    public float getMaxZoomScale()
    {
        // Only applied by the zoom rebound, not while the pinch is in progress.
        return this.maxZoomScale;
    }
    
    /**
     * 拡大の限界倍率。デフォルトは 10.0f
     * 
     * @param maxZoomScale 拡大の限界倍率
     */
    public void setMaxZoomScale(float maxZoomScale)
    {
        this.maxZoomScale = maxZoomScale;
    }
    
    /**
     * 拡大の倍率
     * 
     * @return 拡大の倍率
     */
    public float getZoomScale()
    {
        Stage stage = getStage();
        // Falls back to 1.0 when there is no stage.
        return stage != null ? stage.getZoom() : 1.0f;
    }
    
    /**
     * 拡大の倍率
     * 
     * @param zoomScale 拡大の倍率
     */
    public void setZoomScale(float zoomScale)
    {
        // Sets the zoom directly, without clamping and without changing scrollTranslate;
        // zoomChanged is posted to the UI thread.
        Stage stage = getStage();
        if (stage != null)
        {
            stage.setZoom(zoomScale);
            
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    viewportListener.zoomChanged();
                }
            });
        }
    }
    
    /**
     * スクロールの向きのロック
     * 
     * @param dle 向きをロック
     */
    public void setDirectionalLockEnabled(boolean dle)
    {
        // Affects only the direction lock started by later pans.
        dirLock.setEnabled(dle);
    }
    
    //-------------------------------------------------------------------------
    // contentOffset
    
    /**
     * 指定したコンテントオフセットへアニメーションなしでスクロールします
     * 
     * @param x スクロール先の横位置
     * @param y スクロール先の縦位置
     */
    public void scrollTo(float x, float y)
    {
        // Delegates to the non-animated path, so scrollChanged is posted.
        setContentOffset(x, y, false);
    }
    
    /**
     * コンテントオフセットを設定します
     * 
     * @param x スクロール先の横位置
     * @param y スクロール先の縦位置
     * @param animated アニメーションするか
     */
    public void setContentOffset(float x, float y, boolean animated)
    {
        // Offsets are negated into translations. The animated path uses scrollToAnimated, whose
        // end reports scrollInertiaEnd rather than scrollChanged.
        if (animated)
        {
            scrollToAnimated(-x, -y);
        }
        else
        {
            // NaN input is skipped without an error, but scrollChanged is still posted.
            if (!Float.isNaN(-x) && !Float.isNaN(-y)) setScrollTranslate(-x, -y);
            
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    viewportListener.scrollChanged();
                }
            });
        }
    }
    
    /**
     * コンテントオフセットの範囲
     * 
     * @return コンテントオフセットの最小値と最大値
     */
    public RectF getMinMaxContentOffset()
    {
        // The translation bounds are negated. For example, a 1000 px client with 1500 px zoomed
        // content and zero margins gives translations left 0 and right -500, which become offsets
        // 0 and 500.
        RectF c = new RectF();
        getMinMaxScrollTranslate(c);
        
        c.left   = -c.left;
        c.top    = -c.top;
        c.right  = -c.right;
        c.bottom = -c.bottom;
        return c;
    }

    // scrollTranslate の範囲
    private void getMinMaxScrollTranslate(RectF r)
    {
        // Requires a main layer with a stage. r.left and r.top hold the largest translation and
        // r.right and r.bottom the smallest. For example, client 1000, zoomed width 600, margins
        // 20 and 30 give contentW 650, so left and right are both (1000-650)/2+20 = 195.
        Point csize = mainLayer.getSize();
        int clientW = csize.x;
        int clientH = csize.y;
        
        Stage stage = getStage();
        PointF zonedSize = stage.zoomedSize(stage.getZoom());
        
        float contentW = zonedSize.x + margin.left + margin.right;
        float contentH = zonedSize.y + margin.top + margin.bottom;
        
        // LEFT-SIDE
        if (contentW < clientW)
        {
            r.right = r.left = (clientW - contentW) / 2 + margin.left;
        }
        else
        {
            r.left = margin.left;
            r.right = clientW - (margin.right + zonedSize.x);
        }
        
        // TOP-SIDE
        if (contentH < clientH)
        {
            r.bottom = r.top = (clientH - contentH) / 2 + margin.top;
        }
        else
        {
            r.top = margin.top;
            r.bottom = clientH - (margin.bottom + zonedSize.y);
        }
    }
    
    /**
     * scrollTranslateの値
     * 
     * @return scrollTranslateの値
     */
    PointF getScrollTranslate()
    {
        // Returns the field itself, so a caller that changes it skips matrix invalidation and
        // redraw.
        return this.scrollTranslate;
    }
    
    /**
     * Viewportの移動位置を変更
     * 
     * @param x 位置
     * @param y 位置
     */
    void setScrollTranslate(float x, float y)
    {
    	// NaN は不正
    	if (Float.isNaN(x)) throw new Error("setScrollTranslate::x=NaN");
	    // NaN is raised as an Error, so callers check for NaN before calling.
	    if (Float.isNaN(y)) throw new Error("setScrollTranslate::y=NaN");

        // An unchanged value keeps the cached matrices valid and requests no redraw.
        if (!this.scrollTranslate.equals(x, y))
        {
            this.scrollTranslate.set(x, y);
            
	        // The matrices are invalidated before the redraw request, so the next paint rebuilds
	        // them from the new offset.
	        clearViewportMatrix();

	        setNeedsDisplay();
        }
    }

    /**
     * 画面の更新を要求。 MainLayerに決定的な変更があった場合は手動で更新を要求する必要がある。
     */
    public void setNeedsDisplay()
    {
        // Invalidates every attached layer, because the offset affects all of them.
        if (mainLayer != null) mainLayer.invalidate();
        
        if (overlay != null) overlay.invalidate();
        
        if (overlay2 != null) overlay2.invalidate();
    }
    
    /**
     * スクロール範囲のマージン
     * 
     * @return マージン
     */
    public RectF getScrollableMargin()
    {
        // Returns the stored rectangle; changing it changes the bounds used by align and
        // decelerate.
        return this.margin;
    }

    /**
     * スクロール範囲のマージン
     * 
     * @param margin マージン
     */
    public void setScrollableMargin(RectF margin)
    {
        // Stores the caller's rectangle by reference, so later changes to it also move the scroll
        // bounds.
        this.margin = margin;
     }

    /**
     * スクロール範囲のマージン
     * 
     * @param left 左のマージン
     * @param top 上のマージン
     * @param right 右のマージン
     * @param bottom 下のマージン
     */
    public void setScrollableMargin(float left, float top, float right, float bottom)
    {
        // Writes into the existing rectangle, which may be one a caller passed earlier.
        margin.set(left, top, right, bottom);
    }
    
    /**
     * メインレイヤー
     * 
     * @return メインのレイヤー
     */
    public Layer getMainLayer()
    {
        return this.mainLayer;
    }
    
    /**
     * { @link Viewport#mainLayer } をセットします。
     * 
     * @param mainLayer メインのレイヤー
     */
    public void setMainLayer(Layer mainLayer)
    {
        // The old main layer is detached but not disposed.
        if (this.mainLayer != null) removeLayer(this.mainLayer);
        
        this.mainLayer = mainLayer;
        
		if (this.mainLayer != null)
		{
			this.mainLayer.setOverlay(false);
	
			// The detail flag is copied when the layer is attached; later setDetail calls do not
			// reach layers already attached.
			this.mainLayer.setDetail(IS_DETAIL());
			
			// With an overlay present, the main layer goes in at index 0, so it stays first in
			// child order and below the overlays.
			if (this.overlay == null && this.overlay2 == null)
			{
			    addLayer(this.mainLayer);
			}
			else
			{
			    insertLayer(0, this.mainLayer);
			}
			
			// メインレイヤーが入ったので loopを開始
			startLoop();
		}
    }

    /**
     * オーバーレイ層を取得します。なければ作成します。
     * 
     * @return オーバーレイ層
     */
    public Layer getOverLayer()
    {
       // Created on first access with a null stage, which also starts the monitor thread.
       if (overlay == null) setOverLayer(new Layer(null));
       return overlay;
    }
    
    public void resetOverLayer()
    {
        // Keeps the overlay attached and clears only its stage.
        if (overlay != null) overlay.setStage(null);
    }

    /**
     * オーバーレイ層を設定します
     * 
     * @param layer オーバーレイ層
     */
    private void setOverLayer(Layer layer)
    {
        // Used only by getOverLayer when no overlay exists yet, so there is no old overlay to
        // remove.
        overlay = layer;
        
        if (overlay != null)
        {
            overlay.setOverlay(true);

            overlay.setDetail(IS_DETAIL());
            
            addLayer(overlay);
            
            // Starts the monitor thread only if it is not already running.
            startMonitor();
        }
    }

    /**
     * 2番目のオーバーレイ層を取得
     * 
     * @return 2番目のオーバーレイ層
     */
    public Layer getOverLayer2()
    {
        return overlay2;
    }
    
    /**
     * 2番目のオーバーレイ層を設定
     * 
     * @param layer 2番目のオーバーレイ層
     */
    public void setOverLayer2(Layer layer)
    {
        // The previous layer is detached but not disposed; passing null just removes it.
        if (overlay2 != null) removeLayer(overlay2);

        overlay2 = layer;
        
        if (overlay2 != null)
        {
            overlay2.setOverlay(true);
    
            overlay2.setDetail(IS_DETAIL());
            
            addLayer(overlay2);
            
            // Sets up the same polling as for the first overlay; a running monitor is reused.
            startMonitor();
        }
    }
    
    //=========================================================================
    
    /**
     * 必要ならページめくりのアニメーションを開始します
     */
    private Glimpse.Required turnOverPage()
    {
        // Does anything only when the current pan created a glimpse and that glimpse reports a
        // required turn; the returned request tells panEnd which branch to take.
        if (glimpse != null)
        {
            Glimpse.Required req = glimpse.required();
            if (req != null)
            {
                final Glimpse.Required _req = req;
                // A 200 ms tween animates only x to req.translate; y stays where it is. The
                // canceled flag is not passed on.
                Tweener.Tween tween = new Tweener.Tween(200)
                {
                    @Override
                    protected void onEnd(boolean canceled)
                    {
                        onEndOfTurnAnimation(_req);
                    }
                };
                // Starts from the offset at the moment of release and eases out to the turn
                // position.
                tween.add(new Tweener.Prop(scrollTranslate.x, req.translate, Equations.easeOutQuad)
                {
                    @Override
                    protected void set(float v)
                    {
                        if (!Float.isNaN(v) && !Float.isNaN(Viewport.this.scrollTranslate.y))
                        {
                            setScrollTranslate(v, Viewport.this.scrollTranslate.y);
                        }
                    }
                });
                
                tweener.add(tween);
                return req;
            }
        }
        return null;
    }

    //*****************************************************************************
    /**
     * 中心 c を固定したまま倍率 r で拡縮した時の位置 o の移動先
     * 
     * @param c 中心座標
     * @param r 倍率
     * @param o 位置
     */
    private static PointF translatePosition(
            PointF c, 
            float r, 
            PointF o)
    {
        // Returns c - (c - o) * r, keeping point c fixed. For example, c=(100,100), o=(20,40) and
        // r=2 give c-o=(80,60), times 2 is (160,120), so the result is (-60,-20).
        return Geometry.minus(c, Geometry.mul(Geometry.minus(c, o), r));
    }
    
    /**
     * 許容した拡縮の範囲の外だったらもとにもどす動きをただちに実行する
     */
    private boolean pinchZoomRebound(final PointF center)
    {
        // Returns false without a stage, and callers then release the screenshot themselves.
        Stage stage = getStage();
        if (stage == null) return false;

        // The scale is clamped into [minZoomScale, maxZoomScale]; for example, 12 becomes 10 and
        // 0.05 becomes 0.1 with the defaults.
        float oldScale = stage.getZoom();
        float newScale = oldScale;
        
        // scale restore
        if (newScale < minZoomScale)
        {
            newScale = minZoomScale;
        }
        else if (maxZoomScale < newScale)
        {
            newScale = maxZoomScale;
        }
        
        Tweener.Tween tween = new Tweener.Tween(200)
        {
            @Override
            protected void onEnd(boolean canceled)
            {
                onEndOfPinchZoomRebound(canceled);
            }
        };

        // translate position on scale changed
        PointF np = translatePosition(center, newScale / oldScale, scrollTranslate);

        // Bounds are checked at the target scale, not the current one.
        PointF zonedSize = stage.zoomedSize(newScale);
        
        // 位置が範囲外なら戻す
        PointF aligned = new PointF();
        // If the offset after zooming about the center is out of range, x, y and scale are
        // animated as separate properties toward the aligned offset. Otherwise only the scale
        // animates, and Target keeps the center fixed.
        if (align(aligned, zonedSize, np))
        {
            // translate animation
            tween.add(new Tweener.Prop(scrollTranslate.x, aligned.x, Equations.easeOutQuad)
            {
                @Override
                protected void set(float v)
                {
                    if (!Float.isNaN(v) && !Float.isNaN(Viewport.this.scrollTranslate.y))
                    {
                        setScrollTranslate(v, Viewport.this.scrollTranslate.y);
                    }
                }
            });
    
            tween.add(new Tweener.Prop(scrollTranslate.y, aligned.y, Equations.easeOutQuad)
            {
                @Override
                protected void set(float v)
                {
                    if (!Float.isNaN(Viewport.this.scrollTranslate.x) && !Float.isNaN(v))
                    {
                        setScrollTranslate(Viewport.this.scrollTranslate.x, v);
                    }
                }
            });
            
            // The scale is animated only when clamping changed it; for an in-range pinch, only the
            // translation moves.
            if (newScale != oldScale)
            {
                // when rebound scale changed
                tween.add(new Tweener.Prop(oldScale, newScale, Equations.easeOutQuad)
                {
                    @Override
                    protected void set(float v)
                    {
                        stage.setZoom(v);
                    }
                });
            }
        }
        else
        {
            // The offset is in range after zooming, so Target corrects the offset on every zoom
            // step instead.
            if (newScale != oldScale)
            {
                final Target target = new Target(Viewport.this, stage, center);
                // zoom animation
                tween.add(new Tweener.Prop(oldScale, newScale, Equations.easeOutQuad)
                {
                    @Override
                    protected void set(float v)
                    {
                        target.setZoom(v);
                    }
                });
            }
        }

        // An empty tween means both zoom and offset are already valid; false tells the caller that
        // nothing was scheduled.
        if (!tween.isEmpty()) 
        {
            tweener.add(tween);
            return true;
        }
        return false;
    }

    /**
     * 許容した移動の範囲の外だったらもとにもどす動きをただちに実行する
     */
    private boolean panScrollRebound()
    {
        // Returns false without a stage; otherwise it animates the current offset back into the
        // range computed by align at the current zoom.
        Stage stage = getStage();
        if (stage == null) return false;

        Tweener.Tween tween = new Tweener.Tween(200)
        {
            @Override
            protected void onEnd(boolean canceled)
            {
                onEndOfPanScrollRebound(canceled);
            }
        };

        PointF np = new PointF();
        // Bounds use the current zoom. Nothing is animated when align() reports the position
        // already in range.
        if (align(np, stage.zoomedSize(stage.getZoom()), this.scrollTranslate))
        {
            // translate animation
            tween.add(new Tweener.Prop(this.scrollTranslate.x, np.x, Equations.easeOutQuad)
            {
                @Override
                protected void set(float v)
                {
                    if (!Float.isNaN(v) && !Float.isNaN(Viewport.this.scrollTranslate.y))
                    {
                        setScrollTranslate(v, Viewport.this.scrollTranslate.y);
                    }
                }
            });
    
            tween.add(new Tweener.Prop(this.scrollTranslate.y, np.y, Equations.easeOutQuad)
            {
                @Override
                protected void set(float v)
                {
                    if (!Float.isNaN(Viewport.this.scrollTranslate.x) && !Float.isNaN(v))
                    {
                        setScrollTranslate(Viewport.this.scrollTranslate.x, v);
                    }
                }
            });
        }
        // True only when align moved the offset, meaning an end callback will follow.
        if (!tween.isEmpty())
        {
            tweener.add(tween);
            return true;
        }
        return false;
    }
    
    /**
     * UIスレッドで終了処理を行う
     * 
     * @param canceled
     */
    private void onEndOfPinchZoomRebound(final boolean canceled)
    {
        // Tween callbacks can arrive from the loop thread through tick, so cleanup and listener
        // calls are posted to the view's queue.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mainLayer != null) mainLayer.endScreenShot();
                
                if (glimpse != null)
                {
                    mainLayer.setOverRenderer(null);
                    glimpse = null;
                }

                // Reports the rebound end after the screenshot and glimpse are released.
                viewportListener.zoomReboundEnd(canceled);
            }
        });
    }
    
    /**
     * UIスレッドで終了処理を行う
     * 
     * @param canceled
     */
    private void onEndOfPanScrollRebound(final boolean canceled)
    {
        // Posted for the same reason as the zoom rebound end; it reports through scrollInertiaEnd,
        // like inertia does.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mainLayer != null) mainLayer.endScreenShot();
                
                if (glimpse != null)
                {
                    mainLayer.setOverRenderer(null);
                    glimpse = null;
                }
                
                viewportListener.scrollInertiaEnd(canceled);
            }
        });
    }
    
    /**
     * スクロール範囲の外だったらもとにもどす
     * 
     * @return 戻す動きを開始したか
     */
    public boolean startReboundScroll()
    {
        // The screenshot is started first and released at once if nothing needs to move; otherwise
        // the rebound end handler releases it.
        if (mainLayer != null)
        {
	        mainLayer.beginScreenShot();
	
	        if (!panScrollRebound()) mainLayer.endScreenShot();
	        else return true;
        }
        
        return false;
    }

    /**
     * 指定した位置を中心にしてズーム範囲の外だったらもとにもどす
     * 
     * @param pos 中心位置
     * 
     * @return 戻す動きを開始したか
     */
    public boolean startReboundZoom(final PointF pos)
    {
        // pos is the fixed point of any zoom correction, in the same coordinates as the pinch
        // center.
        if (mainLayer != null)
        {
	        mainLayer.beginScreenShot();
	
	        if (!pinchZoomRebound(pos)) mainLayer.endScreenShot();
	        else return true;
        }
        
        return false;
    }

    // 許容量の範囲内に収める
    private boolean align(
        PointF p, 
        PointF zonedSize, 
        PointF current)
    {
        // For each axis separately: content narrower than the client is centered; an offset past
        // the leading margin is clamped to it; an offset past the trailing end is clamped to
        // client - (margin + zoomed size); otherwise it is kept. For example, client 1000, zoomed
        // 1500, zero margins: x=120 becomes 0 and x=-700 becomes -500.
        Point csize = mainLayer.getSize();
        int clientW = csize.x;
        int clientH = csize.y;
        float l0 = current.x;
        float t0 = current.y;
        
        float t,l;
        
        // LEFT-SIDE
        float contentW = zonedSize.x + margin.left + margin.right;
        if (contentW < clientW)
        {
            l = (clientW - contentW) / 2 + margin.left;
        }
        else if (margin.left < l0)
        {
            l = margin.left;
        }
        else if (l0 < clientW - (margin.right + zonedSize.x))
        {
            l = clientW - (margin.right + zonedSize.x);
        }
        else
        {
            l = l0;
        }

        // TOP-SIDE
        float contentH = zonedSize.y + margin.top + margin.bottom;
        if (contentH < clientH)
        {
            t = (clientH - contentH) / 2 + margin.top;
        }
        else if (margin.top < t0)
        {
            t = margin.top;
        }
        else if (t0 < clientH - (margin.bottom + zonedSize.y))
        {
            t = clientH - (margin.bottom + zonedSize.y);
        }
        else
        {
            t = t0;
        }
        
        // Exact float comparison; when neither axis changes, p is left untouched and false is
        // returned.
        if (l == current.x && t == current.y)
        {
            // not align
            return false;
        }
        
        p.set(l, t);
        return true;
    }

    /**
     * Projects the offset along the release velocity times 200, clamps it between margin and
     * client edge using stage.getWidth and stage.getHeight, and animates to the result. For
     * example, l0=-100 and dx=0.5 give l=0, which equals margin.left 0 and is kept.
     */
    private boolean decelerate(
        PointF v)
    {
        if (mainLayer == null) return false;
        
        Point csize = mainLayer.getSize();
        int clientW = csize.x;
        int clientH = csize.y;
        
        Stage stage = mainLayer.getStage();
        if (stage == null) return false;
        
        float contentW = stage.getWidth();
        float contentH = stage.getHeight();
        
        final float dx = v.x;
        final float dy = v.y;
        
        final float l0 = scrollTranslate.x;
        final float t0 = scrollTranslate.y;
        
        float t;
        float l;
        // Multiplier applied to the velocity to get the coasting distance on each axis.
        final float tra = 200;
        
        // LEFT-SIDE
        l = l0 + dx * tra;
        // Past the leading margin, the target snaps to the margin.
        if (margin.left < l)
        {
            l = margin.left;
        }
        else if (l + contentW < clientW - margin.right)
        {
            l = clientW - margin.right - contentW;
        } 
        
        // TOP-SIDE
        t = t0 + dy * tra;
        if (margin.top < t)
        {
            t = margin.top;
        }
        else if (t + contentH < clientH - margin.bottom) 
        {
            t = clientH - margin.bottom - contentH;
        }

        // Returns false when the clamped target equals the current offset on both axes, so no
        // inertia starts.
        return scrollToAnimated(l, t);
    }

    /**
     * スクロールアニメーション
     * 
     * @param x
     * @param y
     */
    private boolean scrollToAnimated(float x, float y) 
    {
        // Only axes whose target differs from the current value get an animated property, so an
        // unchanged axis leaves the tween empty for that axis.
        Tweener.Tween tween = new Tweener.Tween(200)
        {
            @Override
            protected void onEnd(boolean canceled)
            {
                onEndOfScrollAnimation(canceled);
            }
        };

        // translate by inertia
        if (scrollTranslate.x != x)
        {
            tween.add(new Tweener.Prop(scrollTranslate.x, x, Equations.easeOutQuad)
            {
                @Override
                protected void set(float v)
                {
                    if (!Float.isNaN(v) && !Float.isNaN(Viewport.this.scrollTranslate.y))
                    {
                        setScrollTranslate(v, Viewport.this.scrollTranslate.y);
                    }
                }
            });
        }

        if (scrollTranslate.y != y)
        {
            tween.add(new Tweener.Prop(scrollTranslate.y, y, Equations.easeOutQuad)
            {
                @Override
                protected void set(float v)
                {
                    if (!Float.isNaN(Viewport.this.scrollTranslate.x) && !Float.isNaN(v))
                    {
                        setScrollTranslate(Viewport.this.scrollTranslate.x, v);
                    }
                }
            });
        }
        
        // An empty tween is not queued, so no end callback will run.
        if (!tween.isEmpty())
        {
            tweener.add(tween);
            return true;
        }
        return false;
    }

    /**
     * UIスレッドで終了処理を行う
     * 
     * @param canceled
     */
    private void onEndOfScrollAnimation(final boolean canceled)
    {
        // Same release sequence as the rebound ends, reported as scrollInertiaEnd with the tween's
        // canceled flag.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mainLayer != null) mainLayer.endScreenShot();
                
                if (glimpse != null)
                {
                    mainLayer.setOverRenderer(null);
                    glimpse = null;
                }
                
                viewportListener.scrollInertiaEnd(canceled);
            }
        });
    }

    /**
     * UIスレッドで終了処理を行う
     * 
     * @param req
     */
    private void onEndOfTurnAnimation(final Glimpse.Required req)
    {
        // The screenshot is released first; the glimpse stays until the mediator calls back from
        // turnOverEnd.
        post(new Runnable() 
        {
			@Override
			public void run() 
			{
				if (mainLayer != null) mainLayer.endScreenShot();

				// turnOverEnd の完了後に後始末する
				turnOver.turnOverEnd(req.next, new Runnable() 
				{
					@Override
					public void run()
					{
						clearGlimpse();
					}
				});
			}
		});
    }

    //*****************************************************************************
    /**
     * 撤去
     */
    private void clearGlimpse()
    {
        // Detaches the over renderer only if a glimpse still exists, so calling it twice is
        // harmless.
        if (glimpse != null)
        {
            mainLayer.setOverRenderer(null);
            glimpse = null;
        }
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * {@link TapListener} を取得
     * 
     * @return タップのリスナ
     */
    public TapListener getTapListener() 
    {
        return tapListener;
    }

    /**
     * ユーザー定義 タップを処理するリスナー (設定しなくてもOK)
     * 
     * @param tapListener タップのリスナ
     */
    public void setTapListener(TapListener tapListener) 
    {
        // null maps to TapListener.Nil, so _GESTURE_TAP never needs a null check.
        this.tapListener = tapListener == null ? TapListener.Nil : tapListener;
    }

    /**
     * ユーザー定義 タッチを処理するリスナー (設定しなくてもOK)
     * 
     * @return タッチのリスナ
     */
    public TouchListener getTouchListener()
    {
        return touchListener;
    }

    /**
     * ユーザー定義 タッチを処理するリスナー (設定しなくてもOK)
     * 
     * @param touchListener タッチのリスナ
     */
    public void setTouchListener(TouchListener touchListener)
    {
        // null maps to TouchListener.Nil, so _GESTURE_DRAG forwards without a null check.
        this.touchListener = touchListener == null ? TouchListener.Nil : touchListener;
    }

    /**
     * ユーザー定義 ロングタップを処理するリスナー (設定しなくてもOK)
     * 
     * @return ロングタップのリスナ
     */
    public LongPressListener getLongPressListener()
    {
        return longPressListener;
    }

    /**
     * ユーザー定義 ロングタップを処理するリスナー (設定しなくてもOK)
     * 
     * @param longPressListener ロングタップのリスナ
     */
    public void setLongPressListener(LongPressListener longPressListener)
    {
        // null maps to LongPressListener.Nil, so the hold forwarders never need a null check.
        this.longPressListener = longPressListener == null ? LongPressListener.Nil : longPressListener;
    }

    /**
     * ユーザー定義 ビューポートイベントを処理するリスナー (設定しなくてもOK)
     * 
     * @return リスナー
     */
    public ViewportListener getViewportListener()
    {
        return this.viewportListener;
    }

    /**
     * ユーザー定義 ビューポートイベントを処理するリスナー (設定しなくてもOK)
     * 
     * @param listener ビューポートイベントを処理するリスナー
     */
    public void setViewportListener(ViewportListener listener)
    {
        // null maps to ViewportListener.Nil, which every gesture and animation path calls without
        // checking.
        this.viewportListener = listener != null ? listener : ViewportListener.Nil;
    }

    /**
     * ユーザー定義 右クリックを処理するリスナー (設定しなくてもOK)
     * 
     * @return リスナー
     */
    public ContextClickListener2 getContextClickListener()
    {
        return contextClickListener;
    }

    /**
     * ユーザー定義 右クリックを処理するリスナー (設定しなくてもOK)
     * 
     * @param contextClickListener 右クリックを処理するリスナー
     */
    public void setContextClickListener(ContextClickListener2 contextClickListener) 
    {
        // null maps to ContextClickListener2.Nil, so the secondary-button drag end can call it
        // directly.
        this.contextClickListener = contextClickListener == null ? ContextClickListener2.Nil : contextClickListener;
    }
    
    /**
     * ホールドの判断の閾値
     * {@link AllInOneGesture} の値
     * 
     * @return ホールドの判断の閾値
     */
    public long getHoldThreshold()
    {
        return gesture.holdTimeout;
    }
    
    /**
     * ホールドの判断の閾値
     * {@link AllInOneGesture} の値
     * 
     * @param holdThreshold ホールドの判断の閾値
     */
    public void setHoldThreshold(long holdThreshold) 
    { 
        // The long is narrowed to int, so values outside the int range wrap.
        gesture.holdTimeout = (int) holdThreshold;
    }

    /**
     * ドラッグの閾値
     * {@link AllInOneGesture} の値
     * 
     * @return ドラッグの閾値
     */
    public float getDragThreshold()
    {
        return gesture.dragThreshold;
    }
    
    /**
     * ドラッグの閾値
     * {@link AllInOneGesture} の値
     * 
     * @param dragThreshold ドラッグの閾値
     */
    public void setDragThreshold(float dragThreshold) 
    { 
        gesture.dragThreshold = dragThreshold;
    }
    
    /**
     * パンの閾値
     * {@link AllInOneGesture} の値
     * 
     * @return パンの閾値 
     */
    public float getPanThreshold()
    {
        return gesture.panThreshold;
    }
    
    /**
     * パンの閾値
     * {@link AllInOneGesture} の値
     * 
     * @param panThreshold パンの閾値 
     */
    public void setPanThreshold(float panThreshold) 
    { 
        gesture.panThreshold = panThreshold;
    }
    
    /**
     * ズームの最小閾値
     * {@link AllInOneGesture} の値
     * 
     * @return ズームの最小閾値
     */
    public float getZoomMinThreshold()
    {
        return gesture.zoomMinThreshold;
    }
    
    /**
     * ズームの最小閾値
     * {@link AllInOneGesture} の値
     * 
     * @param zoomMinThreshold ズームの最小閾値 
     */
    public void setZoomMinThreshold(float zoomMinThreshold) 
    { 
        gesture.zoomMinThreshold = zoomMinThreshold;
    }
    
    /**
     * ズームの最大閾値
     * {@link AllInOneGesture} の値
     * 
     * @return ズームの最大閾値
     */
    public float getZoomMaxThreshold()
    {
        return gesture.zoomMaxThreshold;
    }
    
    /**
     * ズームの最大閾値
     * {@link AllInOneGesture} の値
     * 
     * @param zoomMaxThreshold ズームの最大閾値 
     */
    public void setZoomMaxThreshold(float zoomMaxThreshold) 
    { 
        gesture.zoomMaxThreshold = zoomMaxThreshold;
    }
    
    /**
     * {@link TurnOverMediator} を取得
     * 
     * @return {@link TurnOverMediator}
     */
    public TurnOverMediator getTurnOverMediator()
    {
        return turnOver;
    }
    
    /**
     * {@link TurnOverMediator} をセット
     * 
     * @param turnOver {@link TurnOverMediator}
     */
    public void setTurnOverMediator(TurnOverMediator turnOver)
    {
        // A null mediator disables page turns, because panStart tests it before creating a
        // glimpse.
        this.turnOver = turnOver;
    }
    
    /**
     * ターンオーバーが有効か
     * 
     * @return ターンオーバーが有効か
     */
    public boolean isEnabledTurnOver()
    {
        return this.enabledTurnOver;
    }
    
    /**
     * ターンオーバーが有効か
     * 
     * @param enabledTurnOver ターンオーバーが有効か
     */
    public void setEnabledTurnOver(boolean enabledTurnOver)
    {
        // Checked only at pan start; a glimpse already created keeps its effect until that pan is
        // done.
        this.enabledTurnOver = enabledTurnOver;
    }
    
    public boolean isPanEnabled()
    {
        // Identity test against the shared empty listener.
        return gesture.panListener != PAN_EMPTY;
    }
    
    public void setPanEnabled(boolean panEnabled)
    {
        // Swapping during an active pan sends its remaining callbacks to the new listener.
        gesture.panListener = panEnabled ? _GESTURE_PAN : PAN_EMPTY;
    }
    
    public boolean isPinchEnabled()
    {
        // Identity test against the shared empty listener.
        return gesture.pinchListener != PINCH_EMPTY;
    }
    
    public void setPinchEnabled(boolean pinchEnabled)
    {
        // Swapping during an active pinch sends its remaining callbacks to the new listener.
        gesture.pinchListener = pinchEnabled ? _GESTURE_PINCH : PINCH_EMPTY;
    }
    
    /**
     * 詳細フラグ
     * 
     * @return 詳細フラグ
     */
    public boolean isDetail()
    {
        // Reads bit 8 of flags.
        return IS_DETAIL();
    }

    /**
     * 詳細フラグの設定
     * 
     * @param detail 詳細フラグ
     */
    public void setDetail(boolean detail)
    {
        // Only the flag changes; the value reaches layers the next time one is attached.
        SET_DETAIL(detail);
    }
    
    //-------------------------------------------------------------------------
    
    /**
     * 描画のタイミングで呼び出すコールバック
     */
    private ArrayList<Runnable> repaintCallback = new ArrayList<Runnable>();

    /**
     * Takes the list's lock, so any thread can queue a callback; it runs on the loop thread at the
     * next tick where the main layer's tick returns true.
     */
    public void postRepaintCallback(Runnable runnable)
    {
        synchronized (repaintCallback)
        {
            repaintCallback.add(runnable);
        }
    }
    
    /**
     * 登録されたコールバックを呼び出して消去します
     */
    void fireRepaintCallback()
    {
        // Runs on the loop thread while holding the list lock, and brackets the callbacks with
        // overlay eventStart and eventStop as touch handling does. If a callback throws, the
        // finally block still stops the overlays, and clear() is skipped.
        synchronized (repaintCallback)
        {
            if (!repaintCallback.isEmpty())
            {
                try
                {
                    if (overlay != null) overlay.eventStart();
                    
                    if (overlay2 != null) overlay2.eventStart();
                    
                    // The size is read once before the loop, and the list is cleared after it.
                    final int count = repaintCallback.size();
                    for (int i = 0; i < count; i++)
                    {
                        repaintCallback.get(i).run();
                    }
                    
                    repaintCallback.clear();
                }
                finally
                {
                    if (overlay != null) overlay.eventStop();
                    
                    if (overlay2 != null) overlay2.eventStop();
                }
            }
        }
    }
    
    //*****************************************************************************
    // Viewport
    //
    
    private void buildViewportMatrix(Matrix m)
    {
        // アフィン行列を設定
        m.reset();
        // Only the scroll translation is put into the matrix; zoom is not part of it.
        m.postTranslate(scrollTranslate.x, scrollTranslate.y);
    }

    /**
     * Viewport 行列
     * 
     * @return 行列
     */
    public Matrix getViewportMatrix()
    {
    	// Rebuilt lazily under the instance lock, which clearViewportMatrix also takes, so a read
    	// never mixes a stale matrix with a fresh valid bit.
    	synchronized (this)
    	{
	        if (!IS_ENABLED_MATRIX())
	        {
		        buildViewportMatrix(matrix);
		        SET_ENABLED_MATRIX(true);
	        }
	        return matrix;
    	}
    }

    /**
     * Viewport 行列の逆行列
     * 
     * @return 行列
     */
    public Matrix getViewportInverseMatrix()
    {
    	synchronized (this)
    	{
		    if (!IS_ENABLED_INVERSE_MATRIX())
		    {
		        // A pure translation always has an inverse, so invert fills inverseMatrix with the
		        // negated offset.
		        getViewportMatrix().invert(inverseMatrix);
		        SET_ENABLED_INVERSE_MATRIX(true);
		    }
		    return inverseMatrix;
    	}
    }

	/**
	 * Viewport 行列を無効化
	 */
	private void clearViewportMatrix()
	{
		synchronized (this)
		{
		    SET_ENABLED_MATRIX(false);
		    SET_ENABLED_INVERSE_MATRIX(false);
		}
	}

	//*****************************************************************************
	/**
	 * Viewport (クライアント 座標) の座標をステージの座標に変換します
	 * 
     * @param p Viewport の座標
     */
    public PointF viewportToStage(PointF p)
    {
	    // For example, with scrollTranslate (-100,-40), the viewport point (10,10) maps to the
	    // stage point (110,50).
	    return Geometry.transform(getViewportInverseMatrix(), p);
	}

	/**
	 * ステージの座標をViewport (クライアント 座標) の座標に変換します
	 * 
	 * @param p ステージの座標
	 */
	public PointF stageToViewport(final PointF p)
	{
		// Adds the scroll translation; with (-100,-40), the stage point (110,50) maps back to
		// (10,10).
		return Geometry.transform(getViewportMatrix(), p);
	}

	/**
	 * { @link Viewport#viewportToStage(PointF) } の矩形版
	 * 
	 * @param r Viewport の矩形
	 */
	public RectF viewportToStage(final RectF r)
	{
	    // Maps the rectangle through the inverse translation; the size stays the same.
	    return Geometry.transform(getViewportInverseMatrix(), r);
	}

    /**
     * { @link Viewport#stageToViewport(PointF) } の矩形版
     * 
     * @param r ステージ座標の矩形
     */
    public RectF stageToViewport(final RectF r)
    {
        // Maps the rectangle through the viewport matrix, so only its position moves.
        return Geometry.transform(getViewportMatrix(), r);
    }
    
    /**
     * 高速版
     * 
     * @param o 結果を入れる矩形
     * @param r ステージ座標の矩形
     */
    RectF stageToViewport(RectF o, RectF r)
    {
        // Writes into the caller's rectangle instead of allocating one, and returns it.
        o.set(r);
        getViewportMatrix().mapRect(o);
        return o;
    }
    
    /**
     * スレッドに名前をつける (デバッグのため)
     * 
     * @param s 名前
     */
    private static String tname(String s)
    {
        // Appends the current value of the shared counter, so names reflect how many viewports
        // were set up.
        return s + vid;
    }
    
    /**
     * メインループを開始
     */
    private void startLoop()
    {
        // Starts at most one loop thread; because stopThread sets loop to null, a later
        // setMainLayer can start a new one.
        if (loop == null)
        {
            TickRunnable l = new TickRunnable(this);
            new Thread(l, tname("ViewportLoop")).start();
            loop = l;
        }
    }

    /**
     * メインのループ
     */
    private void tick()
    {
    	// Repaint callbacks run only when the main layer's tick returns true, while the tweener
    	// steps on every pass, even without a main layer.
    	if (mainLayer != null && mainLayer.tick()) fireRepaintCallback();
    	
        tweener.step();
    }

    //=========================================================================
    // android callback
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // After stopThread, touches are not consumed and go back to the view system.
        if (loop == null) return false;        // Viewport が終了しているからinterceptしない
        
        try
        {
            // The overlays are bracketed around gesture handling, and the finally block stops them
            // even if handling throws.
            if (overlay != null) overlay.eventStart();
            
            if (overlay2 != null) overlay2.eventStart();
            
            return gesture.onTouchEvent(event);
        }
        finally
        {
            if (overlay != null) overlay.eventStop();
            
            if (overlay2 != null) overlay2.eventStop();
        }
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // getAction is compared directly with ACTION_SCROLL and the button actions.
        int action = event.getAction();
        switch (action)
        {
        case MotionEvent.ACTION_SCROLL:
            try
            {
                if (overlay != null) overlay.eventStart();
                if (overlay2 != null) overlay2.eventStart();
                
                int meta = event.getMetaState();
                float x = event.getX();
                float y = event.getY();
                float theta = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                // Without Ctrl, the wheel becomes a synthetic two-point pan: points 64 px apart
                // move down by theta*4 twice. For example, theta=1 gives d=4, so y, y+4, then y+8;
                // panEnd computes the velocity from these events.
                if ((meta & KeyEvent.META_CTRL_ON) == 0)
                {
                    // pan
                    float d = theta * 4;
                    float r = 32;
                    _GESTURE_PAN.panStart(new TouchEvent.OnTwoPoints(
                        new PointF(x - r, y),
                        new PointF(x + r, y)));
                    _GESTURE_PAN.panMove(new TouchEvent.OnTwoPoints(
                        new PointF(x - r, y + d),
                        new PointF(x + r, y + d)));
                    _GESTURE_PAN.panEnd(new TouchEvent.OnTwoPoints(
                        new PointF(x - r, y + d + d),
                        new PointF(x + r, y + d + d)));
                }
                else
                {
                    // pinch
                    float r = 32;
                    // With Ctrl, the wheel becomes a synthetic pinch whose half-spread grows from
                    // 32 by theta and then by theta again. For example, theta=1 gives separations
                    // of 64, 66 and 68 px.
                    float k = r + theta;
                    _GESTURE_PINCH.pinchStart(new TouchEvent.OnTwoPoints(
                        new PointF(x - r, y),
                        new PointF(x + r, y)));
                    _GESTURE_PINCH.pinchMove(new TouchEvent.OnTwoPoints(
                        new PointF(x - k, y),
                        new PointF(x + k, y)));
                    _GESTURE_PINCH.pinchEnd(new TouchEvent.OnTwoPoints(
                        new PointF(x - k - theta, y),
                        new PointF(x + k + theta, y)));
                }
            }
            finally
            {
                if (overlay != null) overlay.eventStop();
                if (overlay2 != null) overlay2.eventStop();
            }
            // The scroll event is always consumed, whether it panned or zoomed.
            return true;
        case MotionEvent.ACTION_BUTTON_PRESS:
        case MotionEvent.ACTION_BUTTON_RELEASE:
            // 右ボタンの押下・解放はジェスチャーへ渡す
            if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY)
            {
                return gesture.onTouchEvent(event);
            }
            break;
        }
        
        return super.onGenericMotionEvent(event);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Every child layer gets the same rectangle this view received, so the layers sit on top
        // of each other.
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);
            view.layout(l, t, r, b);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        // Only tells the listener the new size; the scroll bounds are recomputed from the layer
        // size when they are next needed.
        viewportListener.sizeChanged(w, h);
    }
    
    //=========================================================================
    // 廃止予定のもの
    
    /**
     * 何もしません
     * 
     * @param zOrderMediaOverlay 未使用
     */
    @Deprecated
    public void setZOrderMediaOverlay(boolean zOrderMediaOverlay)
    {
    }
    
    /** 未使用 */
    public void show()
    {
    }

    /** 未使用 */
    public void hide()
    {
    }
    
    /** 未使用 */
    public void spriteTest()
    {
    }
    
    /** 未使用 */
    public void setShowVerticalScrollIndicator(boolean sbi)
    {
    }

    /** 未使用 */
    public void setShowHorizontalScrollIndicator(boolean sbi)
    {
    }
    
    /** 未使用 */
    public void setDecelerationRate(float rate)
    {
    }
    
    /** 未使用 */
    public void setWidth(float width)
    {}
    
    /** 未使用 */
    public void setHeight(float height)
    {}

    /** 未使用 */
    public boolean getPartialRedraw()
    {
        // Always false; the matching setter does nothing.
        return false;
    }
    
    /** 未使用 */
    public void setPartialRedraw(boolean x)
    {}
    
    //=========================================================================
    // monitor
    
    private Thread monitorThread;         // startMonitor から起動してstopThreadで終了する
    /**
     * Lock and wait object for the monitor thread; monitorNotify wakes it early.
     */
    private Object monitor = new Object();
    
    static class MonitorJob implements Runnable
    {
        /**
         * Cleared after monitorLoop returns, so the finished thread no longer holds the Viewport.
         */
        private Viewport viewport;
        
        MonitorJob(Viewport vp) 
        {
            viewport = vp;
        }
        
        @Override
        public void run() 
        {
            // Returns once stopThread has set monitorThread to null.
            viewport.monitorLoop();
            
            // leak対象を解放
            viewport = null;
        }
    }
    
    private void startMonitor()
    {
        // Starts at most one monitor thread; after stopThread, a later overlay starts a new one.
        if (monitorThread == null)
        {
            MonitorJob job = new MonitorJob(Viewport.this);
            monitorThread = new Thread(job, tname("monitorThread"));
            monitorThread.start();
        }
    }
    
    private void monitorLoop()
    {
        // Polls the overlays, then waits up to TIMEOUT ms or until monitorNotify wakes it.
        while (monitorThread != null)
        {
            updateFromMonitor();
            
            synchronized (monitor)
            {
                try 
                {
                    // An interrupt is printed and the loop goes on; only a null monitorThread ends
                    // it.
                    monitor.wait(TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void updateFromMonitor()
    {
        // Each overlay is polled only while it exists, so one removed between passes is skipped.
        if (overlay != null) overlay.updateFromMonitor();
        
        if (overlay2 != null) overlay2.updateFromMonitor();
    }
    
    /**
     * Package-private, so layers and stopThread can cut the wait short.
     */
    void monitorNotify()
    {
        synchronized (monitor)
        {
            monitor.notify();
        }
    }

    /** 最小描画間隔 */
    public long getMinPaintInterval() 
    {
        // A static of LayerViewTextureView, so the value is shared by every viewport.
        return LayerViewTextureView.MIN_PAINT_INTERVAL;
    }
    
    /** 最小描画間隔 */
    public void setMinPaintInterval(long v) 
    {
        // Writing the static changes the minimum paint interval for every viewport, not just this
        // one.
        LayerViewTextureView.MIN_PAINT_INTERVAL = v;
    }
}
