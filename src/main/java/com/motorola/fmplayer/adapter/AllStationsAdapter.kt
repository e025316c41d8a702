/*
 * Keeps its own copy of the stations and a set of checked frequencies. Because the selection is
 * keyed by frequency rather than by position, it survives setItems and row moves. Every change to
 * the set calls onSelectionChanged with the new count. Checkboxes appear on every row once the
 * count is above zero, which is why each selection change redraws the whole list. Swipes coming
 * from the touch helper edit the copy directly, and the listener hears of a dismissed station
 * after its row is gone.
 */
package com.motorola.fmplayer.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.customview.CheckableRelativeLayout
import com.motorola.fmplayer.customview.ItemTouchHelperAdapter
import com.motorola.fmplayer.customview.OnItemListControlsTouchListener
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.ThemeResources
import com.motorola.fmplayer.utils.frequencyFormat
import java.util.Collections

/**
 * Rows of the all-stations tab. A long press checks a row and starts the selection; while rows
 * are checked a tap checks or unchecks one, and onSelectionChanged gets the number checked.
 */
class AllStationsAdapter(
    private val listener: OnItemListControlsTouchListener<RadioStation>,
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<AllStationsAdapter.StationViewHolder>(), ItemTouchHelperAdapter {

    private val stations = ArrayList<RadioStation>()
    /**
     * Frequencies of the checked rows, each held once, in the order they were checked; stations
     * that share a frequency are checked together.
     */
    private val selected = LinkedHashSet<Int>()

    val isSelectionActive: Boolean
        get() = selected.isNotEmpty()

    /** The frequency the radio is tuned to; its row is marked. */
    var tunedFrequency: Int = -1
        set(value) {
            field = value
            // Redraws every row because both the previously tuned row and the newly tuned row
            // change colour.
            notifyDataSetChanged()
        }

    fun setItems(items: List<RadioStation>) {
        stations.clear()
        stations.addAll(items)
        // Stations that are gone can no longer be checked.
        if (selected.retainAll(items.map { it.frequency })) onSelectionChanged(selected.size)
        notifyDataSetChanged()
    }

    /**
     * Returns the stations in list order, not in the order they were checked.
     */
    fun getSelectedStations(): List<RadioStation> = stations.filter { it.frequency in selected }

    fun clearSelection() {
        if (selected.isEmpty()) return
        selected.clear()
        onSelectionChanged(0)
        notifyDataSetChanged()
    }

    private fun toggleSelection(station: RadioStation) {
        // remove returns false when the frequency was not checked, so this one line both checks
        // and unchecks; when the count falls back to 0, the selection ends.
        if (!selected.remove(station.frequency)) selected.add(station.frequency)
        onSelectionChanged(selected.size)
        // A full redraw is needed because the visibility of every row's checkbox depends on
        // whether any row is checked.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationViewHolder =
        StationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.all_stations_list_item, parent, false))

    override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
        val station = stations[position]
        val context = holder.itemView.context
        holder.row.isChecked = station.frequency in selected
        holder.checkBox.visibility = if (isSelectionActive) View.VISIBLE else View.GONE
        holder.frequency.text = station.frequency.frequencyFormat(context)
        if (station.frequency == tunedFrequency) {
            holder.frequency.setTextColor(ThemeResources.getTuneListViewColorFilter(context))
        } else {
            // frequencyColors holds the view's own colours, saved when the holder was created, so
            // a recycled row that once showed the tuned station goes back to its normal colour.
            holder.frequency.setTextColor(holder.frequencyColors)
        }
        val name = station.preferableName
        holder.name.text = name
        // A null preferableName hides the name line.
        holder.name.visibility = if (name == null) View.GONE else View.VISIBLE
        holder.favorite.setImageResource(
            if (station.isFavorite) ThemeResources.getFavoriteResource() else ThemeResources.getNonFavoriteResource()
        )
        holder.favorite.contentDescription = context.getString(
            if (station.isFavorite) R.string.favorite_selected_desc else R.string.favorite_unselected_desc
        )
    }

    override fun getItemCount(): Int = stations.size

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(stations, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemDismiss(position: Int) {
        // The row is removed locally first, so it disappears at once; the selection set is left as
        // it is.
        val station = stations.removeAt(position)
        notifyItemRemoved(position)
        listener.onSwipeDismiss(station)
    }

    inner class StationViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val row = v as CheckableRelativeLayout
        val checkBox: CheckBox = v.findViewById(R.id.cb_station_selected)
        val frequency: TextView = v.findViewById(R.id.tv_station_frequency)
        val frequencyColors: ColorStateList = frequency.textColors
        val name: TextView = v.findViewById(R.id.tv_station_name)
        val favorite: ImageView = v.findViewById(R.id.iv_station_favorite)

        init {
            v.setOnClickListener {
                // adapterPosition is -1 while a layout is pending; getOrNull then returns null and
                // the tap is dropped.
                val station = stationAt(adapterPosition) ?: return@setOnClickListener
                if (isSelectionActive) toggleSelection(station) else listener.onItemClick(station)
            }
            v.setOnLongClickListener {
                // A long press toggles even while a selection is active, so it can also uncheck a
                // row.
                val station = stationAt(adapterPosition) ?: return@setOnLongClickListener false
                toggleSelection(station)
                true
            }
            favorite.setOnClickListener {
                val station = stationAt(adapterPosition) ?: return@setOnClickListener
                // The favourite icon does nothing while any row is checked.
                if (!isSelectionActive) listener.onFavIconTouch(station)
            }
        }
    }

    private fun stationAt(position: Int): RadioStation? = stations.getOrNull(position)
}
