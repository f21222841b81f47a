/*
 * Contract for a component that names the menu resource for an action mode and handles clicks on
 * that menu's items.
 */
package com.elderen.android.sdk.shared.adapters.action;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

public interface ActionModeAdapter {
    int getMenuId();
    boolean onActionItemClicked(ActionMode mode, MenuItem item);
}
