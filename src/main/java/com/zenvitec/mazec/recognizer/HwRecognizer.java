/*
 * Keeps native handwriting recognizer handles and shares one per engine key, built from the
 * provider number followed by the group ID, through a static map and a per-object reference count.
 * Each successful createRecognizer call raises the count and must be matched by one destroy call.
 * When the count drops to zero, the native recognizer is released and the map entry is removed.
 * Map lookups, inserts, removals and count changes all happen while holding the lock on that
 * static map. The remaining methods pass the held handle straight to the JNI layer to create
 * recognition contexts and to add, read, delete or reset learned characters.
 */
package com.zenvitec.mazec.recognizer;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACConfig;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.HashMap;
import java.util.List;

/**
 * ネイティブの手書き認識器を保持するクラス。
 * 同じエンジンIDの認識器は参照カウントで共有される。
 * @hide
 */
public class HwRecognizer {

	/**
	 * コンストラクタ。
	 * @param engineId このインスタンスと対応するエンジンID。
	 * @param recognizer このインスタンスが持つレコグナイザハンドル。
	 */
	public HwRecognizer(String engineId, long recognizer) {
		// The count starts at zero; createRecognizer raises it to 1 right after storing a new
		// instance, so an instance built directly is neither counted nor placed in the map.
		mRecognizer = recognizer;
		mRefCount = 0;
		mEngineId = engineId;
	}

	/**
	 * 認識器を生成する。
	 * @param context アプリケーションコンテキスト。
	 * @param recogProvider 認識プロバイダ。
	 * @param groupId 認識Group ID。任意の値。
	 * @return 生成された認識器。エラーの場合はnullが戻る。
	 */
	public static HwRecognizer createRecognizer(Context context, int recogProvider, String groupId) {
		HwRecognizer recognizer = null;
		long hRecognizer;

		// One lock covers both the lookup and the insert, so two threads asking for the same key
		// cannot each create a native recognizer.
		synchronized (mRecognizerMap) {
			String engineId = Integer.toString(recogProvider) + groupId;
			if (mRecognizerMap.containsKey(engineId)) {
				// 生成済のレコグナイザがあれば、それを使い回す。
				recognizer = mRecognizerMap.get(engineId);
			} else {
				// JNI経由でCreateRecognizer()を呼び出して、新しい認識器を生成
				hRecognizer = MazecRACLibJNI.createRecognizer(recogProvider, groupId);
				// A zero handle means native creation failed; nothing is cached, no count is
				// raised and null is returned.
				if ( hRecognizer != 0) {
					// JAVAのHwRecognizerクラスに変換する。
					recognizer = new HwRecognizer(engineId, hRecognizer);

					// Learning limits and dictionary paths are set only here, when the native
					// recognizer is first created; a reused instance keeps what was set at its
					// first creation.
					if(MazecConfig.isRecognitionLearningAvailable(groupId)) {
						if(MazecConfig.isRecognitionImplicitLearningEnabled(groupId)) {
							MazecRACLibJNI.setRecognitionLearningLimit(groupId, HwRecognizerConstants.LT_IMPLICIT, MazecConfig.getRecognitionImplicitLearningLimit(groupId));
							MazecRACLibJNI.recognizer_setLearningDictinaryPath(hRecognizer, HwRecognizerConstants.LT_IMPLICIT, MazecConfig.getRecognitionImplicitLearningDictionary(context,groupId).getAbsolutePath());
						}
						if(MazecConfig.isRecognitionExplicitLearningEnabled(groupId)) {
							MazecRACLibJNI.setRecognitionLearningLimit(groupId, HwRecognizerConstants.LT_EXPLICIT, MazecConfig.getRecognitionImplicitLearningLimit(groupId));
							MazecRACLibJNI.recognizer_setLearningDictinaryPath(hRecognizer, HwRecognizerConstants.LT_EXPLICIT, MazecConfig.getRecognitionExplicitLearningDictionary(context,groupId).getAbsolutePath());
						}
					}

					// 認識器を保持する。
					mRecognizerMap.put(engineId, recognizer);
				}
			}
			// Both a reused and a newly created instance are counted, so the first caller leaves a
			// count of 1 and a second caller with the same key leaves 2.
			if ( recognizer != null ) {
				// 認識器を参照するオブジェクトの数をカウントアップする。
				recognizer.mRefCount++;
			}
		}

		return recognizer;
	}

	/**
	 * 認識器を破棄する。
	 * すべての参照がなくなったレコグナイザだけJNI経由でDestroyRecognizerを実施する。
	 */
	public void destroy() {
		synchronized (mRecognizerMap) {
			// 認識器を参照するオブジェクトの数をカウントダウンする。
			this.mRefCount--;
			// Testing <= 0 rather than == 0 still removes the entry when destroy is called more
			// times than createRecognizer.
			if ( this.mRefCount <= 0 ) {
				// 自身を参照している認識器がない場合だけ、
				// レコグナイザをDestroyする。
				if (mRecognizer != 0) {
					MazecRACLibJNI.destroyRecognizer(mRecognizer);
					// Zeroing the handle keeps a later destroy call on this instance from
					// releasing the same native recognizer twice.
					mRecognizer = 0;
				}
				mRecognizerMap.remove(this.mEngineId);
			}
		}
		return;
	}

	/**
	 * 認識コンテキストを作成する。
	 * @param config 認識コンフィグ
	 * @return 生成された認識コンテキスト。エラーの場合はnullが戻る。
	 */
	public HwRecognitionContext createContext(RACConfig config) {
		// The context is built from the native config handle; a zero result from native code
		// becomes null.
		long hContext = MazecRACLibJNI.createContextWithConfig(mRecognizer, config.getHandle());
		if(hContext != 0) {
			return new HwRecognitionContext(hContext);
		}
		return null;
	}

	/**
	 * 認識コンテキストを破棄する。
	 * @param context 認識コンテキスト。
	 */
	public void destroyContext(HwRecognitionContext context) {
		// A null context fails with NullPointerException before any native call.
		MazecRACLibJNI.destroyContext(mRecognizer, context.getNativeContext());
	}

	/**
	 * Holds the inputs of learnCharacter with no setters: the text to learn, its strokes, the
	 * learning type (LT_IMPLICIT or LT_EXPLICIT) and a device tag stored with the learned data.
	 */
	public static class LearnCharacterParam {
		private String mCharacter;
		private HwStrokes mStrokes;
		private int mLearningType;
		private String mDeviceTag;

		public LearnCharacterParam(String character, HwStrokes strokes, int learningType, String deviceTag){
			mCharacter = character;
			mStrokes = strokes;
			mLearningType = learningType;
			mDeviceTag = deviceTag;
		}

		public String getCharacter() {
			return mCharacter;
		}

		public HwStrokes getStrokes() {
			return mStrokes;
		}

		public int getLearningType() {
			return mLearningType;
		}

		public String getDeviceTag() {
			return mDeviceTag;
		}

		@Override
		public String toString() {
			// Null fields print as the word null, and the labels follow each other with no
			// separator; learnCharacter uses this text in its failure log.
			return new StringBuilder().append("character:").append(mCharacter==null?"null":mCharacter)
					.append("strokes:").append(mStrokes==null?"null":mStrokes.toString())
					.append("learningType:").append(mLearningType)
					.append("deviceTag:").append(mDeviceTag==null?"null":mDeviceTag)
					.toString();
		}
	}

	/**
	 * カスタム文字学習
	 * @param param 学習パラメーター
	 */
	public HwRecognitionLearningInfo learnCharacter(LearnCharacterParam param) {
		// The strokes must not be null, since their count is read at once.
		HwStrokes strokes = param.getStrokes();
		int strokeCount = strokes.strokeCount();
		// ストロークごとの点数と、全ストロークの点数の合計
		int[] pointCounts = new int[strokeCount];
		int totalPointCount = 0;
		// First pass: per-stroke point counts let native code split the flat coordinate arrays
		// back into strokes; for strokes of 3 and 2 points, pointCounts is {3, 2} and the total is
		// 5.
		for (int i = 0; i < strokeCount; i++) {
			pointCounts[i] = strokes.getStroke(i).points().size();
			totalPointCount += pointCounts[i];
		}
		// 全ストロークの座標をX、Yの配列に詰める
		float[] strokeX = new float[totalPointCount];
		float[] strokeY = new float[totalPointCount];
		int pointIndex = 0;
		// Second pass: points are copied in stroke order, so in the example above indices 0-2 hold
		// the first stroke and 3-4 the second.
		for (int i = 0; i < strokeCount; i++) {
			List<PointF> points = strokes.getStroke(i).points();
			int pointCount = points.size();
			for (int j = 0; j < pointCount; j++) {
				PointF point = points.get(j);
				strokeX[pointIndex] = point.x;
				strokeY[pointIndex] = point.y;
				pointIndex++;
			}
		}
		HwRecognitionLearningInfo lginfo = MazecRACLibJNI.recognizer_learnCharacter(mRecognizer,
				param.getCharacter(),
				strokeX, strokeY, pointCounts,
				strokes.topLine(), strokes.baseLine(),
				param.getDeviceTag(),
				param.getLearningType());
		// A null result or any error code other than LEARN_ERR_NONE is only logged; the result,
		// null included, is still returned.
		if (lginfo == null || lginfo.getError() != HwRecognizerConstants.LEARN_ERR_NONE) {
			Log.e("Mazec", String.format("Failed to learn character %s", param.toString()));
		}
		return lginfo;
	}
	
	/**
	 * 学習機能について、選択した認識候補を学習する。
	 * @param recContext 認識コンテキスト。この認識コンテキストで保持している認識候補文字列にの正否について学習する。
	 * @param deviceTag デバイスに関するマーキング文字列で、学習結果データとともに付加される。
	 */
	public void learnSelectedRecogCand(HwRecognitionContext recContext, String deviceTag) {
		MazecRACLibJNI.recognizer_learnSelectedRecogCand(mRecognizer, recContext.getNativeContext(), deviceTag);
	}

	/**
	 * 学習された文字を削除する。
	 * @param delLearnInfo 削除したい文字の情報
	 */
	public int deleteLearnedEntry(HwRecognitionLearningInfo delLearnInfo) {
		// The native status code is returned unchanged, as in resetLearning and getLearingCount.
		return MazecRACLibJNI.recognizer_deleteLearnedEntry(mRecognizer, delLearnInfo);
	}
	
	/**
	 * 学習をリセットする。
	 * @param learningType リセットしたい学習のタイプ。LT_IMPLICIT、もしくはLT_EXPLICITのどちらかを選ぶ。
	 */
	public int resetLearning(int learningType) {
		return MazecRACLibJNI.recognizer_resetLearning(mRecognizer, learningType);
	}
	
	/**
	 * 学習した文字の件数を取得する。
	 * @param learningType 取得したい学習のタイプ。LT_IMPLICIT、もしくはLT_EXPLICITのどちらかを選ぶ。
	 */	
	public int getLearingCount(int learningType) {
		return MazecRACLibJNI.recognizer_getLearingCount(mRecognizer, learningType);
	}

	/**
	 * 登録されている識別文字データを１つ読み出す。
	 * @param learningType 取得したい学習のタイプ。LT_IMPLICIT、もしくはLT_EXPLICITのどちらかを選ぶ。
	 * @param learningIndex 読み出す識別文字データの位置
	 * @return 登録されている識別文字データ
	 */
	public HwRecognitionLearningInfo getLearnedEntry(int learningType, int learningIndex) {
		return MazecRACLibJNI.recognizer_getLearnedEntry(mRecognizer, learningType, learningIndex);
	}

	// JAVAレコグナイザへのマップ
	private static HashMap<String, HwRecognizer> mRecognizerMap = new HashMap<String, HwRecognizer>();

	// このオブジェクトが参照されている数のカウント。（参照カウンタ）
	private int mRefCount;

	// JAVAによるレコグナイザで使われるエンジンID
	private String mEngineId;

	// このオブジェクトが保持するRECOG認識器
	private long mRecognizer;
}
