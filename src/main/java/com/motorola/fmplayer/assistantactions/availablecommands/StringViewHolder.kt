/*
 * Row holder for a phrase; its root view must be a TextView, or the cast throws.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class StringViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    internal val tvCommandsGrammar = itemView as TextView

}
