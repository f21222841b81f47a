/*
 * Pairs a DrawerLayout with its drawer content view and a NavDrawerAdapter. Open, close and
 * open-state queries go to the layout for that one view, while item lookup, removal, renaming and
 * selection go to the adapter. An expandable extension is created over the same adapter when the
 * drawer is constructed. saveInstanceState stores the adapter's selected identifier.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

/**
 * Wraps the drawer layout and its adapter and handles open/close actions.
 */
public class NavDrawer {

    private final DrawerLayout drawerLayout;
    private final View drawerView;
    private final NavDrawerAdapter adapter;
    private final NavExpandableExtension expandableExtension;

    /**
     * Package-private, so only code in this package can build a drawer.
     */
    NavDrawer(DrawerLayout drawerLayout, View drawerView, NavDrawerAdapter adapter) {
        this.drawerLayout = drawerLayout;
        this.drawerView = drawerView;
        this.adapter = adapter;
        this.expandableExtension = new NavExpandableExtension(adapter);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    public View getContent() {
        return drawerView;
    }

    public NavDrawerAdapter getAdapter() {
        return adapter;
    }

    public NavExpandableExtension getExpandableExtension() {
        return expandableExtension;
    }

    public NavDrawerItem getDrawerItem(long identifier) {
        return adapter.getItemById(identifier);
    }

    public List<NavDrawerItem> getDrawerItems() {
        return adapter.getItems();
    }

    public int getPosition(long identifier) {
        return adapter.getPositionById(identifier);
    }

    public void removeItems(long... identifiers) {
        adapter.removeItems(identifiers);
    }

    /**
     * With fireEvent, the item's listener, or else the global one, runs as on a tap of the item.
     */
    public void setSelection(long identifier, boolean fireEvent) {
        // The selection is stored even if no item has that identifier. Only NavDrawerItemBase
        // items can fire a click, so an item such as DividerNavItem, which implements
        // NavDrawerItem directly, never does.
        adapter.setSelectedId(identifier);
        NavDrawerItem item = adapter.getItemById(identifier);
        if (fireEvent && item instanceof NavDrawerItemBase) {
            adapter.onItemClick(drawerView, adapter.getPositionById(identifier), (NavDrawerItemBase<?>) item);
        }
    }

    public void updateName(long identifier, NavStringHolder localizedString) {
        adapter.updateName(identifier, localizedString);
    }

    public Bundle saveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Written under the key "nav_drawer_selected_id". This class does not read it back.
        outState.putLong("nav_drawer_selected_id", adapter.getSelectedId());
        return outState;
    }

    public interface OnDrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }
}
