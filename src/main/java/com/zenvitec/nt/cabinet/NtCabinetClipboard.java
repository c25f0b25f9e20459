/*
 * Holds one app-wide clipboard entry for copying or moving cabinet folders or notes: type, mode,
 * object IDs, source path and drive. A single static Data instance is overwritten in place by
 * setData. Clearing resets only its type, which makes hasData false.
 */
package com.zenvitec.nt.cabinet;

import java.util.ArrayList;
import java.util.List;

public class NtCabinetClipboard {
	public static final int Type_None = 0;
	public static final int Type_Folder = 1;
	public static final int Type_Note = 2;
	public static final int Mode_Copy = 1;
	public static final int Mode_Move = 2;
	
	public static class Data {
		public int _type;
		public int _mode;
		public List<String> _objectIDs;
		public String _absPath;
		public String _driveID;
	}
	
	public static boolean hasData() {
		return _data != null && _data._type != Type_None;
	}
	public static void setData(int type, int mode, String objectID, String absPath, String driveID) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(objectID);
		setData(type, mode, list, absPath, driveID);
	}
	/**
	 * Stores the caller's list reference, not a copy.
	 */
	public static void setData(int type, int mode, List<String> objectIDs, String absPath, String driveID) {
		_data._type = type;
		_data._mode = mode;
		_data._objectIDs = objectIDs;
		_data._absPath = absPath;
		_data._driveID = driveID;
	}
	public static Data getData() {
		return _data;
	}
	public static void clearData() {
		if( _data != null ) {
			_data._type = Type_None;
		}
	}
	
	/**
	 * getData hands out this shared instance, so holders see later changes.
	 */
	private static Data _data = new Data();
	static {
		_data._type = Type_None;
	}
}
