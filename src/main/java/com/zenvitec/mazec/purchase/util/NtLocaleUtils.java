/*
 * Maps between the app's NtLocale values and locale strings: one method turns an NtLocale into a
 * language_COUNTRY string, one picks an NtLocale from the device's default Locale, and one gives
 * the enum name with hyphenated Chinese script tags. Missing or unknown input falls back to
 * English in the first two.
 */
package com.zenvitec.mazec.purchase.util;

import java.util.Locale;

/**
 * 言語切替ユーティリティクラス
 */
public class NtLocaleUtils {
    
    /**
     * NtLocale から現在の Mazec のロケール文字列を取得する.
     */
    public static String getMazecLocaleStr(NtLocale ntLocale) {
        // A null NtLocale and any value not listed below both yield en_US; pt is paired with
        // Brazil, so pt gives pt_BR rather than pt_PT.
        if (ntLocale == null) {
            return "en_US";
        }

        switch(ntLocale) {
            case ja:
                return "ja_JP";
            case en:
                return "en_US";
            case fr:
                return "fr_FR";
            case de:
                return "de_DE";
            case it:
                return "it_IT";
            // Chinese is split by script into two country codes: zhHant gives zh_TW and zhHans
            // gives zh_CN.
            case zhHant:
                return "zh_TW";
            case zhHans:
                return "zh_CN";
            case ko:
                return "ko_KR";
            case es:
                return "es_ES";
            case ru:
                return "ru_RU";
            case pt:
                return "pt_BR";
            case nl:
                return "nl_NL";
            case pl:
                return "pl_PL";
            default:
                return "en_US";
        }
    }

    /**
     * 現在の端末の ロケール情報から適切な NtLocale を取得する.
     */
    public static NtLocale getCurrentLocale() {
        // Matching uses only the language code, except for Chinese, where the country also counts.
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return NtLocale.en;
        }

        // locale から使用すべき言語のタイプを確定する
        String lang = locale.getLanguage();
        if (lang.equals("ja")) {
            return NtLocale.ja;
        }
        else if (lang.equals("en")) {
            return NtLocale.en;
        }
        else if (lang.equals("fr")) {
            return NtLocale.fr;
        }
        else if (lang.equals("de")) {
            return NtLocale.de;
        }
        else if (lang.equals("it")) {
            return NtLocale.it;
        }
        else if (lang.equals("zh")) {
            // Only country TW selects the traditional script; zh with any other country or with
            // none, e.g. zh_HK, falls to zhHans.
            String country = locale.getCountry();
            if (country.equals("TW")) {
                return NtLocale.zhHant;
            } else {
                return NtLocale.zhHans;
            }
        }
        else if (lang.equals("ko")) {
            return NtLocale.ko;
        }
        else if (lang.equals("es")) {
            return NtLocale.es;
        }
        else if (lang.equals("ru")) {
            return NtLocale.ru;
        }
        else if (lang.equals("pt")) {
            return NtLocale.pt;
        }
        else if (lang.equals("nl")) {
            return NtLocale.nl;
        }
        else if (lang.equals("pl")) {
            return NtLocale.pl;
        }

        // Any language not listed above, such as sv, ends up as English.
        return NtLocale.en;
    }

    /**
     * locale must not be null, since switching on a null enum throws NullPointerException; e.g.
     * zhHant returns zh-Hant while ja returns the enum name ja.
     */
    public static String localeStringFromLocale(NtLocale locale) {
        switch (locale) {
        case zhHant:    return "zh-Hant";
        case zhHans:    return "zh-Hans";
        default:        return locale.name();
        }
    }

}
