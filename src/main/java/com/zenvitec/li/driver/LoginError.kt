/*
 * Holds a login failure as either a plain message or a cloud response, and logs its text through
 * LoginActivity.logger whenever an instance is created. resolveMessage prefers a non-empty
 * message, then a response with a nonzero errorCode, and otherwise returns null. The
 * errorWithResponse factories turn a null response, or error codes 103 and 123, into the caller's
 * default message, and keep any other response.
 */
package com.zenvitec.li.driver

import android.content.Context
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract
import com.zenvitec.li.LoginActivity
import com.zenvitec.ui.cabinet.user.CabinetUserUtilsEx

data class LoginError private constructor(val response: CsResponseBaseAbstract?, val message: String?) {

    constructor(message: String) : this(response = null, message)

    constructor(response: CsResponseBaseAbstract) : this(response = response, message = null)

    init {
        LoginActivity.logger.error(toString())
    }

    override fun toString(): String {
        // For message "x" and a null response this gives "x  errorCode=0", with two spaces because
        // the empty response text sits between them.
        return "${message ?: ""} ${response?.errorMessage ?: ""} " + "errorCode=" + (response?.errorCode ?: 0)
    }

    fun resolveMessage(context: Context): CabinetUserUtilsEx.ResolvedMessage? {
        return if (!message.isNullOrEmpty()) {
            CabinetUserUtilsEx.ResolvedMessage(message)
        } else if ((response?.errorCode ?: 0) != 0) {
            CabinetUserUtilsEx.resolveCabinetUserErrorMessage(context, response)
        } else {
            null
        }
    }

    companion object {
        fun errorWithResponse(response: CsResponseBaseAbstract?, defaultErrorMessage:String): LoginError {
            return if (response == null || response.errorCode == 103 || response.errorCode == 123) {
                LoginError(message = defaultErrorMessage)
            } else {
                LoginError(response = response)
            }
        }

        /**
         * The lambda variant only builds the default text when that branch is taken.
         */
        fun errorWithResponse(response: CsResponseBaseAbstract?, defaultErrorMessage:() -> String): LoginError {
            return if (response == null || response.errorCode == 103 || response.errorCode == 123) {
                LoginError(message = defaultErrorMessage())
            } else {
                LoginError(response = response)
            }
        }
    }

}
