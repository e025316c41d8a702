/*
 * Makes a whole RecyclerView row clickable and reports the row's adapter position to an optional
 * group click listener.
 */
package com.motorola.fmplayer.customview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var onGroupClickListener: OnGroupClickListener? = null


    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        onGroupClickListener?.onGroupClick(adapterPosition)
    }
}
