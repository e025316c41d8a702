package com.motorola.fmplayer.assistantactions

/**
 * Scan for the stations that are on the current band.
 */
object ScanAction : AssistantAction()
