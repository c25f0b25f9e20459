/*
 * Read-only view of a direction: validity, seek position, status and action.
 */
package com.zenvitec.un.video

interface IWvvChairmansDirection {
    val isValid : Boolean
    val seekPosition: Double
    val status: WvvChairmansStatus
    val action: WvvChairmansAction
}
