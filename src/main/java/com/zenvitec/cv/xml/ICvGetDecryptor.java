package com.zenvitec.cv.xml;

import com.zenvitec.cm.PBE;

/**
 * Supplies the decryptor for an encrypted archive, in place of asking the user for the password.
 * Passed in the import options under CvZippedXMLConvertUtils.OPTION_KEY_DECRYPTOR.
 */
public interface ICvGetDecryptor
{
	/**
	 * @param encryptedPassword the password record stored in the archive
	 * @return the decryptor, or null when none is available
	 */
	PBE getDecryptor(byte[] encryptedPassword);
}
