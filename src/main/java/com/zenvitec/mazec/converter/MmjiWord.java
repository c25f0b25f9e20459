/*
 * Wraps a native word object through a handle and caches the strings, part of speech and type read
 * from it. One constructor adopts an existing handle; the others create a native word with
 * createJNI and fill the caches from their arguments. Each getter calls native code only while its
 * cache is unset, and it replaces a missing value with "", a default MmjiPOS or WORD_TYPE_NONE, so
 * getters never return null or WORD_TYPE_INVALID. dispose releases the handle once, and finalize
 * calls it.
 */
package com.zenvitec.mazec.converter;

/**
 * 単語情報クラス<br>
 */
public class MmjiWord {

	// ワード種別
	
	/**
	 * 無効
	 */
	static public final int WORD_TYPE_NONE = 0;
	
	/**
	 * 入力データ
	 */
	static public final int WORD_TYPE_INPUT = 1;
	
	/**
	 * 予測変換
	 */
	static public final int WORD_TYPE_PREDICTION = 2;
	
	/**
	 * 単文節
	 */
	static public final int WORD_TYPE_CONVERSION_SINGLE_CLAUSE = 3;
	
	/**
	 * 複数文節
	 */
	static public final int WORD_TYPE_CONVERSION_MULTI_CLAUSES = 4;
	
	/**
	 * 補正
	 */
	static public final int WORD_TYPE_CORRECTION = 5;
	
	/**
	 * 文字候補
	 */
	static public final int WORD_TYPE_CHARACTER = 6;
	
	/**
	 * 無効な値
	 */
	static public final int WORD_TYPE_INVALID = -1;
	
	// ネイティブデータ
	private long hWord = 0;
	
	// キャッシュデータ
	private String candidate = null;
	/**
	 * A null string cache means it has not been read yet; the caches are not cleared by dispose.
	 */
	private String stroke = null;
	private MmjiPOS partOfSpeech = null;
	/**
	 * WORD_TYPE_INVALID marks the type as not read yet.
	 */
	private int wordType = WORD_TYPE_INVALID;
	
	/**
	 * ハンドルに紐づく単語情報を生成する<br>
	 * mind::MmjiWordのハンドル
	 * 
	 * @param handle ネイティブハンドル
	 */
	public MmjiWord( long handle ){
		// The adopted handle is released by dispose or finalize like any other, since dispose
		// destroys every nonzero hWord.
		hWord = handle;
	}
	
	/**
	 * 漢字文字列、変換順文字列から単語情報を作成する<br>
	 * mind::MmjiWordのハンドルをオーナーとして保持する<br>
	 * 
	 * @param candidate 漢字文字列
	 * @param stroke 変換順文字列
	 */
	public MmjiWord( String candidate, String stroke ){
		hWord = createJNI( candidate, stroke );
		// The caches are filled from the arguments, so the getters return these strings even if
		// createJNI returned 0.
		this.candidate = candidate;
		this.stroke = stroke;
	}
	
	/**
	 * 漢字文字列、変換順文字列、品詞情報から単語情報を生成する<br>
	 * 
	 * @param candidate 漢字文字列
	 * @param stroke 変換順文字列
	 * @param lpos 品詞情報（L）
	 * @param rpos 品詞情報（R）
	 */
	public MmjiWord( String candidate, String stroke, int lpos, int rpos ){
		hWord = createJNI( candidate, stroke, lpos, rpos );
		this.candidate = candidate;
		this.stroke = stroke;
		// The part of speech is built from the arguments, so getPOS never reads it from the native
		// side.
		partOfSpeech = new MmjiPOS(lpos, rpos);
	}
	
	/**
	 * ファイナライザ
	 */
	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	};
	
	/**
	 * 破棄
	 */
	public void dispose() {
		// Disposing twice is harmless; after the first call getHandle returns 0, but already
		// cached values are still returned.
		if( hWord != 0 ){
			destroyJNI(hWord);
			hWord = 0;
		}
	}
	
	/**
	 * mind::MmjiWordのポインタを取得する<br>
	 * 
	 * @return ネイティブインスタンスのポインタ
	 */
	public long getHandle() {
		return hWord;
	}
	
	/**
	 * 漢字文字列を取得する<br>
	 * 
	 * @return 漢字文字列
	 */
	public String getCandidate() {
		if( candidate == null ){
			if( hWord != 0 ){
				candidate = getCandidateJNI(hWord);
			}
			// With a zero handle or a null native result, "" is cached, and since the cache is
			// then non-null the native side is not asked again.
			if( candidate == null ){
				candidate = "";
			}
		}
		return candidate;
	}

	/**
	 * 変換順文字列を取得する<br>
	 * 
	 * @return 変換順文字列
	 */
	public String getReading() {
		if( stroke == null ){
			if( hWord != 0 ){
				stroke = getReadingJNI(hWord);
			}
			if( stroke == null ){
				stroke = "";
			}
		}
		return stroke;
	}

	/**
	 * 品詞情報を取得する<br>
	 * 
	 * @return MmjiPOS
	 */
	public MmjiPOS getPOS() {
		if( partOfSpeech == null ){
			if( hWord != 0 ){
				// Two native calls are needed, one for each side of the part of speech.
				int lpos = getLeftPosJNI(hWord);
				int rpos = getRightPosJNI(hWord);
				partOfSpeech = new MmjiPOS(lpos,rpos);
			}
			if( partOfSpeech == null ){
				// Without a handle, the no-argument MmjiPOS is cached.
				partOfSpeech = new MmjiPOS();
			}
		}
		return partOfSpeech;
	}
	
	/**
	 * POS左の品詞情報を取得する<br>
	 * 
	 * @return 品詞情報（L）
	 */
	public int getPOSLeft() {
		// This may trigger the lazy native read in getPOS.
		return getPOS().left;
	}
	
	/**
	 * POS右の品詞情報を取得する<br>
	 * 
	 * @return 品詞情報（R）
	 */
	public int getPOSRight() {
		return getPOS().right;
	}
	
	/**
	 * ワード種別を取得する<br>
	 * 
	 * @return ワード種別
	 */
	public int getWordType() {
		if( wordType == WORD_TYPE_INVALID ){
			if( hWord != 0 ){
				wordType = getWordTypeJNI(hWord);
			}
			// A native result of -1 is turned into WORD_TYPE_NONE and cached, so the native side
			// is asked at most once and -1 is never returned.
			if( wordType == WORD_TYPE_INVALID ){
				wordType = WORD_TYPE_NONE;
			}
		}
		return wordType;
	}

	static protected native long createJNI( String candidate, String stroke );
	
	static protected native long createJNI( String candidate, String stroke, int lpos, int rpos );
	
	static protected native void destroyJNI( long hWord );
	
	static protected native String getCandidateJNI( long hWord );

	static protected native String getReadingJNI( long hWord );

	static protected native int getLeftPosJNI( long hWord );

	static protected native int getRightPosJNI( long hWord );

	static protected native int getWordTypeJNI( long hWord );
}
