/*
 * A drawer entry with the fixed identifier -1 and no tag, which can never be selected.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

public class DividerNavItem implements NavDrawerItem {

    @Override
    public long getIdentifier() {
        return -1;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public Object getTag() {
        return null;
    }
}
