/*
 * An ArrayAdapter that reports stable ids derived from each item's hashCode, with every
 * constructor passing straight through to ArrayAdapter.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class StableArrayAdapter<T> extends ArrayAdapter<T> {

    public StableArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public StableArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public StableArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public StableArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public StableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public StableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hash code widened to long, so equal items share an id, and a null
        // element at the position throws.
        return getItem(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // Always true, so list views may match views to items by id across data changes, which
        // holds only while each item's hash code stays the same.
        return true;
    }
}
