package com.motorola.fmplayer.assistantactions

/**
 * Sealed, so every action a handler can receive is declared in this package.
 */
sealed class AssistantAction
