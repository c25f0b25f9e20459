package com.zenvitec.ex.user;

import java.util.ArrayList;
import java.util.Map;

/**
 * Callback run after the user selection dialog is dismissed with Done.
 */
public interface IScUserSelectDialogAfterAction {

	/*
	 @param userDicList [Map<String, Object>]
	 <String,Object>
		<nickname string>
		<userId string>
		<group string>
		<isTeacher boolean>
	*/
	public void action(ArrayList<Map<String,Object>> userDicList);
	
}
