/*
 * An error response that carries only an error code, 100 unless another is given, with the
 * maintenance flag always false; the shared instance holds the default code.
 */
package com.zenvitec.li.driver

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract

/**
 * CsResponseBaseAbstractを継承したエラーレスポンスどうを省略するためのクラス
 * errorCodeのみ設定し、is_under_maintenanceは常にNO
 * 通信処理を中止するコントローラー以外は極力このクラスを使用すること
 *
 * @property instance     errorCodeを省略したエラーとして使うことができる
 */
class NullResponse(code: Int = 100) : CsResponseBaseAbstract() {
    init {
        errorCode = code
        isUnderMaintenance = false
    }

    companion object {
        val instance = NullResponse()
    }
}
