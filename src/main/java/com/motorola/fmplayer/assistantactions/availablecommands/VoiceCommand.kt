package com.motorola.fmplayer.assistantactions.availablecommands

import androidx.annotation.ArrayRes
import androidx.annotation.StringRes

/**
 * UI Element representing a voice command pair containing the action label and the grammar array resource id.
 *
 * @param action String Resource
 * @param grammar Array Resource
 */
internal data class VoiceCommand(@StringRes val action: Int, @ArrayRes val grammar: Int) :
    VoiceCommandUIElement()
