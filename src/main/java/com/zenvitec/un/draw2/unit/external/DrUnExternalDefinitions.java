/*
 * Checks whether a broadcast context is a room-setting change and, if so, reads its
 * allowToEditOthersWritings flag.
 */
package com.zenvitec.un.draw2.unit.external;

import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.ns.NsRoomSettingChangedEventContext;
import com.zenvitec.nt.NtCommand;

public class DrUnExternalDefinitions {
	// 内部コマンドコード
	public static final NtCommand CMD_ADD_CALENDAR_UNIT = NtCommand.CMD_INVALID;

	public static boolean checkOthersElementsIgnoreSettingChangedEventContext(
			BroadcastContext eventContext) {
		if( null == eventContext ) {
			return false;
		}
		
		return eventContext instanceof NsRoomSettingChangedEventContext;
	}
	
	/**
	 * A null context or any other context type gives false, so false cannot tell a disallowed
	 * setting apart from a non-matching event.
	 */
	public static boolean getOthersElementsIgnoreSettingFromEventContext(BroadcastContext eventContext) {
		if( null == eventContext ) {
			return false;
		}
		
		if( eventContext instanceof NsRoomSettingChangedEventContext ) {
			NsRoomSettingChangedEventContext nsrsCEventContext = (NsRoomSettingChangedEventContext) eventContext;
			return nsrsCEventContext.allowToEditOthersWritings;
		}

		return false;
	}
}
