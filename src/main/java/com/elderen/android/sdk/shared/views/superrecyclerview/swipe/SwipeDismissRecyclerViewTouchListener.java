package com.elderen.android.sdk.shared.views.superrecyclerview.swipe;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-dismiss of list rows. The swiping itself is done by
 * {@link com.elderen.android.sdk.shared.views.SwipeableRecyclerViewTouchListener}; this holds the
 * callbacks through which a list decides which rows may go and learns which ones went.
 */
public class SwipeDismissRecyclerViewTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * The positions come in descending order, so that rows can be removed one by one without
         * shifting the positions still to come.
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }
}
