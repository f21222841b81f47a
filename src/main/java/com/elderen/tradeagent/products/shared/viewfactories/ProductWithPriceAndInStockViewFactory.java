/*
 * Binds products as cards that show stock and price, using one card layout for groups and
 * elements. For an element, bindViewHolder works out the stock date from the period preferences,
 * reads the organization, warehouse and price type filters held statically by
 * ProductListWithInStockAndPriceFragment, and runs a stock query and a price query through DAOs on
 * every bind. Groups show only their name. Both kinds then get the Picasso image and the sync
 * indicator. copy passes the two period preferences on to the new factory.
 */
package com.elderen.tradeagent.products.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPeriod;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.products.shared.fragments.ProductListWithInStockAndPriceFragment;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * Фабрика вьюшек для товаров (остатки и цена)
 *
 */
public class ProductWithPriceAndInStockViewFactory extends RecyclerViewFactory<OrmProduct> {

    /**
     * Placeholder for elements, shared by all rows bound by this factory.
     */
    private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_package)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    /**
     * Placeholder for groups.
     */
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_folder)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    /**
     * Null when the no-argument constructor is used; in that case the stock date passed to the DAO
     * stays null.
     */
    private OrmPreference.OrmEnumerationPreference<OrmPeriod> FilterPeriod;
    private OrmPreference.OrmDateTimePreference FilterPeriodTo;
    private WeakReference<OrmFragment> fragmentRef;

    public ProductWithPriceAndInStockViewFactory() {
    }

    public ProductWithPriceAndInStockViewFactory(OrmPreference.OrmEnumerationPreference<OrmPeriod> filterPeriod, OrmPreference.OrmDateTimePreference filterPeriodTo) {
        FilterPeriod = filterPeriod;
        FilterPeriodTo = filterPeriodTo;
    }

    /**
     * Every view type inflates row_card, so groups and elements share one holder layout.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, OrmProduct item, RecyclerView.ViewHolder holder, int position) {
        super.bindViewHolder(context, adapter, item, holder, position);
        ViewHolder vh = (ViewHolder) holder;
        if (item == null || item.getId() == null) return;

        if (item.getElementType() == OrmCatalog.ElementType.GROUP) {
            vh.tvTitle.setVisibility(View.INVISIBLE);
            vh.tvGroup.setVisibility(View.VISIBLE);
            vh.tvGroup.setText(StringHelper.toString(item.getName(), R.string.unavailable));
            // Stock and price are cleared because a recycled holder may still show an element's
            // values.
            vh.tvRemain.setText("");
            vh.tvPrice.setText("");
        } else {
            // Read from the predefined constants on every element bind. It chooses between the
            // available-plus-reserve format and the plain stock format.
            boolean reservation = ConstantDao.getPredefinedConstant("AllowProductReservation", false);

            vh.tvTitle.setVisibility(View.VISIBLE);
            vh.tvGroup.setVisibility(View.INVISIBLE);
            vh.tvTitle.setText(StringHelper.toString(item.getName(), R.string.unavailable));
            vh.tvRemain.setText("");
            // Both lines are cleared before the queries, so if one throws, the row shows blanks
            // instead of values left over from a recycled row.
            vh.tvPrice.setText("");

            try {
                // Cases: a null FilterPeriod leaves null; a null period or Today gives now; Period
                // with FilterPeriodTo set gives that date; any other period, or Period without
                // FilterPeriodTo, leaves null.
                DateTime onMoment = null;
                if (FilterPeriod != null) {
                    final OrmPeriod period = FilterPeriod.get();
                    if (period == null) {
                        onMoment = DateTime.now();
                    } else if (period.equals(OrmPeriod.Today)) {
                        onMoment = DateTime.now();
                    } else if (period.equals(OrmPeriod.Period) && FilterPeriodTo != null) {
                        onMoment = FilterPeriodTo.get();
                    }
                }

                // The filters are static preferences on the fragment, so all factories read the
                // same selection.
                OrmOrganization organization = ProductListWithInStockAndPriceFragment.FilterOrganization.get();
                OrmWarehouse warehouse = ProductListWithInStockAndPriceFragment.FilterWarehouse.get();
                OrmPriceType priceType = ProductListWithInStockAndPriceFragment.FilterPriceType.get();

                // With no organization selected, prices are fetched as including VAT.
                boolean includeVat = (organization != null) ? organization.isAmountIncludeVat() : true;

                // The result array holds stock at index 0 and reserve at index 1. The third
                // argument is passed as null.
                OrmDecimal inStockAndReserve[] = ((ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class)).getInStock(onMoment, item, null, warehouse);
                OrmDecimal inStock = inStockAndReserve[0];
                OrmDecimal inReserve = inStockAndReserve[1];

                // Example: stock 10 and reserve 3 give "available 7, reserved 3" with the unit.
                // Without reservation only 10 is shown.
                if (reservation) {
                    vh.tvRemain.setText(context.getString(
                            R.string.format_available_instock_inreserve,
                            NumberHelper.roundFormat(inStock.subtract(inReserve)),
                            NumberHelper.roundFormat(inReserve),
                            StringHelper.toString(item.getUnit(), R.string.unavailable)));
                } else {
                    vh.tvRemain.setText(context.getString(
                            R.string.format_in_stock,
                            NumberHelper.roundFormat(inStock),
                            StringHelper.toString(item.getUnit(), R.string.unavailable)));
                }

                // The price is looked up for the item's own unit and VAT rate, with the
                // VAT-inclusion flag worked out above.
                OrmCurrencyNumber price = ((ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class)).fetchPrice(item, priceType, item.getUnit(), null, includeVat, item.getVatRate());
                OrmCurrency defCurrency = ConstantDao.getPredefinedConstant("DefaultCurrency");
                // The price type's currency wins; the DefaultCurrency constant is used only when
                // no price type is selected.
                OrmCurrency currency = (priceType != null) ? priceType.getCurrency() : defCurrency;
                vh.tvPrice.setText(context.getString(R.string.format_price, NumberHelper.currencyFormat(price, currency)));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        OrmFile icon = item.getPrimaryImage();

        // Same image loading as the list factory. Groups get the folder icon as placeholder, and
        // elements get the package icon.
        ElderenPlatform.instance().getPicasso().load(icon != null ? icon.getUri("medium") : null)
                .tag(ElderenPlatform.instance().getContext())
                .stableKey(icon != null ? OrmHelper.extractStringId(icon) : "00000000-0000-0000-0000-000000000000")
                .placeholder((item.getElementType() == OrmCatalog.ElementType.ELEMENT) ? elementIcon : groupIcon)
                .fit().centerCrop()
                .into(vh.ivIcon);

        // While syncing, the progress bar replaces the sync-state icon.
        if (SyncJob.isSync(item)) {
            vh.ivSyncState.setVisibility(View.GONE);
            vh.pbLoading.setVisibility(View.VISIBLE);
        } else {
            vh.ivSyncState.setVisibility(View.VISIBLE);
            vh.pbLoading.setVisibility(View.GONE);
        }
        vh.ivSyncState.setImageResource(StaticHelper.drawableForSyncState((item).getSyncState()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K> K copy() {
        // Both period preferences are shared by reference with the copy.
        ProductWithPriceAndInStockViewFactory copy = super.copy();
        copy.FilterPeriod = FilterPeriod;
        copy.FilterPeriodTo = FilterPeriodTo;
        return (K) copy;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        ImageView ivSyncState;
        ProgressBar pbLoading;
        TextView tvTitle, tvRemain, tvPrice, tvGroup;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvRemain = itemView.findViewById(R.id.tv_subtitle);
            // In this layout tv_subtitle2 holds the price and stays visible.
            tvPrice = itemView.findViewById(R.id.tv_subtitle2);
            tvGroup = itemView.findViewById(R.id.tv_group);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }

}
