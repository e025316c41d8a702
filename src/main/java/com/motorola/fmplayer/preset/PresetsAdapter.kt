/*
 * Shows a list of Preset objects in a RecyclerView, each row giving the preset's name, how many
 * stations it holds and its creation date in the device's long date format. setItems replaces the
 * whole backing list and redraws every row, and onBindViewHolder reads rows from that list by
 * position. Taps on a row and on its delete icon go to the optional PresetActionsDelegate with the
 * Preset at that row's current position; when no delegate is given, taps do nothing.
 */
package com.motorola.fmplayer.preset

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import java.util.ArrayList
import java.util.Date

class PresetsAdapter(private val mContext: Context, private val mPresetActionsDelegate: PresetActionsDelegate?) :
    RecyclerView.Adapter<PresetsAdapter.PresetViewHolder>() {
    private val mPresets: ArrayList<Preset> = ArrayList()

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list show
     * only after setItems is called again; notifyDataSetChanged rebinds every visible row.
     */
    fun setItems(presets: List<Preset>) {
        mPresets.clear()
        mPresets.addAll(presets)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        return PresetViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.preset_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        if (itemCount > 0) {
            holder.name.text = mPresets[position].name

            // Zero stations shows the no_favorites string rather than a plural; for 3 stations the
            // plural form for 3 is picked and the number 3 is formatted into it.
            val favoritesAmount = mPresets[position].stations.size
            holder.favoritesAmount.text = if (favoritesAmount == 0) mContext.resources.getString(R.string.no_favorites) else mContext.resources.getQuantityString(
                    R.plurals.number_of_favorites, favoritesAmount, favoritesAmount
            )

            // createdAt goes straight into Date(long), so it is read as milliseconds since the
            // epoch.
            val dateFormatted = DateFormat.getLongDateFormat(mContext).format(Date(mPresets[position].createdAt))
            holder.createdAt.text = dateFormatted
        }
    }

    override fun getItemCount(): Int {
        return mPresets.size
    }

    inner class PresetViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView = v.findViewById(R.id.tv_preset_name)
        var favoritesAmount: TextView = v.findViewById(R.id.tv_favorites_amount)
        var createdAt: TextView = v.findViewById(R.id.tv_preset_date_created)
        private var deleteButton: ImageView = v.findViewById(R.id.iv_preset_remove)

        init {
            deleteButton.setOnClickListener(View.OnClickListener {
                // The position is read when the tap happens, not when the row was bound, so a row
                // that has moved still maps to its current Preset; NO_POSITION, while the row is
                // being removed or rebound, skips the call.
                val index = adapterPosition
                if (index != RecyclerView.NO_POSITION && mPresetActionsDelegate != null) {
                    mPresetActionsDelegate.onPresetDelete(
                        mPresets[index]
                    )
                }
            })
            v.setOnClickListener(View.OnClickListener {
                val index = adapterPosition
                if (index != RecyclerView.NO_POSITION && mPresetActionsDelegate != null) {
                    mPresetActionsDelegate.onPresetLoad(
                        mPresets[index]
                    )
                }
            })
        }
    }

    interface PresetActionsDelegate {
        fun onPresetDelete(preset: Preset)
        fun onPresetLoad(preset: Preset)
    }
}
