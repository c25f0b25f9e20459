/*
 * Links a radio group controller to its items: each item holds one IUiSelectChanged listener and
 * calls it with its own view id when the user picks it, so the controller learns which choice is
 * now current and can deselect the others.
 */
package com.zenvitec.ui.common;

////////////////////////////////////////////////////////////////////////////////
//! @brief A view that acts as one choice of a radio group run by UiRadioContoller
////////////////////////////////////////////////////////////////////////////////
public interface IUiRadioItem {

    /**
     * Receives the id of the choice that became selected.
     */
    public interface IUiSelectChanged {
        public void onSelected(int id);
    }

    /**
     * Registers the listener told when this item is chosen by the user.
     * @param listener called with this view's id; null removes it
     */
    public void setSelectChangedListener(IUiSelectChanged listener);
}
