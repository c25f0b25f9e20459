/*
 * Generates process-local string IDs and keeps a set of locked IDs, all through one shared
 * instance. Root and sub IDs both take the current UUID from getUuid and the next value of one
 * shared counter from getCounter, so within the instance every ID gets a different trailing number
 * whichever kind it is. The type part is percent-escaped before it is inserted. lockId, unlockId
 * and isLockId share a HashSet guarded by the instance monitor, the same monitor the UUID and the
 * counter use.
 */
package com.zenvitec.cm;

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

/**
 * The single instance is created when the class loads, so getInstance never returns null and needs
 * no locking.
 */
public class CmLocalIdManager {
	// シングルトンインスタンス．複数インスタンスは使わない
	private static CmLocalIdManager sInstance = new CmLocalIdManager();

	/**
	 * Root IDs start with LOCAL_ID_PREFIX and sub IDs with SUBID_PREFIX; both then hold two
	 * bracketed parts and the counter.
	 */
	private final String LOCAL_ID_PREFIX = "__localId_";
	private final String SUBID_PREFIX = "__subId_v2_";
	/**
	 * Fallbacks used when generateSubIdWithType or generateRootId receives a null type.
	 */
	private final String SUBID_CATEGORY_DEFAULT = "default";
	private final String ROOTID_CATEGORY_DEFAULT = "note";
	
	/**
	 * Made on first use and then kept for every later ID.
	 */
	private String m_uuid = null;
	/**
	 * Incremented before it is returned, so the first ID ends in 1 and 0 only means no ID has been
	 * made yet.
	 */
	private long m_counter = 0;
	
	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief シングルトンインスタンス取得
	 *
	 * @return インスタンス
	 */
	public static CmLocalIdManager getInstance() {

		return sInstance;
	}
	
	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief コンストラクタ。使い回すので一度だけ生成
	 *
	 */
	private CmLocalIdManager() {
		 m_lockContext = new HashSet<>();
	}
	
	
	public static String generateRandomId() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Percent-encodes the listed characters with String.replaceAll, so the entries that are regex
	 * metacharacters carry a backslash. "%" is replaced first so that the "%" inside later codes
	 * is not encoded again: "a/b%" becomes "a/b%25" and then "a%2Fb%25", not "a%252Fb%25".
	 */
	public static String escapeString(String srcStr) {
		// 正規表現として使うので特殊文字はエスケープしておく
		final String[] reservedChars = new String[] {
				"%", "!", "\\*", "'", "\\(", "\\)", ";", ":", "@", "&", "=", "\\+", "\\$", ",", "/", "\\?", "#",
				"\\[", "\\]", "\""
		};
		final String[] escapedChars = new String[] {
				"%25", "%21", "%2A", "%27", "%28", "%29", "%3B", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%2F", "%3F", "%23",
				"%5B", "%5D",
				"%22",
		};
		
        String targetStr = srcStr;
        for (int i=0; i<(reservedChars.length); i++) {
        	targetStr = targetStr.replaceAll(reservedChars[i], escapedChars[i]);
        }
        return targetStr;
  	}
	
	/**
	 * Uses literal String.replace and pairs each entry of escapedChars with the entry at the same
	 * index of reservedChars, so "a%2Fb" becomes "a/b".
	 */
	public static String unescapeString(String srcStr) {
		final String[] reservedChars = new String[] {
				"%", "!", "*", "'", "(", ")", ";", ":", "@", "&", "=", "+", "$", ",", "/", "?", "#", "[", "]", "\""
		};
		final String[] escapedChars = new String[] {
				"%25", "%21", "%2A", "%27", "%28", "%29", "%3B", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%2F", "%3F", "%23",
				"%5B", "%5D",
				"%22",
		};
 		
		String targetStr = srcStr;
		for (int i=0; i<(reservedChars.length); i++) {
			targetStr = targetStr.replace(escapedChars[i], reservedChars[i]);
		}
		return targetStr;		
		 
	}
	
	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief LocalIDの末尾用ユニーククリをUUIDで保持
	 *
	 * @return　UUID
	 */
	private String getUuid() {
		synchronized (this) {
			// Each generator calls this before getCounter, so on the very first ID the counter is
			// still 0 and a fresh UUID is made; later calls return the same UUID.
			if ((0 == m_counter) || (null == m_uuid)) {
				m_uuid = generateRandomId();
			}
			return m_uuid;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief 	LocalIDの末尾用カウンタを進める
	 *
	 * @return　counter値
	 */
	private long getCounter() {
		synchronized (this) {
			// Increment and read happen under the monitor, so two threads never receive the same
			// value.
			m_counter++;
			return m_counter;
		}
	}
	
	/**
	 * Builds "__localId_[type]_[uuid]_n" from the escaped type, with "note" as the default type.
	 * For example, the first call in the process with null gives "__localId_[note]_[<uuid>]_1".
	 */
	public String generateRootId(String idType) {
		
		if (null == idType) {
			idType = ROOTID_CATEGORY_DEFAULT;
		}
		
		idType = escapeString(idType);
		
		final String uuid  = getUuid();
		final long   count = getCounter();

		return String.format(Locale.US, "%s[%s]_[%s]_%d", LOCAL_ID_PREFIX, idType, uuid, count);
	}
	
	public void setReserveSubId(String subidType, int count) {
		//未実装
	}
	public void endReserveSubId(String subidType) {
		//未実装
	}
		
	/**
	 * Uses the same scheme as generateRootId but puts the UUID before the type. After one root ID,
	 * a call with null gives "__subId_v2_[<uuid>]_[default]_2", because both kinds share the
	 * counter.
	 */
	public String generateSubIdWithType(String typeName) {
		if (typeName == null) {
			typeName = SUBID_CATEGORY_DEFAULT;
		}
		typeName = escapeString(typeName);
		
		// UUID + counterとする
		final String uuid  = getUuid();
		final long   count = getCounter();

		return String.format(Locale.US, "%s[%s]_[%s]_%d", SUBID_PREFIX, uuid, typeName, count);
	}
	
	 /**
	  * Holds every ID that is currently locked; being in the set is the lock, and the set is read
	  * and changed only under the instance monitor.
	  */
	 private	HashSet<String>		m_lockContext;	///< ロックデータ保持
	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief ロック実行
	 *
	 * @param idstr		ロックをかけるID
	 * @return			ロック結果  YES／NO
	 */
	public boolean lockId(final String idstr) {
		
		// The check and the insert happen under one lock, so when two threads lock the same ID
		// only one of them gets true; a null ID gives false.
		synchronized (this) {
			
			if(idstr == null) {
				CmLog.warn("lockId is nil! return NO...");
				return false;
			}
			
			if (m_lockContext.contains(idstr)) {
				return false;
			}
			
			m_lockContext.add(idstr);
			return true;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief アンロック実行
	 *
	 * @param idstr			アンロックをかけるID
	 */
	public void unlockId(final String idstr) {
		
		synchronized (this) {
			
			if(idstr == null) {
				CmLog.warn("unlockId is nil! return NOP...");
				return ;
			}
			// Removing an ID that is not locked does nothing, so unlockId may be called more than
			// once.
			m_lockContext.remove(idstr);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	/*!
	 * @brief ロック確認
	 *
	 * @param idstr		ロックを調べるID
	 * @return			ロック確認結果  YES／NO
	 */
	public boolean isLockId(final String idstr) {
		
		// A null ID is reported as not locked, without taking the monitor.
		if(idstr == null) {
			CmLog.warn("lockId is nil! return NO...");
			return false;
		}
		synchronized (this) {
			if (m_lockContext.contains(idstr)) {
				return true;
			}
			return false;
		}
	}
}
