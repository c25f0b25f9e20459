/*
 * Claims media files items for output when the context is a directory context, giving them the
 * mediafiles prefix and the xml extension through fillOutgoingItem. convert is empty, so this
 * converter writes no file content.
 */
package com.zenvitec.cv.xml.MediaFiles;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;

//	MediaFiles用の出力変換では何もしない
public class CvMediaFilesOutgoingSubconverter implements ICvSubconverter {

	@Override
	public String getKey() {
		return CvMediaFilesDef.FILE_PREFIX;
	}

	@Override
	public boolean accept(CvConvertItem item) {
		//	コンテキストチェック
		CvDirectoryConvertContext curContext = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if(curContext == null)
			return false;

		//	変換対象の情報を設定
		curContext.fillOutgoingItem(item, CvMediaFilesDef.FILE_PREFIX, CvMediaFilesDef.FILE_EXTENSION);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {}

}
