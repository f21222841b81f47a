/*
 * Renders each sale document as a card in a list. The card shows its number and date, a posted or
 * written status with the partner, the amount in the document currency, and its sync state.
 * createViewHolder inflates the shared card layout and caches its views. bindViewHolder fills
 * those views from the document on each bind. One icon drawable is built per factory instance and
 * reused for every card.
 */
package com.elderen.tradeagent.salesofproducts.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.tradeagent.R;

import org.joda.time.DateTime;

public class SaleOfProductsViewFactory extends RecyclerViewFactory<OrmSaleOfProducts> {
    /**
     * Иконка ячейки
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_archive)
            .colorRes(R.color.accent)
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    /**
     * Holds the card's views, looked up once per inflated row.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);

            ivIcon = (IconicsImageView) itemView.findViewById(R.id.iv_icon);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvSubtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = (TextView) itemView.findViewById(R.id.tv_subtitle2);
            ivSyncState = (ImageView) itemView.findViewById(R.id.iv_sync_state);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pb_sending);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(
            Context context,
            OrmRecyclerAdapter<OrmSaleOfProducts, ?> adapter, ViewGroup parent,
            int viewType
    ) {
        // Not attached to the parent here, because the RecyclerView attaches rows itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void bindViewHolder(
            Context context,
            OrmRecyclerAdapter<OrmSaleOfProducts, ?> adapter,
            OrmSaleOfProducts value,
            RecyclerView.ViewHolder viewHolder,
            int position
    ) {
        super.bindViewHolder(context, adapter, value, viewHolder, position);

        // For the title date, the first non-null of the period, posted and created times is used,
        // in that order.
        ViewHolder holder = (ViewHolder) viewHolder;

        holder.tvTitle.setText(
                context.getString(
                        R.string.format_default_short_document,
                        value.getSequenceNumber(),
                        DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{
                                value.getPeriodAt(),
                                value.getPostedAt(),
                                value.getCreatedAt()
                        }))
                )
        );

        // Posted and unposted documents use different subtitle formats, both showing the partner.
        if (value.isPosted()) {
            holder.tvSubtitle.setText(context.getString(
                    R.string.format_document_view_factory_subtitle_posted,
                    StringHelper.toString(value.getPartner())
            ));
        } else {
            holder.tvSubtitle.setText(context.getString(
                            R.string.format_document_view_factory_subtitle_writed,
                            StringHelper.toString(value.getPartner())
                    )
            );
        }

        // The total is formatted in the document's own currency.
        holder.tvSubtitle2.setText(NumberHelper.currencyFormat(
                value.getAmount(),
                value.getCurrency()
        ));
        // While the document is syncing, a progress spinner replaces the sync-state icon;
        // otherwise the icon shows and the spinner is hidden. Both branches set both views because
        // rows are recycled.
        if (SyncJob.isSync(value)) {
            holder.ivSyncState.setVisibility(View.GONE);
            holder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            holder.ivSyncState.setVisibility(View.VISIBLE);
            holder.pbLoading.setVisibility(View.GONE);
        }

        // The icon is set even while hidden, so it is current as soon as syncing ends and the view
        // is shown again.
        holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(value.getSyncState()));
        // The same drawable instance is shared by every bound row.
        holder.ivIcon.setIcon(icon);
    }
}
