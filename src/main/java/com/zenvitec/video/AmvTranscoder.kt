/*
 * Holds a file-private percentage constant, visible only within this file.
 */
package com.zenvitec.video

private const val FRAME_REFRESH_PERCENT = 5
