/*
 * Playback actions, with NONE meaning no action requested.
 */
package com.zenvitec.un.video

enum class WvvChairmansAction
{
  NONE,
  PLAY,
  PAUSE,
  SEEK,
  CLOSE
}
