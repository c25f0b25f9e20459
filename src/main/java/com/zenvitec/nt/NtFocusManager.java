/*
 * Tracks which unit controller of a note sheet holds input focus and moves focus between units on
 * the UI thread. requestSetFocus fires the will-change event and removes focus from the current
 * unit and from its ancestors below the layer that do not contain the target. It then gives focus
 * to the target and fires the changed event. The focused unit is kept both in _focusUnit and as
 * the sheet's "focus" edit value, updated together. destroy drops the sheet and both events; the
 * callback helpers check for null events, but root and page lookups use the sheet directly.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NtFocusManager {
	private NtNoteController _sheet;
	private NtUnitController _focusUnit;
	/**
	 * Fired with this manager after a focus change, and when changeFocus or initFocusViewmode is
	 * called.
	 */
	private CmEventListener<NtFocusManager> _onFocusOrPageChangedEvent;
	/**
	 * Fired before a focus change with a two-element array: this manager, then the unit about to
	 * be focused, or null when focus is being cleared.
	 */
	private CmEventListener<Object[]> _onWillFocusOrPageChangeEvent;


	public NtPageController getCurrentPage() {
		return _sheet.getCurrentPage();
	}
	public NtUnitController getFocusUnit() {
		return _focusUnit;
	}
	
	public NtFocusManager(NtNoteController sheet) {
		_sheet = sheet;
		_focusUnit = null;
		_onFocusOrPageChangedEvent = new CmEventListener<NtFocusManager>();
		_onWillFocusOrPageChangeEvent = new CmEventListener<Object[]>();
	}
	public void init() {
	}
	public void destroy() {
		_sheet = null;
		_focusUnit = null;
		_onFocusOrPageChangedEvent = null;
		_onWillFocusOrPageChangeEvent = null;
	}
	/**
	 * Clears the current focus before newFocus is set. If newFocus lies outside the focused unit's
	 * subtree, the unit is killed with true, and the walk kills each ancestor until it reaches a
	 * "$layer" unit, an untyped unit, a non-unit parent or an ancestor containing newFocus. For
	 * example, moving from a unit in group A to one in group B under the same layer kills the unit
	 * and A and stops at the layer; moving to a sibling in A stops at A.
	 */
	private void _killFocusDescendent(NtUnitController newFocus) {
		NtUnitController focus = getFocusUnit();
		if(focus != null) {
			if(!_isDescendent(focus, newFocus)) {
				_killFocusFromUnit(focus, true);
				// also kill focus on ancestors up to the layer, unless they contain the new focus
				NtUnitController unit = CmUtils.as(focus.getParent(), NtUnitController.class);
				while(unit != null) {
					String modeltype = unit.getModel().getPropertyAsString("!type");
					if("$layer".equals(modeltype) || modeltype == null) {
						if(modeltype == null) {
							CmLog.error("_killFocusDescendent: modeltype == null");
						}
						break;
					}
					if(_isDescendent(unit, newFocus)) {
						break;
					}
					unit.killFocus(true);
					unit = CmUtils.as(unit.getParent(), NtUnitController.class);
				}
			}
			else {
				_killFocusFromUnit(focus, false);
			}
		}
		return;
	}
	public boolean requestSetFocus(final NtUnitController unit) {
		return requestSetFocus(unit, null);
	}
	/**
	 * Off the UI thread the call is re-run on it through safeRunOnUIThread, and that result is
	 * returned. A unit that already has focus returns true at once, with no changed event. A unit
	 * that refuses focus returns false after the will-change event has already fired. Exceptions
	 * are logged, not rethrown.
	 */
	public boolean requestSetFocus(final NtUnitController unit, final NtFocusOption option) {
		CmTaskManager mngr = CmTaskManager.getInstance();
		if (!mngr.isUIThread()) {
			return mngr.safeRunOnUIThread(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					return requestSetFocus(unit, option);
				}

			});
		}
		try {
			CmLog.info("requestSetFocus :"+ unit);
			callWillFocusOrPageChangeCallback(unit);
			if(unit == null)
			{
				// With null, no unit counts as containing the target, so the focused unit and
				// every ancestor up to the layer lose focus.
				_killFocusDescendent(null);
			}
			else if(unit != null) {
				if(unit.hasFocus() ) {
					return true;
				}
				if(unit.canFocus()) {
					// Focus must be cleared first, since _setFocusToUnit logs an error if
					// _focusUnit is still set.
					_killFocusDescendent(unit);
					_setFocusToUnit(unit, option);
				}
				else {
					return false;
				}
			}
			callFocusOrPageChangedCallback();
		} catch (Exception e) {
			CmLog.error(e, "NtFocusManager.requestSetFocus");
		}
		return false;
	}

	/**
	 * Depth-first search by identity. The unit counts as its own descendant, and a null newFocus
	 * is never a descendant.
	 */
	private static boolean _isDescendent(DfController unit, DfController newFocus) {
		if(newFocus == null) {
			return false;
		}
		if(unit == newFocus) {
			return true;
		}
		List<DfController> children = unit.getChildren();
		if(children != null) {
			for (DfController child : children) {
				if(child == newFocus) {
					return true;
				}
				if(_isDescendent(child, newFocus)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Moves focus one level up to the focused unit's parent and returns true. When the parent is
	 * not a unit controller, focus is cleared and false is returned, as it is when nothing has
	 * focus.
	 */
	public boolean requestKillFocus() {
		CmTaskManager mngr = CmTaskManager.getInstance();
		if (!mngr.isUIThread()) {
			return mngr.safeRunOnUIThread(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					return requestKillFocus();
				}

			});
		}
		NtUnitController focus = getFocusUnit();
		if(focus != null) {
			NtUnitController unit = CmUtils.as(focus.getParent(), NtUnitController.class);
			if(unit != null) {
				requestSetFocus(unit, null);
				return true;
			}
			else {
				NtUnitController rootUnitController = null;	// not use anymore
				requestSetFocus(rootUnitController, null);
			}
		}
		return false;
	}
	public void setFocusOrPageChangedCallback(ICmEventHandler<NtFocusManager> callback) {
		_onFocusOrPageChangedEvent.add(callback);
	}
	public void setWillFocusOrPageChangeCallback(ICmEventHandler<Object[]> callback) {
		_onWillFocusOrPageChangeEvent.add(callback);
	}
	public void changeFocus(NtNoteController sheet) {
		callFocusOrPageChangedCallback();
	}
	private void callFocusOrPageChangedCallback() {
		// Read into a local first because destroy sets the field to null.
		CmEventListener<NtFocusManager> event = _onFocusOrPageChangedEvent;
		if (event != null) {
			event.fire(this);
		}
	}
	private void callWillFocusOrPageChangeCallback(NtUnitController unitToBeFocus) {
		CmEventListener<Object[]> event = _onWillFocusOrPageChangeEvent;
		if (event != null) {
			event.fire(new Object[] { this, unitToBeFocus });
		}
	}
	/**
	 * Returns whether a root unit exists, not whether it took focus.
	 */
	public boolean setFocusToRootUnit() {
		NtUnitController rootUnitController = _getRootUnitController();
		if(rootUnitController != null) {
			requestSetFocus(rootUnitController, null);
			return true;
		}
		return false;
	}
	private NtUnitController _getRootUnitController() {
		NtUnitController rootUnitController =  _sheet.getCurrentRootUnitController();
		if(rootUnitController == null) {
			CmLog.error("_getRootUnitController null");
		}
		return rootUnitController;
	}
	private boolean _isRootUnit(NtUnitController unit) {
		if (unit == null) return false;
		NtUnitController rootUnit = _getRootUnitController();
		return rootUnit == unit;
	}
	public boolean isFocusUnitRoot() {
		return _isRootUnit(getFocusUnit());
	}
	/**
	 * The field and the sheet edit value are updated before setFocus runs, so getFocusUnit already
	 * returns this unit during that call.
	 */
	private void _setFocusToUnit(NtUnitController unitcontroller, NtFocusOption option) {
		if( _focusUnit != null) {
			CmLog.error("_setFocusToUnit: focus != null");
		}
		_setFocusUnitToEditvalue(unitcontroller);
		unitcontroller.setFocus(option);
	}
	/**
	 * Calls killFocus only when the unit is the recorded focus, but clears the recorded focus in
	 * every case; flag is passed through to killFocus.
	 */
	private void _killFocusFromUnit(NtUnitController unitcontroller, boolean flag) {
		CmLog.info("_killFocusFromUnit : flag = "+ flag);
		if( _focusUnit == unitcontroller) {
			unitcontroller.killFocus(flag);
		}
		_setFocusUnitToEditvalue(null);
	}
	/**
	 * Keeps _focusUnit and the sheet's "focus" edit value in step; after destroy only the field is
	 * updated.
	 */
	private void _setFocusUnitToEditvalue(NtUnitController unitcontroller) {
		_focusUnit = unitcontroller;
		if(_sheet != null) {
			_sheet.setEditValueWithModel("focus", unitcontroller == null ? null : unitcontroller.getModel());
		}
		return;
	}
	private NtUnitController _getFocusUnitFromEditvalue() {
		IModel model = _sheet.getEditValueAsModel("focus");
		if(model != null) {
			// for debug
			CmLog.info( "model.type = "+ model.getPropertyAsString("!type")+ " : " + _sheet.getControllerOf(model));
			_sheet.getControllerOf(model);
		}
		return null;
	}
	public void initFocus() {
		// 1st, get focus from editvalue
		NtUnitController unit = _getFocusUnitFromEditvalue();
		if(unit == null || _isRootUnit(unit)) {
			setFocusToRootUnit();
		}
		else {
			requestSetFocus(unit);
		}
	}
	public void initFocusViewmode() {
		callFocusOrPageChangedCallback();
	}
	/**
	 * Returns the "!type" property of the focused unit's model, or null when nothing is focused or
	 * the unit has no model.
	 */
	public String getTargetUnitType() {
		NtUnitController focus = getFocusUnit();
		if (focus != null) {
			IModel model = focus.getModel();
			if (model != null) {
				return model.getPropertyAsString("!type");
			}
			CmLog.error("focusUnit does not have any model object.");
		}
		return null;
	}
	public List<NtUnitController> getSelectedUnitControllers() {
		NtUnitController focus = getFocusUnit();
		return  focus != null && focus.isContainer() ? focus.getSelectedUnitControllers() : null;
	}
	public int getSelectedCount() {
		NtUnitController focus = getFocusUnit();
		return focus != null && focus.isContainer() ? focus.getSelectedCount() : 0;
	}
	/**
	 * Unlike getSelectedUnitControllers, never returns null: no focus, a non-container focus or a
	 * null result gives a new empty list.
	 */
	public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {
		NtUnitController focus = getFocusUnit();
		List<CtTaggableObject> list = focus != null && focus.isContainer() ? focus.getSelectedTaggableObjects(filter) : null;
		return list == null ? new ArrayList<CtTaggableObject>() : list;
	}
	public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {
		NtUnitController focus = getFocusUnit();
		return (focus != null && focus.isContainer() ? focus.getSelectedTaggableObjectCount(filter) : 0);
	}
}
