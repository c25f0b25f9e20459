/*
 * Pairs the saved body with its MIME type; the drive sync deletes the file after reading it.
 */
package com.zenvitec.sd.cs.response;

import java.io.File;

/**
 * A downloaded body saved in a temporary file, with its MIME type. The caller owns the file.
 */
public class SdFileResult extends SdResponseResult {
	public File file;
	public String mimeType;
}
