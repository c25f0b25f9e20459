/*
 * Single-method interface, so it can be given as an anonymous class or lambda; it returns nothing
 * and can refuse only by throwing.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.df.model.IModel;

/**
 * Called with the imported team settings model while a collabo note is imported; it may throw to
 * refuse the import. Passed in the import options under
 * CvZippedXMLConvertUtils.OPTKEY_PROC_COLLABO_SETTINGS_DELEGATE.
 */
public interface ICvProcessCollaboSettings
{
	void processCollaboSettings(IModel rootModel);
}
