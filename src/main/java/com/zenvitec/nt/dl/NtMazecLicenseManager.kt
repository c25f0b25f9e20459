/*
 * Reports which mazec language tags are licensed: none until the user has logged in, then only the
 * Japanese tag. NtLocaleEx pairs each NtLocale with the tag mazec uses for it.
 */
package com.zenvitec.nt.dl

import com.zenvitec.nt.NtLocale
import com.zenvitec.ui.cabinet.user.LoginPageActivity

object NtMazecLicenseManager : LicenseManager() {
    enum class NtLocaleEx(val locale: NtLocale, val mazecName:String) {
        ja(NtLocale.ja, "ja_JP"),
        en(NtLocale.en, "en_US"),
        fr(NtLocale.fr, "fr_FR"),
        de(NtLocale.de, "de_DE"),
        it(NtLocale.it, "it_IT"),
        zhHans(NtLocale.zhHans, "zh_CN"),
        zhHant(NtLocale.zhHans, "zh_TW"),
        ko(NtLocale.ko, "ko_KR"),
        es(NtLocale.es, "es_ES"),
        ru(NtLocale.ru, "ru_RU"),
        pt(NtLocale.pt, "pt_BR"),
        nl(NtLocale.nl, "nl_NL"),
        pl(NtLocale.pl, "pl_PL");

        companion object {
            /**
             * Scans the entries in declaration order and returns the first one whose locale
             * matches, or null when none does.
             */
            fun fromLocale(locale: NtLocale): NtLocaleEx? {
                values().forEach { ex-> if (ex.locale==locale) return ex }
                return null
            }
        }

    }
    override fun getLicenses(): Iterable<String> {
        // With no login, the result is an empty list, so no language is licensed.
        if (!LoginPageActivity.isAlreadyLoggedIn()) {
            return listOf<String>()
        } else {
            // login 成功していれば日本語の mazec 用 lang タグを返す
            return listOf<String>(NtLocaleEx.ja.mazecName)
        }
    }
}
