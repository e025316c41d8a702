package com.motorola.fmplayer

import android.os.Bundle
import zui.preference.PreferenceActivity

/**
 * The settings screen, in the theme of its light (Default) or dark subclass.
 */
abstract class FMSettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, FMPreferenceFragment()).commit()
        }
    }
}
