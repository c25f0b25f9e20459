/*
 * Wraps a native conversion engine behind a handle and forwards each Java call to a static native
 * method. createConverter finds the user dictionary file for the language, creates its parent
 * directories if missing, and passes the absolute path (or null) to createJNI; a zero handle means
 * failure and yields null. Instance methods pass hConverter along with the handles of the config,
 * recognition result, execution context or word objects. destroy releases the handle once and
 * zeroes it, and finalize calls destroy.
 */
package com.zenvitec.mazec.converter;

import android.content.Context;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RACConfig;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;

import java.io.File;
import java.util.List;

/**
 * 変換エンジンクラス
 */
public class ConvertEngine {
	
	/**
	 * Native engine handle. Zero means no engine: the constructor sets it and destroy clears it,
	 * so every later call passes 0 to the native side.
	 */
	private long hConverter;
	
	/**
	 * 変換エンジンクラスを生成する
	 * 
	 * @param context コンテキスト
	 * @param conversionLang 変換対象言語(iso3)
	 * @return 変換エンジンのインスタンス
	 */
	static public ConvertEngine createConverter(Context context, String conversionLang ) {
		// A null language returns null before any file or native work is done.
		if( conversionLang == null ){
			return null;
		}
		
		String dictionaryPath = null;
		// If no dictionary file is returned, dictionaryPath stays null and createJNI receives null
		// for it.
		File fle = MazecConfig.getConversionUserDictionary(context, conversionLang);
		if( fle != null ){
			// Only the parent directory is created here, never the file itself, so the native side
			// may receive a path to a file that does not exist yet.
			if( fle.exists() == false ){
				File parent = fle.getParentFile();
				if( parent.exists() == false ){
					parent.mkdirs();
				}
			}
			dictionaryPath = fle.getAbsolutePath();
		}
		
		long handle = createJNI( conversionLang, dictionaryPath );
		// createJNI signals failure with a zero handle, so callers must check for null.
		if( handle == 0 ){
			// 失敗
			return null;
		}
		return new ConvertEngine(handle);
	}
	
	static protected native long createJNI(String conversionLang, String dictionaryPath);

	
	/**
	 * The new object owns the handle: destroy or finalize will release it.
	 */
	protected ConvertEngine(long handle) {
		hConverter = handle;
	}

	@Override
	protected void finalize() throws Throwable {
		// This is a fallback release; after an explicit destroy the handle is already 0, so this
		// call does nothing.
		destroy();
		super.finalize();
	}
	
	/**
	 * 変換エンジンを破棄する
	 */
	public void destroy() {
		// The zero check makes repeated calls harmless: a second destroy finds 0 and skips
		// destroyJNI.
		if( hConverter != 0 ){
			destroyJNI(hConverter);
			hConverter = 0;
		}
	}

	static protected native void destroyJNI(long handle);
	
	/**
	 * 予測変換を行う
	 * 
	 * @param config R&C実行コンフィグ
	 * @param hira 変換対象文字列
	 * @param recognitionResult 手書き認識結果
	 * @param execContext 変換実行コンテキスト
	 * @return 変換結果
	 */
	public ConvertResult predict( RACConfig config, final String hira, final HwRecognitionResult recognitionResult, final RACExecContext execContext ){
		// config is dereferenced and must not be null; recognitionResult and execContext are
		// optional and are sent as 0 when null.
		return predictJNI(hConverter, config.getHandle(), hira, (recognitionResult == null ? 0 : recognitionResult.getHandle()), (execContext == null ? 0 : execContext.getHandle()) );
	}

	static protected native ConvertResult predictJNI(long handle, long hConfig, final String hira, long hRecognitionResult, long hExecContext);
	
	/**
	 * 変換エンジンを漢字変換ステートにする
	 * 
	 * @param config R&C実行コンフィグ
	 * @param hira 変換対象文字列
	 * @param execContext 変換実行コンテキスト
	 * @return 変換結果
	 */
	public ConvertResult convert( RACConfig config, final String hira, final RACExecContext execContext ){
		// Unlike predict, no recognition result is passed; only execContext may be null and
		// becomes 0.
		return convertJNI(hConverter, config.getHandle(), hira, (execContext == null ? 0 : execContext.getHandle()) );
	}

	static protected native ConvertResult convertJNI(long handle, long hConfig, final String hira, long hExecContext);
	
	/**
	 * 指定した単語をコミットする
	 * 
	 * @param config R&C実行コンフィグ
	 * @param word コミットする単語情報
	 * @param regist 学習を行う場合はtrue
	 */
	public void commit(RACConfig config, final MmjiWord word, final boolean regist) {
		// Passes the word's native handle; a word that has already been disposed sends 0.
		commitJNI(hConverter, config.getHandle(), word.getHandle(), regist);
	}

	static protected native void commitJNI(long handle, long hConfig, final long hWord, final boolean regist);
	
	/**
	 * 単語のシーケンシャルな関係を崩す
	 */
	public void breakSequence(){
		breakSequenceJNI(hConverter);
	}
	
	static protected native void breakSequenceJNI(long handle);
	
	/**
	 * ユーザ追加単語の取得
	 * 
	 * @return 追加単語一覧
	 */
	public MmjiWord[] userWords(){
		MmjiWord[] words = userWordsJNI( hConverter );
		// A null array from the native side is replaced with an empty one, so callers always get
		// an array they can iterate.
		if( words == null ){
			words = new MmjiWord[0];
		}
		return words;
	}

	static protected native MmjiWord[] userWordsJNI(long hConverter);

	/**
	 * ユーザ追加単語の登録
	 * 
	 * @param words 追加単語一覧
	 * @return 成否
	 */
	public boolean addUserWords(final List<MmjiWord> words){
		// The handles are copied in list iteration order; an empty list sends a zero-length array.
		long params[] = new long[words.size()];
		int idx=0;
		for( MmjiWord word : words ){
			params[idx] = word.getHandle();
			idx++;
		}
		return addUserWordsJNI( hConverter, params );
	}
	
	static protected native boolean addUserWordsJNI(long hConverter, long[] hWords);

	/**
	 * ユーザ追加単語の登録
	 * 
	 * @param word 登録単語
	 * @return 成否
	 */
	public boolean addUserWord(final MmjiWord word){
		return addUserWordJNI( hConverter, word.getHandle() );
	}
	
	static protected native boolean addUserWordJNI(long hConverter, long hWord);
	
	/**
	 * ユーザ追加単語の削除
	 * 
	 * @param word 削除単語
	 * @return 成否
	 */
	public boolean removeUserWord(final MmjiWord word){
		return removeUserWordJNI( hConverter, word.getHandle() );
	}
	
	static protected native boolean removeUserWordJNI(long hConverter, long hWord);
	
	/**
	 * ユーザ単語をクリアする
	 * 
	 * @return 成否
	 */
	public boolean clearUserWords(){
		return clearUserWordsJNI( hConverter );
	}

	static protected native boolean clearUserWordsJNI(long hConverter);
	
	/**
	 * 学習単語をクリアする
	 * 
	 * @return 成否
	 */
	public boolean clearLearnWords(){
		return clearLearnWordsJNI( hConverter );
	}

	static protected native boolean clearLearnWordsJNI(long hConverter);
	
	/**
	 * 変換エンジンの状態をリセットする
	 */
	public void reset(){
		resetJNI( hConverter );
	}
	
	static protected native void resetJNI(long hConverter);

}
