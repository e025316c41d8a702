/*
 * Shows the files as rows and forwards taps and swipes to the listener. Setting either files or
 * playingUri redraws the whole list, so starting or stopping playback rebinds every row. A row can
 * be swiped only when its file has ownership and delete permission, and the same rule decides the
 * delete menu entry. The rename entry also needs canRename.
 */
package com.motorola.fmplayer.recording

import android.graphics.PorterDuff
import android.net.Uri
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.customview.OnRecordingListControlsTouchListener
import com.motorola.fmplayer.model.FMFile
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The recordings list: name, date and length, a play/stop button and a menu button per row. Rows
 * that may be deleted are swiped away. The controls report to the listener.
 */
class FMRecordingsAdapter(private val listener: OnRecordingListControlsTouchListener) :
    RecyclerView.Adapter<FMRecordingsAdapter.ViewHolder>() {

    /**
     * Every set rebinds all rows, with no per-item change animation.
     */
    var files: List<FMFile> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** The recording being played, shown with a stop button. */
    var playingUri: Uri? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * No drag directions are given, and left and right swipes are both allowed.
     */
    val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if (files.getOrNull(viewHolder.adapterPosition)?.isDeletable() == true) {
                super.getSwipeDirs(recyclerView, viewHolder)
            } else {
                0
            }

        // Rows are never reordered: a drag is refused.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The position is read when the swipe happens, not the position the row had when it
            // was bound.
            listener.onSwipeDismissView(viewHolder.adapterPosition)
        }
    }

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recording_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        val context = holder.itemView.context
        holder.name.text = file.name
        holder.info.text = context.getString(R.string.recordings_item_info,
            DateUtils.formatDateTime(context, file.creationDate, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
            DateUtils.formatElapsedTime(file.duration / 1000))
        holder.play.setImageResource(if (file.uri == playingUri) R.drawable.ic_recording_stop else R.drawable.ic_recording_play)
        holder.play.setColorFilter(ThemeResources.getPlayRecordingItemColorFilter(context), PorterDuff.Mode.SRC_IN)
        holder.play.setOnClickListener { listener.onPlayButtonClicked(file) }
        val showEdit = file.canRename && file.hasOwnership()
        // INVISIBLE keeps the button's space, so rows line up whether or not the menu is offered.
        holder.more.visibility = if (showEdit || file.isDeletable()) View.VISIBLE else View.INVISIBLE
        holder.more.setColorFilter(ThemeResources.getRecordingInfoColorFilter(context), PorterDuff.Mode.SRC_IN)
        holder.more.setOnClickListener {
            // The click reads the holder's current position, while the rights come from the file
            // captured at bind time.
            listener.onShowContextMenu(holder.adapterPosition, it, file.isDeletable(), showEdit)
        }
    }

    // The rule of the view model's delete all.
    private fun FMFile.isDeletable() = hasOwnership() && canDelete()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.recording_name)
        val info: TextView = view.findViewById(R.id.recording_info)
        val play: ImageButton = view.findViewById(R.id.recording_play)
        val more: ImageButton = view.findViewById(R.id.recording_more)
    }
}
