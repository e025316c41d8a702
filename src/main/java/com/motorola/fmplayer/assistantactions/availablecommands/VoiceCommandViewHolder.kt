/*
 * Row holder for a command label; its root view must be a TextView, or the cast throws.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

import android.view.View
import android.widget.TextView

class VoiceCommandViewHolder(itemView: View) : VoiceElementViewHolder(itemView) {

    internal val tvCommandsAction: TextView = itemView as TextView

}
