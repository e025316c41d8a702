package com.motorola.fmplayer

/** The settings screen in the light theme (the manifest sets it). */
class FMSettingsActivityDefault : FMSettingsActivity()
