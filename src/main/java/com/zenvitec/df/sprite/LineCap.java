/*
 * Maps the library's line-cap values to Android Paint.Cap and back, with each constant supplying
 * its own toCap.
 */
package com.zenvitec.df.sprite;

import android.graphics.Paint.Cap;

/**
 * 線端点の表現
 *
 */
public enum LineCap {
    BUTT {
        @Override
        Cap toCap() {
            return Cap.BUTT;
        }
    },
    ROUND {
        @Override
        Cap toCap() {
            return Cap.ROUND;
        }
    },
    SQUARE {
        @Override
        Cap toCap() {
            return Cap.SQUARE;
        }
    };

    /**
     * Any unrecognised cap maps to BUTT; a null argument throws NullPointerException from the
     * switch.
     */
    static LineCap valueOf(Cap c) {
        switch (c) {
            case BUTT:
                return BUTT;
            case ROUND:
                return ROUND;
            case SQUARE:
                return SQUARE;
            default:
                return BUTT;
        }
    }

    abstract Cap toCap();
}
