/*
 * Four plain fields with no behaviour; the code that resizes fills and reads them.
 */
package com.zenvitec.rb;

/**
 * 2x2 matrix mapping a scale delta (x, y) to the shift of the rect origin during a resize.
 */
class _Jacobian {

    float xx;
    float xy;
    float yx;
    float yy;

    _Jacobian() {}
}
