/*
 * Draws laser-pointer trails on an overlay sprite above the note viewport, both for local touches
 * and for pointers that other devices send as packets. A touch becomes a Pointer whose path is
 * built from short time-sliced segments, and each step is also encoded into a key/value packet and
 * sent to other devices. Incoming packets take the reverse path: handleDirections filters them by
 * page, performPointerDirection decodes them, and the drawing is posted to the UI thread. A
 * repeating timer moves aged segments into a retained list and fades them out in sixteen alpha
 * steps. show must run before any drawing, because it creates the stage and sprite that every
 * later call uses.
 */
package com.zenvitec.ui;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDeviceIdInitializedEvent;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.nt.direction.note.NtLaserPointerDirectionData;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * レーザーポインタのキャンバス
 */
public class LaserPointerCanvas implements INsDirectionHandler {
    
    // 座標変換
    private Stage _stage;
    /**
     * Overlay sprite that holds all pointer paths. It is null while hidden, and show/hide use that
     * null state to stay idempotent.
     */
    private Sprite _sprite;
    
    private TouchListener _touchListener = null;
    private ViewportListener _viewportListener = null;
    
    /**
     * Its prefix is taken from the device id on first use, so ids generated on different devices
     * differ.
     */
    private DrUtIdGenerator _idGenerator = new DrUtIdGenerator();
    
    /**
     * When a device-id event arrives, the generator prefix is reset to zero so the next generateId
     * reads the new device id again.
     */
    private ICmEventHandler<NsDeviceIdInitializedEvent> _deviceIdInitializedListener =
            new ICmEventHandler<NsDeviceIdInitializedEvent>() {
        @Override
        public void invoke(NsDeviceIdInitializedEvent ev) {
            deviceIdInitialized(ev);
        }
    };
    
    /**
     * Milliseconds. It is the subsampling time window and is also the timer's initial delay in
     * show.
     */
    private final static long SUBSAMPLING_TIME = 1000;
    /**
     * Measured on screen: sprite distance multiplied by the stage zoom.
     */
    private final static double SUBSAMPLING_DIST = 10;
    
    /**
     * Short packet keys. Senders and receivers must use the same strings.
     */
    private final static String DR_OV_POINTER_ID                    = "ID";
    private final static String DR_OV_POINTER_PHASE                 = "PH";
    private final static String LINE_WIDTH                          = "LW";
    private final static String LINE_COLOR_RED                      = "LR";
    private final static String LINE_COLOR_GREEN                    = "LG";
    private final static String LINE_COLOR_BLUE                     = "LB";
    private final static String LINE_ALPHA                          = "LA";
    private final static String DETENTION_COUNT                     = "DC";
    private final static String FADEOUT_DURATION                    = "FD";
    private final static String TIMEOUT_DURATION                    = "TD";
    private final static String END_POINT_X                         = "EX";
    private final static String END_POINT_Y                         = "EY";
    private final static String CONTROL_POINT_X                     = "CX";
    private final static String CONTROL_POINT_Y                     = "CY";

    /**
     * Step kinds sent in the packet as ordinals, so the declaration order is part of the wire
     * format.
     */
    private enum DrOvPointerPhase {
        BEGIN,
        MOVE_TO_POINT,
        LINE_TO_POINT,
        QUAD_CURVE_TO_POINT,
        END,
        CANCEL,
        UNKNOWN;
        
        public int intValue() {
            return ordinal();
        }
        
        /**
         * values() returns a new array on each call, so the array is cached once here for index
         * lookups.
         */
        private static final DrOvPointerPhase[] MAP = values(); 
        
        /**
         * An out-of-range ordinal from a packet maps to UNKNOWN, and performPointerDirection
         * ignores UNKNOWN.
         */
        public static DrOvPointerPhase valueOf(int value) {
            if ((value < 0) || (MAP.length <= value))
                return UNKNOWN;
            else
                return MAP[value];
        }
    }
    
    /**
     * One pointer trail, local or remote. moveTo must be called first, because lineTo, quadTo and
     * end all read _lastSegment and _prev, and only moveTo sets them.
     */
    class Pointer {
        /**
         * One drawn segment plus the number of drawing commands appended to it. The initial moveTo
         * is not counted.
         */
        private class PathWithCount {
            public Path path;
            public int count;
            public long created;
        }
        private int _color = Color.BLACK;
        public String _sid;
        /**
         * The segment currently being extended. A new one is started every fadeoutDuration/16
         * seconds while drawing continues.
         */
        private PathWithCount _lastSegment;
        /**
         * Time in milliseconds when _lastSegment was created, set only in createSegment. It drives
         * both the split in lineTo/quadTo and checkFadeTime.
         */
        private long _lastTick;
        private PointF _prev;
        /**
         * Width in screen units. It is divided by the zoom scale when a path is built.
         */
        public double width = 1;
        /**
         * Seconds for a full fade. Divided by FADEOUT_DIVISION it also gives the segment length: 1
         * s / 16 = 62.5 ms.
         */
        public double fadeoutDuration = 1;
        /**
         * Seconds after which a retained segment is removed with no fade delay.
         */
        public double timeoutDuration = 30;
        /**
         * Upper limit on the total count of all retained segments. Above it, the oldest segments
         * are released.
         */
        public int detentionCount = 400;
        PaintSolid _paint = new PaintSolid(Color.BLACK);
        /**
         * True when _lastSegment is already in _detentions, or when no segment exists yet. draw
         * skips _lastSegment in that case, which avoids drawing it twice or drawing a null
         * segment.
         */
        private boolean _fading = true;
        /**
         * Retained segments, oldest first, drawn at full alpha until end, timeout or overflow.
         */
        private ArrayList<PathWithCount> _detentions = new ArrayList<PathWithCount>();
        private int _detentionPoints = 0;
        private Path _endPoint;
        private Sprite _sprite;
        
        protected Pointer(Sprite sprite, String sid) {
            _sprite = sprite;
            _sid = sid;
        }
        
        public String getSid() {
            return _sid;
        }
        
        /**
         * _color keeps the full ARGB value used in outgoing packets, while the paint gets only the
         * RGB bits with the alpha byte cleared.
         */
        public void setColor(int color) {
            _color = color;
            _paint = new PaintSolid(color & 0xffffff);
        }
        
        public int getColor() {
            return _color;
        }
        
        /**
         * Starts a fresh segment at pt and records pt as the last point for later splitting and
         * the end dot.
         */
        public void moveTo(PointF pt, double scale) {
            createSegment(scale);
            _lastSegment.path.moveTo(pt.x, pt.y);
            _prev = pt;
        }
        
        /**
         * If the current segment is younger than fadeoutDuration/16 seconds, the point is appended
         * to it. Otherwise the line is split at its midpoint, and the two halves go into the old
         * and the new segment so the trail has no gap.
         */
        public void lineTo(PointF pt, double scale) {
            try {
                _stage.setQueueing(true);
                // The _lastTick comparison inside this method is done in milliseconds: 1 s
                // duration / 16 = 62.5 ms.
                if ((System.currentTimeMillis() - _lastTick) < (fadeoutDuration * 1000.0 / FADEOUT_DIVISION)) {
                    _lastSegment.path.lineTo(pt.x, pt.y);
                    ++_lastSegment.count;
                    updateLastSegment();
                } else {
                    // Example: prev (0,0) and pt (10,4) give mid (5,2). The old segment ends at
                    // (5,2) and the new one runs from (5,2) to (10,4).
                    PointF mid = new PointF((pt.x + _prev.x) / 2, (pt.y + _prev.y) / 2);
                    _lastSegment.path.lineTo(mid.x, mid.y);
                    ++_lastSegment.count;
                    updateLastSegment();
                    startFadeout();
                    createSegment(scale);
                    _lastSegment.path.moveTo(mid.x, mid.y);
                    _lastSegment.path.lineTo(pt.x, pt.y);
                    ++_lastSegment.count;
                    updateLastSegment();
                }
                // Recorded before createEndPoint, which places the round end dot at _prev.
                _prev = pt;
                createEndPoint(scale);
            } finally {
                _stage.setQueueing(false);
            }
        }
        
        /**
         * Same time-slicing as lineTo, but a curve that must be split is cut at t = 0.5 with de
         * Casteljau midpoints, so the two halves trace exactly the original curve.
         */
        public void quadTo(PointF pt, PointF control, double scale) {
            try {
                _stage.setQueueing(true);
                // The path calls here pass (end point, control point), in the same order as this
                // method's parameters.
                if ((System.currentTimeMillis() - _lastTick) < (fadeoutDuration * 1000.0 / FADEOUT_DIVISION)) {
                    _lastSegment.path.quadTo(pt.x, pt.y, control.x, control.y);
                    ++_lastSegment.count;
                    updateLastSegment();
                } else {
                    // curvePt is the control point of the first half and endPt the control point
                    // of the second half. mid, their average, is the point on the curve at t =
                    // 0.5.
                    PointF curvePt = new PointF((_prev.x + control.x) / 2, (_prev.y + control.y) / 2);
                    PointF endPt = new PointF((pt.x + control.x) / 2, (pt.y + control.y) / 2);
                    PointF mid = new PointF((curvePt.x + endPt.x) / 2, (curvePt.y + endPt.y) / 2);
                    _lastSegment.path.quadTo(mid.x, mid.y, curvePt.x, curvePt.y);
                    ++_lastSegment.count;
                    updateLastSegment();
                    startFadeout();
                    createSegment(scale);
                    // The new segment starts exactly where the old one ended, at mid.
                    _lastSegment.path.moveTo(mid.x, mid.y);
                    _lastSegment.path.quadTo(pt.x, pt.y, endPt.x, endPt.y);
                    ++_lastSegment.count;
                    updateLastSegment();
                }
                _prev = pt;
                createEndPoint(scale);
            } finally {
                _stage.setQueueing(false);
            }
        }
        
        /**
         * Queues all retained segments for fading one after another, oldest first, each delayed by
         * a further fadeoutDuration/16 seconds. The current segment and the end dot fade last.
         * Example: three retained segments with 1 s duration get delays 0, 0.0625 and 0.125 s, and
         * the last segment and the dot get 0.1875 s.
         */
        public void end() {
            double duration = fadeoutDuration / FADEOUT_DIVISION;
            double delay = 0;
            for (PathWithCount ent : _detentions) {
                startFadeout(ent.path, delay);
                delay += duration;
            }
            // The current segment is queued even if it was already moved into _detentions, so it
            // can appear in _fadeout twice.
            startFadeout(_lastSegment.path, delay);
            _detentions.clear();
            _detentionPoints = 0;
            if (_endPoint != null) {
                startFadeout(_endPoint, delay);
                _endPoint = null;
            }
        }
        
        /**
         * Also resets _lastTick and clears _fading, so the new segment is drawn live and gets a
         * full time slice.
         */
        private void createSegment(double scale) {
            _lastSegment = new PathWithCount();
            _lastSegment.path = new Path();
            _lastSegment.path.setLinePaint(_paint);
            // Dividing by the zoom keeps the drawn width the same on screen: width 10 at zoom 2
            // becomes 5 sprite units.
            _lastSegment.path.setLineWidth((float) (width / scale));
            _lastSegment.path.setLineCap(LineCap.BUTT);
            _lastSegment.count = 0;
            _lastSegment.created = _lastTick = System.currentTimeMillis();
            _fading = false;
        }
        
        /**
         * _detentions is ordered by creation time, so the scan stops at the first entry that has
         * not yet expired.
         */
        private void checkTimeout(long now) {
            long timeoutTime = (long)(1000 * timeoutDuration);
            while (!_detentions.isEmpty()) {
                PathWithCount ent = _detentions.get(0);
                if ((now - ent.created) < timeoutTime)
                    break;
                // タイムアウトした安定部の痕跡は即刻消す
                _detentions.remove(0);
                _detentionPoints -= ent.count;
                startFadeout(ent.path, 0);
            }
        }
        
        /**
         * Moves the current segment into the retained list, at most once per segment because of
         * the _fading guard. If the total count then exceeds detentionCount, the oldest entries
         * are queued for fading with no delay until the total fits.
         */
        private void startFadeout() {
            if (_fading)
                return;
            _fading = true;
            // 現在描いている線分を痕跡として登録
            _detentions.add(_lastSegment);
            _detentionPoints += _lastSegment.count;
            // 余った痕跡を消す
            while (_detentionPoints > detentionCount) {
                PathWithCount ent = _detentions.remove(0);
                _detentionPoints -= ent.count;
                startFadeout(ent.path, 0);
            }
        }
        
        /**
         * Fading itself is done by the shared timer task, which redraws every entry in _fadeout.
         */
        private void startFadeout(Path path, double delay) {
            _fadeout.add(new FadeoutPath(path, fadeoutDuration, delay));
        }
        
        /**
         * Removes the path instruction and adds it again, so the changed path is redrawn without a
         * duplicate entry in the sprite's instruction list.
         */
        private void updateLastSegment() {
            Graphics graphics = _sprite.getGraphics();
            graphics.removeInstruction(_lastSegment.path);
            graphics.drawPath(_lastSegment.path);
        }
        
        /**
         * Used by the timer after it clears the graphics, to put back everything this pointer
         * still shows at full alpha.
         */
        public void draw(Graphics graphics) {
            if (!_fading) 
                graphics.drawPath(_lastSegment.path);
            for (PathWithCount ent : _detentions)
                graphics.drawPath(ent.path);
            if (_endPoint != null)
                graphics.drawPath(_endPoint);
        }
        
        /**
         * Called by the timer every FADEOUT_CHECK_INTERVAL ms. A pause longer than one time slice
         * retains the current segment, even if no new point arrives.
         */
        public void checkFadeTime(long now) {
            if ((now - _lastTick) > (fadeoutDuration * 1000.0 / FADEOUT_DIVISION)) {
                startFadeout();
            }
            checkTimeout(now);
        }
        
        /**
         * Replaces the round dot at the latest point. Its diameter equals the line width in screen
         * units, and it is filled with line width 0.
         */
        void createEndPoint(double scale) {
            removeEndPoint();
            android.graphics.Path aFPath = new android.graphics.Path();
            double r = width / scale / 2;
            aFPath.addOval(new RectF((float) (_prev.x - r), (float) (_prev.y - r), (float) (_prev.x + r),
                    (float) (_prev.y + r)), android.graphics.Path.Direction.CW);
            _endPoint = new Path(aFPath);
            _endPoint.setFillPaint(_paint);
            _endPoint.setLineWidth(0);
            _sprite.getGraphics().drawPath(_endPoint);
        }
        
        void removeEndPoint() {
            if (_endPoint != null) {
                _sprite.getGraphics().removeInstruction(_endPoint);
                _endPoint = null;
            }
        }
    };
    
    /**
     * Remote pointers keyed by the id from their packets. Entries are added on BEGIN and removed
     * on END or CANCEL, on the UI thread.
     */
    private HashMap<String, Pointer> _pointers = new HashMap<String, Pointer>();
    /**
     * Pointer of the touch in progress on this device, or null between touches.
     */
    Pointer _local;
    /**
     * _prev and _prevTime hold the last touch point that was kept and its time, for subsampling
     * and curve smoothing.
     */
    PointF _prev;
    long _prevTime;
    
    public LaserPointerCanvas(NtNoteController sheet) {
        _sheet = sheet;
    }

    /**
     * Must be called before enable or disable, which register the listeners built here. In
     * collaboration mode the overlay is shown at once so remote pointers can be drawn even while
     * local input is off.
     */
    public void init() {
        _touchListener = new TouchListener() {

            @Override
            public void touchStart(TouchEvent ev) {
                onTouchesBegan(ev);
            }

            @Override
            public void touchMove(TouchEvent ev) {
                onTouchesMoved(ev);
            }

            @Override
            public void touchEnd(TouchEvent ev) {
                onTouchesEnded(ev);
            }

            @Override
            public void touchCancel(TouchEvent ev) {
                onTouchesEnded(ev);
            }
        };
        // Only the zoom callbacks do work. They copy the viewport zoom into the stage so the
        // overlay follows the page.
        _viewportListener = new ViewportListener() {

            @Override
            public void scrollStart() {
            }

            @Override
            public void scrollChanging() {
            }

            @Override
            public void scrollChanged() {
            }

            @Override
            public void scrollEnd(boolean inertia) {
            }

            @Override
            public void scrollInertiaStart() {
            }

            @Override
            public void scrollInertiaEnd(boolean clipped) {
            }

            @Override
            public void zoomStart() {
            }

            @Override
            public void zoomChanging() {
                syncZoom();
            }

            @Override
            public void zoomEnd(boolean rebound) {
                // A zoom that ends with a rebound is synced later, in zoomReboundEnd.
                if (!rebound)
                    syncZoom();
            }

            @Override
            public void zoomChanged() {
                syncZoom();
            }

            @Override
            public void zoomReboundStart() {
            }

            @Override
            public void zoomReboundEnd(boolean continuing) {
                syncZoom();
            }

            @Override
            public void sizeChanged(int width, int height) {
            }
        };
        
        if (_sheet.isCollabo()) {
            show();
            initIdGenerator();
        }
        // The listener is added even outside collaboration mode, so a later device-id change still
        // resets the id prefix.
        if (_sheet.getDirectionManager() != null) {
            _sheet.getDirectionManager().addDeviceIdInitializedEventListener(_deviceIdInitializedListener);
        }
    }
    
    /**
     * Removes what init and show registered. The touch listener is removed only by disable.
     */
    public void destroy() {
        if (_sheet.getDirectionManager() != null) {
            _sheet.getDirectionManager().removeDeviceIdInitializedEventListener(_deviceIdInitializedListener);            
        }
        hide();
    }
    
    /**
     * initIdGenerator may fail when no device id is available yet, and generateId is still called
     * with the zero prefix in that case.
     */
    private DrUtId generateId() {
        initIdGenerator();
        return _idGenerator.generateId();
    }
    
    /**
     * Returns true once a prefix is set. A zero prefix counts as unset, which is how
     * deviceIdInitialized forces a new read.
     */
    private boolean initIdGenerator() {
        if (0 != _idGenerator.prefix())
            return true;
        if (null == _sheet.getDirectionManager())
            return false;
        String deviceId = _sheet.getDirectionManager().getDeviceId();
        if (null == deviceId)
            return false;
        // The device id must be a decimal string, because Long.parseLong throws on anything else.
        _idGenerator.setPrefix(Long.parseLong(deviceId));
        return true;
    }
    
    private void deviceIdInitialized(NsDeviceIdInitializedEvent ev) {
        _idGenerator.setPrefix(0);
    }
    
    /**
     * Builds stage, layer and sprite, hooks the zoom listener and starts the fade timer. It does
     * nothing when the sprite already exists.
     */
    private void show() {
        if (_sprite != null)
            return;
        Viewport viewport = _sheet.getViewport();
        _stage = new Stage();
        viewport.setOverLayer2(new Layer(_stage));
        _sprite = new Sprite();
        _stage.setSprite(_sprite);
        NtInteractiveEventManager interaction = _sheet.getInteractiveEventManager();
        if (interaction != null) {
            interaction.addViewportListener(_viewportListener);
        }
        syncZoom();
        // The first tick comes after SUBSAMPLING_TIME (1000 ms), and later ticks every 40 ms.
        _timer.schedule(_fadeoutTask, SUBSAMPLING_TIME, FADEOUT_CHECK_INTERVAL);
    }
    
    /**
     * Stops the timer first so no tick runs against the stage and sprite that are set to null
     * below.
     */
    private void hide() {
        if (_sprite == null)
            return;
        _timer.cancel();
        _local = null;
        _fadeout.clear();
        _pointers.clear();
        NtInteractiveEventManager interaction = _sheet.getInteractiveEventManager();
        if (interaction != null) {
            interaction.removeViewportListener(_viewportListener);
        }
        _sheet.getViewport().setOverLayer2(null);
        _stage = null;
        _sprite = null;
    }

    
    /**
     * disable runs first, so calling enable twice does not register the touch listener twice.
     */
    public void enable() {
        disable();
        if (!_sheet.isCollabo()) {
            show();
        }
        NtInteractiveEventManager interaction = _sheet.getInteractiveEventManager();
        if (interaction != null) {
            interaction.addTouchListener(_touchListener);
        }
    }
    
    public void disable() {
        // In collaboration mode the overlay stays visible so remote pointers keep drawing. Only
        // local touch input is turned off.
        if (!_sheet.isCollabo()) {
            hide();
        }
        NtInteractiveEventManager interaction = _sheet.getInteractiveEventManager();
        if (interaction != null) {
            interaction.removeTouchListener(_touchListener);
        }
    }
    
    /**
     * Drops all pointers and pending fades without any animation.
     */
    public void clear() {
        _local = null;
        _fadeout.clear();
        _pointers.clear();
        if (_sprite != null)  {
            Graphics graphics = _sprite.getGraphics();
            // The bounds are read before clear, while they still cover the drawn paths, so that
            // area gets repainted.
            _sprite.invalidate(graphics.getBounds());
            graphics.clear();
        }
    }
    
    /**
     * Needs _stage, which exists while the viewport listener is registered, from show until hide.
     */
    private void syncZoom() {
        float scale = _sheet.getViewport().getZoomScale();
        _stage.setZoom(scale);
    }
    
    private NtNoteController _sheet;
    
    /**
     * Converts a touch from viewport coordinates to stage and then to sprite coordinates. Packets
     * carry sprite coordinates.
     */
    private PointF getPoint(TouchEvent ev) {
        PointF pt = ev.getPoint();
        Viewport viewport = _sheet.getViewport();
        pt = viewport.viewportToStage(pt);
        pt = _stage.stageToSprite(pt);
        return pt;
    }
    
    /**
     * Creates a new local pointer with a new id and the user's color and width. It sends two
     * packets, BEGIN with the style and MOVE_TO_POINT with the start point, in that order, because
     * receivers create the pointer on BEGIN.
     */
    void onTouchesBegan(TouchEvent ev) {
        PointF pt = getPoint(ev);
        _local = createPointer(DrUtIdGenerator.stringFromId(generateId()));
        NtUserDefaults u = NtUserDefaults.getInstance();
        _local.setColor(u.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR));
        // Width defaults to 10 when no thickness setting exists.
        _local.width = u.getFloatValue("LaserPointerThickness", 10);
        HashMap<String, Object> map = createPacket();
        beginPointer(_local, map);
        sendPacket(map);
        map = createPacket();
        moveToPoint(_local, pt, map);
        _prev = pt;
        _prevTime = System.currentTimeMillis();
        sendPacket(map);
    }
    
    /**
     * Keeps a point only if 1000 ms have passed or it moved at least 10 on screen. Example: a
     * 4-unit move at zoom 2 is 8 on screen, so within one second it is dropped.
     */
    void onTouchesMoved(TouchEvent ev) {
        PointF pt = getPoint(ev);
        // 前回から時間も距離も離れていなければ間引く
        if (((System.currentTimeMillis() - _prevTime) < SUBSAMPLING_TIME) &&
                (Math.hypot(_prev.x - pt.x, _prev.y - pt.y) * _stage.getZoom() < SUBSAMPLING_DIST)) {
            return;
        }
        HashMap<String, Object> map = createPacket();
        // Midpoint smoothing: each curve ends halfway between the last kept point and the new one
        // and uses the last kept point as control, so successive curves join smoothly.
        quadCurveToPoint(_local, new PointF((pt.x + _prev.x) / 2, (pt.y + _prev.y) / 2), _prev, map);
        _prev = pt;
        _prevTime = System.currentTimeMillis();
        sendPacket(map);
    }
    
    /**
     * Touch cancel also ends here, so a cancelled touch fades like a finished one and sends END,
     * not CANCEL.
     */
    void onTouchesEnded(TouchEvent ev) {
        HashMap<String, Object> map = createPacket();
        endPointer(_local, map);
        sendPacket(map);
        _local = null;
    }
    
    private Pointer createPointer(String sid) {
        return new Pointer(_sprite, sid);
    }
    
    /**
     * Fills the BEGIN packet with style and timing. With a null packet, used for remote pointers,
     * it does nothing.
     */
    private void beginPointer(Pointer pointer, HashMap<String, Object> packet) {
        if (packet == null)
            return;
        // Color channels are sent premultiplied by alpha and scaled to 0..1. Example: 0x80FF0000
        // gives alpha 0.502, red 0.502, green 0, blue 0.
        double alpha = Color.alpha(pointer.getColor()) / 255.0;
        packet.put(DR_OV_POINTER_ID, pointer.getSid());
        packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.BEGIN.intValue());
        packet.put(LINE_WIDTH, pointer.width);
        packet.put(LINE_COLOR_RED, Color.red(pointer.getColor()) * alpha / 255.0);
        packet.put(LINE_COLOR_GREEN, Color.green(pointer.getColor()) * alpha / 255.0);
        packet.put(LINE_COLOR_BLUE, Color.blue(pointer.getColor()) * alpha / 255.0);
        packet.put(LINE_ALPHA, alpha);
        packet.put(DETENTION_COUNT, pointer.detentionCount);
        packet.put(FADEOUT_DURATION, pointer.fadeoutDuration);
        packet.put(TIMEOUT_DURATION, pointer.timeoutDuration);
    }
    
    private void endPointer(Pointer pointer, HashMap<String, Object> packet) {
        // In this method and the next helpers, the drawing runs before the packet check, so local
        // drawing works even when packets are disabled.
        pointer.end();
        if (packet == null)
            return;
        packet.put(DR_OV_POINTER_ID, pointer.getSid());
        packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.END.intValue());
    }
    
    private void moveToPoint(Pointer pointer, PointF endPt, HashMap<String, Object> packet) {
        pointer.moveTo(endPt, _stage.getZoom());
        if (packet == null)
            return;
        packet.put(DR_OV_POINTER_ID, pointer.getSid());
        packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.MOVE_TO_POINT.intValue());
        packet.put(END_POINT_X, endPt.x);
        packet.put(END_POINT_Y, endPt.y);
    }
    
    private void lineToPoint(Pointer pointer, PointF endPt, HashMap<String, Object> packet) {
        pointer.lineTo(endPt, _stage.getZoom());
        if (packet == null)
            return;
        packet.put(DR_OV_POINTER_ID, pointer.getSid());
        packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.LINE_TO_POINT.intValue());
        packet.put(END_POINT_X, endPt.x);
        packet.put(END_POINT_Y, endPt.y);
    }
    
    /**
     * The packet carries both the end point and the control point, and the receiver passes them to
     * quadTo in the same order.
     */
    private void quadCurveToPoint(Pointer pointer, PointF endPt, PointF controlPt, HashMap<String, Object> packet) {
        pointer.quadTo(endPt, controlPt, _stage.getZoom());
        if (packet == null)
            return;
        packet.put(DR_OV_POINTER_ID, pointer.getSid());
        packet.put(DR_OV_POINTER_PHASE, DrOvPointerPhase.QUAD_CURVE_TO_POINT.intValue());
        packet.put(CONTROL_POINT_X, controlPt.x);
        packet.put(CONTROL_POINT_Y, controlPt.y);
        packet.put(END_POINT_X, endPt.x);
        packet.put(END_POINT_Y, endPt.y);
    }

    /**
     * フェードアウト中の描画パス
     */
    class FadeoutPath {
        /**
         * Each fading path owns its timing: _start in ms, including the delay, and _step, the ms
         * per alpha step.
         */
        private Path _path;
        private long _start;
        private int _tick;
        private long _step;
        
        public FadeoutPath(Path path, double duration, double delay) {
            _path = path;
            _tick = 0;
            // 1 s duration gives 62 ms per step, the fraction being dropped by the cast.
            _step = (long)(1000 * duration / FADEOUT_DIVISION);
            _start = System.currentTimeMillis() + (int)(1000 * delay);
        }
        
        /**
         * Returns false once all sixteen steps have passed, and the caller removes the entry.
         * Before _start the path is drawn at its current alpha.
         */
        public boolean draw(long now, Graphics graphics) {
            if ((now - _start) > 0) {
                int tick = (int)((now - _start) / _step);
                if (tick >= FADEOUT_DIVISION)
                    return false;
                if (tick != _tick) {
                    _tick = tick;
                    // Step k gives alpha (16 - k) / 16, for example 15/16 at step 1 and 1/16 at
                    // step 15. Step 0 leaves the alpha unchanged.
                    float alpha = (float)(FADEOUT_DIVISION - _tick) / FADEOUT_DIVISION;
                    _path.setLineAlpha(alpha);
                    _path.setFillAlpha(alpha);
                }
            }
            graphics.drawPath(_path);
            return true;
        }
    };
    /**
     * Number of alpha steps in a fade, and the divisor for the segment time slice.
     */
    private final int FADEOUT_DIVISION = 16;
    /**
     * Timer period in milliseconds.
     */
    private final int FADEOUT_CHECK_INTERVAL = 40;
    private UiTimer _timer = new UiTimer();
    private ArrayList<FadeoutPath> _fadeout = new ArrayList<FadeoutPath>();
    /**
     * Runs on each timer tick. It first lets every pointer retain or expire segments, then redraws
     * the whole sprite only while some path is fading.
     */
    private Runnable _fadeoutTask = new Runnable() {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (_local != null)
                _local.checkFadeTime(now);
            for (Pointer pointer : _pointers.values())
                pointer.checkFadeTime(now);
            // With nothing fading, the live segments are already in the graphics through
            // updateLastSegment, so no redraw is needed.
            if (_fadeout.size() == 0)
                return;
            try {
                _stage.setQueueing(true);
                Graphics graphics = _sprite.getGraphics();
                // The full redraw order is fading paths first, then the live trails, so live
                // trails stay on top.
                graphics.clear();
                for (Iterator<FadeoutPath> it = _fadeout.iterator(); it.hasNext();) {
                    if (!it.next().draw(now, graphics))
                        it.remove();
                }
                if (_local != null)
                    _local.draw(graphics);
                for (Pointer pointer : _pointers.values())
                    pointer.draw(graphics);
            } finally {
                _stage.setQueueing(false);
            }
        }
    }; 

    /**
     * Returns null when the sheet cannot send directions. Every helper then skips filling the
     * packet, and sendPacket sends nothing.
     */
    private HashMap<String, Object> createPacket() {
        if (!_sheet.isDirectable()) {
            return null;
        }
        return NtLaserPointerDirectionData.createLaserPointerData();
    }
    
    private void sendPacket(HashMap<String, Object> packet) {
        if (packet == null) {
            return;
        }
        NtLaserPointerDirectionData direction = NtLaserPointerDirectionData.newDirectionData();
        direction.setLaserPointerData(packet);
        _sheet.sendLaserPointerDirection(direction);
    }
            
    /**
     * Processes each received direction in order. completion runs in the finally block, so it runs
     * even if a direction throws.
     */
    @Override
    public void handleDirections(List<NsReceivedDirection> directions,
            INsDirectionObserver target, 
            Runnable completion) {
        try {
            for (NsReceivedDirection direction : directions) {
                NtPageController currentPage = _sheet.getCurrentPage();
                // A direction counts for the current page only when its id starts with the page
                // id.
                if (direction.receiveInfo().boothId.startsWith(currentPage.getPageId())) {
                    // A personal-layer direction is dropped when this page has that layer hidden.
                    if (ScSchoolUtils.isPersonalLayerId(direction.receiveInfo().boothId)
                            && !currentPage.isVisibleForLayerId(direction.receiveInfo().boothId)) {
                        continue;
                    }
                } else{
                    // レーザがページ違いの場合は無視
                    continue;
                }
                Object object = direction.direction();
                if (NtLaserPointerDirectionData.isTargetDirection(object)){
                    HashMap<String, Object> packet = new NtLaserPointerDirectionData(object).laserPointerData();
                    performPointerDirection(packet);
                }else{
                    CmLog.warn("received unknown direction");
                }
            }
        } finally {
            completion.run();
        }
    }
    
    /**
     * Reverses the premultiplied packet color. Example: a 0.502, r 0.502 gives argb(128, 255, 0,
     * 0). Alpha below 0.5/128 gives 0, and channels are clamped to 1.
     */
    private int fromPargb(double a, double r, double g, double b) {
        if (a < 0.5 / 128)
            return 0;
        else
            return Color.argb((int)(255 * a),
                    (int)(255 * Math.min(r / a, 1)),
                    (int)(255 * Math.min(g / a, 1)),
                    (int)(255 * Math.min(b / a, 1)));
    }
    
    /**
     * Decodes the packet on the calling thread and posts the pointer changes to the UI thread. Any
     * exception, for example from a missing key, is logged and the packet is dropped.
     */
    private void performPointerDirection(HashMap<String, Object> packet) {
        try {
            final Pointer pointer;
            final String sid = (String) packet.get(DR_OV_POINTER_ID);
            final PointF pt;
            final PointF control;
            // Missing or out-of-range phase values end up as UNKNOWN, which no branch handles.
            DrOvPointerPhase phase = DrOvPointerPhase.valueOf(CmUtils.toInt(packet.get(DR_OV_POINTER_PHASE)).intValue());
  
            if (phase == DrOvPointerPhase.BEGIN) {
                final Pointer ptr;
                pointer = ptr = createPointer(sid);
                ptr.width = CmUtils.toDouble(packet.get(LINE_WIDTH));
                double red = CmUtils.toDouble(packet.get(LINE_COLOR_RED));
                double green = CmUtils.toDouble(packet.get(LINE_COLOR_GREEN));
                double blue = CmUtils.toDouble(packet.get(LINE_COLOR_BLUE));
                ptr.setColor(fromPargb(CmUtils.toDouble(packet.get(LINE_ALPHA)), red, green, blue));
                // At least 1, so a zero or negative count from a peer cannot drop every segment at
                // once.
                ptr.detentionCount = Math.max(CmUtils.toInt(packet.get(DETENTION_COUNT)).intValue(), 1);
                ptr.fadeoutDuration = CmUtils.toDouble(packet.get(FADEOUT_DURATION));
                ptr.timeoutDuration = CmUtils.toDouble(packet.get(TIMEOUT_DURATION));
                // The pointer goes into _pointers on the UI thread, the same thread that reads
                // _pointers in the fade task.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        _pointers.put(sid, ptr);
                        beginPointer(ptr, null);
                    }
                });
            } else {
                // Steps for an id with no known BEGIN are ignored.
                pointer =  _pointers.get(sid);
                if (pointer == null) {
                    return;
                }
                switch (phase) {
                case MOVE_TO_POINT:
                    pt = new PointF();
                    pt.x = CmUtils.toFloat(packet.get(END_POINT_X));
                    pt.y = CmUtils.toFloat(packet.get(END_POINT_Y));
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            moveToPoint(pointer, pt, null);
                        }
                    });
                    break;
                    
                case LINE_TO_POINT:
                    pt = new PointF();
                    pt.x = CmUtils.toFloat(packet.get(END_POINT_X));
                    pt.y = CmUtils.toFloat(packet.get(END_POINT_Y));
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            lineToPoint(pointer, pt, null);
                        }
                    });
                    break;
        
                case QUAD_CURVE_TO_POINT:
                    pt = new PointF();
                    pt.x = CmUtils.toFloat(packet.get(END_POINT_X));
                    pt.y = CmUtils.toFloat(packet.get(END_POINT_Y));
                    control = new PointF();
                    control.x = CmUtils.toFloat(packet.get(CONTROL_POINT_X));
                    control.y = CmUtils.toFloat(packet.get(CONTROL_POINT_Y));
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            quadCurveToPoint(pointer, pt, control, null);
                        }
                    });
                    break;
                    
                // END and CANCEL are treated alike: the pointer is removed from the map, and its
                // trail still fades out through _fadeout.
                case END:
                case CANCEL:
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            _pointers.remove(sid);
                            endPointer(pointer, null);
                        }
                    });
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            CmLog.debug("exception %s", e.toString());
        }
    }

    /**
     * Fixed handler id that this canvas reports for its directions.
     */
    @Override
    public String getDirectionHandlerID() {
        return "TheNoteLaserP";
    }
    
}
