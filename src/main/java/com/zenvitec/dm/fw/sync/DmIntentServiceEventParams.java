/*
 * Immutable bundle of the fields of one broadcast from the sync service, built only through the
 * static factory and then read through getters. The extra-parameter map is the one mutable part,
 * and it is shared, not copied.
 */
package com.zenvitec.dm.fw.sync;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 同期サービスから届いたブロードキャストを、イベントとして配るときの引数
 */
public class DmIntentServiceEventParams {
	private final String m_action;
	private final String m_serviceListKey;
	private final String m_kindKey;
	private final String m_eventKey;
	private final String m_messageKey;
	private final Map<String, Serializable> m_exParams;

	/**
	 * Private, so newDmBackgroundContext is the only way to create an instance.
	 */
	private DmIntentServiceEventParams(String action, String serviceListKey, String kindKey, String eventKey, String messageKey, Map<String, Serializable> exParams) {
		m_action = action;
		m_serviceListKey = serviceListKey;
		m_kindKey = kindKey;
		m_eventKey = eventKey;
		m_messageKey = messageKey;
		// A null map becomes an empty ConcurrentHashMap, so getExParams never returns null; a
		// non-null map is kept as the same object the caller passed.
		m_exParams = exParams != null ? exParams : new ConcurrentHashMap<String, Serializable>();
	}

	/**
	 * バックグラウンドの同期サービスから届いたイベントの引数を作る.
	 * @param action         サービスのアクション名
	 * @param serviceListKey サービスリストのキー
	 * @param kindKey        種別 (BeforeProcess, ProcessOne, AfterProcess, Destoroy など)
	 * @param eventKey       イベント名
	 * @param messageKey     メッセージ
	 * @param exParams       追加パラメータ (null のときは空)
	 */
	public static DmIntentServiceEventParams newDmBackgroundContext(String action, String serviceListKey, String kindKey, String eventKey, String messageKey, ConcurrentHashMap<String, Serializable> exParams) {
		return new DmIntentServiceEventParams(action, serviceListKey, kindKey, eventKey, messageKey, exParams);
	}

	public String getAction() { return m_action; }
	public String getServiceListKey() { return m_serviceListKey; }
	public String getKindKey() { return m_kindKey; }
	public String getEventKey() { return m_eventKey; }
	public String getMessageKey() { return m_messageKey; }
	/**
	 * Returns the live map, so a change made through one holder is seen by every holder of this
	 * object.
	 */
	public Map<String, Serializable> getExParams() { return m_exParams; }
}
