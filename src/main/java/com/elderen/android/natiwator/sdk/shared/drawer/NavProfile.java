/*
 * Read-only contract for an account profile: id, name, description, icon and a free-form tag.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.graphics.drawable.Drawable;

/**
 * Простейший профиль аккаунта.
 */
public interface NavProfile {

    long getIdentifier();

    String getName();

    String getDescription();

    Drawable getIcon();

    Object getTag();
}
