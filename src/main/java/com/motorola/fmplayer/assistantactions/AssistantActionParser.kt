/*
 * Turns an incoming assistant intent into an action to be handled.
 */
package com.motorola.fmplayer.assistantactions

import android.content.Intent

interface AssistantActionParser {
    fun parse(intent: Intent): AssistantAction
}
