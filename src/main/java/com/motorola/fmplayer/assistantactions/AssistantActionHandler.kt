/*
 * Entry point that carries out one assistant action per call.
 */
package com.motorola.fmplayer.assistantactions

interface AssistantActionHandler {

    fun handle(action: AssistantAction)
}
