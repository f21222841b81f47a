/*
 * Spinner adapter that shows OrmAccount items as text. The open dropdown uses a two-line row
 * layout and the closed spinner uses a header layout. In both, the first text view is filled from
 * StringHelper.toString of the account.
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
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.List;

public class OrmAccountAdapter extends ArrayAdapter<OrmAccount> {

    protected Context context;
    protected LayoutInflater inflater;

    public OrmAccountAdapter(Context context, List<OrmAccount> objects) {
        // Resource 0 is passed because both view methods inflate their own layouts. addAll copies
        // the items into the adapter's own list instead of keeping the caller's list, so later
        // changes to that list do not reach the adapter.
        super(context, 0);
        this.addAll(objects);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so dropdown rows are not
        // recycled.
        View row = inflater.inflate(R.layout.spinner_item_dropdown_twoline, parent, false);
        OrmAccount account = getItem(position);
        // A null item leaves the row showing whatever text the layout defines.
        if (account != null) {
            TextView tv1 = row.findViewById(R.id.tv_text1);
            tv1.setText(StringHelper.toString(account));
            TextView tv2 = row.findViewById(R.id.tv_text2);
        }
        return row;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // convertView is reused when given, and the header layout is inflated only when there is
        // no view to recycle.
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.spinner_item_header, parent, false);
        }
        OrmAccount account = getItem(position);
        if (account != null) {
            TextView tv1 = row.findViewById(R.id.tv_text1);
            tv1.setText(StringHelper.toString(account));
            TextView tv2 = row.findViewById(R.id.tv_text2);
        }
        return row;
    }
}
