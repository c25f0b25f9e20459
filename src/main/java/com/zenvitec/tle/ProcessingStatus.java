/*
 * Maps the integer codes returned by native code to enum constants and back; each constant carries
 * one fixed code.
 */
package com.zenvitec.tle;

/**
 * Result codes of the native text-line extractor.
 */
public enum ProcessingStatus {
	Success(0),
	Failure(1),
	InvalidArgument(2),
	NotInitialized(3),
	OutOfMemory(4);

	private final int mCode;

	ProcessingStatus(int code) {
		mCode = code;
	}

	public int toInt() {
		return mCode;
	}

	/** Unknown codes count as Failure. */
	public static ProcessingStatus fromInt(int code) {
		// Linear scan over the five constants: for example, 4 gives OutOfMemory, and 7 matches
		// nothing and falls through.
		for (ProcessingStatus s : values()) {
			if (s.mCode == code) {
				return s;
			}
		}
		return Failure;
	}
}
