/*
 * Renders OrmCatalog rows for a RecyclerView. createViewHolder inflates row_layout and caches its
 * child views in a holder. bindViewHolder first runs the base binding, which sets click handlers
 * and the bottom margin. It then fills in the text and picks a minus icon or a folder icon from
 * the item's element type. Finally it shows either a progress bar while the item is syncing or a
 * sync-state icon. The two icons are built once per factory instance and shared by every row that
 * factory binds.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class CatalogViewFactory<T extends OrmCatalog> extends RecyclerViewFactory<T> {
    /**
     * Built when the factory is constructed from the platform context, so ElderenPlatform must
     * already hold a context. Shared across all ELEMENT rows.
     */
    private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_minus)
            .color(ContextCompat.getColor(getContext(), R.color.accent_light))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);

    /**
     * Shared by every row whose element type is not ELEMENT.
     */
    private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_folder)
            .color(ContextCompat.getColor(getContext(), R.color.accent_light))
            .paddingRes(R.dimen.default_icon_padding)
            .sizeDp(56);


    @Override
    public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ViewHolder(inflater.inflate(R.layout.row_layout, parent, false));
    }

    @Override
    public void bindViewHolder(Context context, OrmRecyclerAdapter<T, ?> adapter, T item, RecyclerView.ViewHolder viewHolder, int position) {
        super.bindViewHolder(context, adapter, item, viewHolder, position);

        ViewHolder holder = (ViewHolder) viewHolder;
        // When the item is null or has a null id, the row's views keep whatever the recycled
        // holder last showed. Only the base class's handling applies to these rows.
        if (item != null && item.getId() != null) {
            holder.tvText.setText(StringHelper.toString(item, R.string.unavailable));
            // Any element type other than ELEMENT gets the folder icon.
            holder.ivIcon.setImageDrawable(item.getElementType().equals(OrmCatalog.ElementType.ELEMENT) ? elementIcon : groupIcon);

            // While SyncJob reports the item as syncing, the progress bar replaces the sync-state
            // icon. Otherwise the icon is shown and the progress bar is gone.
            if (SyncJob.isSync(item)){
                holder.ivSyncState.setVisibility(View.GONE);
                holder.pbLoading.setVisibility(View.VISIBLE);
            }
            else {
                holder.ivSyncState.setVisibility(View.VISIBLE);
                holder.pbLoading.setVisibility(View.GONE);
            }
            // The image is set in both branches, so the icon is already current when it becomes
            // visible after syncing ends.
            holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(item.getSyncState()));
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView ivIcon;
        TextView tvText;
        ImageView ivSyncState;
        ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvText = itemView.findViewById(R.id.tv_text);
            ivSyncState = itemView.findViewById(R.id.iv_sync_state);
            pbLoading = itemView.findViewById(R.id.pb_sending);
        }
    }
}
