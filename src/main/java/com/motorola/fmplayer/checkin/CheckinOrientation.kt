/*
 * Orientation states recorded for checkin, with NONE for unfocused or other orientations.
 */
package com.motorola.fmplayer.checkin

enum class CheckinOrientation { PORTRAIT, LANDSCAPE, NONE }
