/*
 * Holds a native conversion result through a handle and fetches its input string and candidates
 * from native code. getCandidates filters native candidates by the CAND_TYPE_ values in candTypes,
 * then appends any words added from Java with addAditionalCandidate. destroy releases the handle
 * once, and finalize calls it.
 */
package com.zenvitec.mazec.converter;

/**
 * 変換結果保持クラス<br>
 */
public class ConvertResult {

	
	/**
	 * 変換入力文字列
	 */
	static public final int CAND_TYPE_INPUT = 0;
	
	/**
	 * 予測変換候補
	 */
	static public final int CAND_TYPE_PREDICTION = 1;
	
	/**
	 * 漢字変換候補
	 */
	static public final int CAND_TYPE_CONVERSION = 2;
	
	/**
	 * 補正候補
	 */
	static public final int CAND_TYPE_CORRECTION = 3;
	
	/**
	 * 文字候補
	 */
	static public final int CAND_TYPE_CHARACTER = 4;
	
	/**
	 * Native result handle; zero after destroy.
	 */
	private long hResult;
	
	/**
	 * Candidates added from Java; null until the first addAditionalCandidate call.
	 */
	private java.util.List<MmjiWord> mAdditionalCandidates = null;
	
	public ConvertResult( long handle ){
		hResult = handle;
	}
	
	static protected native void destroyJNI(long handle);

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	};

	/**
	 * ネイティブオブジェクトを解放する<br>
	 */
	public void destroy(){
		if( hResult != 0 ){
			destroyJNI(hResult);
			hResult = 0;
		}
	}
	
	/**
	 * 元の入力文字列を取得
	 * 
	 * @return 入力文字列
	 */
	public String getInput(){
		return getInputJNI(hResult);
	}
	
	static protected native String getInputJNI(long handle);
	
	/**
	 * 変換候補を取得
	 * 
	 * @param candTypes 候補タイプ
	 * @return 対象型の候補リスト
	 */
	public java.util.List<MmjiWord> getCandidates( int[] candTypes ){
		// A new list is built on every call and never returned as null.
		java.util.List<MmjiWord> candidates = new java.util.ArrayList<MmjiWord>();

		MmjiWord[] mmjWords = getCandidatesJNI(hResult, candTypes);
		if( mmjWords != null && mmjWords.length > 0 ){
			// Native candidates come first; for example, 3 native words plus 1 added word give a
			// list of 4 with the added word last.
			candidates.addAll(java.util.Arrays.asList(mmjWords));
		}
		if( mAdditionalCandidates != null && mAdditionalCandidates.size() > 0 ){
			// Added candidates are appended whatever candTypes contains, so the type filter does
			// not apply to them.
			candidates.addAll(mAdditionalCandidates);
		}
		return candidates;
	}

	static protected native MmjiWord[] getCandidatesJNI(long handle, int[] candTypes);
	
	/**
	 * 追加ワードの登録
	 * 
	 * @param word 追加する候補
	 */
	public void addAditionalCandidate( MmjiWord word ){
		// The list is created lazily, so a result with no additions holds no list.
		if( mAdditionalCandidates == null ){
			mAdditionalCandidates = new java.util.ArrayList<MmjiWord>();
		}
		mAdditionalCandidates.add(word);
	}
	
}
