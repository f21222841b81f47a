/*
 * Shows a two-level navigation drawer in a RecyclerView by flattening top-level items, and the
 * sub-items of each expanded parent, into one list of rows. setItems, removeItems, expand and
 * collapse change either the source items or the set of expanded identifiers, then call
 * rebuildDisplayList, which regenerates the rows and refreshes the whole list. The selected
 * identifier is held apart from the rows, so changing it rebinds every row, and binding recolours
 * the selected row. Clicks on expandable rows toggle them open or closed. Clicks on primary and
 * secondary rows may first update the selection, then go to the item's own listener, or to the
 * global listener if the item has none.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NavDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes: rebuildDisplayList picks one for each row and onCreateViewHolder maps it to
     * a layout.
     */
    public static final int TYPE_PRIMARY = 1;
    public static final int TYPE_SECONDARY = 2;
    public static final int TYPE_EXPANDABLE = 3;
    public static final int TYPE_BADGE_EXPANDABLE = 4;
    public static final int TYPE_DIVIDER = 5;

    /**
     * Top-level items only, in the caller's order; sub-items live inside their parent items, not
     * in this list.
     */
    private final List<NavDrawerItem> sourceItems = new ArrayList<>();
    /**
     * The rows currently on screen, derived from sourceItems and expandedIds; every adapter
     * position indexes into this list.
     */
    private final List<FlatItem> displayItems = new ArrayList<>();
    private final Context context;
    private NavDrawerItem.OnItemClickListener globalClickListener;
    /**
     * Keyed by identifier, not position, so it survives rebuilds and setItems; an item added again
     * with the same identifier comes back expanded.
     */
    private final Set<Long> expandedIds = new HashSet<>();
    /**
     * -1 means nothing is selected; onBindViewHolder never highlights an item whose identifier is
     * -1.
     */
    private long selectedId = -1L;

    /**
     * One visible row: the item it shows and the view type chosen for it when the list was built.
     */
    private static class FlatItem {
        final NavDrawerItem item;
        final int viewType;
        boolean isSelected;

        FlatItem(NavDrawerItem item, int viewType) {
            this.item = item;
            this.viewType = viewType;
        }
    }

    public NavDrawerAdapter(Context context) {
        this.context = context;
        // With stable ids on, getItemId must give each row a value that stays with that row across
        // rebuilds.
        setHasStableIds(true);
    }

    public void setItems(List<NavDrawerItem> items) {
        sourceItems.clear();
        // Copies the references, so later changes to the caller's list do not change what the
        // adapter shows.
        sourceItems.addAll(items);
        rebuildDisplayList();
    }

    public void setGlobalClickListener(NavDrawerItem.OnItemClickListener listener) {
        this.globalClickListener = listener;
    }

    public void setSelectedId(long id) {
        this.selectedId = id;
        // A full refresh rebinds both the old and the new selected row, which this method does not
        // track by position.
        notifyDataSetChanged();
    }

    public long getSelectedId() {
        return selectedId;
    }

    public List<NavDrawerItem> getItems() {
        // The list is a copy, but the items in it are the adapter's own.
        return new ArrayList<>(sourceItems);
    }

    /**
     * The position is an index into the visible rows; rows that are not expandable are ignored,
     * and expanding an already open row only rebuilds.
     */
    public void expand(int position) {
        if (position < 0 || position >= displayItems.size()) return;
        FlatItem fi = displayItems.get(position);
        if (fi.item instanceof ExpandableNavItem || fi.item instanceof BadgeExpandableNavItem) {
            expandedIds.add(fi.item.getIdentifier());
            rebuildDisplayList();
        }
    }

    public void collapse(int position) {
        if (position < 0 || position >= displayItems.size()) return;
        FlatItem fi = displayItems.get(position);
        // Unlike expand, no type check is made; removing an identifier that is not in the set
        // leaves it unchanged, but the list is still rebuilt.
        expandedIds.remove(fi.item.getIdentifier());
        rebuildDisplayList();
    }

    public boolean isExpanded(long identifier) {
        return expandedIds.contains(identifier);
    }

    /**
     * Searches each top-level item and then its direct sub-items, one level deep, returning the
     * first match; sub-items of collapsed parents are found too.
     */
    public NavDrawerItem getItemById(long identifier) {
        for (NavDrawerItem item : sourceItems) {
            if (item.getIdentifier() == identifier) return item;
            List<SecondaryNavItem> subs = getSubItems(item);
            if (subs != null) {
                for (SecondaryNavItem sub : subs) {
                    if (sub.getIdentifier() == identifier) return sub;
                }
            }
        }
        return null;
    }

    /**
     * Only visible rows are searched, so a sub-item under a collapsed parent gives -1.
     */
    public int getPositionById(long identifier) {
        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i).item.getIdentifier() == identifier) return i;
        }
        return -1;
    }

    public int getPosition(NavDrawerItem item) {
        if (item == null) return -1;
        return getPositionById(item.getIdentifier());
    }

    public void removeItems(long... identifiers) {
        Set<Long> ids = new HashSet<>();
        for (long id : identifiers) ids.add(id);

        // Walks backwards so that remove(i) shifts only entries already visited. A removed parent
        // takes its sub-items with it. A parent that stays has its sub-items filtered: with items
        // A and B(x, y), removing x leaves A and B(y).
        for (int i = sourceItems.size() - 1; i >= 0; i--) {
            NavDrawerItem item = sourceItems.get(i);
            if (ids.contains(item.getIdentifier())) {
                sourceItems.remove(i);
            } else if (item instanceof ExpandableNavItem) {
                ExpandableNavItem ex = (ExpandableNavItem) item;
                if (ex.getSubItems() != null) {
                    List<SecondaryNavItem> filtered = new ArrayList<>();
                    for (SecondaryNavItem sub : ex.getSubItems()) {
                        if (!ids.contains(sub.getIdentifier())) filtered.add(sub);
                    }
                    // The parent's sub-item array is replaced by the filtered one; expandedIds is
                    // not touched, so stale identifiers may remain in it.
                    ex.withSubItems(filtered.toArray(new SecondaryNavItem[0]));
                }
            } else if (item instanceof BadgeExpandableNavItem) {
                BadgeExpandableNavItem bex = (BadgeExpandableNavItem) item;
                if (bex.getSubItems() != null) {
                    List<SecondaryNavItem> filtered = new ArrayList<>();
                    for (SecondaryNavItem sub : bex.getSubItems()) {
                        if (!ids.contains(sub.getIdentifier())) filtered.add(sub);
                    }
                    bex.withSubItems(filtered.toArray(new SecondaryNavItem[0]));
                }
            }
        }
        rebuildDisplayList();
    }

    public void updateName(long identifier, NavStringHolder nameHolder) {
        NavDrawerItem item = getItemById(identifier);
        if (item instanceof NavDrawerItemBase) {
            // A null holder leaves the name unchanged, but the row is still refreshed.
            if (nameHolder != null) {
                ((NavDrawerItemBase<?>) item).withName(nameHolder.resolve(context));
            }
            int pos = getPositionById(identifier);
            // Only a visible row is refreshed; a hidden sub-item shows its new name when its
            // parent is next expanded.
            if (pos >= 0) notifyItemChanged(pos);
        }
    }

    /**
     * Each top-level item gives one row, and an expanded parent is followed by one secondary row
     * per sub-item. For example, A, then B expanded with two sub-items, then a divider gives five
     * rows: primary, expandable, secondary, secondary, divider. Any type not matched here becomes
     * a primary row.
     */
    private void rebuildDisplayList() {
        displayItems.clear();
        for (NavDrawerItem item : sourceItems) {
            if (item instanceof BadgeExpandableNavItem) {
                displayItems.add(new FlatItem(item, TYPE_BADGE_EXPANDABLE));
                if (expandedIds.contains(item.getIdentifier())) {
                    BadgeExpandableNavItem bex = (BadgeExpandableNavItem) item;
                    if (bex.getSubItems() != null) {
                        for (SecondaryNavItem sub : bex.getSubItems()) {
                            displayItems.add(new FlatItem(sub, TYPE_SECONDARY));
                        }
                    }
                }
            } else if (item instanceof ExpandableNavItem) {
                displayItems.add(new FlatItem(item, TYPE_EXPANDABLE));
                if (expandedIds.contains(item.getIdentifier())) {
                    ExpandableNavItem ex = (ExpandableNavItem) item;
                    if (ex.getSubItems() != null) {
                        for (SecondaryNavItem sub : ex.getSubItems()) {
                            displayItems.add(new FlatItem(sub, TYPE_SECONDARY));
                        }
                    }
                }
            } else if (item instanceof DividerNavItem) {
                displayItems.add(new FlatItem(item, TYPE_DIVIDER));
            } else {
                displayItems.add(new FlatItem(item, TYPE_PRIMARY));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for items that cannot have children; callers treat null as having no sub-items.
     */
    private List<SecondaryNavItem> getSubItems(NavDrawerItem item) {
        if (item instanceof ExpandableNavItem) {
            return ((ExpandableNavItem) item).getSubItems();
        } else if (item instanceof BadgeExpandableNavItem) {
            return ((BadgeExpandableNavItem) item).getSubItems();
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return displayItems.get(position).viewType;
    }

    @Override
    public long getItemId(int position) {
        // Apart from -1, identifiers are used as they are, so they must be unique among visible
        // rows for stable ids to hold; the fallback for -1 depends on position, so it changes when
        // rows above it move.
        long id = displayItems.get(position).item.getIdentifier();
        // Use a negative offset to avoid collisions with real identifiers.
        // -(position + 1000000) is unique because position is non-negative.
        return id != -1L
                ? id
                : -(position + 1_000_000L);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Unknown view types fall through to the primary layout.
        switch (viewType) {
            case TYPE_SECONDARY:
                return new SecondaryVH(inflater.inflate(
                        R.layout.nav_drawer_item_secondary, parent, false));
            case TYPE_EXPANDABLE:
                return new ExpandableVH(inflater.inflate(
                        R.layout.nav_drawer_item_expandable, parent, false));
            case TYPE_BADGE_EXPANDABLE:
                return new BadgeExpandableVH(inflater.inflate(
                        R.layout.nav_drawer_item_badge_expandable, parent, false));
            case TYPE_DIVIDER:
                return new DividerVH(inflater.inflate(
                        R.layout.nav_drawer_item_divider, parent, false));
            case TYPE_PRIMARY:
            default:
                return new PrimaryVH(inflater.inflate(
                        R.layout.nav_drawer_item_primary, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NavDrawerItem item = displayItems.get(position).item;
        boolean isSelected = selectedId != -1L
                && item.getIdentifier() == selectedId;

        // The casts rely on rebuildDisplayList's choice of type: every item shown as a primary row
        // must be a NavDrawerItemBase. Divider holders match no branch and are left unbound.
        if (holder instanceof PrimaryVH) {
            bindPrimary((PrimaryVH) holder, (NavDrawerItemBase<?>) item, isSelected, position);
        } else if (holder instanceof SecondaryVH) {
            bindSecondary((SecondaryVH) holder, (SecondaryNavItem) item, isSelected, position);
        } else if (holder instanceof ExpandableVH) {
            bindExpandable((ExpandableVH) holder, (ExpandableNavItem) item, isSelected, position);
        } else if (holder instanceof BadgeExpandableVH) {
            bindBadgeExpandable((BadgeExpandableVH) holder,
                    (BadgeExpandableNavItem) item, isSelected, position);
        }
    }

    private void bindPrimary(PrimaryVH vh, NavDrawerItemBase<?> item,
                             boolean selected, int position) {
        bindBaseItem(vh.tvName, vh.ivIcon, null, item, selected, position);

        // The description is shown only for PrimaryNavItem with a description; every other case
        // hides it explicitly, because a recycled holder may still show an earlier item's text.
        if (vh.tvDescription != null && item instanceof PrimaryNavItem) {
            PrimaryNavItem pi = (PrimaryNavItem) item;
            if (pi.getDescription() != null) {
                vh.tvDescription.setText(pi.getDescription());
                applyTextColor(vh.tvDescription, pi.getDescriptionColor());
                vh.tvDescription.setVisibility(View.VISIBLE);
            } else {
                vh.tvDescription.setVisibility(View.GONE);
            }
        } else if (vh.tvDescription != null) {
            vh.tvDescription.setVisibility(View.GONE);
        }
        vh.itemView.setSelected(selected);
        // Listeners receive the position the row had when it was bound.
        setClickListener(vh.itemView, item, position);
    }

    private void bindSecondary(SecondaryVH vh, SecondaryNavItem item,
                               boolean selected, int position) {
        bindBaseItem(vh.tvName, vh.ivIcon, null, item, selected, position);
        vh.itemView.setSelected(selected);
        setClickListener(vh.itemView, item, position);
    }

    private void bindExpandable(ExpandableVH vh, ExpandableNavItem item,
                                boolean selected, int position) {
        bindBaseItem(vh.tvName, vh.ivIcon, null, item, selected, position);
        boolean expanded = expandedIds.contains(item.getIdentifier());
        // 180 degrees marks an open parent and 0 a closed one; the value is set on every bind,
        // because holders are reused.
        vh.ivChevron.setRotation(expanded ? 180f : 0f);
        vh.itemView.setSelected(selected);

        // Expandable rows only toggle: they never change the selection or call an item or global
        // listener. The position is read at click time because expanding or collapsing rows above
        // can shift this row.
        vh.itemView.setOnClickListener(v -> {
            int pos = vh.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (isExpanded(item.getIdentifier())) {
                collapse(pos);
            } else {
                expand(pos);
            }
        });
    }

    private void bindBadgeExpandable(BadgeExpandableVH vh,
                                     BadgeExpandableNavItem item,
                                     boolean selected, int position) {
        bindBaseItem(vh.tvName, vh.ivIcon, null, item, selected, position);

        NavStringHolder badge = item.getBadge();
        // Hidden when the badge is null or empty, and made visible again when a recycled holder
        // gets a badge.
        if (badge != null && !badge.isEmpty()) {
            vh.tvBadge.setText(badge.resolve(context));
            vh.tvBadge.setVisibility(View.VISIBLE);
        } else {
            vh.tvBadge.setVisibility(View.GONE);
        }

        boolean expanded = expandedIds.contains(item.getIdentifier());
        vh.ivChevron.setRotation(expanded ? 180f : 0f);
        vh.itemView.setSelected(selected);

        vh.itemView.setOnClickListener(v -> {
            int pos = vh.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (isExpanded(item.getIdentifier())) {
                collapse(pos);
            } else {
                expand(pos);
            }
        });
    }

    private void bindBaseItem(TextView tvName, ImageView ivIcon, ImageView ivActionIcon,
                              NavDrawerItemBase<?> item, boolean selected, int position) {
        // A name resource id takes precedence over a literal name string.
        if (item.getNameResId() != 0) {
            tvName.setText(item.getNameResId());
        } else if (item.getName() != null) {
            tvName.setText(item.getName());
        }

        // Selected rows use the nat_button_text colour; other rows use the item's colour, where 0
        // means the view's original colours.
        int itemColor = selected ? ContextCompat.getColor(context, R.color.nat_button_text) : item.getTextColor();
        applyTextColor(tvName, itemColor);

        // A selected row shows the selected icon; if that is null, the icon is hidden even when an
        // unselected icon exists.
        Drawable icon = selected ? item.getSelectedIcon() : item.getIcon();
        if (icon != null) {
            if (selected) {
                // mutate gives this wrapped drawable its own state, so the tint does not spread to
                // other users of the same drawable, such as later unselected binds.
                Drawable wrapped = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, R.color.nat_button_text));
                ivIcon.setImageDrawable(wrapped);
            } else {
                ivIcon.setImageDrawable(icon);
            }
            ivIcon.setVisibility(View.VISIBLE);
        } else {
            ivIcon.setVisibility(View.GONE);
        }
    }

    /**
     * On first use, stores the view's original colour list in a tag keyed by the view's own id, so
     * that a colour of 0 can restore it after a recycled view was recoloured. The view needs a
     * resource id, because setTag with an int key rejects keys that are not resource ids.
     */
    private static void applyTextColor(TextView tv, int color) {
        Object def = tv.getTag(tv.getId());
        if (def == null) {
            def = tv.getTextColors();
            tv.setTag(tv.getId(), def);
        }
        if (color != 0) {
            tv.setTextColor(color);
        } else {
            tv.setTextColor((ColorStateList) def);
        }
    }

    private void setClickListener(View view, NavDrawerItemBase<?> item, int position) {
        view.setOnClickListener(v -> {
            // The selection is updated before the listener runs, so the listener already sees the
            // new getSelectedId; items that are not selectable leave the selection unchanged.
            if (item.isSelectable()) setSelectedId(item.getIdentifier());
            onItemClick(v, position, item);
        });
    }

    /**
     * The item's own listener takes precedence over the global one; if neither is set, the click
     * does nothing beyond the selection change.
     */
    void onItemClick(View view, int position, NavDrawerItemBase<?> item) {
        if (item.getClickListener() != null) {
            item.getClickListener().onItemClick(view, position, item);
        } else if (globalClickListener != null) {
            globalClickListener.onItemClick(view, position, item);
        }
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    // ─── ViewHolders ────────────────────────────────────────────────────────────

    static class PrimaryVH extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final TextView tvDescription;
        PrimaryVH(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.nav_item_icon);
            tvName = itemView.findViewById(R.id.nav_item_name);
            // findViewById returns null when a layout lacks this view, which is why bindPrimary
            // checks tvDescription for null.
            tvDescription = itemView.findViewById(R.id.nav_item_description);
        }
    }

    static class SecondaryVH extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        SecondaryVH(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.nav_item_icon);
            tvName = itemView.findViewById(R.id.nav_item_name);
        }
    }

    static class ExpandableVH extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final ImageView ivChevron;
        ExpandableVH(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.nav_item_icon);
            tvName = itemView.findViewById(R.id.nav_item_name);
            ivChevron = itemView.findViewById(R.id.nav_item_chevron);
        }
    }

    static class BadgeExpandableVH extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final TextView tvBadge;
        final ImageView ivChevron;
        BadgeExpandableVH(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.nav_item_icon);
            tvName = itemView.findViewById(R.id.nav_item_name);
            tvBadge = itemView.findViewById(R.id.nav_item_badge);
            ivChevron = itemView.findViewById(R.id.nav_item_chevron);
        }
    }

    static class DividerVH extends RecyclerView.ViewHolder {
        /**
         * Dividers have no views that need binding.
         */
        DividerVH(View itemView) { super(itemView); }
    }
}
