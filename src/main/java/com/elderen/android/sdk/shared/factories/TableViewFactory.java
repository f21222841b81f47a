/*
 * Renders each item as a table row. createViewHolder inflates a LinearLayout and appends
 * getColumnCount equal-width TextViews. bindViewHolder alternates two background colours by
 * position. For each column it then sets the text from getColumnValue and calls formatColumn for
 * size, colour, line limit and alignment. Holders are sized when created, so getColumnCount must
 * return the same value for the factory's whole lifetime.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.drawable.PlainTableDrawable;

public abstract class TableViewFactory<T> extends RecyclerViewFactory<T> {
    /**
     * These static values are resolved once, when the class first loads, through the static
     * resource and context accessors. Later configuration changes do not update them.
     */
    protected static final float primary_size = getResources().getDimension(R.dimen.primary_text_size);
    protected static final int primary_color = ContextCompat.getColor(getContext(), R.color.primary_text);
    protected static final int background1 = ContextCompat.getColor(getContext(), R.color.background1);
    protected static final int background2 = ContextCompat.getColor(getContext(), R.color.background2);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.row_linearlayout, parent, false);

        // Width 0 with weight 1 splits the row's width equally among the columns.
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        for (int i = 0; i < getColumnCount(); i++) {
            TextView textView = new TextView(context);
            linearLayout.addView(textView, columnParams);
        }

        return new ViewHolder(linearLayout, getColumnCount());
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, adapter, item, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;
        // Even positions use background1 and odd positions use background2. For example, positions
        // 0 and 2 get background1 and position 1 gets background2.
        if (position % 2 == 0) {
            viewHolder.itemView.setBackground(PlainTableDrawable.get(context, background1));
        } else {
            viewHolder.itemView.setBackground(PlainTableDrawable.get(context, background2));
        }

        // This loop still runs after the base class returns early for a null item. getColumnValue
        // and formatColumn must therefore accept a null item.
        for (int i = 0; i < getColumnCount(); i++) {
            TextView textView = holder.columns[i];

            textView.setText(getColumnValue(context, item, i));
            formatColumn(context, textView, item, i);
        }
    }

    public abstract int getColumnCount();

    public abstract String getColumnValue(Context context, T item, int column);

    protected void formatColumn(Context context, TextView view, T item, int column) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, primary_size);
        view.setTextColor(primary_color);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Picks alignment per column from mid. With 1 column, mid is 0 and the column aligns to
        // start. With 2, mid is 0, column 0 aligns to start and column 1 to end. With 3, mid is 1,
        // column 0 aligns to start and columns 1 and 2 to end. With 4, mid is 1, giving start,
        // center, end, end. With 5, mid is 2, giving start, start, center, end, end.
        int mid = Math.round(1.0f * getColumnCount() / 2) - 1;
        if (column < mid || (getColumnCount() == 1 || (column == 0 && getColumnCount() == 2))) {
            view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else if (column != mid || getColumnCount() == 3) {
            view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            view.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public int getSpanCount() {
        return 1;
    }

    /**
     * Columns are read by child index, so their order must match the order in which
     * createViewHolder added them.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView[] columns;

        public ViewHolder(View itemView, int columnCount) {
            super(itemView);
            columns = new TextView[columnCount];

            LinearLayout linearLayout = (LinearLayout) itemView;
            for (int i = 0; i < columnCount; i++) {
                columns[i] = (TextView) linearLayout.getChildAt(i);
            }
        }
    }
}
