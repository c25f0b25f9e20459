/*
 * Forwards the model manager and directory to CvDirectoryConvertContext and declares no members of
 * its own.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModelManager;

import java.io.File;

/**
 * Conversion context for parts (part manifest and draw elements).
 */
public class CvPartConvertContext extends CvDirectoryConvertContext
{
	public CvPartConvertContext(IModelManager modelManager, File directory) {
		super(modelManager, directory);
	}
}
