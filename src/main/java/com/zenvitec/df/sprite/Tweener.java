/*
 * Runs timed animations. Tweener holds a list of Tweens and, on each tick, advances every Tween to
 * the given time, then removes the ones marked for deletion. Each Tween owns Props, and each Prop
 * uses its Equations with elapsed time, start value, total change and duration to compute a value
 * that its set receives. flush moves every tween to its end and cancel stops them where they are;
 * each reports through onEnd and empties the list.
 */
package com.zenvitec.df.sprite;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

class Tweener
{
    private long current;
    private List<Tween> list;

    int size() { return list.size(); }

    void add(Tween tween)
    {
        // The start is stamped with the last tick time, not the clock now, so a tween added before
        // any tick starts at 0.
        tween.start = current;
        list.add(tween);
    }

    void step()
    {
        tick(SystemClock.uptimeMillis());
    }

    void tick(long current)
    {
        this.current = current;

        // n is read before the loop, so tweens added during this pass wait for the next tick.
        // Removal happens in a separate backward pass so indices stay valid while items are
        // removed.
        for (int i = 0, n = list.size(); i < n; i++) {

            list.get(i).tick(this.current);
        }

        for (int i = list.size()-1; i >= 0; i--) {

            if (list.get(i).delete){

                list.remove(i);
            }
        }
    }

    void flush()
    {
        for (int i = 0, n = list.size(); i < n; i++) {

            Tween tween = list.get(i);
            // Ticking at start + duration takes the completion branch, so every Prop gets its end
            // value and onEnd(true) fires before the list is cleared.
            tween.tick(tween.start + tween.duration);
        }
        list.clear();
    }

    void cancel()
    {
        for (int i = 0, n = list.size(); i < n; i++) {

            // Props keep whatever value they last had, and onEnd reports false.
            list.get(i).cancel();
        }
        list.clear();
    }

    Tweener()
    {
        list = new ArrayList<Tween>();
    }

    public String toString()
    {
        String current = " current=" + this.current;
        String list = " list=" + this.list;
        return "{Tweener" + current + list + "}";
    }

    static class Tween
    {
        long start;
        long duration;
        boolean delete;
        private List<Prop> list;

        Tween(long duration)
        {
            list = new ArrayList<Prop>();
            this.duration = duration;
        }

        void add(Prop prop)
        {
            list.add(prop);
        }

        boolean isEmpty()
        {
            return list.isEmpty();
        }

        void tick(long current)
        {
            // Before start nothing happens. While running, Props get the elapsed time; at or after
            // the end they get the full duration, and the tween is marked for deletion. With start
            // 100 and duration 50, a tick at 120 calls next(20, 50) and a tick at 150 calls
            // next(50, 50).
            if (current >= start) {

                if (current < (start + duration)) {

                    for (int i = 0, n = list.size(); i < n; i++) {

                        list.get(i).next(current - start, duration);
                    }

                } else if ((start + duration) <= current) {

                    for (int i = 0, n = list.size(); i < n; i++) {

                        Prop prop = list.get(i);
                        prop.next(duration, duration);
                    }
                    delete = true;

                    onEnd(true);
                }
            }
        }

        void cancel()
        {
            delete = true;

            onEnd(false);
        }

        /**
         * Hook called once when the tween finishes (true) or is cancelled (false); the default
         * does nothing.
         */
        protected void onEnd(boolean completed)
        {
        }

        public String toString()
        {
            String start = " start=" + this.start;
            String duration = " duration=" + this.duration;
            String delete = " delete=" + this.delete;
            String list = " list=" + this.list;
            return "{Tween" + start + duration + delete + list + "}";
        }
    }

    abstract static class Prop
    {
        float begin;
        float change;
        Equations eq;

        Prop(float begin, float end, Equations eq)
        {
            this.begin = begin;
            // Stores the change rather than the end value, because the easing call takes time,
            // begin, change and duration; begin 10 and end 30 store a change of 20.
            this.change = end - begin;
            this.eq = eq;
        }

        void next(long ms, long duration)
        {
            set(eq.f(ms, begin, change, duration));
        }

        /**
         * Receives each computed value; subclasses apply it to whatever they animate.
         */
        abstract protected void set(float v);

        public String toString()
        {
            String begin = " begin=" + this.begin;
            String change = " change=" + this.change;
            String eq = " eq=" + this.eq;
            return "{Prop" + begin + change + eq + "}";
        }
    }
}
