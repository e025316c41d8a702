package com.motorola.fmplayer

/** The main screen in the dark theme (the manifest gives it the theme). */
class FMMainActivityDark : FMMainActivity()
