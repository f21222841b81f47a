/*
 * Renders product features in a spinner: the closed spinner shows only the feature name, while
 * each drop-down row also shows stock for the product and warehouse fixed in the constructor. The
 * constructor fetches the in-stock DAO once from ProjectHelper, and each getDropDownView call
 * queries it for that row's feature, so stock is read again whenever a row is drawn. Whether
 * reserved quantity is shown and subtracted depends on the AllowProductReservation constant, also
 * read on every call.
 */
package com.elderen.tradeagent.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;

import java.sql.SQLException;

public class FeatureWithInStockSpinnerViewFactory extends SpinnerViewFactory<OrmProductFeature> {
    /**
     * Left null when the DAO lookup throws SQLException; the stack trace is printed and
     * construction goes on.
     */
    private ProductInStockDao productInStockDao;
    private OrmProduct product;
    private OrmWarehouse warehouse;

    public FeatureWithInStockSpinnerViewFactory(final OrmProduct product, final OrmWarehouse warehouse) {
        this.product = product;
        this.warehouse = warehouse;

        try {
            productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(final Context context, final OrmProductFeature item, final int position, final View convertView, final ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A recycled view carries its ViewHolder in the tag, so findViewById runs only when a row
        // is inflated; a convertView is taken to come from this method's layout.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // A feature with a null id gets the error color; both branches set a color because a
        // recycled view keeps its previous one.
        if (item.getId() == null) holder.tvName.setTextColor(getResources().getColor(R.color.error));
        else holder.tvName.setTextColor(getResources().getColor(R.color.primary_text));

        holder.tvName.setText(item.getName());

        return view;
    }

    @Override
    public View getDropDownView(final Context context, final OrmProductFeature item, final int position, final View convertView, final ViewGroup parent) {
        View view;
        DropDownViewHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_item_dropdown_twoline, parent, false);
            holder = new DropDownViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DropDownViewHolder) view.getTag();
        }

        if (item.getId() == null) holder.tvName.setTextColor(getResources().getColor(R.color.error));
        else holder.tvName.setTextColor(getResources().getColor(R.color.primary_text));

        holder.tvName.setText(item.getName());

        final Boolean allowReservation = ConstantDao.getPredefinedConstant(
                "AllowProductReservation", false);
        // Quantities start at zero, so a null result, a short array or an SQLException shows zero
        // stock and colors the line as unavailable.
        OrmDecimal inStock = OrmDecimal.ZERO;
        OrmDecimal inReserve = OrmDecimal.ZERO;
        OrmDecimal available;

        try {
            // Element 0 is read as the quantity in stock and element 1 as the quantity in reserve.
            final OrmDecimal[] inStockAndReserve = productInStockDao.getInStock(product, item, warehouse);
            if (inStockAndReserve != null) {
                if (inStockAndReserve.length > 0) inStock = inStockAndReserve[0];
                if (inStockAndReserve.length > 1) inReserve = inStockAndReserve[1];
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // With reservation allowed, available is stock minus reserve: 10 in stock and 4 reserved
        // give 6, while 4 in stock and 4 reserved give 0. Without it, reserve is ignored.
        if (allowReservation) {
            available = inStock.subtract(inReserve);
        } else {
            available = inStock;
        }

        if (allowReservation) {
            // The text lists stock and reserve separately with the unit; the computed available
            // amount is used only for the color below.
            holder.tvRemain.setText(context.getResources().getString(R.string.format_available_instock_inreserve,
                    NumberHelper.standartFormat(inStock),
                    NumberHelper.standartFormat(inReserve),
                    StringHelper.toString(product.getUnit(), R.string.unavailable)));
        } else {
            holder.tvRemain.setText(context.getResources().getString(R.string.format_in_stock,
                    NumberHelper.standartFormat(inStock),
                    StringHelper.toString(product.getUnit(), R.string.unavailable)));
        }

        // Zero or negative availability turns the line the error color, otherwise the secondary
        // text color; the 4 and 4 case above gives the error color.
        if (available.compareTo(OrmDecimal.ZERO) <= 0) holder.tvRemain.setTextColor(getResources().getColor(R.color.error));
        else holder.tvRemain.setTextColor(getResources().getColor(R.color.secondary_text));

        return view;
    }

    /**
     * Holder for the closed spinner layout, which uses the platform text1 id.
     */
    private static class ViewHolder {
        TextView tvName;

        public ViewHolder(final View v) {
            tvName = v.findViewById(android.R.id.text1);
        }
    }

    /**
     * Holder for the two-line drop-down layout: tv_text1 holds the name and tv_text2 the stock
     * line.
     */
    private static class DropDownViewHolder {
        TextView tvName;
        TextView tvRemain;

        public DropDownViewHolder(final View v) {
            tvName = v.findViewById(R.id.tv_text1);
            tvRemain = v.findViewById(R.id.tv_text2);
        }
    }
}
