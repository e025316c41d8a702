package com.motorola.fmplayer.assistantactions

/**
 * Tune to a specific frequency or to a specific radio station.
 */
data class TuneAction(val frequency: Int? = null, val name: String? = null) : AssistantAction()
