/*
 * Plain NavProfile implementation whose chained setters fill the fields that the interface getters
 * return as stored.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.graphics.drawable.Drawable;

/**
 * Простейшая реализация профиля.
 */
public class ProfileNavItem implements NavProfile {

    /**
     * Stays -1 until withIdentifier is called; the other fields stay null until set.
     */
    private long identifier = -1;
    private String name;
    private String description;
    private Drawable icon;
    private Object tag;

    /**
     * Each setter returns this, so a profile can be built in one chained expression, and a later
     * call overwrites the earlier value.
     */
    public ProfileNavItem withIdentifier(long identifier) {
        this.identifier = identifier;
        return this;
    }

    public ProfileNavItem withName(String name) {
        this.name = name;
        return this;
    }

    public ProfileNavItem withDescription(String description) {
        this.description = description;
        return this;
    }

    public ProfileNavItem withIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public ProfileNavItem withTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public Object getTag() {
        return tag;
    }
}
