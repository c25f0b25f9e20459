/*
 * Carries the values a login needs as one mutable record, with every field nullable so partial
 * input fits.
 */
package com.zenvitec.li.model

data class LoginParams (
    var rootServer: String?,
    var coLoginId: String?,
    var coName: String?,
    var loginName: String?,
    var password: String?,
    var qwd: String?,
    var classGroupId: String?,
    var idNumber: String?
) {
    /**
     * True only when qwd holds at least one character.
     */
    val hasQwd : Boolean
        get() {
            return !qwd.isNullOrEmpty()
        }

    companion object {
        /** A new, empty set of parameters each time. */
        val empty : LoginParams
            get() = LoginParams(null, null, null, null, null, null, null, null)
    }
}
