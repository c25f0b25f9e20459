/*
 * Names the login panels, and LoginActivity checks ROOT and DOWNLOADING for visibility.
 */
package com.zenvitec.li

enum class LoginPanelIndex {
    ROOT, NORMAL, IT_IS_NOT_SIMPLE_BUT_CALLED_SIMPLE, QRCODE, MS, GOOGLE, SAML, DOWNLOADING,
}
