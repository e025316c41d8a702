package com.motorola.fmplayer.assistantactions

/**
 * Unknown Action
 */
object UnknownAction : AssistantAction()
