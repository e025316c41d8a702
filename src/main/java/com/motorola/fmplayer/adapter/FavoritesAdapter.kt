/*
 * Keeps a copy of the favourites given to setItems. Each row is bound with its frequency, its
 * nickname when there is one, and always the filled favourite icon. Row listeners are set once per
 * holder and look up the station by the holder's position at click time, so they stay correct
 * after reuse and moves. A swipe removes the row from the copy before the listener is told.
 */
package com.motorola.fmplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.customview.ItemTouchHelperAdapter
import com.motorola.fmplayer.customview.OnItemListControlsTouchListener
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.ThemeResources
import com.motorola.fmplayer.utils.frequencyFormat
import java.util.Collections

/**
 * Rows of the favourites tab: a tap tunes, the pen renames, the filled icon or a swipe removes.
 */
class FavoritesAdapter(
    private val listener: OnItemListControlsTouchListener<RadioStation>
) : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>(), ItemTouchHelperAdapter {

    private val favorites = ArrayList<RadioStation>()

    fun setItems(items: List<RadioStation>) {
        favorites.clear()
        favorites.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder =
        FavoriteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorites_list_item, parent, false))

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val station = favorites[position]
        holder.frequency.text = station.frequency.frequencyFormat(holder.itemView.context)
        holder.name.text = station.nickname
        // A null or blank nickname hides the name line, so an empty name takes no space.
        holder.name.visibility = if (station.nickname.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.favorite.setImageResource(ThemeResources.getFavoriteResource())
    }

    override fun getItemCount(): Int = favorites.size

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Collections.swap(favorites, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemDismiss(position: Int) {
        // The row is removed locally first, so it disappears at once; the listener then receives
        // the removed station.
        val station = favorites.removeAt(position)
        notifyItemRemoved(position)
        listener.onSwipeDismiss(station)
    }

    inner class FavoriteViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val frequency: TextView = v.findViewById(R.id.tv_favorite_frequency)
        val name: TextView = v.findViewById(R.id.tv_favorite_name)
        val favorite: ImageView = v.findViewById(R.id.iv_favorite_icon)

        init {
            // favoriteAt returns null for position -1 or for an index past the end, so clicks made
            // while an update is pending are ignored.
            v.setOnClickListener { favoriteAt(adapterPosition)?.let { listener.onItemClick(it) } }
            v.findViewById<View>(R.id.iv_favorite_edit).setOnClickListener {
                // The station's current nickname is passed along and may be null.
                favoriteAt(adapterPosition)?.let { listener.onEditInfoTouch(it, it.nickname) }
            }
            // The icon acts on every tap, since this tab has no selection mode to block it.
            favorite.setOnClickListener { favoriteAt(adapterPosition)?.let { listener.onFavIconTouch(it) } }
        }
    }

    private fun favoriteAt(position: Int): RadioStation? = favorites.getOrNull(position)
}
