/*
 * A drawer entry that carries a badge text and a list of secondary sub-items. Its fluent setters
 * return the same item for chaining, and both fields stay null until they are set.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import java.util.Arrays;
import java.util.List;

public class BadgeExpandableNavItem extends NavDrawerItemBase<BadgeExpandableNavItem> {

    private NavStringHolder badge;
    private List<SecondaryNavItem> subItems;

    public BadgeExpandableNavItem withBadge(NavStringHolder badge) {
        this.badge = badge;
        return this;
    }

    public BadgeExpandableNavItem withBadge(String badge) {
        this.badge = new NavStringHolder(badge);
        return this;
    }

    public BadgeExpandableNavItem withSubItems(SecondaryNavItem... items) {
        // Arrays.asList wraps the varargs array in a fixed-size list, so adding to or removing
        // from it later throws.
        this.subItems = Arrays.asList(items);
        return this;
    }

    public NavStringHolder getBadge() {
        return badge;
    }

    public List<SecondaryNavItem> getSubItems() {
        return subItems;
    }
}
