/*
 * One method, called with the selected entries as maps; an implementation decides what the
 * selection is used for.
 */
package com.zenvitec.nt.cabinet.user.management;

import java.util.List;
import java.util.Map;

/**
 * What to do with the users picked in CabinetUserSelectDialog: one map per user or group, as the
 * cloud service lists them.
 */
public interface ICabinetUserSelectDialogAfterAction {
	public void action(List<Map<String, Object>> dicList);
}
