/*
 * Adapter contract: Completable reload and load-more operations, plus a release step.
 */
package com.elderen.android.sdk.shared.adapters;

import io.reactivex.Completable;

public interface OrmBaseAdapter {
    Completable reload(boolean paging);
    Completable reload();
    Completable loadMore();
    void release();
}
