package com.motorola.fmplayer.assistantactions

/**
 * Open FM Radio App.
 */
object OpenAction : AssistantAction()
