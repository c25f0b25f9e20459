/*
 * A plain mutable record: the code driving a touch sets each value through its setter and readers
 * use the matching getter; nothing here computes.
 */
package com.zenvitec.rb;

import android.graphics.PointF;

/**
 * The state of one touch on a rubber band, from touchStart to touchEnd: what was touched, what it
 * does, and the totals since touchStart (offset, size change, rotation, scale) around a center.
 */
public class RbRubberBandAction {

    /**
     * A fresh action has touched nothing and changed nothing: REACTED, NONE, scale 1 by 1 and all
     * deltas zero.
     */
    private RbConstants.ActionType _type = RbConstants.ActionType.REACTED;
    private RbConstants.Activity   _activity = RbConstants.Activity.NONE;
    private PointF _center = new PointF();
    private PointF _scale = new PointF(1, 1);
    /**
     * Horizontal and vertical offset of a move.
     */
    private float  _dx;
    private float  _dy;
    /**
     * Change in width and height.
     */
    private float  _dw;
    private float  _dh;
    private float  _da;

    public RbRubberBandAction() {}

    /// 操作の種類。
    public RbConstants.ActionType type() {
        return _type;
    }

    public void setType(RbConstants.ActionType value) {
        _type = value;
    }

    /// タッチされた部分。
    public RbConstants.Activity activity() {
        return _activity;
    }

    public void setActivity(RbConstants.Activity value) {
        _activity = value;
    }

    /// 操作の中心（移動・回転では中心、リサイズでは固定点）。
    public PointF center() {
        return _center;
    }

    public void setCenter(PointF value) {
        // Copies the point, so the caller's object can change afterwards without moving the
        // center.
        _center = new PointF(value.x, value.y);
    }

    /// 拡大率（1 で変化なし）。
    public PointF scale() {
        return _scale;
    }

    public void setScale(PointF value) {
        // Keeps the passed object itself, so scale() returns that same instance.
        _scale = value;
    }

    public float dx() {
        return _dx;
    }

    public void setDx(float value) {
        _dx = value;
    }

    public float dy() {
        return _dy;
    }

    public void setDy(float value) {
        _dy = value;
    }

    public float dw() {
        return _dw;
    }

    public void setDw(float value) {
        _dw = value;
    }

    public float dh() {
        return _dh;
    }

    public void setDh(float value) {
        _dh = value;
    }

    /// 回転角の変化（ラジアン）。
    public float da() {
        return _da;
    }

    public void setDa(float value) {
        _da = value;
    }
}
