/*
 * Holds one direction payload, either an IModel or a Map keyed by "!type" and "!version", and
 * offers static tests that tell which kind a payload is. detachDirection and destroy both clear
 * the reference, so getDirection returns null after either call. detachDirection also hands the
 * old value back.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.df.model.IModel;

import java.util.Map;

/**
 * コラボ 指示データの基底クラス．
 * 指示データ本体は IModel（"!type" にあたるのはモデル種別）か、"!type" と "!version" を持つ Map のどちらか。
 ******************************************************************/
public class NsDirectionData {
	/** Map の指示データで種別を入れるキー */
	public static final String DICTIONARY_DIRECTION_KEY_TYPE = "!type";
	/** Map の指示データでバージョンを入れるキー */
	public static final String DICTIONARY_DIRECTION_KEY_VERSION = "!version";

	/** 指示データ本体 */
	protected Object m_direction;

	public NsDirectionData(Object direction) {
		m_direction = direction;
	}

	/**
	 * 送信する指示データ本体を返します．サブクラスは型を絞って上書きします。
	 ************************************************************/
	public Object getDirection() {
		return m_direction;
	}

	/**
	 * 指示データ本体を返し、この指示データからは切り離します．本体の持ち主を呼び出し側に移すときに使います。
	 ************************************************************/
	public Object detachDirection() {
		Object direction = m_direction;
		m_direction = null;
		return direction;
	}

	/**
	 * 指示データへの参照を手放します．送信後や処理後に呼びます。
	 * データ本体（モデル）は壊さないので、ページなどのモデルを含む指示でも安全です。
	 ************************************************************/
	public void destroy() {
		m_direction = null;
	}

	/**
	 * 指示データが指定した種別のモデルかを調べます．
	 ************************************************************/
	public static boolean isModelDirection(Object direction, String modelType) {
		if (!(direction instanceof IModel)) {
			return false;
		}
		String type = ((IModel) direction).getModelType();
		// A model whose type is null never matches, even when modelType is null.
		return (type != null) && type.equals(modelType);
	}

	/**
	 * 指示データが指定した種別の Map（"!type" が一致）かを調べます．
	 ************************************************************/
	public static boolean isDictionaryDirection(Object direction, String dictionaryType) {
		if (!(direction instanceof Map)) {
			return false;
		}
		// Any Map passes the instance check, but one without the "!type" key returns false.
		Object type = ((Map<?, ?>) direction).get(DICTIONARY_DIRECTION_KEY_TYPE);
		return (type != null) && type.equals(dictionaryType);
	}

	@Override
	public String toString() {
		// Prints only the runtime class name, never the payload.
		return getClass().getSimpleName();
	}
}
