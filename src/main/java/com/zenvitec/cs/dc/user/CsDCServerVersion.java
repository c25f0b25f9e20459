/*
 * Integer constants for server version levels 1, 3 and 4; none is defined for 2.
 */
package com.zenvitec.cs.dc.user;

/**
 *	DC Server Version
 */
public class CsDCServerVersion {

	// default Version
	public static final int MMJNtCabinetServerVersion_First = 1;
	public static final int MMJNtCabinetServerVersion_OWL2 = 3;
	public static final int MMJNtCabinetServerVersion_ClassRoom2019 = 4;
}
