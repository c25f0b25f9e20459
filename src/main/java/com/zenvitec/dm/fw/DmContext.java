package com.zenvitec.dm.fw;

import android.content.Context;

import java.io.File;

/**
 * DmManagerが作成されたになるコンテキストクラス.
 * アプリケーション固有のデータはこのクラスで保持する.
 */
public class DmContext {
	
	/*******************************************************************
	 * Static Fields
	 *******************************************************************/
	private static Object m_lockObject = new Object();
	
	/** インスタンス. */
	private static DmContext _instance = null;

	/**
	 * インスタンスの取得
	 * 
	 * @return インスタンス
	 */
	public static DmContext getInstance() {
		// The lock makes lazy creation run once, so concurrent first callers get the same
		// instance.
		synchronized (m_lockObject) {
			if (_instance == null) {
				_instance = new DmContext(null);
			}
		}

		// Read outside the lock; once set, the instance is never replaced.
		return _instance;
	}
	
	/*******************************************************************
	 * Fields
	 *******************************************************************/
	/** アプリケーションが属するネームスペースのルートフォルダー. */
	private File m_documentRootPath;
	
	/** 使用言語. */
	private String m_lang;
	
	/**
	 * コンストラクタ.
	 *
	 * @param context アプリケーションコンテキスト
	 */
	private DmContext(Context context) {
		// The document root is the application files directory of the given context, if any.
		m_documentRootPath = (context != null) ? context.getFilesDir() : null;
	}

	/**
	 * ドキュメントルートパスを取得する.
	 * 
	 * @return ドキュメントルートのフルパス
	 */
	public File getDocumentRootPath() {
		return m_documentRootPath;
	}
	
	/**
	 * 言語設定を取得する.
	 * 
	 * @return 言語
	 */
	public String getLang() {
		return m_lang;
	}
	
	/**
	 * 言語設定を変更する.
	 * 
	 * @param lang 言語
	 */
	public void setLang(String lang) {
		// Not synchronized; callers on several threads share this one value.
		m_lang = lang;
	}
}
