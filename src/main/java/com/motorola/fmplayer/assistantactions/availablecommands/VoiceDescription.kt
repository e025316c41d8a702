package com.motorola.fmplayer.assistantactions.availablecommands

import androidx.annotation.StringRes

/**
 * UI Element representing a word description or text.
 */
internal data class VoiceDescription(@StringRes val description: Int) : VoiceCommandUIElement()
