package com.motorola.fmplayer

/** The settings screen in the dark theme (the manifest sets it). */
class FMSettingsActivityDark : FMSettingsActivity()
