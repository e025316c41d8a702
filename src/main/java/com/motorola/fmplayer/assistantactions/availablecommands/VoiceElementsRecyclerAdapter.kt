/*
 * Shows a list of voice elements as expandable groups: a VoiceCommand group expands into one row
 * per entry of its grammar string-array resource, while a VoiceDescription group shows only text
 * and has no children. getGroupViewType picks the layout and holder type for each group.
 * onCreateChildViewHolder uses a single row layout for every child. Data arrives through the
 * voiceElements setter, which triggers a full rebind.
 */
package com.motorola.fmplayer.assistantactions.availablecommands

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.R
import com.motorola.fmplayer.customview.ExpandableRecyclerViewAdapter
import com.motorola.fmplayer.utils.ThemeResources

class VoiceElementsRecyclerAdapter(private val context: Context) : ExpandableRecyclerViewAdapter<VoiceElementViewHolder>() {
    companion object {
        /**
         * Both values count as group types in isGroupType, so the base adapter treats any other
         * view type as a child row.
         */
        private const val VIEW_TYPE_COMMAND = 0
        private const val VIEW_TYPE_DESCRIPTION = 1
    }

    private val inflater = LayoutInflater.from(context)

    // Assigning replaces the contents of the backing list instead of the list itself
    internal var voiceElements: MutableList<VoiceCommandUIElement> = ArrayList()
        set(value) {
            // Copies the items into the existing list, so later changes to the caller's list do
            // not reach the adapter; notifyDataSetChanged then rebinds every visible row.
            field.clear()
            field.addAll(value)
            notifyDataSetChanged()
        }

    private fun isVoiceCommand(groupPosition: Int): Boolean {
        return voiceElements[groupPosition] is VoiceCommand
    }

    private fun getGroup(groupPosition: Int): VoiceCommandUIElement {
        return voiceElements[groupPosition]
    }

    /**
     * Child text is the entry at childPosition in the command's grammar array; descriptions return
     * null, which matches the zero child count they report.
     */
    private fun getChild(groupPosition: Int, childPosition: Int): String? {
        val voiceElement = voiceElements[groupPosition]
        return if (voiceElement is VoiceCommand)
            context.resources.getStringArray(voiceElement.grammar)[childPosition]
        else null

    }

    override fun getGroupViewType(groupPosition: Int): Int {
        return if (isVoiceCommand(groupPosition)) VIEW_TYPE_COMMAND else VIEW_TYPE_DESCRIPTION
    }

    override fun getGroupCount(): Int {
        return voiceElements.size
    }

    /**
     * The child count is the grammar array length, so a command whose array holds three phrases
     * expands into three rows; the resource is read again on each call.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        val voiceElement = voiceElements[groupPosition]
        return if (voiceElement is VoiceCommand) {
            context.resources.getStringArray(voiceElement.grammar).size
        } else 0
    }

    /**
     * An unknown view type throws IllegalStateException instead of returning a holder.
     */
    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): VoiceElementViewHolder {
        val holder: VoiceElementViewHolder
        when (viewType) {
            VIEW_TYPE_COMMAND -> {
                val view = inflater.inflate(R.layout.row_group_voice_command, parent, false)
                holder = VoiceCommandViewHolder(view)
            }
            VIEW_TYPE_DESCRIPTION -> {
                val view = inflater.inflate(R.layout.row_group_voice_description, parent, false)
                holder = VoiceDescriptionViewHolder(view)
            }
            else -> throw IllegalStateException("Couldn't determine group view type for $viewType")
        }

        return holder
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_child_voice_command, parent, false)
        return StringViewHolder(view)
    }

    override fun onBindGroupViewHolder(holder: VoiceElementViewHolder, groupPosition: Int, expanded: Boolean) {
        val groupItem = getGroup(groupPosition)
        // Binds only when the holder kind matches the item kind; on a mismatch the holder keeps
        // whatever it showed before.
        if (holder is VoiceCommandViewHolder && groupItem is VoiceCommand) {
            onBindVoiceCommandViewHolder(holder, groupItem, expanded)
        } else if (holder is VoiceDescriptionViewHolder && groupItem is VoiceDescription) {
            onBindVoiceDescriptionViewHolder(holder, groupItem)
        }
    }

    private fun onBindVoiceCommandViewHolder(holder: VoiceCommandViewHolder, voiceCommand: VoiceCommand, expanded: Boolean) {
        val commandsActionTextView: TextView = holder.tvCommandsAction
        // The indicator points up while the group is expanded and down while it is collapsed, and
        // the text colour from ThemeResources follows the same state.
        val drawable = if (expanded) R.drawable.ic_group_indicator_up else R.drawable.ic_group_indicator_down
        val textColor = ThemeResources.getVoiceCommandGroupTextColor(commandsActionTextView.context, expanded)
        commandsActionTextView.setTextColor(textColor)
        // Places the indicator at the end side of the text, so it follows layout direction in
        // right-to-left locales.
        commandsActionTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0)

        commandsActionTextView.text = commandsActionTextView.context.getString(voiceCommand.action)
    }

    private fun onBindVoiceDescriptionViewHolder(holder: VoiceDescriptionViewHolder, voiceDescription: VoiceDescription) {
        holder.tvDescription.text = context.getString(voiceDescription.description)
    }

    /**
     * Only StringViewHolder rows are filled; any other holder type is left untouched.
     */
    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int, lastChild: Boolean) {
        if (holder is StringViewHolder) {
            holder.tvCommandsGrammar.text = getChild(groupPosition, childPosition)
        }
    }

    override fun isGroupType(viewType: Int): Boolean {
        return viewType == VIEW_TYPE_COMMAND || viewType == VIEW_TYPE_DESCRIPTION
    }
}
