/*
 * Plain mutable holder of four side distances; set copies another instance's values field by field
 * and reset zeroes all four.
 */
package com.zenvitec.rb;

/**
 * Distances by which the content of a rubber band extends beyond its base rect on each side.
 */
class Insets {

    float left;
    float top;
    float right;
    float bottom;

    Insets() {}

    void set(Insets other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    void reset() {
        left = top = right = bottom = 0;
    }
}
