/*
 * Shows income cash orders as card rows in a RecyclerView. createViewHolder inflates the card
 * layout and caches its child views in a ViewHolder, and bindViewHolder fills those views from one
 * order. The title pairs the sequence number with the first non-null of the period, posted and
 * created dates, and the subtitle uses a posted or unposted format around the partner. A second
 * subtitle shows the amount in the order's own currency, and a progress bar stands in for the
 * sync-state image while a sync runs. One ruble-sign drawable, built with the factory, is handed
 * to every row.
 */
package com.elderen.tradeagent.incomecashorders.shared;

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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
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

public class IncomeCashOrderViewFactory extends RecyclerViewFactory<OrmIncomeCashOrder> {
    /**
     * Built once per factory instance from the platform context rather than the bind-time context,
     * so each bind passes this same object to the row's icon view instead of creating a drawable
     * per row.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(FontAwesome.Icon.faw_ruble_sign).colorRes(R.color.accent).paddingRes(R.dimen.default_icon_padding).sizeDp(56);

    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmIncomeCashOrder, ?> adapter, ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the root's layout params be resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        // The holder looks up the child views once here, so binding does no view lookups.
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmIncomeCashOrder, ?> adapter, OrmIncomeCashOrder model, RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, so anything it sets on the shared views can be overwritten
        // by the assignments below.
        super.bindViewHolder(context, adapter, model, holder, position);
        // The cast relies on createViewHolder, which returns only this nested ViewHolder type.
        ViewHolder viewHolder = (ViewHolder) holder;

        //Номер + дата
        viewHolder.tvTitle.setText(context.getString(R.string.format_default_short_document, model.getSequenceNumber(), DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{model.getPeriodAt(), model.getPostedAt(), model.getCreatedAt()}))));
        // Posted and unposted orders use different format strings; both receive the partner's text
        // form.
        if (model.isPosted()) {
            //Контрагент
            viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(model.getPartner())));
        } else {
            //Контрагент
            viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(model.getPartner())));
        }
        //Сумма
        viewHolder.tvSubtitle2.setText(NumberHelper.currencyFormat(model.getAmount(), model.getCurrency()));
        //Состояние синхронизации
        if(SyncJob.isSync(model)) {
            // A sync is in progress for this order, so the static state image is hidden and the
            // spinner is shown.
            viewHolder.ivSyncState.setVisibility(View.GONE);
            viewHolder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            // Both branches set both views because holders are recycled and would otherwise keep
            // the previous row's visibility.
            viewHolder.ivSyncState.setVisibility(View.VISIBLE);
            viewHolder.pbLoading.setVisibility(View.GONE);
        }
        // Set in both branches; while the progress bar shows, the image is simply hidden.
        viewHolder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(model.getSyncState()));
        //Иконка
        viewHolder.ivIcon.setIcon(icon);
    }

    /**
     * Caches the row's child views; each id must exist in the row_card layout or the matching
     * field stays null and binding fails.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvSubtitle2;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View view) {
            super(view);
            ivIcon = (IconicsImageView) view.findViewById(R.id.iv_icon);
            tvTitle = (TextView)  view.findViewById(R.id.tv_title);
            tvSubtitle = (TextView) view.findViewById(R.id.tv_subtitle);
            tvSubtitle2 = (TextView) view.findViewById(R.id.tv_subtitle2);
            ivSyncState = (ImageView)  view.findViewById(R.id.iv_sync_state);
            // The progress bar is found under the pb_sending id, not a loading id.
            pbLoading = (ProgressBar)view.findViewById(R.id.pb_sending);
        }
    }
}
