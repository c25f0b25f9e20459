/*
 * Declares the Java side of the native handwriting recognition library as static native methods,
 * and loads the two native libraries when the class is first used. Callers hold native objects as
 * long handles: recognizers come from createRecognizer, contexts from createContext, and results
 * are returned as long values by recognize. Strokes are passed as separate float, int and long
 * arrays plus a strokeNum count. Result, selection and learning calls all take one of these
 * handles back, so each handle must stay alive, and not yet be destroyed, for as long as it is
 * passed in.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.stroke.StrokeBlock;

public class MazecRACLibJNI {

	/**
	 * Two ways to make a context for a recognizer handle: this one takes only the recognizer, and
	 * createContextWithConfig also takes a config handle such as RACConfig.getHandle().
	 * destroyContext needs both the recognizer handle and the context handle.
	 */
	public final static native long createContext(long recognizerHandle);
	public final static native long createContextWithConfig(long recognizerHandle, long configHandle);
	public final static native void destroyContext(long recognizerHandle, long handle);
	/**
	 * Splits the given strokes into blocks and returns them as StrokeBlock objects. The word
	 * variant takes a spaceRatio, which the character variant below does not.
	 */
	public final static native StrokeBlock[] getWordStrokeBlocks(float[] xs, float[] ys, int[] flags, long[] strokeOrders, float[] times, int strokeNum, float aspectRatio, float spaceRatio, float pointToMMRatio);
	public final static native StrokeBlock[] getCharStrokeBlocks(float[] xs, float[] ys, int[] flags, long[] strokeOrders, float[] times, int strokeNum, float aspectRatio, float pointToMMRatio);
	public final static native void setIMResourceDirectory(String dir);

	public final static native void clearStrokes(long hdl);
	public final static native void setGuidelines(long hdl, float ascent, float descent, float baseline, float midline);
	public final static native void setFilter(long hdl, int filter);
	public final static native void setWordspacingCoef(long hdl, float coef);
	
	public final static native int[] categoryForText(String text, String lang, int filter);
    public final static native String getVersion(long hdl);
    public final static native String getFilterCharactersJNI(String lang, long hdl, int flag);
    
    /**
     * Takes parallel-looking id and index arrays plus an explicit num, so the count is passed
     * separately from the arrays. setHwBlockSelection below uses the same pattern.
     */
    public final static native boolean HwRecognitionResult_setActive(long hdl, long[] strokeBlockIds, int[] blockIdxs, int num);

    /**
     * Three recognize overloads share the stroke arrays and the exec context handle, and each
     * returns a long. This first one adds a region (x, y, width, height), a candidate count, and
     * candidate coordinate arrays.
     */
    public final static native long recognize(long recognizerHandle,
								       float[] xs, float[] ys, int[] flags, long[] strokeOrders, float[] times, int strokeNum,
								       float x, float y, float width, float height,
								       int candidateNum,
								       float[] candidateXs, float[] candidateYs,
								       long execContextHandle);

	/**
	 * Same as the overload above plus an extendRatio placed after the region.
	 */
	public final static native long recognize(long recognizerHandle,
								       float[] xs, float[] ys, int[] flags, long[] strokeOrders, float[] times, int strokeNum,
								       float x, float y, float width, float height, float extendRatio,
								       int candidateNum,
								       float[] candidateXs, float[] candidateYs,
								       long execContextHandle);

    /**
     * Overload with no region and no candidate arguments: only the strokes and the exec context.
     */
    public final static native long recognize(long recognizerHandle,
	       float[] xs, float[] ys, int[] flags, long[] strokeOrders, float[] times, int strokeNum,
	       long execContextHandle);

	/**
	 * The methods from here on take a long named ptr, the same kind of value returned by
	 * recognize.
	 */
	public final static native void clearHwSelection(long ptr);

	/**
	 * Selecting a candidate needs a decode language and a selection start index; the method
	 * returns a boolean.
	 */
	public final static native boolean HwRecognitionResult_selectCandidate(long ptr, int candidateIndex, String decodeLang, int selStartIndex);
	public final static native String  HwRecognitionResult_getTopCandidateString(long ptr, String decodeLang);

	public final static native int HwRecognitionResult_getCandidatesCount(long ptr);
	/**
	 * Per-character access: getCandidatesCount gives the count, and getCandidatesAt returns the
	 * HwCandidates for one charIndex.
	 */
	public final static native HwCandidates HwRecognitionResult_getCandidatesAt(long ptr, int charIndex);

	public final static native int HwRecognitionResult_getAltBlocksCount(long ptr, int blockIndex, int candidateIndex);
	/**
	 * Alternative blocks are looked up per block index; the count variant also takes a candidate
	 * index.
	 */
	public final static native HwCandidates[] HwRecognitionResult_getAltBlocks(long ptr, int blockIndex);

	public final static native StrokeBlock[] HwRecognitionResult_getStrokeBlocks(long ptr);

	public final static native void setHwCandidateSelection(long ptr, long[] strokeBlockIds, int blockIndex, String imName, int currentBlockIndex );
	public final static native void setHwBlockSelection(long ptr, long[] strokeBlockIds, int[] blockIndices, int num );
	public final static native void     HwRecognitionResult_destroy(long ptr);
	

	/**
	 * Creates a recognizer from an int type and a directory string. RACContext passes 1 for ja_JP
	 * and 4 for other languages.
	 */
	public final static native long createRecognizer(int type, String changeDirectory);
	public final static native void destroyRecognizer(long recognizerHandle);
	public final static native int getRecognitionLearningLimit(String lang, int type);
	/**
	 * Learning limits are set and read per language string, not per recognizer handle.
	 */
	public final static native void setRecognitionLearningLimit(String lang, int limit, int selectLimit);
	public final static native void recognizer_setLearningDictinaryPath(long recognizerHandle, int recognitionLearningOrderType, String directoryPath);
	public final static native int  recognizer_getLearingCount(long recognizerHandle, int whichType);
	/**
	 * Learns one character from point arrays, where ts is an int array here unlike the float times
	 * used by recognize. It returns the learned entry as an object.
	 */
	public final static native HwRecognitionLearningInfo recognizer_learnCharacter(long recognizerHandle, String lang, float[] xs, float[] ys, int[] ts, float height, float baseline, String str, int type);
	public final static native int recognizer_resetLearning(long recognizerHandle, int recogLearnType);
	public final static native  HwRecognitionLearningInfo[] recognizer_learnSelectedRecogCand(long recognizerHandle,  long blockPointer, String str);
	public final static native HwRecognitionLearningInfo recognizer_getLearnedEntry(long recognizerHandle, int isSelectLearn, int idx);
	/**
	 * Deleting an entry takes the HwRecognitionLearningInfo object, while
	 * destroyRecognitionLearningInfo takes a raw long pointer.
	 */
	public final static native int recognizer_deleteLearnedEntry(long recognizerHandle, HwRecognitionLearningInfo learningInfoPointer);
	public final static native void destroyRecognitionLearningInfo(long learningInformationPointer);
	
	static {
		// Runs once at class initialisation and loads the libraries in this order. If either
		// cannot be found, System.loadLibrary throws UnsatisfiedLinkError and every native method
		// above becomes unusable.
		System.loadLibrary("MazecRecognizer");
		System.loadLibrary("mazecRACLibJa");
	}
}
