/*
 * A lazily created singleton answering library feature questions; only the map overload of
 * hasDownload inspects data, and the other queries return true.
 */
package com.zenvitec.ui.library;

import com.zenvitec.lb.LbConstants;

import java.util.List;
import java.util.Map;

public class LibraryConstants {
	
	static public boolean IS_OVER_PIGEON = true;

	private static LibraryConstants s_instance = null;
	
	public static LibraryConstants getInstance()
	{
		if( s_instance == null ) {
			s_instance = new LibraryConstants();
		}
		return s_instance;
	}

	public boolean hasDownload(Map<String, Object> partDic)
	{
		// A missing key, or a value that is not an LbPageType, gives false; only DOWNLOAD gives
		// true.
		Object dicValue = partDic.get("type");
		if( !(dicValue instanceof LbConstants.LbPageType) ) return false;
		return (LbConstants.LbPageType)dicValue == LbConstants.LbPageType.LbPageType_DOWNLOAD;
	}

	public boolean hasDownload(final List<Map<String, Object>> libraryPageDataArray)
	{
		return true;
	}

	public boolean showDownloadStyle()
	{
		return true;
	}

	public boolean useStore()
	{
		return true;
	}

}
