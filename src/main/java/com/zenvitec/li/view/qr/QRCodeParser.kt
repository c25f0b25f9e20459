/*
 * Turns scanned login QR text into a LoginParams and grades how complete it is. parseQRCode picks
 * the pair separator and uses parseParameter to build a key-to-value map. It then copies the known
 * keys into the result, and the cid value also yields the root server and company name through
 * LoginUtils. checkParams is then applied to that result.
 */
package com.zenvitec.li.view.qr

import com.zenvitec.cm.CmLog
import com.zenvitec.li.LoginUtils
import com.zenvitec.li.model.LoginParams
import java.util.regex.Pattern

object QRCodeParser {
    enum class QRParamStatus {
        NO_DATA,
        PARTIAL,
        COMPLETION
    }

    private const val QRCODE_KEY_COID = "cid"
    private const val QRCODE_KEY_USERID = "uid"
    private const val QRCODE_KEY_PASSWORD = "pwd"
    private const val QRCODE_KEY_QWD = "qwd"
    private const val QRCODE_KEY_ROOTSERVER = "rootServer"

    private const val SEPARATOR_KEY = "$"
    private const val SEPARATOR_PARAM = ","

    private val regexValue = Pattern.compile("=")

    fun parseQRCode(str: String): LoginParams {

        var tmpQrCode = str
        var separatorParam = SEPARATOR_PARAM
        val outParams = LoginParams.empty
        // A leading "$" makes the next character the separator, e.g. "$;cid=a;uid=b" is split on
        // ";" as "cid=a;uid=b"; otherwise "," is used.
        if (str.length >= 2 && str.startsWith(SEPARATOR_KEY)) { // "$" followed by the separator character to use
            separatorParam = tmpQrCode.substring(1, 2)
            tmpQrCode = tmpQrCode.substring(2)
        }
        val decodeParam: Map<String, *> = parseParameter(tmpQrCode, separatorParam)
        // Unknown keys are ignored, and since each key fills its own field, the map's unordered
        // iteration does not change the result.
        for (key in decodeParam.keys) {
            val value = decodeParam[key] as String?
            if (value != null) {
                if (QRCODE_KEY_COID == key) {
                    val loginInfo = LoginUtils.getRootServerUrlAndCoLoginIdFromUrl(value)
                    outParams.coLoginId = loginInfo.coLoginId
                    outParams.rootServer = loginInfo.rootServer
                    outParams.coName = LoginUtils.companyNameByLoginId(loginInfo.coLoginId, loginInfo.rootServer)
                } else if (QRCODE_KEY_USERID == key) {
                    outParams.loginName = value
                } else if (QRCODE_KEY_PASSWORD == key) {
                    outParams.password = value
                } else if (QRCODE_KEY_QWD == key) {
                    outParams.qwd = value
                } else if (QRCODE_KEY_ROOTSERVER == key) {
                }
            }
        }
        return outParams
    }

    /**
     * Splits on the separator, which is compiled as a regular expression, then splits each piece
     * on its first "=" only, so values may contain "=". Pieces without "=" are logged and dropped,
     * and a repeated key keeps its last value.
     */
    private fun parseParameter(fullString: String, separator: String): Map<String, *> {
        val result = HashMap<String, String>()
        val regexSeparator = Pattern.compile(separator)
        val params = regexSeparator.split(fullString)
        for (param in params) {
            val paramKeyValues = regexValue.split(param, 2)
            if (paramKeyValues.size < 2) {
                CmLog.debug("SKIP : no value...")
                continue
            }
            // Key length plus the one-character separator is the offset just past "=", e.g.
            // "uid=bob" gives substring(4) = "bob".
            val value = param.substring((paramKeyValues[0] + separator).length)
            result[paramKeyValues[0]] = value
        }
        return result
    }

    /**
     * NO_DATA without a company login id; COMPLETION only if a login name is present and hasQwd is
     * true; otherwise PARTIAL. The password is not consulted.
     */
    fun checkParams(loginParams: LoginParams): QRParamStatus{

        if(loginParams.coLoginId.isNullOrBlank()){
            return QRParamStatus.NO_DATA
        }

        if(!loginParams.loginName.isNullOrBlank() && loginParams.hasQwd){
            return QRParamStatus.COMPLETION
        }

        return QRParamStatus.PARTIAL
    }
}
