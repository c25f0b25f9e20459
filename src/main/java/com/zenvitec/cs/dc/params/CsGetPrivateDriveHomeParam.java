/*
 * Private drive home requests add nothing of their own, so only the common fields go out.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

/**
 *
 * DC API 個人用ドライブのホーム情報取得パラメータ設定クラス
 *
 */
public class CsGetPrivateDriveHomeParam extends CsParamBaseAbstract{

	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return new HashMap<>();

    }
}
