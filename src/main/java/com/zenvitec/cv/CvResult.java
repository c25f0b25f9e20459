/*
 * Holder for two outcome enums, one for export and one for import. Its private constructor keeps
 * the holder itself from being instantiated.
 */
package com.zenvitec.cv;

//! 文書の書き出し・取り込みの結果
public final class CvResult
{
	private CvResult() {
	}

	//! 書き出しの結果
	public enum Export
	{
		Success,
		FailLoadStateDataFile,
		FailCreateTempDir,
		FailForInvalidArgument,
		FailConvert,
		FailPassword,
		FailEncrypt,
		FailCreateZip,
	}

	//! 取り込みの結果
	public enum Import
	{
		Success,
		FailCreateTempDir,
		FailForInvalidArgument,
		FailReadZip,
		FailChecksum,
		FailPassword,
		FailConvert,
		FailForUnknownError,
	}
}
