package com.zenvitec.network

import com.zenvitec.lib.utils.IUtVaLogger
import com.zenvitec.lib.utils.UtLoggerInstance

/**
 * ネットワークライブラリで使用するロガー
 */
internal object NwLogger: IUtVaLogger by UtLoggerInstance("Nw")
