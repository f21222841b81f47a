/*
 * Renders any item type in a spinner. getView and getDropDownView each reuse the convert view when
 * one is given. Otherwise each inflates its own layout and stores a holder in the view's tag. Each
 * then shows the item's text, coloured as an error when the item is null and as primary text
 * otherwise.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class DefaultSpinnerViewFactory<T> extends SpinnerViewFactory<T> {

    @Override
    public View getView(Context context, T itemObject, int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.spinner_item, viewGroup, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            // A reused view must be one inflated by this method, because its tag is read back as a
            // ViewHolder.
            holder = (ViewHolder) view.getTag();
        }

        // The colour is set on both branches because a recycled view still carries the colour from
        // its previous item.
        if (itemObject == null) {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.error));
        } else {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        }
        // For a null item StringHelper is given the unavailable string resource, which fits the
        // error colour set above.
        holder.tvName.setText(StringHelper.toString(itemObject, R.string.unavailable));

        return view;
    }

    @Override
    public View getDropDownView(Context context, T itemObject, int position, View view, ViewGroup viewGroup) {
        DropDownViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.spinner_item_dropdown, viewGroup, false);

            holder = new DropDownViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (DropDownViewHolder) view.getTag();
        }

        if (itemObject == null) {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.error));
        } else {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        }
        holder.tvName.setText(StringHelper.toString(itemObject, R.string.unavailable));

        return view;
    }

    private static class ViewHolder {
        TextView tvName;

        public ViewHolder(View view) {
            tvName = view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Finds the same android.R.id.text1 id as ViewHolder, but inside the dropdown layout.
     */
    private class DropDownViewHolder {
        TextView tvName;

        public DropDownViewHolder(View view) {
            tvName = view.findViewById(android.R.id.text1);
        }
    }
}
