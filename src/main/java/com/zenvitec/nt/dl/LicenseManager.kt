/*
 * hasLicense scans getLicenses for an exact name match; an empty list gives false.
 */
package com.zenvitec.nt.dl

abstract class LicenseManager {

    /** 指定名のライセンスを保有しているか */
    fun hasLicense(name: String): Boolean =
        getLicenses().find { it == name } != null

    abstract fun getLicenses(): Iterable<String>
}
