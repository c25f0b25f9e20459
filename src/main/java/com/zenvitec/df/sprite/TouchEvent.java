/*
 * A common view of a touch sample, with a main point and per-pointer lookups, so gesture code can
 * work with both real and synthetic input. OnMotion, TouchEventWithID and TouchEventWithHistory
 * wrap an Android MotionEvent. They differ in where their main point comes from: the primary
 * pointer, one tracked pointer id, or a batched historical sample. OnPoint and OnTwoPoints are
 * built from plain points. Each of the three wrappers has a single shared static instance that is
 * re-pointed at each new MotionEvent, so one of them reflects only the latest init or update call.
 * Several types extend PointF and return themselves from getPoint.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;
import android.view.MotionEvent;

public interface TouchEvent
{
    long getEventTime();
    PointF getPoint();
    float getX();
    float getY();
    boolean doubleTapped();

    int getButtonState();
    boolean isHistorical();
    
    int getPointerCount();
    int getPointerId(int index);
    int indexOf(int pointerId);

    PointF getPointer(int pointerId);
    
    
    /**
     * Interface fields are implicitly public static final, so every user shares this one instance
     * and each init overwrites it.
     */
    static OnMotion MOTION = new OnMotion();
    class OnMotion extends PointF implements TouchEvent
    {
        private MotionEvent motion;

        /**
         * Set from outside this class; init does not reset it, so it keeps its value until it is
         * assigned again.
         */
        boolean doubleTapped;

		OnMotion() { }
        /**
         * getX and getY without an index read pointer index 0, so the main point is the event's
         * first pointer.
         */
        OnMotion init(MotionEvent motion)
        {
            this.motion = motion;
            x = motion.getX();
            y = motion.getY();
            return this;
        }

        @Override public long getEventTime()            { return motion.getEventTime(); }
        @Override public PointF getPoint()              { return this; }
        @Override public float getX()                   { return x; }
        @Override public float getY()                   { return y; }
        @Override public boolean doubleTapped()         { return doubleTapped; }

      //--touch...
        
        @Override public int getButtonState()           { return motion.getButtonState(); }
        @Override public boolean isHistorical()         { return false; }
        
      //--pointer...
        
        @Override public int getPointerCount()          { return motion.getPointerCount(); }
        @Override public int getPointerId(int index)    { return motion.getPointerId(index); }
        @Override public int indexOf(int pointerId)     { return motion.findPointerIndex(pointerId); }

        
        /**
         * Looks the pointer up by id in the current event and returns a new PointF, or null when
         * that id is not in it.
         */
        @Override public PointF getPointer(int pointerId)
        {
            int index = motion.findPointerIndex(pointerId);
            return index >= 0 ? new PointF(motion.getX(index), motion.getY(index)) : null;
        }
        
        public String toString()
        {
            StringBuilder s = new StringBuilder();
            s.append("{TouchEvent ");
            int n = motion.getPointerCount();
            for (int i = 0; i < n; i++) {

                int id = indexOf(i);
                s.append(" p" + id + "=" + Geometry.toString(getPointer(id)));
            }
            s.append("}");
            return s.toString();
        }
    }
    
    /**
     * Tracks one pointer id across events: init chooses the id once, and update is then called
     * with each new MotionEvent.
     */
    static TouchEventWithID WithID = new TouchEventWithID();
    class TouchEventWithID extends PointF implements TouchEvent
    {
        private MotionEvent motion;

        private int id;

		TouchEventWithID() { }
        TouchEventWithID init(int id)
        {
            this.id = id;
            return this;
        }
        TouchEventWithID update(MotionEvent motion)
        {
            this.motion = motion;

            int index = motion.findPointerIndex(id);
            // When the tracked id is missing from this event, x and y keep their earlier values,
            // so getPoint reports the last known position.
            if (index >= 0) {

                x = motion.getX(index);
                y = motion.getY(index);
            }
            return this;
        }

        @Override public long getEventTime()            { return motion.getEventTime(); }
        @Override public PointF getPoint()              { return this; }
        @Override public float getX()                   { return x; }
        @Override public float getY()                   { return y; }
        @Override public boolean doubleTapped()         { return false; }

      //--touch...
        
        @Override public int getButtonState()           { return motion.getButtonState(); }
        @Override public boolean isHistorical()         { return false; }
        
      //--pointer...
        
        @Override public int getPointerCount()          { return motion.getPointerCount(); }
        @Override public int getPointerId(int index)    { return motion.getPointerId(index); }
        @Override public int indexOf(int pointerId)     { return motion.findPointerIndex(pointerId); }

        
        @Override public PointF getPointer(int pointerId)
        {
            int index = motion.findPointerIndex(pointerId);
            return index >= 0 ? new PointF(motion.getX(index), motion.getY(index)) : null;
        }
        
        public String toString()
        {
            StringBuilder s = new StringBuilder();
            s.append("{TouchEvent(" + id + ") ");
            int n = motion.getPointerCount();
            for (int i = 0; i < n; i++) {

                int id = indexOf(i);
                s.append(" p" + id + "=" + Geometry.toString(getPointer(id)));
            }
            s.append("}");
            return s.toString();
        }
    }
    
    static TouchEventWithHistory WithHistory = new TouchEventWithHistory();
    class TouchEventWithHistory extends PointF implements TouchEvent
    {
        private MotionEvent motion;

        private int id;
        private int history;

		TouchEventWithHistory() { }
        /**
         * Reads batched sample number history of pointer index 0 and records that pointer's id.
         * history must be below motion.getHistorySize().
         */
        TouchEventWithHistory update(MotionEvent motion, int history)
        {
            this.motion = motion;
            this.history = history;

            this.id = motion.getPointerId(0);

            x = motion.getHistoricalX(0, history);
            y = motion.getHistoricalY(0, history);
            return this;
        }

        /**
         * Returns the time of the selected historical sample, not the time of the whole event.
         */
        @Override public long getEventTime()            { return motion.getHistoricalEventTime(history); }
        @Override public PointF getPoint()              { return this; }
        @Override public float getX()                   { return x; }
        @Override public float getY()                   { return y; }
        @Override public boolean doubleTapped()         { return false; }

      //--touch...
        
        @Override public int getButtonState()           { return motion.getButtonState(); }
        @Override public boolean isHistorical()         { return true; }
        
      //--pointer...
        
        @Override public int getPointerCount()          { return motion.getPointerCount(); }
        @Override public int getPointerId(int index)    { return motion.getPointerId(index); }
        @Override public int indexOf(int pointerId)     { return motion.findPointerIndex(pointerId); }

        
        /**
         * Pointer lookups read the event's current coordinates, not the historical sample held in
         * x and y.
         */
        @Override public PointF getPointer(int pointerId)
        {
            int index = motion.findPointerIndex(pointerId);
            return index >= 0 ? new PointF(motion.getX(index), motion.getY(index)) : null;
        }
        
        public String toString()
        {
            StringBuilder s = new StringBuilder();
            s.append("{TouchEvent(" + id + ") ");
            int n = motion.getPointerCount();
            for (int i = 0; i < n; i++) {

                int id = indexOf(i);
                s.append(" p" + id + "=" + Geometry.toString(getPointer(id)));
            }
            s.append("}");
            return s.toString();
        }
    }

    /**
     * A synthetic single-point event with no MotionEvent behind it. An event time of -1 stands in
     * for a real timestamp, and every pointer query resolves to this one point.
     */
    static class OnPoint extends PointF implements TouchEvent
    {
        OnPoint(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        @Override public long getEventTime()               { return -1l; }
        @Override public PointF getPoint()                  { return this; }
        @Override public float getX()                       { return x; }
        @Override public float getY()                       { return y; }
        @Override public boolean doubleTapped()             { return false; }

      //--touch...
        
        @Override public int getButtonState()               { return 0; }
        @Override public boolean isHistorical()             { return false; }
        
      //--pointer...
        
        @Override public int getPointerCount()              { return 1; }
        @Override public int getPointerId(int index)        { return 0; }
        @Override public int indexOf(int pointerId)         { return 0; }

        
        @Override public PointF getPointer(int pointerId)   { return getPoint(); }
        
        public String toString()
        {
            return "{TouchEvent(timeout) point=" + Geometry.toString(getPoint() ) + "}";
        }
    }

    /**
     * Two synthetic points whose centre serves as the main point; p1 (0,0) and p2 (10,4) give
     * (5,2). Pointer ids equal indices 0 and 1, and any id other than 0 returns p2.
     */
    static class OnTwoPoints implements TouchEvent
    {
        private PointF p1;
        private PointF p2;

        OnTwoPoints(PointF p1, PointF p2)
        {
            this.p1 = p1;
            this.p2 = p2;
        }

        @Override public long getEventTime()               { return -1l; }
        /**
         * Builds a new PointF each call, while getPointer returns the stored point objects
         * themselves.
         */
        @Override public PointF getPoint()                  { return new PointF(getX(), getY()); }
        @Override public float getX()                       { return (p1.x + p2.x) / 2f; }
        @Override public float getY()                       { return (p1.y + p2.y) / 2f; }
        @Override public boolean doubleTapped()             { return false; }

      //--touch...
        
        @Override public int getButtonState()               { return 0; }
        @Override public boolean isHistorical()             { return false; }
        
      //--pointer...
        
        @Override public int getPointerCount()              { return 2; }
        @Override public int getPointerId(int index)        { return index; }
        @Override public int indexOf(int pointerId)         { return pointerId; }

        
        @Override public PointF getPointer(int pointerId)    { return pointerId == 0 ? p1 : p2; }
        
        public String toString()
        {
            return "{TouchEvent(wheel) p1=" + Geometry.toString(p1) + ",p2=" + Geometry.toString(p2) + "}";
        }
    }
}
