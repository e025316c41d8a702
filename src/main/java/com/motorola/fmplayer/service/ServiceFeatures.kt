/*
 * Process-wide mutable settings, defaulting to no custom band support and the music stream.
 */
package com.motorola.fmplayer.service

import android.media.AudioManager

internal object ServiceFeatures {
  var isCustomBandSupported: Boolean = false
  var streamType: Int = AudioManager.STREAM_MUSIC
}
