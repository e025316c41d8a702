/*
 * Common sealed parent of the command and description row holders.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

import android.view.View

import com.motorola.fmplayer.customview.GroupViewHolder

sealed class VoiceElementViewHolder(itemView: View) : GroupViewHolder(itemView)
