// Stands in for the phone maker's framework adapter type of (title, message) pairs; the library's callers supply the data.
package zui.widget;

import android.widget.BaseAdapter;

/**
 * An adapter of items that each have a title and an optional message. Titles identify the items.
 * Subclasses give the count, the texts and (when shown in a list) the views, and call
 * {@link #notifyDataSetChanged()} when the pairs change.
 */
public abstract class PairedItemListAdapter extends BaseAdapter {

    public abstract CharSequence getItemTitle(int position);

    /** The message of the item, or null for a title alone. */
    public abstract CharSequence getItemMessage(int position);

    @Override
    public Object getItem(int position) {
        return getItemTitle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
