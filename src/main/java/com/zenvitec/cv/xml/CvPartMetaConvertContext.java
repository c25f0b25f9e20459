/*
 * A CvPartConvertContext subtype whose constructor passes the same two arguments straight through
 * and which declares nothing else.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModelManager;

import java.io.File;

/**
 * Part conversion that also carries the part's metadata, such as the thumbnail.
 */
public class CvPartMetaConvertContext extends CvPartConvertContext
{
	public CvPartMetaConvertContext(IModelManager modelManager, File directory) {
		super(modelManager, directory);
	}
}
