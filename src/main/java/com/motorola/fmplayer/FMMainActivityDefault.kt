package com.motorola.fmplayer

/** The main screen in the light theme (the manifest gives it the theme). */
class FMMainActivityDefault : FMMainActivity()
