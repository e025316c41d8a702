/*
 * Holds the visible entries as a filtered copy of ItemType in declaration order and rebuilds that
 * copy on every notifyDataSetChanged, so a change in assistant support shows at the next refresh.
 * Positions are indices into this copy, which means getItemType and isEnabled agree with the
 * list's rows only as of the last refresh. The Recordings row shows as disabled while
 * StorageMigration.isExecuting, but only once a refresh rebinds the rows.
 */
package com.motorola.fmplayer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.StringRes
import com.motorola.fmplayer.R
import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.recording.migration.StorageMigration
import com.motorola.fmplayer.utils.ThemeResources

/**
 * The main screen's drawer entries. Voice commands are listed only where the assistant's actions
 * are supported; Recordings can't be opened while old recordings are being moved. While the
 * ripple runs (after the themes what's-new), Settings is highlighted.
 */
class DrawerAdapter(private val context: Context, private val googleAssistantActions: GoogleAssistantActions) :
    BaseAdapter() {

    enum class ItemType(@StringRes val title: Int) {
        DRAWER_ENTRY_START_SCAN(R.string.drawer_scan),
        DRAWER_ENTRY_RECORDINGS(R.string.drawer_recordings),
        DRAWER_ENTRY_SLEEP_TIMER(R.string.drawer_sleep_timer),
        DRAWER_ENTRY_SETTINGS(R.string.drawer_settings),
        DRAWER_ENTRY_VOICE_COMMANDS(R.string.drawer_voice_commands),
        DRAWER_ENTRY_HELP(R.string.drawer_help),
        DRAWER_ENTRY_FEEDBACK(R.string.drawer_feedback),
        DRAWER_ENTRY_ABOUT(R.string.drawer_about),
        DRAWER_ENTRY_LICENSES(R.string.drawer_licenses)
    }

    private var items = entries()
    private var rippleRunning = false

    private fun entries() = ItemType.values().filter {
        // Only the voice commands entry is conditional; without support there are 8 rows instead
        // of 9, and Help and every entry after it move up one position.
        it != ItemType.DRAWER_ENTRY_VOICE_COMMANDS || googleAssistantActions.isSupported()
    }

    fun getItemType(position: Int): ItemType = items[position]

    fun setRippleRunning(running: Boolean) {
        rippleRunning = running
        notifyDataSetChanged()
    }

    /**
     * Overridden so that every refresh, including the one from setRippleRunning, rebuilds the
     * entries before the rows are bound.
     */
    override fun notifyDataSetChanged() {
        items = entries()
        super.notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Returning false makes the list ask isEnabled for each row.
     */
    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int) =
        items[position] != ItemType.DRAWER_ENTRY_RECORDINGS || !StorageMigration.isExecuting

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as TextView?
            ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        row.setText(items[position].title)
        row.isEnabled = isEnabled(position)
        val highlighted = rippleRunning && items[position] == ItemType.DRAWER_ENTRY_SETTINGS
        // The background is set on every bind so that a recycled row does not keep the blue
        // ripple.
        row.background = if (highlighted) ThemeResources.getBlueRipple(context) else ThemeResources.getDefaultRippleDrawable(context)
        // The pressed state shows the ripple, and it stays until setRippleRunning(false) rebinds
        // the rows.
        row.isPressed = highlighted
        return row
    }
}
