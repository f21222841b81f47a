/*
 * Turns catalog products into RecyclerView cards. Each item is either an element or a group, and
 * elements can be drawn as list rows or grid cards depending on an integer preference.
 * getItemViewType sorts items into those two kinds, and createViewHolder inflates the matching
 * layout. bindViewHolder fills in the text, loads the primary image through Picasso with a
 * placeholder sized for the mode, and switches between a sync spinner and a sync-state icon.
 * getSpanCount and copy read or carry the same preference, and a null preference acts as list mode
 * everywhere.
 */
package com.elderen.tradeagent.products.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;
import com.squareup.picasso.RequestCreator;

/**
 * Фабрика вьюшек для стандартного списка товаров
 *
 */
public class ProductViewFactory extends RecyclerViewFactory<OrmProduct> {

    /**
     * These values are compared with viewMode.get(); any value other than LIST_MODE takes the grid
     * branch.
     */
    public static final int LIST_MODE = 0;
    public static final int GRID_MODE = 1;
    /**
     * Returned by getItemViewType and switched on in createViewHolder.
     */
    private static final int ELEMENT_VIEW_TYPE = 0;
    private static final int GROUP_VIEW_TYPE = 1;
    /**
     * Null when the no-argument constructor is used, and treated as list mode. It is read at each
     * create, bind and span call rather than cached.
     */
    private OrmPreference.OrmIntPreference viewMode;
    /**
     * Built once per factory and shared by every bound list-mode element row as both placeholder
     * and error image.
     */
    private IconicsDrawable elementIconList = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_package)
            .color(ContextCompat.getColor(getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);
    /**
     * Larger variant for grid cards, matching the bigger image area of the vertical layout.
     */
    private IconicsDrawable elementIconGrid = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_package)
            .color(ContextCompat.getColor(getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(128);
    /**
     * Used for groups in both modes, since groups always get the list layout.
     */
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_folder)
            .color(ContextCompat.getColor(getContext(), R.color.accent))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    public ProductViewFactory() {
    }

    public ProductViewFactory(OrmPreference.OrmIntPreference viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public int getItemViewType(OrmProduct item) {
        // Every type other than ELEMENT falls to the group view type.
        return (item.getElementType() == OrmCatalog.ElementType.ELEMENT) ? ELEMENT_VIEW_TYPE : GROUP_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case ELEMENT_VIEW_TYPE:
                // Grid mode only changes element cards; groups below always inflate row_card.
                if (viewMode == null || viewMode.get() == LIST_MODE) {
                    v = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
                } else {
                    v = LayoutInflater.from(context).inflate(R.layout.row_card_vertical, parent, false);
                }
                return new ViewHolder(v);
            case GROUP_VIEW_TYPE:
                v = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
                return new ViewHolder(v);
            default:
                return null;
        }
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, OrmProduct item, RecyclerView.ViewHolder holder, int position) {
        super.bindViewHolder(context, adapter, item, holder, position);

        ViewHolder vh = (ViewHolder) holder;
        // Items without an id return right after the base bind, so none of the fields below are
        // touched for them.
        if (item == null || item.getId() == null) return;

        // Both title views are toggled on every bind because one recycled holder may show a group
        // and later an element. INVISIBLE keeps the hidden view's space in the layout.
        if (item.getElementType() == OrmCatalog.ElementType.GROUP) {
            vh.tvTitle.setVisibility(View.INVISIBLE);
            vh.tvGroup.setVisibility(View.VISIBLE);

            vh.tvGroup.setText(StringHelper.toString(item.getName(), R.string.unavailable));
            vh.tvArticle.setText("");

        } else {
            vh.tvTitle.setVisibility(View.VISIBLE);
            vh.tvGroup.setVisibility(View.INVISIBLE);

            vh.tvTitle.setText(StringHelper.toString(item.getName(), R.string.unavailable));
            // The article and unit are merged into one line, each falling back to the unavailable
            // string, which is why the holder hides tvUnit.
            vh.tvArticle.setText(context.getString(R.string.format_article_with_unit,
                    StringHelper.toString(item.getArticle(), R.string.unavailable),
                    StringHelper.toString(item.getUnit(), R.string.unavailable)));
        }

        OrmFile icon = item.getPrimaryImage();

        // With no primary image the URI is null, and Picasso then shows only the placeholder. The
        // tag lets requests be paused or cancelled as a group, and stableKey ties the cache entry
        // to the file id instead of the URI.
        RequestCreator picasso = ElderenPlatform.instance().getPicasso().load(icon != null ? icon.getUri("medium"): null)
                .tag(ElderenPlatform.instance().getContext())
                .stableKey(icon != null ? OrmHelper.extractStringId(icon) : "00000000-0000-0000-0000-000000000000");

        // The placeholder is picked with the same rules as the layout, so the icon size fits the
        // inflated card.
        final IconicsDrawable placeHolderIcon;
        if (item.getElementType() == OrmCatalog.ElementType.ELEMENT) {
            if (viewMode == null || viewMode.get() == LIST_MODE) {
                placeHolderIcon = elementIconList;
            } else {
                placeHolderIcon = elementIconGrid;
            }
        } else {
            placeHolderIcon = groupIcon;
        }
        // Using one drawable for error and placeholder makes a failed load look the same as a row
        // without an image. fit() waits for the ImageView to be measured before resizing.
        picasso.error(placeHolderIcon).placeholder(placeHolderIcon)
                .fit().centerCrop()
                .into(vh.ivIcon);

        // While the item is syncing, the progress bar takes the place of the sync-state icon.
        if (SyncJob.isSync(item)) {
            vh.ivSyncState.setVisibility(View.GONE);
            vh.pbLoading.setVisibility(View.VISIBLE);
        } else {
            vh.ivSyncState.setVisibility(View.VISIBLE);
            vh.pbLoading.setVisibility(View.GONE);
        }
        vh.ivSyncState.setImageResource(StaticHelper.drawableForSyncState((item).getSyncState()));
    }

    @Override
    public int getSpanCount() {
        // List mode uses cardColumnCount and grid mode uses cardColumnCount_vertical. Both come
        // from resources, so they can differ by screen configuration.
        if (viewMode == null || viewMode.get() == LIST_MODE) {
            return getResources().getInteger(R.integer.cardColumnCount);
        } else {
            return getResources().getInteger(R.integer.cardColumnCount_vertical);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K> K copy() {
        // The copy gets the same preference object by reference, so the original and the copy
        // follow the same mode setting.
        ProductViewFactory copy = super.copy();
        copy.viewMode = viewMode;
        return (K) copy;
    }

    /**
     * One holder class serves both row_card and row_card_vertical, so both layouts must define
     * every id looked up here. tvUnit is dereferenced right away.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        ImageView ivSyncState;
        ProgressBar pbLoading;
        TextView tvTitle, tvArticle, tvUnit, tvGroup;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);

            tvTitle = itemView.findViewById(R.id.tv_title);

            tvArticle = itemView.findViewById(R.id.tv_subtitle);
            tvUnit = itemView.findViewById(R.id.tv_subtitle2);
            // The unit is already part of tvArticle's formatted text.
            tvUnit.setVisibility(View.GONE);

            tvGroup = itemView.findViewById(R.id.tv_group);

            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }
}
