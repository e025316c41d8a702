/*
 * Feeds a RecyclerView with an audio-output menu built from two row kinds: an optional no-antenna
 * notice and one row per FMDevice. Callers assign types, which replaces the backing list and
 * redraws everything. getItemViewType maps each entry to NO_ANTENNA_TYPE or DEVICES_TYPE,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the device rows.
 * Each device row's colour depends on whether deviceTypeFunc, read at bind time, returns that
 * device's type. A tap on a row passes its device to the listener set through setOnClickListener,
 * if one has been set.
 */
package com.motorola.fmplayer.audiorouting

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.model.FMDevice
import com.motorola.fmplayer.utils.ThemeResources

/**
 * deviceTypeFunc is called on every device-row bind, so it reports the routed device at that
 * moment rather than at construction.
 */
class AudioRoutingAdapter(
    private val context: Context?,
    private var deviceTypeFunc: () -> AudioDeviceType,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are both the view-type ids returned by getItemViewType and the keys
     * onCreateViewHolder switches on; any other view type makes onCreateViewHolder throw.
     */
    companion object {
        const val NO_ANTENNA_TYPE = 0
        const val DEVICES_TYPE = 1
    }

    // The same list instance is kept; assigning replaces its contents.
    var types: MutableList<DeviceMenuType> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)
            // notifyDataSetChanged rebinds every row, which also refreshes the colour highlight of
            // the routed device.
            notifyDataSetChanged()
        }
    private var onItemClicked: ((FMDevice) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            NO_ANTENNA_TYPE ->
                AntennaDisconnectedViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.device_menu_no_antenna, parent, false)
                )
            DEVICES_TYPE ->
                MenuDevicesViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.device_menu_row_item, parent, false)
                )
            else -> throw IllegalArgumentException("No type found for $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            NO_ANTENNA_TYPE -> {
                AntennaDisconnectedViewHolder(holder.itemView)
                // no antenna info
            }
            DEVICES_TYPE -> {
                (holder as MenuDevicesViewHolder).let {
                    // If the entry is not a device entry, or its device is null, the method
                    // returns early and the recycled row keeps its old icon, text and click
                    // listener.
                    val data = types[position] as? DeviceListType ?: return
                    val audioDevice = data.device ?: return
                    it.ivIcon.setImageResource(audioDevice.image)
                    it.tvName.text = audioDevice.displayName
                    context?.let { ctx ->
                        val iconColor = ThemeResources.getPopupMenuDeviceTextColor(
                            ctx, deviceTypeFunc() == audioDevice.deviceType
                        )
                        it.ivIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)
                        it.tvName.setTextColor(iconColor)
                    }
                    // The listener is read at click time, so setOnClickListener may be called
                    // after binding; if no listener is set, the tap does nothing.
                    it.itemView.setOnClickListener { onItemClicked?.invoke(audioDevice) }
                }
            }
        }
    }

    override fun getItemCount(): Int = types.size

    fun setOnClickListener(onItemClick: (FMDevice) -> Unit) {
        onItemClicked = onItemClick
    }

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so these two cases must cover every DeviceMenuType; e.g.
        // [NoAntennaTextType, device, device] yields view types 0, 1, 1.
        return when (types[position]) {
            is NoAntennaTextType -> NO_ANTENNA_TYPE
            is DeviceListType -> DEVICES_TYPE
        }
    }

    inner class MenuDevicesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val ivIcon: ImageView = itemView.findViewById<View>(R.id.iv_device_type_icon) as ImageView
        internal val tvName: TextView = itemView.findViewById<View>(R.id.tv_device_name) as TextView
    }

    inner class AntennaDisconnectedViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}
