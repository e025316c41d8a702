package com.motorola.fmplayer.assistantactions

/**
 * Play a favorite station.
 */
object PlayFavoriteAction : AssistantAction()
