/*
 * Generic spinner adapter for any OrmCatalog subtype. Each item is drawn as one line of text from
 * StringHelper.toString, with the unavailable string resource passed as the fallback. The dropdown
 * and the closed spinner use separate layouts.
 */
package com.elderen.android.sdk.shared.adapters.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.List;

public class OrmCatalogAdapter<T extends OrmCatalog> extends ArrayAdapter<T> {

    /**
     * Resource 0 is never read, because both view methods below inflate their own layouts. The
     * list is handed straight to ArrayAdapter, which keeps it as its backing store.
     */
    public OrmCatalogAdapter(Context context, List<T> objects) {
        super(context, 0, objects);
    }

    public OrmCatalogAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The root of the dropdown layout is cast to TextView, so that layout needs a TextView as
        // its root. A new view is inflated on every call.
        TextView view = (TextView) inflater.inflate(R.layout.spinner_item_dropdown, parent, false);
        OrmCatalog value = getItem(position);
        view.setText(StringHelper.toString(value, R.string.unavailable));
        return view;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.spinner_item, parent, false);
        }
        OrmCatalog value = getItem(position);
        // Unlike the dropdown layout, the closed-view layout must contain a TextView with the id
        // android.R.id.text1.
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(StringHelper.toString(value, R.string.unavailable));
        return view;
    }
}
