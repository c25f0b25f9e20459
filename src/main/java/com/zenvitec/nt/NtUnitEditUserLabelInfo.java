/*
 * Tracks which collaborating users are editing one unit, keyed by edit user id, together with the
 * popup view that shows their names. addLabel and removeLabel keep at most one label per user id.
 * getDispLabel joins the stored labels unless the main note hides student names, in which case a
 * masked resource message replaces them. checkVisibleLayer shows or hides the popup on the UI
 * thread to match the visibility of the target unit's layer.
 */
package com.zenvitec.nt;

import android.view.View;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class NtUnitEditUserLabelInfo {
    /**
     * Held weakly so this object does not keep the unit alive; getTargetUnit returns null once the
     * unit has been collected.
     */
    private WeakReference<NtUnitController> _targetUnit = new WeakReference<NtUnitController>(null);
    /**
     * Created lazily on the first addLabel; while it is null, containsEditUserLabel and
     * getEditUserCount treat the set as empty.
     */
    private HashMap<String, String> _labels = null;
    private View _popupLabel = null;

    /** get/set */
    public NtUnitController getTargetUnit() {
        return _targetUnit.get();
    }

    public void setTargetUnit(NtUnitController unitController) {
        _targetUnit.clear();
        _targetUnit = new WeakReference<NtUnitController>(unitController);
    }

    public View getPopupLabel() {
        return _popupLabel;
    }

    public void setPopupLabel(View label) {
        _popupLabel = label;
    }

    /**
     * Returns false without replacing anything when the user id already has a label, so the first
     * label stored for a user wins.
     */
    public boolean addLabel(String label, String editUserId) {
        if (containsEditUserLabel(editUserId)) {
            return false;
        }

        if (_labels == null) {
            _labels = new HashMap<String, String>();
        }

        _labels.put(editUserId, label);

        return true;
    }

    public boolean removeLabel(String editUserId) {
        if (containsEditUserLabel(editUserId)) {
            _labels.remove(editUserId);
            return true;
        }
        return false;
    }

    public String getDispLabel() {
        String label = "";
        if (_labels != null) {
            // Iteration follows HashMap order, so name order is unspecified: labels {a:"X", b:"Y"}
            // give "X , Y" or "Y , X".
            for (String key : _labels.keySet()) {
                String value = _labels.get(key);
                if (label.length() > 0) {
                    label += " , ";
                }
                label += value;
            }
        }

        final NtEditorWindowController editorCtrl = NtEditorWindowController.getInstance();
        if (editorCtrl != null) {
            NtNoteController noteCtrl = editorCtrl.getMainSheet();
            if (noteCtrl != null) {
                if (noteCtrl.hiddenStudentName()) {
                    String format = CmUtils.loadString(R.string.SCHOOL_MSG_IS_RECORDING);
                    String editLbl = "***";

                    // The joined names are discarded; "%@" placeholders become "%s" so
                    // String.format can fill them, here with "***".
                    label = String.format(format.replace("%@", "%s"), editLbl);
                }
            }
        }


        return label;
    }

    public int getEditUserCount() {
        if (_labels != null) {
            return _labels.size();
        }
        return 0;
    }

    public void checkVisibleLayer() {
        boolean isHidden = true;
        NtUnitController unitController = getTargetUnit();
        // A missing unit or layer controller leaves isHidden true, so the popup is set to GONE.
        if (unitController != null) {
            NtLayerController layerCtrl = unitController.layerController();
            if (layerCtrl != null) {
                isHidden = !layerCtrl.getVisible();
            }
        }
        if (_popupLabel != null) {
            final int visibility = isHidden ? View.GONE : View.VISIBLE;
            // Visibility is decided on the caller's thread, and only the view change is posted to
            // the UI thread.
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _popupLabel.setVisibility(visibility);
                }
            });
        }
    }

    private boolean containsEditUserLabel(String editUserId) {
        return (_labels != null) ? _labels.containsKey(editUserId) : false;
    }
}
