/*
 * Top-level drawer item that adds an optional description and its text color to the shared item
 * settings.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

/**
 * Элемент верхнего уровня.
 */
public class PrimaryNavItem extends NavDrawerItemBase<PrimaryNavItem> {

    /**
     * May stay null, because nothing here requires a description.
     */
    private CharSequence description;
    private int descriptionColor;

    public PrimaryNavItem withDescription(CharSequence description) {
        this.description = description;
        return this;
    }

    public PrimaryNavItem withDescriptionTextColor(int color) {
        this.descriptionColor = color;
        return this;
    }

    public CharSequence getDescription() {
        return description;
    }

    public int getDescriptionColor() {
        return descriptionColor;
    }
}
