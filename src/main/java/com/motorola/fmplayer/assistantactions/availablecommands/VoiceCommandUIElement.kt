/*
 * Sealed root of list entries, so a when over it is exhaustive.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

internal sealed class VoiceCommandUIElement
