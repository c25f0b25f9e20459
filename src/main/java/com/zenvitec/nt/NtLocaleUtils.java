/*
 * Turns the JVM default locale's language code into an NtLocale, and turns an NtLocale back into a
 * locale string. Chinese is split by country: TW gives Traditional, and any other country gives
 * Simplified. Unlisted languages, and a null default locale, fall back to English.
 */
package com.zenvitec.nt;

import java.util.Locale;

public class NtLocaleUtils {

	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 現在のロケール取得
	 * 
	 * @return
	 */
	public static NtLocale getCurrentLocale()
	{
		NtLocale locale;

		final java.util.Locale javaLocale = Locale.getDefault();

		if ( null == javaLocale ) {
			locale = NtLocale.en;
			return locale;
		}

		String shortCode = javaLocale.getLanguage();

		if ( (shortCode.equals("ja")) ) { //日本語
			locale = NtLocale.ja;
		} else if ( (shortCode.equals("en")) ) { // 英語
			locale = NtLocale.en;
		} else if ( (shortCode.equals("fr")) ) { // フランス語
			locale = NtLocale.fr;
		} else if ( (shortCode.equals("de")) ) { // ドイツ語
			locale = NtLocale.de;
		} else if ( (shortCode.equals("it")) ) { // イタリア語
			locale = NtLocale.it;
		} else if ( (shortCode.equals("zh")) ) { // 中国語（簡体字、繁体字）
			// Only country "TW" selects Traditional; for example zh_HK or zh_CN yields zhHans.
			if ( javaLocale.getCountry().equals("TW")) {
				locale = NtLocale.zhHant;
			} else {
				locale = NtLocale.zhHans;
			}
		} else if ( (shortCode.equals("ko")) ) { // 韓国語
			locale = NtLocale.ko;
		} else if ( (shortCode.equals("es")) ) { // スペイン語
			locale = NtLocale.es;
		} else if ( (shortCode.equals("ru")) ) { // ロシア語
			locale = NtLocale.ru;
		} else if ( (shortCode.equals("pt")) ) { // ポルトガル語
			locale = NtLocale.pt;
		} else if ( (shortCode.equals("nl")) ) { // オランダ語
			locale = NtLocale.nl;
		} else if ( (shortCode.equals("pl")) ) { // ポーランド語
			locale = NtLocale.pl;
		} else {
			locale = NtLocale.en;
		}

		return locale;
	}

	/**
	 * NtLocaleから、Localeを示す文字列を取得
	 * 
	 * @param locale
	 * @return
	 */
	public static String localeStringFromLocale(NtLocale locale)
	{
		// locale must be non-null, because switching on a null enum throws NullPointerException.
		switch (locale) {
		case zhHans:
			return "zh-Hans";
		case zhHant:
			return "zh-Hant";
		default:
			// Other constants use the enum name, so NtLocale.ja gives "ja".
			return locale.name();
		}
	}

}
