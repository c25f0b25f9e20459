/*
 * Because the interface extends Serializable, every implementing class and the fields it captures
 * must also be serializable for the action to be serialized.
 */
package com.zenvitec.ui.cabinet.user;

import java.io.Serializable;

/**
 * What to do once a cabinet user dialog (login) has closed; completed tells whether the user
 * finished it. Serializable, as the dialog callbacks that hold it are.
 */
public interface ICabinetUserAction extends Serializable {
	public void action(boolean completed);
}
