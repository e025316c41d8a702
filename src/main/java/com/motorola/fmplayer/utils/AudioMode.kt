package com.motorola.fmplayer.utils

/** What the tuner is receiving, as the now-playing tab's indicator shows it. */
enum class AudioMode { STEREO, MONO }
