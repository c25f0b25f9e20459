/*
 * Holds the easing curves as enum constants, and each constant overrides f.
 */
package com.zenvitec.df.sprite;

/**
 * Easing equations for Tweener (Robert Penner's form): f(t, b, c, d) gives the value at elapsed time t of a
 * change from b by c that lasts d.
 */
enum Equations
{
    /** decelerating quadratic: fast start, slow end */
    easeOutQuad {
        @Override
        float f(long t, float b, float c, long d)
        {
            // A zero or negative duration jumps straight to the end value, which also avoids
            // dividing by zero.
            if (d <= 0) {
                return b + c;
            }
            // Example: b=0, c=10, d=100 and t=50 give p=0.5, so the result is -10*0.5*(-1.5)=7.5,
            // already past the linear midpoint of 5.
            float p = (float)t / d;
            return -c * p * (p - 2) + b;
        }
    };

    /**
     * @param t elapsed time (0 to d)
     * @param b begin value
     * @param c change (end - begin)
     * @param d duration
     * @return value at t
     */
    abstract float f(long t, float b, float c, long d);
}
