/*
 * Renders warehouses in a spinner: the closed spinner shows only the warehouse name, while each
 * drop-down row also shows stock of the product and feature fixed in the constructor held at that
 * warehouse. The in-stock DAO is fetched once from ProjectHelper in the constructor and queried
 * anew in every getDropDownView call for the row's warehouse. The AllowProductReservation
 * constant, read on each call, decides whether reserve is listed and subtracted before the line is
 * colored.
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

public class WarehouseWithInStockSpinnerViewFactory extends SpinnerViewFactory<OrmWarehouse> {
    /**
     * Stays null when the DAO lookup throws SQLException; only the stack trace is printed.
     */
    private ProductInStockDao productInStockDao;
    private OrmProduct product;
    private OrmProductFeature feature;

    public WarehouseWithInStockSpinnerViewFactory(final OrmProduct product, final OrmProductFeature feature) {
        this.product = product;
        this.feature = feature;

        try {
            productInStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(final Context context, final OrmWarehouse item, final int position, final View convertView, final ViewGroup parent) {
        View view;
        ViewHolder holder;

        // The ViewHolder is kept in the view's tag so a recycled row skips findViewById; reuse
        // assumes convertView was inflated from this same layout.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // A warehouse with a null id is drawn in the error color; both branches set a color since
        // recycled views keep their last one.
        if (item.getId() == null) holder.tvName.setTextColor(getResources().getColor(R.color.error));
        else holder.tvName.setTextColor(getResources().getColor(R.color.primary_text));

        holder.tvName.setText(item.getName());

        return view;
    }

    @Override
    public View getDropDownView(final Context context, final OrmWarehouse item, final int position, final View convertView, final ViewGroup parent) {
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
        // Both quantities default to zero, so a null or short result array, or an SQLException,
        // shows zero and the error color.
        OrmDecimal inStock = OrmDecimal.ZERO;
        OrmDecimal inReserve = OrmDecimal.ZERO;
        OrmDecimal available;

        try {
            // The product and feature stay fixed while the warehouse varies per row; element 0 is
            // taken as stock, element 1 as reserve.
            final OrmDecimal[] inStockAndReserve = productInStockDao.getInStock(product, feature, item);
            if (inStockAndReserve != null) {
                if (inStockAndReserve.length > 0) inStock = inStockAndReserve[0];
                if (inStockAndReserve.length > 1) inReserve = inStockAndReserve[1];
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // When reservation is allowed, available is stock minus reserve: 7 in stock with 2
        // reserved gives 5, 3 in stock with 5 reserved gives -2. Otherwise available equals stock.
        if (allowReservation) {
            available = inStock.subtract(inReserve);
        } else {
            available = inStock;
        }

        if (allowReservation) {
            // Stock and reserve are printed as separate numbers with the product unit; the
            // available amount only drives the color below.
            holder.tvRemain.setText(context.getResources().getString(R.string.format_available_instock_inreserve,
                    NumberHelper.standartFormat(inStock),
                    NumberHelper.standartFormat(inReserve),
                    StringHelper.toString(product.getUnit(), R.string.unavailable)));
        } else {
            holder.tvRemain.setText(context.getResources().getString(R.string.format_in_stock,
                    NumberHelper.standartFormat(inStock),
                    StringHelper.toString(product.getUnit(), R.string.unavailable)));
        }

        // Availability of zero or less selects the error color, so the -2 example shows red while
        // 5 shows the secondary text color.
        if (available.compareTo(OrmDecimal.ZERO) <= 0) holder.tvRemain.setTextColor(getResources().getColor(R.color.error));
        else holder.tvRemain.setTextColor(getResources().getColor(R.color.secondary_text));

        return view;
    }

    /**
     * Holder for the closed spinner layout, found by the platform text1 id.
     */
    private static class ViewHolder {
        TextView tvName;

        public ViewHolder(final View v) {
            tvName = v.findViewById(android.R.id.text1);
        }
    }

    /**
     * Holder for the two-line drop-down layout, with tv_text1 for the warehouse name and tv_text2
     * for the stock line.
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
