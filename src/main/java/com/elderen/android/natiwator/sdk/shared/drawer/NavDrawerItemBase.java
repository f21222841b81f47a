/*
 * Shared state and chained setters for drawer items. The self-referencing type parameter lets each
 * setter return the concrete subclass, so a chain such as withName(...).withDescription(...) keeps
 * subclass methods in reach.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.graphics.drawable.Drawable;

/**
 * Базовый класс для элементов NavDrawer, позволяющий задавать общие свойства (иконка, цвет, имя и т.д.).
 *
 * @param <T> конкретный тип элемента (упрощает fluent API)
 */
public abstract class NavDrawerItemBase<T extends NavDrawerItemBase<T>> implements NavDrawerItem {

    /**
     * -1 is the default; the builder treats a saved -1 as no selection, so an item left at the
     * default cannot have its selection restored.
     */
    protected long identifier = -1;
    protected Object tag;
    protected CharSequence name;
    protected int nameResId;
    protected Drawable icon;
    protected Drawable selectedIcon;
    protected int textColor;
    protected int selectedTextColor;
    protected boolean selectable = true;
    protected NavDrawerItem.OnItemClickListener clickListener;

    public T withIdentifier(long identifier) {
        this.identifier = identifier;
        // The unchecked cast holds as long as subclasses pass themselves as T, as PrimaryNavItem
        // and SecondaryNavItem do.
        return (T) this;
    }

    public T withTag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    /**
     * Name text and name resource exclude each other: each setter clears the other, so at most one
     * source is set.
     */
    public T withName(CharSequence name) {
        this.name = name;
        this.nameResId = 0;
        return (T) this;
    }

    public T withName(int nameResId) {
        this.nameResId = nameResId;
        this.name = null;
        return (T) this;
    }

    public T withIcon(Drawable icon) {
        this.icon = icon;
        return (T) this;
    }

    public T withSelectedIcon(Drawable selectedIcon) {
        this.selectedIcon = selectedIcon;
        return (T) this;
    }

    public T withTextColor(int color) {
        this.textColor = color;
        return (T) this;
    }

    public T withSelectedTextColor(int color) {
        this.selectedTextColor = color;
        return (T) this;
    }

    public T withSelectable(boolean selectable) {
        this.selectable = selectable;
        return (T) this;
    }

    public T withOnDrawerItemClickListener(NavDrawerItem.OnItemClickListener listener) {
        this.clickListener = listener;
        return (T) this;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    public CharSequence getName() {
        return name;
    }

    public int getNameResId() {
        return nameResId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Drawable getSelectedIcon() {
        // Falls back to the normal icon, so an item without a selected icon shows the same icon in
        // both states; null only when both are unset.
        return selectedIcon != null ? selectedIcon : icon;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    public NavDrawerItem.OnItemClickListener getClickListener() {
        return clickListener;
    }
}
