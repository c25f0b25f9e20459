/*
 * Playback states, with NONE meaning no state set.
 */
package com.zenvitec.un.video

enum class WvvChairmansStatus
{
  NONE,
  PLAYING,
  PAUSED,
  CLOSED
}
