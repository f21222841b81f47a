/*
 * Completable observer for reloads that ignores completion and prints any error's stack trace.
 */
package com.elderen.android.sdk.shared.adapters;

import io.reactivex.observers.DisposableCompletableObserver;

public class DisposableReloadObserver extends DisposableCompletableObserver {
    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }
}
