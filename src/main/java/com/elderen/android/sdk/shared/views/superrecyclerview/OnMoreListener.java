/*
 * Callback to ask for more list items, given the overall item count, itemsBeforeMore and the
 * highest last visible position.
 */
package com.elderen.android.sdk.shared.views.superrecyclerview;

public interface OnMoreListener {
    void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);
}
