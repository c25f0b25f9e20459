/*
 * Supplies font license keys, the font manager's sysInfoKeys only while logged in and otherwise
 * empty, and exposes the downloadable font manager as INtDownloadableFontManager.
 */
package com.zenvitec.nt.dl

import com.zenvitec.ui.cabinet.user.LoginPageActivity
import com.zenvitec.un.text.DownloadableFontManager

object NtFontLicenseManager : LicenseManager() {

    override fun getLicenses() : Iterable<String> {
        return if (LoginPageActivity.isAlreadyLoggedIn()) {
            val ret = fontManager.sysInfoKeys.toList()
            ret
        } else {
            emptyList<String>()
        }
    }

    val fontManager : INtDownloadableFontManager
        get() = DownloadableFontManager.getInstance() as INtDownloadableFontManager
}
