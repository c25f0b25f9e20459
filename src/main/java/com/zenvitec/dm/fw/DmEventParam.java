/*
 * Keeps named event values in a private copy of the caller's map, so later changes to that map do
 * not reach the event; a null map gives an empty one.
 */
package com.zenvitec.dm.fw;

import java.util.HashMap;
import java.util.Map;

/**
 * 文書管理のイベント (ごみ箱移動、更新など) に付く引数. 名前付きの値を持つ.
 */
public class DmEventParam {
	private final Map<String, Object> m_params;

	public DmEventParam(Map<String, Object> params) {
		m_params = params != null ? new HashMap<String, Object>(params) : new HashMap<String, Object>();
	}

	/** @return 名前に対応する値. 無い場合は null */
	public Object getParam(String name) {
		return m_params.get(name);
	}
}
