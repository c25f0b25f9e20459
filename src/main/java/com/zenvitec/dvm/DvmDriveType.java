package com.zenvitec.dvm;

/**
 * 一般ドライブか共有ドライブか
 *
 */
public enum DvmDriveType {
	/**一般ドライブ*/PrivateDrive,
	/**共有ドライブ*/SharedDrive
}
