/*
 * Base for a clickable action: subclasses must handle the click and may supply a title and icon,
 * which default to null.
 */
package com.elderen.android.sdk.shared.fragments;

import android.graphics.drawable.Drawable;

public abstract class OrmAction {

    public String getTitle() {
        return null;
    }

    public Drawable getIcon() {
        return null;
    }

    public abstract void onActionClicked();
}
