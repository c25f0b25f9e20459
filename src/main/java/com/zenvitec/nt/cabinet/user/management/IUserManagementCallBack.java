/*
 * One method; the addresses come as a list of strings and the message may be null.
 */
package com.zenvitec.nt.cabinet.user.management;

import java.util.ArrayList;

/**
 * Told when a user management dialog closes with the mail addresses chosen in it (and, where the
 * dialog has one, the invitation message; null otherwise).
 */
public interface IUserManagementCallBack {
	public void OnDone_UserManagementCallBack(ArrayList<String> mailaddressList, String inviteMessage);
}
