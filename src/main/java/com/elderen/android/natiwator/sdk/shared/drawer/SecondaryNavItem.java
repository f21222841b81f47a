/*
 * Child drawer item that adds a nesting level to the shared item settings.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Элемент дочернего уровня.
 */
public class SecondaryNavItem extends NavDrawerItemBase<SecondaryNavItem> {

    /**
     * Starts at 2; withLevel accepts any int without checks.
     */
    private int level = 2;

    public SecondaryNavItem withLevel(int level) {
        this.level = level;
        return this;
    }

    public int getLevel() {
        return level;
    }
}
