package com.zenvitec.tle;

import android.graphics.PointF;

import java.util.List;

/**
 * Thin wrapper over the native TextLineExtractorComponent library; each ProcessingStatus method
 * converts the native int code through ProcessingStatus.fromInt.
 */
public class TextLineExtractor {
	
	// this private constructor guarantees that there is only
	// one instance of this class
	private TextLineExtractor() {
	}

	private static TextLineExtractor _instance = null;

	/**
	 * Lazy creation without synchronization, so two threads calling this at once can each build an
	 * instance.
	 */
	public static TextLineExtractor getInstance() {
		if (_instance == null) {
			_instance = new TextLineExtractor();
		}
		return _instance;
	}

	public native void create();

	public native void close();

	public ProcessingStatus attachDictionary(String [] dicPathList) {
		return ProcessingStatus.fromInt(_attachDictionary(dicPathList));
	}
	
	public ProcessingStatus addStrokePoint(String sid, List<PointF> pt) {
		return ProcessingStatus.fromInt(_addStrokePoint(sid, pt));
	}

	public ProcessingStatus extractTextLine() {
		return ProcessingStatus.fromInt(_extractTextLine());
	}	
	
	public native TextLineArrayList getResult();

	public native void setLineCoef(float lc);
	
	private native int _attachDictionary(String [] dicPathList);
	/*
	 * _addStrokePoint
	 * 
	 * sid : id of the new stroke sPL : points of the new stroke
	 */
	private native int _addStrokePoint(String sid, List<PointF> sPL);

	private native int _extractTextLine();
	
	static {
		// Runs once at class load, before any native method here can be called.
		System.loadLibrary("TextLineExtractorComponent");
	}

}
