/*
 * Abstract listener; subclasses implement three no-argument callbacks.
 */
package com.elderen.android.sdk.shared.adapters;

public abstract class OrmAdapterListener {
    public abstract void onReady();
    public abstract void onError();
    public abstract void on();
}
