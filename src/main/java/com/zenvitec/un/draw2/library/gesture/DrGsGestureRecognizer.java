/*
 * Turns single-pointer touch and long-press callbacks into finger gesture notifications for
 * registered listeners, with each position mapped from viewport to canvas coordinates. The flag
 * m_touching allows one touch at a time: begin callbacks are ignored while it is set, move, end
 * and cancel are ignored while it is clear, and end or cancel clear it again. setBaseView must
 * come before updateCoordinates, which reads the stage's viewport; one of the two update methods
 * must run before touches so the matrix matches the current view. Moves, ends and cancels report
 * milliseconds elapsed since the start time recorded at the begin. updateLongPressSettings copies
 * the long-press duration and movement onto the viewport's hold and drag thresholds.
 */
package com.zenvitec.un.draw2.library.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class DrGsGestureRecognizer implements TouchListener, LongPressListener
{
    /**
     * Listeners are notified in HashSet iteration order, which has no set order, and a listener
     * added twice is held only once.
     */
    private HashSet< DrGsGestureEventListener > m_listeners = new HashSet<DrGsGestureEventListener>();

    private Stage m_baseView;

    private HashSet< String > m_penIds = new HashSet<String>();

    private boolean m_touching = false;
    /**
     * Both update methods rebuild this matrix from scratch, so whichever was called last decides
     * the mapping.
     */
    private final Matrix m_matrixFromViewportToCanvas = new Matrix();
    private final RectEx m_displayBounds = new RectEx();
    private final PointF m_translate = new PointF();
    private float m_angleInRadians;
    private float m_zoom;

    private int m_permittedFingerCount = 1;
    private boolean m_restrictPenToRegisteredId;
    private boolean m_recognizeMouse = false;
    private double m_longPressDuration = 0.5;
    private float m_longPressMovement = 10.0f;
    private float m_uncancelThreshold;

    private int m_uid;

    private long m_startTime;

    private static final int TOUCH_INDEX = 1;

	/**
	 * Returns the stored instance itself, so a caller that changes it changes this recognizer's
	 * bounds; translate() behaves the same way.
	 */
	public RectEx displayBounds() {
        return m_displayBounds;
	}

	public float angleInRadians() {
        return m_angleInRadians;
	}

	public float zoom() {
        return m_zoom;
	}

    public PointF translate() {
        return m_translate;
    }

	public Stage baseView() {
        return m_baseView;
	}

    /**
     * コントローラー使用前に呼び出して必要な情報を設定する必要がある
     */
	public void setBaseView( Stage value ) {
        m_baseView = value;
	}

	public int permittedFingerCount() {
        return m_permittedFingerCount;
	}

	public void setPermittedFingerCount( int value ) {
        // TODO 2 指以上に対応する
        if( value != 1 ) {
            DrUtLogger.error( 0, "not suppoted" );
        }
	}

	public boolean restrictPenToRegisteredId() {
        return m_restrictPenToRegisteredId;
	}

	public void setRestrictPenToRegisteredId( boolean value ) {
        m_restrictPenToRegisteredId = value;
	}

	public boolean recognizeMouse() {
        return m_recognizeMouse;
	}

	public void setRecognizeMouse( boolean value ) {
        m_recognizeMouse = value;
	}

    /**
     * ロングプレスと判定する時間（秒）
     */
	public double longPressDucration() {
        return m_longPressDuration;
	}

	public void setLongPressDuration( double value ) {
        m_longPressDuration = value;
	}

    /**
     * ロングプレスと判定する移動量（dp）
     */
	public float longPressMovement() {
        return m_longPressMovement;
	}

	public void setLongPressMovement( float value ) {
        m_longPressMovement = value;
	}

	public float uncancelThreshold() {
        return m_uncancelThreshold;
	}

    public void setUncancelThreshold( float value ) {
        m_uncancelThreshold = value;
    }

	public int uid() {
        return m_uid;
	}

    public void setUid( int value ) {
        m_uid = value;
    }

	public void addEventListener( DrGsGestureEventListener listener_ ) {
        m_listeners.add( listener_ );
	}

	public void removeEventListener( DrGsGestureEventListener listener_ ) {
        m_listeners.remove( listener_ );
	}

	public void removeAllEventListeners() {
        m_listeners.clear();
	}

    /**
     * The matrix becomes scale times translate, so a point p maps to (p + translate) / zoom. For
     * example, zoom 2, translate (10,0) and a touch at (30,0) give (20,0). Any rotation set by
     * updateCoordinates is dropped, and displayBounds and the angle keep their old values.
     */
    public void updateCoordinatesWithZoom( float zoom, PointF translate ) {
        m_zoom = zoom;
        m_translate.set( translate );
        m_matrixFromViewportToCanvas.setScale( 1f / zoom, 1f / zoom );
        m_matrixFromViewportToCanvas.preTranslate( translate.x, translate.y );
    }

	public void updateCoordinates( RectEx displayBounds, float radian, float zoom ) {
        m_displayBounds.set( displayBounds );
        m_angleInRadians = radian;
        m_zoom = zoom;
        // Overwrites whatever translate updateCoordinatesWithZoom stored, taking the origin of the
        // bounds instead.
        m_translate.set( m_displayBounds.x, m_displayBounds.y );

        // m_baseView must already be set. When the stage has no viewport, the document's main view
        // is used in its place.
        Viewport vp = m_baseView.getViewport();
        if(vp == null) {
            vp = NtEditorWindowController.getInstance().getDocument().getMainView();
        }
        if (vp == null) {
            DrUtLogger.error(0, null );
            // Bounds, angle and zoom have already been stored at this point, but the matrix keeps
            // its previous mapping.
            return;
        }

        // Pre-operations apply in reverse order. A touch is first shifted so the viewport centre
        // is the origin, then scaled by 1/zoom, rotated by radian, and finally moved to the centre
        // of displayBounds. Example with a 200×100 viewport, zoom 2, angle 0 and bounds centred at
        // (50,50): a touch at (200,50) becomes (100,0), then (50,0), then (100,50).
        float x = IOSUtil.CGRectGetMidX( displayBounds );
        float y = IOSUtil.CGRectGetMidY( displayBounds );
        m_matrixFromViewportToCanvas.setTranslate(x, y);
        m_matrixFromViewportToCanvas.preRotate((float)Math.toDegrees(radian));
        m_matrixFromViewportToCanvas.preScale(1f / zoom, 1f / zoom);
        float halfViewportWidth = vp.getWidth()/2.0f;
        float halfViewportHeight = vp.getHeight()/2.0f;
        m_matrixFromViewportToCanvas.preTranslate(-halfViewportWidth, -halfViewportHeight);
	}

	public void registerPenId( String penId_ ) {
        m_penIds.add( penId_ );
	}

	public void unregisterPenId( String penId_ ) {
        m_penIds.remove( penId_ );
	}

	public void cancelAll() {
        // Does nothing unless a touch is active. Because no event is available, elapsed time is
        // measured with SystemClock.uptimeMillis against m_startTime.
        if( m_touching ) {
            long  timestamp_ = SystemClock.uptimeMillis() - m_startTime;
            Iterator< DrGsGestureEventListener > i_ = m_listeners.iterator();
            while( i_.hasNext() ) {
                DrGsGestureEventListener listener_ = i_.next();
                listener_.fingerTouchCanceled( 1, timestamp_, m_uid );
            }
            m_touching = false;
        }
    }

	public void touchStart( TouchEvent event_ ) {
        // A second begin during an active touch is dropped rather than restarting the touch. Per
        // the inline note, the long-press path ends with a touch end, which clears the flag.
        if( m_touching )/*dont convine Touch. if long press end, touch end occur.*/ {
            return;
        }

        m_touching = true;
        m_startTime = event_.getEventTime();

        // The begin callback gets a wall-clock Calendar, while later callbacks get millisecond
        // offsets from m_startTime. The finger count is always 1, which matches touchCount.
        Calendar timestamp_ = Calendar.getInstance();
        PointF point_ = locationOfTouch( event_ );
        Iterator< DrGsGestureEventListener > i_ = m_listeners.iterator();
        while( i_.hasNext() ) {
            DrGsGestureEventListener listener_ = i_.next();
            listener_.fingerTouchBeganAtPoint( point_, 1, timestamp_, m_uid );
        }
	}

	public void touchMove( TouchEvent event_ ) {
        if( !m_touching ) {
            return;
        }
        long  timestamp_ = event_.getEventTime() - m_startTime;
        PointF point_ = locationOfTouch( event_ );
        Iterator< DrGsGestureEventListener > i_ = m_listeners.iterator();
        while( i_.hasNext() ) {
            DrGsGestureEventListener listener_ = i_.next();
            listener_.fingerTouchMovedAtPoint( point_, 1, timestamp_, m_uid );
        }
	}

	public void touchEnd( TouchEvent event_ ) {
        if( !m_touching ) {
            return;
        }
        long  timestamp_ = event_.getEventTime() - m_startTime;
        PointF point_ = locationOfTouch( event_ );
        Iterator< DrGsGestureEventListener > i_ = m_listeners.iterator();
        while( i_.hasNext() ) {
            DrGsGestureEventListener listener_ = i_.next();
            listener_.fingerTouchEndedAtPoint( point_, 1, timestamp_, m_uid );
        }

        // The flag is cleared only after the listeners run, so touchCount still reports 1 during
        // the end callbacks; touchCancel does the same.
        m_touching = false;
	}

	public void touchCancel( TouchEvent event_ ) {
        if( !m_touching ) {
            return;
        }
        long  timestamp_ = event_.getEventTime() - m_startTime;
        // Cancel passes no position, only the elapsed time.
        Iterator< DrGsGestureEventListener > i_ = m_listeners.iterator();
        while( i_.hasNext() ) {
            DrGsGestureEventListener listener_ = i_.next();
            listener_.fingerTouchCanceled( 1, timestamp_, m_uid );
        }
        m_touching = false;
	}
    @Override
    public void longPressStart(TouchEvent event_) {
        if( m_touching )/*dont convine Touch. if long press end, touch end occur.*/ {
            return;
        }

        // If a plain touch is already active, the whole long press is ignored and no long-press
        // callback is sent. Otherwise each listener gets a begin and then a long-press callback
        // with elapsed time 0.
        m_touching = true;

        Calendar timestamp_ = Calendar.getInstance();
        // 以降のイベント時刻と同じ時間軸で開始時刻を記録する
        m_startTime = event_.getEventTime();
        PointF point_ = locationOfTouch( event_ );
        Iterator< DrGsGestureEventListener > i_ = m_listeners.iterator();
        while( i_.hasNext() ) {
            DrGsGestureEventListener listener_ = i_.next();
            listener_.fingerTouchBeganAtPoint( point_, 1, timestamp_, m_uid );
            listener_.fingerTouchLongPressedAtPoint( point_, 1, 0, m_uid );
        }
    }
    @Override
    public void longPressMove(TouchEvent event) {
        // Long-press move, end and cancel reuse the plain handlers, so one m_touching flag
        // controls both paths.
        touchMove( event );
    }
    @Override
    public void longPressEnd(TouchEvent event) {
        touchEnd( event );
    }
    @Override
    public void longPressCancel(TouchEvent event) {
        touchCancel( event );
    }
    //--------------------------------------------------------------------------------------------------
    //					Local
    //--------------------------------------------------------------------------------------------------
	/**
	 * ビューポート座標をキャンバス座標に変換する
	 */
	PointF locationOfTouch( TouchEvent event_ ) {
        float[] point_ = new float[] { event_.getX(), event_.getY() };
        // mapPoints overwrites the array in place with canvas coordinates.
        m_matrixFromViewportToCanvas.mapPoints(point_);
        return new PointF( point_[0], point_[1] );
	}

	public int touchCount() {
        // Reports only 0 or 1, since just one touch is tracked.
        return m_touching ? 1 : 0;
	}

    /**
     * Must be called after changing duration or movement, because the setters alone do not update
     * the viewport.
     */
    public void updateLongPressSettings() {
        if( m_baseView == null ) {
            return;
        }
        Viewport vp = m_baseView.getViewport();
        if( vp == null ) {
            return;
        }

        if( m_longPressDuration > 0.0f && m_longPressMovement > 0.0f ) {
            // Converts seconds to milliseconds (0.5 becomes 500) and dp to pixels by display
            // density (10 at density 2.0 becomes 20). If either setting is 0 or less, the viewport
            // gets a hold threshold of Integer.MAX_VALUE and a drag threshold of -1 instead.
            vp.setHoldThreshold( (long)( m_longPressDuration * 1000.0 ) );
            float drag = m_longPressMovement * vp.getResources().getDisplayMetrics().density;
            vp.setDragThreshold( drag );
        } else {
            vp.setHoldThreshold( Integer.MAX_VALUE );
            vp.setDragThreshold( -1.0f );
        }
    }
}
