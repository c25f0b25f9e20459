/*
 * Thin wrapper over an already registered ActivityResultLauncher. It supplies defArg when launch()
 * is called without input and can unregister the launcher.
 */
package com.zenvitec.lib.dialog.connector

import androidx.activity.result.ActivityResultLauncher

/**
 * Starts another activity for a result through a registered ActivityResultLauncher, with a default
 * input for launch().
 */
open class UtActivityConnector<I, O>(val launcher: ActivityResultLauncher<I>, val defArg: I) {
    fun launch() {
        launcher.launch(defArg)
    }

    fun launch(arg: I) {
        launcher.launch(arg)
    }

    fun unregister() {
        launcher.unregister()
    }
}
