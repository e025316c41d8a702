package com.motorola.fmplayer.assistantactions

/**
 * Sealed, so every action a handler can receive is declared here.
 */
sealed class AssistantAction

data class TuneAction(val frequency: Int?, val name: String?) : AssistantAction()

object OpenAction : AssistantAction()

object CloseAction : AssistantAction()

object ScanAction : AssistantAction()

object PlayFavoriteAction : AssistantAction()

/**
 * Fallback for requests that match no other action.
 */
object UnknownAction : AssistantAction()
