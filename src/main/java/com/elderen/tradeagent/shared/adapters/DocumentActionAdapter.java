/*
 * Routes clicks from a document list's contextual action menu to four callbacks: delete, copy,
 * make posted and make unposted. getMenuId supplies the menu resource. onActionItemClicked checks
 * the clicked item's id against each action id in turn and calls the matching listener method.
 */
package com.elderen.tradeagent.shared.adapters;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.tradeagent.R;

public class DocumentActionAdapter implements ActionModeAdapter
{
    private DocumentActionListener mListener;

    public DocumentActionAdapter(DocumentActionListener listener) {
        this.mListener = listener;
    }

    public DocumentActionListener getListener() {
        return mListener;
    }

    public void setListener(DocumentActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getMenuId() {
        return R.menu.action_menu_document_list;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Without a listener, no item is handled and false is returned.
        if (mListener == null) return false;

        final int id = item.getItemId();
        if (id == R.id.action_delete) {
            mListener.delete();
            return true;
        } else if (id == R.id.action_copy) {
            mListener.copy();
            return true;
        } else if (id == R.id.action_make_posted){
            mListener.makePosted();
            return true;
        } else if (id == R.id.action_make_unposted){
            mListener.makeUnposted();
            return true;
        }
        // Any other id in the menu is reported as unhandled.
        return false;
    }

    /**
     * None of the callbacks receive the ActionMode or the item, and the adapter itself never
     * finishes the action mode.
     */
    public interface DocumentActionListener {
        void makePosted();
        void makeUnposted();
        void delete();
        void copy();
    }
}
