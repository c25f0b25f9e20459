/*
 * Connects an NtUnitController to an UnSelectRubberBand. begin creates the band, end disposes of
 * it, and the band's queries are answered from the owner. Each band event goes to the callback
 * first; the built-in behaviour runs only when the callback returns null (or false for
 * out-of-bounds taps). Geometry changes reach the owner inside a beginEdit/endEdit pair, and only
 * after the parent accepts them.
 */
package com.zenvitec.un.util;

import android.graphics.PointF;

import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;

public class UnRubberBandSupport implements UnSelectRubberBand.IUnSelectRubberBandProc {
    NtUnitController _owner;

    /**
     * Null while no band is active; begin, end and update all check it.
     */
    UnSelectRubberBand _rubberBand = null;

    private boolean _enableVisible = true;

    IRubberBandSupportCallback _callback;

    public UnRubberBandSupport(NtUnitController owner, IRubberBandSupportCallback callback) {
        _owner = owner;
        _callback = callback;
    }

    public void setEnableVisible(boolean enableVisible) {
        _enableVisible = enableVisible;
    }

    /**
     * Does nothing while a band already exists. The activities are applied only when their value
     * is nonzero; otherwise the band keeps its default handle visibility.
     */
    public void begin(RbConstants.Activity activities) {
        if (_rubberBand == null) {
            _rubberBand = new UnSelectRubberBand();
            _rubberBand.setSelectRubberBand(this);
            if (activities.toValule() != 0) {
                _rubberBand.setHandleVisibility(activities);
            }
            // Style is set before the first update so the band is drawn with it.
            _rubberBand.setDefaultRubberBandStyle();
            _rubberBand.updateRubberBand();
        }
    }

    public void end() {
        if (_rubberBand != null) {
            _rubberBand.disposeRubberBand();
            // Cleared so a later begin builds a fresh band.
            _rubberBand = null;
        }
    }

    public void update() {
        if (_rubberBand != null) {
            _rubberBand.updateRubberBand();
        }
    }

    @Override
    public NtUnitController getRubberBandUnit() {
        return _owner;
    }

    @Override
    public Sprite getRubberBandUnitSprite() {
        return _owner.getBaseSprite();
    }

    @Override
    public boolean isVisibleRubberBand() {
        // Shown only when enabled and the owner has focus.
        return _enableVisible && _owner.hasFocus();
    }

    @Override
    public boolean rubberBandChanged(GeometricProps props, GeometricProps baseProps) {
        // A non-null answer from the callback replaces the default handling entirely, and the
        // owner is not changed.
        Boolean result = _callback.onRubberBandChanged(baseProps);
        if (result != null) return result.booleanValue();

        // The parent is told about the base props first. The owner takes the new props only if the
        // parent accepts them, and endEdit closes the edit context in both cases.
        EditContext editContext = _owner.beginEdit(null);
        boolean ret = _owner.notifyGeometricPropsChangedToParent(baseProps, editContext);
        if (ret) {
            _owner.setGeometricProps(props, editContext, NtUnitController.GeometricPropsOption.None);
        }
        _owner.endEdit(editContext);

        return ret;
    }

    @Override
    public RbConstants.Activity hitTestRubberBand(RbRubberBandAction rubberBandAction, PointF point) {
        // A null from the callback falls back to the activity the band action itself carries.
        RbConstants.Activity result = _callback.hitTest(rubberBandAction, point);
        if (result != null) return result;
        return rubberBandAction.activity();
    }

    @Override
    public void notifyOutOfBoundsTapped(PointF point, boolean isRightButton) {
        // A true result means the callback handled the tap. Otherwise, tapping outside the band
        // asks the app frame to remove focus.
        if (_callback.notifyOutOfBoundsTapped(point, isRightButton)) return;
        _owner.getAppFrame().requestKillFocus();
    }

    @Override
    public void notifyInBoundsTapped(PointF point, boolean isRightButton) {
        _callback.notifyInBoundsTapped(point, isRightButton);
    }

    /**
     * Each method lets the owner override one rubber-band event; returning null (or false for
     * out-of-bounds taps) keeps the default handling.
     */
    public interface IRubberBandSupportCallback {
        /**
         * @param baseProps 変更後のベースのパラメータ.
         * @return 処理した場合は結果のBoolean. 処理しない場合はnull.
         */
        Boolean onRubberBandChanged(GeometricProps baseProps);

        RbConstants.Activity hitTest(RbRubberBandAction rubberBandAction, PointF point);

        void notifyInBoundsTapped(PointF point, boolean isRightButton);

        boolean notifyOutOfBoundsTapped(PointF point, boolean isRightButton);
    }
}
