/*
 * Broadcast context carrying whether members may edit others' writings.
 */
package com.zenvitec.ns;

import com.zenvitec.df.controller.BroadcastContext;

// ルーム設定更新イベント
public class NsRoomSettingChangedEventContext extends
		BroadcastContext {

	public boolean allowToEditOthersWritings;

}
