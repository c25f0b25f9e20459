/*
 * Adds nothing to CvHayabusadocConvertContext except its own type. The constructor forwards the
 * model manager and directory unchanged.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModelManager;

import java.io.File;

/**
 * Conversion context for team (collabo) notes: a Hayabusadoc context whose converters write the
 * share manifest and the collabo-only parts of the sheet.
 */
public class CvAtCollaboConvertContext extends CvHayabusadocConvertContext
{
	public CvAtCollaboConvertContext(IModelManager modelManager, File directory) {
		super(modelManager, directory);
	}
}
