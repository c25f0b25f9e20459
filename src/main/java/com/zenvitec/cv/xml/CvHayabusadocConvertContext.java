/*
 * Directory conversion context that also carries public state for a document conversion: whether
 * the manifest was handled, two thumbnail file names, a freenote model and merge data. Each starts
 * as false or null.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;

public class CvHayabusadocConvertContext extends CvDirectoryConvertContext
{
	public CvHayabusadocConvertContext(IModelManager modelManager, File directory) {
		super(modelManager, directory);
	}
	
	public boolean isManifestTreated;
	public String firstPageThumbnailFileName;
	public String docThumbnailFileName;
	public IModel freenoteModel;
	public CvMergeInfo mergeInfo;
	
	{
		isManifestTreated = false;
		firstPageThumbnailFileName = null;
		docThumbnailFileName = null;
		freenoteModel = null;
		mergeInfo = null;
	}
}
