/*
 * Contract for spinner factories. It mirrors Adapter.getView and SpinnerAdapter.getDropDownView,
 * but passes the item itself along with a convertView that may be null.
 */
package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class SpinnerViewFactory<T> extends BaseViewFactory {
    protected SpinnerViewFactory() {
    }

    public abstract View getView(Context context, T itemObject, int position, View convertView, ViewGroup parent);

    public abstract View getDropDownView(Context context, T itemObject, int position, View convertView, ViewGroup parent);
}
