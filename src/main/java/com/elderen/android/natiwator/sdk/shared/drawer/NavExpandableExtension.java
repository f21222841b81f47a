/*
 * Public handle that forwards expand and collapse requests by adapter position to the drawer
 * adapter; only code in this package can create one.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Раскрытие и сворачивание элементов drawer.
 */
public class NavExpandableExtension {

    private final NavDrawerAdapter adapter;

    NavExpandableExtension(NavDrawerAdapter adapter) {
        this.adapter = adapter;
    }

    public void expand(int position) {
        adapter.expand(position);
    }

    public void collapse(int position) {
        adapter.collapse(position);
    }
}
