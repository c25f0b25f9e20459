/*
 * Maps the library's line-join values to Android Paint.Join and back, with each constant supplying
 * its own toJoin.
 */
package com.zenvitec.df.sprite;

import android.graphics.Paint.Join;

/**
 * 2 直線の接合部表現
 *
 */
public enum LineJoin {
    BEVEL {
        @Override
        Join toJoin() {
            return Join.BEVEL;
        }
    },
    MITER {
        @Override
        Join toJoin() {
            return Join.MITER;
        }
    },
    ROUND {
        @Override
        Join toJoin() {
            return Join.ROUND;
        }
    };

    /**
     * Any unrecognised join maps to BEVEL; a null argument throws NullPointerException from the
     * switch.
     */
    static LineJoin valueOf(Join j) {
        switch (j) {
            case BEVEL:
                return BEVEL;
            case MITER:
                return MITER;
            case ROUND:
                return ROUND;
            default:
                return BEVEL;
        }
    }

    abstract Join toJoin();
}
