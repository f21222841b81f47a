/*
 * Creates and fills card rows for a list of customer orders. Each card shows the document number
 * with a date and a subtitle naming the partner, worded by posting state. It also shows the order
 * amount in its currency, plus either a sync state image or a progress bar while the order is
 * syncing. A cart icon shared by all cards completes the row.
 */
package com.elderen.tradeagent.customerorder.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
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

public class CustomerOrderViewFactory extends RecyclerViewFactory<OrmCustomerOrder> {

   /**
    * Built once per factory with the platform context and reused for every row: a cart glyph in
    * the accent colour, 56 dp, with the default icon padding.
    */
   private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_cart)
           .colorRes(R.color.accent).paddingRes(R.dimen.default_icon_padding).sizeDp(56);

   @Override
   public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmCustomerOrder, ?> adapter, ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
      return new ViewHolder(view);
   }

   @Override
   public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmCustomerOrder, ?> adapter, OrmCustomerOrder object, RecyclerView.ViewHolder holder,
           int position) {
      super.bindViewHolder(context, adapter, object, holder, position);

      ViewHolder viewHolder = (ViewHolder) holder;

      // The date is the first non-null of the period date, the posting date and the creation date,
      // tried in that order through Utils.firstNonNull.
      viewHolder.tvTitle.setText(context.getString(R.string.format_default_short_document,
              object.getSequenceNumber(), DateTimeHelper.dateFormat(Utils.firstNonNull(new DateTime[]{object.getPeriodAt(), object.getPostedAt(),
                      object.getCreatedAt()}))));

      // Posted and unposted orders use different subtitle resources, each filled with the same
      // partner text.
      if (object.isPosted()) {
         viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_posted, StringHelper.toString(object.getPartner())));
      } else {
         viewHolder.tvSubtitle.setText(context.getString(R.string.format_document_view_factory_subtitle_writed, StringHelper.toString(object.getPartner())));
      }

      // The colour is set on every bind, so a recycled card does not keep a colour from an earlier
      // bind.
      viewHolder.tvSubtitle2.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
      viewHolder.tvSubtitle2.setText(NumberHelper.currencyFormat(object.getAmount(), object.getCurrency()));

      // While SyncJob reports the order as syncing, the progress bar replaces the state image.
      // Each branch sets both visibilities, so recycled cards stay consistent.
      if (SyncJob.isSync(object)) {
        viewHolder.ivSyncState.setVisibility(View.GONE);
        viewHolder.pbLoading.setVisibility(View.VISIBLE);
      } else {
         viewHolder.ivSyncState.setVisibility(View.VISIBLE);
         viewHolder.pbLoading.setVisibility(View.GONE);
      }
      // The image is updated even while hidden, so it is already current when a later bind makes
      // it visible again.
      viewHolder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(object.getSyncState()));

      // Устанавливаем иконку.
      viewHolder.ivIcon.setIcon(icon);
   }

   private static class ViewHolder extends RecyclerView.ViewHolder {
      IconicsImageView ivIcon;
      TextView tvTitle;
      TextView tvSubtitle;
      TextView tvSubtitle2;
      ImageView ivSyncState;
      ProgressBar pbLoading;

      public ViewHolder(View root) {
         super(root);

         ivIcon = (IconicsImageView) root.findViewById(R.id.iv_icon);
         tvTitle = (TextView) root.findViewById(R.id.tv_title);
         tvSubtitle = (TextView) root.findViewById(R.id.tv_subtitle);
         tvSubtitle2 = (TextView) root.findViewById(R.id.tv_subtitle2);
         ivSyncState = (ImageView) root.findViewById(R.id.iv_sync_state);
         // The progress bar is found by the pb_sending id in row_card.
         pbLoading = (ProgressBar) root.findViewById(R.id.pb_sending);
      }
   }
}
