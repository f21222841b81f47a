/*
 * Renders partner catalog records as cards in a RecyclerView list. The constructor builds two
 * tinted icons once. createViewHolder inflates the shared card layout and caches its views in
 * ViewHolder. bindViewHolder then fills a recycled holder from one OrmPartner: groups show only
 * their name, elements show a name and an address line looked up through the contact-information
 * DAO, and every row shows either its sync-state icon or a progress spinner.
 */
package com.elderen.tradeagent.partners.shared.viewfactories;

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
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.tradeagent.R;

import java.sql.SQLException;

public class PartnerViewFactory extends RecyclerViewFactory<OrmPartner> {
    /**
     * Built once in the constructor and set on every matching row, so binding allocates no
     * drawable.
     */
    private IconicsDrawable elementIcon;
    private IconicsDrawable groupIcon;

    public PartnerViewFactory() {
        // Both icons share the accent tint, the padding and a 56 dp size and differ only in glyph;
        // one instance of each is set on many rows at once.
        this.elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_account_box)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);

        this.groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(CommunityMaterial.Icon.cmd_folder)
                .color(ContextCompat.getColor(getContext(), R.color.accent))
                .paddingRes(R.dimen.default_icon_padding)
                .sizeDp(56);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final Context context, final OrmRecyclerAdapter<OrmPartner, ?> adapter, final ViewGroup parent, int viewType) {
        // Inflated with attachToParent false because the RecyclerView attaches the row itself.
        View view = LayoutInflater
                .from(context)
                .inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmPartner, ?> adapter, OrmPartner value, RecyclerView.ViewHolder holder, int position) {
        super.bindViewHolder(context, adapter, value, holder, position);

        final ViewHolder vh = (ViewHolder) holder;

        // Every visibility is set in both branches because a holder can be recycled between group
        // and element rows. A group row hides title and subtitle as INVISIBLE, so they keep their
        // space, while an element row removes the group label with GONE.
        if (value.getElementType() == OrmCatalog.ElementType.GROUP) {
            vh.tvGroup.setVisibility(View.VISIBLE);
            vh.tvTitle.setVisibility(View.INVISIBLE);
            vh.tvSubtitle.setVisibility(View.INVISIBLE);

            vh.tvGroup.setText(StringHelper.toString(value, R.string.unavailable));
        } else {
            vh.tvGroup.setVisibility(View.GONE);
            vh.tvTitle.setVisibility(View.VISIBLE);
            vh.tvSubtitle.setVisibility(View.VISIBLE);

            vh.tvTitle.setText(StringHelper.toString(value, R.string.unavailable));

            try {
                // The address is queried on every bind, so scrolling runs one database lookup per
                // element row shown; if the query fails, the subtitle shows the plain unavailable
                // text without the address format.
                ContactInformationDao contactInformationDao = (ContactInformationDao) ProjectHelper.instance()
                        .getDao(OrmContactInformation.class);
                OrmContactInformation contactInformation = contactInformationDao
                        .fetchContactInformationByType((OrmPartner) value, OrmContactType.Address);

                vh.tvSubtitle.setText(context.getString(R.string.format_address,
                        StringHelper.toString(contactInformation, R.string.unavailable)));
            } catch (SQLException ex) {
                vh.tvSubtitle.setText(context.getString(R.string.unavailable));
            }
        }

        // A record that is syncing swaps its state icon for the spinner; the icon resource is
        // still updated below, so it is correct once the spinner hides.
        if (SyncJob.isSync(value)) {
            vh.ivSyncState.setVisibility(View.GONE);
            vh.pbLoading.setVisibility(View.VISIBLE);
        } else {
            vh.ivSyncState.setVisibility(View.VISIBLE);
            vh.pbLoading.setVisibility(View.GONE);
        }

        vh.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(value.getSyncState()));
        // Only ELEMENT gets the account icon here; any other element type, group included, gets
        // the folder.
        vh.ivIcon.setImageDrawable(value.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        IconicsImageView ivIcon;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvGroup;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
            // The second subtitle of the shared card layout is hidden once at creation, since
            // binding never fills it.
            itemView.<TextView>findViewById(R.id.tv_subtitle2).setVisibility(View.GONE);
            tvGroup = itemView.findViewById(R.id.tv_group);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }
}
