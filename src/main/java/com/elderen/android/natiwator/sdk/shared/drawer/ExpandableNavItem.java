/*
 * A drawer entry that holds only a list of secondary sub-items. The list is set fluently and stays
 * null until then.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import java.util.Arrays;
import java.util.List;

public class ExpandableNavItem extends NavDrawerItemBase<ExpandableNavItem> {

    private List<SecondaryNavItem> subItems;

    public ExpandableNavItem withSubItems(SecondaryNavItem... items) {
        // The result is a fixed-size list backed by the varargs array, so it cannot grow or
        // shrink.
        this.subItems = Arrays.asList(items);
        return this;
    }

    public List<SecondaryNavItem> getSubItems() {
        return subItems;
    }
}
