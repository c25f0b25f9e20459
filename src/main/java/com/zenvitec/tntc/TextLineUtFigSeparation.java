/*
 * Runs native text/non-text classification of ink strokes in a fixed order: the constructor calls
 * native setup, strokes are added by id and point list, classify runs, then getResult returns a
 * LineResultList. Two native handles, classifier and ink page, are each zeroed once handed off.
 */
package com.zenvitec.tntc;

import android.graphics.PointF;

import java.util.List;

public class TextLineUtFigSeparation {

	private long _textNoTextClassify ;
	private long _inkPage ;

	static {
		System.loadLibrary("TextNoTextClassifyComponent");
	}
    
	public TextLineUtFigSeparation() {
		 _init();
	}
	
	public void  dispose() {
		_dispose(_textNoTextClassify, _inkPage);
		_textNoTextClassify = 0;
		_inkPage = 0;
	}
	
    public void addStrokePoint(String sid, List<PointF> pts) {
    	_addStrokePoint(_inkPage, sid, pts);
    }
    
	public void classify( ) {
		_classify(_textNoTextClassify, _inkPage);
		// Later addStrokePoint calls now pass 0 as the ink page.
		_inkPage = 0;
	}
	
	public LineResultList getResult() {
		LineResultList result = _getResult(_textNoTextClassify);
		// The returned list has its own dispose; this object's dispose now passes 0 for the
		// classifier.
		_textNoTextClassify = 0;
		return result;
	}    

    private native void _init();

    private native void _dispose(long pTextNoTextClassify, long pInkPage);

	private native void _addStrokePoint(long pInkPage, String sid, List<PointF> pts);

	private native void _classify(long pTextNoTextClassify, long pInkPage);
	
	private native LineResultList _getResult(long pTextNoTextClassify);
    
}
