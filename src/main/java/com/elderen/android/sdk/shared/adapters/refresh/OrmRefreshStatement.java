/*
 * Default refresh step that does no work and reports completion at once.
 */
package com.elderen.android.sdk.shared.adapters.refresh;

import io.reactivex.Completable;

public class OrmRefreshStatement {

    public Completable refresh() {
        return Completable.complete();
    }
}
