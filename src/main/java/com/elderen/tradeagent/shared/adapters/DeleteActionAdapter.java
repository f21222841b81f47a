/*
 * Maps the delete item of a contextual action menu to one callback. getMenuId names the menu
 * resource, and onActionItemClicked forwards a click on the delete item to the listener, which
 * setListener can replace at any time.
 */
package com.elderen.tradeagent.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.tradeagent.R;

public class DeleteActionAdapter implements ActionModeAdapter {
    private DocumentItemsActionListener mListener;

    public DeleteActionAdapter(DocumentItemsActionListener listener) {
        this.mListener = listener;
    }

    public DocumentItemsActionListener getListener() {
        return mListener;
    }

    public void setListener(DocumentItemsActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getMenuId() {
        return R.menu.action_menu_delete;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // With no listener set, every click is reported as unhandled by returning false.
        if (mListener == null) return false;

        int id = item.getItemId();
        if (id == R.id.action_delete) {
            mListener.delete();
            return true;
        }
        return false;
    }

    /**
     * The adapter passes no selection data, so the implementer must already know what to delete.
     */
    public interface DocumentItemsActionListener {
        void delete();
    }
}
